/*
 * Holds one access device. Several fields can be reached under two names. deviceName is used by
 * getDeviceName/getName and setDeviceName/setName, and deviceLevel by getDeviceLevel/getLevel and
 * their setters. deviceTypeUrl is used by getUrl/getBaseUrl and setDeviceTypeUrl/setUrl, and
 * userName by setUserName/setUsername. Writing through either alias changes what both getters
 * return.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One of the user's access devices (XSI &lt;accessDevice&gt;): its name and level, type, line port,
 * the device-management URL its config file is under, and the device credentials.
 */
public class AccessDevice {
	private String deviceName;
	private String deviceLevel;
	private String deviceType;
	private String endpointType;
	private String deviceLinePort;
	private String deviceTypeUrl;
	private String userName;
	private String password;

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Alias of getDeviceName that returns the same field.
	 */
	public String getName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Alias of setDeviceName; whichever setter was called last decides the name.
	 */
	public void setName(String name) {
		this.deviceName = name;
	}

	public String getDeviceLevel() {
		return deviceLevel;
	}

	public String getLevel() {
		return deviceLevel;
	}

	public void setDeviceLevel(String deviceLevel) {
		this.deviceLevel = deviceLevel;
	}

	public void setLevel(String level) {
		this.deviceLevel = level;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getEndpointType() {
		return endpointType;
	}

	public void setEndpointType(String endpointType) {
		this.endpointType = endpointType;
	}

	/**
	 * The only getter for deviceLinePort; its setter is named setDeviceLinePort, not setLinePort.
	 */
	public String getLinePort() {
		return deviceLinePort;
	}

	public void setDeviceLinePort(String deviceLinePort) {
		this.deviceLinePort = deviceLinePort;
	}

	public String getUrl() {
		return deviceTypeUrl;
	}

	/**
	 * Returns the same value as getUrl.
	 */
	public String getBaseUrl() {
		return deviceTypeUrl;
	}

	public void setDeviceTypeUrl(String deviceTypeUrl) {
		this.deviceTypeUrl = deviceTypeUrl;
	}

	public void setUrl(String url) {
		this.deviceTypeUrl = url;
	}

	/**
	 * The single getter for userName, fed by both setUserName and setUsername.
	 */
	public String getUsername() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUsername(String username) {
		this.userName = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
