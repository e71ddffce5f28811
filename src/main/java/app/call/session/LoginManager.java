/*
 * Singleton, created eagerly, that fronts login and session state. Most SessionCallbacks methods
 * are forwarded to the callbacks object passed to setCallbacks, so setCallbacks must run before
 * any of them or they fail on a null reference. It also keeps a few values of its own (token type,
 * SSO identity provider name, token encryption flag, alert type) and adds fallbacks for username
 * and email. It builds intents that open LoginActivity with specific actions and extras, and it
 * runs token login on a background thread that reports through a StateListener.
 */
package app.call.session;

import app.auth.token.JwtToken;
import app.theme.IntentFactory;
import app.theme.LoginUtils;
import app.theme.ThemeColors;
import app.xsi.service.XsiClient;
import rest.error.AccountDisabledException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.login.LoginActivity;

public class LoginManager implements SessionCallbacks {
  private static final LoginManager INSTANCE = new LoginManager();

  /**
   * Set by setCallbacks; every delegating method dereferences it without a null check.
   */
  private SessionCallbacks callbacks;
  /**
   * Created lazily by getProvider when no provider has been set.
   */
  private ThemeColors provider;
  /**
   * Stays -1 until setTokenType stores a value.
   */
  private int tokenType = -1;
  private String ssoIdpName;
  private boolean tokenEncrypted = false;
  /**
   * -1 means no alert type; hasAlertType and the isAlertType checks compare against it.
   */
  private int alertType = -1;

  private LoginManager() {}

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean isAutoLogin() {
    return callbacks.isAutoLogin();
  }

  @Override
  public boolean hasAccessCode() {
    return callbacks.hasAccessCode();
  }

  @Override
  public int getTokenTypeValue() {
    return callbacks.getTokenTypeValue();
  }

  @Override
  public String getUserName() {
    return callbacks.getUserName();
  }

  @Override
  public boolean isPasswordAutofillDisabled() {
    return callbacks.isPasswordAutofillDisabled();
  }

  @Override
  public String getServerAddress() {
    return callbacks.getServerAddress();
  }

  @Override
  public String getSpCode() {
    return callbacks.getSpCode();
  }

  @Override
  public String getSsoUrl() {
    return callbacks.getSsoUrl();
  }

  @Override
  public void editLoginConfiguration(Activity activity) {
    callbacks.editLoginConfiguration(activity);
  }

  @Override
  public boolean showSelectedRegionHostname() {
    return callbacks.showSelectedRegionHostname();
  }

  @Override
  public String getAccessToken() {
    return callbacks.getAccessToken();
  }

  @Override
  public void saveTokens(AuthTokenParams authTokenParams) {
    callbacks.saveTokens(authTokenParams);
  }

  @Override
  public void loginWithUserInfo(Credentials info, Activity activity) {
    callbacks.loginWithUserInfo(info, activity);
  }

  @Override
  public SpannableStringBuilder getBrandedTitle() {
    return callbacks.getBrandedTitle();
  }

  public ThemeColors getProvider() {
    if (provider == null) {
      provider = new ThemeColors();
    }
    return provider;
  }

  /**
   * A single non-SSO login entry takes priority over the stored username; with neither, an empty
   * string is returned.
   */
  public String resolveUsername() {
    String storedUser = getStoredUsernameValue();
    if (LoginUtils.hasSingleNonSsoLogin()) {
      return LoginUtils.getLoginInfos().get(0).getUsername();
    }
    if (!TextUtils.isEmpty(storedUser)) {
      return storedUser;
    }
    return "";
  }

  public String getSsoIdpName() {
    return ssoIdpName;
  }

  public int getStoredTokenType() {
    return tokenType;
  }

  /**
   * Reads straight from callbacks, without the fallbacks that getSessionEmailValue adds.
   */
  public String getCachedEmail() {
    return callbacks.getSessionEmailValue();
  }

