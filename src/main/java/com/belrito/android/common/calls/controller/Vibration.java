package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

public class Vibration {

	private Vibrator vibrator;
	private Context mContext;
	private AudioManager audioManager;

	/**
	 * This class is intended to enable vibration of the device and cancelling of it
	 * it also allows to check if the vibration should be performed
	 */
	public Vibration(final Context context) {
		mContext = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * This method cancel every current vibration
	 */
	public void cancelVibrate() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	/**
	 * This method checks if vibration should be performed and if so it starts it. If vibration is not
	 * needed it does nothing
	 */
	public void initVibration() {
		// Does nothing when the audio service is not available.
		if (audioManager != null) {
			final int ringerMode = audioManager.getRingerMode();

			// Vibrate mode always vibrates. Normal mode vibrates only when the system
			// vibrate-when-ringing setting is on; a missing setting reads as 0, meaning off.
			// Silent mode never vibrates.
			boolean shouldVibrate = (ringerMode == AudioManager.RINGER_MODE_NORMAL
					&& Settings.System.getInt(mContext.getContentResolver(),
							Settings.System.VIBRATE_WHEN_RINGING, 0) != 0) ||
					(ringerMode == AudioManager.RINGER_MODE_VIBRATE);

			if (shouldVibrate) {
				// Pattern: wait 100 ms, vibrate 10 ms, pause 100 ms, vibrate 100 ms. Repeat index
				// 0 loops from the start until cancelVibrate.
				vibrator.vibrate(new long[]{100, 10, 100, 100}, 0);
			}
		}
	}
}
