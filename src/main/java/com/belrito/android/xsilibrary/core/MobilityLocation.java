/*
 * Flag set for one mobility number, filled in through setters: primary, alerting, answer
 * confirmation, calling line id, call control, agent calls, group paging calls and diversion
 * inhibitor. Only the calling line id flag has a getter here, so the others can be written but not
 * read back through this class. All flags start false and the number starts null.
 */
package com.belrito.android.xsilibrary.core;

public class MobilityLocation {
	private String mobilePhoneNumber;
	private boolean primary;
	private boolean alerting;
	private boolean answerConfirmation;
	private boolean mobilityCallingLineId;
	private boolean broadworksCallControl;
	private boolean agentCalls;
	private boolean groupPagingCalls;
	private boolean diversionInhibitor;

	public boolean isMobilityCallingLineId() {
		return mobilityCallingLineId;
	}

	public void setAlerting(boolean alerting) {
		this.alerting = alerting;
	}

	public void setAnswerConfirmation(boolean hasAnswerConfirmation) {
		this.answerConfirmation = hasAnswerConfirmation;
	}

	public void setBroadworksCallControl(boolean hasBroadworksCallControl) {
		this.broadworksCallControl = hasBroadworksCallControl;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public void setMobilityCallingLineId(boolean mobilityCallingLineID) {
		this.mobilityCallingLineId = mobilityCallingLineID;
	}
	
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	
	public void setAgentCalls(boolean toAlertAgentCalls) {
		this.agentCalls = toAlertAgentCalls;
	}
	
	public void setGroupPagingCalls(boolean toAlertGroupPagingCalls) {
		this.groupPagingCalls = toAlertGroupPagingCalls;
	}
	
	public void setDiversionInhibitor(boolean toUseDiversionInhibitor) {
		diversionInhibitor = toUseDiversionInhibitor;
	}
}
