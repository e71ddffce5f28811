/*
 * Keeps the user's call feature state in slots addressed by integer codes 200 through 223, each
 * slot a FeatureSetting with enabled, supported and value fields, next to a list of licensed
 * service names. Callers read and write slots through getFeatureSetting and the isFeature and
 * setFeature methods. License checks search the service name list for an exact string.
 * setServiceNames must run before any license check, because the list starts null and contains
 * would then throw NullPointerException.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSettingsData implements Serializable {	
	/**
	 * Holds the caller's list itself, so later changes to that list show in the license checks.
	 */
	private ArrayList<String> serviceNames; 
	/**
	 * Each reference is volatile, but the enabled, supported and value fields inside a
	 * FeatureSetting are plain fields with no synchronization.
	 */
	private volatile FeatureSetting dnd = new FeatureSetting();
	private volatile FeatureSetting callForwardAlways = new FeatureSetting();
	private volatile FeatureSetting callForwardNoAnswer = new FeatureSetting();
	private volatile FeatureSetting callForwardBusy = new FeatureSetting();
	private volatile FeatureSetting callForwardNotReachable = new FeatureSetting();
	private volatile FeatureSetting remoteOffice = new FeatureSetting();
	private volatile FeatureSetting hideNumber = new FeatureSetting();
	private volatile FeatureSetting broadworksAnywhere = new FeatureSetting();
	private volatile FeatureSetting broadworksMobility = new FeatureSetting();
	private volatile FeatureSetting feature211 = new FeatureSetting();
	private volatile FeatureSetting feature212 = new FeatureSetting();
	private volatile FeatureSetting voiceManagement = new FeatureSetting();
	private volatile FeatureSetting feature220 = new FeatureSetting();
	private volatile FeatureSetting feature221 = new FeatureSetting();
	private volatile FeatureSetting voiceThirdParty = new FeatureSetting();
	private volatile FeatureSetting feature219 = new FeatureSetting();
	private volatile FeatureSetting license19 = new FeatureSetting();
	private volatile FeatureSetting feature213 = new FeatureSetting();
	private volatile FeatureSetting feature216 = new FeatureSetting();
	private volatile FeatureSetting feature217 = new FeatureSetting();
	private volatile FeatureSetting feature218 = new FeatureSetting();
	private volatile FeatureSetting broadworksImrn = new FeatureSetting();
	private volatile FeatureSetting personalAssistant = new FeatureSetting();
	private volatile FeatureSetting feature223 = new FeatureSetting();
	
	/**
	 * Plain holder for one feature. The value field is untyped, and serializing the enclosing
	 * object needs whatever is stored there to be Serializable as well, or writeObject throws
	 * NotSerializableException.
	 */
	static class FeatureSetting implements Serializable {
		public boolean enabled;
		public boolean supported;
		public Object value;
	}
	
	/**
	 * Maps a code to its slot. The codes do not follow field declaration order: for example, 209
	 * returns broadworksImrn and 210 returns license19. Any code outside 200 to 223 returns null.
	 */
	public FeatureSetting getFeatureSetting(int feature) {
		switch (feature) {
		case 200:
			return dnd;
		case 201:
			return callForwardAlways;
		case 202:
			return callForwardNoAnswer;
		case 203:
			return callForwardBusy;
		case 204:
			return callForwardNotReachable;
		case 205:
			return remoteOffice;
		case 206:
			return hideNumber;
		case 207:
			return broadworksAnywhere;
		case 208:
			return broadworksMobility;
		case 209:
			return broadworksImrn;
		case 210:
			return license19;			
		case 211:
			return feature211;
		case 212:
			return feature212;
		case 213:
			return feature213;
		case 214:
			return voiceManagement;
		case 215:
			return voiceThirdParty;
		case 216:
			return feature216;
		case 217:
			return feature217;
		case 218:
			return feature218;
		case 219:
			return feature219;
		case 220:
			return feature220;
		case 221:
			return feature221;
		case 222:
			return personalAssistant;
		case 223:
			return feature223;
		default: 
			return null;
		}
	}
	
	public boolean isCallTransferLicensed() {
		return serviceNames.contains("Call Transfer");
	}
	
	/**
	 * Checks any name; the fixed-name methods around it run the same test with a built-in name.
	 */
	public boolean hasLicense(String licence) {
		return serviceNames.contains(licence);
	}
	
	public boolean isNWayCallLicensed() {
		return serviceNames.contains("N-Way Call");
	}
	
	public boolean isThreeWayCallLicensed() {
		return serviceNames.contains("Three-Way Call");
	}
	
	/**
	 * True if either of the two service names is present.
	 */
	public boolean isVoiceMessagingLicensed() {
		return serviceNames.contains("Voice Messaging User") || 
			   serviceNames.contains("Third-Party Voice Mail Support");
	}
	
	/**
	 * Only codes 200 to 223 work here and in the three methods below. Any other code makes
	 * getFeatureSetting return null, and the field access then throws NullPointerException.
	 */
	public boolean isFeatureEnabled(int feature) {
		return getFeatureSetting(feature).enabled;
	}
	
	public boolean isFeatureSupported(int feature) {
		return getFeatureSetting(feature).supported;
	}

	public void setFeatureEnabled(int feature, boolean featureEnabled) {
		getFeatureSetting(feature).enabled = featureEnabled;
	}

	/**
	 * Because setting 214 overwrites support for 220 and 221 with the same value, support set on
	 * 220 or 221 alone is lost whenever 214 is set afterwards.
	 */
	public void setFeatureSupported(int feature, boolean featureSupported) {
		getFeatureSetting(feature).supported = featureSupported;
		
		// support for feature 214 also applies to features 220 and 221
		if(feature == 214) {
			getFeatureSetting(220).supported = featureSupported;
			getFeatureSetting(221).supported = featureSupported;
		}
	}
	
	public void setServiceNames(ArrayList<String> serviceNames)
	{
		this.serviceNames = serviceNames;
	}

	@Override
	public String toString() {
		// Reports only some slots: enabled flags for most, plus value for the four forwarding
		// slots and remoteOffice. serviceNames and every supported flag are left out.
		return "CallSettingsData [dndEnable=" + dnd.enabled + ", callFwdAlwaysEnable=" 
				+ callForwardAlways.enabled + ", callFwdAlwaysTn=" + callForwardAlways.value
				+ ", callFwdNoAnswerEnable=" + callForwardNoAnswer.enabled + ", callFwdNoAnswerTn="
				+ callForwardNoAnswer.value + ", callFwdBusyEnable=" 
				+ callForwardBusy.enabled + ", callFwdBusyTn=" + callForwardBusy.value 
				+ ", callFwdNotReachableEnable=" + callForwardNotReachable.enabled
				+ ", callFwdNotReachableTn=" + callForwardNotReachable.value 
				+ ", remoteOfficeEnable=" + remoteOffice.enabled
				+ ", remoteOffice-Tn=" + remoteOffice.value + ", hideNumber=" + hideNumber.enabled
				+ ", voiceManageEnable=" + voiceManagement.enabled + ", voiceThirdPartyEnable=" + voiceThirdParty.enabled
				+ ", broadworksAnywhere=" + broadworksAnywhere.enabled 
				+ ", broadworksMobility=" + broadworksMobility.enabled + ", broadworksImrn=" 
				+ broadworksImrn.enabled + ", license19=" + license19.enabled +
				" , personalAssistant=" + personalAssistant.enabled + "]";
	}
}
