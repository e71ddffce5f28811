package com.belrito.voipclient;

/**
 * A ring splash (a short ring telling that a call to a shared line was answered elsewhere or is being forwarded).
 */
public class RingSplashInfo {

    public final String domain;
    public final boolean privacyEnabled;
    public final String alertInfo;
    public final String pAssertedIdentity;
    public final IUri callingNumber;

    RingSplashInfo(String domain, boolean privacyEnabled, String alertInfo, String pAssertedIdentity, IUri callingNumber) {
        this.domain = domain;
        this.privacyEnabled = privacyEnabled;
        this.alertInfo = alertInfo;
        this.pAssertedIdentity = pAssertedIdentity;
        this.callingNumber = callingNumber;
    }
}
