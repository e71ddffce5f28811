/*
 * Builds a Gson-mapped event that pairs the current user's profile with a buddy's profile. create
 * reads the user id from preferences and sets the type and subtype to "tab" and "tabOpened". It
 * takes the context id from the buddy's IMP id and converts both contacts through buildProfile
 * into nested UserProfile and Address2 objects, whose fields map to JSON keys such as
 * user_profile, buddy_profile and addr.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.PreferenceUtil;

public class ProfileEvent {

	@SerializedName("type")
	private String type;

	@SerializedName("subtype")
	private String subtype;

	@SerializedName("bwId")
	private String bwId;

	@SerializedName("contextId")
	private String contextId;

	@SerializedName("user_profile")
	private UserProfile userProfile;
	
	@SerializedName("buddy_profile")
	private UserProfile buddyProfile;
	
	public ProfileEvent() {
		
	}

	/**
	 * Neither contact may be null: buddyProfile2 is dereferenced here, and buildProfile
	 * dereferences both contacts.
	 */
	public static ProfileEvent create(Contact2 ownProfile, Contact2 buddyProfile2) {
		// Reads the stored uName preference with null as the fallback, so bwId can end up null.
		String uid = PreferenceUtil.getStringPref("uName", null);
		ProfileEvent event = new ProfileEvent();
		event.setBwId(uid);
		event.setType("tab");
		event.setSubtype("tabOpened");
		event.setContextId(buddyProfile2.getImpId());
		event.setUserProfile(buildProfile(ownProfile));
		event.setBuddyProfile(buildProfile(buddyProfile2));
		return event;
	}
	
	private static UserProfile buildProfile(Contact2 ownProfile) {
		UserProfile up = new UserProfile();
		
		// An Address2 is attached even when the contact has no address, so addr is present in
		// every profile, with its fields left null in that case.
		Address2 addr = new Address2();
		if (ownProfile.getContactAddress() != null) {
			addr.setStreet(ownProfile.getContactAddress().getStreet1());
			addr.setCity(ownProfile.getContactAddress().getCity());
			addr.setCountry(ownProfile.getContactAddress().getCountry());
			addr.setPostal(ownProfile.getContactAddress().getPostalCode());
			addr.setState(ownProfile.getContactAddress().getState());
		}
		up.setAddress(addr);
		up.setEmail(ownProfile.getEmailId());
		up.setJid(ownProfile.getImpId());
		up.setName(ownProfile.getFullName());
		up.setPhone(ownProfile.getPrimaryNumber());
		// The avatar is set to the empty string and never taken from the contact.
		up.setAvatar("");
		
		return up;
	}

	public void setBuddyProfile(UserProfile buddyProfile) {
		this.buddyProfile = buddyProfile;
	}

	public void setBwId(String bwId) {
		this.bwId = bwId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
	
	/**
	 * The JSON shape of one profile inside the event, filled only through its setters by
	 * buildProfile.
	 */
	public static class UserProfile {
		@SerializedName("avatar")
		private String avatar;
		
		@SerializedName("phone")
		private String phone;
		
		@SerializedName("jid")
		private String jid;
		
		@SerializedName("email")
		private String email;
		
		@SerializedName("addr")
		private Address2 address;
		
		@SerializedName("name")
		private String name;
		
		public void setAddress(Address2 addr) {
			this.address = addr;
		}
		
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		
		public void setEmail(String email) {
			this.email = email;
		}
		
		public void setJid(String jid) {
			this.jid = jid;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		
		
	}
	
	/**
	 * The address part of a profile; it takes the contact's first street line as street and its
	 * postal code as postal.
	 */
	public static class Address2 {
		@SerializedName("street")
		private String street;
		
		@SerializedName("city")
		private String city;
		
		@SerializedName("state")
		private String state;
		
		@SerializedName("postal")
		private String postal;
		
		@SerializedName("country")
		private String country;

		public void setCity(String city) {
			this.city = city;
		}
		
		public void setCountry(String country) {
			this.country = country;
		}
		
		public void setPostal(String postal) {
			this.postal = postal;
		}
		
		public void setState(String state) {
			this.state = state;
		}
		
		public void setStreet(String street) {
			this.street = street;
		}
		
		
	}
}
