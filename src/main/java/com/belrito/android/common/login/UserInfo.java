package com.belrito.android.common.login;

import java.io.Serializable;

import app.call.session.Credentials;
import app.call.session.LoginManager;

/**
 * The credentials a sign-in goes on with: user name and password, the token type of the server (-1 none,
 * 1 session token, 2 bearer token) and the token received for them with its expiry.
 */
public class UserInfo implements Credentials, Serializable {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final int tokenType;
    private String token;
    private String accessToken;
    private long tokenExpiration = -1;

    public UserInfo(String username, String password, int tokenType) {
        this.username = username;
        this.password = password;
        this.tokenType = tokenType;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /** The secret the session signs in with: the session token, else the received token, else the password. */
    @Override
    public String getPassword() {
        if (accessToken != null) {
            return accessToken;
        }
        return token != null ? token : password;
    }

    public int getTokenType() {
        return tokenType;
    }

    @Override
    public int getLoginType() {
        return tokenType;
    }

    @Override
    public String getServer() {
        return LoginManager.getInstance().getServerAddress();
    }

    @Override
    public long getTimestamp() {
        return tokenExpiration;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setTokenExpiration(long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }
}
