/*
 * Imitates an XSI server for tests, as an HTTP server on the loopback address with a port chosen
 * at start. All state is held in memory, seeded from one class path resource, and is lost when the
 * server stops. Each request except an event channel passes one at a time through route, which
 * picks the handler that reads or changes the held user data. Changes to calls and conferences are
 * queued as XSI-Events onto the open channels of every matching subscription, and each channel's
 * own request thread writes them out.
 */
package com.belrito.stubs.xsi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.belrito.stubs.xsi.XsiXml.attr;
import static com.belrito.stubs.xsi.XsiXml.child;
import static com.belrito.stubs.xsi.XsiXml.children;
import static com.belrito.stubs.xsi.XsiXml.find;
import static com.belrito.stubs.xsi.XsiXml.text;

/**
 * Stands in for the BroadWorks XSI server: XSI-Actions 2.0 (profile, services and their settings,
 * directories, call logs, voice messages, call control, Meet-Me conferencing, push registrations),
 * XSI-Events 2.0 (event channel, subscriptions, heartbeats, event responses), the authService
 * (long lived bearer tokens, SSO providers), the device management download of the device
 * configuration file and the Xsp's call settings web page (CSW). HTTP on 127.0.0.1 with an ephemeral port; everything it answers comes from what
 * it holds, seeded from {@code stubs/xsi/xsi-data.xml}; a PUT, POST or DELETE changes what the next
 * GET returns. Requests are authenticated with Basic (the user and password of the data file) or
 * with a bearer token it issued; the device configuration with Digest (the device's credentials)
 * or a device token it issued.
 */
public final class XsiServer {
	static final String ACTIONS = "/com.belrito.xsi-actions/v2.0";
	static final String EVENTS = "/com.belrito.xsi-events/v2.0";
	private static final String XML = "application/xml; charset=UTF-8";

	private final HttpServer http;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger counter = new AtomicInteger(1000);
	private final byte[] tokenKey = new byte[32];

	private final Element seed;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Element> enterpriseDirectory;
	private final List<Element> enterpriseCommon;
	private final List<Element> groupCommon;
	private final List<String> imrnPool = new ArrayList<>();
	private final Map<String, String[]> imrnRoutes = new ConcurrentHashMap<>();

	private final Map<String, Object[]> bearerTokens = new ConcurrentHashMap<>(); // token -> {userId, expiry ms}
	private final Map<String, Element> deviceTokens = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Channel> channels = new ConcurrentHashMap<>();
	private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
	private String messageGatewayHost = "ums.belrito.test";
	private int messageGatewayPort = 443;
	private String hubUrl = "https://hub.belrito.test/";

	/** The state the server holds for one user. */
	private static final class User {
		final Element data;
		final String id;
		String password;
		final Map<String, Call> calls = new LinkedHashMap<>();
		List<String> conference;
		String conferenceState;
		final List<Element> pushRegistrations = new ArrayList<>();

		User(Element data) {
			this.data = data;
			this.id = attr(data, "id");
			this.password = attr(data, "password");
		}

		boolean disabled() {
			return "true".equals(attr(data, "disabled"));
		}
	}

	private static final class Call {
		String id;
		String extTrackingId;
		String personality;
		String state;
		String remoteName;
		String remoteAddress;
		long startTime;
		long answerTime;
	}

	private static final class Channel {
		final String id;
		final String channelSetId;
		final String userId;
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		volatile boolean open = true;

		Channel(String id, String channelSetId, String userId) {
			this.id = id;
			this.channelSetId = channelSetId;
			this.userId = userId;
		}
	}

	private static final class Subscription {
		final String id;
		final String userId;
		final String event;
		final String channelSetId;

		Subscription(String id, String userId, String event, String channelSetId) {
			this.id = id;
			this.userId = userId;
			this.event = event;
			this.channelSetId = channelSetId;
		}
	}

	/** An answer other than 200 with an XML body: an XSI ErrorInfo, or a bare status. */
	private static final class Failure extends Exception {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();

		Failure(int status, int errorCode, String summary) {
			super(new XsiXml.Out("ErrorInfo").leaf("summary", summary).leaf("summaryEnglish", summary)
					.leaf("errorCode", errorCode).toString());
			this.status = status;
		}

		Failure(int status) {
			super("");
			this.status = status;
		}
	}

