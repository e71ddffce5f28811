package org.belrito.iris.datamodel;

import android.text.TextUtils;

import app.log.Logger2;

/**
 * POJO class for Login information
 */
public class LoginInfo {
	private String label;
	private String loginUrl;
	private String xsiPath;
	private String domain;
	private boolean manual;

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the loginUrl
	 */
	public String getLoginUrl() {
		return loginUrl;
	}

	/**
	 * @return the manual
	 */
	public boolean isManual() {
		return manual;
	}

	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Labels are compared ignoring case. A null argument, a null label or another type throws
	 * inside the try. That exception is logged and the method returns false.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			LoginInfo other = (LoginInfo) o;
			return label.equalsIgnoreCase(other.label);
		} catch (Exception ex) {
			Logger2.errorWithCause("LoginInfo", ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param loginUrl
	 *            the loginUrl to set
	 */
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	/**
	 * @param manual
	 *            the manual to set
	 */
	public void setManual(boolean manual) {
		this.manual = manual;
	}

	/**
	 * @param xsiPath
	 *            the xsiPath to set
	 */
	public void setXsiPath(String xsiPath) {
		this.xsiPath = xsiPath;
	}

	/**
	 * A manual entry counts as configured whatever its fields hold. Otherwise label, loginUrl and
	 * xsiPath must all be non-null and non-empty. Domain is not checked.
	 */
	public boolean isConfigured() {
		if (manual) {
			return true;
		}
		if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(loginUrl)
				&& !TextUtils.isEmpty(xsiPath)) {
			return true;
		}
		return false;
	}
}
