/*
 * Holds a group conversation member's jid and compares jids ignoring case, so instances holding
 * "a@x" and "A@X" are equal.
 */
package com.belrito.android.umslibrary.model;

/**
 * A member of a group conversation, sent and received as <code>{"jid": "..."}</code>.
 */
public class JID {

	private String jid;

	public JID(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof JID)) {
			return false;
		}
		String other = ((JID) o).jid;
		return jid == null ? other == null : jid.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// Lowercases before hashing, so jids that differ only in case hash alike, as equals needs.
		return jid == null ? 0 : jid.toLowerCase().hashCode();
	}
}
