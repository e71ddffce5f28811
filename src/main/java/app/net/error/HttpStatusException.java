/*
 * ApiException subtype carrying the HTTP status code and reason phrase of a failed response; only
 * the code has a getter.
 */
package app.net.error;

import rest.error.ApiException;

public class HttpStatusException extends ApiException {

	protected int statusCode = -1;
	protected String reasonPhrase;

	public HttpStatusException(int statusCode, String reasonPhrase) {
		super();
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
