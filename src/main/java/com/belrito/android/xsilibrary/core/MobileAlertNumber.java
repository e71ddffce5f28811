/*
 * Holds one mobile number to alert, with its identity URI and alerting flag fixed at construction.
 * The calling line id flag is the only field that can change, and it stays false until its setter
 * runs.
 */
package com.belrito.android.xsilibrary.core;

public class MobileAlertNumber {
	private String mobileNumber;
	private String identityUri;
	private boolean alerting;
	private boolean useMobilityCallingLineId;
	
	public MobileAlertNumber(String mobileNumber, String uri, boolean enableAlerting) {
		this.mobileNumber = mobileNumber;
		identityUri = uri;
		alerting = enableAlerting;
	}
	
	public String getIdentityUri() {
		return identityUri;
	}
	
	public String getMobileNumber() {
		return mobileNumber;
	}
	
	public boolean isAlerting() {
		return alerting;
	}

	public boolean isUseMobilityCallingLineId() {
		return useMobilityCallingLineId;
	}

	public void setUseMobilityCallingLineId(boolean useMobilityCallingLineID) {
		this.useMobilityCallingLineId = useMobilityCallingLineID;
	}
}
