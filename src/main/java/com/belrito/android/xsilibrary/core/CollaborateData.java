package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's Collaborate (UVS) bridge: its id, dial-in number and extension, and its rooms.
 */
public class CollaborateData {
	private String bridgeId;
	private String phoneNumber;
	private String extension;
	private int maxParticipants;
	private ArrayList<RoomData> rooms;

	public String getBridgeId() {
		return bridgeId;
	}

	public String getId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/** The address to dial the bridge on: its number. */
	public String getPrimaryAddress() {
		return phoneNumber;
	}

	/** The address to dial the bridge on when it has no number: its extension. */
	public String getSecondaryAddress() {
		return extension;
	}

	public int getMaxParticipants() {
		return maxParticipants;
	}

	public void setMaxParticipants(int maxParticipants) {
		this.maxParticipants = maxParticipants;
	}

	public ArrayList<RoomData> getRooms() {
		return rooms;
	}

	public void setRooms(ArrayList<RoomData> rooms) {
		this.rooms = rooms;
	}
}
