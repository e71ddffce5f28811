package com.belrito.android.common.sip;

import app.log.Logger2;

/**
 * Class to stop call swapping - an error occurred
 */
class SwapFailedThread extends Thread {
    final SwapCallback swapCallback;

    /**
     * Creates an instance of SwapFailedThread from the given swapCallback and name parameters.
     *
     * @param swapCallback The swapCallback instance.
     * @param name The thread name to display.
     */
    SwapFailedThread(final SwapCallback swapCallback, final String name) {
        super(name);

        this.swapCallback = swapCallback;
    }

    /**
     * The method to end calls swapping call event.
     */
    @Override
    public void run() {
        // Only the listener is told. currentCallId is left unchanged, so the previous call stays
        // current.
        Logger2.debug(SipCallManager.TAG, "[videocall] onExplicitHoldFail is called");
        // notify the listener that the swap failed.
        swapCallback.sipCallManager.sipEventsListener.onSwapFailed();
    }
}
