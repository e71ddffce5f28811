/*
 * Runs sign-out work off the UI thread. When automatic enabling was chosen, it calls the three
 * enable methods in order. It then posts HomeRefreshRunnable to the activity's UI thread to log
 * out, and with no activity it stops after the enable calls.
 */
package app.contacts;

class SignOutThread extends Thread {
    final SignOutClickListener listener;

    SignOutThread(SignOutClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.enableAutomatic) {
            listener.dialogRunnable.settingsManager.
               enableAnywhereLocation(listener.dialogRunnable.mobilityData, listener.dialogRunnable.disabledAnywhere);
            listener.dialogRunnable.settingsManager.
               enableMobility(listener.dialogRunnable.mobileIdentity, listener.dialogRunnable.disabledMobileAlert,
                  listener.dialogRunnable.disabledMobilityData);
            listener.dialogRunnable.settingsManager.
               enableRemoteOffice(!listener.ignoreRemoteOffice && listener.dialogRunnable.anywhereLocation,
                  listener.dialogRunnable.callForwardSettings);
        }
        if (listener.dialogRunnable.activity == null) {
            return;
        }
        listener.dialogRunnable.activity.runOnUiThread(new HomeRefreshRunnable(SignOutThread.this));
    }
}
