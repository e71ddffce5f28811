/*
 * Holds the result of a subscriber authentication call as five plain strings: an error code, an
 * error description, an auth token, a refresh token and a user id. Setters fill it in and getters
 * read it back, with no checks or defaults.
 */
package com.belrito.android.umslibrary.response;

import app.log.Logger2;

/**
 * Authentication response for Subscriber auth token.
 */
public class AuthenticateSubscriberResponse {

    /**
     * Each field stays null until its setter runs. Nothing here enforces that error fields and
     * token fields exclude each other.
     */
    private String error;
    private String error_description;
    private String ucaas_auth_token;
    private String ucaas_refresh_token;
    private String ucaas_userid;

    /**
     * Every construction writes a debug log entry under the literal tag "TAG". No field is set
     * here.
     */
    public AuthenticateSubscriberResponse() {
        Logger2.debug("TAG", "AuthenticateSubscriberResponse");
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    public String getUcaas_auth_token() {
        return ucaas_auth_token;
    }

    public String getUcaas_refresh_token() {
        return ucaas_refresh_token;
    }

    public String getUcaas_userid() {
        return ucaas_userid;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setError_description(String error_description) {
        this.error_description = error_description;
    }

    public void setUcaas_auth_token(String ucaas_auth_token) {
        this.ucaas_auth_token = ucaas_auth_token;
    }

    public void setUcaas_refresh_token(String ucaas_refresh_token) {
        this.ucaas_refresh_token = ucaas_refresh_token;
    }

    public void setUcaas_userid(String ucaas_userid) {
        this.ucaas_userid = ucaas_userid;
    }

}
