/*
 * Conference XSI call that always has the fixed id XSI_CONFERENCE and collects its participant
 * calls in a thread-safe list. Its display name joins the participant names, its number is the
 * localized conference label, and call control follows the first participant.
 */
package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;

import res.app.shared.core.CallStrings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XsiConference extends XsiCall {

	public static final String ID_CONFERENCE = "XSI_CONFERENCE";
	private CopyOnWriteArrayList<XsiCall> participants;

	public XsiConference() {
		super(ID_CONFERENCE);
		participants = new CopyOnWriteArrayList<>();
	}

	public void addParticipant(final XsiCall participant) {
		this.participants.add(participant);
	}

	@Override
	public boolean equals(final Object o) {
		// Every instance has the same id, so any two conferences compare equal.
		if (!(o instanceof XsiConference)) {
			return false;
		}
		return super.equals(o);
	}

	@Override
	public String getDisplayName() {
		final StringBuilder displayName = new StringBuilder();
		boolean isFirst = true;

		// Participants A and B give "A, B"; with no participants the result is an empty string.
		for (final XsiCall participant : this.participants) {
			if (isFirst) {
				isFirst = false;
			} else {
				displayName.append(", ");
			}
			displayName.append(participant.getDisplayName());
		}
		return displayName.toString();
	}

	@Override
	public String getDisplayNumber() {
		return CallController.getInstance().getContext()
				.getString(CallStrings.conference);
	}

	/**
	 * Returns the participants that are part of this conference call
	 */
	public List<XsiCall> getParticipants() {
		// The list itself is returned, so changes made by callers alter this conference.
		return this.participants;
	}

	@Override
	public boolean hasCallControl() {
		// An empty list means no call control; otherwise the first participant decides.
		return !this.participants.isEmpty()
				&& this.participants.get(0) != null
				&& this.participants.get(0).hasCallControl();
	}

	/**
	 * Checks if the participants is part of this conference or not
	 */
	public boolean hasParticipant(final XsiCall participant) {
		return this.participants.contains(participant);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean isConference() {
		return true;
	}

	public void removeParticipant(final XsiCall participant) {
		this.participants.remove(participant);
	}

	/**
	 * Removing by XsiCall equality (the callId) and then appending swaps a stale entry for the new
	 * object and moves it to the end. This can change which participant comes first for
	 * hasCallControl.
	 */
	public void updateParticipant(final XsiCall participant) {
		this.participants.remove(participant);
		this.participants.add(participant);
	}
}
