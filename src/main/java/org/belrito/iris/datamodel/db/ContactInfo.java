/*
 * Serializable holder of a subscriber's ids, activation, status, room fields and CI fields, with a
 * plain getter and setter per field. The PSTN access numbers are the exception: on the first read
 * they are loaded by user id through the attached DaoSession and kept in the field, or they can be
 * set directly. The session is transient, so a deserialized copy returns only the numbers it
 * already held.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

/**
 * UCaaS subscriber details of a BroadWorks user (entity of {@link UCaaSSubscriberDetailsDao}), keyed by the user id:
 * IMP id, activation, the user's room (name, conference id, join URL, owner and MUC room JIDs, PSTN access numbers)
 * and the Cisco identity (CI) details.
 */
public class ContactInfo implements Serializable {

    /**
     * Also the lookup key for the numbers; changing it after they are loaded doesn't reload them.
     */
    private String userId;
    private String impId;
    private String activationType;
    private String status;
    private String roomName;
    private String conferenceId;
    private String joinUrl;
    private String ownerJid;
    private String mucRoomJid;
    private String ciId;
    private String ciEmail;

    /**
     * Null means not loaded yet; a loaded empty list is kept and not queried again.
     */
    private List<PstnAccessNumber> pstnAccessNumbers;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public ContactInfo() {
    }

    /**
     * The numbers are left null so that the first read with a session loads them.
     */
    public ContactInfo(String userId, String impId, String activationType, String status,
                       String roomName, String conferenceId, String joinUrl, String ownerJid,
                       String mucRoomJid, String ciId, String ciEmail) {
        this.userId = userId;
        this.impId = impId;
        this.activationType = activationType;
        this.status = status;
        this.roomName = roomName;
        this.conferenceId = conferenceId;
        this.joinUrl = joinUrl;
        this.ownerJid = ownerJid;
        this.mucRoomJid = mucRoomJid;
        this.ciId = ciId;
        this.ciEmail = ciEmail;
    }

    /**
     * Without a session, getPstnAccessNumbers returns only what setPstnAccessNumbers stored.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    public String getActivationType() {
        return activationType;
    }

    public String getStatus() {
        return status;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public String getMucRoomJid() {
        return mucRoomJid;
    }

    public String getCiId() {
        return ciId;
    }

    public String getCiEmail() {
        return ciEmail;
    }

    /**
     * To-many relationship, resolved on first access while the entity is attached to a session.
     */
    public List<PstnAccessNumber> getPstnAccessNumbers() {
        // The query runs outside the lock, so two threads may both query. Only the first result to
        // reach the lock is kept, and the other is dropped.
        if (pstnAccessNumbers == null && daoSession != null) {
            // Uses the user id as it is at the time of this first read.
            List<PstnAccessNumber> pstnAccessNumbersNew = daoSession.getUCaaSPstnAccessNumberDao().findByUserId(userId);
            synchronized (this) {
                if (pstnAccessNumbers == null) {
                    pstnAccessNumbers = pstnAccessNumbersNew;
                }
            }
        }
        return pstnAccessNumbers;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setActivationType(String activationType) {
        this.activationType = activationType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    public void setMucRoomJid(String mucRoomJid) {
        this.mucRoomJid = mucRoomJid;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public void setCiEmail(String ciEmail) {
        this.ciEmail = ciEmail;
    }

    /**
     * Setting any list, even an empty one, stops lazy loading. Setting null lets the next read
     * query again if a session is attached.
     */
    public void setPstnAccessNumbers(List<PstnAccessNumber> pstnAccessNumbers) {
        this.pstnAccessNumbers = pstnAccessNumbers;
    }

}
