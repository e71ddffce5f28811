/*
 * Receives the VoIP client's call, conference, video, transfer, ringing, recording and network
 * events and turns each one into a single call on the app's managers. Most events go to the SIP
 * call manager of the CallController singleton, keyed by the call's numeric ID. No state is kept
 * here, and every handler fetches the singleton again. Several handlers branch on raw integer
 * codes and quietly ignore values they do not list, and a few events are accepted but do nothing.
 * ExtendedVoipEventHandler subclasses it to add sign-in and incoming-call handling.
 */
package com.belrito.android.common.sip;

import app.call.session.CallRecordingManager;
import app.log.Logger2;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;

public class VoipEventHandler implements
        IVoIPDelegate.CallHandoverHandler,
        IVoIPDelegate.UpgradeToVideoRequestedHandler,
        IVoIPDelegate.MessageWaitingIndicationHandler,
        IVoIPDelegate.CallClosedHandler,
        IVoIPDelegate.ConferenceHandler,
        IVoIPDelegate.EarlyMediaHandler,
        IVoIPDelegate.CallInfoUpdatedHandler,
        IVoIPDelegate.DebugHandler,
        IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
        IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
        IVoIPDelegate.UpgradedToVideoHandler,
        IVoIPDelegate.DowngradedToAudioHandler,
        IVoIPDelegate.TransferHandler,
        IVoIPDelegate.VideoRatioChangedHandler,
        IVoIPDelegate.CallStartedHandler,
        IVoIPDelegate.RingBackHandler,
        IVoIPDelegate.InCallRecordingStateChangedHandler,
        IVoIPDelegate.CallRecordingModeChangedHandler,
        IVoIPDelegate.NetworkChangeHandler,
        IVoIPDelegate.RingHandler,
        IVoIPDelegate.IncomingVideoStreamHandler {

    @Override
    public void onCallClosed(final IVoIPCall call, int reason) {
        // Codes 0, 1 and 6 end the call through onCallTerminated. Code 2 goes to
        // removeRejectedCall, 3 to onOutgoingCallRejected, 4 to onCallCompletedElsewhere and 5 to
        // onCallRingingElsewhere. Any other code has no case, so this handler leaves the call as
        // it is in the manager.
        switch(reason) {
            case 0:
            case 1:
            case 6:
                CallController.getInstance().getSipCallManager().onCallTerminated(call.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager().removeRejectedCall(call.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager().onOutgoingCallRejected(call.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager().onCallCompletedElsewhere(call.getCallID());
                break;
            case 5:
                CallController.getInstance().getSipCallManager().onCallRingingElsewhere(call.getCallID());
                break;

        }
    }

    /**
     * Does nothing. SipCallManager.onCallStarted is reached from onIncomingCallAccepted instead,
     * and outgoing calls go through onOutgoingCallAccepted.
     */
    @Override
    public void onCallStarted(final IVoIPCall call) {

    }

    @Override
    public void onEarlyMediaReceived(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onEarlyMediaReceived(call.getCallID());
    }

    @Override
    public void onCallInfoUpdated(IVoIPCall call, String newName, String newDisplayName, String domain) {
        Logger2.debug("VoipHandler",
            String.format("[voipmanager] Call info updated for call with ID=%d, newName=%s, newDisplayName=%s, domain=%s",
                    call.getCallID(), newName, newDisplayName, domain));
        // id stays null when newName is empty, even if a domain is given. Otherwise id is newName,
        // with "@" and the domain added only when the domain is not empty; for example, "abc" and
        // "xyz" give "abc@xyz".
        String id = null;
        if (!TextUtils.isEmpty(newName))  {
            id = newName;
            if (!TextUtils.isEmpty(domain)) {
                id += "@" + domain;
            }
        }
        // The display name is forwarded unchanged even when it is empty, and the alternative URIs
        // are read from the call itself.
        CallController.getInstance().getSipCallManager()
                .updateRemoteInfo(call.getCallID(), id, call.callAlternativeUris(), newDisplayName);
    }

    @Override
    public void onConferenceCallHasBeenCreated(final IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreated(call.getCallID());
    }

    @Override
    public void onConferenceCallHasFailed(final IVoIPConferenceCall call) {
        // Only the failure is reported; the failed conference call is not passed on.
        CallController.getInstance().getSipCallManager().onCreateConferenceFailed();
    }

    /**
     * Participant success and failure carry no call. A failure passes only the participant's user
     * name.
     */
    @Override
    public void onConferenceCallParticipantHasBeenAdded(final IVoIPConferenceCall call, final IUri participantUri) {
        CallController.getInstance().getSipCallManager().onAddParticipantSuccess();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(final IVoIPConferenceCall call, final IUri participantUri) {
        CallController.getInstance().getSipCallManager().onAddParticipantFailed(participantUri.getUserName());
    }

    @Override
    public void onCallHasBeenHeldByTheOtherSide(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteHold(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteResume(call.getCallID());
    }

    @Override
    public void onUpgradeToVideoRequested(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().askForVideoUpgrade(call.getCallID());
    }

    @Override
    public void onUpgradedToVideo(final IVoIPCall call) {
        // A completed upgrade is reported as the answer to the video invite.
        CallController.getInstance().getSipCallManager().handleVideoInviteAnswered(call.getCallID());
    }

    @Override
    public void onDowngradedToAudio(final IVoIPCall call) {
        // A downgrade is reported as a general call update, not through a dedicated downgrade
        // method.
        CallController.getInstance().getSipCallManager().onCallUpdated(call.getCallID());
    }

    @Override
    public void onVoipCallHasBeenTransferred(final IVoIPCall call) {
        // Transfer outcomes are forwarded without the call or its ID.
        CallController.getInstance().getSipCallManager().onTransferSuccess();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailed();
    }

    @Override
    public void onIncomingVideoStreamStarted(final IVoIPCall call) {
        // The stream handlers pass the whole IVoIPCall object rather than its ID.
        CallController.getInstance().getSipCallManager().onRemoteVideoStarted(call);
    }

    @Override
    public void onIncomingVideoStreamStopped(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteVideoStopped(call);
    }

    @Override
    public void onSignalLevelChanged(final IVoIPCall call, int signalLevel) {
        Logger2.debug("VoipHandler", "Signal level changed. level=" + signalLevel);

        // The level is logged and then passed on with the call object; no range check is made
        // here.
        CallController.getInstance().getSipCallManager().onCallQualityChanged(call, signalLevel);
    }

    @Override
    public void onVideoRatioChanged(final IVoIPCall call, final boolean isLocal, final float ratio) {
        // isLocal selects which aspect ratio is updated; the call argument is not used.
        if (isLocal) {
            CallController.getInstance().getSipCallManager().setLocalAspectRatio(ratio);
        }
        else {
            CallController.getInstance().getSipCallManager().setRemoteAspectRatio(ratio);
        }
    }

    /**
     * Debug text is ignored.
     */
    @Override
    public void onVideoCallDebugTextChanged(String debugText) {
    }

    @Override
    public void onIncomingCallAccepted(final IVoIPCall call) {
        // An accepted incoming call is treated as the start of the call.
        CallController.getInstance().getSipCallManager().onCallStarted(call);
    }

    @Override
    public void onOutgoingCallAccepted(final IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    @Override
    public void onMessageWaitingIndication(final IVoIPClient client, int messageClass, final MWIMessagesInfo mwiInfo) {
        // Only message class 0 is acted on and any other class is dropped; the count passed on is
        // newMessages alone.
        switch(messageClass) {
            case 0:
                // notify the new voicemail message count
                CallController.getInstance().notifyVoiceMailMessageCountChanged(mwiInfo.newMessages);
        }
    }

    @Override
    public void onCallHandoverCompleted(final IVoIPClient client, boolean status) {
        // Handover events go to CallController itself rather than to the SIP call manager.
        CallController.getInstance().onCallHandoverCompleted(status);
    }

    @Override
    public void onCallHandoverStarted(final IVoIPClient client) {
        CallController.getInstance().onCallHandoverStarted();
    }

    @Override
    public void onCallHandoverTerminated(final IVoIPClient client) {
        CallController.getInstance().onCallHandoverTerminated();
    }

    @Override
    public void onStartRing(final IVoIPClient client) {
        CallController.getInstance().startRingtoneAndVibration();
    }

    @Override
    public void onStopRing(final IVoIPClient client) {
        // This pairs with startRingtoneAndVibration in onStartRing; here only stopRingtone is
        // called.
        CallController.getInstance().stopRingtone();
    }

    @Override
    public void onStartRingBack(final IVoIPClient client) {
        CallController.getInstance().startRingBack();
    }

    @Override
    public void onStopRingBack(final IVoIPClient client) {
        CallController.getInstance().stopRingBack();
    }

    /**
     * Event triggered when call recording mode is changed.
     */
    @Override
    public void onCallRecordingModeChanged(int mode) {
        // The raw mode integer is handed to the CallRecordingManager singleton without any
        // checking.
        CallRecordingManager.getInstance().setMode(mode);
    }

    @Override
    public void onInCallRecordingStateChanged(IVoIPCall call) {
        // Recording state changes for any call other than the current one are ignored.
        if (CallController.getInstance().isCurrentCall(call.getCallID())) {
            int state = call.getCallRecordingState();

            CallRecordingManager callRecordingManager = CallRecordingManager.getInstance();

            // States 0, 1 and 2 all count as stopped, 3 as started and 4 as paused; any other
            // state changes nothing.
            switch (state) {
                case 0:
                case 1:
                case 2:
                    callRecordingManager.onRecordingStopped();
                    break;
                case 3:
                    callRecordingManager.onRecordingStarted();
                    break;
                case 4:
                    callRecordingManager.onRecordingPause();
                    break;
            }
        }
    }

    /**
     * Called when the availability of the network has changed.
     * @param conTypes array of network types available
     * @param netIDs   array of network ids available
     */
    @Override
    public void onNetworkAvailabilityChanged(int[] conTypes, String[] netIDs) {
        // The network type and id arrays are not used; the connection manager is only told that
        // the network state changed.
        CallController.getInstance().getSipConnectionManager().onNetworkStateChanged();
    }
}
