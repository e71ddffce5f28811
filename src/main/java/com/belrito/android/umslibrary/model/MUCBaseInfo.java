/*
 * Plain mutable holder for one room event. Every setter stores its argument as given and every
 * getter returns it unchanged, with no checks or copying. The boxed fields are null until set,
 * while errorCode starts at 0.
 */
package com.belrito.android.umslibrary.model;

/**
 * A room event of the MUC queue (room created, joined, left, invitation, join request...).
 * Stored locally as {@code MUCInfo}.
 */
public class MUCBaseInfo {

	private String roomJid;
	/**
	 * Boxed Integer, so "no type set" (null) is kept apart from a type value of 0.
	 */
	private Integer mucInfoType;
	private String participantNick;
	private String firstName;
	private String lastName;
	private String role;
	private String phoneId;
	private String action;
	private String pnId;
	private String guestJID;
	/**
	 * Boxed Long, like createdTs, so an unset timeout reads back as null rather than 0.
	 */
	private Long timeout;
	private String iqId;
	private String inviterJid;
	/**
	 * All participants are held in one String, not a list; this class neither splits nor checks
	 * it.
	 */
	private String participants;
	private Long createdTs;
	private String status;
	/**
	 * Primitive int, so it can't show absence: an event with no error and one with error code 0
	 * both read 0.
	 */
	private int errorCode;
	private String errorType;
	private String mucKey;

	/**
	 * Sets only roomJid; every other reference field stays null and errorCode stays 0 until a
	 * setter is called.
	 */
	public MUCBaseInfo(final String roomJid) {
		this.roomJid = roomJid;
	}

	/**
	 * Assigns each argument to the field of the same name. Many neighbouring parameters are
	 * Strings, so swapping two of them (for example firstName and lastName) still compiles and
	 * stores them in the wrong fields.
	 */
	public MUCBaseInfo(final String roomJid, final Integer mucInfoType, final String participantNick, final String firstName, final String lastName, final String role, final String phoneId, final String action, final String pnId, final String guestJID, final Long timeout, final String iqId, final String inviterJid, final String participants, final Long createdTs, final String status, final int errorCode, final String errorType, final String mucKey) {
		this.roomJid = roomJid;
		this.mucInfoType = mucInfoType;
		this.participantNick = participantNick;
		this.firstName = firstName;
		this.lastName = lastName;
		this.role = role;
		this.phoneId = phoneId;
		this.action = action;
		this.pnId = pnId;
		this.guestJID = guestJID;
		this.timeout = timeout;
		this.iqId = iqId;
		this.inviterJid = inviterJid;
		this.participants = participants;
		this.createdTs = createdTs;
		this.status = status;
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.mucKey = mucKey;
	}

	public String getRoomJid() {
		return roomJid;
	}

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}

	public Integer getMucInfoType() {
		return mucInfoType;
	}

	public void setMucInfoType(Integer mucInfoType) {
		this.mucInfoType = mucInfoType;
	}

	public String getParticipantNick() {
		return participantNick;
	}

	public void setParticipantNick(String participantNick) {
		this.participantNick = participantNick;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPnId() {
		return pnId;
	}

	public void setPnId(String pnId) {
		this.pnId = pnId;
	}

	public String getGuestJID() {
		return guestJID;
	}

	public void setGuestJID(String guestJID) {
		this.guestJID = guestJID;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public String getIqId() {
		return iqId;
	}

	public void setIqId(String iqId) {
		this.iqId = iqId;
	}

	public String getInviterJid() {
		return inviterJid;
	}

	public void setInviterJid(String inviterJid) {
		this.inviterJid = inviterJid;
	}

	public String getParticipants() {
		return participants;
	}

	public void setParticipants(String participants) {
		this.participants = participants;
	}

	public Long getCreatedTs() {
		return createdTs;
	}

	public void setCreatedTs(Long createdTs) {
		this.createdTs = createdTs;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns 0 when neither the full constructor nor setErrorCode supplied a value.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getMucKey() {
		return mucKey;
	}

	public void setMucKey(String mucKey) {
		this.mucKey = mucKey;
	}
}
