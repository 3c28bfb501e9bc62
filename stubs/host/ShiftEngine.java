/*
 * Stand-in for the local engine executable (libshift-direct.so) that DirectVpnService runs.
 * A working SOCKS5 relay (no authentication, CONNECT only) on "-i ADDRESS -p PORT"; every other
 * flag (the strategy's) is ignored. Names are resolved as the JVM resolves them, so a hosts file
 * given with -Djdk.net.hosts.file reaches the same hosts as the app.
 */
package com.belvetec.ang.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ShiftEngine {
    public static void main(String[] args) throws IOException {
        String address = "127.0.0.1";
        int port = 1080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-i")) address = args[i + 1];
            if (args[i].equals("-p")) port = Integer.parseInt(args[i + 1]);
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address))) {
            System.out.println("listening on " + address + ":" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            switch (head[3]) {
                case 1: { byte[] a = new byte[4]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                case 3: { byte[] a = new byte[in.readUnsignedByte()]; in.readFully(a); host = new String(a, "US-ASCII"); break; }
                case 4: { byte[] a = new byte[16]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                default: out.write(new byte[] {5, 8, 0, 1, 0, 0, 0, 0, 0, 0}); return;
            }
            int port = in.readUnsignedShort();
            if (head[1] != 1) { out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            Socket upstream = new Socket();
            try {
                upstream.connect(new InetSocketAddress(InetAddress.getByName(host), port), 5000);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                upstream.close();
                return;
            }
            try (upstream) {
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread back = new Thread(() -> pump(upstream, client));
                back.start();
                pump(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("relay: " + e);
        }
    }

    static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other direction closes the pair
        }
    }
}
