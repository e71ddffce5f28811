/*
 * Holds one room participant. jid, lastName and guest have getters but no setters, so this class
 * never assigns them. A new instance keeps null for those two and false for guest until they are
 * filled some other way.
 */
package com.belrito.android.umslibrary.model;

/**
 * A participant of a chat room, as listed by the room participants request.
 */
public class MUCParticipant {

	private String jid;
	private String nickname;
	private String firstName;
	private String lastName;
	private String phoneId;
	private String affiliation;
	/**
	 * Primitive boolean, so a participant whose guest flag was never given reads as not a guest.
	 */
	private boolean guest;

	public String getJid() {
		return jid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public boolean isGuest() {
		return guest;
	}
}
