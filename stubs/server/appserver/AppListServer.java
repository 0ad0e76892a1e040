// Stand-in for the app-list server (stubs/): GET /splash and /exit answer the lists in
// stubs/server/splash.json and exit.json, /privacy.html the privacy page, and POST /register keeps
// what was posted and answers {"status":true}. Run from the project's root:
// java stubs/server/appserver/AppListServer.java [port]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppListServer {
    public static final List<String> registrations = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("App-list server on port " + server.getAddress().getPort());
    }

    /** Starts the server on localhost; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (final String file : new String[]{"splash.json", "exit.json", "privacy.html"}) {
            server.createContext("/" + file.replace(".json", ""), new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String text = new String(Files.readAllBytes(Paths.get("stubs/server", file)), StandardCharsets.UTF_8);
                    answer(exchange, text.replace("PORT", String.valueOf(server.getAddress().getPort())));
                }
            });
        }
        server.createContext("/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                registrations.add(posted);
                System.out.println("Registered: " + posted);
                answer(exchange, "{\"status\":true}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
