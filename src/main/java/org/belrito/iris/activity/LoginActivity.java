/*
 * Drives the sign-in screen: onCreate applies branding, sets up the layout and registers a local
 * receiver for error broadcasts. Depending on the intent, it then starts either a normal sign-in
 * or a password-update path. A normal sign-in requests core permissions, reconfigures logging,
 * reads the stored credentials from PreferenceUtil, validates them and hands a LoginParams to the
 * app controller, with a Call911Manager that uses this activity as its EmergencyListener.
 * Emergency callbacks move the flow on: onUpdateRequested defers to onResume, while
 * onUpdateDeferred or an acknowledged verification either shows the confirmation dialog or runs
 * the post-login flow. Every cancel path ends in the controller's onLoginCancelled.
 */
package org.belrito.iris.activity;

import app.call.session.LoginManager;
import app.call.session.StateListener;
import app.theme.BrandingStyler;
import app.log.Logger2;
import app.xsi.service.ServerCredentials;
import app.analytics.AnalyticsTracker;
import app.contacts.PermissionManager;
import app.contacts.UserProfileManager;
import app.debug.LogManager;
import app.directory.HttpManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.EmergencyListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * LoginActivity signs the user in with the stored credentials, shows errors reported through
 * broadcasts and handles the emergency location confirmation during login.
 */

public class LoginActivity extends BaseIrisActivity implements View.OnClickListener, EmergencyListener {

    /**
     * Set in onCreate from the REFRESH_BRANDING extra, defaulting to Utils.isUcaasMode(), and
     * copied into LoginParams by startLogin, so it must be set before any sign-in starts.
     */
    private boolean refreshBranding = false;
    /**
     * Created only in startLogin after validation passes and null until then, which is why
     * endLoginFlow and refreshEmergencyLocation check it for null.
     */
    private Call911Manager emergencyCallManager;

    /**
     * Set by onUpdateRequested and cleared in onResume, so the login continues through
     * onUpdateDeferred once the activity is back in the foreground.
     */
    private boolean continueOnResume = false;
    Button cancelButton;

