package com.belrito.android.umslibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response for my-room-call-bridge api call
 */
public class MyRoomCallBridgeInfoResponse extends UMSResponse {

	/**
	 * The hyphenated key is mapped explicitly. The payload is kept as an unparsed string.
	 */
	@SerializedName("my-room-call-bridge")
	private String myRoomCallBridgeData;

	/**
	 * @return the myRoomCallBridgeData
	 */
	public String getMyRoomCallBridgeData() {
		return myRoomCallBridgeData;
	}
}
