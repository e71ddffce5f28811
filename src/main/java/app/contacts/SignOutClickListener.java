/*
 * Handles the sign-out dialog buttons. The positive button shows progress and starts a
 * SignOutThread. The negative button logs out directly, but only when the dialog offered automatic
 * enabling and a feature flag is set. The neutral button has no case, so nothing runs for it here.
 */
package app.contacts;

import android.content.DialogInterface;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Utils;

class SignOutClickListener implements DialogInterface.OnClickListener {
    final SignOutDialogRunnable dialogRunnable;
    final boolean ignoreRemoteOffice;
    final boolean enableAutomatic;

    SignOutClickListener(SignOutDialogRunnable dialogRunnable, boolean enableAutomatic, boolean ignoreRemoteOffice) {
        this.dialogRunnable = dialogRunnable;
        this.ignoreRemoteOffice = ignoreRemoteOffice;
        this.enableAutomatic = enableAutomatic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                if (dialogRunnable.activity == null) {
                    return;
                }
                // In the normal dialog the negative button is cancel, enableAutomatic is false and
                // nothing happens. In the enable dialog it declines enabling and signs out at
                // once.
                if (enableAutomatic && (dialogRunnable.mobilityData
                   || dialogRunnable.mobileIdentity || dialogRunnable.anywhereLocation)) {
                    Utils.showProgress(dialogRunnable.activity, dialogRunnable.activity.getString(R.string
                       .signing_out));
                    ((HomeScreenActivity) dialogRunnable.activity).logout(false);
                }
                break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                Utils.showProgress(dialogRunnable.activity, dialogRunnable.activity.getString(R.string.signing_out));
                SignOutThread signOutThread = new SignOutThread(SignOutClickListener.this);
                signOutThread.start();
                break;
            }
        }
    }
}
