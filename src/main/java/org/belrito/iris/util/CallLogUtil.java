package org.belrito.iris.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import app.contacts.UserProfileManager;
import app.log.Logger2;

/**
 * A call-through call is dialled to an access number (IMRN); this writes the real callee into the
 * phone's call log so that the call shows under the person called.
 */
public class CallLogUtil {

	public static void logOutgoingCall(UserProfileManager profileManager, String name, String number, Bitmap photo) {
		Context context = Utils.getContext();
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
			Logger2.debug("CallLogUtil", "no permission to write the call log");
			return;
		}
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.NEW, 0);
		try {
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			Logger2.debug("CallLogUtil", "call-through call logged for " + profileManager.getLoginUserName());
		} catch (RuntimeException e) {
			Logger2.errorWithCause("CallLogUtil", e.getMessage(), e);
		}
	}
}
