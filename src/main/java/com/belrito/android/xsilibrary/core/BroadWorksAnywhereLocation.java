/*
 * Describes one anywhere location: a telephone number with a description and four flags, each set
 * and read through its own accessor with no checks or links between fields. The booleans start
 * false and the strings null until a setter runs.
 */
package com.belrito.android.xsilibrary.core;

public class BroadWorksAnywhereLocation {
	private boolean active;
	private String description;
	private String telephoneNumber;
	private boolean answerConfirmation;
	private boolean callControl;
	private boolean diversionInhibitor;
	
	public String getDescription() {
		return description;
	}
	
	public String getTelephoneNumber() {
		return telephoneNumber;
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
	
	public void setCallControl(boolean hasCallControl) {
		callControl = hasCallControl;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Stored exactly as given, with no format check, so it may be null or empty.
	 */
	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}
	
	public void setDiversionInhibitor(boolean toUseDiversionInhibitor) {
		diversionInhibitor = toUseDiversionInhibitor;
	}
	
	public boolean isDiversionInhibitor() {
		return diversionInhibitor;
	}
}
