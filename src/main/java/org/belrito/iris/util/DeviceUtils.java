package org.belrito.iris.util;

import android.content.Context;

import com.belrito.ucaas.beta.R;

/**
 * Facts about this device and installation: the FileProvider authority that shares the app's files,
 * the avatar size in pixels and the identifier the device registers with.
 */
public class DeviceUtils {

	/** Authority of the app's FileProvider (res/xml/file_paths.xml). */
	public static String getFileProviderAuthority(Context context) {
		return context.getPackageName() + ".fileprovider";
	}

	public static int getAvatarSize() {
		return Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatarSize);
	}

	/** The installation's client id for the signed-in user (stable across launches). */
	public static String getDeviceIdentifier(Context context) {
		return PreferenceUtil.getInstance().getDeviceId(PreferenceUtil.getUserName());
	}
}
