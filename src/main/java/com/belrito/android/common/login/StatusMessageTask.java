package com.belrito.android.common.login;

import android.content.DialogInterface;

import com.belrito.ucaas.beta.R;

import app.auth.token.ServerConfig;
import app.ui.dialog.ButtonDialog;

/**
 * Shows a status message of the sign-in (a failed or a failover login) on the sign-in screen; when the last
 * sign-in was with an identity provider, the dialog offers to sign in with it again.
 */
class StatusMessageTask implements Runnable {

    private final LoginActivity activity;
    private final ServerConfig ssoIdp;
    private final int messageId;

    StatusMessageTask(LoginActivity activity, ServerConfig ssoIdp, int messageId) {
        this.activity = activity;
        this.ssoIdp = ssoIdp;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setMessage(messageId);
        if (ssoIdp != null) {
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.startSsoLogin(ssoIdp);
                }
            });
        } else {
            builder.setPositiveButton(R.string.ok_button, null);
        }
        builder.create().show();
    }
}
