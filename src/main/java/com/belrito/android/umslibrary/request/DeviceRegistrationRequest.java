/*
 * Builds the JSON body for registering a device for push notifications, as a fixed, ordered list
 * of notification types that depends on four feature flags. The outer constructor stores the flags
 * and then creates the inner Registration, whose constructor reads those flags to decide which
 * PNType entries go into the list. Each PNType holds one notification key mapped to an Attributes
 * object of string switches. After construction, the public setters fill the device and token
 * fields of the shared Registration instance, so they must be called on a fully built object.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>
 * <br>
 * POJO class that represents the body of a UMS device registration request.
 * Additionally this class allows to set the appId, the clientVersion, the
 * deviceType, the deviceVersion and the token attributes of the
 * registration-related section using the correspondent setters.
 * 
 * 
 */
public class DeviceRegistrationRequest {

    /**
     * Static, so Gson leaves it out of the serialized body.
     */
    public static final String TAG = "DeviceRegistrationRequest";

    /**
     * Always non-null after the constructor runs. Every setter below writes into this object and
     * relies on that.
     */
    @SerializedName("registration")
    private Registration registration;

    private boolean isChatMessagingSupported = true;

    private boolean isLockRoomEnabled = false;

    private boolean doMucRegistration = false;

    /**
     * Transient, so unlike the other flags it stays out of the JSON. It only decides whether the
     * PERSONAL_ASSISTANT_FAILURE entry is added.
     */
    private transient boolean isPersonalAssistantEnabled = false;

    /**
     * POJO class that represents device registration registration section
     */
    class Registration {

        @SerializedName("app-id")
        private String appId;

        @SerializedName("client-version")
        private String clientVersion;

        @SerializedName("device-type")
        private String deviceType;

        @SerializedName("device-version")
        private String deviceVersion;

        /**
         * The order of entries here is the order they appear in the JSON array. The Registration
         * constructor fills it.
         */
        @SerializedName("pn-types")
        private List<PNType> pnTypes = new ArrayList<>();

        @SerializedName("token")
        private String token;

        /**
         * Never set on its own; setToken keeps it equal to token.
         */
        @SerializedName("resource")
        private String resource;

