package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The JIDs of the rooms the user is active in.
 */
public class MUCRoomListResponse extends UMSResponse {

	private List<String> roomList;

	public List<String> getRoomList() {
		return roomList;
	}
}
