/*
 * Models a branding payload: a nested Branding holding images, colors, localized texts and a
 * numeric version, plus top-level URLs, paths and a branding version string.
 * validateBrandingVersion and isNewVersion decide whether the held branding is usable or newer.
 * toString goes through Gson to emit the whole tree as JSON.
 */
package com.belrito.android.umslibrary.response;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class DynamicBrandingResponse {

	public class Color {
		private String name;
		private String hex;

		public String getHex() {
			return hex;
		}

		public String getName() {
			return name;
		}
	}

	public class Image {
		private String src;

		public String getSrc() {
			return src;
		}

	}

	public class Text {
		private String name;

		private String language;

		private String string;

		public String getLanguage() {
			return language;
		}

		public String getName() {
			return name;
		}

		public String getString() {
			return string;
		}
	}

	public class Branding {
		private Image images;
		private List<Color> colors;
		private List<Text> text;
		private long version;

		/**
		 * A Boolean wrapper keeps a missing value as null, so the accessor below can fall back to
		 * a default.
		 */
		private Boolean usernameAndPasswordPasteEditActionEnabled;

		public List<Color> getColors() {
			return colors;
		}

		public Image getImages() {
			return images;
		}

		public List<Text> getText() {
			return text;
		}

		public long getVersion() {
			return version;
		}

		/**
		 * With a stored null and defaultValue true, this returns true. A stored false returns
		 * false whatever the default.
		 */
		public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
			return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
		}
	}

	private Branding branding;

	private String ssoUrl;
	private String wdmUrl;
	private String brandingVersion;
	private String xsiEndpointUrl;
	private String xsiEventsPath;
	private String xsiActionsPath;
	/**
	 * This top-level flag is separate from the one inside Branding, and its getter returns it raw,
	 * possibly null.
	 */
	private Boolean usernameAndPasswordPasteEditActionEnabled;

	@Override
	public String toString() {
		Gson gson = new Gson();
		// Serializes with the declared class, so nested branding, colors and texts all appear in
		// the string.
		String json = gson.toJson(this, DynamicBrandingResponse.class);
		return json;
	}

	/**
	 * Matches case-insensitively against brandingVersion, so "v2" matches "V2" and returns true.
	 * Null, empty or different input sets branding to null and returns false, so getBranding then
	 * yields null.
	 */
	public boolean validateBrandingVersion(String brandedVersion) {
		if (!TextUtils.isEmpty(brandedVersion) && brandedVersion.equalsIgnoreCase(getBrandingVersion())) {
			return true;
		}
		branding = null;
		return false;
	}

	public String getBrandingVersion() {
		return brandingVersion;
	}

	public Branding getBranding() {
		return branding;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public String getWdmUrl() {
		return wdmUrl;
	}

	public boolean isNewVersion(DynamicBrandingResponse currentBrandingResponse) {
		// Both this object and the argument must hold a non-null branding. With versions 5 and 4
		// this returns true; equal versions return false.
		return branding.getVersion() > currentBrandingResponse.branding.getVersion();
	}

	public String getXsiActionsPath() {
		return xsiActionsPath;
	}

	public String getXsiEndpointUrl() {
		return xsiEndpointUrl;
	}

	public String getXsiEventsPath() {
		return xsiEventsPath;
	}

	public Boolean getUsernameAndPasswordPasteEditActionEnabled() {
		return usernameAndPasswordPasteEditActionEnabled;
	}
}
