package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;

/**
 * Callback that starts the outgoing call to the passed number once the current call has been put on hold.
 */
class ResumeCallback implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final boolean isVideo;
    final String number;
    /**
     * Stored as given and passed on to the new call. The call marked held in Complete is read from
     * the manager instead.
     */
    final Call heldCall;
    final int callType;
    final boolean isCallback;
    final boolean useRemoteContact;
    final String sipUri;
    /**
     * Raw list, passed on unchanged to startOutgoingCallInternal.
     */
    final ArrayList participants;

    /**
     * Creates an instance of ResumeCallback from the given parameters.
     *
     * @param sipCallManager The SipCallManager instance to handle sip-related actions.
     * @param isVideo The flag to show if the new call is video or audio.
     * @param number The number to call to.
     * @param heldCall The call passed further to start the new call.
     * @param callType The call type.
     * @param isCallback The callback mode flag.
     * @param participants The call participants list.
     * @param useRemoteContact The flag to be passed further to start the new call.
     * @param sipUri The string to be passed further to start the new call.
     */
    ResumeCallback(final SipCallManager sipCallManager, final boolean isVideo, final String number, final Call heldCall,
                   final int callType, final boolean isCallback, final ArrayList participants,
                   final boolean useRemoteContact, final String sipUri) {
        this.sipCallManager = sipCallManager;
        this.isVideo = isVideo;
        this.number = number;
        this.heldCall = heldCall;
        this.callType = callType;
        this.isCallback = isCallback;
        this.participants = participants;
        this.useRemoteContact = useRemoteContact;
        this.sipUri = sipUri;
    }

    /**
     * The interface method implementation to start the thread that handles the hold result.
     *
     * @param status The operation status.
     */
    @Override
    public void Complete(int status) {
        // Status 0 marks the current call as held and falls through to the same path as 1, which
        // starts the new call. Status 2 only shows an error. Any other status does nothing, and
        // the new call is never started.
        switch (status) {
            case 0:
                final Call holdCall = sipCallManager.getCurrentCall();

                if (holdCall != null) {
                    holdCall.holdCall();
                }
                // falls through
            case 1:
                // run thread with successful actions
                final Thread operationSuccessedThread = new ResumeSuccessThread(this, "ExplicitHoldOperationSuccessThread");
                // The outgoing call starts on this new thread, not inside Complete.
                operationSuccessedThread.start();
                break;
            case 2:
                // run thread with operation fail actions
                final Thread operationFailedThread = new ResumeFailedThread(this, "ExplicitHoldOperationFailedThread");
                operationFailedThread.start();
                break;
        }
    }
}
