package com.belrito.android.common.calls;

import app.util.SipUtils;
import app.xsi.contact.Contact2;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.controller.CallController;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.ui.res.MiscResourceIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Class represents calls
 * 
 */
public class Call implements Cloneable {
	/**
	 * Value which shows that the call has no transfer source call
	 */
	public static final int NO_TRANSFER_ID = -1;

	/**
	 * Desired audio route codes. Only one is held at a time, and a new call starts with BT.
	 */
	private static final int HANDSET = 1;
	private static final int SPEAKER = 2;
	private static final int BT = 3;

	/** Initial number which identify this call */
	private String originalDialedNumber = "";

	/** Current call name */
	private String displayName = "";

	/** Remote number */
	private String displayNumber = "";

	/** Personal Address Info Name */
	private String paiName = "";

	/** Personal Address Info Number */
	private String paiNumber = "";

	/** Alternative numbers */
	private String[] alternativeNumbers = null;

	/** Call id */
	private int id;

	/** Call state */
	private volatile int state;

	/** Call conference state */
	private volatile int conferenceState;

	/** Is this call outgoing */
	private boolean isOutgoing;

	/** Is this call video */
	private volatile boolean isVideo;

	/** Is remote video available for incoming or outgoing calls. */
	private boolean isRemoteVideoAvailable;

	/** Desired audio mode */
	private int desiredAudioMode;

	/** List of remote contacts */
	private volatile Vector<Contact2> remoteContactInfosList;

	/** The time when real call was started */
	private Date startTime;

	/**
	 * If this call is a "consult" call, this parameter contains the id of the
	 * source call of "transfer talk first" action. "-1" means that no source
	 * call exists
	 */
	private int transferTalkFirstCallId;

	/** The number that the call was redirected from. */
	private String redirectingNumber;

	/** Whether call is a test call */
	private boolean isTestCall;

	/** Is call muted */
	private boolean isMuted;

	/** Is first call in transfer talk first operation completed */
	private boolean isTransferCompleted;

	/** Dialed FAC code */
	private boolean isFAC;

	/** Special DTMFs that will be played after the call is connected */
	private ArrayList<String> waitingDTMFs;

	/** Name of the room for room calls */
	private String roomCallName;

	public Call(int id, Contact2 contact, int state, boolean isVideo, int transferTalkFirstId) {
		this(id, contact, state, isVideo, transferTalkFirstId, false);
	}

	/** Constructor */
	public Call(int id, Contact2 contact, int state, boolean isVideo, int transferTalkFirstId, boolean isFAC) {
		this.originalDialedNumber = "";
		this.displayName = "";
		this.displayNumber = "";
		this.paiName = "";
		this.paiNumber = "";
		this.alternativeNumbers = null;
		this.remoteContactInfosList = new Vector<Contact2>();
		// The conference state is -1 before the first contact is added, so isConference() is false
		// and construction does not recompute display information.
		this.conferenceState = -1;
		this.desiredAudioMode = BT;
		this.redirectingNumber = "";

		// validate initial call state
		if (state != 1 && state != 2 && state != 4) {
			throw new IllegalStateException();
		}

		this.id = id;
		addRemoteContactInfo(contact);
		this.state = state;
		this.isOutgoing = state == 1;
		this.isVideo = isVideo;
		this.isTransferCompleted = false;
		this.transferTalkFirstCallId = transferTalkFirstId;
		this.roomCallName = "";
		this.isFAC = isFAC;
	}

	/** Constructor */
	public Call(int id, Contact2 contact, int state, boolean isVideo, String redirectingParty) {
		// A null redirecting party leaves the number as "", which keeps getRedirectingNumber()
		// non-null.
		this(id, contact, state, isVideo, NO_TRANSFER_ID);

		if (redirectingParty != null) {
			this.redirectingNumber = redirectingParty;
		}
	}

	/** Constructor */
	public Call(int id, Contact2 contact, int state, boolean isVideo, int transferTalkFirstId, boolean isFAC,
			ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber) {
		this(id, contact, state, isVideo, transferTalkFirstId, isFAC);

		this.waitingDTMFs = waitingDTMFs;
		this.isTestCall = isTestCall;

		// A null number keeps the empty default, which keeps getOriginalDialedNumber() non-null.
		if (originalDialedNumber != null) {
			this.originalDialedNumber = originalDialedNumber;
		}
	}

