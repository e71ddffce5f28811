/*
 * Keeps one call's state under the lock of its engine and moves that state through dialog steps
 * that the engine's event loop runs later, so each native returns at once and its events reach the
 * delegate afterwards. Most delayed steps first check that the state is still the one they expect.
 * Mute, camera and recording natives only change fields here.
 */
package com.belrito.stubs.voip;

import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the natives of BSVoIPCall (a call of the VoIP engine): keeps the call's state and changes it as the
 * SIP dialog would, reporting through the engine's delegate on its event loop: ringing then answered or refused
 * by the called party, accept and reject, hold and resume, mute, DTMF to the remote party, blind and attended
 * transfer, video added or removed, recording started, paused, resumed and stopped, end, and the digits of a feature
 * access code call (call park and retrieve). No media.
 */
@Implements(className = "com.belrito.voipclient.BSVoIPCall")
public class ShadowBSVoIPCall {

    private static final String DTMF_SYMBOLS = "0123456789*#ABCD";

    @RealObject
    Object realCall;

    ShadowBSVoIPClient engine;
    int id;
    int state = IVoIPCall.BS_CALL_STATE_INVALID;
    int type = IVoIPCall.BS_CALL_TYPE_INVALID;
    boolean outgoing;
    IUri remote;
    SipNetwork.Party party;
    boolean mutedAudio;
    boolean mutedVideo;
    int recordingState = IVoIPCall.BS_CALL_RECORDING_STATE_NONE;
    int cameraSwitches;
    /** the digits sent to a feature access code call, up to its '#' */
    final StringBuilder featureDigits = new StringBuilder();

    private boolean established() {
        return state == IVoIPCall.BS_CALL_STATE_OPEN || state == IVoIPCall.BS_CALL_STATE_ON_HOLD;
    }

    private void event(String method) {
        engine.callEvent(method, realCall);
    }

    // The dialog, run on the engine's event loop under the engine's lock

