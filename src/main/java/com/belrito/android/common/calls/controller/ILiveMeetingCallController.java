/*
 * Narrower controller for live meetings: it is configured with a domain, starts a VoIP call by
 * number and domain, controls camera, mute and audio route, and sends updates to a
 * CallEventsListener.
 */
package com.belrito.android.common.calls.controller;

import app.call.session.CallInfoRequester;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;

public interface ILiveMeetingCallController {
	boolean hasNetworkConnectivity();

	void addNativeCallListener(TelephonyStateListener nativeCallListener);

	boolean isNativeCallInProgress();

	boolean getSpeakerOn();

	void startVoIPCall(String number, String displayName, String domain,
			boolean isVideoCall);

	Call getCurrentCall();

	void deinit();

	void setRejectOnNativeCallAnswered();

	void setMediaListener(VideoViewsAspectRatioListener l);

	void swapCamera();

	void muteVideo(boolean enabled);

	void executeMute();

	void endCall();

	/**
	 * The listener set here receives the timer, quality, refresh and video dialog callbacks of
	 * CallEventsListener; detach it with removeFragmentListener.
	 */
	void setFragmentListener(CallEventsListener l);

	void removeFragmentListener(CallEventsListener l);

	/**
	 * These routing methods have the same names as the ones in IAudioController.
	 */
	void audioThroughHandset();

	void audioThroughSpeaker();

	void audioThroughBluetooth();

	boolean isAudioThroughBluetooth();

	boolean isBluetoothDeviceAvailable();

	boolean isWaitingForAudioRouteChange();

	void disconnectSip();

	boolean isTablet();

	void setLoggingInfo(boolean isLoggingDisabled, boolean isLoggingToFile,
			String loggingDir);

	void configureLiveMeeting(CallInfoRequester callInfoRequester,
			Class<?> activityClass, String domain);

}
