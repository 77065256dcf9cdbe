/*
 * Stand-in for the servers the app talks to, which are not part of this project: one small HTTP
 * server on this machine. It serves the files under stubs/server/www (the feed files) by path.
 * Tests start it in-process on a free port; RunApp starts it before the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Path WWW = Paths.get("stubs", "server", "www").toAbsolutePath().normalize();

    private final HttpServer http;

    /** Starts the server on localhost; port 0 takes a free one. */
    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serveFile);
        http.createContext("/forum", new ForumServer(getUrl() + "/forum"));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = WWW.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(WWW) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: java standin.StandInServer [port], 8765 by default. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server at " + server.getUrl());
    }
}
