/*
 * Stand-in for the server-list provider, an outside HTTP server that can't be had here: a local
 * HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 that answers GET on PATH with the JSON body it was given
 * ({"version": ..., "serverlist": [...]}) and 404 on any other path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ServerListServer implements AutoCloseable {
    public static final String PATH = "/serverlist.json";

    private final HttpServer server;
    private final String body;

    public ServerListServer(String body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of a path on this server (PATH serves the list). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean found = "GET".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath());
        byte[] bytes = found ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
