/*
 * Profile record for a user: identity, contact, group and provider strings plus an enterprise
 * flag, each stored as given by its setter and returned unchanged by its getter. The empty
 * constructor sets nothing, so every string starts null and the flag starts false. getName is the
 * only derived value, built from the first and last names.
 */
package com.belrito.android.xsilibrary.core;

public class UserProfileData {
	private String ciId;
	private String ciEmail;
	private String countryCode;
	private String emailAddress;
	private String extension;
	private String fac;
	private String firstName;
	private String lastName;
	private String groupId;
	private String impId;
	private String nationalPrefix;
	private String ownPhoneNumber;
	/**
	 * Kept as a string; nothing in this class parses it to a number.
	 */
	private String passwordExpiresDays;
	private String portalPasswordChange;
	private String registrations;
	private String serviceProvider;
	private String userId;
	private boolean bIsEnterprise;
	
	public UserProfileData() {
	}
	
	public String getCiEmail() {
		return ciEmail;
	}
	
	public String getCiId() {
		return ciId;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public String getFac() {
		return fac;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getImpId() {
		return impId;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Joins the first and last names with one space and skips a null part. Examples: "X" and "Y"
	 * give "X Y", "X" and null give "X", null and "Y" give " Y" with a leading space, and both
	 * null give "". Empty strings are appended as they are, so "" and "Y" also give " Y".
	 */
	public String getName() {
		StringBuilder s = new StringBuilder();
		if(firstName != null) {
			s.append(firstName);
		}
		
		if(lastName != null) {
			// The space is added only together with the last name, which is why a missing first
			// name leaves the space leading.
			s.append(' ').append(lastName);
		}
		
		return s.toString();
	}
	
	public String getNationalPrefix() {
		return nationalPrefix;
	}
	
	public String getOwnPhoneNumber() {
		return ownPhoneNumber;
	}
	
	public String getPasswordExpiresDays() {
		return passwordExpiresDays;
	}
	
	public String getPortalPasswordChange() {
		return portalPasswordChange;
	}
	
	public String getRegistrations() {
		return registrations;
	}
	
	public String getServiceProvider() {
		return serviceProvider;
	}
	
	public String getUserId() {
		return userId;
	}
	
    /**
     * False unless setEnterprise(true) has been called.
     */
    public boolean isEnterprise() {   	
        return bIsEnterprise;
    }

    public void setCiEmail(String ciEmail) {
		this.ciEmail = ciEmail;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setEnterprise(boolean bIsEnterprise) {
		this.bIsEnterprise = bIsEnterprise;
	}
	
	public void setExtension(String ext) {
		this.extension = ext;
	}

	public void setFac(String fac) {
		this.fac = fac;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setNationalPrefix(String nationalPrefix) {
		this.nationalPrefix = nationalPrefix;
	}

	public void setOwnPhoneNumber(String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
	}

	public void setPasswordExpiresDays(String passwordExpiresDays) {
		this.passwordExpiresDays = passwordExpiresDays;
	}

	public void setPortalPasswordChange(String portalPasswordChange) {
		this.portalPasswordChange = portalPasswordChange;
	}

	public void setRegistrations(String registrations) {
		this.registrations = registrations;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
