package com.belrito.android.common.calls;

/**
 * Told when the XSI call manager finds calls on the BroadWorks device that the call control screen should show.
 */
public interface TriggerXsiCallControlUiListener {

	/**
	 * Called when existing XSI calls are found for the call control screen.
	 */
	void onExistingXsiCalls();
}