	/** Add new remote contact in the call */
	public void addRemoteContactInfo(Contact2 contact) {
		remoteContactInfosList.add(contact);

		// Display information is recomputed here only for conferences. For a single call,
		// updateDisplayInformation() must be called explicitly.
		if (isConference()) {
			updateDisplayInformation();
		}
	}

	/** Marks the call as completed elsewhere */
	public void completeElsewhere() {
		this.state = 256;
	}

	/**
	 * Alternative numbers.
	 * 
	 * @return alternative call number if any, otherwise - <b>null</b>
	 */
	public String[] getAlternativeNumbers() {
		return alternativeNumbers;
	}

	/** @see #remoteContactInfosList */
	public Contact2 getCallContactInfo() {
		// With no contacts, this returns a new empty Contact2 rather than null. Each call yields a
		// fresh object, so changes made to it are not kept.
		if (this.remoteContactInfosList.size() > 0) {
			return this.remoteContactInfosList.get(0);
		} else {
			return new Contact2();
		}
	}

	/** @see #displayName */
	public String getDisplayName() {
		return displayName;
	}

	/** @see #displayNumber */
	public String getDisplayNumber() {
		return displayNumber;
	}

	/** @see #id */
	public int getId() {
		return id;
	}

	/** Gets original number that identifies this call */
	@NonNull
	public String getOriginalDialedNumber() {
		return originalDialedNumber;
	}

	/** Returns redirecting number for transfer talk first (TTF) call. */
	@NonNull
	public String getRedirectingNumber() {
		return redirectingNumber;
	}

	/**
	 * Gets the remote contact information list
	 * 
	 * @return remote contact information list
	 */
	public Vector<Contact2> getRemoteContactInfosList() {
		return this.remoteContactInfosList;
	}

	/** Get room call name if any */
	@NonNull
	public String getRoomCallName() {
		return roomCallName;
	}

	/** @see #startTime */
	public Date getStartTime() {
		return startTime;
	}

	/** @see #state */
	public int getState() {
		return state;
	}

	/** @see #transferTalkFirstCallId */
	public int getTransferTalkFirstId() {
		return transferTalkFirstCallId;
	}

	/** Returns DTMFs that has to be played after connection. */
	public ArrayList<String> getWaitingDTMFs() {
		return waitingDTMFs;
	}

	/** Does this call has DTMFs that has to be played after connection. */
	public boolean hasWaitingDTMFs() {
		return waitingDTMFs != null && !waitingDTMFs.isEmpty();
	}

	/** Hold the call */
	public void holdCall() {
		state = 16;
	}

	public void initConference() {
		conferenceState = 1;
	}

	public void initConferenceFailed() {
		conferenceState = -1;
		removeLastConferenceContact();
	}

	/** Checks whether the call has been accepted */
	public boolean isAccepted() {
		// The call counts as accepted in any state other than 1, 2, 4, early media (512) or
		// handover (1024). That includes hold, terminated and completed elsewhere.
		return state != 2 && state != 4 && state != 1 && state != 512 && state != 1024;
	}

	/** Checks if call is accepted or just was handover */
	public boolean isAcceptedOrHandover() {
		return isAccepted() || state == 1024;
	}

	/** Checks whether the calls BT is desired */
	public boolean isBTDesired() {
		return desiredAudioMode == BT;
	}

	/** Checks if call in calling state yet */
	public boolean isCalling() {
		return state == 1;
	}

	/** Checks if call was completed elsewhere */
	public boolean isCompletedElsewhere() {
		boolean result = false;
		if (state == 256) {
			result = true;
		}
		return result;
	}

	/** Checks if this call is conference or not */
	public boolean isConference() {
		return conferenceState == 4;
	}

	public boolean isFAC() {
		return isFAC;
	}

	/** Checks whether the calls handset is desired */
	public boolean isHandsetDesired() {
		return desiredAudioMode == HANDSET;
	}

	/** Has this call been muted */
	public boolean isMuted() {
		return isMuted;
	}

