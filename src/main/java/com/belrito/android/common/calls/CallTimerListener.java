package com.belrito.android.common.calls;

/**
 * Receives the call duration as clock text from {@link CallTimerTask}.
 */
public interface CallTimerListener {

	/**
	 * time is already clock text, so listeners display it without formatting.
	 */
	void onTimeChanged(String time);
}
