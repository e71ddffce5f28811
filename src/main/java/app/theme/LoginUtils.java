/*
 * Login helpers that build a cached list of login menu entries, ask the server how the user must
 * sign in, and fetch the SSO identity providers; a few small window, keyboard and network helpers
 * sit alongside them. The static loginInfos list is the shared state. getLoginInfos builds it
 * lazily through loadLoginInfos, either from preset credentials or from the login_menu array
 * resource. updateSsoCredentials later edits that list in place. fetchSsoIdps first records a
 * token type on LoginManager from the server's answer and only then fetches providers. Both of its
 * server calls send the string from buildUserAgent.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import app.log.Logger2;
import app.call.session.LoginManager;
import app.xsi.service.XsiClient;
import rest.error.ApiException;
import app.auth.token.ServerConfig;
import app.xsi.url.AuthChallenge;

import com.belrito.android.common.login.LoginInfo;

import lib.login.common.ui.res.LoginArrayIds;
import lib.login.common.ui.res.LoginIntegerIds;
import lib.login.common.ui.res.LoginStringIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LoginUtils {

    private static final String logTag = "a.a.a.a.v.d";

    /**
     * Does nothing below API 21. Translucent status has to be cleared and system-bar backgrounds
     * enabled, because otherwise the window does not draw the color passed to setStatusBarColor.
     */
    public static void applyStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Null until the first getLoginInfos call. loadLoginInfos replaces it with a new list, and
     * updateSsoCredentials changes its entries in place.
     */
    private static List<LoginInfo> loginInfos;

    /**
     * Compares url with each cached entry's URL using an exact, case-sensitive equals, so url must
     * not be null. Reading the list may trigger a reload through getLoginInfos.
     */
    public static boolean isKnownLoginUrl(String url) {
        for (LoginInfo loginInfo : getLoginInfos()) {
            if (url.equals(loginInfo.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "bc-uc - <session id> (<version name>  Android Mobile)", or "Tablet" in place of
     * "Mobile". The space appended after the version plus the label's own leading space leave two
     * spaces there.
     */
    public static String buildUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("bc-uc - ");
        sb.append(LoginManager.getInstance().getSessionId());
        sb.append(" (");
        sb.append(app.log.AppVersion.getVersionName(context));
        sb.append(" ");

        if (LoginManager.getInstance().isTablet()) {
            sb.append(" Android Tablet");
        } else {
            sb.append(" Android Mobile");
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds the list on the first call. While LoginManager.isUcaasMode() is true, it rebuilds on
     * every call, so a list returned earlier can stop being the cached one.
     */
    public static List<LoginInfo> getLoginInfos() {
        if (loginInfos == null || LoginManager.getInstance().isUcaasMode()) {
            loadLoginInfos();
        }
        return loginInfos;
    }

    /**
     * Sets the token type on LoginManager: 2 when the server reports bearer, 3 when it reports
     * only SSO, and -1 when it reports neither or the probe throws ApiException. Only the bearer
     * path goes on to fetch providers, so every other path returns an empty list. The result is
     * never null.
     */
    public static ArrayList<ServerConfig> fetchSsoIdps(Context context) {
        ArrayList<ServerConfig> ssoIdps = new ArrayList<>();
        LoginManager loginManager = LoginManager.getInstance();
        String username;
        try {
            username = loginManager.resolveUsername();
            AuthChallenge challenge = XsiClient.fetchServerVersions(context, buildUserAgent(context), username);
            Logger2.debug(logTag, "Bearer enabled : " + challenge.isBearer() +
                    " SSO enabled : " + challenge.isSsoEnabled());
            // Bearer is tested first, so a server that reports both bearer and SSO takes the
            // bearer path.
            if (challenge.isBearer()) {
                loginManager.setTokenType(2);
            } else if (challenge.isSsoEnabled()) {
                loginManager.setTokenType(3);
                return ssoIdps;
            } else {
                loginManager.setTokenType(-1);
                return ssoIdps;
            }
        } catch (ApiException ignored) {
            loginManager.setTokenType(-1);
            return ssoIdps;
        }

        try {
            String str;
            // The domain argument comes from the login name when the server is user-defined, and
            // from the login_domain string otherwise.
            if (isUserDefinedServer(context)) {
                str = loginManager.getLoginName();
                int atSign = str.indexOf('@');
                if (atSign > 0 && str.length() > ++atSign) {
                    String domain = str.substring(atSign);
                    // use the part after '@' only if it looks like a domain, else keep the full username
                    if (domain.contains(".")) {
                        str = domain;
                    }
                }
            } else {
                str = context.getString(LoginStringIds.login_domain);
            }
            // try to fetch sso idps
            ssoIdps = XsiClient.getSsoProviders(buildUserAgent(context), username, str);
        } catch (ApiException ignored) {
            // keep the empty list
        }

        return ssoIdps;
    }

    /**
     * loadLoginInfos uses this to admit only the first valid SSO entry of the menu.
     */
    private static boolean containsSsoInfo(List<LoginInfo> infos) {
        for (LoginInfo loginInfo : infos) {
            if (loginInfo.isSso()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null active network counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * True only when the list has exactly one entry and that entry is not SSO. Reading the list
     * may trigger a reload.
     */
    public static boolean hasSingleNonSsoLogin() {
        List<LoginInfo> loginInfos = getLoginInfos();
        return loginInfos.size() == 1 && !loginInfos.get(0).isSso();
    }

    /**
     * The literal "user_defined" in login_domain marks a server that the user defines.
     * loadLoginInfos uses the same literal as a menu locale to mark SSO entries.
     */
    public static boolean isUserDefinedServer(Context ctx) {
        String serverUrl = ctx.getString(LoginStringIds.login_domain);
        return "user_defined".equals(serverUrl);
    }

    /**
     * Works in three stages: preset credentials or menu parsing, then locale reordering, then a
     * fallback so the list is not left empty.
     */
    private static void loadLoginInfos() {
        LoginManager loginManager = LoginManager.getInstance();
        Resources resources = loginManager.getContext().getResources();

        loginInfos = new ArrayList<>();
        // A preset username bypasses the menu. It yields a single non-SSO entry and returns before
        // the reordering and fallback stages.
        if (!TextUtils.isEmpty(loginManager.getPresetUsername())) {
            LoginInfo loginInfoN = new LoginInfo();
            loginInfoN.setUsername(loginManager.getPresetUsername());
            loginInfoN.setEmail(loginManager.getPresetEmail());
            loginInfoN.setUrl(loginManager.getServerAddress());
            loginInfoN.setSso(false);
            loginInfos.add(loginInfoN);
            return;
        }

        TypedArray ta = resources.obtainTypedArray(LoginArrayIds.login_menu);
        String ssoUsername = loginManager.getSsoUsername();
        String ssoEmail = loginManager.getSsoEmail();
        try {
            // each login menu entry spans five array items
            for (int i = 0; i < ta.length(); i += 5) {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setLocale(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_locale_index)));
                // A locale of "user_defined", in any letter case, marks the entry as SSO before
                // its other fields are read.
                if ("user_defined".equalsIgnoreCase(loginInfo.getLocale())) {
                    loginInfo.setSso(true);
                }

                loginInfo.setName(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_name_index)));

                if (loginInfo.isSso()) {
                    if (TextUtils.isEmpty(loginInfo.getName())) {
                        loginInfo.setName(resources.getString(LoginStringIds.sso_login_name));
                    }
                    // A preloaded SSO username and email replace the values in the menu entry.
                    if (!ssoUsername.isEmpty()) {
                        // Preloaded SSO username
                        loginInfo.setUsername(ssoUsername);
                        loginInfo.setEmail(ssoEmail);
                    } else {
                        // no preloaded SSO username so use the login menu entry
                        loginInfo.setUsername(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_username_index)));
                        loginInfo.setEmail(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_email_index)));
                    }
                } else {
                    loginInfo.setUsername(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_username_index)));
                    loginInfo.setEmail(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_email_index)));
                }
                loginInfo.setUrl(ta.getString(i + resources.getInteger(LoginIntegerIds.login_menu_url_index)));

                // Invalid entries are dropped. An SSO entry is added only if no SSO entry is in
                // the list yet, so later SSO entries are discarded.
                if (loginInfo.isValid() && !(loginInfo.isSso() && containsSsoInfo(loginInfos))) {
                    loginInfos.add(loginInfo);
                }
            }
        } catch (Exception e) {
            // Any exception stops parsing. Entries added so far are kept and still go through the
            // reordering below, and finally recycles the array in every case.
            Logger2.errorWithCause(logTag, "Exception while parsing loginMenu.", e);
        } finally {
            ta.recycle();
        }

        Locale appLocale;
        // From API 24 the first locale of the configured list is used; older versions have a
        // single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            appLocale = loginManager.getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            appLocale = loginManager.getContext().getResources().getConfiguration().locale;
        }

        // Entries whose locale equals appLocale.toString(), such as "en_US", move to the front and
        // keep their relative order. Removing through the iterator avoids a
        // ConcurrentModificationException.
        List<LoginInfo> listSameLocale = new ArrayList<>();
        for (Iterator<LoginInfo> iter = loginInfos.listIterator(); iter.hasNext(); ) {
            LoginInfo loginInfo = iter.next();
            if (loginInfo.getLocale().equals(appLocale.toString())) {
                listSameLocale.add(loginInfo);
                iter.remove();
            }
        }
        loginInfos.addAll(0, listSameLocale);

        // If nothing survived, the list gets one SSO entry built from the server address and the
        // preloaded SSO credentials.
        if (loginInfos.isEmpty()) {
            LoginInfo loginInfoN = new LoginInfo();
            loginInfoN.setUsername(ssoUsername);
            loginInfoN.setEmail(ssoEmail);
            loginInfoN.setUrl(LoginManager.getInstance().getServerAddress());
            loginInfoN.setSso(true);
            loginInfos.add(loginInfoN);
        }
    }

    public static int getPixelOffset(Context ctx, int offsetId) {
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        return ctx.getResources().getDimensionPixelOffset(offsetId);
    }

    /**
     * Touches only the first SSO entry and does nothing before the list is loaded. An empty SSO
     * username leaves that entry as it is. The email comes from getLastSsoEmail, whereas
     * loadLoginInfos reads getSsoEmail.
     */
    public static void updateSsoCredentials() {
        if (loginInfos == null) return;
        for (LoginInfo loginInfo : loginInfos) {
            if (loginInfo.isSso()) {
                String ssoUsername = LoginManager.getInstance().getSsoUsername();
                String ssoEmail = LoginManager.getInstance().getLastSsoEmail();
                if (!ssoUsername.isEmpty()) {
                    loginInfo.setUsername(ssoUsername);
                    loginInfo.setEmail(ssoEmail);
                }
                break;
            }
        }
    }

    /**
     * Does nothing when context or view is null. Otherwise it hides the keyboard attached to the
     * view's window, passing no flags.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
