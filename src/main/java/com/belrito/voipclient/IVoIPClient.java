package com.belrito.voipclient;

import java.util.HashMap;

/**
 * A SIP client: registers with the SIP server of its configuration and places and receives calls.
 * Events are reported through the {@link IVoIPDelegate} it was created with.
 */
public interface IVoIPClient {

    /** Starts the sign-in (registration); the result comes through the delegate */
    boolean signIn();

    /** Starts the sign-out; the result comes through the delegate */
    boolean signOut();

    /** Replaces the configuration of the client */
    boolean updateConfig(IVoIPConfig config);

    /** Releases the client; no event is reported after this */
    void release();

    /** Passes the data of a push notification (e.g. a new call) to the client */
    boolean handlePushNotification(HashMap<String, String> notification);

    IUri createUri(String uri);

    void forceUpdateNetworkState();

    void refreshRenderers();

    boolean isVideoEnabled();

    void setVideoEnabled(boolean enabled);

    void setVoIPEnabled(boolean isEnabled);

    boolean isVoIPEnabled();

    /** @return true if calls can be placed and received now */
    boolean callsAvailable();

    void setStartVideoCallMuted(boolean mute);

    boolean isStartVideoCallMuted();

    boolean useVoIPPush();

    int getCallRecordingMode();

    boolean isCallRecordingEnabled();

    IVoIPCall[] getCalls();

    IVoIPCall getCall(int id);

    /**
     * Starts a call
     * @param sipURI the URI of the remote party
     * @param xsiType 0 for an audio call, 1 for a video call
     * @return the new call, or null if the call can't be placed
     */
    IVoIPCall startCallWithUri(String sipURI, int xsiType);

    IVoIPCall callRetrieve();

    IVoIPCall callPark();

    IVoIPCall callPull();

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall onCall, IVoIPCall[] dialedCalls, boolean resumePartial);

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall currentCall, IUri[] uris, boolean resumePartial);

    String[] getSecurityClassificationAllowedLevels();

    String getSecurityClassificationLevel();

    String getSecurityClassificationLowestLevel();

    String getSecurityClassificationAssignedLevel();

    boolean isSecurityClassificationEnabled();

    void changeSecurityClassificationLevel(String sc);

    /** @return 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, 4 reconnecting */
    int getConnectionState();

    /** @return the feature access code of the named service, or null if there is none */
    String getFACNumber(String facName);

    void setLMAuthToken(String token);

    boolean getCallsOnWiFiOnly();

    void setCallsOnWiFiOnly(boolean value);

    void setNextCallIsEcho(boolean isEcho);

    boolean nextCallIsEcho();

    void setServerCertificate(byte[] certData);

    void setServerCertificatePassword(String password);

    void setReglessInvites(int reglessInvitesMode);
}
