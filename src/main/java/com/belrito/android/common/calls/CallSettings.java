package com.belrito.android.common.calls;

import app.config.parser.DualPersonaHelper;
import app.config.parser.PushStore;
import app.log.Logger2;
import app.permission.PermissionChecker;
import app.ui.res.MiscResourceIds;
import app.util.TextScriptUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.UserServicesData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

/**
 * Class which storage base information about calls settings
 * 
 */
public class CallSettings {
	/**
	 * volatile is required for the double-checked locking in getInstance() and clear().
	 */
	private static volatile CallSettings instance;

	private int outgoingCallOption;
	private int outgoingCallOptionDefault;

	/** Is show user own number in the clients */
	private boolean isMyTelephoneNumberShown;

	/** VoIP over cellular state */
	private boolean voipOverCellularStateEnabled;

	/** Broadworks services info */
	private UserServicesData serviceInfo;

	/** Version of broadworks */
	private XsiVersion version;

	/** User own phone number */
	private String ownPhoneNumber;

	/**
	 * Identity is enabled. This parameter is only used for broadworks version
	 * 21 and above.
	 */
	private boolean isIdentityEnabled;

	/**
	 * -1 means no outgoing option has been chosen. The hard-coded defaults are overwritten by the
	 * persisted option, own number and VoIP-over-cellular values just below.
	 */
	private CallSettings() {
		outgoingCallOption = -1;
		outgoingCallOptionDefault = 4;
		isMyTelephoneNumberShown = true;
		voipOverCellularStateEnabled = true;
		serviceInfo = new UserServicesData();
		isIdentityEnabled = false;

		outgoingCallOption = PushStore.getOutgoingCallOption();
		ownPhoneNumber = DualPersonaHelper.getStoredOwnPhoneNumber();
		voipOverCellularStateEnabled = DualPersonaHelper.isVoipOverCellularEnabled();
	}

	/** Removes instance from heap */
	public static void clear() {
		// After clearing, the next getInstance() rebuilds from persisted values. Code still
		// holding the old instance keeps using stale settings.
		if (instance != null) {
			synchronized (CallSettings.class) {
				if (instance != null) {
					instance = null;
				}
			}
		}
	}

	/** Returns call settings instance */
	public static CallSettings getInstance() {
		if (instance == null) {
			synchronized (CallSettings.class) {
				if (instance == null) {
					instance = new CallSettings();
				}
			}
		}
		return instance;
	}

	/** Returns true if user has anywhere service */
	private boolean hasAnywhere() {
		return serviceInfo.isAnywhereEnabled();
	}

