package org.belrito.iris.datamodel;

/**
 * POJO class describes User Info
 */
public class CallUser {
	/**
	 * All fields start unset: the strings are null and selected is false until a setter runs.
	 */
	private String displayName;
	private String number;
	private boolean selected;
	/**
	 * The call type is a free-form string. No set of allowed values is checked here.
	 */
	private String callType;

	/**
	 * @return the userCallType
	 */
	public String getCallType() {
		return callType;
	}

	/**
	 * @return the userDisplayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the userNumber
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @param userCallType
	 *            the userCallType to set
	 */
	public void setCallType(String userCallType) {
		this.callType = userCallType;
	}

	/**
	 * @param userDisplayName
	 *            the userDisplayName to set
	 */
	public void setDisplayName(String userDisplayName) {
		this.displayName = userDisplayName;
	}

	/**
	 * @param userNumber
	 *            the userNumber to set
	 */
	public void setNumber(String userNumber) {
		this.number = userNumber;
	}
}
