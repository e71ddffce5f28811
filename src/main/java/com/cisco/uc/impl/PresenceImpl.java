package com.cisco.uc.impl;

import com.cisco.uc.Presence;

import java.util.Date;

public class PresenceImpl implements Presence {
	private native final String getContactIdNative();
	private native final long   getLastActiveTimeNative();
	private native final long   getStateSetTimeNative();
	private native final long   getExpiresTimeNative();
	private native final int    getPresenceCategoryNative();
	private native final int    getPresenceStateNative();

	/**
	 * Native handle read by the native getters and released by destructor.
	 */
	protected long m_handle;
	
	// java.lang.Object overrides
	@Override protected void finalize() { destructor(); }
	public native void destructor();
	
	/**
	 * Get the contact id of this contact
	 */
	public String getContactId() { return getContactIdNative(); }
	
	/**
	 * Get the time the user was last active
	 */
	public Date getLastActiveTime() { return new Date(getLastActiveTimeNative()); }

	/**
	 * Get the local time at which the presence state was set
	 */
	public Date getStateSetTime() { return new Date(getStateSetTimeNative()); }
	
	/**
	 * Get the local time at which the presence will expire
	 */
	public Date getExpiresTime() { return new Date(getExpiresTimeNative()); }
	
	/**
	 * Get the presence category
	 */
	public int getPresenceCategory() { return getPresenceCategoryNative(); }

	/**
	 * Get the presence state of this contact
	 */
	public int getPresenceState() { return getPresenceStateNative(); }
}
