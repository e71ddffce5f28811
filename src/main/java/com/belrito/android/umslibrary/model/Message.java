package com.belrito.android.umslibrary.model;

import app.log.Logger2;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Chat message model filled by Gson. Transient fields are skipped by Gson and are set or derived
 * locally. The STATE_* values are distinct bits, so msgStatus may hold several at once.
 */
public class Message {

	/**
	 * Message state pending, i.e. not saved in DB
	 */
	public static final int STATE_PENDING = 0x10;

	/**
	 * Message state undelivered
	 */
	public static final int STATE_UNDELIVERED = 0x08;

	/**
	 * Message state unread
	 */
	public static final int STATE_UNREAD = 0x04;

	/**
	 * Message state Read or delivered
	 */
	public static final int STATE_READ = 0x02;

	/**
	 * CHAT_TYPE_CHAT = chat
	 */
	public static final String CHAT_TYPE_CHAT = "chat";
	/**
	 * CHAT_TYPE_SMS = SMS
	 */
	public static final String CHAT_TYPE_SMS = "SMS";

	/**
	 * CHAT_TYPE_ALIAS = groupalias
	 */
	public static final String CHAT_TYPE_ALIAS = "groupalias";

	/**
	 * CHAT_TYPE_BROADCAST = groupbroadcast
	 */
	public static final String CHAT_TYPE_BROADCAST = "groupbroadcast";

	/**
	 * CHAT_TYPE_GROUP = groupchat
	 */
	public static final String CHAT_TYPE_GROUP = "groupchat";

	/**
	 * CHAT_TYPE_ALERT = groupalert
	 */
	public static final String CHAT_TYPE_ALERT = "groupalert";

	/**
	 * getSender treats this type like groupchat and returns participant as the sender.
	 */
	public static final String CHAT_TYPE_ADHOC_GROUP = "groupchatad";

	/**
	 * My room keyword = -myroom-
	 */
	public static final String mucroom_keyword = "-myroom-";

	private static final String TAG = "Message";

	/**
	 * msgId = database message id, windowId = windows id, updatedTs, last
	 * message update timestamp, createdTs = message received timestamp, type =
	 * message type, from = from contact id, to = to contact id, participant =
	 * participant of chat session, body = message content, isSender = is
	 * message from me, lang = language of message, msgStatus = detail message
	 * status (STATE_* flags)
	 */
	@SerializedName("msgid")
	private String msgId;
	@SerializedName("thread_id")
	private String windowId;
	@SerializedName("updatedTs")
	private Long updatedTs;
	@SerializedName("createdTs")
	private Long createdTs;
	@SerializedName("guestFirst")
	private String guestFirst;
	@SerializedName("guestLast")
	private String guestLast;
	@SerializedName("type")
	private String type;
	@SerializedName("from")
	private String from;
	@SerializedName("to")
	private String to;
	@SerializedName("participant")
	private String participant;
	@SerializedName("body")
	private String body;
	@SerializedName("isSender")
	private Boolean isSender;
	@SerializedName("lang")
	private String lang;
	private String domain;
	private Integer msgStatus;
	/**
	 * Boxed so that null means no read flag was given. isMsgUnread then falls back to the
	 * STATE_UNREAD bit of msgStatus.
	 */
	@SerializedName("read")
	private Boolean read;

	@SerializedName("members")
	private ArrayList<JID> members;
	
	@SerializedName("customType")
	private String customType;

	/**
	 * Contact id, derived in getContactId()
	 */
	private transient String contactId;

	/**
	 * members name list, a,b,c ...
	 */
	private transient String membersNameList;

	public static final int START_BALLOON_POSITION = 1;
	public static final int MIDDLE_BALLOON_POSITION = 2;
	public static final int END_BALLOON_POSITION = 3;

	public Message() {
		// no-arg
	}

	/**
	 * Lowercases each JID in place, so the caller's list changes too, and the same list is
	 * returned. A null list, null elements and empty jids pass through unchanged.
	 */
	private ArrayList<JID> toLowerCase(ArrayList<JID> members) {
		if (members != null) {
			ListIterator<JID> iter = members.listIterator();
			while (iter.hasNext()) {
				JID jid = iter.next();
				if (jid != null)
					jid.setJid(TextUtils.isEmpty(jid.getJid()) ? jid.getJid()
							: jid.getJid().toLowerCase());
				// set updated member to iter
				iter.set(jid);
			}
		}
		return members;
	}

	private transient int mBalloonPosition;

	/**
	 * @return the msgStatus
	 */
	public Integer getMsgStatus() {
		return this.msgStatus;
	}

	/**
	 * @return the balloonPosition
	 */
	public int getBalloonPosition() {
		return this.mBalloonPosition;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return this.body;
	}

