package com.belrito.stubs.voip;

import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPConferenceCall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the natives of BSVoIPConferenceCall (an N-way conference of the VoIP engine): keeps its
 * participants; a call or a called party that answers joins it, the others are reported as failed to join.
 */
@Implements(className = "com.belrito.voipclient.BSVoIPConferenceCall")
public class ShadowBSVoIPConferenceCall extends ShadowBSVoIPCall {

    final List<IUri> participants = new ArrayList<>();

    /** The conference could not be set up: it is dropped without ever having been established */
    void fail() {
        state = IVoIPCall.BS_CALL_STATE_CLOSED;
        engine.removeCall(id);
        engine.event("onConferenceCallHasFailed", IVoIPConferenceCall.class, realCall);
    }

    private void joined(IUri uri, boolean success) {
        engine.event(success ? "onConferenceCallParticipantHasBeenAdded" : "onConferenceCallParticipantHasFailedToBeAdded",
                IVoIPConferenceCall.class, realCall, IUri.class, uri);
    }

    @Implementation
    protected boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls) {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || calls == null) {
                return false;
            }
            ShadowBSVoIPClient.post(0, () -> {
                synchronized (engine) {
                    for (IVoIPCall call : calls) {
                        if (call == null || engine.getCall(call.getCallID()) != call) {
                            continue;
                        }
                        ShadowBSVoIPCall leg = Shadow.extract(call);
                        boolean established = leg.state == IVoIPCall.BS_CALL_STATE_OPEN
                                || leg.state == IVoIPCall.BS_CALL_STATE_ON_HOLD;
                        if (established) {
                            participants.add(leg.remote);
                            leg.close(IVoIPCall.BS_REASON_TERMINATED);
                        }
                        joined(leg.remote, established);
                    }
                }
            });
            return true;
        }
    }

    @Implementation
    protected boolean addParticipantToConferenceWithUris(IUri[] uris) {
        synchronized (engine) {
            if (state != IVoIPCall.BS_CALL_STATE_OPEN || uris == null) {
                return false;
            }
            ShadowBSVoIPClient.post(engine.network.ringMillis, () -> {
                synchronized (engine) {
                    for (IUri uri : uris) {
                        SipNetwork.Party party = uri != null ? engine.network.party(uri.getUserName()) : null;
                        boolean answers = party != null && SipNetwork.Party.ANSWERS.equals(party.answers)
                                && state == IVoIPCall.BS_CALL_STATE_OPEN;
                        if (answers) {
                            participants.add(uri);
                        }
                        joined(uri, answers);
                    }
                }
            });
            return true;
        }
    }

    @Implementation
    protected IUri[] getConferenceParticipants() {
        synchronized (engine) {
            return participants.toArray(new IUri[0]);
        }
    }
}
