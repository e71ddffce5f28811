/*
 * Decides which features and client type the signed-in user may use, from licence names. Each
 * query goes through isServiceEnabled. In UCaaS mode the names in the services list count as held
 * without any lookup. Otherwise the answer comes from the call settings' hasLicense, and a
 * per-feature default applies while no call settings are loaded. One lazily built instance is
 * shared through getInstance until reset drops it.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.CallSettingsData;

import app.contacts.UserProfileManager;

import java.util.Arrays;
import java.util.List;

public class FeatureManager {
	
	private static FeatureManager instance;
	
	/**
	 * Licence names treated as held whenever Utils.isUcaasMode() is true; a name only matches if
	 * it is spelled exactly as passed to hasService.
	 */
	private List<String> services = Arrays.asList(
	    new String[]{
	        "Client License 17",
	        "BroadTouch Business Communicator Mobile - Video",
	        "BroadTouch Business Communicator Mobile - Audio",
	        "BroadTouch Business Communicator Mobile",
	        "BroadTouch Business Communicator Tablet - Video",
	        "BroadTouch Business Communicator Tablet - Audio",
	        "BroadTouch Business Communicator Tablet",
	    }
	);
	
	/**
	 * The next getInstance call builds a fresh instance; references to the old one keep working.
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Picks the highest mobile licence: video, then audio, then plain. When call is true the plain
	 * licence is skipped, so a user holding only that gets null. In UCaaS mode the first test
	 * always passes, giving the video type.
	 */
	private String mobileClientType(boolean call) {
		if (hasService("Client License 17") || hasService("BroadTouch Business Communicator Mobile - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (hasService("BroadTouch Business Communicator Mobile - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (!call && hasService("BroadTouch Business Communicator Mobile")) {
			return "broadtouch business communicator mobile";
		}
		return null;
	}
	
	private String tabletClientType(boolean call) {
		if (hasService("BroadTouch Business Communicator Tablet - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (hasService("BroadTouch Business Communicator Tablet - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (!call && hasService("BroadTouch Business Communicator Tablet")) {
			return "broadtouch business communicator mobile";
		}
		return null;
	}
	

	public static FeatureManager getInstance() {
		if(instance == null) {
			instance = new FeatureManager();
		}
		return instance;
	}
	
	private boolean hasService(String serviceConstant) {
		return isServiceEnabled(serviceConstant, false);
	}
	
	/**
	 * Returns defaultValue only outside the UCaaS shortcut and while no call settings are loaded.
	 */
	private boolean isServiceEnabled(String serviceConstant, boolean defaultValue) {
	if(Utils.isUcaasMode() && services.contains(serviceConstant)) {
	  return true;
	}
	
	CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
	
	if(callSettingsData != null) {
	  return callSettingsData.hasLicense(serviceConstant);
	}
	
	return defaultValue;
	}

	public String getClientType(boolean tablet) {
		return getClientTypeForCall(tablet, false);
	}

	/**
	 * Mobile licences win, and tablet ones are checked only when tablet is true and the mobile
	 * lookup gave null or empty. Example: tablet is true and only the tablet audio licence is
	 * held, so mobile gives null and tablet gives the audio type.
	 */
	public String getClientTypeForCall(boolean tablet, boolean call) {
		String clientType = mobileClientType(call);
		boolean isEmpty = TextUtils.isEmpty(clientType);
		if (isEmpty && tablet)
			clientType = tabletClientType(call);

		return clientType;
	}
	
	public boolean hasBasicCallLogs() {
		return hasService("Basic Call Logs");
	}
	
	public boolean hasEnhancedCallLogs() {
		return hasService("Enhanced Call Logs");
	}

	/**
	 * Defaults to true, unlike the hasX checks, so this feature is offered before call settings
	 * arrive.
	 */
	public boolean isCallForwardingAlways() {
		return isServiceEnabled("Call Forwarding Always", true);
	}

	public boolean isCallingLineIdDeliveryBlocking() {
		return isServiceEnabled("Calling Line ID Delivery Blocking", true);
	}

	public boolean isDoNotDisturb() {
		return isServiceEnabled("Do Not Disturb", true);
	}
	
	/**
	 * Always true in UCaaS mode, without checking licences.
	 */
	public boolean hasIntegratedIm() {
		return Utils.isUcaasMode() || hasService("Integrated IMP");
	}
	
	public boolean hasCollaborateAudio() {
		return isServiceEnabled("Collaborate - Audio", false);
	}
	
	public boolean hasCollaborateVideo() {
		return isServiceEnabled("Collaborate - Video", false);
	}

	/** Favorites and groups are kept in the contact storage of the messaging gateway. */
	public boolean isContactManagementEnabled() {
		return Utils.isMessageGatewayValid() && hasIntegratedIm();
	}

	public boolean hasVoiceMessaging() {
		// Either spelling of the third-party voice mail licence counts.
		return hasService("Voice Messaging User") || hasService("Third-Party Voice Mail Support") || hasService("Third Party Voice Mail Support");
	}
}
