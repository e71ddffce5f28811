/*
 * Parses a dotted baseline string into integer major and minor parts and a text patch part, and
 * keeps the list of commands given with it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class XsiVersion {
	private int major;
	private int minor;
	private String patch;
	private ArrayList<XsiCommand> commands;
	
	public XsiVersion(String baselineString, ArrayList<XsiCommand> commands) {
		this.commands = new ArrayList<XsiCommand>();
		// Example: "4.7.abc" gives major 4, minor 7 and patch "abc", while "5" gives major 5,
		// minor 0 and patch "". A non-numeric or empty first part throws NumberFormatException out
		// of the constructor. A non-numeric second part is caught and leaves minor at 0.
		String[] tokens = baselineString.split("\\.");
		if(tokens.length > 0) {
			major = Integer.parseInt(tokens[0]);
		}
		if(tokens.length > 1) {
			try {
				minor = Integer.parseInt(tokens[1]);
			} catch(NumberFormatException ex) {
				// do nothing
			}
		}
		if(tokens.length > 2) {
			patch = tokens[2];
		} else {
			patch = "";
		}
		this.commands = commands;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}
	
	public ArrayList<XsiCommand> getCommands() {
		return commands;
	}
	
	/**
	 * Always prints three parts, so an input of "5" comes back as "5.0." with an empty patch.
	 */
	public String toString() {
		return new StringBuffer().append(major).append('.').append(minor).append('.').append(patch).toString();
	}
}
