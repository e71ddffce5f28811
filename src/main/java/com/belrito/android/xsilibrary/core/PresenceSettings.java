/*
 * Presence settings for a user, written through setters: a presence string, a number, a time
 * string and three flags.
 */
package com.belrito.android.xsilibrary.core;

public class PresenceSettings implements Cloneable{	
	private String presence;
	private String number;
	private String time;
	private boolean expirationTimeEnabled;
	private boolean ringSplashEnabled;
	private boolean transferToAttendantEnabled;
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * Kept as text; no parsing or format check happens here.
	 */
	public void setTime(String time) {
		this.time = time;
	}
	
	/**
	 * Object.clone copies each field, and since every field is a String or a boolean, the copy
	 * shares nothing mutable with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void setExpirationTimeEnabled(boolean isExpirationTimeEnabled) {
		expirationTimeEnabled = isExpirationTimeEnabled;
	}
	
	public void setPresence(String mPresence) {
		presence = mPresence;
	}
	
	public void setRingSplashEnabled(boolean isRingSplashEnabled) {
		ringSplashEnabled = isRingSplashEnabled;
	}
	
	public void setTransferToAttendantEnabled(boolean isTransferToAttendantEnabled) {
		transferToAttendantEnabled = isTransferToAttendantEnabled;
	}
}
