/*
 * Adds sign-in, connectivity, incoming-call and missed-call handling on top of VoipEventHandler.
 * Each event is forwarded to the CallController singleton, which is looked up on every event
 * rather than stored. Connection events go to its SIP connection manager, and incoming calls go to
 * its SIP call manager.
 */
package com.belrito.android.common.sip;

import app.log.Logger2;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

public class ExtendedVoipEventHandler extends VoipEventHandler
        implements IVoIPDelegate.CallReceivedHandler,
            IVoIPDelegate.AllSignInOutHandler,
            IVoIPDelegate.ConnectivityChangedHandler,
            IVoIPDelegate.MissedCallHandler {

    @Override
    public void onCallReceived(final IVoIPCall call, boolean isVideo) {
        CallController.getInstance().getSipCallManager().onIncomingCall2(call, isVideo);
    }

    @Override
    public void onConnectivityChanged(IVoIPClient voipClient, boolean isConnected) {
        // These are the same connection manager calls that onSignIn and onSignOut make, so a
        // sign-in followed by a connectivity change can report onConnected twice.
        if (isConnected) {
            CallController.getInstance().getSipConnectionManager().onConnected();
        } else {
            CallController.getInstance().getSipConnectionManager().onDisconnected();
        }
    }

    @Override
    public void onForcedSignOut(final IVoIPClient voipClient, int reason) {
        String msg;
        // The reason only picks the log text; the logout below runs for every reason, including
        // ones not listed here.
        switch (reason) {
            case 0:
                msg = "Forced sign out";
                break;
            case 1:
                msg = "You have reached the maximum number of registered applications.This application will be unregistered.";
                break;
            default:
                msg = "Forced sign out - reason uknknown";
                break;
        }

        Logger2.debug("VoipHandler", msg);
        CallController.getInstance().onForceLogout();
    }

    @Override
    public void onMissedCall(IUri callingUri) {
        // Only the calling URI is known here, so null is passed as the second argument.
        CallController.getInstance().showMissedCallsNotification(callingUri, null);
    }

    @Override
    public void onSignIn(final IVoIPClient voipClient) {
        CallController.getInstance().getSipConnectionManager().onConnected();
    }

    @Override
    public void onSignInFailed(final IVoIPClient voipClient, int errorCode) {
        CallController.getInstance().getSipConnectionManager().onConnectionFailed(errorCode);
    }

    @Override
    public void onSignOut(final IVoIPClient voipClient) {
        CallController.getInstance().getSipConnectionManager().onDisconnected();
    }
}
