package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

/**
 * Callback for putting the current call on hold before accepting a waiting call.
 */
class HoldCallback implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final boolean isVideo;
    final int callId;

    /**
     * Creates an instance of HoldCallback for SipCallManager object with a given call id.
     *
     * @param sipCallManager Call manager.
     * @param isVideo        The flag that shows if the call to accept is a video call.
     * @param callId         The call id.
     */
    HoldCallback(final SipCallManager sipCallManager, final boolean isVideo, final int callId) {
        this.sipCallManager = sipCallManager;
        this.isVideo = isVideo;
        this.callId = callId;
    }

    /**
     * The interface method implementation
     *
     * @param status Operation result.
     */
    @Override
    public void Complete(int status) {
        // Status 0 marks the current call as held, then falls through to the success path shared
        // with 1. Status 2 reports failure. Any other status starts no thread, so no event is
        // sent.
        switch (status) {
            case 0:
                // Read before the waiting call is accepted, so this is still the call being held.
                final Call holdCall = sipCallManager.getCurrentCall();
                if (holdCall != null) {
                    // mark the call as local hold.
                    holdCall.holdCall();
                }
                // falls through
            case 1:
                // run the thread to accept incoming call.
                final Thread operationSuccessedThread = new ExplicitHoldSuccessThread(this, "ExplicitHoldOperationSuccessThread");
                // Accepting or reporting runs on a new thread, not on the thread that calls
                // Complete.
                operationSuccessedThread.start();
                break;
            case 2:
                // run the thread to report the failure.
                final Thread operationFailedThread = new ExplicitHoldFailedThread(this, "ExplicitHoldOperationFailedThread");
                operationFailedThread.start();
                break;
        }
    }
}
