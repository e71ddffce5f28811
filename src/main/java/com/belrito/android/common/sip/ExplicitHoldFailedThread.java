package com.belrito.android.common.sip;

/**
 * Class to notify the listener that accepting the waiting call failed because the call hold failed.
 */
class ExplicitHoldFailedThread extends Thread {
    final HoldCallback holdCallback;

    /**
     * Creates an instance of ExplicitHoldFailedThread from the given holdCallback and name parameters.
     *
     * @param holdCallback The holdCallback instance.
     * @param name The thread name to display.
     */
    ExplicitHoldFailedThread(final HoldCallback holdCallback, final String name) {
        // The listener runs on this new thread, not on the thread that delivered the hold result.
        super(name);

        this.holdCallback = holdCallback;
    }

    /**
     * The method to notify the failure.
     */
    @Override
    public void run() {
        // call the on accept incoming call failed handler.
        holdCallback.sipCallManager.sipEventsListener.onAcceptWaitingCallFailed();
    }
}
