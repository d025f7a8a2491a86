/*
 * Stand-in for the SDK's server, for tests and runs on this machine; not the real server. It takes
 * JSON POSTs on every path, prints and keeps each, and answers 200 with JSON. In-app messages
 * POSTed to /inapp are handed, each once, to the next request on /i.
 * Start: java stubs/stubserver/StubServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Queue<String> inAppMessages = new ConcurrentLinkedQueue<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The bodies received on the path, in order.
    public List<String> received(String path) {
        return received.getOrDefault(path, List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        StringJoiner answer = new StringJoiner(",", "{\"messages\":[", "]}");
        if (path.equals("/inapp")) {
            inAppMessages.add(body);
        } else {
            received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(body);
            for (String message; path.equals("/i") && (message = inAppMessages.poll()) != null; ) {
                answer.add(message);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/");
    }
}
