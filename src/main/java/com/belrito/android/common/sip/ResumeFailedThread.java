package com.belrito.android.common.sip;

import app.log.Logger2;
import app.log.Toaster;
import app.ui.res.MiscResourceIds;

/**
 * Class to stop resume call - an error occurred.
 */
class ResumeFailedThread extends Thread {
    final ResumeCallback resumeCallback;

    /**
     * Creates an instance of ResumeFailedThread from the given resumeCallback and name parameters.
     *
     * @param resumeCallback The resumeCallback instance.
     * @param name The thread name to display.
     */
    ResumeFailedThread(final ResumeCallback resumeCallback, final String name) {
        // Runs apart from the thread that delivered the hold result.
        super(name);

        this.resumeCallback = resumeCallback;
    }

    /**
     * Method to display the error message.
     */
    @Override
    public void run() {
        // Only a toast is shown; no listener event is sent. The text is read from the manager's
        // context when the thread runs.
        Logger2.debug(SipCallManager.TAG, "[videocall] onExplicitHoldFail is called");
        // show an error message: the application has failed to put the call on hold.
        Toaster.show(resumeCallback.sipCallManager.context, resumeCallback.sipCallManager.context.getString(MiscResourceIds.holdFailedMessage));
    }
}
