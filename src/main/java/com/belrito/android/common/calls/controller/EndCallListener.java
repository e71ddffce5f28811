package com.belrito.android.common.calls.controller;

/**
 * Told when the last call has ended.
 */
public interface EndCallListener {

	/**
	 * Called only after the last call ends, not after every call.
	 */
	void onCallEnded();
}
