/*
 * Mutable holder for one room: its id, type and name, each stored and returned as given.
 */
package com.belrito.android.xsilibrary.core;

public class RoomData {
	private String roomId;
	private String roomType;
	private String name;

	public String getRoomId() {
		return roomId;
	}

	/**
	 * Alias of getRoomId; both return roomId, so the two never differ.
	 */
	public String getId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomType() {
		return roomType;
	}

	public void setRoomType(String roomType) {
		this.roomType = roomType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
