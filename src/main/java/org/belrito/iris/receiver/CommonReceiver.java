/*
 * Responds to the device finishing boot by handing a sign-in or sign-out action name to
 * Utils.startForegroundNotification. The sign-out action is used only when the app reports no
 * logged-in user and either the stored user name or password is empty. In that case the call
 * control notification preference is also switched off first.
 */
package org.belrito.iris.receiver;

import app.log.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class CommonReceiver extends BroadcastReceiver {
	
	public final static String logTag = CommonReceiver.class.getSimpleName();
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	Logger2.debug(logTag, "OnReceiveCalled");
    	// A null or empty action is ignored, and the boot action is matched case-insensitively.
    	if(!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
    		Logger2.debug(logTag, "BootCompletedCalled");
    		String userName = PreferenceUtil.getStringPref("uName", null);
    		String password = PreferenceUtil.getPassword();
    		
    		if(!((IrisApp) context.getApplicationContext()).isUserLoggedIn() && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))) {
    			PreferenceUtil.putUserBoolean("call_control_notification", false);
        		Utils.startForegroundNotification(context, "notification_signout");
    		}
    		else
    			Utils.startForegroundNotification(context, "notification_signin");
    	}
    }
}
