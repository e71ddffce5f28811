package com.belrito.android.common.calls;

/**
 * Receives the video stream changes of the current call, to lay out the local and remote video views.
 */
public interface VideoViewsAspectRatioListener {

	/**
	 * Local and remote ratios come separately, so each view is laid out on its own.
	 */
	void setLocalVideoViewAspectRatio(float ratio);

	void setRemoteVideoViewAspectRatio(float ratio);

	void onRemoteVideoStarted();

	void onRemoteVideoStopped();
}
