package com.cisco.uc.impl;

/**
 * The settings a Spark client is created with: the client credentials of the application, the identity
 * (CI) and device registration (WDM) services, where to keep its database, and what the client reports
 * about itself.
 */
public class SparkClientContext {
    public String clientId;
    public String clientSecret;
    public String ciUrl;
    public String wdmUrl;
    public String wdmDeviceType;
    public String dbPath;
    public String appVersion;
    public String appType;
    public String productName;
    public String osVersion;
    public String osLang;
    public String platformInfo;
    public String userAgent;
}
