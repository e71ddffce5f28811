package com.belrito.android.umslibrary.response;

/**
 * Reply of the UCaaS discovery: code 0 with the BAM URL to use for the service provider code,
 * or an error code (404: unknown code) with a message.
 */
public class DiscoverBAMResponse {

	private int code;

	private String bamRedirectURL;

	private String message;

	public int getCode() {
		return code;
	}

	public String getBamRedirectURL() {
		return bamRedirectURL;
	}

	public String getMessage() {
		return message;
	}
}