    /** An outgoing call reaches the party (or not), which rings */
    void dial(SipNetwork.Party called) {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_REQUESTING) {
                return;
            }
            if (called == null) {
                close(IVoIPCall.BS_REASON_OUTGOING_CALL_REJECTED);     // 404 Not Found
                return;
            }
            party = called;
            state = IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM;
            engine.clientEvent("onStartRingBack");
            ShadowBSVoIPClient.post(called == SipNetwork.ECHO ? 0 : engine.network.ringMillis, this::answered);
        }
    }

    private void answered() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM) {
                return;
            }
            if (SipNetwork.Party.BUSY.equals(party.answers)) {
                engine.network.refused(party);
                close(IVoIPCall.BS_REASON_OUTGOING_CALL_BUSY_HERE);
                return;
            }
            if (SipNetwork.Party.DECLINES.equals(party.answers)) {
                engine.network.refused(party);
                close(IVoIPCall.BS_REASON_OUTGOING_CALL_REJECTED);
                return;
            }
            engine.clientEvent("onStopRingBack");
            if (party.displayName != null) {
                remote = engine.uri("\"" + party.displayName + "\" <" + remote.getUriString() + ">");
            }
            if (type == IVoIPCall.BS_CALL_TYPE_VIDEO && !party.video) {
                type = IVoIPCall.BS_CALL_TYPE_AUDIO;
            }
            open();
            event("onCallStarted");
            event("onOutgoingCallAccepted");
            mediaStarted();
        }
    }

    void open() {
        state = IVoIPCall.BS_CALL_STATE_OPEN;
    }

    /** Video starts flowing from the remote party, and recording starts where the mode records every call */
    private void mediaStarted() {
        if (type == IVoIPCall.BS_CALL_TYPE_VIDEO) {
            event("onIncomingVideoStreamStarted");
        }
        int mode = engine.recordingMode;
        if (mode == 1 || mode == 2) {
            recordingState = IVoIPCall.BS_CALL_RECORDING_STATE_STARTED;
            event("onInCallRecordingStateChanged");
        }
    }

    void close(int reason) {
        if (state == IVoIPCall.BS_CALL_STATE_CLOSED) {
            return;
        }
        boolean ringing = state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US || state == IVoIPCall.BS_CALL_STATE_RESPONDING;
        boolean ringingBack = state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM;
        state = IVoIPCall.BS_CALL_STATE_CLOSED;
        if (recordingState == IVoIPCall.BS_CALL_RECORDING_STATE_STARTED
                || recordingState == IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED) {
            recordingState = IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED;
        }
        engine.removeCall(id);
        if (ringing) {
            engine.clientEvent("onStopRing");
        }
        if (ringingBack) {
            engine.clientEvent("onStopRingBack");
        }
        engine.event("onCallClosed", IVoIPCall.class, realCall, int.class, reason);
    }

    /** The remote party hangs up: a call not answered yet is a missed call */
    void remoteHangUp() {
        boolean unanswered = state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US;
        close(IVoIPCall.BS_REASON_TERMINATED);
        if (unanswered) {
            engine.event("onMissedCall", IUri.class, remote);
        }
    }

    private void later(long delay, Runnable step) {
        ShadowBSVoIPClient.post(delay, () -> {
            synchronized (engine) {
                step.run();
            }
        });
    }

    // Natives

    @Implementation
    protected int getCallState() {
        synchronized (engine) {
            return state;
        }
    }

    @Implementation
    protected int getCallType() {
        synchronized (engine) {
            return type;
        }
    }

    @Implementation
    protected boolean isOutgoingCall() {
        return outgoing;
    }

    @Implementation
    protected boolean isStartedVideo() {
        synchronized (engine) {
            return type == IVoIPCall.BS_CALL_TYPE_VIDEO && established();
        }
    }

    @Implementation
    protected IUri callUri() {
        synchronized (engine) {
            return remote;
        }
    }

    @Implementation
    protected boolean isHeld() {
        synchronized (engine) {
            return state == IVoIPCall.BS_CALL_STATE_ON_HOLD;
        }
    }

    @Implementation
    protected boolean acceptCall(int audioOnly) {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) {
                return false;
            }
            state = IVoIPCall.BS_CALL_STATE_RESPONDING;
            if (audioOnly == IVoIPCall.BS_CALL_ACCEPT_AUDIO_ONLY) {
                type = IVoIPCall.BS_CALL_TYPE_AUDIO;
            }
            later(0, () -> {
                if (state != IVoIPCall.BS_CALL_STATE_RESPONDING) {
                    return;
                }
                open();
                engine.clientEvent("onStopRing");
                event("onCallStarted");
                event("onIncomingCallAccepted");
                mediaStarted();
            });
            return true;
        }
    }

    @Implementation
    protected boolean rejectCallWithReason(int reason) {
        synchronized (engine) {
            if (!outgoing && state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) {
                engine.network.declined(remote.getUserName());
            }
        }
        return endCall();
    }

    @Implementation
    protected boolean endCall() {
        synchronized (engine) {
            if (state == IVoIPCall.BS_CALL_STATE_CLOSED || state == IVoIPCall.BS_CALL_STATE_INVALID) {
                return false;
            }
            later(0, () -> close(IVoIPCall.BS_REASON_TERMINATED));
            return true;
        }
    }

    @Implementation
    protected boolean holdCallNative() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN) {
                return false;
            }
            state = IVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD;
            later(0, () -> {
                if (state != IVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD) {
                    return;
                }
                state = IVoIPCall.BS_CALL_STATE_ON_HOLD;
                ShadowBSVoIPClient.call(realCall, "onCallHoldStatus", boolean.class, true);
                engine.event("onCallHoldStatus", IVoIPCall.class, realCall, boolean.class, true);
            });
            return true;
        }
    }

    @Implementation
    protected boolean resumeCallNative() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_ON_HOLD) {
                return false;
            }
            state = IVoIPCall.BS_CALL_STATE_RELEASING_HOLD;
            later(0, () -> {
                if (state != IVoIPCall.BS_CALL_STATE_RELEASING_HOLD) {
                    return;
                }
                open();
                ShadowBSVoIPClient.call(realCall, "onCallResumeStatus", boolean.class, true);
                engine.event("onCallResumeStatus", IVoIPCall.class, realCall, boolean.class, true);
            });
            return true;
        }
    }

    @Implementation
    protected boolean muteAudio() {
        synchronized (engine) {
            if (state == IVoIPCall.BS_CALL_STATE_CLOSED) {
                return false;
            }
            mutedAudio = true;
            return true;
        }
    }

    @Implementation
    protected boolean unmuteAudio() {
        synchronized (engine) {
            if (state == IVoIPCall.BS_CALL_STATE_CLOSED) {
                return false;
            }
            mutedAudio = false;
            return true;
        }
    }

    @Implementation
    protected boolean isMutedAudio() {
        synchronized (engine) {
            return mutedAudio;
        }
    }

    @Implementation
    protected boolean muteVideo() {
        synchronized (engine) {
            if (type != IVoIPCall.BS_CALL_TYPE_VIDEO) {
                return false;
            }
            mutedVideo = true;
            return true;
        }
    }

    @Implementation
    protected boolean unmuteVideo() {
        synchronized (engine) {
            if (type != IVoIPCall.BS_CALL_TYPE_VIDEO) {
                return false;
            }
            mutedVideo = false;
            return true;
        }
    }

    @Implementation
    protected boolean isMutedVideo() {
        synchronized (engine) {
            return mutedVideo;
        }
    }

    @Implementation
    protected boolean sendDtmfSymbol(char symbol) {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || DTMF_SYMBOLS.indexOf(Character.toUpperCase(symbol)) < 0) {
                return false;
            }
            SipNetwork.Party receiver = party;
            later(0, () -> {
                if (receiver != null) {
                    engine.network.dtmf(receiver, Character.toUpperCase(symbol));
                    if (receiver.feature != null) {
                        engine.featureDigit(this, Character.toUpperCase(symbol));
                    }
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean transferCallToUri(IUri uri) {
        synchronized (engine) {
            if (!established() || uri == null) {
                return false;
            }
            later(engine.network.ringMillis, () -> {
                if (!established()) {
                    return;
                }
                SipNetwork.Party target = engine.network.party(uri.getUserName());
                if (target != null && SipNetwork.Party.ANSWERS.equals(target.answers)) {
                    if (party != null) {
                        engine.network.transferred(party, uri.getUserName());
                    }
                    event("voipCallHasBeenTransferred");
                    close(IVoIPCall.BS_REASON_TERMINATED);
                } else {
                    event("voipCallHasNotBeenTransferred");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean transferCallToCall(IVoIPCall callB) {
        synchronized (engine) {
            if (callB == null || callB == realCall || engine.getCall(callB.getCallID()) != callB) {
                return false;
            }
            ShadowBSVoIPCall other = Shadow.extract(callB);
            if (!established() || !other.established()) {
                return false;
            }
            later(0, () -> {
                if (!established() || !other.established()) {
                    event("voipCallHasNotBeenTransferred");
                    return;
                }
                if (party != null) {
                    engine.network.transferred(party, other.remote.getUserName());
                }
                event("voipCallHasBeenTransferred");
                close(IVoIPCall.BS_REASON_TERMINATED);
                other.close(IVoIPCall.BS_REASON_TERMINATED);
            });
            return true;
        }
    }

    @Implementation
    protected boolean upgradeCallToVideo() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || type == IVoIPCall.BS_CALL_TYPE_VIDEO || !engine.videoAllowed()) {
                return false;
            }
            state = IVoIPCall.BS_CALL_STATE_UPDATING_VIDEO;
            later(0, () -> {
                if (state != IVoIPCall.BS_CALL_STATE_UPDATING_VIDEO) {
                    return;
                }
                open();
                if (party != null && party.video) {
                    type = IVoIPCall.BS_CALL_TYPE_VIDEO;
                    event("onUpgradedToVideo");
                    event("onIncomingVideoStreamStarted");
                } else {
                    // the remote party answers the re-INVITE without video
                    event("onDowngradedToAudio");
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean downgradeCallToAudio() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || type != IVoIPCall.BS_CALL_TYPE_VIDEO) {
                return false;
            }
            state = IVoIPCall.BS_CALL_STATE_UPDATING_VIDEO;
            later(0, () -> {
                if (state != IVoIPCall.BS_CALL_STATE_UPDATING_VIDEO) {
                    return;
                }
                open();
                type = IVoIPCall.BS_CALL_TYPE_AUDIO;
                mutedVideo = false;
                event("onIncomingVideoStreamStopped");
                event("onDowngradedToAudio");
            });
            return true;
        }
    }

    @Implementation
    protected boolean swapCamera() {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || type != IVoIPCall.BS_CALL_TYPE_VIDEO) {
                return false;
            }
            cameraSwitches++;
            return true;
        }
    }

    // Recording, as the recording mode of the user allows (1 always, 2 always with pause/resume,
    // 3 on demand, 4 on demand with user initiated start)

    private static final int NONE = IVoIPCall.BS_CALL_RECORDING_STATE_NONE;
    private static final int STOPPED = IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED;
    private static final int STARTED = IVoIPCall.BS_CALL_RECORDING_STATE_STARTED;
    private static final int PAUSED = IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED;

    private boolean recording(int[] modes, int[] from, int to) {
        synchronized (engine) {
            boolean allowedMode = false;
            for (int mode : modes) {
                allowedMode |= mode == engine.recordingMode;
            }
            boolean allowedState = false;
            for (int recording : from) {
                allowedState |= recording == recordingState;
            }
            if (!allowedMode || !allowedState || !established()) {
                return false;
            }
            recordingState = to;
            later(0, () -> event("onInCallRecordingStateChanged"));
            return true;
        }
    }

    @Implementation
    protected boolean startCallRecording() {
        return recording(new int[] {3, 4}, new int[] {NONE, STOPPED}, STARTED);
    }

    @Implementation
    protected boolean pauseCallRecording() {
        return recording(new int[] {2, 3, 4}, new int[] {STARTED}, PAUSED);
    }

    @Implementation
    protected boolean resumeCallRecording() {
        return recording(new int[] {2, 3, 4}, new int[] {PAUSED}, STARTED);
    }

    @Implementation
    protected boolean stopCallRecording() {
        return recording(new int[] {3, 4}, new int[] {STARTED, PAUSED}, STOPPED);
    }

    @Implementation
    protected int getCallRecordingMode() {
        synchronized (engine) {
            return engine.recordingMode;
        }
    }

    @Implementation
    protected int getCallRecordingState() {
        synchronized (engine) {
            return recordingState;
        }
    }
}
