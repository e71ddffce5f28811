/*
 * Holds a user's mobility service settings: the active flag, several call handling flags, the
 * mobile number, the phones-to-ring value and an alert number list, each written by its own
 * setter. Every field starts at its Java default, false or null, until it is set.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class MobilityData implements Cloneable {
	private boolean active;
	private boolean answerConfirmation;
	private boolean callAnchoring;
	private boolean callControl;
	private boolean diversionInhibitor;
	private ArrayList<String> mobileNumbersAlertList;
	private String mobilePhoneNumber;
	private String phonesToRing;
	private boolean alertClickToDialCalls;
	private boolean alertGroupPagingCalls;

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	/**
	 * Object.clone makes a shallow copy: booleans and string references are copied, but the copy
	 * shares the same mobileNumbersAlertList instance, so changing that list through one object
	 * changes it for both. The class implements Cloneable, so CloneNotSupportedException is not
	 * thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isAnswerConfirmation() {
		return answerConfirmation;
	}

	public boolean isCallControl() {
		return callControl;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		active = isActive;
	}

	public void setAnswerConfirmation(boolean hasAnswerConfirmation) {
		answerConfirmation = hasAnswerConfirmation;
	}

	public void setCallAnchoring(boolean hasCallAnchoring) {
		callAnchoring = hasCallAnchoring;
	}

	public void setCallControl(boolean hasCallControl) {
		callControl = hasCallControl;
	}

	public void setMobileNumbersAlertList(ArrayList<String> mobileNumbersAlertList) {
		this.mobileNumbersAlertList = mobileNumbersAlertList;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	/**
	 * Stored as a raw string, with no parsing or checks.
	 */
	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}
	
	public void setAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
		this.alertClickToDialCalls = toAlertClickToDialCalls;
	}
	
	public void setAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
		this.alertGroupPagingCalls = toAlertGroupPagingCalls;
	}
	
	public void setDiversionInhibitor(boolean toUseDiversionInhibitor) {
		diversionInhibitor = toUseDiversionInhibitor;
	}
	
	public boolean isAlertClickToDialCalls() {
		return alertClickToDialCalls;
	}
	
	public boolean isAlertGroupPagingCalls() {
		return alertGroupPagingCalls;
	}
	
	public boolean isDiversionInhibitor() {
		return diversionInhibitor;
	}
}
