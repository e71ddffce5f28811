/*
 * Adds a FeatureBean and a version string to UMSResponse's status. Both start null, and the
 * setters store the given values unchanged.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

public class VersionResponse extends UMSResponse {
	private FeatureBean features;
	private String version;

	public FeatureBean getFeatures() {
		return features;
	}

	public String getVersion() {
		return version;
	}

	public void setFeatures(FeatureBean features) {
		this.features = features;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