        /**
         * As an inner class, it reads the enclosing request's flags directly, so it must be
         * created only after those flags are assigned. Example with chat on and MUC, lock-room and
         * assistant off: PS_MOD, five NEW_TEXT_MSG, MSG_READ gives 7 entries. With all four flags
         * on there are 20.
         */
        public Registration() {
            // PS_MOD is added first whatever the flags, with silent and badge-apns both on.
            PNType psModPnType = new PNType();
            Attributes psModAttributes = new Attributes();
            psModAttributes.silent = "on";
            psModAttributes.badge_apns = "on";
            psModPnType.psMod = psModAttributes;
            pnTypes.add(psModPnType);

            // Adds five NEW_TEXT_MSG entries that differ only by msgtype. All five use the same
            // sound and silent set to auto.
            if (isChatMessagingSupported) {
                PNType newTextMsg = new PNType();
                Attributes newTextMsgAttributes = new Attributes();
                newTextMsgAttributes.msgtype = "chat";
                newTextMsgAttributes.silent = "auto";
                // Only the "chat" entry sets badge-bsft; the four group variants leave it null, so
                // the key is absent from their JSON.
                newTextMsgAttributes.badge_bsft = "on";
                newTextMsgAttributes.sound = "newtext.mp4";
                newTextMsg.newTextMsg = newTextMsgAttributes;
                pnTypes.add(newTextMsg);

                newTextMsg = new PNType();
                newTextMsgAttributes = new Attributes();
                newTextMsgAttributes.msgtype = "groupchat";
                newTextMsgAttributes.silent = "auto";
                newTextMsgAttributes.sound = "newtext.mp4";
                newTextMsg.newTextMsg = newTextMsgAttributes;
                pnTypes.add(newTextMsg);

                newTextMsg = new PNType();
                newTextMsgAttributes = new Attributes();
                newTextMsgAttributes.msgtype = "groupAlias";
                newTextMsgAttributes.silent = "auto";
                newTextMsgAttributes.sound = "newtext.mp4";
                newTextMsg.newTextMsg = newTextMsgAttributes;
                pnTypes.add(newTextMsg);

                newTextMsg = new PNType();
                newTextMsgAttributes = new Attributes();
                newTextMsgAttributes.msgtype = "groupalert";
                newTextMsgAttributes.silent = "auto";
                newTextMsgAttributes.sound = "newtext.mp4";
                newTextMsg.newTextMsg = newTextMsgAttributes;
                pnTypes.add(newTextMsg);

                newTextMsg = new PNType();
                newTextMsgAttributes = new Attributes();
                newTextMsgAttributes.msgtype = "groupbroadcast";
                newTextMsgAttributes.silent = "auto";
                newTextMsgAttributes.sound = "newtext.mp4";
                newTextMsg.newTextMsg = newTextMsgAttributes;
                pnTypes.add(newTextMsg);
            }

            // MSG_READ is added whatever the flags, right after the chat entries when those are
            // present.
            PNType msgReadPnType = new PNType();
            Attributes msgReadAttributes = new Attributes();
            msgReadAttributes.silent = "auto";
            msgReadAttributes.badge_apns = "off";
            msgReadAttributes.badge_bsft = "on";
            msgReadAttributes.content_available = "on";
            msgReadPnType.MsgRead = msgReadAttributes;
            pnTypes.add(msgReadPnType);

            // MUC entries need both chat support and MUC registration; MUC registration alone adds
            // nothing.
            if (isChatMessagingSupported && doMucRegistration) {
                PNType psGcJoinPnType = new PNType();
                Attributes psGcJoinAttributes = new Attributes();
                // No attribute is set, so under Gson's default null handling this serializes as an
                // empty object under GC_JOIN.
                psGcJoinPnType.gcJoin = psGcJoinAttributes;
                pnTypes.add(psGcJoinPnType);

                PNType psMucSelfJoinPnType = new PNType();
                Attributes psMucSelfJoinAttributes = new Attributes();
                psMucSelfJoinAttributes.silent = "auto";
                psMucSelfJoinPnType.mucSelfJoin = psMucSelfJoinAttributes;
                pnTypes.add(psMucSelfJoinPnType);

                PNType psMucSelfLeavePnType = new PNType();
                Attributes psMucSelfLeaveAttributes = new Attributes();
                psMucSelfLeaveAttributes.silent = "auto";
                psMucSelfLeavePnType.mucSelfLeave = psMucSelfLeaveAttributes;
                pnTypes.add(psMucSelfLeavePnType);

                PNType psMucSelfKickPnType = new PNType();
                Attributes psMucSelfKickAttributes = new Attributes();
                psMucSelfKickAttributes.silent = "auto";
                psMucSelfKickPnType.mucSelfKick = psMucSelfKickAttributes;
                pnTypes.add(psMucSelfKickPnType);

                PNType psMucParticipantJoinPnType = new PNType();
                Attributes psMucParticipantJoinAttributes = new Attributes();
                psMucParticipantJoinAttributes.silent = "auto";
                psMucParticipantJoinPnType.mucParticipantJoin = psMucParticipantJoinAttributes;
                pnTypes.add(psMucParticipantJoinPnType);

                PNType psMucParticipantLeavePnType = new PNType();
                Attributes psMucParticipantLeaveAttributes = new Attributes();
                psMucParticipantLeaveAttributes.silent = "auto";
                psMucParticipantLeavePnType.mucParticipantLeave = psMucParticipantLeaveAttributes;
                pnTypes.add(psMucParticipantLeavePnType);

                PNType psMucParticipantKickPnType = new PNType();
                Attributes psMucParticipantKickAttributes = new Attributes();
                psMucParticipantKickAttributes.silent = "auto";
                psMucParticipantKickPnType.mucParticipantKick = psMucParticipantKickAttributes;
                pnTypes.add(psMucParticipantKickPnType);

                PNType psMucInvitePnType = new PNType();
                Attributes psMucInviteAttributes = new Attributes();
                // Unlike the other MUC entries, which use auto, the invite entry has silent set to
                // off.
                psMucInviteAttributes.silent = "off";
                psMucInvitePnType.mucInvite = psMucInviteAttributes;
                pnTypes.add(psMucInvitePnType);

                // Nested inside the MUC check, so lock-room entries appear only when chat, MUC
                // registration and lock-room are all true.
                if (isLockRoomEnabled) {
                    PNType psMucJoinRequestPnType = new PNType();
                    Attributes psMucJoinRequestAttributes = new Attributes();
                    psMucJoinRequestAttributes.silent = "off";
                    psMucJoinRequestPnType.mucJoinRequest = psMucJoinRequestAttributes;
                    pnTypes.add(psMucJoinRequestPnType);

                    PNType psMucJoinAcceptedPnType = new PNType();
                    Attributes psMucJoinAcceptedAttributes = new Attributes();
                    psMucJoinAcceptedAttributes.silent = "off";
                    psMucJoinAcceptedPnType.mucJoinAccepted = psMucJoinAcceptedAttributes;
                    pnTypes.add(psMucJoinAcceptedPnType);

                    PNType psMucJoinRejectedPnType = new PNType();
                    Attributes psMucJoinRejectedAttributes = new Attributes();
                    psMucJoinRejectedAttributes.silent = "off";
                    psMucJoinRejectedPnType.mucJoinRejected = psMucJoinRejectedAttributes;
                    pnTypes.add(psMucJoinRejectedPnType);

                    PNType psMucCreatedPnType = new PNType();
                    Attributes psMucCreatedAttributes = new Attributes();
                    psMucCreatedAttributes.silent = "off";
                    psMucCreatedPnType.mucCreated = psMucCreatedAttributes;
                    pnTypes.add(psMucCreatedPnType);
                }
            }

            // Not gated by the chat or MUC flags, so it can be the only optional entry, added
            // last.
            if (isPersonalAssistantEnabled) {
                PNType psPnType = new PNType();
                Attributes psAttributes = new Attributes();
                psAttributes.silent = "off";
                psPnType.PersonalAssistantFailure = psAttributes;
                pnTypes.add(psPnType);
            }

        }
    }