  public void setCallbacks(SessionCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  public boolean isTokenEncrypted() {
    return tokenEncrypted;
  }

  /**
   * Uses the callbacks' context, so callbacks must already be set; the failure text travels as an
   * extra on the login-failed action.
   */
  public void showLoginFailed(String errorMsg) {
    Intent loginIntent = IntentFactory.newReceiverIntent(this.getContext(), LoginActivity.class);
    loginIntent.setAction(
        "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
    loginIntent.putExtra(
        "com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE",
        errorMsg);
    this.getContext().startActivity(loginIntent);
  }

  /**
   * Same as loginInBackground with secure mode off, so an invalid token leads to a server request.
   */
  public void login(String username, String password, StateListener listener) {
    loginInBackground(username, password, false, listener);
  }

  /**
   * Returns at once; the listener is called later on a new thread, not the caller's thread, and
   * may be null.
   */
  public void loginInBackground(
      String username, String password, boolean secureMode, StateListener listener) {
    new Thread() {
      @Override
      public void run() {
        try {
          // The password string is first wrapped as a JwtToken and checked for validity.
          JwtToken token = new JwtToken(password);
          boolean isValid = token.isValid();
          // Request a new token from the server unless the given one is valid
          if (!isValid && !secureMode) {
            // Skipped in secure mode, where an invalid token ends in onClosed without contacting
            // the server.
            String user = resolveUsername();
            String userAgent = LoginUtils.buildUserAgent(getContext());
            // Sends the user agent, the resolved stored username, the username argument and the
            // password, and replaces the token with the reply.
            token = XsiClient.obtainLongLivedToken(userAgent, user, username, password);
            isValid = token.isValid();
          }
          if (isValid) {
            long expirationTime = token.getExpiry();
            if (listener != null) {
              // A valid token is reported with its token string and expiry through onProgress.
              listener.onProgress(token.getToken(), expirationTime);
            }
          } else {
            if (listener != null) {
              listener.onClosed();
            }
          }
        } catch (AccountDisabledException e) {
          // A disabled account is reported through onReady, apart from the onClosed used for
          // invalid tokens and every other exception.
          if (listener != null) {
            listener.onReady();
          }
        } catch (Exception e) {
          if (listener != null) {
            listener.onClosed();
          }
        }
      }
    }.start();
  }

  public void setProvider(ThemeColors provider) {
    this.provider = provider;
  }

  @Override
  public void setActionsPath(String uri) {
    callbacks.setActionsPath(uri);
  }

  public void setTokenType(int tokenType) {
    this.tokenType = tokenType;
  }

  @Override
  public String getCallbackUrlValue() {
    return callbacks.getCallbackUrlValue();
  }

  public void setAlertType(int type) {
    alertType = type;
  }

  @Override
  public void setXsiUrlValue(String xsiUrl) {
    callbacks.setXsiUrlValue(xsiUrl);
  }

  public void setSsoIdpName(String ssoIdpName) {
    this.ssoIdpName = ssoIdpName;
  }

  @Override
  public void clearSessionState() {
    callbacks.clearSessionState();
  }

  public void setTokenEncrypted(boolean encrypted) {
    tokenEncrypted = encrypted;
  }

  @Override
  public boolean isPasteEditActionEnabled() {
    return callbacks.isPasteEditActionEnabled();
  }

  public boolean isAlertTypeTwo() {
    return alertType == 2;
  }

  @Override
  public String getSessionEmailValue() {
    // Tries the cached email from callbacks first, then the email of a single non-SSO login entry,
    // and otherwise returns an empty string.
    String email = getCachedEmail();
    if (!TextUtils.isEmpty(email)) {
      return email;
    }
    if (LoginUtils.hasSingleNonSsoLogin()) {
      return LoginUtils.getLoginInfos().get(0).getEmail();
    }
    return "";
  }

  public boolean hasAlertType() {
    return alertType != -1;
  }

  @Override
  public String getActionsUrl() {
    return callbacks.getActionsUrl();
  }

  public boolean isAlertTypeThree() {
    return alertType == 3;
  }

  @Override
  public void logoutSession() {
    callbacks.logoutSession();
  }

  public boolean isAlertTypeOne() {
    return alertType == 1;
  }

  @Override
  public String getEditAccessCodeText() {
    return callbacks.getEditAccessCodeText();
  }

  /**
   * Reports whether LoginUtils sees a user-defined server for the current context.
   */
  public boolean hasNetworkAccess() {
    return LoginUtils.isUserDefinedServer(getContext());
  }

  @Override
  public boolean isTablet() {
    return callbacks.isTablet();
  }

  @Override
  public boolean isConfigured() {
    return callbacks.isConfigured();
  }

  /**
   * Opens LoginActivity with the plain login action and no extras.
   */
  public void startLogin(Activity activity) {
    Intent loginIntent = IntentFactory.newReceiverIntent(activity, LoginActivity.class);
    loginIntent.setAction(
        "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
    activity.startActivity(loginIntent);
  }

  @Override
  public Context getContext() {
    return callbacks.getContext();
  }

  /**
   * Passes the SP code, the base URL and the auto-login flag as extras on the SCF login action.
   */
  public void startScfLogin(
      Activity activity, String baseUrl, String spCode, boolean autoLogin) {
    Intent loginIntent = IntentFactory.newReceiverIntent(activity, LoginActivity.class);
    loginIntent.setAction(
        "com.belrito.android.common.login.LoginActivity.ACTION_SCF_LOGIN");
    loginIntent.putExtra(
        "com.belrito.android.common.login.LoginActivity.EXTRA_SCF_CODE",
        spCode);
    loginIntent.putExtra(
        "com.belrito.android.common.login.LoginActivity.EXTRA_SCF_URL",
        baseUrl);
    loginIntent.putExtra(
        "com.belrito.android.common.login.LoginActivity.EXTRA_AUTO_LOGIN",
        autoLogin);
    activity.startActivity(loginIntent);
  }

  @Override
  public String getLoginEmailValue() {
    String email = callbacks.getLoginEmailValue();
    // An empty login email falls back to the SP code from the callbacks.
    return TextUtils.isEmpty(email) ? getInstance().getSpCode() : email;
  }

  @Override
  public void setEmailValue(String email) {
    callbacks.setEmailValue(email);
  }

  @Override
  public String getLoginUrlValue() {
    return callbacks.getLoginUrlValue();
  }

  @Override
  public void loadLogoImage(Context context, ImageView imageView, int drawable) {
    callbacks.loadLogoImage(context, imageView, drawable);
  }

  @Override
  public boolean isUcaasMode() {
    return callbacks.isUcaasMode();
  }

  @Override
  public void showSignIn(Activity activity) {
    callbacks.showSignIn(activity);
  }

  @Override
  public boolean isSecureMode() {
    return callbacks.isSecureMode();
  }

  @Override
  public String getStoredUsernameValue() {
    return callbacks.getStoredUsernameValue();
  }

  @Override
  public void trackLoginPrompted() {
    callbacks.trackLoginPrompted();
  }

  @Override
  public boolean isSsoRequired() {
    return callbacks.isSsoRequired();
  }

  @Override
  public void navigateToLogin(Activity activity) {
    callbacks.navigateToLogin(activity);
  }

  @Override
  public String getSessionId() {
    return callbacks.getSessionId();
  }

  @Override
  public void setXsiDomain(String domain) {
    callbacks.setXsiDomain(domain);
  }

  @Override
  public void clearCredentials() {
    callbacks.clearCredentials();
  }

  @Override
  public void setRememberLoginValue(boolean saveLogin) {
    callbacks.setRememberLoginValue(saveLogin);
  }

  /** The login stored for this device, offered as the preset login. */
  public String getPresetUsername() {
    return callbacks.getStoredUsernameValue();
  }

  public String getPresetEmail() {
    return callbacks.getLoginEmailValue();
  }

  public String getLoginName() {
    return callbacks.getUserName();
  }

  /**
   * Login name and SSO username both come from the same callbacks user name.
   */
  public String getSsoUsername() {
    return callbacks.getUserName();
  }

  /**
   * Both SSO email getters share the fallback chain of getSessionEmailValue.
   */
  public String getSsoEmail() {
    return getSessionEmailValue();
  }

  public String getLastSsoEmail() {
    return getSessionEmailValue();
  }

  public String getSessionToken() {
    return callbacks.getAccessToken();
  }

  /** True when the password field must be kept from the autofill service. */
  public boolean isAutofillEnabled() {
    return callbacks.isPasswordAutofillDisabled();
  }
}
