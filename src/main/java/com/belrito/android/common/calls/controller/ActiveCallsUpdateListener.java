package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Receives the changes of the active calls that the call UI shows outside the call screen.
 */
public interface ActiveCallsUpdateListener {

	void onIncomingCallTerminated();

	void onWaitingCallTerminated();

	void onCallInfoUpdated(Call call);

	void showDialpadTab();

	void showRoomParticipants(Call call);

	void onAnswerCallViaBluetooth();

	void onDeclineCallViaBluetooth();
}
