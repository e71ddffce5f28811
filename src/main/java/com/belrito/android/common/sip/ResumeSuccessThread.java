package com.belrito.android.common.sip;

import app.log.Logger2;

/**
 * Class to start the new call with the number to call to.
 */
class ResumeSuccessThread extends Thread {
    final ResumeCallback resumeCallback;

    /**
     * Creates an instance of ResumeSuccessThread from the given resumeCallback and name parameters.
     *
     * @param resumeCallback The resumeCallback instance.
     * @param name The thread name to display.
     */
    ResumeSuccessThread(final ResumeCallback resumeCallback, final String name) {
        super(name);

        this.resumeCallback = resumeCallback;
    }

    /**
     * The method to start the outgoing call to the necessary number.
     */
    @Override
    public void run() {
        // All fields are passed unchanged in the order startOutgoingCallInternal takes them,
        // isVideo first and sipUri last. No success event is sent from here.
        Logger2.debug(SipCallManager.TAG, "[videocall] operationSuccessed is called holdListener");
        // call to the necessary number.
        resumeCallback.sipCallManager.startOutgoingCallInternal(resumeCallback.isVideo, resumeCallback.number, resumeCallback.heldCall,
                resumeCallback.callType, resumeCallback.isCallback, resumeCallback.participants, resumeCallback.useRemoteContact,
                resumeCallback.sipUri);
    }
}
