/*
 * Answers runtime permission checks against the CallController's context. Each method returns true
 * only when every permission it names is granted.
 */
package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

public class PermissionChecker {

	/**
	 * Check if we can access local contacts/accounts
	 */
	public static boolean hasContactPermissions() {
		// The context comes from the CallController singleton on every call, and the && stops at
		// the first permission that is denied.
		return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
				Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
	}

    /**
	 * Check if we can initiate native phone call
	 */
	public static boolean hasCallPermissions() {
		return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
				Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
	}

    /**
     * Check if we can make/receive video call
     */
    public static boolean hasVideoPermissions() {
        // Video also needs RECORD_AUDIO, so this is false whenever hasMicrophonePermission is
        // false.
        return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if we can make/receive audio call
     */
    public static boolean hasMicrophonePermission() {
        return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

}
