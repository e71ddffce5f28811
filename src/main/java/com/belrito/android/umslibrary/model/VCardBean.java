/*
 * Serializable holder for a contact's card data, keyed by contactId: avatar and its mime type,
 * chat and conference-call values, SIP URI, platform selection, status, timestamp, raw vcard and
 * meeting URLs. Equality and hash code depend only on contactId. As a result, two beans with the
 * same id count as one entry in a HashSet or as one map key, even when their other fields differ.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class VCardBean implements Serializable {

	public static final String UCONE_ROOM = "ucone";

	public static final String WEBEX_ROOM = "webex";

	private String avatar;
	private String chat;
	private String confCall;

	private String contactId;
	private String jid;
	private String mimeType;
	private String platformSelection;

	private String prodId;
	private String sipURI;
	private Long status;
	private Long ts;
	private String vcard;

	private String webexMeetingsSipUrl;

	private String webexMeetingsUrl;

	public VCardBean() {

	}

	/**
	 * A null argument, an argument of another type, or a null id on the other bean each throw
	 * inside the try and reach the false return. When this bean's id is null and the other's is
	 * set, equals returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		// equal when contact ids match; any failure counts as not equal
		try {
			return ((VCardBean) obj).getContactId().equals(contactId);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Hashes only contactId to stay consistent with equals. A null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return contactId == null ? 0 : contactId.hashCode();
	}

	public String getAvatar() {
		return avatar;
	}

	public String getChat() {
		return chat;
	}

	public String getConfCall() {
		return confCall;
	}

	public String getContactId() {
		return contactId;
	}

	public String getJid() {
		return jid;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPlatformSelection() {
		return platformSelection;
	}

	public String getProdId() {
		return prodId;
	}

	public String getSipURI() {
		return sipURI;
	}

	public Long getStatus() {
		return status;
	}

	public Long getTs() {
		return ts;
	}

	public String getVcard() {
		return vcard;
	}

	public String getWebexMeetingsSipUrl() {
		return webexMeetingsSipUrl;
	}

	public String getWebexMeetingsUrl() {
		return webexMeetingsUrl;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setChat(String chat) {
		this.chat = chat;
	}

	public void setConfCall(String confCall) {
		this.confCall = confCall;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPlatformSelection(String platformSelection) {
		this.platformSelection = platformSelection;
	}

	public void setProdId(String prodId) {
		this.prodId = prodId;
	}

	public void setSipURI(String sipURI) {
		this.sipURI = sipURI;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public void setVcard(String vcard) {
		this.vcard = vcard;
	}

	public void setWebexMeetingsSipUrl(String webexMeetingsSipUrl) {
		this.webexMeetingsSipUrl = webexMeetingsSipUrl;
	}

	public void setWebexMeetingsUrl(String webexMeetingsUrl) {
		this.webexMeetingsUrl = webexMeetingsUrl;
	}

	/**
	 * Sets only contactId, which is all equals and hashCode look at.
	 */
	public VCardBean(String contactId) {
		super();
		this.contactId = contactId;
	}

	/**
	 * Parameter order differs from field order. jid, prodId, status and vcard are not set here and
	 * stay null.
	 */
	public VCardBean(String sipURI, String confCall, String avatar,
			String mimeType, String chat, Long ts, String contactId,
			String platformSelection, String webexMeetingsUrl,
			String webexMeetingsSipUrl) {
		super();
		this.sipURI = sipURI;
		this.confCall = confCall;
		this.avatar = avatar;
		this.mimeType = mimeType;
		this.chat = chat;
		this.ts = ts;
		this.contactId = contactId;
		this.platformSelection = platformSelection;
		this.webexMeetingsUrl = webexMeetingsUrl;
		this.webexMeetingsSipUrl = webexMeetingsSipUrl;
	}

}
