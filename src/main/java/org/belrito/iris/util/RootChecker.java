package org.belrito.iris.util;

import android.os.Build;

import java.io.File;

/**
 * Detects a rooted device (su binary, root manager app, test-signed system build). HomeScreenActivity refuses
 * to run on such a device when the branding asks for it (should_prevent_running_on_rooted_device).
 */
public class RootChecker {

	private static final String[] SU_PATHS = {
			"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
			"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
	};

	public static boolean isRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
