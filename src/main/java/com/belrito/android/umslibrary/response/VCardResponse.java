/*
 * Extends UMSResponse with a jid, a long timestamp, a single VCardBean and a list of VCardBean.
 * Either vCard slot may be null, and the setters store the given references as they are.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.VCardBean;

import java.util.List;

public class VCardResponse extends UMSResponse {

	private String jid;
	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long ts;
	private VCardBean vcard;
	private List<VCardBean> vcards;

	public String getJid() {
		return jid;
	}

	public long getTs() {
		return ts;
	}

	public VCardBean getVcard() {
		return vcard;
	}

	public List<VCardBean> getVcards() {
		return vcards;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public void setVcard(VCardBean vCardBean) {
		this.vcard = vCardBean;
	}

	public void setVcards(List<VCardBean> vCardBeans) {
		this.vcards = vCardBeans;
	}

}
