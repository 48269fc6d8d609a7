/*
 * Stand-in for the web system's home-notification API, which can't be had here. It serves the two
 * endpoints that HomeNotificationWorker polls from a data file, one JSON item a line, newest
 * first, read anew on each request, under any base path:
 *   GET <base>/api/home_notifications/version     {"version": digest of the file's content}
 *   GET <base>/api/home_notifications?limit=N     {"data": [the first N items]}
 * A request whose Cookie header does not carry the session cookie gets 401.
 * Run alone: java stubs/HomeNotificationsServer.java [port] [cookie] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeNotificationsServer {
    private static final Pattern LIMIT = Pattern.compile("(?:^|&)limit=(\\d+)");

    private final HttpServer server;
    private final String cookie;
    private final Path dataFile;

    public HomeNotificationsServer(int port, String cookie, Path dataFile) throws IOException {
        this.cookie = cookie;
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String sent = exchange.getRequestHeaders().getFirst("Cookie");
            String path = exchange.getRequestURI().getPath();
            if (sent == null || !Arrays.asList(sent.trim().split("\\s*;\\s*")).contains(cookie)) {
                code = 401;
                body = "{\"error\":\"not signed in\"}";
            } else if (path.endsWith("/api/home_notifications/version")) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dataFile));
                StringBuilder version = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    version.append(String.format("%02x", digest[i]));
                }
                body = "{\"version\":\"" + version + "\"}";
            } else if (path.endsWith("/api/home_notifications")) {
                String query = exchange.getRequestURI().getQuery();
                Matcher limit = LIMIT.matcher(query == null ? "" : query);
                int max = limit.find() ? Integer.parseInt(limit.group(1)) : 20;
                List<String> items = new ArrayList<>();
                for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && items.size() < max) {
                        items.add(line.trim());
                    }
                }
                body = "{\"data\":[" + String.join(",", items) + "]}";
            } else {
                code = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"server error\"}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String cookie = args.length > 1 ? args[1] : "SID=t02";
        Path dataFile = Paths.get(args.length > 2 ? args[2] : "stubs/home_notifications.jsonl");
        new HomeNotificationsServer(port, cookie, dataFile);
        System.out.println("Serving " + dataFile + " at http://localhost:" + port + "/ for cookie " + cookie);
    }
}
