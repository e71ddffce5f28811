/*
 * Wraps a list of call id strings, which stays null until setCallIds stores the caller's list
 * reference.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallIdList {
	private ArrayList<String> callIds;
	
	public ArrayList<String> getCallIds() {
		return callIds;
	}

	public void setCallIds(ArrayList<String> callIdList) {
		callIds = callIdList;
	}
}
