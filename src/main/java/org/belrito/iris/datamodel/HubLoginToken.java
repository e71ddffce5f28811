/*
 * Gson-mapped holder for a hub login token and its maxAge, where maxAge stays at -1 when the JSON
 * has no maxAge key.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class HubLoginToken {

	@SerializedName("hubLoginToken")
	private String hubLoginToken;
	
	@SerializedName("maxAge")
	private long maxAge = -1;

	public String getHubLoginToken() {
		return hubLoginToken;
	}

	public long getMaxAge() {
		return maxAge;
	}
	
	
	
}
