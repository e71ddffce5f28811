/*
 * Implements the session callbacks that the sign-in screen calls through LoginManager, mostly with
 * fixed answers: empty strings, false, -1 or no-ops. Two pieces of state matter to the tests.
 * setXsiUrlValue stores the server address, which getServerAddress and getStoredUsernameValue then
 * return. loginWithUserInfo appends each handed-over Credentials to signIns in call order.
 * getContext returns the context given to the constructor.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

import app.call.session.AuthTokenParams;
import app.call.session.Credentials;
import app.call.session.SessionCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's session store as the sign-in screen reaches it through LoginManager (in the app: the session callbacks
 * of org.belrito.iris.app.IrisApp): it keeps the server the user chose and records the sign-ins handed over.
 */
class TestSession implements SessionCallbacks {

    /**
     * Package-private so that LoginActivityTest reads it directly; an empty list means no sign-in
     * was handed over.
     */
    final List<Credentials> signIns = new ArrayList<>();
    private final Context context;
    /**
     * Starts empty, so getServerAddress returns "" until the screen stores a server.
     */
    private String server = "";

    TestSession(Context context) {
        this.context = context;
    }

    /**
     * Only records the credentials without signing in; the tests check how many arrived and what
     * they hold.
     */
    @Override public void loginWithUserInfo(Credentials loginUserInfo, Activity activity) { signIns.add(loginUserInfo); }
    @Override public void setXsiUrlValue(String xsiUrl) { server = xsiUrl; }
    @Override public String getServerAddress() { return server; }
    /**
     * The stored user name answers with the server string too, not with a user name.
     */
    @Override public String getStoredUsernameValue() { return server; }
    @Override public Context getContext() { return context; }
    @Override public void saveTokens(AuthTokenParams tokens) { }
    @Override public boolean isAutoLogin() { return false; }
    @Override public void editLoginConfiguration(Activity activity) { }
    @Override public String getAccessToken() { return ""; }
    @Override public String getCallbackUrlValue() { return ""; }
    @Override public String getLoginUrlValue() { return ""; }
    @Override public String getUserName() { return ""; }
    @Override public String getSpCode() { return ""; }
    @Override public boolean isPasteEditActionEnabled() { return false; }
    @Override public void setActionsPath(String actionsPath) { }
    @Override public boolean isPasswordAutofillDisabled() { return false; }
    @Override public boolean showSelectedRegionHostname() { return false; }
    @Override public boolean isSecureMode() { return false; }
    @Override public String getSsoUrl() { return ""; }
    @Override public boolean isSsoRequired() { return false; }
    @Override public boolean hasAccessCode() { return false; }
    @Override public int getTokenTypeValue() { return -1; }
    @Override public void navigateToLogin(Activity activity) { }
    @Override public String getSessionEmailValue() { return ""; }
    @Override public String getLoginEmailValue() { return ""; }
    @Override public void trackLoginPrompted() { }
    @Override public void setEmailValue(String email) { }
    @Override public void showSignIn(Activity activity) { }
    @Override public void logoutSession() { }
    @Override public String getActionsUrl() { return ""; }
    @Override public void clearSessionState() { }
    @Override public String getEditAccessCodeText() { return ""; }
    @Override public boolean isConfigured() { return false; }
    @Override public boolean isTablet() { return false; }
    @Override public void loadLogoImage(Context context, ImageView logoImageView, int logo) { }
    @Override public SpannableStringBuilder getBrandedTitle() { return new SpannableStringBuilder(); }
    @Override public boolean isUcaasMode() { return false; }
    @Override public String getSessionId() { return "session-1"; }
    @Override public void setXsiDomain(String domain) { }
    @Override public void clearCredentials() { }
    @Override public void setRememberLoginValue(boolean isRemember) { }
}
