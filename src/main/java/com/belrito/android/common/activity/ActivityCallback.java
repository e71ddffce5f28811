package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The home activity as the call UI helper ({@link DialogHelper}) reaches it: the call screens it
 * refreshes and opens.
 */
public interface ActivityCallback {

	void onCallStateChanged(Call call, boolean updated);

	void showDialpadTab();

	void showRoomParticipants(Call call);

	void onShowCallLog();

	void onShowXsiCall();
}
