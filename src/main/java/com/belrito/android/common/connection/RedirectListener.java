package com.belrito.android.common.connection;

/**
 * Listener to notify a redirect url.
 */
public interface RedirectListener {

	/**
	 * notify redirect url.
	 *
	 * @param redirectUrl the redirect url
	 */
	void handleRedirectUrl(String redirectUrl);



}
