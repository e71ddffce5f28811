package com.belrito.android.common.calls.controller;

/**
 * The way a call is to be placed (see {@link ChooserMode}).
 */
public interface ICallRequestMode {

	/**
	 * The id, call type and request type together describe the call to place.
	 */
	int getCallId();

	int getCallType();

	int getRequestType();

	boolean isModeChooser();
}
