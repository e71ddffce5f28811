package com.belrito.stubs.hub;

import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.xsi.XsiLoginTokens;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the UC-One Hub server that app.contacts.HubManager talks to: HTTP on 127.0.0.1 (ephemeral port),
 * HTTP Digest against the users of its data file (stubs/com/belrito/stubs/hub/hub.json), or with a BroadWorks bearer token
 * that the XSI stand-in issued to the user in place of the password.
 * POST login/ takes the app's login session (user, Xsp, the BroadWorks login token that the XSI stand-in issued, or
 * a hub token still valid) and answers a hub login token with its lifetime and a session cookie; POST heartbeat/ takes
 * a hub token and counts the user's heartbeats; GET settings and gadget (the pages the app's WebView opens) answer
 * the user's hub settings and contextual gadget page to the holder of a session cookie.
 */
public final class HubServer {
    private static final String COOKIE = "hubsession";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String realm;
    private final long maxAge;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>(); // token -> {user, expiry ms}
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private HubServer(JsonObject data) throws IOException {
        realm = data.get("realm").getAsString();
        maxAge = data.get("tokenMaxAge").getAsLong();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsString().toLowerCase(), user.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the hub with the data of stubs/com/belrito/stubs/hub/hub.json. */
    public static HubServer start() throws IOException {
        try (InputStream in = HubServer.class.getClassLoader().getResourceAsStream("com/belrito/stubs/hub/hub.json")) {
            return new HubServer(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }

    /** The hub's base URL, e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The number of heartbeats the user's app has sent with a valid hub token. */
    public int heartbeats(String user) {
        return heartbeats.getOrDefault(user.toLowerCase(), 0);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && (path.equals("/login") || path.equals("/heartbeat"))) {
                String user = authenticate(exchange);
                if (user == null) {
                    challenge(exchange);
                    return;
                }
                JsonObject body = JsonParser.parseString(read(exchange)).getAsJsonObject();
                if (path.equals("/login")) {
                    login(exchange, user, body);
                } else if (user.equals(holder(string(body, "hubLoginToken")))) {
                    heartbeats.merge(user, 1, Integer::sum);
                    send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
                } else {
                    send(exchange, 401, "application/json", "{\"error\":\"invalid hub token\"}");
                }
            } else if ("GET".equals(method) && (path.equals("/settings") || path.equals("/gadget"))) {
                String user = holder(cookie(exchange));
                if (user == null) {
                    send(exchange, 401, "text/html", "<html><body>Sign in to the hub first</body></html>");
                } else {
                    page(exchange, user, path.equals("/settings"));
                }
            } else {
                send(exchange, 404, "text/plain", "Unknown resource " + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** A hub token for the user who shows a BroadWorks login token issued to them, or a hub token still valid. */
    private void login(HttpExchange exchange, String user, JsonObject session) throws IOException {
        boolean xspToken = user.equalsIgnoreCase(string(session, "id"))
                && XsiLoginTokens.isValid(user, string(session, "xspLoginToken"));
        if (!xspToken && !user.equals(holder(string(session, "hubLoginToken")))) {
            send(exchange, 403, "application/json", "{\"error\":\"not authorised\"}");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, new Object[] {user, System.currentTimeMillis() + maxAge * 1000});
        exchange.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        JsonObject answer = new JsonObject();
        answer.addProperty("hubLoginToken", token);
        answer.addProperty("maxAge", maxAge);
        send(exchange, 200, "application/json", answer.toString());
    }

    private void page(HttpExchange exchange, String user, boolean settings) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>")
                .append(settings ? "Hub settings of " : "Hub for ").append(user).append("</h1><ul>");
        JsonArray gadgets = users.get(user).getAsJsonArray("gadgets");
        for (JsonElement gadget : gadgets) {
            html.append("<li>").append(gadget.getAsString()).append("</li>");
        }
        String query = exchange.getRequestURI().getQuery();
        html.append("</ul><p>").append(query == null ? "" : query.replace("<", "&lt;")).append("</p></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString());
    }

    /** The user a valid (not expired) hub token was issued to, or null. */
    private String holder(String token) {
        Object[] held = token == null ? null : tokens.get(token);
        return held != null && (long) held[1] > System.currentTimeMillis() ? (String) held[0] : null;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    // ---------------------------------------------------------------- HTTP Digest (RFC 2617, qop=auth)

    private void challenge(HttpExchange exchange) throws IOException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = hex(bytes);
        nonces.add(nonce);
        exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
        send(exchange, 401, "application/json", "{\"error\":\"unauthorised\"}");
    }

    /** The user the request is authenticated as, or null. */
    private String authenticate(HttpExchange exchange) {
        Map<String, String> p = UmsServer.digestFields(exchange);
        String user = p == null || p.get("username") == null ? null : p.get("username").toLowerCase();
        JsonObject data = user == null ? null : users.get(user);
        if (data == null || !nonces.contains(p.get("nonce")) || !realm.equals(p.get("realm")) || p.get("uri") == null) {
            return null;
        }
        // the user's password, or a BroadWorks bearer token issued to the user (the app's password after a token sign-in)
        java.util.List<String> secrets = new java.util.ArrayList<>(XsiLoginTokens.bearerTokens(user));
        secrets.add(data.get("password").getAsString());
        for (String secret : secrets) {
            if (UmsServer.digestResponse(p, exchange.getRequestMethod(), realm, secret).equals(p.get("response"))) {
                return user;
            }
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
