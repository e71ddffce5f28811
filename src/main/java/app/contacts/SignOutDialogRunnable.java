/*
 * Prepares sign-out and shows a confirmation dialog whose form depends on whether call features
 * can be enabled automatically before logging out. It holds the manager, the activity, three
 * feature flags and the settings objects to apply. It hands itself to a SignOutClickListener,
 * which passes it on to SignOutThread, and those classes read its fields to decide what to enable.
 */
package app.contacts;

import app.log.Logger2;

import android.app.Activity;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.ucaas.beta.R;

import app.directory.HttpManager;

import org.belrito.iris.util.Utils;

class SignOutDialogRunnable implements Runnable {
    final CallSettingsManager settingsManager;
    final Activity activity;

    final boolean mobilityData;
    final boolean mobileIdentity;
    final boolean anywhereLocation;

    final BroadWorksAnywhereLocation disabledAnywhere;
    final MobileAlertNumber disabledMobileAlert;
    final MobilityData disabledMobilityData;
    final CallForwardSettings callForwardSettings;

    SignOutDialogRunnable(final CallSettingsManager settingsManager,
                          final Activity activity,
                          final boolean mobilityData,
                          final boolean mobileIdentity,
                          final boolean anywhereLocation,
                          final BroadWorksAnywhereLocation disabledAnywhere,
                          final MobileAlertNumber disabledMobileAlert,
                          final MobilityData disabledMobilityData,
                          final CallForwardSettings callForwardSettings) {
        this.settingsManager = settingsManager;
        this.activity = activity;

        this.mobilityData = mobilityData;
        this.mobileIdentity = mobileIdentity;
        this.anywhereLocation = anywhereLocation;

        this.disabledAnywhere = disabledAnywhere;
        this.disabledMobileAlert = disabledMobileAlert;
        this.disabledMobilityData = disabledMobilityData;
        this.callForwardSettings = callForwardSettings;
    }

    @Override
    public void run() {
        String message, positiveText, negativeText, neutralText;

        Utils.prepareSignOut();

        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        // When there are no config details, single alert counts as enabled.
        final boolean singleAlertFlag = (configDetailsBean != null) ? configDetailsBean.isSingleAlertEnabled() : true;
        final boolean ignoreRemoteOffice = activity.getResources().getBoolean(R.bool.ignoreRemoteOffice);

        // Needs single alert plus at least one flag, and anywhereLocation counts only when remote
        // office is not ignored. For example, anywhereLocation alone with ignoreRemoteOffice true
        // gives false and the normal dialog.
        final boolean enableAutomatic = singleAlertFlag
           && (mobilityData || mobileIdentity || (!ignoreRemoteOffice && anywhereLocation));
        // The enable dialog has three buttons (yes, deny and cancel), while the normal one has
        // only OK and cancel.
        if (enableAutomatic) {
            Logger2.debug("CallSettingsManager", "logout::BroadWorks enable dialog");
            message = activity.getString(R.string.push_notification_logout_enable);
            positiveText = activity.getString(R.string.yes);
            negativeText = activity.getString(R.string.push_notification_enable_deny);
            neutralText = activity.getString(R.string.call_cancel);
        } else {
            Logger2.debug("CallSettingsManager", "logout::normal logout dialog");
            message = activity.getString(R.string.signout_cfm);
            positiveText = activity.getString(R.string.call_ok);
            negativeText = activity.getString(R.string.call_cancel);
            neutralText = null;
        }
        // The listener receives the computed choices, so the button handlers and SignOutThread act
        // on the same decision the dialog showed.
        Utils.showAlertDialog(activity, activity.getString(R.string.sign_out), message, positiveText,
           negativeText, neutralText,
           new SignOutClickListener(SignOutDialogRunnable.this, enableAutomatic, ignoreRemoteOffice));
    }
}
