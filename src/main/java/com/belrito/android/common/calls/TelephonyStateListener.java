package com.belrito.android.common.calls;

/**
 * Receives the native (cellular) call state from {@link PhoneCallStateHandler}.
 */
public interface TelephonyStateListener {

	/**
	 * state is the native cellular state; incomingNumber is reported alongside it.
	 */
	void onCallStateChanged(int state, String incomingNumber);
}
