/*
 * Callback contract for call events: new, established, updated and terminated calls, plus the
 * outcomes of hold, swap, transfer, conference, video upgrade and handover requests. Every failure
 * callback has no parameters, so a receiver that needs the call must keep it from its own request.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface CallStateListener {
    void onNewOutgoingCall(Call call);

    void onNewIncomingCall(Call call);

    void onCallTerminated(boolean wasRinging, Call call);

    void onCallInfoGathered(Call call);

    void onEarlyMediaReceived(Call call);

    void onCallEstablished(Call call);

    /**
     * Only the rate is passed, with no call, so the receiver cannot tell which call the rate
     * concerns.
     */
    void onCallQualityChanged(int callQualityRate);

    void onCallUpdated(Call call);

    void onCallAdded(Call call, Call newCall);

    void onSwapSuccess(Call oldCall, Call newCall);

    void onSwapFailed();

    void onTransferFailed();

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onRemoteHold();

    void onExecuteCurrentCallHold();

    void onRemoteResume();

    void onExecuteCurrentCallResume();

    void onAcceptWaitingCallSuccess(Call oldCall, Call newCall);

    void onAcceptWaitingCallFailed();

    void onVideoInviteAnswered(final Call call, final boolean answered);

    void onDowngradedToAudio();

    /**
     * The receiver answers by calling accept or decline on the given VideoUpgradeListener.
     */
    void askForVideoUpgrade(final Call call, final VideoUpgradeListener videoUpgrader);

    void onMobileCallEnded();

    void onStartHandover();

    void onHandoverCompleted();

    void onCallRinging();
}