	public boolean isOnHold() {
		return state == 16 || state == 32;
	}

	/** Is this call outgoing or incoming */
	public boolean isOutgoing() {
		return isOutgoing;
	}

	/** Is conference pending for this call */
	public boolean isPendingConference() {
		return conferenceState == 1;
	}

	/** Is this call a new participant */
	public boolean isPendingParticipant() {
		return conferenceState == 2;
	}

	/** Checks if its remote hold */
	public boolean isRemoteHold() {
		return state == 32;
	}

	/** Returns if a remote video is offered. */
	public boolean isRemoteVideoAvailable() {
		return isRemoteVideoAvailable;
	}

	/** Checks whether this call is room call or not. */
	public boolean isRoomCall() {
		return !TextUtils.isEmpty(roomCallName);
	}

	/** Checks whether the calls speaker is desired */
	public boolean isSpeakerDesired() {
		return desiredAudioMode == SPEAKER;
	}

	/** Checks if this call terminated */
	public boolean isTerminated() {
		return state == 128;
	}

	/** Is this call a test call */
	public boolean isTestCall() {
		return isTestCall;
	}

	/** Has this call been transferred completed */
	public boolean isTransferCompleted() {
		return isTransferCompleted;
	}

	/** Checks wheteher transfer talk first (TTF) is performed. */
	public boolean isTransferTalkFirst() {
		// -1 is the same value as NO_TRANSFER_ID.
		return transferTalkFirstCallId != -1;
	}

	/** Is this call video */
	public boolean isVideo() {
		return isVideo;
	}

	/** Mute the call */
	public void muteCall() {
		isMuted = true;
	}

	/** Remote hold the call */
	public void remoteHoldCall() {
		state = 32;
	}

	/** Remove a remote contact from an active call */
	public void removeRemoteContactInfo(String aRemoteNumber) {
		// Only NSN or exact matches count, and only the first matching contact is removed.
		for (Contact2 contact : remoteContactInfosList) {
			String remoteNumber = contact.getFormattedNumber();
			PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(aRemoteNumber, remoteNumber);
			boolean isNumbersMatch = (PhoneNumberUtil.MatchType.NSN_MATCH.equals(match) || PhoneNumberUtil.MatchType.EXACT_MATCH
					.equals(match));

			if (isNumbersMatch) {
				remoteContactInfosList.remove(contact);
				// The break is required: the next step of the for-each loop after a removal from
				// the Vector would throw ConcurrentModificationException.
				break;
			}
		}
	}

	/** Reset default participant state */
	public void resetPendingParticipant() {
		conferenceState = -1;
	}

	/** Resume the call */
	public void resumeCall() {
		state = 8;
	}

	/** @see #alternativeNumbers */
	public void setAlternativeNumbers(String[] aAlternativeNumbers) {
		this.alternativeNumbers = aAlternativeNumbers;
	}

	/** Sets BT as a desired AudioMode */
	public void setBTDesired() {
		desiredAudioMode = BT;
	}

	/** Sets handset as a desired AudioMode */
	public void setHandsetDesired() {
		desiredAudioMode = HANDSET;
	}

	/**
	 * Sets the Call's Personal Address Info Name
	 * 
	 * @param name
	 *            Call's Personal Address Info Name
	 */
	public void setPaiName(String name) {
		if (name == null) {
			this.paiName = "";
		} else {
			this.paiName = name;
		}
	}

	/**
	 * Sets the Call's Personal Address Info Number
	 * 
	 * @param number
	 *            Call's Personal Address Info Number
	 */
	public void setPaiNumber(String number) {
		if (number == null) {
			this.paiNumber = "";
		} else {
			this.paiNumber = SipUtils.getUserPart(number);
		}
	}

	/**
	 * Sets default conference state for call which marked as a new participant
	 * of the conference
	 */
	public void setPendingParticipant() {
		conferenceState = 2;
	}

	/** Sets if a remote video is available. */
	public void setRemoteVideoAvailable(boolean isRemoteVideoAvailable) {
		this.isRemoteVideoAvailable = isRemoteVideoAvailable;
	}

	/** Set room call display name */
	public void setRoomCall(String name) {
		roomCallName = name;
	}

