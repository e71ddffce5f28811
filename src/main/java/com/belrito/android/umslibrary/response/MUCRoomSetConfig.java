package com.belrito.android.umslibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * Its keys are lower-case "conferenceid", "conferencebridgeid" and
 * "conferencealternatedialinnumbers". MUCRoomConfigResponse reads "conferenceID",
 * "conferencebridgeID" and "conferenceAltDialInNumbers". Gson matches names exactly, so neither
 * class reads the other's spelling of these keys.
 */
public class MUCRoomSetConfig {
    /**
     * Leaves every boolean false and every string null.
     */
    public MUCRoomSetConfig() {
    }

    /**
     * Set only through setAnonymity. The eight-argument constructor leaves it null.
     */
    @SerializedName("muc#anonymity")
    private String anonymity;

    @SerializedName("muc#membersonly")
    private boolean membersonly;

    @SerializedName("muc#passwordprotectedroom")
    private boolean passwordprotectedroo;

    @SerializedName("muc#persistentroom")
    private boolean persistentroom;

    /**
     * With a default Gson, false booleans are always written, while null strings are left out of
     * the output.
     */
    @SerializedName("muc#joinrequiresapproval")
    private boolean joinRequiresApproval;

    @SerializedName("muc#guestclientrequiresapproval")
    private boolean guestClientRequiresApproval;

    @SerializedName("muc#conferencetype")
    private String conferenceType;

    @SerializedName("muc#conferenceid")
    private String conferenceId;

    @SerializedName("muc#conferencebridgeid")
    private String bridgeId;

    @SerializedName("muc#conferencedialinnumber")
    private String dialInNumber;

    @SerializedName("muc#conferencesecuritypin")
    private String securityPin;

    @SerializedName("muc#conferencealternatedialinnumbers")
    private String altDialInNumber;

    /**
     * @return the altDialInNumber
     */
    public String getAltDialInNumber() {
        return altDialInNumber;
    }

    /**
     * @return the anonymity
     */
    public String getAnonymity() {
        return anonymity;
    }

    /**
     * @return the bridgeId
     */
    public String getBridgeId() {
        return bridgeId;
    }

    /**
     * @return the conferenceId
     */
    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * @return the conferenceType
     */
    public String getConferenceType() {
        return conferenceType;
    }

    /**
     * @return the dialInNumber
     */
    public String getDialInNumber() {
        return dialInNumber;
    }

    /**
     * @return the securityPin
     */
    public String getSecurityPin() {
        return securityPin;
    }

    /**
     * @return the guestClientRequiresApproval
     */
    public boolean isGuestClientRequiresApproval() {
        return guestClientRequiresApproval;
    }

    /**
     * @return the joinRequiresApproval
     */
    public boolean isJoinRequiresApproval() {
        return joinRequiresApproval;
    }

    /**
     * @return the membersonly
     */
    public boolean isMembersonly() {
        return membersonly;
    }

    /**
     * @return the passwordprotectedroo
     */
    public boolean isPasswordprotectedroo() {
        return passwordprotectedroo;
    }

    /**
     * @return the persistentroom
     */
    public boolean isPersistentroom() {
        return persistentroom;
    }

    /**
     * @param altDialInNumber
     *            the altDialInNumber to set
     */
    public void setAltDialInNumber(String altDialInNumber) {
        this.altDialInNumber = altDialInNumber;
    }

    /**
     * @param anonymity
     *            the anonymity to set
     */
    public void setAnonymity(String anonymity) {
        this.anonymity = anonymity;
    }

    /**
     * @param bridgeId
     *            the bridgeId to set
     */
    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    /**
     * @param conferenceId
     *            the conferenceId to set
     */
    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * @param conferenceType
     *            the conferenceType to set
     */
    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    /**
     * @param dialInNumber
     *            the dialInNumber to set
     */
    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    /**
     * @param guestClientRequiresApproval
     *            the guestClientRequiresApproval to set
     */
    public void setGuestClientRequiresApproval(boolean guestClientRequiresApproval) {
        this.guestClientRequiresApproval = guestClientRequiresApproval;
    }

    /**
     * @param joinRequiresApproval
     *            the joinRequiresApproval to set
     */
    public void setJoinRequiresApproval(boolean joinRequiresApproval) {
        this.joinRequiresApproval = joinRequiresApproval;
    }

    /**
     * @param membersonly
     *            the membersonly to set
     */
    public void setMembersonly(boolean membersonly) {
        this.membersonly = membersonly;
    }

    /**
     * @param passwordprotectedroo
     *            the passwordprotectedroo to set
     */
    public void setPasswordprotectedroo(boolean passwordprotectedroo) {
        this.passwordprotectedroo = passwordprotectedroo;
    }

    /**
     * @param persistentroom
     *            the persistentroom to set
     */
    public void setPersistentroom(boolean persistentroom) {
        this.persistentroom = persistentroom;
    }

    /**
     * @param securityPin
     *            the securityPin to set
     */
    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    /**
     * Sets only the approval flags and the conference fields. Anonymity, membersonly,
     * passwordprotectedroo and persistentroom stay at their defaults (null or false) unless set
     * afterwards.
     */
    public MUCRoomSetConfig(boolean joinRequiresApproval, boolean guestClientRequiresApproval, String conferenceType, String conferenceId, String bridgeId,
            String dialInNumber, String securityPin, String altDialInNumber) {
        super();

        this.joinRequiresApproval = joinRequiresApproval;
        this.guestClientRequiresApproval = guestClientRequiresApproval;
        this.conferenceType = conferenceType;
        this.conferenceId = conferenceId;
        this.bridgeId = bridgeId;
        this.dialInNumber = dialInNumber;
        this.securityPin = securityPin;
        this.altDialInNumber = altDialInNumber;
    }
}
