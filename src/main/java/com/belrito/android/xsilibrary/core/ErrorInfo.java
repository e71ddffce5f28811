package com.belrito.android.xsilibrary.core;

/**
 * The XSI &lt;ErrorInfo&gt; body: error code and summary.
 */
public class ErrorInfo extends XsiError {

	public ErrorInfo(int errorCode, String summary) {
		super(errorCode, summary);
	}

	public String getSummary() {
		return getMessage();
	}
}
