/*
 * Conference form of a call: inherits every call operation and the hold/resume callback handling,
 * adding native participant management.
 */
package com.belrito.voipclient;

class BSVoIPConferenceCall extends BSVoIPCall implements IVoIPConferenceCall {

    public BSVoIPConferenceCall(int callID) {
        super(callID);
    }

    @Override
    public native boolean addParticipantToConferenceWithCalls(IVoIPCall calls[]);

    @Override
    public native boolean addParticipantToConferenceWithUris(IUri uris[]);

    @Override
    public native IUri[] getConferenceParticipants();
}
