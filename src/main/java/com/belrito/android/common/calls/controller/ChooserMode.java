package com.belrito.android.common.calls.controller;

import java.io.Serializable;

/**
 * Class representing entity about what request (if any) was made in view to get
 * a phone number.
 * 
 */
public class ChooserMode implements Serializable, ICallRequestMode {

	private static final long serialVersionUID = -3845236737987778144L;
	private int callType = 0;
	private int requestType;
	/**
	 * -1 means no call has been identified yet.
	 */
	private int callId = -1;

	/**
	 * Mode chooser with default parameters: call not identified and request
	 * type is NONE.
	 */
	public ChooserMode() {

	}

	@Override
	public int getCallId() {
		return callId;
	}

	@Override
	public int getCallType() {
		return callType;
	}

	@Override
	public int getRequestType() {
		return requestType;
	}

	@Override
	public boolean isModeChooser() {
		// A call type of 0 means no number request is pending.
		return callType != 0;
	}

	/**
	 * Clears only callType. requestType and callId keep their old values until the next
	 * setModeChooser.
	 */
	public void resetModeChooser() {
		callType = 0;
	}

	/**
	 * 
	 * @param callType
	 *            Call type for which the choice will be made
	 * @param requestType
	 *            Request type that was made for the chose
	 */
	public void setModeChooser(int callType, int requestType) {
		// Passes -1 so the call ID stays undecided.
		setModeChooser(callType, requestType, -1);
	}

	/**
	 * 
	 * @param callType
	 *            Call type for which the choice will be made
	 * @param requestType
	 *            Request type that was made for the choice
	 * @param callId
	 *            If call ID has already been decided (e.g. in case of turning
	 *            holding with conference, conference ID will be already
	 *            decided).
	 */
	public void setModeChooser(int callType, int requestType, int callId) {
		this.callType = callType;
		this.requestType = requestType;
		this.callId = callId;
	}

	/**
	 * Copies all three fields, so the new mode is independent of later changes to the given one.
	 */
	public ChooserMode(ChooserMode mode) {
		setModeChooser(mode.getCallType(), mode.getRequestType(),
				mode.getCallId());
	}
}
