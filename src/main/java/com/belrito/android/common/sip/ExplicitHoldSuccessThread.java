package com.belrito.android.common.sip;

import app.log.Logger2;

import com.belrito.android.common.calls.Call;

/**
 * Class to accept incoming call after successful call hold.
 */
class ExplicitHoldSuccessThread extends Thread {
    final HoldCallback holdCallback;

    /**
     * Creates an instance of ExplicitHoldSuccessThread from the given holdCallback and name parameters.
     *
     * @param holdCallback The holdCallback instance.
     * @param name The thread name to display.
     */
    ExplicitHoldSuccessThread(final HoldCallback holdCallback, final String name) {
        super(name);

        this.holdCallback = holdCallback;
    }

    /**
     * The method to run the thread - accept incoming call.
     */
    @Override
    public void run() {
        // accept the new call after the previous call was set hold.
        final Call holdCall = holdCallback.sipCallManager.getCurrentCall();
        Logger2.debug(SipCallManager.TAG, "[videocall] operationSuccessed");

        // Video or audio is chosen from the flag captured when the hold was requested.
        if (holdCallback.isVideo) {
            holdCallback.sipCallManager.acceptIncomingVideoCall(holdCallback.callId);
        } else {
            holdCallback.sipCallManager.acceptIncomingCall(holdCallback.callId);
        }

        // Read again after accepting, because the accepted call should now be current. If none is
        // current, neither a success nor a failure event is sent.
        final Call newCall = holdCallback.sipCallManager.getCurrentCall();
        if (newCall != null) {
            // call the event to notify the call passed the hold state.
            holdCallback.sipCallManager.sipEventsListener.onAcceptWaitingCallSuccess(holdCall, newCall);
        }
    }
}
