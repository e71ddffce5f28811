/*
 * Pairs a version value string with a list of feature names. Both are fixed at construction, and
 * only the value has a getter.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CommandVersion {
	private String value;
	private ArrayList<String> features;
	
	public CommandVersion(String value, ArrayList<String> features) {
		this.value = value;
		this.features = features;
	}
	
	public String getValue() {
		return value;
	}
}
