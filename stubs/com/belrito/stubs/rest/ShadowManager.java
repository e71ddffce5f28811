package com.belrito.stubs.rest;

import android.util.Base64;
import android.util.Log;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for libREST, the native HTTP library behind {@link Manager}. Each request is sent for real
 * with HttpURLConnection (method, headers, body and content type as given; Basic, Digest, bearer token or
 * device token authentication from the {@link Settings}; cookies kept per Manager, or in the shared
 * store of {@link Manager#setCookieStore}) on a worker thread of the Manager, which then answers through
 * the {@link IResultCallback}: result 0 for a 2xx status, 3 for 401, 4 for any other error status, 1 when
 * the server can't be reached; the status; the headers with lower-case names; and the body as raw data,
 * a string or an XML tree, as the settings ask. A persistent request (the XSI-Events channel) stays open
 * and answers once for every XML document the server streams on it, and with result 1 when it ends.
 */
@Implements(Manager.class)
public class ShadowManager {
	private static final String TAG = "rest.Manager";

	public static final int RESULT_OK = 0;
	public static final int RESULT_CONNECTION_FAILED = 1;
	public static final int RESULT_UNAUTHORIZED = 3;
	public static final int RESULT_HTTP_ERROR = 4;

	private static volatile boolean useSharedCookieStorage;

	private Settings settings;
	private ExecutorService worker;
	private final CookieManager ownCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final Set<HttpURLConnection> openConnections = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
	private volatile boolean networkAvailable = true;
	private volatile boolean messageLogging;
	private volatile boolean released;

	@Resetter
	public static void reset() {
		useSharedCookieStorage = false;
	}

	@Implementation
	protected boolean initInstance(Settings settings) {
		if (settings == null || settings.getDomain() == null || settings.getDomain().isEmpty()) {
			return false;
		}
		this.settings = settings;
		this.worker = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "libREST");
			thread.setDaemon(true);
			return thread;
		});
		return true;
	}

	@Implementation
	protected void enableMessageLogging(boolean enable) {
		messageLogging = enable;
	}

	@Implementation
	protected boolean isMessageLoggingEnabled() {
		return messageLogging;
	}

	@Implementation
	protected void networkAvailable() {
		networkAvailable = true;
	}

	/** Drops the open persistent connections; requests fail until the network is back. */
	@Implementation
	protected void networkUnavailable() {
		networkAvailable = false;
		closeConnections();
	}

	@Implementation
	protected void release() {
		released = true;
		closeConnections();
		if (worker != null) {
			worker.shutdown();
		}
	}

	@Implementation
	protected static boolean isUseSharedCookieStorage() {
		return useSharedCookieStorage;
	}

	@Implementation
	protected static void setUseSharedCookieStorage(boolean useShared) {
		useSharedCookieStorage = useShared;
	}

	private void closeConnections() {
		for (HttpURLConnection connection : openConnections) {
			connection.disconnect();
		}
		openConnections.clear();
	}

	@Implementation
	protected boolean sendRequest(final String path, String[] headerKeys, String[] headerValues, final String body,
			final String contentType, final int queryType, final boolean persistent, final IResultCallback callback) {
		final String method = methodName(queryType);
		if (released || method == null || path == null || callback == null) {
			return false;
		}
		final Map<String, String> headers = new HashMap<>();
		if (headerKeys != null) {
			for (int i = 0; i < headerKeys.length; i++) {
				headers.put(headerKeys[i], headerValues[i]);
			}
		}
		worker.execute(() -> execute(path, headers, body, contentType, method, persistent, callback));
		return true;
	}

	private static String methodName(int queryType) {
		switch (queryType) {
		case Manager.OPTIONS: return "OPTIONS";
		case Manager.GET: return "GET";
		case Manager.HEAD: return "HEAD";
		case Manager.POST: return "POST";
		case Manager.PUT: return "PUT";
		case Manager.DELETE: return "DELETE";
		case Manager.TRACE: return "TRACE";
		default: return null;
		}
	}

	private void execute(String path, Map<String, String> headers, String body, String contentType, String method,
			boolean persistent, IResultCallback callback) {
		String url = (settings.getSslEnabled() ? "https://" : "http://") + settings.getDomain() + path;
		HttpURLConnection connection = null;
		int status = 0;
		Map<String, String> responseHeaders = new HashMap<>();
		try {
			if (!networkAvailable) {
				throw new IOException("network unavailable");
			}
			connection = open(url, headers, body, contentType, method, persistent, null);
			status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String answer = answerChallenge(connection.getHeaderField("WWW-Authenticate"), method, path);
				if (answer != null) {
					connection.disconnect();
					connection = open(url, headers, body, contentType, method, persistent, answer);
					status = connection.getResponseCode();
				}
			}
			responseHeaders = readHeaders(connection, url);
			log(method + " " + url + " -> " + status);

			if (persistent && status / 100 == 2) {
				openConnections.add(connection);
				readStream(connection, status, responseHeaders, callback);
				throw new IOException("channel closed");
			}

			byte[] data = readBody(connection, status);
			int result = status / 100 == 2 ? RESULT_OK
					: status == HttpURLConnection.HTTP_UNAUTHORIZED ? RESULT_UNAUTHORIZED : RESULT_HTTP_ERROR;
			callback.onRequestFinished(result, toVariant(data, responseHeaders.get("content-type")), status, responseHeaders);
		} catch (IOException e) {
			log(method + " " + url + " failed: " + e);
			callback.onRequestFinished(RESULT_CONNECTION_FAILED, new Variant(), status, responseHeaders);
		} finally {
			if (connection != null) {
				openConnections.remove(connection);
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection open(String url, Map<String, String> headers, String body, String contentType, String method,
			boolean persistent, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection && settings.getIgnoreSslErrors()) {
			trustAll((HttpsURLConnection) connection);
		}
		connection.setRequestMethod(method);
		connection.setConnectTimeout(settings.getRequestTimeout());
		connection.setReadTimeout(persistent ? 0 : settings.getRequestTimeout());
		connection.setUseCaches(false);
		if (settings.getUserAgent() != null) {
			connection.setRequestProperty("User-Agent", settings.getUserAgent());
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		String cookies = cookiesFor(url);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		if (authorization == null) {
			authorization = preemptiveAuthorization();
		}
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (body != null || "POST".equals(method) || "PUT".equals(method)) {
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
		}
		return connection;
	}

	private String preemptiveAuthorization() {
		switch (settings.getAuthentication()) {
		case Settings.AUTHENTICATION_BASIC:
			return settings.getUserName() == null ? null : basic();
		case Settings.AUTHENTICATION_TOKEN:
		case Settings.AUTHENTICATION_DEVICE_TOKEN:
			return settings.getPassword() == null ? null : "Bearer " + settings.getPassword();
		default:
			return null; // Digest answers the server's challenge
		}
	}

	private String basic() {
		String credentials = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
		return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	/** The Authorization that answers a 401 challenge, or null when there is nothing (more) to try. */
	private String answerChallenge(String challenge, String method, String uri) {
		if (challenge == null || settings.getUserName() == null || settings.getAuthentication() != Settings.AUTHENTICATION_DIGEST) {
			return null;
		}
		if (challenge.regionMatches(true, 0, "Basic", 0, 5)) {
			return basic();
		}
		if (!challenge.regionMatches(true, 0, "Digest", 0, 6)) {
			return null;
		}
		Map<String, String> params = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(challenge.substring(6));
		while (m.find()) {
			params.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
		}
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		String qop = params.get("qop");
		String password = settings.getPassword() == null ? "" : settings.getPassword();
		String ha1 = md5(settings.getUserName() + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		StringBuilder answer = new StringBuilder("Digest username=\"").append(settings.getUserName())
				.append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		if (qop != null && qop.contains("auth")) {
			String cnonce = Long.toHexString(new SecureRandom().nextLong());
			String nc = "00000001";
			answer.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
					.append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			answer.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (params.get("opaque") != null) {
			answer.append(", opaque=\"").append(params.get("opaque")).append('"');
		}
		return answer.toString();
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void trustAll(HttpsURLConnection connection) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			Log.e(TAG, "cannot turn off certificate checks", e);
		}
	}

	private String cookiesFor(String url) {
		try {
			List<String> cookies = new ArrayList<>();
			if (useSharedCookieStorage) {
				String[] shared = ReflectionHelpers.callStaticMethod(Manager.class, "getCookiesForUrl",
						ClassParameter.from(String.class, url));
				if (shared != null) {
					Collections.addAll(cookies, shared);
				}
			} else {
				Map<String, List<String>> stored = ownCookies.get(new URI(url), Collections.<String, List<String>>emptyMap());
				List<String> values = stored.get("Cookie");
				if (values != null) {
					cookies.addAll(values);
				}
			}
			return cookies.isEmpty() ? null : String.join("; ", cookies);
		} catch (Exception e) {
			return null;
		}
	}

	private Map<String, String> readHeaders(HttpURLConnection connection, String url) {
		Map<String, String> headers = new HashMap<>();
		List<String> setCookies = new ArrayList<>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() == null) {
				continue;
			}
			String name = header.getKey().toLowerCase(Locale.ROOT);
			headers.put(name, String.join(", ", header.getValue()));
			if ("set-cookie".equals(name)) {
				for (String cookie : header.getValue()) {
					int end = cookie.indexOf(';');
					setCookies.add(end == -1 ? cookie : cookie.substring(0, end));
				}
			}
		}
		if (!setCookies.isEmpty()) {
			try {
				if (useSharedCookieStorage) {
					ReflectionHelpers.callStaticMethod(Manager.class, "setCookiesForUrl",
							ClassParameter.from(String.class, url), ClassParameter.from(String[].class, setCookies.toArray(new String[0])));
				} else {
					ownCookies.put(new URI(url), connection.getHeaderFields());
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot keep cookies of " + url, e);
			}
		}
		return headers;
	}

	private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = stream.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
		}
		return out.toByteArray();
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(contentType);
			if (m.find()) {
				try {
					return Charset.forName(m.group(1));
				} catch (Exception e) {
					// falls back to UTF-8
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	private Variant toVariant(byte[] data, String contentType) {
		int type = settings.getResponseType();
		if (type == Settings.RESPONSE_TYPE_BY_CONTENT_TYPE) {
			type = contentType != null && contentType.contains("xml") ? Settings.RESPONSE_TYPE_XML
					: contentType != null && (contentType.startsWith("text") || contentType.contains("json"))
							? Settings.RESPONSE_TYPE_STRING : Settings.RESPONSE_TYPE_RAW_DATA;
		}
		switch (type) {
		case Settings.RESPONSE_TYPE_XML:
			if (data.length == 0) {
				return new Variant();
			}
			try {
				return XmlVariants.parse(new String(data, charsetOf(contentType)));
			} catch (Exception e) {
				return new Variant(data); // not XML: handed over as it came
			}
		case Settings.RESPONSE_TYPE_JSON:
		case Settings.RESPONSE_TYPE_STRING:
			return new Variant(new String(data, charsetOf(contentType)));
		default:
			return new Variant(data);
		}
	}

	/** Reads the XML documents the server streams one after another and answers once for each. */
	private void readStream(HttpURLConnection connection, int status, Map<String, String> headers, IResultCallback callback)
			throws IOException {
		Reader in = new InputStreamReader(connection.getInputStream(), charsetOf(headers.get("content-type")));
		XmlVariants.DocumentSplitter splitter = new XmlVariants.DocumentSplitter(in);
		String document;
		while ((document = splitter.next()) != null) {
			log("<- " + document);
			try {
				callback.onRequestFinished(RESULT_OK, XmlVariants.parse(document), status, headers);
			} catch (Exception e) {
				Log.e(TAG, "cannot read streamed document " + document, e);
			}
		}
	}

	private void log(String text) {
		if (messageLogging) {
			Log.d(TAG, text);
		}
	}
}
