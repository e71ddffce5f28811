package com.belrito.call911;

public class Call911Configuration {
    private int m_expirationTimeout;
    private boolean m_ignoreSslErrors;
    private String m_password;
    private String m_sessionRequestURL;
    private String m_userAgent;
    private String m_username;

    public int getExpirationTimeout() {
        return m_expirationTimeout;
    }

    public boolean getIgnoreSslErrors() {
        return m_ignoreSslErrors;
    }

    public String getPassword() {
        return m_password;
    }

    public String getSessionRequestURL() {
        return m_sessionRequestURL;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public String getUsername() {
        return m_username;
    }

    public void setExpirationTimeout(int val) {
        m_expirationTimeout = val;
    }

    public void setIgnoreSslErrors(boolean val) {
        m_ignoreSslErrors = val;
    }

    public void setPassword(String val) {
        m_password = val;
    }

    public void setSessionRequestURL(String val) {
        m_sessionRequestURL = val;
    }

    public void setUserAgent(String val) {
        m_userAgent = val;
    }

    public void setUsername(String val) {
        m_username = val;
    }
}
