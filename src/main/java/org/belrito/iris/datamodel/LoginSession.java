/*
 * Gson-mapped login session holding the user id under the JSON key id, plus xsp, the XSP and hub
 * login tokens, and a nested ThemeConfig under branding. It has only setters, so code fills it in
 * and Gson writes it out.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class LoginSession {
	
	@SerializedName("id")
	private String userId;
	@SerializedName("xsp")
	private String xsp;
	@SerializedName("xspLoginToken")
	private String xspLoginToken;
	@SerializedName("hubLoginToken")
	private String hubLoginToken;
	@SerializedName("branding")
	private ThemeConfig branding;
	
	public void setBranding(ThemeConfig branding) {
		this.branding = branding;
	}
	
	public void setHubLoginToken(String hubLoginToken) {
		this.hubLoginToken = hubLoginToken;
	}
	
	public void setUserId(String id) {
		this.userId = id;
	}
	
	public void setXsp(String xsp) {
		this.xsp = xsp;
	}
	
	public void setXspLoginToken(String xspLoginToken) {
		this.xspLoginToken = xspLoginToken;
	}
	
}
