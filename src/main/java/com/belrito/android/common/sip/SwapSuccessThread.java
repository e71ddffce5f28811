package com.belrito.android.common.sip;

import app.log.Logger2;

import com.belrito.android.common.calls.Call;

/**
 * Class for final call swapping.
 */
class SwapSuccessThread extends Thread {
    final SwapCallback swapCallback;

    /**
     * Creates an instance of SwapSuccessThread from the given swapCallback and name parameters.
     *
     * @param swapCallback The swapCallback instance.
     * @param name The thread name to display.
     */
    SwapSuccessThread(final SwapCallback swapCallback, final String name) {
        super(name);

        this.swapCallback = swapCallback;
    }

    /**
     * The method to swap the calls and resume the newly chosen one.
     */
    @Override
    public void run() {
        Logger2.debug(SipCallManager.TAG, "[videocall] operationSuccessed is called holdListener");

        // If the new call is null or already gone, neither success nor failure is reported.
        final Call newCallInHold = swapCallback.newCall;
        // check if newCall still exists, it might be ended after making the currentCall on hold.
        if (newCallInHold != null && swapCallback.sipCallManager.getCall(newCallInHold.getId()) != null) {

            // Must be read before currentCallId is overwritten, because it is reported as the old
            // call.
            final Call prevCurrentCall = swapCallback.sipCallManager.getCurrentCall();
            // make the new call the current one.
            swapCallback.sipCallManager.currentCallId = swapCallback.newCall.getId();

            // A call that the other side has on hold is only made current, not resumed.
            if (!swapCallback.sipCallManager.getCurrentCall().isRemoteHold()) {
                swapCallback.sipCallManager.resumeCurrentCall();
            }

            // call the event to notify the calls were swapped.
            swapCallback.sipCallManager.sipEventsListener.onSwapSuccess(prevCurrentCall, swapCallback.newCall);
        }
    }
}