	private boolean hasPhoneCapabilities(Context aContext) {
		TelephonyManager telephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks a device without telephony, which rules out call-through.
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCapableOfAnywhereCallThrough() {
		ArrayList<BroadWorksAnywhereLocation> anywhereLocations = serviceInfo.getAnywhereLocations();
		if (anywhereLocations != null && !anywhereLocations.isEmpty()) {
			for (BroadWorksAnywhereLocation anywhereLocation : anywhereLocations) {
				// Only an anywhere location whose number matches the user's own number enables
				// call-through.
				if (TextScriptUtils.phoneNumbersMatch(anywhereLocation.getTelephoneNumber(), getOwnPhoneNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isMobilityIdentityEnabled() {
		// This is false without mobility. With mobility on version 21 or later, it follows the
		// identity flag; with an older or unknown version, it is always true.
		return hasMobility() ? (isBroadWorksVersionAbove21() ? isIdentityEnabled : true) : false;
	}

	/** Add destination location for call settings */
	public void addLocation(BroadWorksAnywhereLocation location) {
		serviceInfo.getAnywhereLocations().add(location);
	}

	/** Checks whether we have possibility to set call back option */
	public boolean canCallBack() {
		// Mobile link mode allows call-back without any service or SIP checks.
		if (CallController.getInstance().isMobileLinkMode()) {
			return true;
		}
		// The null check on the SIP call manager must come before isRestrictedMode() so the
		// chained call cannot dereference null.
		boolean result = (isMobilityIdentityEnabled() || hasAnywhere() || hasRemoteOffice())
				&& (CallController.getInstance().getUCConfiguration().isBroadworksMobilityShown() && CallController
						.getInstance().getSipCallManager() != null)
				&& !CallController.getInstance().getSipCallManager().isRestrictedMode();
		return result;
	}

	/** Checks whether we have possibility to set call through rule option */
	public boolean canCallThrough() {
		// From version 20, a matching anywhere location also qualifies as mobility.
		boolean mobility = isBroadWorksVersionAbove20() ? (isMobilityIdentityEnabled() || isCapableOfAnywhereCallThrough())
				: isMobilityIdentityEnabled();

		if (CallController.getInstance().isMobileLinkMode()) {
			// mobile link mode does not require mobility to provide call through
			return (isMyTelephoneNumberShown && hasPhoneCapabilities(CallController.getInstance().getContext()) && CallController
					.getInstance().getUCConfiguration().isBroadworksMobilityShown());
		} else {
			return (mobility && isMyTelephoneNumberShown
					&& hasPhoneCapabilities(CallController.getInstance().getContext())
					&& CallController.getInstance().getUCConfiguration().isBroadworksMobilityShown()
					&& CallController.getInstance().getSipCallManager() != null && !CallController.getInstance()
					.getSipCallManager().isRestrictedMode());
		}
	}

	/** Returns mobility phone number from call settings */
	public String getMobilityPhoneNumber() {
		return serviceInfo.getMobilityData().getMobilePhoneNumber();
	}

	/** Returns outgoing call option number */
	public int getOutgoingCallOption() {
		// Example: a stored -1 with default 4 gives 4. A stored 1 without call-back gives 4. When
		// the default-call-type setting is hidden, the stored choice is ignored and the default is
		// used.
		int option = outgoingCallOption;

		boolean conferencingEnabled = CallController.getInstance().getUCConfiguration().isDefaultCallTypeShown();
		if (!conferencingEnabled || outgoingCallOption == -1) {
			option = outgoingCallOptionDefault;
		}

		boolean conferenceOnLoginEnabled = CallController.getInstance().getUCConfiguration()
				.isVoipShown();

		// Options 0 (call-through), 1 (call-back) and 3 (gated by the VoIP setting) fall back to 4
		// when unavailable. A default of 0, 1 or 3 can be overridden the same way.
		if ((!conferenceOnLoginEnabled && option == 3) ||
		// force to VOIP option because of the lack of the mobility
				(!canCallBack() && option == 1) ||
		// force to VOIP option because of the lack of the mobility
				(!canCallThrough() && option == 0)) {
			option = 4;
		}

		return option;
	}

	/** Returns user own phone number */
	public String getOwnPhoneNumber() {
		String number = null;
		// The SIM is queried only when no number is stored and call permissions are granted. On
		// API 26 and later, READ_PHONE_NUMBERS is also needed, otherwise null is returned.
		// getLine1Number() may itself return null or an empty string.
		if (TextUtils.isEmpty(ownPhoneNumber) && PermissionChecker.hasCallPermissions()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
							Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
				Logger2.debug("CallSettings", "Read Phone number permission required");
				return null;
			}
			TelephonyManager telephonyManager = ((TelephonyManager) CallController.getInstance().getContext()
					.getSystemService(Context.TELEPHONY_SERVICE));
			number = telephonyManager.getLine1Number();
		} else {
			number = ownPhoneNumber;
		}

		return number;
	}
	
	/** Get the VOIP over cellular state. */
	public String getVOIPOverCellularState(Context context) {
		String state = "";
		if (voipOverCellularStateEnabled) {
			state = context.getString(MiscResourceIds.voipOverCellularOn);
		} else {
			state = context.getString(MiscResourceIds.voipOverCellularOff);
		}

		return state;
	}

	/**
	 * Returns true if this number matches to any anywhere number contact who
	 * has been set call control
	 */
	public boolean hasAnywhereCallControl(String number) {
		boolean result = false;
		if (serviceInfo.isAnywhereEnabled()) {
			ArrayList<BroadWorksAnywhereLocation> anywhereLocations = serviceInfo.getAnywhereLocations();

			// The first matching location decides the result. Any match except NO_MATCH or
			// NOT_A_NUMBER counts, which is looser than the NSN-or-exact rule in Call.
			for (BroadWorksAnywhereLocation anywhereLocation : anywhereLocations) {
				PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number,
						anywhereLocation.getTelephoneNumber());
				boolean isNumbersMatch = !(PhoneNumberUtil.MatchType.NO_MATCH.equals(match) || PhoneNumberUtil.MatchType.NOT_A_NUMBER
						.equals(match));

				if (isNumbersMatch) {
					result = anywhereLocation.isCallControl();
					break;
				}
			}
		}
		return result;
	}

	/** Returns true is anywhere locations added */
	public boolean hasAnywhereLoactions() {
		return serviceInfo.hasAnywhereLocations();
	}

	/** Returns true if broadworks version determined */
	public boolean hasBroadworksVersion() {
		return version != null;
	}

	/** Returns true if this user has mobility */
	public boolean hasMobility() {
		return serviceInfo.isMobilityActive();
	}

	/** Has mobility call control */
	public boolean hasMobilityCallControl() {
		return serviceInfo.getMobilityData().isCallControl();
	}

	/** Has remote office */
	public boolean hasRemoteOffice() {
		return serviceInfo.isRemoteOffice();
	}

	/** Returns true if user has voice mail */
	public boolean hasVoiceMail() {
		return serviceInfo.isVoiceMail();
	}

	/** Returns true if user has broadworks of version major is 20 and above */
	public boolean isBroadWorksVersionAbove20() {
		// An unknown version always gives false.
		return hasBroadworksVersion() && version.getMajor() >= 20 ? true : false;
	}

	/** Returns true if user has broadworks of version major is 21 and above */
	public boolean isBroadWorksVersionAbove21() {
		return hasBroadworksVersion() && version.getMajor() >= 21 ? true : false;
	}

	/** Sets anywhere data */
	public void setAnywhereData(BroadWorksAnywhereData anywhereData) {
		serviceInfo.setAnywhereData(anywhereData);
	}

	/** Set version of broadworks */
	public void setBroadWorksVersion(XsiVersion xsiVersion) {
		this.version = xsiVersion;
	}

	/** Set is has the remote office settings */
	public void setHasRemoteOffice(boolean remOffice) {
		serviceInfo.setRemoteOffice(remOffice);
	}

	/** Set is has Voice mail */
	public void setHasVoiceMail(boolean has) {
		serviceInfo.setVoiceMail(has);
	}

	/**
	 * Set identity is enabled. This parameter is only used for broadworks
	 * version 21 and above.
	 */
	public void setIdentityEnabled(boolean enabled) {
		isIdentityEnabled = enabled;
	}

	/** Add mobility number for call settings */
	public void setMobilityData(MobilityData mobilityData) {
		serviceInfo.setMobilityData(mobilityData);
	}

	/**
	 * If value is <b>TRUE</b> - current users phone number will be shown in the
	 * UI, otherwise will be hidden
	 */
	public void setMyTelephoneNumberShown(boolean isShown) {
		isMyTelephoneNumberShown = isShown;
		// The own number is cleared and persisted as "" only when it is hidden and login does not
		// require showing it.
		if (!isShown && !CallController.getInstance().toShowNumberOnLogin()) {
			this.setOwnPhoneNumber("");
		}
	}

	public void setOutgoingCallOption(int option) {
		outgoingCallOption = option;
		// The option is persisted, unlike the default set by setOutgoingCallOptionDefault, which
		// lives only in memory.
		PushStore.setOutgoingCallOption(option);
	}

	/** Set default for outgoing call option number */
	public void setOutgoingCallOptionDefault(int option) {
		outgoingCallOptionDefault = option;
	}

	/** Sets user own phone number */
	public void setOwnPhoneNumber(String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
		// The own number is persisted as well, so it survives clear().
		DualPersonaHelper.setStoredOwnPhoneNumber(ownPhoneNumber);
	}

	/** Set user service info */
	public void setServiceInfo(UserServicesData serviceInfo) {
		// This replaces the whole services object. Later location and mobility updates act on the
		// new one.
		this.serviceInfo = serviceInfo;
	}
	
	/** Set the VOIP over cellular state. */
	public void setVOIPOverCellularState(boolean isEnabled) {
		voipOverCellularStateEnabled = isEnabled;
		CallController.getInstance().setVOIPOverCellularState(isEnabled);
	}

	/**
	 * Updates existing local number or add new one if not
	 * 
	 * @param localNumber
	 * @param updatedLoc
	 */
	public void updateLocation(String localNumber, BroadWorksAnywhereLocation updatedLoc) {
		ArrayList<BroadWorksAnywhereLocation> anywhereLocations = serviceInfo.getAnywhereLocations();
		int size = anywhereLocations.size();
		for (int i = 0; i < size; i++) {
			// Numbers are compared as exact strings, not with phone-number matching. Only the
			// first match is replaced; with no match the location is appended. A null localNumber
			// throws.
			if (localNumber.equals(anywhereLocations.get(i).getTelephoneNumber())) {
				anywhereLocations.set(i, updatedLoc);
				return;
			}
		}
		addLocation(updatedLoc);
	}
}
