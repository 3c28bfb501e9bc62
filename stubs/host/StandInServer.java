/*
 * Stand-in for the outside HTTPS servers the app names (updates.example, the probe hosts
 * www.youtube.com and youtubei.googleapis.com, and the other *.example hosts). One HTTPS server
 * on port 443: "/generate_204" answers 204 on every host; any other path is the file
 * ROOT/<host>/<path>, with the headers that lines of ROOT/<host>/<path>.headers give
 * ("Name: value"). On pair.example it is also the TV pairing server: api.php?action=create, poll,
 * ack and cancel, and the phone page /shift-vpn/pair/?s=SESSION where a link is entered for a
 * session (a POST of s, code and link). The app reaches it through the JVM hosts file and trust store that the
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() { server.stop(0); }

    /** How long a new pairing session lasts, in seconds. */
    public static volatile int pairingSeconds = 120;

    public static final class Pairing {
        public final String secret, code;
        public final long expiresAt;
        public volatile String link, state = "waiting";
        Pairing(String secret, String code, long expiresAt) { this.secret = secret; this.code = code; this.expiresAt = expiresAt; }
    }

    public static final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private static String randomOf(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The pairing API and the phone page; false when the request is for neither. */
    private boolean pairing(HttpExchange exchange, String path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/shift-vpn/pair/api.php")) {
            String action = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^action=", "");
            if (action.equals("create")) {
                String id = randomOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-", 24);
                Pairing created = new Pairing(randomOf("0123456789abcdef", 48), randomOf("0123456789", 6), System.currentTimeMillis() + pairingSeconds * 1000L);
                pairings.put(id, created);
                send(exchange, 200, "application/json", "{\"session_id\":\"" + id + "\",\"tv_secret\":\"" + created.secret + "\",\"phone_url\":\"https://pair.example/shift-vpn/pair/?s="
                    + id + "\",\"code\":\"" + created.code + "\",\"expires_in\":" + pairingSeconds + "}");
                return true;
            }
            Pairing session = pairings.get(field(body, "session_id"));
            if (session == null || !session.secret.equals(field(body, "secret")) || session.expiresAt < System.currentTimeMillis()) {
                send(exchange, 404, "application/json", "{\"error\":\"unknown session\"}");
            } else if (action.equals("poll")) {
                send(exchange, 200, "application/json", session.link == null ? "{\"state\":\"waiting\"}"
                    : "{\"state\":\"ready\",\"link\":\"" + session.link.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            } else if (action.equals("ack")) {
                session.state = "done";
                send(exchange, 200, "application/json", "{\"ok\":true}");
            } else if (action.equals("cancel")) {
                pairings.values().remove(session);
                send(exchange, 200, "application/json", "{\"ok\":true}");
            } else {
                send(exchange, 400, "application/json", "{\"error\":\"unknown action\"}");
            }
            return true;
        }
        if (path.equals("/shift-vpn/pair/")) {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                Pairing session = pairings.get(form.getOrDefault("s", ""));
                boolean ok = session != null && session.code.equals(form.get("code")) && session.expiresAt >= System.currentTimeMillis();
                if (ok) session.link = form.getOrDefault("link", "");
                send(exchange, ok ? 200 : 404, "text/plain; charset=utf-8", ok ? "Ссылка отправлена на телевизор" : "Сеанс не найден");
            } else {
                String id = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^s=", "");
                send(exchange, 200, "text/html; charset=utf-8", "<form method=post><input type=hidden name=s value=\"" + id.replaceAll("[^A-Za-z0-9_-]", "")
                    + "\"><input name=code placeholder=Код><input name=link placeholder=Ссылка><button>Отправить</button></form>");
            }
            return true;
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/generate_204")) { exchange.sendResponseHeaders(204, -1); return; }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (host.equals("pair.example") && pairing(exchange, path)) return;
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
