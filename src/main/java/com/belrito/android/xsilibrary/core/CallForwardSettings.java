/*
 * Immutable record of one call forwarding rule: whether it is active, the target number, ring
 * splash and ring count, all fixed at construction and read through getters.
 */
package com.belrito.android.xsilibrary.core;

public class CallForwardSettings {
	/**
	 * These initial values are always replaced by the constructor, which is the only way to set
	 * these fields.
	 */
	private boolean active = false;
	private String forwardNumber = null;
	private boolean ringSplashEnabled = false; 
	private int numberOfRings = 3;

	public CallForwardSettings(boolean isActiveInit, String forwardNumberInit, boolean bRingSplashEnabledInit, int nbRingsInit) {
		active = isActiveInit;
		forwardNumber = forwardNumberInit;
		ringSplashEnabled = bRingSplashEnabledInit;
		numberOfRings = nbRingsInit;
	}
	
	public String getForwardNumber() {
		return forwardNumber;
	}
	
	
	public int getNumberOfRings() {
		return numberOfRings;
	}
	
	public boolean isActive() {
		return active;
	}

	public boolean isRingSplashEnabled() {
		return ringSplashEnabled;
	}

}
