package com.belrito.voipclient;

public interface IVoIPConferenceCall extends IVoIPCall {

    /**
     * Adds established calls to the conference
     * @return true if adding the participants has been started, false otherwise
     */
    boolean addParticipantToConferenceWithCalls(IVoIPCall calls[]);

    /**
     * Calls the parties with the given URIs into the conference
     * @return true if adding the participants has been started, false otherwise
     */
    boolean addParticipantToConferenceWithUris(IUri uris[]);

    /**
     * @return the URIs of the parties in the conference
     */
    IUri[] getConferenceParticipants();
}
