package com.belrito.android.umslibrary.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Not a UMSResponse, so it has no status or isErrorResponse. Callers must inspect status and
 * message directly.
 */
public class SubscriberDetailsResponse {

    private String activationtype;
    /**
     * Has a getter but no setter, so it is filled only by deserialization.
     */
    private String bamUserId;
    private String bwuserid;
    private String emailAddress;
    private String extension;
    private String firstname;
    private String impid;
    private String lastname;
    private String message;
    /**
     * Null when the subscriber body has no "myroom" object.
     */
    private GetRoomResponse myroom;

    private String primaryphonenumber;
    private String status;
    private CIDetails ciDetails;

    /**
     * Static nested classes can be instantiated without an outer SubscriberDetailsResponse. That
     * lets them be built and deserialized on their own.
     */
    public static class CIDetails {
        private String email;

        private String id;

        public String getEmail() {
            return email;
        }

        public String getId() {
            return id;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * One entry of GetRoomResponse.pstnAccessNumbers. Each field is null when its key is absent.
     */
    public static class AccessNumber {
        private String description;
        private String locale;
        private String number;

        /**
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return the locale
         */
        public String getLocale() {
            return locale;
        }

        /**
         * @return the number
         */
        public String getNumber() {
            return number;
        }

        /**
         * @param description
         *            the description to set
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * @param locale
         *            the locale to set
         */
        public void setLocale(String locale) {
            this.locale = locale;
        }

        /**
         * @param number
         *            the number to set
         */
        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * The nested "myroom" object. Two of its keys are snake_case on the wire and are mapped to
     * camelCase fields.
     */
    public static class GetRoomResponse {

        private String conferenceId;

        private String joinUrl;

        @SerializedName("mucroom_jid")
        private String mucroomJID;

        private String name;

        @SerializedName("owner_jid")
        private String ownerJID;

        /**
         * Null, not empty, when the key is absent. The setter keeps the caller's list reference.
         */
        private List<AccessNumber> pstnAccessNumbers;

        /**
         * @return the conferenceId
         */
        public String getConferenceId() {
            return conferenceId;
        }

        /**
         * @return the joinUrl
         */
        public String getJoinUrl() {
            return joinUrl;
        }

        /**
         * @return the mucroomJID
         */
        public String getMucroomJID() {
            return mucroomJID;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the ownerJID
         */
        public String getOwnerJID() {
            return ownerJID;
        }

        /**
         * @return the pstnAccessNumbers
         */
        public List<AccessNumber> getPstnAccessNumbers() {
            return pstnAccessNumbers;
        }

        /**
         * @param conferenceId
         *            the conferenceId to set
         */
        public void setConferenceId(String conferenceId) {
            this.conferenceId = conferenceId;
        }

        /**
         * @param joinUrl
         *            the joinUrl to set
         */
        public void setJoinUrl(String joinUrl) {
            this.joinUrl = joinUrl;
        }

        /**
         * @param mucroomJID
         *            the mucroomJID to set
         */
        public void setMucroomJID(String mucroomJID) {
            this.mucroomJID = mucroomJID;
        }

        /**
         * @param name
         *            the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @param ownerJID
         *            the ownerJID to set
         */
        public void setOwnerJID(String ownerJID) {
            this.ownerJID = ownerJID;
        }

        /**
         * @param pstnAccessNumbers
         *            the pstnAccessNumbers to set
         */
        public void setPstnAccessNumbers(List<AccessNumber> pstnAccessNumbers) {
            this.pstnAccessNumbers = pstnAccessNumbers;
        }
    }

    public String getActivationtype() {
        return activationtype;
    }

    public String getBamUserId() {
        return bamUserId;
    }

    /**
     * @return the bwuserid
     */
    public String getBwuserid() {
        return bwuserid;
    }

    /**
     * @return the ciDetails
     */
    public CIDetails getCiDetails() {
        return ciDetails;
    }

    /**
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return the firstname
     */
    public String getFirstname() {
        return firstname;
    }

    /**
     * @return the impid
     */
    public String getImpid() {
        return impid;
    }

    /**
     * @return the lastname
     */
    public String getLastname() {
        return lastname;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the myroom
     */
    public GetRoomResponse getMyroom() {
        return myroom;
    }

    /**
     * @return the primaryphonenumber
     */
    public String getPrimaryphonenumber() {
        return primaryphonenumber;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param activationtype
     *            the activationtype to set
     */
    public void setActivationtype(String activationtype) {
        this.activationtype = activationtype;
    }

    /**
     * Only some fields have setters. The rest are filled only by deserialization.
     */
    public void setBwuserid(String id) {
        this.bwuserid = id;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    /**
     * @param myroom
     *            the myroom to set
     */
    public void setMyroom(GetRoomResponse myroom) {
        this.myroom = myroom;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {

        // Serializes with the runtime class, so fields declared in a subclass are included too.
        // The output holds every non-null field, including nested myroom, its access numbers, and
        // ciDetails.
        return new Gson().toJson(this, this.getClass());
    }
}
