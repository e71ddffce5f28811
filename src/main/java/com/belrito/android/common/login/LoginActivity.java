/*
 * Runs the sign-in screen. It switches between a server screen, a progress screen and a
 * credentials screen, chosen by the intent action and the stored login state. It then signs in in
 * one of three ways: with a user name and password (directly or through a background token login
 * in LoginManager), through an SSO identity provider opened in WebViewLoginActivity, or through a
 * portal URL. The server fragment's callback starts SsoFetchThread, which refills the shared
 * SsoIdpFilter.cachedSsoIdps list and then builds the credentials screen on the UI thread.
 * updateLoginButton rebinds the login button from the fields loginUrl, selectedSsoIdp and username
 * and from network state.
 */
package com.belrito.android.common.login;

import app.auth.crypto.SecureStorage;
import app.auth.token.ServerConfig;
import app.ui.dialog.ButtonDialog;
import app.ui.dialog.ResultAdapter;
import app.call.session.LoginManager;
import app.call.session.StateListener;
import app.theme.BrandingStyler;
import app.theme.LoginUtils;
import app.theme.SsoIdpFilter;
import app.log.Logger2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.ucaas.beta.R;

import com.belrito.android.common.view.TintableImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements the server fragment's listener so that choosing a server leads to onServerChanged and
 * the progress screen.
 */
