/*
 * Holds a single token string that Gson serializes under the JSON key hubLoginToken; it has only a
 * setter.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class HubLoginRequest {
	@SerializedName("hubLoginToken")
	private String hubLoginToken;
	
	public void setHubLoginToken(String hubLoginToken) {
		this.hubLoginToken = hubLoginToken;
	}
	
}