	/**
	 * @return the contactId
	 */
	public String getContactId() {
		// SMS, matched by type or customType ignoring case, resolves to the other party: to when
		// this side sent it, from otherwise. Every other type uses participant. Each call
		// overwrites contactId, so a value from setContactId lasts only until the next call.
		if (CHAT_TYPE_SMS.equalsIgnoreCase(type)
				|| CHAT_TYPE_SMS.equalsIgnoreCase(customType)) {
			contactId = this.isSender() ? to : from;
		} else {
			contactId = this.getParticipant();
		}
		return contactId;
	}

	/**
	 * @return the createdTs
	 */
	public Long getCreatedTs() {
		return this.createdTs;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return this.domain;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return this.from;
	}

	/**
	 * 
	 * @return guest's first name
	 */
	public String getGuestFirst() {
		return guestFirst;
	}

	/**
	 * 
	 * @return guest's last name
	 */
	public String getGuestLast() {
		return guestLast;
	}

	/**
	 * @return the lang
	 */
	public String getLang() {
		return lang;
	}

	public ArrayList<JID> getMembers() {
		return toLowerCase(members);
	}

	/**
	 * The result is cached, including the empty string for no members, so later member changes do
	 * not show until setMembersNameList(null). Example: members "A@x" and "b@y" give "a@x,b@y",
	 * because getMembers() lowercases them.
	 */
	public String getMembersNameList() {

		if (membersNameList != null)
			return membersNameList;

		if (members == null || members.size() == 0) {
			membersNameList = "";
			return membersNameList;
		}

		StringBuilder sBuilder = new StringBuilder();
		for (JID member : getMembers()) {
			sBuilder.append(member.getJid());
			sBuilder.append(',');
		}

		sBuilder.deleteCharAt(sBuilder.length() - 1);
		membersNameList = sBuilder.toString();

		return membersNameList;
	}

	/**
	 * @return the msgId
	 */
	public String getMsgId() {
		return this.msgId;
	}

	/**
	 * @return the participant
	 */
	public String getParticipant() {
		return this.participant;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		// Switching on a String throws NullPointerException when type is null. The match is
		// case-sensitive, unlike the equalsIgnoreCase checks elsewhere. chat, groupalias and
		// unknown types use from; group chats use participant.
		String type = this.type;
		switch (type) {

		case Message.CHAT_TYPE_CHAT: // chat
		case Message.CHAT_TYPE_ALIAS: // groupalias
			return from;

		case Message.CHAT_TYPE_ADHOC_GROUP: // groupchatad
		case Message.CHAT_TYPE_GROUP: // groupchat
			return participant;
		default:
			return from;
		}

	}

