/*
 * Stores a push token and passes it on, off the main thread. A non-empty token is compared with
 * the one saved under KEY_GCM_TOKEN. If none was saved, or the token differs, the new token is
 * saved. The call controller then refreshes its push token when auto-login is on and the app is
 * either not in UCaaS mode or has raw config data. SCF data is refreshed when SCF is enabled. The
 * UMS version check runs with the token whether or not it changed.
 */
package org.belrito.iris.push;

import app.log.Logger2;

import android.text.TextUtils;

import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.chat.callback.ScfModuleManager;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class TokenRegistrationThread extends Thread
{
    private String token;
    private final Object lock = new Object();

    public TokenRegistrationThread(String token)
    {
        super();
        this.token = token;
    }

    @Override
    public void run()
    {
        if (!TextUtils.isEmpty(token))
        {
            try
            {
                synchronized (lock)
                {
                    Logger2.info("RegistrationIntentThread", "FCM Push Registration Package Name : " + Utils.getContext().getPackageName());
                    String oldToken = PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);

                    // Token is changed
                    if (oldToken == null || (token != null && !token.equals(oldToken)))
                    {
                        PreferenceUtil.putUserString("KEY_GCM_TOKEN", token);

                        if (Utils.isAutoLoginEnabled() && (!Utils.isUcaasMode() || !TextUtils.isEmpty(PreferenceUtil.getUserString("RAW_CONFIG_DATA", null))))
                            CallingModuleManager.getInstance().getCallController().refreshPushToken();

                        if (Utils.isScfEnabled())
                            ScfModuleManager.refreshScfData();
                    }

                    HttpManager.getInstance().checkUmsVersion(token, null);
                }
            }
            catch (Exception e)
            {
                Logger2.errorWithCause("RegistrationIntentThread", "Failed to complete token refresh", e);
            }
        }
    }
}
