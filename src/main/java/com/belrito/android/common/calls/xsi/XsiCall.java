package com.belrito.android.common.calls.xsi;

import app.util.SipUtils;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

import res.app.shared.core.CallStrings;

/**
 * Local view of one call as reported by XSI. Identity rests on callId alone.
 */
public class XsiCall {

	// Possible call states
	private static final int ACTIVE = 1;
	private static final int HELD = 2;
	private static final int REMOTE_HOLD = 3;
	private static final int ALERTING = 4;
	private static final int WAITING = 5;

	// String describing some of the call states
	private static final String CALL_STATE_ACTIVE = "active";
	private static final String CALL_STATE_ALERTING = "alerting";
	private static final String CALL_STATE_HELD = "held";
	private static final String CALL_STATE_REMOTE_HELD = "remote held";

	private String callId = "";
	private String name = "";
	private String address = "";
	private String displayName = "";
	private String displayNumber = "";
	/**
	 * Stays Long.MAX_VALUE until setAnswerTime is called.
	 */
	private long answerTime = Long.MAX_VALUE;
	/**
	 * New calls start in the active state.
	 */
	private int state = ACTIVE;
	private boolean hasCallControl;


	/**
	 * Creates a XSI call object with the provided callId
	 */
	public XsiCall(final String callId) {
		this.callId = callId;
	}

	/**
	 * Null and empty count as equal to each other. Otherwise the strings must match exactly.
	 */
	private boolean isFieldEqual(final String thisField, final String otherField) {
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField))
				|| (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}

	private void updateDisplayInfo(final String name, String address) {

		// For a conference, only the shown number becomes the localized conference label. The
		// stored address keeps the given value.
		if (isConference()) {
			// Requires CallController.getInstance() to return an instance with a context.
			address = CallController.getInstance().getContext().getString(CallStrings.conference);
		}

		// A name wins. With a name, the number comes from the address. With only an address, the
		// address becomes the name and the number is empty. For example, name "" and address
		// "1234" give displayName from "1234" and displayNumber "". With neither, the name is the
		// localized unavailable text.
		if (!TextUtils.isEmpty(name)) {
			this.displayName = SipUtils.stripParameters(name);
			this.displayNumber = SipUtils.stripParameters(address);
		} else if (!TextUtils.isEmpty(address)) {
			this.displayName = SipUtils.stripParameters(address);
			this.displayNumber = "";
		} else {
			this.displayName = CallController.getInstance().getContext()
					.getString(CallStrings.unavailable);
			this.displayNumber = "";
		}

	}

	/**
	 * Sets the state to alerting
	 */
	public void alerting() {
		this.state = ALERTING;
	}

	/**
	 * Only callId is compared. State, names and answer time are ignored.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof XsiCall)) {
			return false;
		}
		final XsiCall call = (XsiCall) o;
		return isFieldEqual(this.callId, call.callId);
	}

	/**
	 * Returns the send time when the call is answered as a unix long
	 */
	public long getAnswerTime() {
		return this.answerTime;
	}

	/**
	 * Returns the XSI callId of this call
	 */
	public String getCallId() {
		return this.callId;
	}

	/**
	 * Gets the name that should be displayed, it will use the first data from:
	 * name, address, unavailable
	 */
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Gets the number that should be displayed, otherwise it will empty string
	 */
	public String getDisplayNumber() {
		return this.displayNumber;
	}

	/**
	 * Returns if this call has call control associated to it or not
	 */
	public boolean hasCallControl() {
		return this.hasCallControl;
	}

	@Override
	public int hashCode() {
		// Depends only on callId.
		return 6887 + this.callId.hashCode();
	}

	/**
	 * Sets the state to held
	 */
	public void hold() {
		this.state = HELD;
	}

	/**
	 * Returns true if calls state is active, otherwise false
	 */
	public boolean isActive() {
		return this.state == ACTIVE;
	}

	/**
	 * Returns true if call is in alerting state, otherwise false
	 */
	public boolean isAlerting() {
		return this.state == ALERTING;
	}

	/**
	 * XsiConference overrides this to return true. updateDisplayInfo reads it on every name or
	 * address change.
	 */
	public boolean isConference() {
		return false;
	}

	/**
	 * Returns true if call is in held state, otherwise false
	 */
	public boolean isHeld() {
		// Local and remote hold both count as held. Use isRemotelyHeld to tell them apart.
		return this.state == REMOTE_HOLD || this.state == HELD;
	}

	/**
	 * Returns true if call is in remote held state, otherwise false
	 */
	public boolean isRemotelyHeld() {
		return this.state == REMOTE_HOLD;
	}

	/**
	 * Returns true if this call is in waiting queue or not
	 */
	public boolean isWaiting() {
		return this.state == WAITING;
	}

	/**
	 * Sets the state to remote held
	 */
	public void remoteHold() {
		this.state = REMOTE_HOLD;
	}

	/**
	 * Sets the state to active
	 */
	public void resume() {
		this.state = ACTIVE;
	}

	/**
	 * Sets the address of the call, updating the display info
	 */
	public void setAddress(final String address) {
		this.address = address;
		// Uses the stored name so the display info always reflects both fields.
		updateDisplayInfo(this.name, address);
	}

	/**
	 * Sets the time in milliseconds when the session was answered
	 */
	public void setAnswerTime(final long sessionAnswerTime) {
		this.answerTime = sessionAnswerTime;
	}

	/**
	 * Sets if the call has call control or not
	 */
	public void setCallControl(final boolean hasCallControl) {
		this.hasCallControl = hasCallControl;
	}

	/**
	 * Sets the name of the call, updating the display info
	 */
	public void setName(final String name) {
		this.name = name;
		// Uses the stored address for the same reason as setAddress.
		updateDisplayInfo(name, this.address);
	}

	/**
	 * Sets the state for the call
	 */
	public void setState(final String state) {
		// Matching ignores case. A null or unrecognized string leaves the state unchanged. No
		// string maps to waiting, so waiting() must be called directly.
		if (CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
			resume();
		} else if (CALL_STATE_HELD.equalsIgnoreCase(state)) {
			hold();
		} else if (CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
			remoteHold();
		} else if (CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
			alerting();
		}
	}

	/**
	 * Sets the state to waiting
	 */
	public void waiting() {
		this.state = WAITING;
	}
}
