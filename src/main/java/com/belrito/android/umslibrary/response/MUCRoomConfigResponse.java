/*
 * Maps a room configuration reply whose single "config" object carries keys prefixed "muc#" onto
 * the fields of Config. The outer getters and setters read and write through that one Config
 * instance, so each of them except getConfig needs config to be non-null first. Primitive booleans
 * read false when their key is absent, while strings read null.
 */
package com.belrito.android.umslibrary.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MUCRoomConfigResponse {

	public class Config {
		@SerializedName("features")
		private List<String> features;

		@SerializedName("muc#guestclientrequiresapproval")
		private boolean guestClientRequiresApproval;

		@SerializedName("muc#joinrequiresapproval")
		private boolean joinRequiresApproval;

		@SerializedName("muc#conferencebridgeID")
		private String bridgeId;

		@SerializedName("muc#conferenceID")
		private String conferenceId;

		@SerializedName("muc#conferencedialinnumber")
		private String dialInNumber;

		@SerializedName("muc#conferencetype")
		private String conferenceType;

		@SerializedName("muc#conferencesecuritypin")
		private String securityPin;

		@SerializedName("muc#seed")
		private String mucSeed;

		@SerializedName("muc#hashed_room_name")
		private String hashedRoomName;

		@SerializedName("muc#conferenceAltDialInNumbers")
		private String altDialInNumber;

		/**
		 * Package-private, so code outside this package cannot create a Config directly.
		 */
		Config() {
		}
	}

	/**
	 * Every delegating accessor below dereferences this field, so it must be populated before any
	 * of them is called.
	 */
	@SerializedName("config")
	private Config config;

	public String getAltDialInNumber() {
		return config.altDialInNumber;
	}

	public String getBridgeId() {
		return config.bridgeId;
	}

	public String getConferenceId() {
		return config.conferenceId;
	}

	public String getConferenceType() {
		return config.conferenceType;
	}

	/**
	 * @return the config
	 */
	public Config getConfig() {
		// Returns the same Config instance the setters write into, so their changes show up
		// through it.
		return config;
	}

	public String getDialInNumber() {
		return config.dialInNumber;
	}

	public List<String> getFeatures() {
		return config.features;
	}

	public String getHashedRoomName() {
		return config.hashedRoomName;
	}

	public String getMucSeed() {
		return config.mucSeed;
	}

	public String getSecurityPin() {
		return config.securityPin;
	}

	public boolean isGuestClientRequiresApproval() {
		return config.guestClientRequiresApproval;
	}

	public boolean isJoinRequiresApproval() {
		return config.joinRequiresApproval;
	}

	/**
	 * Only bridge id, conference id, conference type and dial-in number have setters. The
	 * remaining config values can only be read through this class.
	 */
	public void setBridgeId(String bridgeId) {
		config.bridgeId = bridgeId;
	}

	public void setConferenceId(String conferenceId) {
		config.conferenceId = conferenceId;
	}

	public void setConferenceType(String conferenceType) {
		config.conferenceType = conferenceType;
	}

	public void setDialInNumber(String dialInNumber) {
		config.dialInNumber = dialInNumber;
	}
}
