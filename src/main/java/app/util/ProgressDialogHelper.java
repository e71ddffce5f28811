package app.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one blocking progress dialog shown while a call operation runs.
 */
public class ProgressDialogHelper {

    private static ProgressDialog progressDialog;

    /**
     * Raised by every show and every dismiss. A queued show runs only if no later show or dismiss
     * came after it.
     */
    private static int showToken;

    public static synchronized void showProgress(final Activity activity, final int messageId, final boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Example: show takes token 1, then dismiss raises it to 2 before the UI thread runs. The
        // queued show sees 1 != 2 and does nothing.
        final int token = ++showToken;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ProgressDialogHelper.class) {
                    if (token != showToken) {
                        return;
                    }
                    // Replaces a dialog still showing, so only one is ever on screen.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(messageId));
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                }
            }
        });
    }

    public static synchronized void dismissProgress() {
        showToken++;
        // The field is cleared at once. The dismiss itself is posted to the dialog's view so it
        // runs on the UI thread.
        final ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }
}
