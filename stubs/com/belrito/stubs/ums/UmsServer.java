package com.belrito.stubs.ums;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the UMS messaging gateway (the "IM&P" REST gateway the app reaches through
 * app.network.UmsGatewayApi): JSON over HTTP on 127.0.0.1 with an ephemeral port, HTTP Digest
 * authentication (qop=auth) against the users of its data file, and the /gateway endpoints the app
 * calls. The state lives in {@link UmsGateway}, seeded from the data file.
 * <p>
 * The app's DnsResolver always reaches the gateway over https: {@link #start(String, boolean)} with tls
 * serves HTTPS with the self-signed certificate for 127.0.0.1 in {@value #TLS_KEYSTORE}; {@link #trustJvm()}
 * makes the JVM's default trust store that key store, so the app's own OkHttp client accepts it.
 */
public final class UmsServer {

    public static final String DEFAULT_DATA = "com/belrito/stubs/ums/ums.json";
    public static final String TLS_KEYSTORE = "com/belrito/stubs/ums/ums-tls.p12";
    private static final String TLS_PASSWORD = "ums-stand-in";

    private interface Route {
        void handle(Call call, Matcher path) throws IOException, BadRequest;
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, String regex, Route route) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.route = route;
        }
    }

    /** One authenticated request. */
    static final class Call {
        final HttpExchange exchange;
        final String user;
        private JsonObject body;

        Call(HttpExchange exchange, String user) {
            this.exchange = exchange;
            this.user = user;
        }

        JsonObject body() throws BadRequest {
            if (body == null) {
                body = readJson(exchange);
            }
            return body;
        }
    }

    /** A request the gateway cannot read; answered with 400. */
    static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final UmsGateway gateway;
    private final String realm;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom random = new SecureRandom();
    private final List<Entry> routes = new ArrayList<>();

    private UmsServer(JsonObject data, boolean tls) throws IOException {
        realm = data.get("realm").getAsString();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            passwords.put(user.get("jid").getAsString().toLowerCase(), user.get("password").getAsString());
        }
        gateway = new UmsGateway(data);
        defineRoutes();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public static UmsServer start() throws IOException {
        return start(DEFAULT_DATA, false);
    }

    /**
     * Starts the gateway on 127.0.0.1 (ephemeral port), over HTTPS when <code>tls</code>, with the data file
     * at the given class path resource.
     */
    public static UmsServer start(String dataResource, boolean tls) throws IOException {
        InputStream in = UmsServer.class.getClassLoader().getResourceAsStream(dataResource);
        if (in == null) {
            throw new IOException("No data file " + dataResource);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new UmsServer(JsonParser.parseReader(reader).getAsJsonObject(), tls);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The gateway's base URL, e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + "/";
    }

    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = UmsServer.class.getClassLoader().getResourceAsStream(TLS_KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, TLS_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, TLS_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("Cannot load " + TLS_KEYSTORE, e);
        }
    }

    /** Makes the stand-in's certificate the JVM's default trust (javax.net.ssl.trustStore). */
    public static void trustJvm() throws IOException {
        try {
            String path = new java.io.File(UmsServer.class.getClassLoader().getResource(TLS_KEYSTORE).toURI()).getPath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException("Cannot locate " + TLS_KEYSTORE, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void defineRoutes() {
        String id = "([^/]+)";
        UmsGateway g = gateway;
        route("GET", "/gateway/version", (c, m) -> reply(c, 200, g.version()));
        route("PUT", "/gateway/(v2|v3)/registration/" + id + "/" + id, (c, m) -> reply(c, g.register(c.user, m.group(2), m.group(3), c.body())));
        route("DELETE", "/gateway/v2/registration/" + id + "/" + id, (c, m) -> reply(c, g.unregister(c.user, m.group(1), m.group(2))));
        route("POST", "/gateway/v2/userinfo/vcard", (c, m) -> reply(c, g.vcards(c.body())));
        route("PUT", "/gateway/v2/userinfo/vcard/" + id + "/?", (c, m) -> reply(c, g.setVCard(c.user, m.group(1), c.body())));
        route("POST", "/gateway/presence/get", (c, m) -> reply(c, g.presence(c.user, c.body(), false)));
        route("POST", "/gateway/v2/presence/get", (c, m) -> reply(c, g.presence(c.user, c.body(), true)));
        route("POST", "/gateway(/v3|/v4)?/superpresence/show/" + id, (c, m) -> reply(c, g.show(c.user, m.group(1), c.body())));
        route("DELETE", "/gateway(/v3|/v4)?/superpresence/show/" + id, (c, m) -> reply(c, g.clearShow(c.user, m.group(1))));
        route("POST", "/gateway/superpresence/location/" + id, (c, m) -> reply(c, g.setLocation(c.user, c.body())));
        route("POST", "/gateway/superpresence/locationtext/" + id, (c, m) -> reply(c, g.setLocationText(c.user, c.body())));
        route("DELETE", "/gateway/superpresence/location/" + id, (c, m) -> reply(c, g.clearLocation(c.user)));
        route("POST", "/gateway/superpresence/freetext/" + id, (c, m) -> reply(c, g.setFreeText(c.user, c.body())));
        route("DELETE", "/gateway/superpresence/freetext/" + id, (c, m) -> reply(c, g.clearFreeText(c.user)));
        route("GET", "/gateway/userinfo/contactstorage/(-?\\d+)", (c, m) -> reply(c, g.contactStorage(c.user, Long.parseLong(m.group(1)))));
        route("PUT", "/gateway/v2/userinfo/contactstorage/" + id + "/?", (c, m) -> reply(c, g.setContactStorage(c.user, m.group(1), c.body())));
        route("GET", "/gateway/v2/msg/changelog/" + id + "/(-?\\d+)", (c, m) -> reply(c, g.changelog(c.user, Long.parseLong(m.group(2)))));
        route("POST", "/gateway/v2/msg/send/" + id, (c, m) -> reply(c, g.send(c.user, c.body())));
        route("POST", "/gateway/v2/msg/read/" + id, (c, m) -> reply(c, g.markRead(c.user, c.body())));
        route("POST", "/gateway/userinfo/subscription/" + id + "/" + id + "/?", (c, m) -> reply(c, g.subscribe(c.user, m.group(2))));
        route("GET", "/gateway/userinfo/myroomcallbridge", (c, m) -> reply(c, g.myRoomCallBridge(c.user)));
        route("GET", "/gateway/room/roomlist/user/" + id, (c, m) -> reply(c, g.roomList(c.user)));
        route("GET", "/gateway/room/mucqueue/user/" + id, (c, m) -> reply(c, g.mucQueue(c.user)));
        route("GET", "/gateway/room/config/" + id + "/user/" + id, (c, m) -> reply(c, g.roomConfig(c.user, m.group(1))));
        route("POST", "/gateway/room/config/" + id + "/user/" + id, (c, m) -> reply(c, g.setRoomConfig(c.user, m.group(1), c.body())));
        route("GET", "/gateway/room/participants/" + id + "/user/" + id, (c, m) -> reply(c, g.participants(c.user, m.group(1))));
        route("POST", "/gateway/room/create/" + id, (c, m) -> reply(c, g.createRoom(c.user, c.body())));
        route("POST", "/gateway/room/join/" + id + "/user/" + id, (c, m) -> reply(c, g.join(c.user, m.group(1), c.body())));
        route("POST", "/gateway/room/leave/" + id + "/user/" + id, (c, m) -> reply(c, g.leave(c.user, m.group(1))));
        route("POST", "/gateway/room/authorization/" + id + "/user/" + id, (c, m) -> reply(c, g.requestAccess(c.user, m.group(1), c.body())));
        route("POST", "/gateway/room/(accept|reject)/" + id + "/user/" + id + "/subscriber/" + id + "/?",
                (c, m) -> reply(c, g.answerSubscriber(c.user, m.group(2), m.group(4), "accept".equals(m.group(1)))));
        route("POST", "/gateway/room/(accept|reject)/" + id + "/user/" + id + "/guest/" + id + "/?",
                (c, m) -> reply(c, g.answerGuest(c.user, m.group(2), m.group(4), "accept".equals(m.group(1)))));
        route("GET", "/gateway/v2/personalassistant/" + id, (c, m) -> reply(c, g.personalAssistant(c.user, true)));
        route("GET", "/gateway/personalassistant/" + id, (c, m) -> reply(c, g.personalAssistant(c.user, false)));
    }

    private void route(String method, String regex, Route route) {
        routes.add(new Entry(method, regex, route));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String user = authenticate(exchange);
            if (user == null) {
                challenge(exchange);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            boolean pathKnown = false;
            for (Entry entry : routes) {
                Matcher m = entry.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (entry.method.equals(exchange.getRequestMethod())) {
                        entry.route.handle(new Call(exchange, user), m);
                        return;
                    }
                }
            }
            send(exchange, pathKnown ? 405 : 404, UmsGateway.status(false, pathKnown ? "405" : "404",
                    (pathKnown ? "Method not allowed: " : "Not found: ") + path));
        } catch (BadRequest e) {
            send(exchange, 400, UmsGateway.status(false, "400", e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, UmsGateway.status(false, "500", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void reply(Call call, UmsGateway.Reply reply) throws IOException {
        send(call.exchange, reply.httpCode, reply.body);
    }

    private static void reply(Call call, int code, JsonObject body) throws IOException {
        send(call.exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject readJson(HttpExchange exchange) throws BadRequest {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            JsonElement json = JsonParser.parseString(text);
            if (!json.isJsonObject()) {
                throw new BadRequest("Malformed body: a JSON object is expected");
            }
            return json.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new BadRequest("Malformed body: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- HTTP Digest (RFC 2617, qop=auth)

    private void challenge(HttpExchange exchange) throws IOException {
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        String nonce = hex(nonceBytes);
        nonces.add(nonce);
        String opaque = md5(realm + ":" + port());
        exchange.getResponseHeaders().set("WWW-Authenticate",
                "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\"");
        send(exchange, 401, UmsGateway.status(false, "401", "Unauthorized"));
    }

    /** @return the user the request is authenticated as, or null. */
    private String authenticate(HttpExchange exchange) {
        Map<String, String> p = digestFields(exchange);
        if (p == null) {
            return null;
        }
        String user = p.get("username");
        String password = user == null ? null : passwords.get(user.toLowerCase());
        String nonce = p.get("nonce");
        String uri = p.get("uri");
        URI target = exchange.getRequestURI();
        String rawTarget = target.getRawPath() + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
        if (password == null || nonce == null || uri == null || !nonces.contains(nonce) || !realm.equals(p.get("realm"))
                || !(uri.equals(target.getPath()) || uri.equals(rawTarget))) {
            return null;
        }
        return digestResponse(p, exchange.getRequestMethod(), realm, password).equals(p.get("response"))
                ? user.toLowerCase() : null;
    }

    /** @return the fields of the request's HTTP Digest authorization (names in lower case), or null if it has none. */
    public static Map<String, String> digestFields(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                p.put(kv[0].trim().toLowerCase(), kv[1].trim().replaceAll("^\"|\"$", ""));
            }
        }
        return p;
    }

    /** @return the response that the HTTP Digest fields must carry for this request method, realm and user's secret. */
    public static String digestResponse(Map<String, String> p, String method, String realm, String secret) {
        String ha1 = md5(p.get("username") + ":" + realm + ":" + secret);
        String ha2 = md5(method + ":" + p.get("uri"));
        return p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
