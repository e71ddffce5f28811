/*
 * Pairs a command URI with its list of CommandVersion entries, both given at construction and read
 * back through getters.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class XsiCommand {
	private String uri;
	private ArrayList<CommandVersion> commandVersions;
	
	public XsiCommand(String uri, ArrayList<CommandVersion> commandVersions) {
		this.commandVersions = new ArrayList<CommandVersion>();
		this.uri = uri;
		// Keeps the caller's list itself, so later changes to it show through getCommandVersions.
		this.commandVersions = commandVersions;
	}
	
	public ArrayList<CommandVersion> getCommandVersions() {
		return commandVersions;
	}
	
	public String getUri() {
		return uri;
	}
}
