/*
 * Callback for multi-user chat rooms, reporting participant changes and subject changes keyed by
 * the internal room JID.
 */
package app.chat.callback;

import com.belrito.android.umslibrary.model.MUCParticipant;

public interface ParticipantListener {

	public void onParticipantChanged(String internalRoomJid, MUCParticipant p);

	public void onSubjectChanged(String internalRoomJid, String subject);

}