    /**
     * POJO Class that represents a specific PN type
     */
    @SuppressWarnings("unused")
    class PNType {

        /**
         * Each PNType built above sets exactly one of these fields. Null fields are skipped under
         * Gson's default settings, so each array element has a single key.
         */
        @SerializedName("MSG_READ")
        private Attributes MsgRead;

        @SerializedName("NEW_TEXT_MSG")
        private Attributes newTextMsg;

        @SerializedName("GC_JOIN")
        private Attributes gcJoin;

        @SerializedName("MUC_CREATED")
        private Attributes mucCreated;

        @SerializedName("MUC_SELF_JOIN")
        private Attributes mucSelfJoin;

        @SerializedName("MUC_SELF_LEAVE")
        private Attributes mucSelfLeave;

        @SerializedName("MUC_SELF_KICK")
        private Attributes mucSelfKick;

        @SerializedName("MUC_PARTICIPANT_JOIN")
        private Attributes mucParticipantJoin;

        @SerializedName("MUC_PARTICIPANT_LEAVE")
        private Attributes mucParticipantLeave;

        @SerializedName("MUC_PARTICIPANT_KICK")
        private Attributes mucParticipantKick;

        @SerializedName("MUC_INVITE")
        private Attributes mucInvite;

        @SerializedName("MUC_JOIN_REQUEST")
        private Attributes mucJoinRequest;

        @SerializedName("MUC_JOIN_ACCEPTED")
        private Attributes mucJoinAccepted;

        @SerializedName("MUC_JOIN_REJECTED")
        private Attributes mucJoinRejected;

        @SerializedName("PS_MOD")
        private Attributes psMod;

        @SerializedName("PERSONAL_ASSISTANT_FAILURE")
        private Attributes PersonalAssistantFailure;
    }

    /**
     * POJO class that represents a UMS PN type attribute
     */
    @SuppressWarnings("unused")
    class Attributes {

        /**
         * Fields left unset stay null, so under default Gson settings they are dropped from that
         * entry's JSON.
         */
        @SerializedName("msgtype")
        private String msgtype;

        @SerializedName("silent")
        private String silent;

        @SerializedName("badge-apns")
        private String badge_apns;

        @SerializedName("badge-bsft")
        private String badge_bsft;

        @SerializedName("sound")
        private String sound;

        @SerializedName("content-available")
        private String content_available;

        @SerializedName("mutable-content")
        private String mutable_content;

    }

    /**
     * Constructor to pass the information regarding the functionality
     * supported for which the push needs to be registered or not
     * 
     * @param mucPushRegistration Flag to register for multichat push. if true
     *            perform registration for multichat push. If false don't
     *            register for multichat push
     * @param isChatMessagingSupported pass true if chat messaging is supported
     *            </br>
     *            pass false if chat messaging not supported
     * @param isLockRoomEnabled pass true if Lock multichat room functionality
     *            enabled false otherwise
     * @param isPersonalAssistantEnabled pass true to register for personal
     *            assistant failure push
     */
    public DeviceRegistrationRequest(final boolean mucPushRegistration,
            final boolean isChatMessagingSupported, final boolean isLockRoomEnabled, final boolean isPersonalAssistantEnabled) {
        // All four assignments must come before the Registration is created, because its
        // constructor reads these fields once; changing a flag afterwards does not rebuild the
        // list.
        this.doMucRegistration = mucPushRegistration;
        this.isChatMessagingSupported = isChatMessagingSupported;
        this.isLockRoomEnabled = isLockRoomEnabled;
        this.isPersonalAssistantEnabled = isPersonalAssistantEnabled;
        registration = new Registration();
    }

    /**
     * Sets the device app id
     * 
     * @param appId the device app id
     */
    public void setAppId(final String appId) {
        // Writes into the Registration built by the constructor; the pnTypes list is not touched.
        registration.appId = appId;
    }

    /**
     * Sets the client version
     * 
     * @param clientVersion the client version
     */
    public void setClientVersion(final String clientVersion) {
        registration.clientVersion = clientVersion;
    }

    /**
     * Sets the device type
     * 
     * @param deviceType the device type
     */
    public void setDeviceType(final String deviceType) {
        registration.deviceType = deviceType;
    }

    /**
     * Sets the device version
     * 
     * @param deviceVersion the device version
     */
    public void setDeviceVersion(final String deviceVersion) {
        registration.deviceVersion = deviceVersion;
    }

    /**
     * Sets the push notification token
     * 
     * @param token the push notification token
     */
    public void setToken(final String token) {
        // The same value goes into both token and resource, so the two JSON keys always match.
        registration.token = token;
        registration.resource = token;
    }

}
