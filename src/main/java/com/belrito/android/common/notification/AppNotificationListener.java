package com.belrito.android.common.notification;

/**
 * Told by {@link AppNotificationManager} when the missed call and voicemail notifications come and go.
 */
public interface AppNotificationListener {

	void onVoicemailArrived(int voicemailCount);

	void onVoicemailRead();

	void onMissedCallArrived();

	void onMissedCallRead();
}
