/*
 * Holds the configuration a Manager passes to its native initialization in its constructor, as
 * mutable fields with defaults read and written through plain accessors. No accessor checks or
 * converts its value.
 */
package com.belrito.rest;

/**
 * Holds the configuration.
 *
 */
public class Settings {
	/**
	 * Codes stored in m_responseType; RESPONSE_TYPE_BY_CONTENT_TYPE (0) is the default a new
	 * instance starts with.
	 */
	public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
	public static final int RESPONSE_TYPE_XML = 1;
	public static final int RESPONSE_TYPE_JSON = 2;
	public static final int RESPONSE_TYPE_STRING = 3;
	public static final int RESPONSE_TYPE_RAW_DATA = 4;

	/**
	 * Codes stored in m_authentication; a new instance starts with AUTHENTICATION_BASIC (0).
	 */
	public static final int AUTHENTICATION_BASIC = 0;
       public static final int AUTHENTICATION_DIGEST = 1;
	public static final int AUTHENTICATION_TOKEN = 2;
	public static final int AUTHENTICATION_DEVICE_TOKEN = 3;

	/**
	 * Codes stored in m_serviceDiscoveryType; a new instance starts with RESOLVE_BY_NAME (0).
	 */
	public static final int RESOLVE_BY_NAME = 0;
	public static final int RESOLVE_BY_SRV = 1;
	public static final int RESOLVE_BY_NAPTR = 2;

	/**
	 * The reference-typed fields below have no initializer, so they stay null until their setters
	 * are called.
	 */
	private String m_domain;
	private String m_userName;
	private String m_password;
	private int m_authentication = AUTHENTICATION_BASIC;
	private int m_responseType = RESPONSE_TYPE_BY_CONTENT_TYPE;
	private String m_userAgent;
	private String m_services;
	private int m_serviceDiscoveryType = RESOLVE_BY_NAME;
	private boolean m_sslEnabled = false;
	private String m_sslVerificationName;
	/**
	 * Default timeout of 30000 for a new instance; setRequestTimeout replaces it with any int,
	 * including zero or negative values.
	 */
	private int m_requestTimeout = 30000;
	private boolean m_ignoreSslErrors = false;
	private boolean m_ipv6Only = false;
	private boolean m_reuseConnection = false;

	public Settings() {
	}

	public String getDomain() {
		return this.m_domain;
	}

	public void setDomain(String domain) {
		this.m_domain = domain;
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

	public int getResponseType() {
		return m_responseType;
	}

	/**
	 * Stores the value as given, without checking it against the RESPONSE_TYPE_ constants, so an
	 * unknown code such as 7 is kept.
	 */
	public void setResponseType(int responseType) {
		this.m_responseType = responseType;
	}

	public int getAuthentication() {
		return m_authentication;
	}

	/**
	 * Stores the value as given, without checking it against the AUTHENTICATION_ constants.
	 */
	public void setAuthentication(int auth) {
		this.m_authentication = auth;
	}

	public String getUserAgent() {
		return m_userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.m_userAgent = userAgent;
	}

	public String getServices() {
		return m_services;
	}

	public void setServices(String services) {
		this.m_services = services;
	}

	public int getServiceDiscoveryType() {
		return m_serviceDiscoveryType;
	}

	/**
	 * Stores the value as given, without checking it against the RESOLVE_BY_ constants.
	 */
	public void setServiceDiscoveryType(int serviceDiscoveryType) {
		this.m_serviceDiscoveryType = serviceDiscoveryType;
	}

	public boolean getSslEnabled() {
		return m_sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.m_sslEnabled = sslEnabled;
	}

	public String getSslVerificationName() {
		return m_sslVerificationName;
	}

	public void setSslVerificationName(String sslVerificationName) {
		this.m_sslVerificationName = sslVerificationName;
	}

	public int getRequestTimeout() {
		return m_requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.m_requestTimeout = requestTimeout;
	}

	public boolean getIgnoreSslErrors() {
		return m_ignoreSslErrors;
	}

	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.m_ignoreSslErrors = ignoreSslErrors;
	}

	public boolean getIPv6Only() {
		return m_ipv6Only;
	}

	public boolean getReuseConnection() {
		return m_reuseConnection;
	}

	public void setReuseConnection(boolean reuseConnection) {
		this.m_reuseConnection = reuseConnection;
	}
}
