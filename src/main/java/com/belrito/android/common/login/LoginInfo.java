package com.belrito.android.common.login;

import android.net.Uri;
import android.text.TextUtils;

/**
 * An entry of the login menu: the server (XSI) url, the preset user name and e-mail domain, its name and locale,
 * and whether it signs in with single sign-on.
 */
public class LoginInfo {

    private String name;
    private String locale = "";
    private String username;
    private String email;
    private String url;
    private boolean sso;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale != null ? locale : "";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSso() {
        return sso;
    }

    public void setSso(boolean sso) {
        this.sso = sso;
    }

    /** An entry needs a server url. */
    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    /** The XSI server of the url: its scheme, host and port. */
    public String getXsiUrl() {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return url;
        }
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /** The XSI actions path of the url, or "" when the url has none. */
    public String getActionsPath() {
        Uri uri = Uri.parse(url);
        String path = uri.getAuthority() != null ? uri.getPath() : null;
        return path != null ? path : "";
    }

    /** The domain the user names of this entry are in. */
    public String getXsiDomain() {
        return email;
    }
}