public class LoginActivity extends AppCompatActivity
        implements LoginServerNumberFragment.ServerChangeListener {

    private static final String TAG = Logger2.ccTagFor(LoginActivity.class);

    /**
     * One receiver for the activity's lifetime; it is registered in onStart and unregistered in
     * onStop, and each connectivity broadcast re-evaluates the login button and offline banner.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private View progressView;
    private View serverView;
    private View credentialsView;
    private View offlineView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView ssoLabel;
    private TextView errorText;
    private CheckBox rememberCheckBox;
    /**
     * Tracks which of the three screens is current; every show* method updates it alongside the
     * view visibilities.
     */
    private ScreenController screenState;
    private BottomSheetDialog ssoDialog;
    /**
     * The IdP fetch started by showProgressScreen; the progress screen's cancel button cancels it
     * and drops the reference.
     */
    private SsoFetchThread loginThread;

    /**
     * Set only by the SCF action; while non-empty, updateLoginButton makes the button open the
     * portal in WebViewLoginActivity instead of signing in with credentials.
     */
    private String loginUrl;
    /**
     * Null means the plain credentials layout; a non-default IdP here puts updateLoginButton into
     * SSO mode.
     */
    private ServerConfig selectedSsoIdp;
    /**
     * A random 10-character placeholder put into the password field for a remembered login;
     * attemptLogin swaps it for the stored value if it is submitted unchanged, and it is cleared
     * when the password field is emptied.
     */
    private String generatedPassword;
    /**
     * The user name to prefill on the credentials screen; an empty string means start blank, and
     * null means nothing has been restored yet.
     */
    private String username;
    /**
     * Makes ACTION_LOGIN run its checks only once per activity instance, even if the same intent
     * is delivered again.
     */
    private boolean loginStarted;

    @Override
    protected void onCreate(Bundle bundle) {
        Logger2.info(TAG, "onCreate()#started this=" + toString());

        super.onCreate(bundle);

        LoginUtils.applyStatusBarColor(this, LoginManager.getInstance().getProvider().getStatusBarColor(this));

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
        // LoginManager reports secure mode.
        if (LoginManager.getInstance().isSecureMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_login);

        // When LoginManager's autofill flag is set, the whole view tree is excluded from autofill;
        // when it is clear, explicit hints are set at the end of onCreate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && LoginManager.getInstance().isAutofillEnabled()) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        LoginManager.getInstance().loadLogoImage(this, (ImageView) findViewById(R.id.icon), R.drawable.logo);

        serverView = findViewById(R.id.login_server);
        progressView = findViewById(R.id.progress_view);
        credentialsView = findViewById(R.id.login_layout);
        offlineView = findViewById(R.id.offline_layout);
        // Stays hidden until updateLoginButton finds no network connection.
        offlineView.setVisibility(View.GONE);
        usernameEdit = (EditText) credentialsView.findViewById(R.id.login_username);
        passwordEdit = (EditText) credentialsView.findViewById(R.id.login_password);
        loginButton = (Button) credentialsView.findViewById(R.id.login_button);
        errorText = (TextView) credentialsView.findViewById(R.id.login_error_text);
        rememberCheckBox = (CheckBox) credentialsView.findViewById(R.id.remember_login);
        rememberCheckBox.setTextColor(LoginManager.getInstance().getProvider().getTitleColor(this));
        BrandingStyler.applyCheckBoxBranding(this, rememberCheckBox);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A smallest width above 600dp counts as a tablet. For example, 720 gives free rotation
        // and a fixed-width card, while 411 locks portrait and uses full width. This needs the
        // view fields assigned first, because it sets their layout params.
        int screenWidth = getResources().getConfiguration().smallestScreenWidthDp;

        updateLayoutForScreenSize(screenWidth > 600);

        // Must exist before handleIntent, since every screen switch goes through it.
        screenState = new ScreenController(this, findViewById(R.id.status_view));

        // UCaaS: back to the access code (LoginManager.editLoginConfiguration)
        TextView editAccessCode = (TextView) findViewById(R.id.edit_access_code);
        // Shown only in UCaaS mode; tapping it hands control to
        // LoginManager.editLoginConfiguration.
        editAccessCode.setText(LoginManager.getInstance().getEditAccessCodeText());
        editAccessCode.setVisibility(LoginManager.getInstance().isUcaasMode() ? View.VISIBLE : View.GONE);
        editAccessCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().editLoginConfiguration(LoginActivity.this);
            }
        });

        ssoLabel = (TextView) credentialsView.findViewById(R.id.sso_idp);
        ssoLabel.setBackground(BrandingStyler.createButtonDrawable(this));

        // Routes the launch intent to a screen. clearSessionState runs afterwards, so whatever
        // handleIntent reads from the session is read before it is cleared.
        handleIntent();

        LoginManager.getInstance().clearSessionState();

        // The counterpart of the exclusion above: explicit username and password hints are set
        // only when the autofill flag is clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !LoginManager.getInstance().isAutofillEnabled()) {
            usernameEdit.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            passwordEdit.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent reads getIntent(), so the new intent must replace the old one first, or the
        // previous action would be handled again.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Dispatches on the intent action; an unknown or null action leaves the screen unchanged.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN".equals(action)) {
            // If checkLoginRequirements returns true, it has already shown the server screen. If
            // it returns false, the login info is known, and the progress screen starts the IdP
            // fetch directly, with no server change.
            if (!loginStarted) {
                loginStarted = true;
                restoreUsername();
                if (!checkLoginRequirements()) {
                    showProgressScreen(false);
                }
            }

        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SCF_LOGIN".equals(action)) {

            // The SCF URL extra must be present, because endsWith is called on it directly.
            String scfUrl = getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_URL");
            String spCode = getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SCF_CODE");

            // A trailing slash is added only if missing, so a URL ending in "/x" or "/x/" both
            // lead to "/x/activationportal". The query values are percent-encoded by Uri.Builder.
            String portalUrl = scfUrl.endsWith("/") ? scfUrl : scfUrl + "/";
            Uri.Builder builder = Uri.parse(portalUrl + "activationportal").buildUpon();
            builder.appendQueryParameter("spcode", spCode);
            builder.appendQueryParameter("callback", "wxteams://");
            // Optional client key; the portal is opened without it if the key is unavailable
            try {
                // The client key is the base64 form of the "initial" public key from
                // SecureStorage; any failure to get it is only logged.
                builder.appendQueryParameter("clientkey", SecureStorage.base64Encode(
                        SecureStorage.getPublicKey2(getApplicationContext(), "initial").getEncoded()));
            } catch (Exception e) {
                Logger2.debug(TAG, "scflogin::isKeyUsed: false");
            }
            // Setting loginUrl switches updateLoginButton, called from showScfScreen, into portal
            // mode.
            loginUrl = builder.toString();

            showScfScreen();

            boolean autoLogin = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_AUTO_LOGIN", false);
            // open the portal right away if auto login is requested
            if (autoLogin) {
                // Fires the click listener that showScfScreen just bound, which opens the portal
                // through openWebLogin.
                loginButton.performClick();
            }
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN".equals(action)) {
            // The extra must match the flag that startSsoLogin stored from launchSsoBrowser's key
            // use; on a mismatch, sign-in is refused and the error dialog is shown.
            boolean flag = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", false);
            if (LoginManager.getInstance().isTokenEncrypted() == flag) {
                // The stored flag is reset before signIn, so a later SSO result is checked against
                // a fresh startSsoLogin.
                LoginManager.getInstance().setTokenEncrypted(false);
                UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO");
                if (userInfo != null) {
                    signIn(userInfo);
                } else {
                    showSsoLoginFailed(getString(R.string.alert_login_message_failed));
                }
            } else {
                showSsoLoginFailed(getString(R.string.alert_login_message_failed));
            }
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED".equals(action)) {
            showSsoLoginFailed(getString(R.string.alert_login_message_failed));
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO".equals(action)) {
            // Replaces the shared IdP list with the one sent by the editor; showCredentialsScreen
            // then reads this list to pick the layout.
            SsoIdpFilter.cachedSsoIdps = (ArrayList<ServerConfig>) getIntent().getSerializableExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST");
            // clear the user name if the server changed
            boolean flag = getIntent().getBooleanExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", false);
            // A null user name is turned into an empty string so that the credentials screen
            // starts blank rather than from unset state.
            if (flag || username == null) {
                username = "";
            }
            showCredentialsScreen();
        } else if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED".equals(action)) {
            // The user name is restored from storage first, so the credentials screen shown by
            // onLoginFailed2 is prefilled according to the stored token type.
            restoreUsername();
            String errorMsg = getIntent().getStringExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE");
            onLoginFailed2(errorMsg);
        }
    }

    /**
     * Returns false when login can go ahead without choosing a server, and true after it has shown
     * the server screen. The first part requires either no network or a non-empty access token.
     * The second part requires one of three things: a single non-SSO login; a stored user name
     * with a known login URL; or a stored user name with exactly one login entry, which is SSO.
     * For example, offline with a stored name whose URL is known returns false, while online with
     * an empty access token shows the server screen.
     */
    private boolean checkLoginRequirements() {
        String username = LoginManager.getInstance().getStoredUsernameValue();
        boolean hasUserName = !TextUtils.isEmpty(username);
        boolean hasNoNetworkAccess = !LoginManager.getInstance().hasNetworkAccess();
        boolean isValidToken = true;
        if (TextUtils.isEmpty(LoginManager.getInstance().getAccessToken())) {
            isValidToken = false;
        }
        if ((hasNoNetworkAccess || isValidToken)
                        && (LoginUtils.hasSingleNonSsoLogin()
                        // Login info is already known for a stored user name with a known login url
                        || (hasUserName && LoginUtils.isKnownLoginUrl(username))
                        // or for a stored user name with a single sso-only login entry
                        || (hasUserName && LoginUtils.getLoginInfos().size() == 1 && LoginUtils.getLoginInfos().get(0).isSso()))) {
            // With a single non-SSO login, its XSI URL, actions path and domain are copied into
            // LoginManager before the IdP fetch.
            if (LoginUtils.hasSingleNonSsoLogin()) {
                LoginInfo loginInfo = LoginUtils.getLoginInfos().get(0);
                LoginManager.getInstance().setXsiUrlValue(loginInfo.getXsiUrl());
                LoginManager.getInstance().setActionsPath(loginInfo.getActionsPath());
                LoginManager.getInstance().setXsiDomain(loginInfo.getXsiDomain());
            }
            return false;
        } else {
            showServerScreen();
        }
        return true;
    }

    private void completeSignIn(UserInfo userInfo) {
        // The token type is stored before loginWithUserInfo, and finish closes the login screen
        // once the session has been handed off.
        LoginManager.getInstance().setTokenType(userInfo.getTokenType());

        LoginManager.getInstance().loginWithUserInfo(userInfo, this);
        finish();
    }

    private void showCredentialsLayout() {
        // Clearing the selected IdP is what makes updateLoginButton choose credential mode, unless
        // a portal URL is set.
        selectedSsoIdp = null;
        View ssoLoginContainer = credentialsView.findViewById(R.id.login_sso_container);
        View loginContainer = credentialsView.findViewById(R.id.login_container);
        ssoLoginContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
        updateLoginButton();
    }

    /**
     * Attempt to login to the server
     */
    private void attemptLogin(EditText mUsernameView, EditText mPasswordView) {
        String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Returns silently; in credential mode, updateLoginButton already keeps the button
        // disabled while either field is empty.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }

        if (!username.contains("@")) {
            String loginEmail = LoginManager.getInstance().getLoginEmailValue();
            if (!TextUtils.isEmpty(loginEmail)) {
                username = username + "@" + loginEmail;
            }
        }

        // Rejects names longer than 161 characters and names containing "*", "/", "\" or more than
        // one "@". For example, in "a@b@c" the first "@" is at index 1 and the last at index 3, so
        // it is rejected with a toast.
        if (username.length() > 161 ||
                username.contains("*") ||
                (!TextUtils.isEmpty(username) && (username.indexOf('@') != username.lastIndexOf('@'))) ||
                username.contains("/") ||
                username.contains("\\")) {
            Toast.makeText(this, R.string.login_username_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        int tokenType = LoginManager.getInstance().getStoredTokenType();

        // If the generated password is still in place for the stored user,
        // sign in with the stored value instead; otherwise drop the old session
        if (matchesStoredCredentials(username, password)) {
            String storedPassword = LoginManager.getInstance().getLoginUrlValue();
            if (!TextUtils.isEmpty(storedPassword)) {
                password = storedPassword;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !LoginManager.getInstance().isAutofillEnabled()) {
                    AutofillManager autofillManager = getSystemService(AutofillManager.class);
                    if (autofillManager != null) {
                        // Cancels the current autofill session before signing in with the
                        // substituted value, but only when the autofill flag is clear.
                        autofillManager.cancel(); // disable autocomplete
                    }
                }
            }
        } else {
            LoginManager.getInstance().logoutSession();
        }

        signIn(new UserInfo(username, password, tokenType));
    }

    private boolean matchesStoredCredentials(String username, String password) {
        // Compared case-insensitively. When no placeholder was generated, equalsIgnoreCase(null)
        // is false, so a typed password never matches.
        return password.equalsIgnoreCase(generatedPassword)
                && LoginManager.getInstance().isSsoRequired()
                && username.equalsIgnoreCase(LoginManager.getInstance().getUserName());
    }

    private void onLoginFailed2(final String errorMsg) {
        // This can be called from LoginManager's background callbacks, so the view work is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "onLoginFailed()#started");

                showCredentialsScreen();

                // The inline error appears only for a non-empty message; otherwise the credentials
                // screen comes back without one.
                if (!TextUtils.isEmpty(errorMsg)) {
                    errorText.setText(errorMsg);
                    errorText.setVisibility(View.VISIBLE);
                }

                Logger2.info(TAG, "onLoginFailed()#finished");
            }
        });
    }

    private void showSsoLoginFailed(final String errorMsg) {
        // Like onLoginFailed2, but reports the error in a modal dialog instead of the inline error
        // text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "onSsoLoginFailed()#started");

                showCredentialsScreen();

                if (!TextUtils.isEmpty(errorMsg)) {
                    ButtonDialog.Builder builder = new ButtonDialog.Builder(LoginActivity.this);
                    builder.setTitle(R.string.alert_failed_message_title);
                    builder.setMessage(errorMsg);
                    builder.setPositiveButton(R.string.ok_button, null);
                    builder.create().show();
                }

                Logger2.info(TAG, "onSsoLoginFailed()#finished");
            }
        });
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLoginButton();
        }
    }

    /**
     * The default IdP falls back to the user name and password layout. Any other IdP hides that
     * layout, shows the SSO container with its own title and makes the button start SSO. Stored
     * credentials are cleared on every selection.
     */
    final void selectSsoIdp(@NonNull final ServerConfig ssoIdp) {
        selectedSsoIdp = ssoIdp;

        String ssoIdpLabel = SsoIdpFilter.getSsoIdpLabel(this, ssoIdp);

        if (SsoIdpFilter.isDefaultSsoIdp(this, ssoIdp)) {
            showCredentialsLayout();
        } else {
            View ssoLoginContainer = credentialsView.findViewById(R.id.login_sso_container);
            View loginContainer = credentialsView.findViewById(R.id.login_container);
            ssoLoginContainer.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.GONE);
            updateLoginButton();

            String title;
            // If formatting the title with the login label and the IdP label throws, the
            // unformatted title string is used instead.
            try {
                title = getString(R.string.sso_idp_title_app_name, getString(R.string.login), ssoIdpLabel);
            } catch (Exception ex) {
                title = getString(R.string.sso_idp_title_app_name);
            }
            TextView titleView = ssoLoginContainer.findViewById(R.id.sso_login_title);
            titleView.setText(title);
        }

        ssoLabel.setText(ssoIdpLabel);
        LoginManager.getInstance().clearCredentials();
    }

    /**
     * All three screens are hidden before the login starts. The user name is kept so that a
     * failure callback can prefill it, and the remember choice is stored before the request.
     */
    private void signIn(final UserInfo userInfo) {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.GONE);
        screenState.showScreen(ScreenController.Screen.OTHER_SCREEN);
        username = userInfo.getUsername();

        LoginManager.getInstance().setRememberLoginValue(rememberCheckBox.isChecked());

        // Token type 2 and token type 1 (session token) go through loginInBackground. Any other
        // type, such as 0 or -1, completes straight away with expiration -1.
        boolean xtokenLogin = (userInfo.getTokenType() == 2);
        boolean sessionTokenLogin = (userInfo.getTokenType() == 1);
        // check XTOKEN or SessionToken
        if (xtokenLogin || sessionTokenLogin) {
            LoginManager.getInstance().loginInBackground(userInfo.getUsername(), userInfo.getPassword(), sessionTokenLogin,
                new StateListener() {
                    @Override
                    public void onReady() {
                        // Both the ready and closed callbacks go through onLoginFailed2, which
                        // switches to the UI thread, and show the failover or login-failed message
                        // respectively.
                        onLoginFailed2(getString(R.string.alert_failover_mode_message));
                    }

                    @Override
                    public void onClosed() {
                        onLoginFailed2(getString(R.string.error_msg_login_failed));
                    }

                    @Override
                    public void onProgress(String idToken, long exp) {
                        // The id token and its expiry come from the callback. Session-token logins
                        // also copy LoginManager's session token into the access token before
                        // completing.
                        userInfo.setTokenExpiration(exp);
                        userInfo.setToken(idToken);
                        if (sessionTokenLogin) {
                            String sessionToken = LoginManager.getInstance().getSessionToken();
                            userInfo.setAccessToken(sessionToken);
                        }
                        completeSignIn(userInfo);
                    }
                });
        } else {
            userInfo.setTokenExpiration(-1);
            completeSignIn(userInfo);
        }
    }

    private void openWebLogin() {
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", loginUrl);
        // The "wxteams" scheme matches the callback parameter built into the portal URL in
        // handleIntent.
        intent.putExtra("extra_login_scheme", "wxteams");
        startActivity(intent);
    }


    final void startSsoLogin(ServerConfig ssoIdp) {
        LoginManager.getInstance().setSsoIdpName(ssoIdp.getName());
        // Stores the IdP name and whether a public key went into the URL; ACTION_SSO_LOGIN later
        // compares that flag with the one in its intent.
        boolean isKeyUsed = launchSsoBrowser(this, ssoIdp, "irissso");
        LoginManager.getInstance().setTokenEncrypted(isKeyUsed);
    }

    private void restoreUsername() {
        int tokenType = LoginManager.getInstance().getStoredTokenType();
        // Only stored token types -1 and 2 keep the stored user name; any other type starts the
        // credentials screen blank.
        if (tokenType == -1 || tokenType == 2) {
            username = LoginManager.getInstance().getUserName();
        } else {
            username = "";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Exceptions are ignored here and in onStop. For example, unregistering a receiver whose
        // registration failed throws IllegalArgumentException, which must not crash onStop.
        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    protected void onStop() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            // Do nothing
        }

        super.onStop();
    }

    private void updateLayoutForScreenSize(boolean tablet) {
        Context context = getApplicationContext();
        Resources res = context.getResources();

        // Both cases use the small horizontal margin; only the main cards get the margins, while
        // the status view's params stay centred without margins.
        int smallHorizontalPadding =
                res.getDimensionPixelSize(R.dimen.login_horizontal_padding_small);

        LinearLayout.LayoutParams layoutParams;
        LinearLayout.LayoutParams loadingLayoutParams;

        if (tablet) {
            // Tablets may rotate freely and use a fixed desired card width, while phones are
            // locked to portrait with full-width cards.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_container_desired_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            loadingLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_container_desired_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            loadingLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.setMarginStart(smallHorizontalPadding);
        layoutParams.setMarginEnd(smallHorizontalPadding);
        layoutParams.gravity = Gravity.CENTER;
        loadingLayoutParams.gravity = Gravity.CENTER;

        serverView.findViewById(R.id.login_server_card).setLayoutParams(layoutParams);
        credentialsView.findViewById(R.id.credentials_view).setLayoutParams(layoutParams);
        credentialsView.findViewById(R.id.login_sso_container).setLayoutParams(layoutParams);
        progressView.findViewById(R.id.login_progress).setLayoutParams(layoutParams);
        findViewById(R.id.status_view).setLayoutParams(loadingLayoutParams);

    }

    /**
     * Builds the credentials screen from the current state: branding, prefilled user name,
     * placeholder password, remember checkbox, text watchers, forgot-password link and IdP
     * selection. It ends by consuming any pending alert type.
     */
    private void showCredentialsScreen() {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.VISIBLE);
        screenState.showScreen(ScreenController.Screen.CREDENTIALS_SCREEN);

        BrandingStyler.applyEditTextBranding2(usernameEdit);
        BrandingStyler.applyTextInputLayoutBranding(this,
                (TextInputLayout) credentialsView.findViewById(R.id.username_text_input));

        BrandingStyler.applyEditTextBranding2(passwordEdit);
        BrandingStyler.applyAltButtonBranding(this, loginButton);
        errorText.setTextColor(LoginManager.getInstance().getProvider().getErrorColor(this));

        View ssoLoginButton = credentialsView.findViewById(R.id.login_sso);
        int textSecondaryColor = LoginManager.getInstance().getProvider().getSecondaryTextColor(this);
        TextView ssoLoginTextView = ssoLoginButton.findViewById(R.id.sso_login_button_title);
        ssoLoginTextView.setTextColor(textSecondaryColor);

        int iconPrimaryColor = LoginManager.getInstance().getProvider().getIconColor(this);
        TintableImageView ssoLoginImageView = (TintableImageView) ssoLoginButton.findViewById(R.id.sso_login_button_icon);
        ssoLoginImageView.setSingleColorFilter(iconPrimaryColor);
        // The SSO button opens the bottom-sheet list of cached IdPs.
        ssoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSsoListDialog();
            }
        });

        final TextInputLayout passwordTextInput =
                (TextInputLayout) credentialsView.findViewById(R.id.password_text_input);
        BrandingStyler.applyTextInputLayoutBranding(this, passwordTextInput);

        // Works on a local copy; the field keeps its value, and the placeholder check below reads
        // the field itself.
        String username = this.username;
        LoginManager loginManager = LoginManager.getInstance();
        if (TextUtils.isEmpty(username) && loginManager.hasNetworkAccess()) {
            // Prefill with the stored id if it has a domain part
            String storedId = loginManager.getAccessToken();
            int idx = storedId.indexOf('@');
            if (idx > 0 && storedId.length() > idx + 1
                    && storedId.substring(idx + 1).contains(".")) {
                username = storedId;
            }
        } else {
            // Strip the default domain from the stored user name
            String loginEmail = loginManager.getLoginEmailValue();
            if (!TextUtils.isEmpty(loginEmail) && !TextUtils.isEmpty(username)
                    && username.contains(loginEmail)) {
                username = username.replace("@" + loginEmail, "");
            }
        }
        usernameEdit.setText(username);
        // A single IdP means none are cached, or the only one cached is the default; only then can
        // the remember checkbox appear.
        boolean hasSingleIdP = SsoIdpFilter.cachedSsoIdps.isEmpty() ||
                (SsoIdpFilter.cachedSsoIdps.size() == 1 && SsoIdpFilter.isDefaultSsoIdp(
                        this, SsoIdpFilter.cachedSsoIdps.get(0)));
        boolean hasAutoLogin = loginManager.isAutoLogin() && hasSingleIdP;
        rememberCheckBox.setVisibility(hasAutoLogin ? View.VISIBLE : View.GONE);

        // Fill in a generated placeholder password so a remembered login can be reused
        if (LoginManager.getInstance().isAutoLogin()
                && (!TextUtils.isEmpty(this.username)
                && !TextUtils.isEmpty(LoginManager.getInstance().getLoginUrlValue())
                && LoginManager.getInstance().isSsoRequired()
                && !LoginManager.getInstance().hasAlertType()
                && hasSingleIdP)) {
            generatedPassword = UUID.randomUUID().toString().replaceAll("-", "");
            int endIdx = Math.min(generatedPassword.length(), 10);
            generatedPassword = generatedPassword.substring(0, endIdx);

            passwordEdit.setText(generatedPassword);
        } else {
            passwordEdit.setText("");
        }
        // The checkbox starts checked only when it is shown and SSO is required.
        rememberCheckBox.setChecked(hasAutoLogin && LoginManager.getInstance().isSsoRequired());

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reset the autofill service when the user name is cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !LoginManager.getInstance().isAutofillEnabled()
                        && TextUtils.isEmpty(editable.toString())) {
                    AutofillManager autofillManager = getSystemService(AutofillManager.class);
                    if (autofillManager != null) {
                        autofillManager.cancel(); // disable autocomplete
                    }
                }

                // Editing the user name clears the password (including a placeholder), the error
                // text and the remember choice, so stored credentials are not reused for a
                // different name.
                passwordEdit.setText("");
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                rememberCheckBox.setChecked(false);
            }
        });
        usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        passwordEdit.setTypeface(usernameEdit.getTypeface());
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The password watcher re-evaluates the login button. Emptying the field drops the
                // placeholder so it can no longer match. The visibility toggle is offered only for
                // a typed password, never for the placeholder.
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                updateLoginButton();
                if (TextUtils.isEmpty(editable.toString())) {
                    generatedPassword = null;
                    passwordTextInput.setPasswordVisibilityToggleEnabled(false);
                } else {
                    passwordTextInput.setPasswordVisibilityToggleEnabled(TextUtils.isEmpty(generatedPassword));
                }
            }
        });

        // The toggle starts disabled. The button state is computed once here, because the field
        // values were just set.
        passwordTextInput.setPasswordVisibilityToggleEnabled(false);
        updateLoginButton();

        // Optional forgot password link; %(BWUserID) in the url is replaced with the typed user name
        final String webUrl = getString(R.string.target_forgot_password_url);
        if (!TextUtils.isEmpty(webUrl)) {
            String webLabel = getString(R.string.label_forgot_password);
            if (TextUtils.isEmpty(webLabel)) {
                webLabel = webUrl;
            }

            TextView webLink = (TextView) credentialsView.findViewById(R.id.forgot_password_link);
            final int linkColor = LoginManager.getInstance().getProvider().getLinkColor(this);
            webLink.setTextColor(linkColor);
            webLink.setLinkTextColor(linkColor);
            webLink.setVisibility(View.VISIBLE);
            webLink.setText(webLabel);
            webLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String lang;
                    // The UI language comes from the first configured locale on API 24 and later,
                    // falling back to "en" for an empty list, and from the legacy locale field
                    // below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LocaleList locales = getResources().getConfiguration().getLocales();
                        if (locales.size() > 0) {
                            lang = locales.get(0).getLanguage();
                        } else {
                            lang = "en";
                        }
                    } else {
                        lang = getResources().getConfiguration().locale.getLanguage();
                    }
                    String username = usernameEdit.getText().toString();

                    StringBuilder url = new StringBuilder();
                    if (webUrl.toLowerCase().contains("bwid=")) {
                        if (TextUtils.isEmpty(username)) {
                            url.append(webUrl.replaceAll("((?i)bwid=%\\(BWUserID\\))", ""));
                        } else {
                            url.append(webUrl.replaceAll("%(\\((?i)BWUserID\\))", username));
                            url.append("&");
                        }
                        url.append("lang=" + lang);
                    } else {
                        url.append(webUrl.replaceAll("%(\\((?i)BWUserID\\))", username));
                        url.append("?lang=" + lang);
                    }
                    Uri webPage = Uri.parse(url.toString().replaceAll("/\\?", "?"));
                    Logger2.debug(TAG, "[WEB_URL] " + webPage.toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                    try {
                        // A missing browser or another failure to start the view intent is only
                        // logged.
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger2.errorWithCause(TAG, "", e);
                    }
                }
            });
        }

        // With no IdPs, the SSO button is hidden and credentials are used. With one IdP the button
        // is hidden; with several it is shown. In both of those cases the first cached IdP is
        // selected.
        if (SsoIdpFilter.cachedSsoIdps.isEmpty()) {
            ssoLoginButton.setVisibility(View.GONE);
            // If there are no sso domains show the credentials layout
            showCredentialsLayout();
        } else {
            if (SsoIdpFilter.cachedSsoIdps.size() == 1) {
                ssoLoginButton.setVisibility(View.GONE);
            } else {
                ssoLoginButton.setVisibility(View.VISIBLE);
            }
            selectSsoIdp(SsoIdpFilter.cachedSsoIdps.get(0));
        }

        // Each alert type is reset to -1 before it is acted on, so a status message or redirect
        // happens only once per alert.
        LoginManager.getInstance().trackLoginPrompted();
        if (LoginManager.getInstance().isAlertTypeOne()) {
            LoginManager.getInstance().setAlertType(-1);
            showStatusMessage(R.string.alert_login_message_error);
        } else if (LoginManager.getInstance().isAlertTypeTwo()) {
            LoginManager.getInstance().setAlertType(-1);
            showStatusMessage(R.string.alert_failover_mode_message);
        } else if (LoginManager.getInstance().isAlertTypeThree()) {
            LoginManager.getInstance().setAlertType(-1);
            LoginManager.getInstance().navigateToLogin(this);
        }
    }

    private void showProgressScreen(final boolean serverChange) {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        credentialsView.setVisibility(View.GONE);
        screenState.showScreen(ScreenController.Screen.OTHER_SCREEN);

        BrandingStyler.applyProgressBarBranding(this,
                (ProgressBar) progressView.findViewById(R.id.login_progress_bar));

        Button cancelButton = (Button) progressView.findViewById(R.id.login_cancel_button);
        BrandingStyler.applyBrandingButtonView(this, cancelButton);

        boolean hasNetworkAccess = LoginManager.getInstance().hasNetworkAccess();
        // The cancel button is hidden only for a single non-SSO login while offline; otherwise it
        // stops the fetch and goes back to the server screen.
        if (LoginUtils.hasSingleNonSsoLogin() && !hasNetworkAccess) {
            // No cancel button for a single non-sso login setup
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kill the in-progress fetch if it's still going
                    if (loginThread != null) {
                        loginThread.cancel();
                        loginThread = null;
                    }
                    showServerScreen();
                }
            });
        }
        // Start fetching sso IdPs on background, once completed, show the credentials screen
        loginThread = new SsoFetchThread(this, SsoIdpFilter.cachedSsoIdps, serverChange);
        loginThread.start();
    }

    public boolean launchSsoBrowser(Context context, ServerConfig ssoIdp, String scheme) {
        boolean isKeyUsed;
        String publicKeyBase64 = null;
        try {
            publicKeyBase64 = SecureStorage.base64Encode(SecureStorage.getPublicKey2(context, "initial").getEncoded());
            isKeyUsed = true;
        } catch (Exception e) {
            Logger2.debug(TAG, "launchSsoBrowserScreen::isKeyUsed: false");
            isKeyUsed = false;
        }

        StringBuilder builder = new StringBuilder(ssoIdp.getUrl());
        builder.append("?");
        builder.append("url=").append(scheme).append("%3A%2F%2FauthCallback");

        // if public key is available, pass it on to the IdP
        if (!TextUtils.isEmpty(publicKeyBase64)) {
            builder.append("&").append("key=").append(publicKeyBase64);
        }

        String url = builder.toString();
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", url);
        intent.putExtra("extra_login_scheme", scheme);
        startActivity(intent);
        return isKeyUsed;
    }

    /**
     * Fetches the IdP list off the UI thread. The cancel flag is checked only after the fetch
     * returns, so a cancelled run still leaves the shared list cleared but unfilled.
     */
    private class SsoFetchThread extends Thread {
        private boolean cancelled;
        private Activity activity;
        private ArrayList<ServerConfig> ssoIdps;
        private final boolean serverChange;

        SsoFetchThread(@NonNull Activity activity,
                       @NonNull ArrayList<ServerConfig> ssoIdps, boolean serverChange) {
            super("getSsoThread");
            this.activity = activity;
            this.ssoIdps = ssoIdps;
            this.serverChange = serverChange;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // clear old sign-in IDPs
            ssoIdps.clear();

            ArrayList<ServerConfig> allEntries = LoginUtils.fetchSsoIdps(activity);
            if (cancelled) {
                return;
            }
            ssoIdps.addAll(SsoIdpFilter.filterSupportedSsoIdps(activity, allEntries));
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A server change or an unset name blanks the user name before the credentials
                    // screen is built.
                    if (serverChange || username == null) {
                        username = "";
                    }
                    showCredentialsScreen();
                }
            });
        }
    }

    /**
     * Reuses the SSO container to present the portal and hides the IdP picker; loginUrl is already
     * set, so updateLoginButton binds the portal action.
     */
    private void showScfScreen() {
        credentialsView.setVisibility(View.VISIBLE);
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        View ssoLoginContainer = credentialsView.findViewById(R.id.login_sso_container);
        View loginContainer = credentialsView.findViewById(R.id.login_container);
        View ssoLoginButton = credentialsView.findViewById(R.id.login_sso);
        ssoLoginContainer.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
        ssoLoginButton.setVisibility(View.GONE);
        updateLoginButton();

        String title = getString(R.string.scf_title_app_name);
        TextView titleView = ssoLoginContainer.findViewById(R.id.sso_login_title);
        titleView.setText(title);

        // A type-three alert is consumed here as on the credentials screen, redirecting through
        // LoginManager.navigateToLogin.
        if (LoginManager.getInstance().isAlertTypeThree()) {
            LoginManager.getInstance().setAlertType(-1);
            LoginManager.getInstance().navigateToLogin(this);
        }
    }

    private void showSsoListDialog() {
        // With no cached IdPs there is nothing to pick, so no sheet is shown.
        if (SsoIdpFilter.cachedSsoIdps.isEmpty()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.sso_bottom_sheet_dialog, null);

        TextView text = (TextView) view.findViewById(R.id.db_title);
        BrandingStyler.applyViewBackgroundBranding(this, text);
        text.setTextColor(LoginManager.getInstance().getProvider().getTitleColor(this));
        text.setText(R.string.label_select_other_account);

        ListView listView = view.findViewById(R.id.db_list);
        final ResultAdapter adapter = new ResultAdapter(this, SsoIdpFilter.cachedSsoIdps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting an item applies it as the chosen IdP and dismisses the sheet;
                // ssoDialog is assigned before show, so the field is set when an item is clicked.
                ServerConfig item = adapter.getItem(i);
                selectSsoIdp(item);
                ssoDialog.dismiss();
            }
        });

        ssoDialog = new BottomSheetDialog(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        ssoDialog.setContentView(view, lp);

        ssoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                // Once shown, the sheet is forced fully expanded so the whole list is visible
                // without dragging.
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        ssoDialog.show();
    }

    /**
     * For stored token type 1, looks up the cached IdP whose name equals the stored callback URL
     * value, ignoring case, and passes it (or null) to StatusMessageTask. Nothing is posted while
     * the activity is finishing.
     */
    private void showStatusMessage(final int resId) {
        ServerConfig ssoIdp = null;
        int tokenType = LoginManager.getInstance().getStoredTokenType();
        if (tokenType == 1) {
            String callbackUrl = LoginManager.getInstance().getCallbackUrlValue();
            for (ServerConfig idp : SsoIdpFilter.cachedSsoIdps) {
                if (callbackUrl.equalsIgnoreCase(idp.getName())) {
                    ssoIdp = idp;
                    break;
                }
            }
        }

        if (!LoginActivity.this.isFinishing()) {
            LoginActivity.this.runOnUiThread(new StatusMessageTask(this, ssoIdp, resId));
        }
    }

    private void showServerScreen() {
        serverView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.GONE);
        screenState.showScreen(ScreenController.Screen.SERVER_SCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // When LoginManager is configured, the activity is recreated; the layout is still updated
        // for the new smallest width on the current instance.
        if (LoginManager.getInstance().isConfigured()) {
            recreate();
        }

        int screenWidth = config.smallestScreenWidthDp;
        updateLayoutForScreenSize(screenWidth > 600);
    }

    @Override
    public void onServerChanged(boolean serverChange) {
        showProgressScreen(serverChange);
    }

    /**
     * Rebinds the login button each time it is called. A non-empty loginUrl takes precedence and
     * opens the portal; next, a non-default selected IdP starts SSO; otherwise the button runs
     * attemptLogin and hides the keyboard.
     */
    private void updateLoginButton() {
        boolean ssoMode = selectedSsoIdp != null && !SsoIdpFilter.isDefaultSsoIdp(this, selectedSsoIdp);

        if (!TextUtils.isEmpty(loginUrl)) {
            BrandingStyler.applyAltButtonBranding(this, loginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebLogin();
                }
            });
            loginButton.setText(R.string.login);
        } else if (ssoMode) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger2.debug(TAG, "ssoIdp selected - " + selectedSsoIdp.getName());
                    startSsoLogin(selectedSsoIdp);
                }
            });
            loginButton.setText(R.string.login);
        } else {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin(usernameEdit, passwordEdit);
                    LoginUtils.hideKeyboard(LoginActivity.this, loginButton);
                }
            });
            loginButton.setText(R.string.signin_button);
        }

        // Offline, the banner is shown and the button is disabled in every mode. Online, portal
        // and SSO modes are always enabled, while credential mode needs both a trimmed user name
        // and a password.
        if (LoginUtils.isNetworkConnected(this)) {
            offlineView.setVisibility(View.GONE);
            if (ssoMode || !TextUtils.isEmpty(loginUrl)) {
                loginButton.setEnabled(true);
            } else {
                final String username = usernameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(passwordEdit.getText().toString()) || TextUtils.isEmpty(username)) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }
        } else {
            offlineView.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);
        }
    }
}
