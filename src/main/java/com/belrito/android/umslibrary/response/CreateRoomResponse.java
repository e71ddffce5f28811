package com.belrito.android.umslibrary.response;

/**
 * Reply to the room creation request, carrying the JID of the new room.
 */
public class CreateRoomResponse extends UMSResponse {

	private String roomJid;

	public String getRoomJid() {
		return roomJid;
	}
}
