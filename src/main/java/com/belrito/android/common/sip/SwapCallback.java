package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

/**
 * Class to swap the current call and the new call to the one on hold.
 */
class SwapCallback implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final Call newCall;

    /**
     * Creates an instance of SwapCallback from the given parameters.
     *
     * @param sipCallManager the SipCallManager instance.
     * @param newCall The call to swap the current call with.
     */
    SwapCallback(final SipCallManager sipCallManager, final Call newCall) {
        this.sipCallManager = sipCallManager;
        this.newCall = newCall;
    }

    /**
     * The interface method implementation to finish the swapping of the current call
     * with a call on hold.
     *
     * @param status The operation status.
     */
    @Override
    public void Complete(int status) {
        // Status 0 marks the current call as held, then falls through to the swap path shared with
        // 1. Status 2 reports failure. Other values start nothing.
        switch (status) {
            case 0:
                // Read before SwapSuccessThread changes currentCallId, so this is still the call
                // going on hold.
                final Call holdCall = sipCallManager.getCurrentCall();

                if (holdCall != null) {
                    holdCall.holdCall();
                }
                // falls through
            case 1:
                // run the thread to resume swap.
                final Thread operationSuccessedThread = new SwapSuccessThread(this, "ExplicitHoldOperationSuccessThread");
                operationSuccessedThread.start();
                break;
            case 2:
                // run the thread to stop swap.
                final Thread operationFailedThread = new SwapFailedThread(this, "ExplicitHoldOperationFailedThread");
                operationFailedThread.start();
                break;
        }
    }
}
