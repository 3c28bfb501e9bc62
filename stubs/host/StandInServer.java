/*
 * Stand-in for the outside HTTPS servers the app names (updates.example, the probe hosts
 * www.youtube.com and youtubei.googleapis.com, and the other *.example hosts). One HTTPS server
 * on port 443: "/generate_204" answers 204 on every host; any other path is the file
 * ROOT/<host>/<path>, with the headers that lines of ROOT/<host>/<path>.headers give
 * ("Name: value"). The app reaches it through the JVM hosts file and trust store that the
 * build sets (stubs/host/hosts, stubs/host/truststore.p12); its key is stubs/host/server.p12.
 * Run alone: java stubs/host/StandInServer.java ROOT
 */
package com.belvetec.ang.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final HttpsServer server;
    public final File root;

    public StandInServer(File root, int port, File keyStore) throws Exception {
        this.root = root;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/generate_204")) { exchange.sendResponseHeaders(204, -1); return; }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            File file = new File(new File(root, host), path);
            if (path.contains("..") || !file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
            byte[] body = Files.readAllBytes(file.toPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            File headers = new File(file.getPath() + ".headers");
            if (headers.isFile()) for (String line : Files.readAllLines(headers.toPath())) {
                if (line.contains(":")) exchange.getResponseHeaders().add(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0]), 443, new File("stubs/host/server.p12"));
        System.out.println("stand-in HTTPS server on port 443, files from " + args[0]);
    }
}