	private static final class Request {
		final String method;
		final String path;
		final List<String> segments = new ArrayList<>();
		final Map<String, String> query = new LinkedHashMap<>();
		final Headers headers;
		final String body;
		final String rawPath;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			rawPath = exchange.getRequestURI().getRawPath();
			String p = rawPath;
			while (p.endsWith("/") && p.length() > 1) {
				p = p.substring(0, p.length() - 1);
			}
			path = decode(p, false);
			for (String segment : p.split("/")) {
				if (!segment.isEmpty()) {
					segments.add(decode(segment, false));
				}
			}
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					query.put(decode(eq == -1 ? pair : pair.substring(0, eq), true), eq == -1 ? "" : decode(pair.substring(eq + 1), true));
				}
			}
			headers = exchange.getRequestHeaders();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			body = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		String seg(int i) {
			return i < segments.size() ? segments.get(i) : null;
		}

		/** Whether the segments from index start are these (ignoring case) and no more. */
		boolean is(int start, String... names) {
			if (segments.size() != start + names.length) {
				return false;
			}
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && !names[i].equalsIgnoreCase(segments.get(start + i))) {
					return false;
				}
			}
			return true;
		}

		Element xmlBody() throws Failure {
			try {
				return XsiXml.parse(body).getDocumentElement();
			} catch (Exception e) {
				throw new Failure(400, 4002, "The request body is not valid XML.");
			}
		}

		double protocolVersion() {
			String version = headers.getFirst("X-BroadWorks-Protocol-Version");
			try {
				return version == null ? 0 : Double.parseDouble(version);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static final class Response {
		final int status;
		final String contentType;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Response xml(Object document) {
			return new Response(200, XML, document.toString());
		}

		static Response ok() {
			return new Response(200, null, "");
		}
	}

	/** Decodes a path segment (where "+" is itself) or, with forQuery, a query part (where it is a space). */
	private static String decode(String value, boolean forQuery) {
		try {
			return URLDecoder.decode(forQuery ? value : value.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private XsiServer(String seedResource) throws Exception {
		random.nextBytes(tokenKey);
		InputStream in = XsiServer.class.getClassLoader().getResourceAsStream(seedResource);
		if (in == null) {
			throw new IOException("seed data not found: " + seedResource);
		}
		try (InputStream stream = in) {
			seed = XsiXml.parse(stream).getDocumentElement();
		}
		for (Element user : children(seed, "user")) {
			User u = new User(user);
			users.put(u.id.toLowerCase(Locale.ROOT), u);
		}
		enterpriseDirectory = children(child(seed, "enterprise-directory"), "entry");
		enterpriseCommon = children(child(seed, "enterprise-common"), "entry");
		groupCommon = children(child(seed, "group-common"), "entry");
		String pool = text(seed, "imrn-pool");
		if (pool != null) {
			for (String imrn : pool.trim().split("\\s+")) {
				imrnPool.add(imrn);
			}
		}

		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "XsiServer");
			thread.setDaemon(true);
			return thread;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server holding the data of {@code stubs/xsi/xsi-data.xml}. */
	public static XsiServer start() throws Exception {
		return start("xsi/xsi-data.xml");
	}

	/** Starts a server holding the data of the given class path resource. */
	public static XsiServer start(String seedResource) throws Exception {
		return new XsiServer(seedResource);
	}

	/** The address to sign in with, e.g. http://127.0.0.1:40123 */
	/** The UMS messaging gateway that the device configuration names (%UMS_HOST%, %UMS_PORT%). */
	public void setMessageGateway(String host, int port) {
		messageGatewayHost = host;
		messageGatewayPort = port;
	}

	/** The UC-One Hub that the device configuration names (%HUB_URL%, its base URL ending in "/"). */
	public void setHub(String url) {
		hubUrl = url;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The first user of the data file. */
	public String getUserId() {
		return users.values().iterator().next().id;
	}

	/** The current password of the first user of the data file. */
	public String getPassword() {
		return users.values().iterator().next().password;
	}

	public void stop() {
		for (Channel channel : channels.values()) {
			close(channel);
		}
		http.stop(0);
		executor.shutdownNow();
	}

	// ------------------------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			if ("POST".equals(request.method) && request.path.equalsIgnoreCase(EVENTS + "/channel")) {
				openChannel(exchange, request);
				return;
			}
			Response response;
			try {
				// one request at a time: the users' data is a DOM, which is not safe for threads even to read
				synchronized (this) {
					response = route(request);
				}
			} catch (Failure failure) {
				response = new Response(failure.status, failure.getMessage().isEmpty() ? null : XML, failure.getMessage());
				response.headers.putAll(failure.headers);
			} catch (Exception e) {
				response = new Response(500, "text/plain", String.valueOf(e));
			}
			send(exchange, response);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, Response response) throws IOException {
		byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
		Headers headers = exchange.getResponseHeaders();
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			for (String value : header.getValue().split("\n")) {
				headers.add(header.getKey(), value);
			}
		}
		if (response.contentType != null) {
			headers.set("Content-Type", response.contentType);
		}
		exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private Response route(Request r) throws Exception {
		String path = r.path.toLowerCase(Locale.ROOT);
		if (path.endsWith("/j_logout")) {
			return logout(r);
		}
		if (r.is(0, "authService", "token")) {
			return issueBearerToken(r);
		}
		if (r.is(0, "authService", "providers", null)) {
			return ssoProviders(r.seg(2));
		}
		if (r.is(0, "idp", null) || r.is(0, "idp", null, "signin")) {
			return identityProvider(r);
		}
		if (path.startsWith("/dms/")) {
			return deviceConfig(r);
		}
		if (r.is(0, "callsettings") && "POST".equals(r.method)) {
			return callSettingsWeb(r);
		}
		if (path.startsWith(EVENTS.toLowerCase(Locale.ROOT) + "/")) {
			return events(r);
		}
		if (path.equals(ACTIONS.toLowerCase(Locale.ROOT) + "/versions")) {
			authenticate(r, null);
			return versions();
		}
		if (path.startsWith(ACTIONS.toLowerCase(Locale.ROOT) + "/user/") && r.segments.size() > 3) {
			User user = authenticate(r, r.seg(3));
			Response response = userRequest(r, user);
			if (r.headers.getFirst("Cookie") == null || !sessions.containsKey(sessionOf(r))) {
				String session = randomId();
				sessions.put(session, user.id);
				response.headers.put("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			}
			return response;
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private static String sessionOf(Request r) {
		String cookie = r.headers.getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && "JSESSIONID".equals(pair[0])) {
					return pair[1];
				}
			}
		}
		return "";
	}

	/**
	 * The call settings web page (CSW) of the Xsp: the app posts JSON with the user, "BroadWorksSSO &lt;login token&gt;"
	 * and the services to show; the page lists the user's current settings of each visible service.
	 */
	private Response callSettingsWeb(Request r) throws Exception {
		com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(r.body).getAsJsonObject();
		String userId = request.has("userId") ? request.get("userId").getAsString() : null;
		String authorization = request.has("authorization") ? request.get("authorization").getAsString() : "";
		User u = userId == null ? null : users.get(userId.toLowerCase(Locale.ROOT));
		if (u == null || !authorization.startsWith("BroadWorksSSO ")
				|| !XsiLoginTokens.isValid(u.id, authorization.substring("BroadWorksSSO ".length()))) {
			return new Response(401, "text/html; charset=UTF-8", "<html><body>Not signed in</body></html>");
		}
		StringBuilder html = new StringBuilder("<html><body><h1>Call settings of ").append(XsiXml.escape(u.id)).append("</h1>");
		if (request.has("services")) {
			for (com.google.gson.JsonElement service : request.getAsJsonArray("services")) {
				String name = service.getAsJsonObject().get("name").getAsString();
				if (service.getAsJsonObject().get("visible").getAsBoolean()) {
					html.append("<h2>").append(XsiXml.escape(name)).append("</h2><dl>");
					for (Element field : children(settings(u, name))) {
						html.append("<dt>").append(XsiXml.name(field)).append("</dt><dd>")
								.append(XsiXml.escape(field.getTextContent())).append("</dd>");
					}
					html.append("</dl>");
				}
			}
		}
		return new Response(200, "text/html; charset=UTF-8", html.append("</body></html>").toString());
	}

	private Response logout(Request r) {
		sessions.remove(sessionOf(r));
		return Response.ok();
	}

	private String randomId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	// ------------------------------------------------------------------------------------------
	// Authentication
	// ------------------------------------------------------------------------------------------

	private Failure unauthorized() {
		Failure failure = new Failure(401);
		String realm = attr(seed, "realm");
		StringBuilder challenges = new StringBuilder();
		for (String scheme : attr(seed, "auth-schemes").split(",")) {
			if (challenges.length() > 0) {
				challenges.append('\n');
			}
			challenges.append(scheme.trim()).append(" realm=\"").append(realm).append('"');
		}
		failure.headers.put("WWW-Authenticate", challenges.toString());
		return failure;
	}

	/** The user the request's credentials name, who must be the user of the url when one is given. */
	private User authenticate(Request r, String urlUser) throws Failure {
		String authorization = r.headers.getFirst("Authorization");
		User user = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			User candidate = users.get(credentials[0].toLowerCase(Locale.ROOT));
			if (candidate != null && credentials.length == 2 && credentials[1].equals(candidate.password)) {
				user = candidate;
			}
		} else if (authorization != null && authorization.startsWith("Bearer ")) {
			Object[] token = bearerTokens.get(authorization.substring(7).trim());
			if (token != null && (Long) token[1] > System.currentTimeMillis()) {
				user = users.get(token[0]);
			}
		}
		if (user == null) {
			throw unauthorized();
		}
		if (user.disabled()) {
			Failure failure = new Failure(401);
			failure.headers.put("X-BroadWorks-Authenticate", "BroadWorks cause=1000, msg=account disabled");
			throw failure;
		}
		if (urlUser != null && !urlUser.equalsIgnoreCase(user.id)) {
			throw new Failure(403, 4003, "Not allowed to access user " + urlUser);
		}
		return user;
	}

	private Response issueBearerToken(Request r) throws Exception {
		return new Response(200, "application/json", "{\"token\":{\"bearer\":\"" + mint(authenticate(r, null)) + "\"}}");
	}

	/**
	 * A long lived bearer token for the user, as the authService issues it to a sign-in service (the SSO
	 * identity provider, the Webex activation portal) that checked the user's password; null if it is wrong.
	 */
	public synchronized String issueBearerToken(String userId, String password) throws Exception {
		User user = userId == null ? null : users.get(userId.toLowerCase(Locale.ROOT));
		return user == null || user.disabled() || !user.password.equals(password) ? null : mint(user);
	}

	private String mint(User user) throws Exception {
		long now = System.currentTimeMillis();
		long expiry = now + TimeUnit.DAYS.toMillis(Long.parseLong(attr(seed, "token-lifetime-days")));
		String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
		String payload = base64Url("{\"sub\":\"" + user.id + "\",\"iat\":" + now / 1000 + ",\"exp\":" + expiry / 1000 + "}");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
		String signature = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
		String token = header + "." + payload + "." + signature;
		bearerTokens.put(token, new Object[] {user.id.toLowerCase(Locale.ROOT), expiry});
		XsiLoginTokens.addBearer(user.id, token);
		return token;
	}

	/**
	 * The SSO identity provider of a region (a sign-in service, here on this server): its page asks for the user
	 * and password, and its sign-in redirects to the app's url with the BroadWorks token (bwjwt).
	 */
	private Response identityProvider(Request r) throws Exception {
		if (r.is(0, "idp", null)) {
			return new Response(200, "text/html", "<html><body><h1>Belrito Login</h1><form action=\"" + r.seg(1)
					+ "/signin\"><input type=\"hidden\" name=\"url\" value=\"" + r.query.get("url") + "\"/>"
					+ (r.query.containsKey("key") ? "<input type=\"hidden\" name=\"key\" value=\"" + r.query.get("key") + "\"/>" : "")
					+ "<input name=\"user\"/><input name=\"password\" type=\"password\"/><button>Sign in</button></form></body></html>");
		}
		String token = issueBearerToken(r.query.get("user"), r.query.get("password"));
		if (token == null) {
			return new Response(401, "text/html", "<html><body><h1>Belrito Login</h1><p>Wrong user or password</p></body></html>");
		}
		Response redirect = new Response(302, null, "");
		redirect.headers.put("Location", r.query.get("url") + "?bwjwt=" + (r.query.containsKey("key") ? encrypt(token, r.query.get("key")) : token));
		return redirect;
	}

	/** The token as a compact JWE for the app's public key (RSA-OAEP wrapped AES-128-GCM key; the tag both after the text, as the app reads it, and last). */
	private String encrypt(String token, String publicKey) throws Exception {
		java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(
				new java.security.spec.X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)));
		byte[] contentKey = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(contentKey);
		random.nextBytes(iv);
		javax.crypto.Cipher wrap = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		wrap.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		byte[] sealed = aes.doFinal(token.getBytes(StandardCharsets.UTF_8));
		return base64Url("{\"alg\":\"RSA-OAEP\",\"enc\":\"A128GCM\"}") + "." + b64.encodeToString(wrap.doFinal(contentKey)) + "."
				+ b64.encodeToString(iv) + "." + b64.encodeToString(sealed) + "." + b64.encodeToString(java.util.Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
	}

	private static String base64Url(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private Response ssoProviders(String region) {
		StringBuilder json = new StringBuilder("{\"providers\":[");
		boolean first = true;
		for (Element providers : children(seed, "sso-providers")) {
			if (region.equalsIgnoreCase(attr(providers, "region"))) {
				for (Element provider : children(providers, "provider")) {
					json.append(first ? "" : ",").append("{\"name\":\"").append(attr(provider, "name"))
							.append("\",\"url\":\"").append(attr(provider, "url").replace("%XSI_ROOT%", getBaseUrl())).append("\"}");
					first = false;
				}
			}
		}
		return new Response(200, "application/json", json.append("]}").toString());
	}

	// ------------------------------------------------------------------------------------------
	// Versions and device management
	// ------------------------------------------------------------------------------------------

	private Response versions() {
		Element versions = child(seed, "versions");
		XsiXml.Out out = new XsiXml.Out("Versions").open("commands").leaf("baseline", attr(versions, "baseline"));
		for (Element command : children(versions, "patchedCommand")) {
			out.open("patchedCommand").leaf("uri", attr(command, "uri"));
			for (String version : attr(command, "versions").split(",")) {
				out.open("version").leaf("value", version.trim()).close("version");
			}
			out.close("patchedCommand");
		}
		return Response.xml(out.close("commands"));
	}

	private String deviceTypeUrl(Element device) {
		return getBaseUrl() + attr(device, "config-path");
	}

	private Response deviceConfig(Request r) throws Exception {
		Element device = null;
		User owner = null;
		for (User user : users.values()) {
			for (Element candidate : children(child(user.data, "devices"), "accessDevice")) {
				if (r.rawPath.toLowerCase(Locale.ROOT).startsWith(attr(candidate, "config-path").toLowerCase(Locale.ROOT))) {
					device = candidate;
					owner = user;
				}
			}
		}
		if (device == null || !"GET".equals(r.method)) {
			throw new Failure(404);
		}
		String authorization = r.headers.getFirst("Authorization");
		boolean allowed = false;
		if (authorization != null && authorization.startsWith("Bearer ")) {
			allowed = deviceTokens.get(authorization.substring(7).trim()) == device;
		} else if (authorization != null && authorization.startsWith("Digest ")) {
			allowed = checkDigest(authorization, r.method, attr(device, "userName"), attr(device, "password"));
		}
		if (!allowed) {
			String nonce = randomId();
			nonces.add(nonce);
			Failure failure = new Failure(401);
			failure.headers.put("WWW-Authenticate", "Digest realm=\"" + attr(seed, "realm") + " DMS\", nonce=\"" + nonce
					+ "\", qop=\"auth\", algorithm=MD5");
			throw failure;
		}
		String config;
		try (InputStream in = XsiServer.class.getClassLoader().getResourceAsStream(attr(device, "config-file"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			config = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		Element profile = child(owner.data, "Profile");
		String linePort = attr(device, "linePort");
		config = config.replace("%XSI_ROOT%", getBaseUrl())
				.replace("%UMS_HOST%", messageGatewayHost)
				.replace("%UMS_PORT%", String.valueOf(messageGatewayPort))
				.replace("%HUB_URL%", hubUrl)
				.replace("%BWLINEPORT-1%", linePort)
				.replace("%BWHOST-1%", linePort.substring(linePort.indexOf('@') + 1))
				.replace("%BWAUTHUSER-1%", attr(device, "userName"))
				.replace("%BWAUTHPASSWORD-1%", attr(device, "password"))
				.replace("%BWUSERID-1%", owner.id)
				.replace("%BWE164-1%", find(profile, "number"))
				.replace("%BWFIRSTNAME-1%", find(profile, "firstName"))
				.replace("%BWLASTNAME-1%", find(profile, "lastName"));
		return new Response(200, XML, config);
	}

	private boolean checkDigest(String authorization, String method, String user, String password) throws Exception {
		Map<String, String> params = new HashMap<>();
		java.util.regex.Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization.substring(7));
		while (m.find()) {
			params.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (!user.equals(params.get("username")) || !nonces.contains(params.get("nonce"))) {
			return false;
		}
		String ha1 = md5(user + ":" + params.get("realm") + ":" + password);
		String ha2 = md5(method + ":" + params.get("uri"));
		String expected = params.get("qop") != null
				? md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + params.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + params.get("nonce") + ":" + ha2);
		return expected.equals(params.get("response"));
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	// ------------------------------------------------------------------------------------------
	// XSI-Actions: /user/{userId}/...
	// ------------------------------------------------------------------------------------------

	private Response userRequest(Request r, User u) throws Exception {
		String area = r.seg(4) == null ? "" : r.seg(4).toLowerCase(Locale.ROOT);
		switch (area) {
		case "profile":
			return profile(r, u);
		case "services":
			return services(r, u);
		case "directories":
			return directories(r, u);
		case "voicemessagingmessages":
			return voiceMessages(r, u);
		case "calls":
			return calls(r, u);
		case "pushnotificationregistrations":
			return pushRegistrations(r, u);
		default:
			throw new Failure(404, 4001, "Unknown resource " + r.path);
		}
	}

	private Response profile(Request r, User u) throws Exception {
		if (r.is(4, "profile") && "GET".equals(r.method)) {
			return Response.xml(new XsiXml.Out("Profile").raw(inner(child(u.data, "Profile"))));
		}
		if (r.is(4, "profile", "fac") && "GET".equals(r.method)) {
			return Response.xml(new XsiXml.Out("FAC").raw(inner(child(u.data, "FAC"))));
		}
		if (r.is(4, "profile", "password", "portal") && "PUT".equals(r.method)) {
			Element body = r.xmlBody();
			String oldPassword = find(body, "oldPassword");
			String newPassword = find(body, "newPassword");
			if (!u.password.equals(oldPassword)) {
				throw new Failure(400, 4962, "The old password is not correct.");
			}
			if (newPassword == null || newPassword.length() < 6 || newPassword.equals(oldPassword)) {
				throw new Failure(400, 4963, "The new password does not meet the password rules.");
			}
			u.password = newPassword;
			return Response.ok();
		}
		if (r.is(4, "profile", "device") && "GET".equals(r.method)) {
			XsiXml.Out out = new XsiXml.Out("AccessDevices");
			for (Element device : children(child(u.data, "devices"), "accessDevice")) {
				out.open("accessDevice").leaf("deviceName", attr(device, "name")).leaf("deviceLevel", attr(device, "level"))
						.leaf("deviceType", attr(device, "type")).leaf("deviceLinePort", attr(device, "linePort"))
						.leaf("deviceTypeUrl", deviceTypeUrl(device)).leaf("endpointType", attr(device, "endpointType"))
						.open("deviceUserNamePassword").leaf("userName", attr(device, "userName"))
						.leaf("password", attr(device, "password")).close("deviceUserNamePassword").close("accessDevice");
			}
			return Response.xml(out);
		}
		if (r.is(4, "profile", "device", "token") && "POST".equals(r.method)) {
			for (Element device : children(child(u.data, "devices"), "accessDevice")) {
				if (attr(device, "name").equals(r.query.get("deviceName")) && attr(device, "level").equals(r.query.get("deviceLevel"))) {
					String token = randomId();
					deviceTokens.put(token, device);
					return Response.xml(new XsiXml.Out("DeviceToken").leaf("token", token));
				}
			}
			throw new Failure(404, 4410, "Device not found: " + r.query.get("deviceName"));
		}
		if (r.is(4, "profile", "loginToken") && "POST".equals(r.method)) {
			String token = randomId();
			XsiLoginTokens.add(u.id, token);
			return Response.xml(new XsiXml.Out("LoginToken").leaf("token", token));
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	/** The children of a held element, written out. */
	private static String inner(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Element child : children(element)) {
			XsiXml.write(sb, child, null);
		}
		return sb.toString();
	}

	private static Element settings(User u, String name) throws Failure {
		for (Element setting : children(child(u.data, "settings"))) {
			if (XsiXml.name(setting).equalsIgnoreCase(name)) {
				return setting;
			}
		}
		throw new Failure(404, 4008, "The service " + name + " is not assigned to the user.");
	}

	private Response services(Request r, User u) throws Exception {
		if (r.is(4, "services")) {
			return Response.xml(new XsiXml.Out("Services").raw(inner(child(u.data, "Services"))));
		}
		String service = r.seg(5);
		if ("BroadWorksAnywhere".equalsIgnoreCase(service)) {
			return anywhere(r, u, settings(u, "BroadWorksAnywhere"));
		}
		if ("BroadWorksMobility".equalsIgnoreCase(service)) {
			return mobility(r, u, settings(u, "BroadWorksMobility"));
		}
		if ("MeetMeConference".equalsIgnoreCase(service)) {
			return meetMe(r, u);
		}
		if (r.is(4, "services", null)) {
			Element held = settings(u, service);
			if ("GET".equals(r.method)) {
				return Response.xml(new XsiXml.Out(XsiXml.name(held)).raw(inner(held)));
			}
			if ("PUT".equals(r.method)) {
				XsiXml.merge(held, r.xmlBody());
				return Response.ok();
			}
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private Response anywhere(Request r, User u, Element held) throws Exception {
		Element locations = child(held, "locations");
		if (r.is(4, "services", null)) {
			if ("PUT".equals(r.method)) {
				XsiXml.merge(held, r.xmlBody());
				return Response.ok();
			}
			XsiXml.Out out = new XsiXml.Out("BroadWorksAnywhere");
			for (Element setting : children(held)) {
				if (children(setting).isEmpty()) {
					out.leaf(XsiXml.name(setting), setting.getTextContent());
				}
			}
			out.open("locations");
			for (Element location : children(locations, "location")) {
				out.open("location").leaf("phoneNumber", text(location, "phoneNumber"))
						.leaf("description", text(location, "description")).leaf("active", text(location, "active"))
						.leaf("locationUri", ACTIONS + "/user/" + u.id + "/services/BroadWorksAnywhere/Location/" + text(location, "phoneNumber"))
						.close("location");
			}
			return Response.xml(out.close("locations"));
		}
		if (r.is(4, "services", null, "Location") && "POST".equals(r.method)) {
			Element body = r.xmlBody();
			String number = find(body, "phoneNumber");
			if (number == null || number.isEmpty()) {
				throw new Failure(400, 4411, "A phone number is required.");
			}
			if (location(locations, number) != null) {
				throw new Failure(400, 4412, "The location " + number + " exists already.");
			}
			Element location = held.getOwnerDocument().createElement("location");
			locations.appendChild(location);
			for (String name : new String[] {"phoneNumber", "description", "active", "broadworksCallControl",
					"useDiversionInhibitor", "answerConfirmationRequired"}) {
				XsiXml.setText(location, name, "false");
			}
			XsiXml.setText(location, "description", "");
			XsiXml.merge(location, body);
			return Response.ok();
		}
		if (r.is(4, "services", null, "Location", null)) {
			Element location = location(locations, r.seg(7));
			if (location == null) {
				throw new Failure(404, 4413, "The location " + r.seg(7) + " does not exist.");
			}
			switch (r.method) {
			case "GET":
				return Response.xml(new XsiXml.Out("BroadWorksAnywhereLocation").raw(inner(location)));
			case "PUT":
				Element body = r.xmlBody();
				String number = find(body, "phoneNumber");
				if (number != null && !number.equals(r.seg(7)) && location(locations, number) != null) {
					throw new Failure(400, 4412, "The location " + number + " exists already.");
				}
				XsiXml.merge(location, body);
				return Response.ok();
			case "DELETE":
				locations.removeChild(location);
				return Response.ok();
			default:
				break;
			}
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private static Element location(Element locations, String number) {
		for (Element location : children(locations, "location")) {
			if (number.equals(text(location, "phoneNumber"))) {
				return location;
			}
		}
		return null;
	}

	private static final String[][] MOBILITY_LEGACY = {
		{"active", "active"}, {"phonesToRing", "phonesToRing"}, {"alertClickToDialCalls", "alertClickToDialCalls"},
		{"alertGroupPagingCalls", "alertGroupPagingCalls"}, {"enableDiversionInhibitor", "useDiversionInhibitor"},
		{"requireAnswerConfirmation", "answerConfirmationRequired"}, {"broadworksCallControl", "broadworksCallControl"}};

	/**
	 * BroadWorks Mobility in the format of the protocol version asked for: up to 20.0 the settings with
	 * the primary mobile number, from 21.0 on the list of mobile identities.
	 */
	private Response mobility(Request r, User u, Element held) throws Exception {
		List<Element> identities = children(held, "mobileIdentity");
		if (r.is(4, "services", null)) {
			if ("PUT".equals(r.method)) {
				Element body = r.xmlBody();
				for (String[] names : MOBILITY_LEGACY) {
					String value = find(body, names[0]);
					if (value != null) {
						XsiXml.setText(held, names[1], value);
					}
				}
				String mobileNumber = find(body, "mobilePhoneNumber");
				if (mobileNumber != null && !identities.isEmpty()) {
					XsiXml.setText(identities.get(0), "mobileNumber", mobileNumber);
				}
				return Response.ok();
			}
			XsiXml.Out out = new XsiXml.Out("BroadWorksMobility");
			if (r.protocolVersion() >= 21) {
				out.leaf("active", text(held, "active"));
				for (Element identity : identities) {
					out.open("mobileIdentity").leaf("mobileNumber", text(identity, "mobileNumber"))
							.leaf("identityUri", identityUri(u, identity)).leaf("enableAlerting", text(identity, "enableAlerting"))
							.leaf("primary", text(identity, "primary")).close("mobileIdentity");
				}
			} else {
				out.leaf("active", text(held, "active")).leaf("phonesToRing", text(held, "phonesToRing"))
						.leaf("mobilePhoneNumber", identities.isEmpty() ? null : text(identities.get(0), "mobileNumber"));
				for (String[] names : MOBILITY_LEGACY) {
					if (!"active".equals(names[0]) && !"phonesToRing".equals(names[0])) {
						out.leaf(names[0], text(held, names[1]));
					}
				}
			}
			return Response.xml(out);
		}
		if (r.is(4, "services", null, "Mobile", null)) {
			Element identity = null;
			for (Element candidate : identities) {
				if (r.seg(7).equals(text(candidate, "mobileNumber"))) {
					identity = candidate;
				}
			}
			if (identity == null) {
				throw new Failure(404, 4410, "The mobile number " + r.seg(7) + " is not a mobile identity of the user.");
			}
			if ("PUT".equals(r.method)) {
				XsiXml.merge(identity, r.xmlBody());
				return Response.ok();
			}
			XsiXml.Out out = new XsiXml.Out("BroadWorksMobilityMobileIdentity").raw(inner(identity))
					.leaf("identityUri", identityUri(u, identity));
			for (String shared : new String[] {"broadworksCallControl", "useDiversionInhibitor", "answerConfirmationRequired",
					"alertGroupPagingCalls"}) {
				out.leaf(shared, text(held, shared));
			}
			return Response.xml(out);
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private static String identityUri(User u, Element identity) {
		return "/v2.0/user/" + u.id + "/services/BroadWorksMobility/Mobile/" + text(identity, "mobileNumber");
	}

	private static String bridgeUri(User u, Element bridge) {
		return ACTIONS + "/user/" + u.id + "/services/MeetMeConference/" + attr(bridge, "id");
	}

	private Response meetMe(Request r, User u) throws Exception {
		List<Element> bridges = children(child(u.data, "meet-me"), "bridge");
		if (r.is(4, "services", null) && "GET".equals(r.method)) {
			XsiXml.Out out = new XsiXml.Out("MeetMeConferencingUserBridges").open("userBridgeList");
			for (Element bridge : bridges) {
				out.open("userBridge").leaf("bridgeId", attr(bridge, "id")).leaf("name", attr(bridge, "name"))
						.leaf("phoneNumber", attr(bridge, "phoneNumber")).leaf("extension", attr(bridge, "extension"))
						.leaf("bridgeUri", bridgeUri(u, bridge)).leaf("isActive", attr(bridge, "active")).close("userBridge");
			}
			return Response.xml(out.close("userBridgeList"));
		}
		Element bridge = null;
		for (Element candidate : bridges) {
			if (attr(candidate, "id").equals(r.seg(6))) {
				bridge = candidate;
			}
		}
		if (bridge == null) {
			throw new Failure(404, 110500, "The bridge " + r.seg(6) + " does not exist.");
		}
		if (r.is(4, "services", null, null) && "GET".equals(r.method)) {
			XsiXml.Out out = new XsiXml.Out("MeetMeConferencingUserConferences").open("userConferenceList");
			for (Element conference : children(bridge, "conference")) {
				out.open("userConference").leaf("conferenceId", attr(conference, "id")).leaf("title", attr(conference, "title"))
						.leaf("type", attr(conference, "type")).leaf("startTime", attr(conference, "startTime"))
						.leaf("conferenceUri", bridgeUri(u, bridge) + "/conference/" + attr(conference, "id"))
						.leaf("isActive", attr(conference, "active")).close("userConference");
			}
			return Response.xml(out.close("userConferenceList"));
		}
		if (r.is(4, "services", null, null, "conference") && "POST".equals(r.method)) {
			Element body = r.xmlBody();
			Element conference = bridge.getOwnerDocument().createElement("conference");
			conference.setAttribute("id", Integer.toString(counter.incrementAndGet()));
			conference.setAttribute("title", find(body, "title"));
			conference.setAttribute("type", "Reservationless");
			conference.setAttribute("startTime", find(body, "startTime"));
			conference.setAttribute("active", "true");
			conference.setAttribute("moderatorPin", digits(6));
			conference.setAttribute("securityPin", digits(6));
			bridge.appendChild(conference);
			return Response.xml(new XsiXml.Out("MeetMeConferencingConferenceInfo").leaf("conferenceId", attr(conference, "id"))
					.leaf("moderatorPin", attr(conference, "moderatorPin")).leaf("securityPin", attr(conference, "securityPin")));
		}
		if (r.is(4, "services", null, null, "conference", null)) {
			Element conference = null;
			for (Element candidate : children(bridge, "conference")) {
				if (attr(candidate, "id").equals(r.seg(8))) {
					conference = candidate;
				}
			}
			if (conference == null) {
				throw new Failure(404, 110501, "The conference " + r.seg(8) + " does not exist.");
			}
			if ("PUT".equals(r.method)) {
				String startTime = find(r.xmlBody(), "startTime");
				if (startTime != null) {
					conference.setAttribute("startTime", startTime);
					conference.setAttribute("active", "true");
				}
				return Response.ok();
			}
			return Response.xml(new XsiXml.Out("MeetMeConferencingConference").leaf("title", attr(conference, "title"))
					.leaf("type", attr(conference, "type")).open("conferenceSchedule").open("scheduleReservationless")
					.leaf("startTime", attr(conference, "startTime")).close("scheduleReservationless").close("conferenceSchedule")
					.leaf("moderatorPin", attr(conference, "moderatorPin")).leaf("securityPin", attr(conference, "securityPin")));
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private String digits(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Directories and call logs
	// ------------------------------------------------------------------------------------------

	private static final String[] ENTRY_FIELDS = {"firstName", "lastName", "hiranganaFirstName", "hiranganaLastName", "userId",
		"groupId", "number", "extension", "mobile", "emailAddress", "impId", "title", "department", "location", "bridgeId",
		"roomId", "addressLine1", "city", "state", "zip", "country"};

	private Response directories(Request r, User u) throws Exception {
		String directory = r.seg(5) == null ? "" : r.seg(5).toLowerCase(Locale.ROOT);
		if ("calllogs".equals(directory) || "enhancedcalllogs".equals(directory)) {
			return callLogs(r, u, "enhancedcalllogs".equals(directory));
		}
		if (!"GET".equals(r.method) || r.segments.size() != 6) {
			throw new Failure(404, 4001, "Unknown resource " + r.path);
		}
		switch (directory) {
		case "broadworksanywhereportal":
			return Response.xml(new XsiXml.Out("BroadWorksAnywherePortal").raw(inner(child(u.data, "BroadWorksAnywherePortal"))));
		case "enterprise":
			return search(r, enterpriseDirectory, "Enterprise", "enterpriseDirectory", "directoryDetails", true);
		case "group":
			List<Element> group = new ArrayList<>();
			String groupId = find(child(u.data, "Profile"), "groupId");
			for (Element entry : enterpriseDirectory) {
				if (groupId != null && groupId.equals(attr(entry, "groupId"))) {
					group.add(entry);
				}
			}
			return search(r, group, "Group", "groupDirectory", "directoryDetails", true);
		case "enterprisecommon":
			return search(r, enterpriseCommon, "EnterpriseCommon", "enterpriseCommonPhoneList", "commonPhoneEntry", false);
		case "groupcommon":
			return search(r, groupCommon, "GroupCommon", "groupCommonPhoneList", "commonPhoneEntry", false);
		case "personal":
			return search(r, children(child(u.data, "personal-directory"), "entry"), "Personal", "personalPhoneList", "entry", false);
		default:
			throw new Failure(404, 4001, "Unknown directory " + r.seg(5));
		}
	}

	/** A search criterion: "*" matches anything, a trailing "/i" makes the match case-insensitive. */
	private static Pattern criterion(String value) {
		boolean ignoreCase = value.endsWith("/i");
		String term = ignoreCase ? value.substring(0, value.length() - 2) : value;
		List<String> parts = new ArrayList<>();
		for (String part : term.split("\\*", -1)) {
			parts.add(Pattern.quote(part));
		}
		return Pattern.compile(String.join(".*", parts), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
	}

	private static boolean matches(Pattern pattern, String value) {
		return value != null && pattern.matcher(value).matches();
	}

	private Response search(Request r, List<Element> entries, String container, String list, String entryTag, boolean people) {
		boolean modeOr = "true".equalsIgnoreCase(r.query.get("searchCriteriaModeOr"));
		List<Element> found = new ArrayList<>();
		for (Element entry : entries) {
			Boolean result = null;
			for (Map.Entry<String, String> parameter : r.query.entrySet()) {
				String field = parameter.getKey();
				if ("searchCriteriaModeOr".equals(field) || "sortColumn".equals(field) || "start".equals(field) || "results".equals(field)) {
					continue;
				}
				Pattern pattern = criterion(parameter.getValue());
				boolean hit;
				if ("name".equals(field) && people) {
					String first = attr(entry, "firstName");
					String last = attr(entry, "lastName");
					hit = matches(pattern, first) || matches(pattern, last) || matches(pattern, first + " " + last)
							|| matches(pattern, last + " " + first);
				} else {
					hit = matches(pattern, attr(entry, "mobileNo".equals(field) ? "mobile" : field));
				}
				result = result == null ? hit : modeOr ? result || hit : result && hit;
			}
			if (result == null || result) {
				found.add(entry);
			}
		}
		final String sortColumn = r.query.containsKey("sortColumn") ? r.query.get("sortColumn") : people ? "lastName" : "name";
		Collections.sort(found, new Comparator<Element>() {
			@Override
			public int compare(Element a, Element b) {
				String x = attr(a, sortColumn);
				String y = attr(b, sortColumn);
				return String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
			}
		});
		int start = r.query.containsKey("start") ? Math.max(1, Integer.parseInt(r.query.get("start"))) : 1;
		int results = r.query.containsKey("results") ? Integer.parseInt(r.query.get("results")) : Integer.parseInt(attr(seed, "page-size"));
		int end = Math.min(found.size(), start - 1 + results);
		XsiXml.Out out = new XsiXml.Out(container).leaf("startIndex", start).leaf("numberOfRecords", Math.max(0, end - start + 1))
				.leaf("totalAvailableRecords", found.size()).open(list);
		for (int i = start - 1; i < end; i++) {
			Element entry = found.get(i);
			out.open(entryTag);
			if (people) {
				for (String field : ENTRY_FIELDS) {
					out.leaf(field, attr(entry, field));
				}
			} else {
				out.leaf("name", attr(entry, "name")).leaf("number", attr(entry, "number"));
			}
			out.close(entryTag);
		}
		return Response.xml(out.close(list));
	}

	private static final String[] LOG_TYPES = {"placed", "received", "missed"};

	private Response callLogs(Request r, User u, boolean enhanced) throws Exception {
		Element held = child(u.data, "call-logs");
		String type = r.seg(6) == null ? null : r.seg(6).toLowerCase(Locale.ROOT);
		String id = r.seg(7);
		if (type != null && !java.util.Arrays.asList(LOG_TYPES).contains(type) || r.segments.size() > 8) {
			throw new Failure(404, 4001, "Unknown resource " + r.path);
		}
		if ("DELETE".equals(r.method)) {
			boolean deleted = false;
			for (Element log : children(held, "log")) {
				if ((type == null || type.equals(attr(log, "type"))) && (id == null || id.equals(attr(log, "id")))) {
					held.removeChild(log);
					deleted = true;
				}
			}
			if (id != null && !deleted) {
				throw new Failure(404, 4201, "The call log " + id + " does not exist.");
			}
			return Response.ok();
		}
		if (!"GET".equals(r.method) || id != null) {
			throw new Failure(404, 4001, "Unknown resource " + r.path);
		}
		XsiXml.Out out = new XsiXml.Out(enhanced ? "EnhancedCallLogs" : "CallLogs");
		for (String logType : LOG_TYPES) {
			if (type != null && !type.equals(logType)) {
				continue;
			}
			out.open(logType);
			for (Element log : children(held, "log")) {
				if (!logType.equals(attr(log, "type"))) {
					continue;
				}
				if (enhanced) {
					// Every entry reports country code 1 whatever the number, and every enhanced
					// entry reports basic call type network. A real server takes both from the
					// call itself.
					out.open("enhancedCallLogsExtendedEntry").leaf("callLogId", attr(log, "id")).leaf("countryCode", "1");
					if ("placed".equals(logType)) { // a placed call names the party called, the others the caller
						out.leaf("dialedNumber", attr(log, "number")).leaf("calledNumber", attr(log, "number"))
								.leaf("calledDirectoryName", attr(log, "name"));
					} else {
						out.leaf("callingPresentationName", attr(log, "name")).leaf("callingPresentationNumber", attr(log, "number"));
					}
					out.leaf("time", attr(log, "time")).leaf("startTime", parseTime(attr(log, "time")))
							.leaf("basicCallType", "network").close("enhancedCallLogsExtendedEntry");
				} else {
					out.open("callLogsEntry").leaf("countryCode", "1").leaf("phoneNumber", attr(log, "number"))
							.leaf("name", attr(log, "name")).leaf("time", attr(log, "time")).leaf("callLogId", attr(log, "id"))
							.close("callLogsEntry");
				}
			}
			out.close(logType);
		}
		return Response.xml(out);
	}

	private static long parseTime(String iso) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
			return format.parse(iso).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Voice messages
	// ------------------------------------------------------------------------------------------

	private Response voiceMessages(Request r, User u) throws Exception {
		Element held = child(u.data, "voice-messages");
		List<Element> messages = children(held, "message");
		if (r.is(4, (String) null) && "GET".equals(r.method)) {
			XsiXml.Out out = new XsiXml.Out("VoiceMessagingMessages").open("messageInfoList");
			for (Element message : messages) {
				messageInfo(out, u, message, "messageInfo");
			}
			return Response.xml(out.close("messageInfoList"));
		}
		if (r.is(4, null, null) && "PUT".equals(r.method)) {
			String operation = r.seg(5).toLowerCase(Locale.ROOT);
			if ("refresh".equals(operation)) {
				// Refresh changes nothing here, because the held messages are the only messages. A
				// real server reloads the user's voice mailbox.
				return Response.ok();
			}
			if ("markallasread".equals(operation) || "markallasunread".equals(operation)) {
				for (Element message : messages) {
					message.setAttribute("read", Boolean.toString("markallasread".equals(operation)));
				}
				return Response.ok();
			}
		}
		Element message = null;
		for (Element candidate : messages) {
			if (attr(candidate, "id").equals(r.seg(5))) {
				message = candidate;
			}
		}
		if (message == null) {
			throw new Failure(404, 4301, "The voice message " + r.seg(5) + " does not exist.");
		}
		if (r.is(4, null, null)) {
			if ("DELETE".equals(r.method)) {
				held.removeChild(message);
				return Response.ok();
			}
			if ("GET".equals(r.method)) {
				XsiXml.Out out = new XsiXml.Out("VoiceMessage");
				messageInfo(out, u, message, null);
				return Response.xml(out.open("messageMediaContent").leaf("description", "Voice message from " + attr(message, "name"))
						.leaf("mediaType", attr(message, "mediaType")).leaf("content", attr(message, "content"))
						.close("messageMediaContent"));
			}
		}
		if (r.is(4, null, null, "MarkAsRead") && "PUT".equals(r.method)) {
			message.setAttribute("read", "true");
			return Response.ok();
		}
		if (r.is(4, null, null, "MarkAsUnread") && "PUT".equals(r.method)) {
			message.setAttribute("read", "false");
			return Response.ok();
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	private static void messageInfo(XsiXml.Out out, User u, Element message, String tag) {
		if (tag != null) {
			out.open(tag);
		}
		out.leaf("duration", attr(message, "duration")).open("callingPartyInfo").leaf("name", attr(message, "name"))
				.leaf("userId", attr(message, "userId")).leaf("address", attr(message, "address")).close("callingPartyInfo")
				.leaf("time", attr(message, "time"))
				.leaf("messageId", "/v2.0/user/" + u.id + "/VoiceMessagingMessages/" + attr(message, "id"));
		for (String flag : new String[] {"read", "urgent", "confidential"}) {
			if ("true".equals(attr(message, flag))) {
				out.empty(flag);
			}
		}
		if (tag != null) {
			out.close(tag);
		}
	}

	private static Response messageSummary(User u) {
		int[] counts = new int[4];
		for (Element message : children(child(u.data, "voice-messages"), "message")) {
			boolean read = "true".equals(attr(message, "read"));
			boolean urgent = "true".equals(attr(message, "urgent"));
			counts[(read ? 1 : 0) + (urgent ? 2 : 0)]++;
		}
		return Response.xml(new XsiXml.Out("MessageSummary").open("summary").leaf("newMessages", counts[0])
				.leaf("oldMessages", counts[1]).leaf("newUrgentMessages", counts[2]).leaf("oldUrgentMessages", counts[3])
				.close("summary"));
	}

	// ------------------------------------------------------------------------------------------
	// Calls
	// ------------------------------------------------------------------------------------------

	private Response calls(Request r, User u) throws Exception {
		synchronized (u) {
			if (r.is(4, "calls") && "GET".equals(r.method)) {
				XsiXml.Out out = new XsiXml.Out("Calls");
				for (Call call : u.calls.values()) {
					out.open("call").leaf("callId", call.id).leaf("extTrackingId", call.extTrackingId).close("call");
				}
				return Response.xml(out);
			}
			String operation = r.seg(5) == null ? "" : r.seg(5).toLowerCase(Locale.ROOT);
			if (r.is(4, "calls", "MessageSummary") && "GET".equals(r.method)) {
				return messageSummary(u);
			}
			if (r.is(4, "calls", "new") && "POST".equals(r.method)) {
				String address = r.query.get("address");
				if (address == null || address.isEmpty()) {
					throw new Failure(400, 100001, "An address is required.");
				}
				Call call = newCall(u, address);
				return Response.xml(new XsiXml.Out("CallStartInfo").leaf("callId", call.id).leaf("externalTrackingId", call.extTrackingId));
			}
			if (r.is(4, "calls", "imrn") && "POST".equals(r.method)) {
				String called = r.query.get("calledPartyAddress");
				if (called == null || called.isEmpty() || imrnPool.isEmpty()) {
					throw new Failure(400, 100002, "No routing number can be given for this call.");
				}
				String imrn = imrnPool.get(counter.incrementAndGet() % imrnPool.size());
				imrnRoutes.put(imrn, new String[] {r.query.get("callingPartyAddress"), called});
				return Response.xml(new XsiXml.Out("IMRN").leaf("imrn", imrn));
			}
			if (r.is(4, "calls", "CallRetrieve") && "POST".equals(r.method)) {
				if (u.calls.isEmpty()) {
					throw new Failure(400, 111011, "There is no call to retrieve.");
				}
				Call call = u.calls.values().iterator().next();
				call.state = "Active";
				emit(u, "xsi:CallRetrievedEvent", callXml(u, call, "call"));
				return Response.xml(new XsiXml.Out("CallStartInfo").leaf("callId", call.id).leaf("externalTrackingId", call.extTrackingId));
			}
			if ("conference".equals(operation)) {
				return conference(r, u);
			}
			Call call = u.calls.get(r.seg(5));
			if (call == null) {
				throw new Failure(404, 101002, "The call " + r.seg(5) + " does not exist.");
			}
			if (r.is(4, "calls", null)) {
				if ("GET".equals(r.method)) {
					return Response.xml(new XsiXml.Out("Call").raw(callXml(u, call, null)));
				}
				if ("DELETE".equals(r.method)) {
					release(u, call);
					return Response.ok();
				}
			}
			if (r.is(4, "calls", null, null) && "PUT".equals(r.method)) {
				switch (r.seg(6).toLowerCase(Locale.ROOT)) {
				case "hold":
					call.state = "Held";
					emit(u, "xsi:CallHeldEvent", callXml(u, call, "call"));
					return Response.ok();
				case "talk":
					call.state = "Active";
					emit(u, "xsi:CallRetrievedEvent", callXml(u, call, "call"));
					return Response.ok();
				case "blindtransfer":
				case "mutetransfer":
					if (r.query.get("address") == null || r.query.get("address").isEmpty()) {
						throw new Failure(400, 100001, "An address is required.");
					}
					// The target address is only checked for presence. The call is simply released
					// and no call is placed to that address, whereas a real transfer connects the
					// remote party to it.
					release(u, call);
					return Response.ok();
				case "consulttransfer":
					Call other = u.calls.get(r.query.get("callId"));
					if (other == null || other == call) {
						throw new Failure(404, 101002, "The call " + r.query.get("callId") + " does not exist.");
					}
					// Both calls are only released. Their remote parties are not joined to each
					// other as a real consult transfer would do.
					release(u, call);
					release(u, other);
					return Response.ok();
				default:
					break;
				}
			}
			throw new Failure(404, 4001, "Unknown resource " + r.path);
		}
	}

	private Call newCall(User u, String address) {
		Call call = new Call();
		int n = counter.incrementAndGet();
		call.id = "callhalf-" + n + ":0";
		call.extTrackingId = n + ":1";
		call.personality = "Originator";
		call.state = "Alerting";
		call.remoteAddress = address;
		for (Element entry : enterpriseDirectory) {
			if (address.equals(attr(entry, "number")) || address.equals(attr(entry, "extension"))) {
				call.remoteName = attr(entry, "firstName") + " " + attr(entry, "lastName");
			}
		}
		call.startTime = System.currentTimeMillis();
		u.calls.put(call.id, call);
		emit(u, "xsi:CallOriginatedEvent", callXml(u, call, "call"));
		// the far end answers
		call.state = "Active";
		// Nothing rings here: each new call goes from Alerting to Active within the one request,
		// and the originated and answered events are queued back to back. A real server waits for
		// the called party to answer.
		call.answerTime = System.currentTimeMillis();
		emit(u, "xsi:CallAnsweredEvent", callXml(u, call, "call"));
		return call;
	}

	private void release(User u, Call call) {
		u.calls.remove(call.id);
		call.state = "Released";
		emit(u, "xsi:CallReleasedEvent", callXml(u, call, "call"));
		if (u.conference != null && u.conference.remove(call.id)) {
			if (u.conference.size() < 2) {
				u.conference = null;
				emit(u, "xsi:ConferenceReleasedEvent", "");
			} else {
				emit(u, "xsi:ConferenceUpdatedEvent", conferenceXml(u));
			}
		}
	}

	private Response conference(Request r, User u) throws Exception {
		if (r.is(4, "calls", "conference") && ("POST".equals(r.method) || "PUT".equals(r.method))) {
			boolean start = "POST".equals(r.method);
			if (start && u.conference != null) {
				throw new Failure(400, 110648, "A conference is in progress already.");
			}
			if (!start && u.conference == null) {
				throw new Failure(400, 110640, "There is no conference.");
			}
			List<String> callIds = new ArrayList<>();
			for (Element participant : children(child(r.xmlBody(), "conferenceParticipantList"), "conferenceParticipant")) {
				String callId = text(participant, "callId");
				if (!u.calls.containsKey(callId)) {
					throw new Failure(404, 101002, "The call " + callId + " does not exist.");
				}
				if (u.conference != null && u.conference.contains(callId)) {
					throw new Failure(400, 110648, "The call " + callId + " is in the conference already.");
				}
				callIds.add(callId);
			}
			int max = Integer.parseInt(attr(seed, "max-conference-participants"));
			if (start && callIds.size() < 2 || callIds.isEmpty()) {
				throw new Failure(400, 110641, "A conference needs two calls.");
			}
			if ((u.conference == null ? 0 : u.conference.size()) + callIds.size() > max) {
				throw new Failure(400, 110649, "The conference has its maximum number of participants.");
			}
			if (start) {
				u.conference = new ArrayList<>();
			}
			u.conference.addAll(callIds);
			u.conferenceState = "Active";
			for (String callId : callIds) {
				u.calls.get(callId).state = "Active";
			}
			emit(u, start ? "xsi:ConferenceStartedEvent" : "xsi:ConferenceUpdatedEvent", conferenceXml(u));
			return Response.ok();
		}
		if (u.conference == null) {
			throw new Failure(400, 110640, "There is no conference.");
		}
		if (r.is(4, "calls", "conference") && "DELETE".equals(r.method)) {
			for (String callId : new ArrayList<>(u.conference)) {
				Call call = u.calls.remove(callId);
				call.state = "Released";
				emit(u, "xsi:CallReleasedEvent", callXml(u, call, "call"));
			}
			u.conference = null;
			emit(u, "xsi:ConferenceReleasedEvent", "");
			return Response.ok();
		}
		if (r.is(4, "calls", "conference", "hold") && "PUT".equals(r.method)) {
			u.conferenceState = "Held";
			emit(u, "xsi:ConferenceHeldEvent", conferenceXml(u));
			return Response.ok();
		}
		if (r.is(4, "calls", "conference", "talk") && "PUT".equals(r.method)) {
			u.conferenceState = "Active";
			emit(u, "xsi:ConferenceRetrievedEvent", conferenceXml(u));
			return Response.ok();
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	/** The mobile number of the user's primary mobility identity, where the calls of this client are. */
	private static String mobileNumber(User u) {
		for (Element setting : children(child(u.data, "settings"), "BroadWorksMobility")) {
			for (Element identity : children(setting, "mobileIdentity")) {
				return text(identity, "mobileNumber");
			}
		}
		return null;
	}

	private static String endpointXml(User u) {
		String mobile = mobileNumber(u);
		if (mobile == null) {
			return "";
		}
		return "<endpoint xsi1:type=\"xsi:BroadWorksMobilityEndpoint\"><addressOfRecord>" + XsiXml.escape(mobile)
				+ "</addressOfRecord><address>" + XsiXml.escape(mobile) + "</address></endpoint>";
	}

	private static String callXml(User u, Call call, String tag) {
		StringBuilder sb = new StringBuilder();
		if (tag != null) {
			sb.append('<').append(tag).append('>');
		}
		sb.append("<callId>").append(XsiXml.escape(call.id)).append("</callId><extTrackingId>").append(call.extTrackingId)
				.append("</extTrackingId><personality>").append(call.personality).append("</personality><state>")
				.append(call.state).append("</state><remoteParty>");
		if (call.remoteName != null) {
			sb.append("<name>").append(XsiXml.escape(call.remoteName)).append("</name>");
		}
		sb.append("<address>").append(XsiXml.escape(call.remoteAddress)).append("</address><callType>Network</callType></remoteParty>")
				.append(endpointXml(u)).append("<startTime>").append(call.startTime).append("</startTime>");
		if (call.answerTime > 0) {
			sb.append("<answerTime>").append(call.answerTime).append("</answerTime>");
		}
		if (tag != null) {
			sb.append("</").append(tag).append('>');
		}
		return sb.toString();
	}

	private static String conferenceXml(User u) {
		StringBuilder sb = new StringBuilder("<conference><state>").append(u.conferenceState).append("</state>")
				.append(endpointXml(u)).append("<conferenceParticipantList>");
		for (String callId : u.conference) {
			sb.append("<conferenceParticipant><callId>").append(XsiXml.escape(callId)).append("</callId></conferenceParticipant>");
		}
		return sb.append("</conferenceParticipantList></conference>").toString();
	}

	// ------------------------------------------------------------------------------------------
	// Push notification registrations
	// ------------------------------------------------------------------------------------------

	private Response pushRegistrations(Request r, User u) throws Exception {
		synchronized (u) {
			if (!r.is(4, (String) null)) {
				throw new Failure(404, 4001, "Unknown resource " + r.path);
			}
			switch (r.method) {
			case "GET":
				XsiXml.Out out = new XsiXml.Out("PushNotificationRegistrations");
				for (Element registration : u.pushRegistrations) {
					out.element(registration, "PushNotificationRegistration");
				}
				return Response.xml(out);
			case "POST":
				Element registration = r.xmlBody();
				String id = find(registration, "registrationId");
				if (id == null || id.isEmpty() || registration.getElementsByTagNameNS("*", "tokenValue").getLength() == 0) {
					throw new Failure(400, 4501, "A registration needs an id and a token.");
				}
				u.pushRegistrations.remove(pushRegistration(u, id));
				u.pushRegistrations.add(registration);
				return Response.ok();
			case "DELETE":
				Element held = pushRegistration(u, r.query.get("registrationId"));
				if (held == null) {
					throw new Failure(404, 4502, "The registration " + r.query.get("registrationId") + " does not exist.");
				}
				String token = r.query.get("token");
				if (token == null) {
					u.pushRegistrations.remove(held);
				} else {
					for (Element tokens : children(held, "tokens")) {
						for (Element candidate : children(tokens, "token")) {
							if (token.equals(text(candidate, "tokenValue"))) {
								tokens.removeChild(candidate);
							}
						}
					}
				}
				return Response.ok();
			default:
				throw new Failure(405);
			}
		}
	}

	private static Element pushRegistration(User u, String registrationId) {
		for (Element registration : u.pushRegistrations) {
			if (registrationId != null && registrationId.equals(find(registration, "registrationId"))) {
				return registration;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// XSI-Events
	// ------------------------------------------------------------------------------------------

	private void openChannel(HttpExchange exchange, Request r) throws IOException {
		User user;
		String channelSetId;
		try {
			user = authenticate(r, null);
			channelSetId = find(r.xmlBody(), "channelSetId");
			if (channelSetId == null) {
				throw new Failure(400, 4002, "A channel set id is required.");
			}
		} catch (Failure failure) {
			Response response = new Response(failure.status, failure.getMessage().isEmpty() ? null : XML, failure.getMessage());
			response.headers.putAll(failure.headers);
			send(exchange, response);
			return;
		}
		Channel channel = new Channel(randomId(), channelSetId, user.id);
		channels.put(channel.id, channel);
		exchange.getResponseHeaders().set("Content-Type", XML);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			String opened = new XsiXml.Out("Channel").leaf("channelId", channel.id).leaf("channelSetId", channelSetId)
					.leaf("priority", find(r.xmlBody(), "priority")).leaf("weight", find(r.xmlBody(), "weight"))
					.leaf("expires", find(r.xmlBody(), "expires")).toString();
			out.write(opened.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// A channel stays open until it is deleted, the server stops or the client
			// disconnects. Neither its expires value nor missing heartbeats ever close it here, as
			// they would on a real server.
			while (channel.open) {
				String message = channel.queue.poll(1, TimeUnit.SECONDS);
				if (message != null && !message.isEmpty()) {
					out.write(message.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} catch (Failure e) {
			// the request body was read above already
		} finally {
			channels.remove(channel.id);
		}
	}

	private static void close(Channel channel) {
		channel.open = false;
		channel.queue.add("");
	}

	private Response events(Request r) throws Exception {
		User user = authenticate(r, null);
		if (r.is(2, "channel", null) && "DELETE".equals(r.method) || r.is(2, "channel", null, "heartbeat") && "PUT".equals(r.method)) {
			Channel channel = channels.get(r.seg(3));
			if (channel == null || !channel.userId.equals(user.id)) {
				throw new Failure(404, 4601, "The channel " + r.seg(3) + " does not exist.");
			}
			if ("DELETE".equals(r.method)) {
				close(channel);
			}
			return Response.ok();
		}
		if (r.is(2, "channel", "eventresponse") && "POST".equals(r.method)) {
			if (find(r.xmlBody(), "eventID") == null) {
				throw new Failure(400, 4002, "An event id is required.");
			}
			return Response.ok();
		}
		if (r.is(2, "user", null, "subscription") && "POST".equals(r.method)) {
			User target = authenticate(r, r.seg(3));
			Element body = r.xmlBody();
			String event = find(body, "event");
			String channelSetId = find(body, "channelSetId");
			if (!"Advanced Call".equals(event) || channelSetId == null) {
				throw new Failure(400, 4602, "The event package " + event + " can't be subscribed to.");
			}
			Subscription subscription = new Subscription(randomId(), target.id, event, channelSetId);
			subscriptions.put(subscription.id, subscription);
			synchronized (target) {
				StringBuilder calls = new StringBuilder("<calls>");
				for (Call call : target.calls.values()) {
					calls.append(callXml(target, call, "call"));
				}
				calls.append("</calls>");
				if (target.conference != null) {
					calls.append(conferenceXml(target));
				}
				deliver(subscription, "xsi:CallSubscriptionEvent", calls.toString());
			}
			// The expires value is only echoed back. A subscription here lasts until it is
			// deleted, while a real server ends one that is not renewed before it expires.
			return Response.xml(new XsiXml.Out("Subscription").leaf("subscriptionId", subscription.id)
					.leaf("channelSetId", channelSetId).leaf("expires", find(body, "expires")));
		}
		if (r.is(2, "subscription", null) && "DELETE".equals(r.method)) {
			Subscription subscription = subscriptions.get(r.seg(3));
			if (subscription == null || !subscription.userId.equals(user.id)) {
				throw new Failure(404, 4603, "The subscription " + r.seg(3) + " does not exist.");
			}
			subscriptions.remove(subscription.id);
			return Response.ok();
		}
		throw new Failure(404, 4001, "Unknown resource " + r.path);
	}

	/** Sends an event of the user's Advanced Call package to the channels subscribed to it. */
	private void emit(User u, String type, String data) {
		for (Subscription subscription : subscriptions.values()) {
			if (subscription.userId.equals(u.id)) {
				deliver(subscription, type, data);
			}
		}
	}

	private void deliver(Subscription subscription, String type, String data) {
		for (Channel channel : channels.values()) {
			if (channel.open && channel.channelSetId.equals(subscription.channelSetId)) {
				String event = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsi:Event xmlns:xsi=\"" + XsiXml.NS + "\" xmlns:xsi1=\""
						+ XsiXml.XSI_TYPE_NS + "\" xsi1:type=\"xsi:SubscriptionEvent\"><xsi:eventID>" + randomId()
						+ "</xsi:eventID><xsi:sequenceNumber>" + counter.incrementAndGet() + "</xsi:sequenceNumber><xsi:userId>"
						+ subscription.userId + "</xsi:userId><xsi:subscriptionId>" + subscription.id + "</xsi:subscriptionId><xsi:channelId>"
						+ channel.id + "</xsi:channelId><xsi:targetId>" + subscription.userId + "</xsi:targetId><xsi:eventData xsi1:type=\""
						+ type + "\" xmlns=\"" + XsiXml.NS + "\">" + data + "</xsi:eventData></xsi:Event>";
				channel.queue.add(event);
			}
		}
	}
}
