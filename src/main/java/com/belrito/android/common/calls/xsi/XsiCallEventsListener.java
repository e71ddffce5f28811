package com.belrito.android.common.calls.xsi;

/**
 * The call control screen of XSI (BroadWorks device) calls, told of their changes by {@link XsiCallManager}.
 */
public interface XsiCallEventsListener {

	/**
	 * Called by XsiCallManager when the screen must redraw its XSI calls.
	 */
	void updateUI();

	void onHoldStateChanged(XsiCall call);

	void onTimeChanged(String time);

	void onWaitingCallTerminated();
}
