/*
 * Serializable holder of the options an XsiManager is built from; each setter only stores its
 * value. The domain, paths, credentials, TLS and timeout options are copied when the XsiManager is
 * constructed. The user name, user agent and heartbeat interval are read again for each
 * subscription and heartbeat.
 */
package com.belrito.xsicore;

import java.io.Serializable;

/**
 * Holds the configuration of an {@link XsiManager}: the XSI server, its Actions and Events paths
 * and the credentials.
 *
 */
public class XsiSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Host with an optional scheme, port and path. Without a scheme, HTTPS is used; null or empty
	 * makes the XsiManager constructor throw.
	 */
	private String m_xsiDomain;
	/**
	 * Appended after the domain's path; slashes are normalized by XsiManager, so "x/" and "/x"
	 * give the same result.
	 */
	private String m_xsiActionsPath = "/com.belrito.xsi-actions";
	private String m_xsiEventsPath = "/com.belrito.xsi-events";
	private String m_userName;
	private String m_password;
	/**
	 * Passed unchanged to the REST settings.
	 */
	private int m_authentication = com.belrito.rest.Settings.AUTHENTICATION_BASIC;
	private String m_userAgent;
	/**
	 * Milliseconds between heartbeats; 0 or less disables them.
	 */
	private int m_heartbeatTimeout = 10000;
	private boolean m_ignoreSslErrors = false;
	/**
	 * Passed unchanged to the REST settings.
	 */
	private int m_requestTimeout = 30000;

	public XsiSettings() {
	}

	public String getXsiDomain() {
		return m_xsiDomain;
	}

	public void setXsiDomain(String xsiDomain) {
		this.m_xsiDomain = xsiDomain;
	}

	public String getXsiActionsPath() {
		return m_xsiActionsPath;
	}

	public void setXsiActionsPath(String xsiActionsPath) {
		this.m_xsiActionsPath = xsiActionsPath;
	}

	public String getXsiEventsPath() {
		return m_xsiEventsPath;
	}

	public void setXsiEventsPath(String xsiEventsPath) {
		this.m_xsiEventsPath = xsiEventsPath;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		this.m_userName = userName;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public int getAuthentication() {
		return m_authentication;
	}

	public void setAuthentication(int authentication) {
		this.m_authentication = authentication;
	}

	public String getUserAgent() {
		return m_userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.m_userAgent = userAgent;
	}

	/**
	 * @return the interval of the event channel heartbeats, in milliseconds
	 */
	public int getHeartbeatTimeout() {
		return m_heartbeatTimeout;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.m_heartbeatTimeout = heartbeatTimeout;
	}

	public boolean getIgnoreSslErrors() {
		return m_ignoreSslErrors;
	}

	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.m_ignoreSslErrors = ignoreSslErrors;
	}

	public int getRequestTimeout() {
		return m_requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.m_requestTimeout = requestTimeout;
	}
}
