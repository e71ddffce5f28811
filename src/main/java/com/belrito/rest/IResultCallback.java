package com.belrito.rest;

import java.util.Map;

/**
 * Receives the result of a query sent by {@link Manager}.
 *
 */
public interface IResultCallback {
	/**
	 * Called when a query has finished; for a persistent query, once for every message received.
	 *
	 * @param result <code>0</code> on success, otherwise the reason of the failure: 1 when the server
	 * can't be reached or the connection ends, 3 for an unauthorized request, 4 for another error status.
	 * @param data The received body, in the form the settings ask for.
	 * @param status The HTTP status code.
	 * @param headers The response headers, names in lower case.
	 */
	void onRequestFinished(int result, Variant data, int status, Map<String, String> headers);
}
