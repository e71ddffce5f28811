/*
 * Callbacks for a call screen: timer text, an integer call quality, a general refresh, and showing
 * or removing a video-upgrade accept dialog.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

public interface CallEventsListener {
	public void updateTimer(String time);

	public void updateCallQuality(int quality);

	public void updateUI();

	public void createVideoAcceptDialog(Call call, VideoUpgradeListener listener);

	public void removeVideoAcceptDialog();
}
