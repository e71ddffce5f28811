/*
 * Stores a call id and an external tracking id given at construction, with no accessors in this
 * class.
 */
package com.belrito.android.xsilibrary.core;

public class CallTrackingData {
	private String callId = null;
	private String extTrackingId = null;
	
	public CallTrackingData(String callIDInit, String extTrackingIdInit) {
		callId = callIDInit;
		extTrackingId = extTrackingIdInit;
	}
	

}
