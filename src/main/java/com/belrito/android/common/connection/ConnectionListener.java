package com.belrito.android.common.connection;

/**
 * Told of the SIP connection state by {@link SipConnectionManager}.
 */
public interface ConnectionListener {

	/**
	 * Full and quick login each have their own callback, so listeners must handle both.
	 */
	void onSipLoginCompleted();

	void onSipQuickLoginCompleted();

	void onSipLogoutCompleted();

	void onCallFunctionalityAvailable();

	void onCallFunctionalityUnavailable();
}
