/*
 * Groups a user's service state: remote office and voice mail flags plus mobility and anywhere
 * data objects, with convenience checks that read through to those objects.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class UserServicesData {
	private boolean remoteOffice;
	private boolean voiceMail;
	private MobilityData mobilityData;
	private BroadWorksAnywhereData anywhereData;
	
	/**
	 * Both nested objects exist from the start, so the read-through methods work before any setter
	 * runs.
	 */
	public UserServicesData() {
		mobilityData = new MobilityData();
		anywhereData = new BroadWorksAnywhereData();
	}
	
	public ArrayList<BroadWorksAnywhereLocation> getAnywhereLocations() {
		return anywhereData.getLocations();
	}
	
	public MobilityData getMobilityData() {
		return mobilityData;
	}
	
	public boolean hasAnywhereLocations() {
		return !anywhereData.getLocations().isEmpty();
	}
	
	public boolean isAnywhereEnabled() {
		return anywhereData.isEnabled();
	}

	public boolean isMobilityActive() {
		return mobilityData.isActive();
	}
	
	public boolean isRemoteOffice() {
		return remoteOffice;
	}

	public boolean isVoiceMail() {
		return voiceMail;
	}

	public void setAnywhereData(BroadWorksAnywhereData anywhereData) {
		// A null argument is ignored and the current anywhere data is kept, so anywhereData is
		// never null.
		if(anywhereData != null) {
			this.anywhereData = anywhereData;
		}
	}
	
	/**
	 * Unlike setAnywhereData, this stores null as given, after which getMobilityData returns null
	 * and isMobilityActive throws NullPointerException.
	 */
	public void setMobilityData(MobilityData mobilityData) {
		this.mobilityData = mobilityData;
	}

	public void setRemoteOffice(boolean hasRemoteOffice) {
		this.remoteOffice = hasRemoteOffice;
	}

	public void setVoiceMail(boolean hasVoiceMail) {
		this.voiceMail = hasVoiceMail;
	}
}
