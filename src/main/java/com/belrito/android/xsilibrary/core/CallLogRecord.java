/*
 * Stores one call history entry: timing values, the names and numbers of the parties, and read,
 * viewed, acknowledged and seen flags, mostly stored as given by setters. The type field is
 * compared with == against the three CALL_ constants by isPlacedCall, isReceivedCall and
 * isMissedCall. Equality and hashing use only name, id, number, time and type, so two records that
 * differ only in other fields count as the same. compareTo orders records by time, newest first,
 * and CallLogs relies on it when sorting.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

public class CallLogRecord implements Comparable<CallLogRecord>, Serializable {
	// constants
	public static final int CALL_PLACED = 0x0080;
	public static final int CALL_RECEIVED = 0x0040;
	public static final int CALL_MISSED = 0x0020;
	
	// data
	private String basicCallType;
	private long answerTime;
	private boolean acknowledged;
	private long duration;
	private boolean enhanced;
	private String name;
	private String id;
	private String number;
	private boolean privateVm;
	private long releaseTime;
	private long startTime;
	private Date time;
	private int type;
	private boolean viewed;
	
	// extended data for optional fields
	private String calledGroupId;
	private String calledNumber;
	private String connectedNumber;
	private String calledDirectoryName;
	private String redirectingNumber;
	private String redirectingName;
	private String redirectingReason;
	private String dialedNumber;
	private String connectedName;
	
	private String subscriberType;
	private String userId;
	private String securityClassification;

	private int rank = -1;
	
	// seen flag
	private boolean seen;
	
	/**
	 * The type defaults to CALL_PLACED, so a record whose setType is never called counts as a
	 * placed call. CallLogs then files it in its placed list unless its redirecting reason is
	 * "hunt-group".
	 */
	public CallLogRecord() {
		enhanced = false;
		type = CALL_PLACED;
		rank = -1;
		viewed = false;
		acknowledged = false;
		seen = false;
	}

	/**
	 * Treats null and the empty string as the same value; otherwise both strings need equal text.
	 * Examples: null and "" give true, "" and "5" give false, "5" and "5" give true.
	 */
	private boolean fieldsEqual(String fld1, String fld2) {
		return TextUtils.isEmpty(fld1) && TextUtils.isEmpty(fld2) ||
				(!TextUtils.isEmpty(fld1) && fld1.equals(fld2));
	}
	
	/**
	 * Exact, case-sensitive match; a null reason gives false.
	 */
	public boolean isHuntGroup() {
		return "hunt-group".equals(redirectingReason);
	}
	
	public boolean isPlacedCall()
	{
		return type == CALL_PLACED;
	}
	
	public boolean isMissedCall()
	{
		return type == CALL_MISSED;
	}
	
	public boolean isPrivateVm()
	{
		return privateVm;
	}
	
    public boolean isViewed()
    {
    	return viewed;
    }
	
	public boolean isReceivedCall()
	{
		return type == CALL_RECEIVED;
	}
	
	public boolean isAcknowledged() {
		return acknowledged;
	}

	public void setAnswerTime(long answerTime) {
		this.answerTime = answerTime;
	}

	public void setBasicCallType(String basicCallType) {
		this.basicCallType = basicCallType;
	}

	public void setCalledDirectoryName(String calledDirectoryName) {
		this.calledDirectoryName = calledDirectoryName;
	}

	public void setCalledGroupId(String calledGroupId) {
		this.calledGroupId = calledGroupId;
	}

	public void setCalledNumber(String calledNumber) {
		this.calledNumber = calledNumber;
	}
	
	public void setSeen(boolean read)
    {
    	seen = read;
    }
	
	public void setConnectedName(String connectedName) {
		this.connectedName = connectedName;
	}
	
	public void setConnectedNumber(String connectedNumber) {
		this.connectedNumber = connectedNumber;
	}


	public void setDialedNumber(String dialedNumber) {
		this.dialedNumber = dialedNumber;
	}

	public void setEnhanced(boolean isEnhanced) {
		enhanced = isEnhanced;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPrivateVm(boolean privateVm) {
		this.privateVm = privateVm;
	}

    public void setViewed(boolean read)
    {
    	viewed = read;
    }

	public void setRedirectingName(String redirectingName) {
		this.redirectingName = redirectingName;
	}

	public void setRedirectingNumber(String redirectingNumber) {
		this.redirectingNumber = redirectingNumber;
	}

	public void setRedirectingReason(String redirectingReason) {
		this.redirectingReason = redirectingReason;
	}

	public void setReleaseTime(long releaseTime) {
		this.releaseTime = releaseTime;
	}


	/**
	 * Sorts by time in descending order by comparing the other record's time against this one's.
	 * Example: with this record at 10:00 and the other at 11:00 the result is positive, so this
	 * record sorts after the newer one. When the other record has no time the result is -1, so
	 * this record sorts first.
	 */
	@Override
	public int compareTo(CallLogRecord another) {
		Date lhsDate = time;
		Date rhsDate = another.time;
		
		if(rhsDate != null) { 
			return rhsDate.compareTo(lhsDate);
		} 
		
		return -1;
	}

	public void setSecurityClassification(String securityClassification) {
		this.securityClassification = securityClassification;
	}

	public long getAnswerTime() {
		return answerTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getBasicCallType() {
		return basicCallType;
	}

	public void setSubscriberType(String subscriberType) {
		this.subscriberType = subscriberType;
	}

	public String getCalledDirectoryName() {
		return calledDirectoryName;
	}

	public void setTime(Date time) {
		this.time = time;
	}
	
	/**
	 * Any int is stored. The type checks use ==, so a value mixing bits, such as 0x00C0, matches
	 * none of isPlacedCall, isReceivedCall or isMissedCall.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Compares name, id and number through fieldsEqual, so null and empty match. Time is compared
	 * with Date.equals, where null matches only null, and type by value. All other fields are
	 * ignored.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof CallLogRecord)) {
			return false;
		}
		
		CallLogRecord callRec = (CallLogRecord)obj;
		
		return (fieldsEqual(name, callRec.name))
				&& (fieldsEqual(id, callRec.id))
				&& (fieldsEqual(number, callRec.number))
				&& (time == null ? callRec.time == null : time.equals(callRec.time))
				&& (type == callRec.type);
	}

	public String getCalledGroupId() {
		return calledGroupId;
	}

	public void setAcknowledged(boolean read)
	{
		acknowledged = read;
	}

	public String getCalledNumber() {
		return calledNumber;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getConnectedName() {
		return connectedName;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getConnectedNumber() {
		return connectedNumber;
	}

	public String getDialedNumber() {
		return dialedNumber;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Never returns null: a null or empty name becomes "".
	 */
	public String getName() {
		return TextUtils.isEmpty(name) ? "" : name;
	}

	public String getRedirectingName() {
		return redirectingName;
	}

	public String getRedirectingNumber() {
		return redirectingNumber;
	}

	public String getRedirectingReason() {
		return redirectingReason;
	}

	public long getReleaseTime() {
		return releaseTime;
	}

	public String getSecurityClassification() {
		return securityClassification;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getSubscriberType() {
		return subscriberType;
	}

	public Date getTime() {
		return time;
	}

	public int getType() {
		return type;
	}
	
	public String getNumber() {
		return number;
	}

	public String getUserId() {
		return userId;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isSeen() {
		return seen;
	}
	
	public boolean isEnhanced() {
		return enhanced;
	}

	/**
	 * Mixes the same five fields that equals uses, seeded with 17 and multiplied by 37 at each
	 * step. A null field adds 0, and "".hashCode() is also 0, so the null and empty strings that
	 * fieldsEqual treats as equal also hash alike.
	 */
	public int hashCode() {
		int hashVal = 17;
		
		hashVal = 37 * hashVal + (name == null ? 0 : name.hashCode());
		hashVal = 37 * hashVal + (number == null ? 0 : number.hashCode());
		hashVal = 37 * hashVal + (time == null ? 0 : time.hashCode());
		hashVal = 37 * hashVal + (id == null ? 0 : id.hashCode());
		hashVal = 37 * hashVal + type;
		
		
		return hashVal;
	}
}
