/*
 * Decides from the server's version-control settings whether the app needs a mandatory or optional
 * upgrade, and drives the dialogs and sign-out that follow. checkForUpdate fetches the config,
 * remembers the download link and returns 1000, 1001 or 1002 (none, mandatory, optional); callers
 * can park that code with setPendingAction and later act on it through processPendingAction. The
 * dialogs store a view intent for the download link in mIntent, which launchInstaller starts once
 * and then clears. All state lives in one lazily created shared instance.
 */
package app.contacts;

import app.call.session.LoginManager;
import app.directory.HttpManager;
import app.log.Logger2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.ucaas.beta.R;

import java.util.Arrays;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class UpgradeManager {
    private static UpgradeManager instance;
    /**
     * Holds the last shown dialog of either kind, so showing a new one dismisses the old one
     * first.
     */
    private Dialog dialog;
    /**
     * Uses the same codes as checkForUpdate; 1000 means nothing is pending.
     */
    private int pendingAction = 1000;
    private Intent mIntent;
    /**
     * Assigned only by checkForUpdate, so that call must come before any upgrade button is
     * pressed.
     */
    private String downloadLink;

    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * Both buttons clear continue_login first. Upgrade only stores the intent and signs out; the
     * download starts when launchInstaller runs. Cancel drops any stored intent and resumes login,
     * treating any activity that is not a LoginActivity as a HomeScreenActivity.
     */
    private void onOptionalUpdateClicked(final BaseIrisActivity activity, boolean fastLogin, DialogInterface dialogInterface, int which) {

        PreferenceUtil.putUserBoolean("continue_login", false);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            mIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(downloadLink));
            if (activity instanceof LoginActivity) {
                ((IrisApp) Utils.getContext()).doSignOut(false, activity);
            } else if (activity instanceof HomeScreenActivity) {
                ((HomeScreenActivity) activity).logout(false);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            mIntent = null;
            if (activity instanceof LoginActivity) {
                ((IrisApp) Utils.getContext()).getAppController().onLoginCancelled(activity);
            } else {
                ((HomeScreenActivity) activity).continueFastLogin(fastLogin);
            }

        }

    }
    private void showOptionalUpgradeDialog(final BaseIrisActivity activity, boolean fastLogin) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Stamped when the dialog is shown rather than when it is cancelled, so checkForUpdate
        // suppresses the optional offer for the next 24 hours whichever button is chosen.
        PreferenceUtil.putLongPref("RECOMENDED_UPDATE_IGNORED", System.currentTimeMillis());
        Logger2.debug("AutomaticUpgradeManager", "show optional upgrade dialog");
        dialog = Utils.showConfirmDialog(
                activity, activity.getString(R.string.update),
                activity.getString(R.string.optional_update_message),
                activity.getString(R.string.upgrade),
                activity.getString(R.string.cancel),
                (dialogInterface, which) -> onOptionalUpdateClicked(activity, fastLogin, dialogInterface, which));
    }

    /**
     * Only the upgrade choice acts, and it starts the download at once instead of waiting for a
     * sign-out.
     */
    private void onMandatoryUpdateClicked(DialogInterface dialogInterface, int which){
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(downloadLink));
            launchInstaller();
        }
    }
    public int checkForUpdate() {
        Logger2.debug("AutomaticUpgradeManager", "Checking for app upgrade available");
        int result =  1000;
        try {
            // A missing config, disabled automatic updates, an empty download link or an empty
            // local version all end with 1000.
            ConfigDetailsBean bean = HttpManager.getInstance().getConfigDetails();
            if (bean == null)
                return  result;
            ConfigDetailsBean.VersionControl vControl = bean.getVersionControl();
            if (vControl == null ||
                    !vControl.isAutomaticUpdateEnabled() ||
                    TextUtils.isEmpty(vControl.getDownloadLink())) {
                return  result;
            }
            String appVersion = Utils.getAppVersionName();
            if (TextUtils.isEmpty(appVersion)) {
                return  result;
            }
            downloadLink = vControl.getDownloadLink();

            // The mandatory version is checked first and wins; the optional check runs only while
            // result is still 1000.
            if (!TextUtils.isEmpty(vControl.getMandatoryAppVersion())) {
                if (isServerVersionNewer(appVersion, vControl.getMandatoryAppVersion())) {
                    Logger2.debug("AutomaticUpgradeManager", "Mandatory update available " + vControl.getMandatoryAppVersion());
                    result =  1001;
                }
            }

            if ( result ==  1000) {
                // an ignored optional update is not offered again for 24 hours
                long lTime = PreferenceUtil.getLongPref("RECOMENDED_UPDATE_IGNORED", 0L);
                // A value of 0 means the offer was never ignored. For example, if it was ignored
                // at time T, a check at T plus 25 hours passes and a check at T plus 23 hours does
                // not.
                boolean bAllowed = (lTime == 0) || (System.currentTimeMillis() - lTime > 86400000);
                if (bAllowed && !TextUtils.isEmpty(vControl.getRecommendedAppVersion()) && isServerVersionNewer(appVersion, vControl.getRecommendedAppVersion())) {
                    Logger2.debug("AutomaticUpgradeManager", "Optional update available " + vControl.getRecommendedAppVersion());
                    result =  1002;
                }

            }


        } catch (Exception e) {
            // empty
        }
        return result;
    }
    /**
     * Compares dot-separated parts numerically from the left, padding the shorter array with null
     * entries that parseIntOrDefault reads with default 0. For example, local 2.10 against server
     * 2.9 stops at 10 against 9 and returns false; equal versions also return false.
     */
    public boolean isServerVersionNewer(String localVersion, String serverVersion) {
        String[] l = localVersion.split("\\.");
        String[] s = serverVersion.split("\\.");
        int n = l.length > s.length ? l.length : s.length;
        l = Arrays.copyOf(l, n);
        s = Arrays.copyOf(s, n);
        for (int i = 0; i < n; i++) {
            int numL = Utils.parseIntOrDefault(l[i], 0);
            int numS = Utils.parseIntOrDefault(s[i], 0);
            if (numL != numS) {
                return numS > numL; // Server version > Local version
            }
        }
        return false;
    }

    public void launchInstaller() {
        try{
            if (mIntent != null) {
                Logger2.debug("AutomaticUpgradeManager", "Call intent to download new build");
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity. If startActivity throws, mIntent is not cleared,
                // so a later call tries again.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.getContext().startActivity(mIntent);
                mIntent = null;
            }
        } catch(Exception ex) {
            // empty
        }
    }
    public void signOutForMandatoryUpdate(BaseIrisActivity activity){
        // Posted to the main looper so callers off the UI thread can trigger the sign-out; alert
        // type 3 is set before the sign-out happens.
        new Handler(Looper.getMainLooper()).post(() -> {

            Logger2.debug("AutomaticUpgradeManager", "Mandatory upgrade detected call sign-out");
            LoginManager.getInstance().setAlertType(3);
            if (activity instanceof LoginActivity) {
                ((IrisApp) Utils.getContext()).doSignOut(false, activity);
            } else if (activity instanceof HomeScreenActivity) {
                ((HomeScreenActivity) activity).logout(false);
            }
        });


    }
    public void showOptionalUpgrade(final BaseIrisActivity activity, boolean fastLogin) {
        new Handler(Looper.getMainLooper()).post(() -> {
            showOptionalUpgradeDialog(activity, fastLogin);
        });

    }
    /**
     * Acts on the parked code and then resets it, so each pending upgrade is handled once; unknown
     * codes are just cleared.
     */
    public void processPendingAction(BaseIrisActivity activity) {
        if (pendingAction == 1001) {
            Logger2.debug("AutomaticUpgradeManager", "Process pending action after call end");
            UpgradeManager.getInstance().signOutForMandatoryUpdate(activity);
        } else if (pendingAction == 1002){
            Logger2.debug("AutomaticUpgradeManager", "Process pending action after call end");
            UpgradeManager.getInstance().showOptionalUpgrade(activity, false);
        }
        pendingAction = 1000;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    public void showMandatoryUpgradeDialog(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Logger2.debug("AutomaticUpgradeManager", "show mandatory upgrade dialog");
        // Passes null as the cancel label, so only the upgrade button is offered.
        dialog = Utils.showConfirmDialog(
                activity, activity.getString(R.string.update),
                activity.getString(R.string.mandatory_update_message),
                activity.getString(R.string.upgrade), null,
                (dialogInterface, which) -> onMandatoryUpdateClicked(dialogInterface, which));
    }


}
