/*
 * Holds the on/off state, the alert-all-locations flag and the list of locations for a user's
 * anywhere service, all read and written through plain accessors.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class BroadWorksAnywhereData {
	private boolean anywhereEnabled;
	private boolean alertAllLocations;
	/**
	 * Starts as an empty list rather than null, and setLocations swaps in the caller's list
	 * reference.
	 */
	private ArrayList<BroadWorksAnywhereLocation> locations = new ArrayList<BroadWorksAnywhereLocation>();
	
	/**
	 * Returns the stored list itself, so a caller that adds or removes items changes this object.
	 */
	public ArrayList<BroadWorksAnywhereLocation> getLocations() {
		return locations;
	}
	
	public boolean isEnabled() {
		return anywhereEnabled;
	}
	
	public void setAlertAllLocations(boolean toAlertAllLocations) {
		alertAllLocations = toAlertAllLocations;
	}
	
	public void setEnabled(boolean isEnabled) {
		anywhereEnabled = isEnabled;
	}
	
	public void setLocations(ArrayList<BroadWorksAnywhereLocation> bwAnywhereLocations) {
		locations = bwAnywhereLocations;
	}
	
	public boolean isAlertAllLocations() {
		return alertAllLocations;
	}
}