	/**
	 * @return the to
	 */
	public String getTo() {
		return this.to;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	public String getCustomType() {
		return this.customType;
	}
	/**
	 * @return the updatedTs
	 */
	public Long getUpdatedTs() {
		return this.updatedTs;
	}

	/**
	 * @return the windowId
	 */
	public String getWindowId() {
		return this.windowId;
	}

	/**
	 * Drops the type and the one character before it. Example: windowId "abc_groupchat" with type
	 * "groupchat" gives "abc". groupalert yields null. If type is null or sits at index 0, the
	 * exception is caught and windowId is returned unchanged.
	 */
	public String getWindowWithoutType() {
		if (Message.CHAT_TYPE_ALERT.equalsIgnoreCase(type)) {
			return null;
		} else {
			String windowIdWithoutType = null;
			try {
				if (Message.CHAT_TYPE_ALERT.equalsIgnoreCase(type)) {
					return null;
				}

				if ((windowId != null)
						&& (windowId.indexOf(type)) != -1) {
					windowIdWithoutType = windowId.substring(0,
							windowId.indexOf(type) - 1);
				} else {
					windowIdWithoutType = windowId;
				}
			} catch (Exception e) {
				windowIdWithoutType = windowId;
				Logger2.errorWithCause(TAG, e.getMessage(), e);
			}
			return windowIdWithoutType;
		}
	}

	/**
	 * @return true if unread
	 */
	public boolean isMsgUnread() {
		// An explicit read flag wins. Otherwise the STATE_UNREAD bit decides, e.g. msgStatus 0x06
		// is unread. A null msgStatus counts as read.
		if (read == null)
			return getMsgStatus() != null
					&& (getMsgStatus() & Message.STATE_UNREAD) == Message.STATE_UNREAD;
		else
			return !read;
	}

	/**
	 * @return isRead
	 */
	public boolean isRead() {
		// null reads as false, so isRead() and isMsgUnread() can both be false when neither read
		// nor the unread bit is set.
		return read == null ? false : read;
	}

	/**
	 * @return the isSender
	 */
	public Boolean isSender() {
		return this.isSender == null ? false : this.isSender;
	}

	private boolean showDayView;

	public boolean isShowDayView() {
		return this.showDayView;
	}

	/**
	 * @param balloonPosition
	 *            the balloonPosition to set
	 */
	public void setBalloonPosition(int balloonPosition) {
		this.mBalloonPosition = balloonPosition;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @param contactId
	 *            the contactId to set
	 */
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	/**
	 * @param createdTs
	 *            the createdTs to set
	 */
	public void setCreatedTs(Long createdTs) {
		this.createdTs = createdTs;
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}
	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @param from
	 *            the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * 
	 * @param guestFirst
	 *            guest's first name, e.g <guestFirst>efg</guestFirst>
	 */
	public void setGuestFirst(String guestFirst) {
		this.guestFirst = guestFirst;
	}

	/**
	 * 
	 * @param guestLast
	 *            guest's last name, e.g <guestLast>adc</guestLast>
	 */
	public void setGuestLast(String guestLast) {
		this.guestLast = guestLast;
	}

	/**
	 * @param isSender
	 *            the isSender to set
	 */
	public void setIsSender(Boolean isSender) {
		this.isSender = isSender;
	}

	/**
	 * @param lang
	 *            the lang to set
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * 
	 * @param members
	 *            member list
	 */
	public void setMembers(ArrayList<JID> members) {
		this.members = toLowerCase(members);
	}

	/**
	 * 
	 * @param membersNameList
	 *            members name list, a, b, c...
	 */
	public void setMembersNameList(String membersNameList) {
		this.membersNameList = membersNameList;
	}

	/**
	 * 
	 * @param msgId
	 *            the msgId to set
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * 
	 * @param msgStatus
	 *            the msgStatus to set
	 */
	public void setMsgStatus(Integer msgStatus) {
		this.msgStatus = msgStatus;
	}

	/**
	 * 
	 * @param participant
	 *            the participant to set
	 */
	public void setParticipant(String participant) {
		this.participant = participant;
	}

	/**
	 * @param isRead
	 *            the isRead to set
	 */
	public void setRead(boolean isRead) {
		this.read = isRead;
	}

	/**
	 * 
	 * @param showDayView
	 *            for showing date in listview
	 */
	public void setShowDayView(boolean showDayView) {
		this.showDayView = showDayView;
	}

	/**
	 * 
	 * @param to
	 *            the to to set
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 
	 * @param updateTs
	 *            the updatedTs to set
	 */
	public void setUpdatedTs(Long updateTs) {
		this.updatedTs = updateTs;
	}

	/**
	 * 
	 * @param windowId
	 *            the windowId to set
	 */
	public void setWindowId(String windowId) {
		this.windowId = windowId;
	}

	/**
	 * Copy constructor.
	 */
	public Message(Message aMsg) {

		// read is copied from the field so null stays null, while isSender() turns null into
		// false. getMembers() lowercases the source's members in place, and the copy shares that
		// list. contactId and showDayView are not copied.
		this.msgId = aMsg.getMsgId();
		this.windowId = aMsg.getWindowId();
		this.updatedTs = aMsg.getUpdatedTs();
		this.createdTs = aMsg.getCreatedTs();
		this.guestFirst = aMsg.getGuestFirst();
		this.guestLast = aMsg.getGuestLast();
		this.type = aMsg.getType();
		this.from = aMsg.getFrom();
		this.to = aMsg.getTo();
		this.participant = aMsg.getParticipant();
		this.body = aMsg.getBody();
		this.isSender = aMsg.isSender();
		this.lang = aMsg.getLang();
		this.msgStatus = aMsg.getMsgStatus();
		this.read = aMsg.read;
		this.domain = aMsg.getDomain();
		this.mBalloonPosition = aMsg.getBalloonPosition();
		this.members = aMsg.getMembers();
		this.membersNameList = aMsg.getMembersNameList();
		this.customType=aMsg.getCustomType();

	}

	/**
	 * members, domain, read and customType stay null. The participants argument becomes
	 * participant.
	 */
	public Message(String msgId, String windowId, String type, String to,
			String from, String lang, String body, String participants,
			Integer msgStatus, Boolean isSender, String guestFirst,
			String guestLast, Long cts, Long ts) {

		this.msgId = msgId;
		this.windowId = windowId;
		this.updatedTs = ts;
		this.createdTs = cts;
		this.guestLast = guestLast;
		this.type = type;
		this.from = from;
		this.to = to;
		this.participant = participants;
		this.body = body;
		this.isSender = isSender;
		this.lang = lang;
		this.msgStatus = msgStatus;
		this.guestFirst = guestFirst;

	}
}
