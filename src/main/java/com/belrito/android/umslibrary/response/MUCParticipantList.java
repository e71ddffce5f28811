/*
 * Response carrying a room's participant list, along with the common reply fields it inherits from
 * UMSResponse.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.List;

/**
 * The participants of a room.
 */
public class MUCParticipantList extends UMSResponse {

	private List<MUCParticipant> participants;

	/**
	 * Returns the held list itself, not a copy, so changes a caller makes show up here. It is null
	 * when the list was never assigned.
	 */
	public List<MUCParticipant> getParticipants() {
		return participants;
	}
}
