/*
 * Brings the server-side mobility, anywhere-location and remote-office settings that point at the
 * device's own phone number into line with one target state, on or off, and tells the user the
 * outcome through toasts. Each find method checks a feature id in the cached call settings,
 * fetches that feature's data through the controller's XSI client, and returns the entry whose
 * number matches the given own number, or null. syncCallFeatures runs the three updates in order,
 * each in its own try block so one failure does not stop the next, then picks a single toast from
 * the resulting flags. The static warningShown flag persists across calls so the no-feature
 * warning is not repeated.
 */
package app.call;

import app.config.parser.DualPersonaHelper;

import android.content.Context;
import android.text.TextUtils;

import app.log.Logger2;
import app.log.Toaster;
import rest.error.ApiException;
import app.ui.res.MiscResourceIds;
import app.util.TextScriptUtils;
import app.xsi.service.XsiClient;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;

/**
 * Syncs call settings between client and server
 */
public class CallFeatureSync {
    private final static String LOG_TAG = Logger2.ccTagFor(CallFeatureSync.class);

    /**
     * Process-wide flag. It is set once the no-feature warning has been toasted and cleared at the
     * end of a sync that changed something, found something already on, or was disabling, so
     * repeated syncs do not toast the same warning again.
     */
    private static boolean warningShown = false;