    /**
     * Receiver that will handle error returned from connections
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered through LocalBroadcastManager for the ucaas_error action
            // only, so it receives in-process broadcasts; the message comes from the
            // "error_message" extra.
            if (getString(R.string.ucaas_error).equals(intent.getAction())) {
                String errorMessage = intent.getStringExtra("error_message");

                // A single OK button with no listener, so dismissing the dialog does not move the
                // login flow on.
                Utils.showConfirmDialog(LoginActivity.this, getString(R.string.error), errorMessage, getString(R.string.ok), null, null);
            } else if ("org.belrito.iris.activity.LoginActivity.ACTION_CANCEL_LOGIN".equalsIgnoreCase(getIntent().getAction())) {
                ((IrisApp) getApplicationContext()).getAppController().onLoginCancelled(LoginActivity.this);
            }
        }
    };

    private void showConfirmationDialog() {
        // Both buttons are routed to onConfirmationResult, which decides by the button constant.
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> onConfirmationResult(dialog, which);

        Utils.showConfirmDialog(this, getString(R.string.confirmation_title),
                getString(R.string.confirmation_text), getString(R.string.accept), getString(R.string.decline), onClickListener);
    }

    /**
     * Processes the result of the confirmation dialog.
     *
     * @param dialog the dialog of the confirmation dialog
     * @param which  the button that was clicked
     */
    private void onConfirmationResult(DialogInterface dialog, int which) {
        // Accepting stores the one-time flag, so a non-recurring confirmation is skipped on later
        // logins; any other button, including decline, cancels the login.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PreferenceUtil.putUserBoolean("one_time_login_info_dialog", true);
            endLoginFlow();
        } else {
            onUpdateCancelled();
        }
    }

    /**
     * Updates the log configuration and starts the login.
     */
    private void resetConnectionAndLogin() {
        // Runs as the granted callback of requestCorePermissions in doNormalSignIn, so logging is
        // reconfigured and the login started only after that request succeeds.
        LogManager.getInstance().configureLogging();
        startLogin();
    }

    /**
     * Resumes the login flow once the location update was acknowledged.
     */
    private void onLocationUpdateAcknowledged(DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; acknowledging continues exactly like a
        // deferred update.
        onUpdateDeferred();
    }

    private void startLogin() {
        String userName = PreferenceUtil.getStringPref("uName", null);
        String password = PreferenceUtil.getPassword();

        // Yields -1 when no token type is stored; the value is passed unchanged into LoginParams.
        int tokenType = PreferenceUtil.getIntPref(
                "uTokenType", -1);

        String domain = PreferenceUtil
                .getStringPref("uServerAdd", null);

        String xsiPath = PreferenceUtil
                .getStringPref("uAction", null);

        // Both cached XSI config values are cleared before every attempt, so values from an
        // earlier login are not carried into this one.
        PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ROOT", null);
        PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ACTION_PATH", null);
        // On failure validateCredentials has already reported the error and finished the activity,
        // so nothing else happens here.
        if (validateCredentials(userName, password, domain)) {
            // A new manager is created on each successful validation, with this activity as both
            // context and emergency listener.
            emergencyCallManager = new Call911Manager(this, this, userName, password);
            // The constructor takes xsiPath before domain, unlike the order the values are read
            // above.
            LoginParams params = new LoginParams(userName, password, xsiPath, domain, tokenType, refreshBranding);
            ((IrisApp) getApplicationContext()).getAppController().performLogin(this, params);
        }
    }

    /**
     * Empty on purpose: the login screen sets up no toolbar.
     */
    @Override
    public void setupToolbar() {
    }

    /**
     * Shows SettingsAboutFragment through DeferredDialogManager under the fragment's TAG on
     * whatever activity is passed in.
     */
    public static void showSignInFragment(Activity activity) {
        SettingsAboutFragment df = new SettingsAboutFragment();
        DeferredDialogManager.forActivity(activity).showDialogWithTag(df, SettingsAboutFragment.TAG);
    }

    /**
     * Requests the recommended permissions, then signs in with the stored credentials.
     */
    private void doNormalSignIn() {
        // The login state is reset to 0 before permissions are requested.
        UserProfileManager.getInstance().setLoginState(0);
        Logger2.debug("LoginActivity", "LoginActivity doing normal SignIn");
        // As the first step, make sure we have all relevant permissions
        PermissionManager.requestCorePermissions(this, this::resetConnectionAndLogin, this::onUpdateCancelled);

    }

    /**
     * The post-login flow is started before the emergency call resources are released.
     */
    private void endLoginFlow() {
        ((IrisApp) getApplicationContext()).getAppController().runPostLoginFlow(this);
        if (emergencyCallManager != null) {
            emergencyCallManager.releaseEmergencyCall();
        }
    }

    /**
     * Checks username, password and domain in that order and reports only the first empty one; for
     * example an empty username and an empty domain give only user_name_missing. TextUtils.isEmpty
     * treats null and "" alike.
     */
    private boolean validateCredentials(String userName, String password,
                                        String domain) {
        String errorMessage;
        if (TextUtils.isEmpty(userName)) {
            errorMessage = this.getString(R.string.user_name_missing);
        } else if (TextUtils.isEmpty(password)) {
            errorMessage = this.getString(R.string.password_missing);
        } else if (TextUtils.isEmpty(domain)) {
            errorMessage = this.getString(R.string.host_name_missing);
        } else {
            errorMessage = null;
        }
        if (errorMessage != null) {
            Logger2.debug("LoginActivity", "Validation Error , Error Message:\t" + errorMessage);
            LoginManager.getInstance().showLoginFailed(errorMessage);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Checks if the confirmation dialog should be shown.
     *
     * @return true, if the dialog should be shown.
     */
    private boolean shouldShowConfirmationDialog() {
        // Without config details the method returns false, so the dialog is never shown.
        final ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
        // Enabled and recurring shows it on every login; enabled and not recurring shows it until
        // the user accepts once and the stored flag becomes true.
        return configBean != null &&
                configBean.isConfirmationDialogEnabled() &&
                (configBean.isConfirmationDialogRecurring() || !PreferenceUtil.getUserBoolean("one_time_login_info_dialog", false));
    }

    /**
     * Does nothing until a sign-in has created emergencyCallManager.
     */
    public void refreshEmergencyLocation() {
        if (emergencyCallManager != null) {
            // Lock the current orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            AnalyticsTracker.getInstance().trackScreen("Update 911 Location");

            emergencyCallManager.updateEmergencyLocation();
        }
    }

    /**
     * Takes one of three paths. In SCF mode it restarts login through LoginHelper and finishes.
     * For token type 2 it first fetches a token with the new password. Otherwise it dismisses
     * progress and signs in normally. The password argument is used only on the token path.
     */
    public void handlePasswordUpdate(String password) {

        if (Utils.isScfEnabled()) {
            LoginHelper.dismissProgress(this);
            LoginHelper.startLogin(this, true);
            finish();
        } else if (PreferenceUtil.getIntPref("uTokenType", -1) == 2) {
            // Fetch a new token with the new password before signing in again
            String username = PreferenceUtil.getStringPref("uName", "");

            // Only onProgress continues the sign-in, after saving the token and its expiry.
            // onReady and onClosed both set app_loggedout and show a failure, account-disabled and
            // wrong-credentials respectively.
            LoginManager.getInstance().login(username, password, new StateListener() {
                @Override
                public void onReady() {
                    PreferenceUtil.putBooleanPref("app_loggedout", true);
                    LoginManager.getInstance().showLoginFailed(getString(R.string.xsi_forced_signout_dialog_onaccountdisabled));
                }

                @Override
                public void onClosed() {
                    PreferenceUtil.putBooleanPref("app_loggedout", true);
                    LoginManager.getInstance().showLoginFailed(getString(R.string.login_failed_wrong_username_and_or_password));
                }

                @Override
                public void onProgress(String token, long tokenExpiration) {
                    PreferenceUtil.getInstance().saveTokenExpiration(token, tokenExpiration);
                    LoginHelper.dismissProgress(LoginActivity.this);
                    doNormalSignIn();
                }
            });
        } else {
            LoginHelper.dismissProgress(this);
            doNormalSignIn();
        }

    }

    @Override
    public void onUpdateRequested() {
        Logger2.debug("LoginActivity", "continueLoginOnResume");
        // Only records the request; the actual continuation happens in onResume.
        this.continueOnResume = true;
    }

    @Override
    public void getUiControls(View view) {
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        BrandingStyler.applyBrandingButtonView(this, cancelButton);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingIndicator);
        BrandingStyler.applyProgressBarBranding(this, progressBar);
        // On tablets the login view is capped at login_screen_max_width and centred horizontally,
        // using full height.
        if (getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.loginView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            baseLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onUpdateDeferred() {
        Logger2.debug("LoginActivity", "continue login");
        // Either ask for confirmation first or go straight to the post-login flow, as decided by
        // the server config and the stored one-time flag.
        if (shouldShowConfirmationDialog()) {
            showConfirmationDialog();
        } else {
            endLoginFlow();
        }
    }

    @Override
    public void onUpdateCancelled() {
        // Shares the controller's onLoginCancelled with the Cancel button and a declined
        // confirmation.
        Logger2.debug("LoginActivity", "cancel login");
        ((IrisApp) getApplicationContext()).getAppController().onLoginCancelled(this);
    }

    /**
     * Handles click events
     *
     * @param view view that is clicked
     */
    @Override
    public void onClick(View view) {
        int id = (view).getId();

        // Only the Cancel button is handled; clicks from any other view are ignored.
        if (id == R.id.cancel) {
            ((IrisApp) getApplicationContext()).getAppController().onLoginCancelled(this);
        }
    }

    /**
     * Applies branding, loads ```activity_login.xml``` and starts the login flow requested by the intent.
     *
     * @param saved Bundle
     */
    @Override
    protected void onCreate(Bundle saved) {
        // Passing 0 and 0 disables the transition animation for this activity.
        overridePendingTransition(0, 0);
        Logger2.verbose("LoginActivity", "LoginActivity onCreate");
        // The auto-login value is only logged here and not used further.
        Logger2.verbose("LoginActivity", "LoginActivity auto login" + getIntent().getBooleanExtra("AUTO_LOGIN", PreferenceUtil.getBooleanPref("autoLogin", false)));
        refreshBranding = getIntent().getBooleanExtra("REFRESH_BRANDING", Utils.isUcaasMode());
        // Branding failures are logged and swallowed, so layout setup still proceeds.
        try {
            Utils.loadDynamicBranding();
            DynamicBranding.applyBranding(getApplicationContext());
        } catch (Exception e) {
            Logger2.errorWithCause("LoginActivity", e.getMessage(), e);
        }
        // The findViewById calls below need the layout set first.
        super.initWithLayout(R.layout.activity_login, saved);
        ImageView logoView = (ImageView) findViewById(R.id.logo);
        try {
            DynamicBranding.showLogo(this, logoView, R.raw.logo);
        } catch (Exception e) {
            Logger2.errorWithCause("LoginActivity", e.getMessage(), e);
        }
        applyStatusBarColor(R.color.PrimaryBackground);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.ucaas_error));

        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, intentFilter);

        ((IrisApp) getApplication()).setUserLoggedIn(false);

        AnalyticsTracker.getInstance().trackScreen("Login");

        // Start a normal sign-in when the intent asks for it
        if ("DO_LOGIN".equals(getIntent().getAction())) {
            // The DO_LOGIN action takes precedence over the UPDATE_PASSWORD extra; with neither,
            // the screen is only shown.
            doNormalSignIn();
        } else if (getIntent() != null && getIntent().getBooleanExtra("UPDATE_PASSWORD", false)) {
            // The stored password is used as the new password.
            String password = PreferenceUtil.getPassword();
            handlePasswordUpdate(password);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (continueOnResume) {
            Logger2.debug("LoginActivity", "continue login on resume");
            // The flag is cleared before continuing, so later resumes do not repeat the
            // continuation.
            continueOnResume = false;
            onUpdateDeferred();
        }
    }

    @Override
    public void onVerificationSuccessful() {
        Logger2.debug("LoginActivity", "onVerificationSuccessful");
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> onLocationUpdateAcknowledged(dialog, which);

        // The dialog has no title; its OK button continues through onLocationUpdateAcknowledged.
        Utils.showConfirmDialog(this, null, getString(R.string.location_updated_successfully), getString(R.string.ok), null, onClickListener);
    }

    /**
     * Carries one login attempt's inputs to the app controller. It is built only by the private
     * constructor, and domain and xsiPath stay changeable through their setters.
     */
    public static class LoginParams {
        private String username;
        private String password;
        private String domain;
        private boolean refreshBranding;
        private String xsiPath;
        private int tokenType;

        public ServerCredentials toLoginConfig() {
            String url = domain.trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            // The final argument is always false for credentials built here.
            return new ServerCredentials(username, password, tokenType, url, xsiPath, false);
        }

        public String getDomain() {
            return domain;
        }

        public String getXsiPath() {
            return xsiPath;
        }

        public boolean shouldRefreshBranding() {
            return refreshBranding;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setXsiPath(String xsiPath) {
            this.xsiPath = xsiPath;
        }

        /**
         * Takes its arguments in the same order as the call in startLogin, xsiPath before domain.
         */
        private LoginParams(String username, String password, String xsiPath, String domain, int tokenType,
                            boolean refreshBranding) {
            this.username = username;
            this.password = password;
            this.domain = domain;
            this.refreshBranding = refreshBranding;
            this.xsiPath = xsiPath;
            this.tokenType = tokenType;
        }
    }
}