	/** Sets speaker as a desired AudioMode */
	public void setSpeakerDesired() {
		desiredAudioMode = SPEAKER;
	}

	/** @see #isVideo() */
	public void setVideo(boolean value) {
		this.isVideo = value;
	}

	/** Sets the call is started */
	public void startCall() {
		// Coming out of handover keeps the earlier start time instead of restarting the clock.
		if (state != 1024) {
			startTime = new Date();
		}
		state = 8;
	}

	/** Start the conference */
	public void startConference(int id) {
		// The call's id changes here. CallInfoHolder keys calls by the id they had when added, so
		// the holder's map key no longer matches.
		this.id = id;
		conferenceState = 4;
		state = 8;
		updateDisplayInformation();
	}

	/** Sets early media call state */
	public void startEarlyMedia() {
		state = 512;
	}

	/** Start the handover */
	public void startHandover() {
		state = 1024;
	}

	/** Terminate the call */
	public void terminateCall() {
		state = 128;
	}

	/** Turn on the flag of transfer completed */
	public void transferCompleted() {
		this.isTransferCompleted = true;
	}

	/** Convert a transfer talk first call to normal call */
	public void transformToNormalCall() {
		transferTalkFirstCallId = NO_TRANSFER_ID;
	}

	/** Unmute the call */
	public void unmuteCall() {
		this.isMuted = false;
	}

	/** Update the call display information */
	public void updateDisplayInformation() {
		// For a conference, both name and number are the conference display string. Otherwise the
		// PAI number is preferred over the contact's formatted number. The PAI name is used when
		// the contact name is empty or has the same user part as the number.
		String name = "";
		String number = "";

		if (isConference()) {
			Context context = CallController.getInstance().getContext();
			name = context.getString(MiscResourceIds.conferenceDisplayName);
			number = CallController.getInstance().getContext().getString(MiscResourceIds.conferenceDisplayName);
		} else {
			String rem = paiNumber;
			if (TextUtils.isEmpty(rem)) {
				rem = getCallContactInfo().getFormattedNumber();
			}
			number = rem;
			name = SipUtils.getContactDisplayName(getCallContactInfo());
			if (TextUtils.isEmpty(name) || SipUtils.getUserPart(name).equals(SipUtils.getUserPart(number))) {
				name = paiName;
			}
		}

		// This only ever clears the FAC flag, never sets it.
		if (!CallHelper.isFACNumber(SipUtils.getUserPart(number))) {
			isFAC = false;
		}

		// Anything from ";roomid=" onward is dropped, e.g. "Bob;roomid=7" becomes "Bob".
		if (name.contains(";roomid=")) {
			name = name.substring(0, name.indexOf(";roomid="));
		}

		if (number.contains(";roomid=")) {
			number = number.substring(0, number.indexOf(";roomid="));
		}

		// When there is no distinct name, the number's user part becomes the name and the number
		// is left empty, so the same value is not shown twice.
		if (!TextUtils.isEmpty(name) && !SipUtils.getUserPart(name).equals(SipUtils.getUserPart(number))) {
			displayName = name;
			displayNumber = SipUtils.getUserPart(number);
		} else {
			displayName = SipUtils.getUserPart(number);
			displayNumber = "";
		}
	}

	/** Sets the call state to incoming */
	public void updateIncoming() {
		state = 2;
	}

	/**
	 * Removes last conference contact
	 */
	private void removeLastConferenceContact() {
		if (isConference() && remoteContactInfosList.size() > 0) {
			remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
		}
	}

	/** Sets contactInfoList to new empty vector */
	private void resetRemoteContactInfosList() {
		remoteContactInfosList = new Vector<Contact2>();
	}

	@Override
	public Call clone() throws CloneNotSupportedException {
		// super.clone() copies fields shallowly. The clone gets its own contact Vector holding the
		// same Contact2 objects. waitingDTMFs, alternativeNumbers and startTime stay shared with
		// the original.
		Call cloned = (Call) super.clone();
		cloned.resetRemoteContactInfosList();
		for (Contact2 contactInfo : remoteContactInfosList) {
			cloned.addRemoteContactInfo(contactInfo);
		}
		return cloned;
	}
}