    /**
     * Returns the first anywhere location whose telephone number matches ownPhoneNumber. It
     * returns null when nothing is cached, when feature 207 is not in the cached settings, when
     * the fetch returns null or when no location matches; fetch errors reach the caller as
     * ApiException.
     */
    public static BroadWorksAnywhereLocation findAnywhereLocation(final String ownPhoneNumber) throws ApiException {
        CallController controller = CallController.getInstance();
        CallSettingsData callSettingsData = controller.getCachedCallSettingsData();

        if (callSettingsData != null && callSettingsData.isFeatureSupported(207)) {
            BroadWorksAnywhereData data = controller.getXsiRequestManager().fetchDevices();
            if (data != null) {
                List<BroadWorksAnywhereLocation> locations = data.getLocations();
                for (BroadWorksAnywhereLocation location : locations) {
                    String remoteNumber = location.getTelephoneNumber();
                    // libphonenumber's isNumberMatch treats any result other than NO_MATCH or
                    // NOT_A_NUMBER as the same number, so a location stored as +1 650 555 0100
                    // still matches an own number written as 650 555 0100.
                    if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))
                            && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))) {
                        return location;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Fetches the mobility data, asking for the newer format when the stored server version is
     * above 20, and returns it only if its mobile number matches ownPhoneNumber. Otherwise, or
     * when feature 208 is not in the cached settings, it returns null.
     */
    public static MobilityData findMobilityData(final String ownPhoneNumber)
            throws ApiException, NullPointerException {
        CallController controller = CallController.getInstance();
        CallSettingsData callSettingsData = controller.getCachedCallSettingsData();


        if (callSettingsData != null && callSettingsData.isFeatureSupported(208)) {
            MobilityData data = controller.getXsiRequestManager().fetchMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
            if (data != null) {
                String remoteNumber = data.getMobilePhoneNumber();
                if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))
                        && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first mobile identity whose number matches ownPhoneNumber, using
     * TextScriptUtils.phoneNumbersMatch rather than libphonenumber, or null when feature 208 is
     * unavailable or no identity matches.
     */
    public static MobileAlertNumber findIdentityData(final String ownPhoneNumber)
            throws ApiException, NullPointerException {
        CallController controller = CallController.getInstance();
        CallSettingsData callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData == null || !callSettingsData.isFeatureSupported(208)) {
            return null;
        }

        List<MobileAlertNumber> data = controller.getXsiRequestManager().fetchMobileIdentities();
        for (MobileAlertNumber identity : data)  {
            String remoteNumber = identity.getMobileNumber();
            if (TextScriptUtils.phoneNumbersMatch(remoteNumber, ownPhoneNumber)) {
                return identity;
            }
        }
        return null;
    }

    /**
     * Reads the settings stored under feature id 205 and returns them when their forward number is
     * non-empty and matches ownPhoneNumber; a blank forward number returns null without being
     * compared.
     */
    public static CallForwardSettings findRemoteOffice(final String ownPhoneNumber) throws ApiException {
        CallController controller = CallController.getInstance();
        CallSettingsData callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData != null && callSettingsData.isFeatureSupported(205)) {
            CallForwardSettings settings = controller.getXsiRequestManager().fetchServiceSettings(205);
            if (settings != null) {
                String remoteNumber = settings.getForwardNumber();
                if (!TextUtils.isEmpty(remoteNumber)) {
                    if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))
                            && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber,remoteNumber))) {
                        return settings;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Moves each feature bound to the own number to the target state and toasts the result. It
     * returns at once when feature sync is disabled in the configuration, and does nothing when
     * audio is off or when arePNConnected() is false and one-time VoIP is disabled.
     */
    public static void syncCallFeatures() {
        CallController controller = CallController.getInstance();

        if (!controller.getUCConfiguration().isCallFeatureSyncEnabled()) {
            return;
        }

        Context context = controller.getContext();

        if (controller.isAudioEnabled()
                && (controller.arePNConnected() || controller.getUCConfiguration().isOneTimeVoipEnabled())) {

            boolean enable;
            // Inside this block the target is on unless DualPersonaHelper reports dual persona
            // mode, in which case the features are switched off.
            if (controller.arePNConnected() || controller.getUCConfiguration().isOneTimeVoipEnabled()) {
                enable = !DualPersonaHelper.isDualPersonaEnabled();

            } else {
                enable = true;
            }
            // No feature can be matched without an own number, so the sync stops here. When
            // enabling, the no-feature warning is toasted once and stays suppressed until a later
            // sync clears warningShown.
            String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
            if (TextUtils.isEmpty(ownPhoneNumber)) {
                if (enable && !warningShown) {
                    Toaster.show(context, context.getString(MiscResourceIds.noFeatureAvailableWarning));
                    warningShown = true;
                }
                return;
            }



            XsiClient xsiClient = controller.getXsiRequestManager();
            // Each change flag records that one feature was switched on the server. Despite its
            // name, mobilityAllreadyOn is set by all three features when enabling finds one
            // already active, and it only affects which toast is shown.
            boolean mobilityChange = false;
            boolean anywhereChange = false;
            boolean remoteOfficeChange = false;
            boolean mobilityAllreadyOn = false;

            // Mobility errors of any type, runtime ones included, are logged here so the anywhere
            // and remote-office steps still run.
            try {

                CallSettingsData callSettings = CallController.getInstance().getCallSettingsData();

                if (callSettings.isFeatureSupported(208)) {
                    // When the server version is unknown it is fetched and stored first, because
                    // the branch below and findMobilityData both depend on it.
                    if (!CallSettings.getInstance().hasBroadworksVersion()) {
                        XsiVersion version = xsiClient.fetchXsiVersion();
                        CallSettings.getInstance().setBroadWorksVersion(version);
                    }
                    // Above version 21, mobility is handled per identity. Each identity's alerting
                    // flag is compared with the target only while the overall mobility data is
                    // active.
                    if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                        MobilityData mData = xsiClient.fetchMobilityData(true);
                        if (mData.isActive()) {
                            List<MobileAlertNumber> entries = xsiClient.fetchMobileIdentities();
                            for (MobileAlertNumber entry : entries) {
                                // An identity that matches the own number and whose alerting
                                // differs from the target is updated on the server and mirrored
                                // into CallSettings. Any other entry that is already alerting
                                // while enabling, matching or not, counts as already on.
                                if (TextScriptUtils.phoneNumbersMatch(entry.getMobileNumber(), ownPhoneNumber)
                                        && (entry.isAlerting() != enable)) {
                                    xsiClient.updateMobileIdentityAlerting(entry.getIdentityUri(), enable);
                                    CallSettings.getInstance().setIdentityEnabled(enable);
                                    mobilityChange = true;
                                } else {
                                    if (enable && entry.isAlerting()) {
                                        mobilityAllreadyOn = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // On older servers the single mobility record is toggled as a whole, then
                        // fetched again so CallSettings stores the server's copy rather than the
                        // locally edited object.
                        boolean version20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                        MobilityData mobility = CallFeatureSync.findMobilityData(ownPhoneNumber);
                        if (mobility != null) {
                            if (mobility.isActive() != enable) {
                                mobility.setActive(enable);
                                xsiClient.updateMobility(mobility, version20);
                                MobilityData mData = xsiClient.fetchMobilityData(version20);
                                CallSettings.getInstance().setMobilityData(mData);
                                mobilityChange = true;
                            } else if (enable && mobility.isActive()) {
                                mobilityAllreadyOn = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.errorWithCause(LOG_TAG, "Can't handle mobility data", e);
            }

            // ApiException from this lookup or update is logged, and the remote-office step still
            // runs.
            try {
                BroadWorksAnywhereLocation anywhere = CallFeatureSync.findAnywhereLocation(ownPhoneNumber);
                if (anywhere != null) {
                    if (anywhere.isActive() != enable) {
                        anywhere.setActive(enable);
                        // The location's telephone number is its key in the put request; the
                        // device list is then fetched again and stored in CallSettings.
                        String cfID = anywhere.getTelephoneNumber();
                        xsiClient.putAnywhereLocation(cfID, anywhere);
                        BroadWorksAnywhereData data = xsiClient.fetchDevices();
                        CallSettings.getInstance().setAnywhereData(data);
                        anywhereChange = true;
                    } else if (enable && anywhere.isActive()) {
                        mobilityAllreadyOn = true;
                    }
                }
            } catch (ApiException e) {
                Logger2.errorWithCause(LOG_TAG, "Can't handle anywhere data", e);
            }

            if (!controller.ignoreRemoteOffice()) {
                try {
                    CallForwardSettings remoteOffice = CallFeatureSync.findRemoteOffice(ownPhoneNumber);
                    if (remoteOffice != null) {
                        if (remoteOffice.isActive() != enable) {
                            // The update is sent as a new settings object that carries the target
                            // active state plus the existing forward number, ring splash and ring
                            // count. A failure here is logged without setting remoteOfficeChange.
                            try {
                                xsiClient.updateServiceSettings(205,
                                        new CallForwardSettings(enable, remoteOffice.getForwardNumber(),
                                                remoteOffice.isRingSplashEnabled(),
                                                remoteOffice.getNumberOfRings()));
                                remoteOfficeChange = true;
                            } catch (ApiException e) {
                                Logger2.errorWithCause(LOG_TAG, "Can't handle remote office data",
                                        e);
                            }
                        } else {
                            if (enable && remoteOffice.isActive()) {
                                mobilityAllreadyOn = true;
                            }
                        }
                    }
                } catch (ApiException e) {
                    Logger2.errorWithCause(LOG_TAG, "Can't handle remote office data", e);
                }
            }
            int resIdAllChanged;
            int resIdCoupleChanged;
            int resIdSingleChanged;
            // Enabling and disabling each have the same three message shapes (all, pair and
            // single), and the feature names are passed as format arguments.
            if (enable) {
                resIdAllChanged = MiscResourceIds.featuresEnabledAll;
                resIdCoupleChanged = MiscResourceIds.featuresEnabledPair;
                resIdSingleChanged = MiscResourceIds.featureEnabledSingle;
            } else {
                resIdAllChanged = MiscResourceIds.featuresDisabledAll;
                resIdCoupleChanged = MiscResourceIds.featuresDisabledPair;
                resIdSingleChanged = MiscResourceIds.featureDisabledSingle;
            }
            // Every outcome except "enabling, nothing changed and nothing already on" re-arms the
            // warning, so a later sync that finds nothing will show it again.
            if (anywhereChange || mobilityChange || remoteOfficeChange
                    || mobilityAllreadyOn || !enable) {
                warningShown = false;
            }

            // Exactly one toast is chosen: the three-way case is checked first, then the pairs,
            // then the singles. For example, anywhereChange and mobilityChange true with
            // remoteOfficeChange false reaches the anywhere-and-mobility pair message. Each catch
            // falls back to the bare string if formatting with the names throws.
            if (anywhereChange && mobilityChange && remoteOfficeChange) {
                try {
                    Toaster.show(context, context.getString(resIdAllChanged,
                            context.getString(MiscResourceIds.anywhereFeatureName),
                            context.getString(MiscResourceIds.mobilityFeatureName),
                            context.getString(MiscResourceIds.remoteOfficeFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdAllChanged));
                }
            } else if (mobilityChange && remoteOfficeChange) {
                try {
                    Toaster.show(context, context.getString(resIdCoupleChanged,
                            context.getString(MiscResourceIds.mobilityFeatureName),
                            context.getString(MiscResourceIds.remoteOfficeFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdCoupleChanged));
                }
            } else if (anywhereChange && remoteOfficeChange) {
                try {
                    Toaster.show(context, context.getString(resIdCoupleChanged,
                            context.getString(MiscResourceIds.anywhereFeatureName),
                            context.getString(MiscResourceIds.remoteOfficeFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdCoupleChanged));
                }
            } else if (anywhereChange && mobilityChange) {
                try {
                    Toaster.show(context, context.getString(resIdCoupleChanged,
                            context.getString(MiscResourceIds.anywhereFeatureName),
                            context.getString(MiscResourceIds.mobilityFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdCoupleChanged));
                }
            } else if (anywhereChange) {
                try {
                    Toaster.show(context, context.getString(resIdSingleChanged,
                            context.getString(MiscResourceIds.anywhereFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdSingleChanged));
                }
            } else if (mobilityChange) {
                try {
                    Toaster.show(context, context.getString(resIdSingleChanged,
                            context.getString(MiscResourceIds.mobilityFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdSingleChanged));
                }
            } else if (remoteOfficeChange) {
                try {
                    Toaster.show(context, context.getString(resIdSingleChanged,
                            context.getString(MiscResourceIds.remoteOfficeFeatureName)));
                } catch (Exception e) {
                    Toaster.show(context, context.getString(resIdSingleChanged));
                }
            } else if (enable && !mobilityAllreadyOn) {
                if (!warningShown) {
                    Toaster.show(context, context.getString(MiscResourceIds.noFeatureAvailableWarning));
                    warningShown = true;
                }
            } else if (enable && mobilityAllreadyOn) {
                Toaster.show(context, context.getString(MiscResourceIds.featuresAlreadyEnabled));
            }
        }
    }

}
