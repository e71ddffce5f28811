/*
 * Immutable error value whose final code and message are set only by the constructor.
 * getCode/getErrorCode and getMessage/getErrorMessage are paired aliases of the same two fields.
 */
package com.belrito.android.xsilibrary.core;

public class XsiError {
	private final int code;
	private final String message;

	public XsiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public int getErrorCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorMessage() {
		return message;
	}
}
