/*
 * Manages three Android power locks for one owner: a partial CPU wake lock and a full-mode Wi-Fi
 * lock that are taken and dropped together, plus an optional proximity lock that turns the screen
 * off while something is near the sensor. The constructor builds every lock up front and marks
 * each one non-reference-counted, so a single release frees a lock however many acquires came
 * before. requestPartialWakeLock takes the CPU and Wi-Fi pair and records state 1, and
 * releaseWakeLocks frees all three and resets the state to 0. The proximity lock is driven on its
 * own and stays null where the device reports no support.
 */
package app.power;

import app.log.Logger2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WakeLockManager {
	private static String TAG = "a.a.a.a.t.a";
	/**
	 * 0 means the partial and Wi-Fi locks have not been requested since the last release; 1 means
	 * requestPartialWakeLock has acquired them.
	 */
	private int wakeLockState = 0;
	private PowerManager.WakeLock partialWakeLock;
	private PowerManager.WakeLock proximityWakeLock;
	private WifiManager.WifiLock wifiLock;
	
	public WakeLockManager(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE resets the user activity timer when the lock is released, so a lit
		// screen stays on a little longer afterwards.
		this.partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		this.partialWakeLock.setReferenceCounted(false);

		WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		this.wifiLock.setReferenceCounted(false);

		// Create proximity wakelock so that the screen can be turned off
		// This doesn't work on all phones.
		createProximityWakeLock(pm);
	}
	
	private void acquirePartialWakeLock() {
		if ((this.partialWakeLock != null) && !this.partialWakeLock.isHeld()) {
			this.partialWakeLock.acquire();
		}
	}
	
	private void acquireWifiLock() {
		if ((this.wifiLock != null) && !this.wifiLock.isHeld()) {
			this.wifiLock.acquire();
		}
	}
	
	private void createProximityWakeLock(PowerManager pm) {
		try {
			// On platforms without this constant the lookup throws a checked exception, which
			// lands in the catch below and leaves proximityWakeLock null.
			Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			int proximityScreenOffWakeLock = (Integer) f.get(null);
			boolean isSupported = false;
			if (Build.VERSION.SDK_INT >= 21) {
				proximityScreenOffWakeLock = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
				isSupported = pm.isWakeLockLevelSupported(proximityScreenOffWakeLock);
			} else {
				// Below API 21 the support check is made through reflection rather than a direct
				// call, using the level read above.
				Method m = pm.getClass().getDeclaredMethod("isWakeLockLevelSupported", new Class[] {Integer.TYPE});
				isSupported = (Boolean) m.invoke(pm, proximityScreenOffWakeLock);
			}
			if (isSupported) {
				this.proximityWakeLock = pm.newWakeLock(proximityScreenOffWakeLock, TAG);
				this.proximityWakeLock.setReferenceCounted(false);
			}
		} catch (Exception e) {
			// Runtime failures, such as a null or wrongly typed value, reach the caller; only
			// checked reflection failures are logged and swallowed.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			Logger2.verbose(TAG, "[wake-lock] Impossible to get power manager supported wake lock flags");
		}
	}
	
	private void releasePartialWakeLock() {
		if ((this.partialWakeLock != null) && this.partialWakeLock.isHeld()) {
			this.partialWakeLock.release();
		}
	}
	
	private void releaseWifiLock() {
		if ((this.wifiLock != null) && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}
	}
	
	public void acquireProximityWakeLock2() {
		Logger2.verbose(TAG, "[wake-lock] acquireProximityWakeLock()");
		if ((this.proximityWakeLock != null) && !this.proximityWakeLock.isHeld()) {
			this.proximityWakeLock.acquire();
		}
	}
	
	public void releaseProximityWakeLock2() {
		Logger2.verbose(TAG, "[wake-lock] releaseProximityWakeLock()");
		if ((this.proximityWakeLock != null) && this.proximityWakeLock.isHeld()) {
			this.proximityWakeLock.release();
		}
	}
	
	public void releaseWakeLocks() {
		Logger2.verbose(TAG, "[wake-lock] releaseWakeLocks");
		releaseProximityWakeLock2();
		releasePartialWakeLock();
		releaseWifiLock();
		this.wakeLockState = 0;
	}

	public void requestPartialWakeLock() {
		Logger2.verbose(TAG, "[wake-lock] requestPartialWakeLock");
		// A second request while the state is 1 does nothing; after releaseWakeLocks the next
		// request acquires both locks again.
		if (this.wakeLockState != 1) {
			acquirePartialWakeLock();
			acquireWifiLock();
			this.wakeLockState = 1;
		}
	}

}
