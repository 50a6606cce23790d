/*
 * Stand-in for the keepalive controller, an outside HTTP server that can't be had here. A local
 * HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 that checks "Authorization: Bearer <access_token>",
 * X-Auth-AppId and X-Auth-Sign, the HMAC-SHA256 (key: app_secret) over
 * "METHOD\npath\nsorted query\nsha256(body)\nX-Auth-Timestamp\nX-Auth-Nonce" as ControllerClient and
 * HmacAuthKt make it. A signed request is answered 200 with the keepalive JSON set by respondWith;
 * any other gets 401.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KeepaliveController implements AutoCloseable {
    public static final String PATH = "/api/keepalive";

    private final HttpServer server;
    private final String accessToken;
    private final String appId;
    private final String appSecret;
    private volatile String response = "{}";
    /** Bodies of the requests that passed the checks, in arrival order. */
    public final List<String> acceptedBodies = new CopyOnWriteArrayList<>();
    /** Requests answered 401. */
    public final AtomicInteger rejected = new AtomicInteger();

    public KeepaliveController(String accessToken, String appId, String appSecret) throws IOException {
        this.accessToken = accessToken;
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The keepalive.endpoint to put in the config file. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void respondWith(String json) {
        response = json;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getRequestHeaders();
        String ts = headers.getFirst("X-Auth-Timestamp");
        String nonce = headers.getFirst("X-Auth-Nonce");
        boolean signed = ("Bearer " + accessToken).equals(headers.getFirst("Authorization"))
                && appId.equals(headers.getFirst("X-Auth-AppId"))
                && ts != null && nonce != null
                && sign(exchange.getRequestMethod(), exchange.getRequestURI(), body, ts, nonce)
                        .equals(headers.getFirst("X-Auth-Sign"));
        if (!signed) {
            rejected.incrementAndGet();
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        acceptedBodies.add(new String(body, StandardCharsets.UTF_8));
        reply(exchange, 200, response);
    }

    private String sign(String method, URI uri, byte[] body, String ts, String nonce) {
        try {
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String canonical = String.join("\n", method.trim().toUpperCase(Locale.ROOT), path,
                    canonicalQuery(uri.getRawQuery()),
                    hex(MessageDigest.getInstance("SHA-256").digest(body)), ts, nonce);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Decoded pairs, first occurrence of a key kept, keys in natural order, joined k=v with "&". */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) return "";
        Map<String, String> pairs = new TreeMap<>();
        for (String piece : rawQuery.split("&", -1)) {
            int eq = piece.indexOf('=');
            pairs.putIfAbsent(decode(eq < 0 ? piece : piece.substring(0, eq)), eq < 0 ? "" : decode(piece.substring(eq + 1)));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
