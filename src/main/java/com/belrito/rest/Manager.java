package com.belrito.rest;

import com.belrito.core.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides possibility to send ReST queries.
 *
 */
public class Manager {
	
	private static final String TAG = "rest.Manager";
	
	public static final int OPTIONS = 0;
	public static final int GET = 1;
	public static final int HEAD = 2;
	public static final int POST = 3;
	public static final int PUT = 4;
	public static final int DELETE = 5;
	public static final int TRACE = 6;
	public static final int CONNECT = 7;
	
	/**
	 * Throws if native initialization reports failure, so a constructed Manager has passed
	 * initInstance.
	 */
	public Manager(Settings settings) throws Exception {
		if(!initInstance(settings)) {
			throw new Exception("Can't initilize the Manager");
		}
	}

	public native void enableMessageLogging(boolean enable);
	public native boolean isMessageLoggingEnabled();
	
	public native void networkAvailable();
	public native void networkUnavailable();
	
	/**
      * Sends an ReST query.
      *
      * @param path A service path for sending this query.
      * @param headers A list of custom http headers.
      * @param body A query body.
      * @param contentType The content type.
      * @param queryType GET, POST, PUT, DELETE or other.
      * @param resultCallback A function that provides query result.
      *
      * @return <code>true</code> if the operation has been started successfully or
      * <code>false</code> otherwise.
      */
    public boolean sendRequest(String path, Map<String, String> headers, String body, String contentType, int queryType, IResultCallback resultCallback) {
    	// This overload always sends a non-persistent request.
    	return sendRequest(path, headers, body, contentType, queryType, false, resultCallback);
    }

	/**
      * Sends an ReST query.
      *
      * @param path A service path for sending this query.
      * @param headers A list of custom http headers.
      * @param body A query body.
      * @param contentType The content type.
      * @param queryType GET, POST, PUT, DELETE or other.
      * @param resultCallback A function that provides query result.
      *
      * @return <code>true</code> if the operation has been started successfully or
      * <code>false</code> otherwise.
      */
	public boolean sendRequest(String path, Map<String, String> headers, String body, String contentType, int queryType, boolean persistent, IResultCallback resultCallback) {
		int sz = 0;
		// Null or empty headers reach the native call as null key and value arrays, never as empty
		// arrays.
		if(headers == null || (sz = headers.size()) <= 0) {
			return sendRequest(path, null, null, body, contentType, queryType, persistent, resultCallback);
		}
		// Parallel arrays: hValues[i] is the value for hKeys[i], both in the map's iteration
		// order.
		String[] hKeys = new String[sz];
		String[] hValues = new String[sz];
		int i = 0;
		for(Map.Entry<String,String> entry : headers.entrySet()) {
			hKeys[i] = entry.getKey();
			hValues[i++] = entry.getValue();
		}
		return sendRequest(path, hKeys, hValues, body, contentType, queryType, persistent, resultCallback);
	}
	
	public native void release();
	private native boolean initInstance(Settings settings);

	private native boolean sendRequest(String path, String[] headerKeys, String[] headerValues, String body, String contentType, int queryType, boolean persistent, IResultCallback resultCallback);
	
	private static native boolean isUseSharedCookieStorage();

	private static native void setUseSharedCookieStorage(boolean useSharedCookieStorage);

	static CookieStore cookieStore;

	/**
	 * Returns the stored store only while the native side reports shared storage on; otherwise
	 * null, even when a store was set.
	 */
	public static CookieStore getCookieStore() {
		CookieStore store = null;
		if(isUseSharedCookieStorage()) {
			store = cookieStore;
		}
		return store;
	}

	/**
	 * The native shared-storage flag follows the argument: on for any store, off for null.
	 */
	public static void setCookieStore(CookieStore store) {
		cookieStore = store;
		if(store != null) {
			setUseSharedCookieStorage(true);
		} else {
			setUseSharedCookieStorage(false);
		}
	}

	/**
	 * Returns "name=value" strings, e.g. "sid=abc". Returns null, never an empty array, when no
	 * store is set, the URL does not parse, or no cookie matches.
	 */
	private static String[] getCookiesForUrl(String url) {
		if (cookieStore == null) {
			Logger.d(TAG, "getCookiesForUrl invalid cookieStore");
			return null;
		}

		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Logger.d(TAG, "getCookiesForUrl invalid url: " + url);
			return null;
		}

		List<HttpCookie> cookies = cookieStore.get(uri);

		String[] retval = null;
		if (cookies.size() > 0) {
			int index = 0;
			int count = 0;

			retval = new String[cookies.size()];

			Iterator<HttpCookie> iterator = cookies.iterator();
			while(iterator.hasNext()) {
				HttpCookie cookie = iterator.next();
				String item = String.format("%s=%s", cookie.getName(), cookie.getValue());
				retval[index++] = item;
				++count;
			}

			Logger.d(TAG, String.format("getCookiesForUrl %s return  %d cookies", url, count));
		}
		return retval;
	}

	private static void setCookiesForUrl(String url, String[] cookies) {
		if (cookieStore == null) {
			Logger.d(TAG, "setCookiesForUrl invalid cookieStore");
			return;
		}

		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Logger.d(TAG, "setCookiesForUrl invalid url: " + url);
			return;
		}

		/* Set received cookies */
		for (String cookie : cookies) {
			// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; entries without
			// '=' are skipped.
			int index = cookie.indexOf("=");
			if (index >= 0) {
				String name = cookie.substring(0, index);
				String value = cookie.substring(index+1);
				HttpCookie httpCookie = new HttpCookie(name, value);

				httpCookie.setDomain(uri.getHost());
				// The cookie path is the URL path plus "/", e.g. "/api" becomes "/api/". Discard
				// makes each cookie last only for the session.
				httpCookie.setPath(uri.getPath().concat("/"));
				httpCookie.setDiscard(true);

				cookieStore.add(uri, httpCookie);
			}
		}

		/* Get cookies that were set from current url */
		getCookiesForUrl(url);

		Logger.d(TAG, "setCookiesForUrl");
	}

	public static void debugHelper() {
	}
	
	private long m_handle = 0l;

	static {
		// Loaded at class initialization, before the constructor can call initInstance.
		System.loadLibrary("json");
		System.loadLibrary("UCLoggerCore");
		System.loadLibrary("UCUtilsCore");
		System.loadLibrary("REST");
	}
}
