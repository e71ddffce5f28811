package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * Presence of the requested users; <code>presence</code> is the user's own aggregated presence
 * when the gateway sends it.
 */
public class PresenceInfoResponse extends UMSResponse {

	private List<PresenceBean> users;

	private PresenceBean presence;

	public List<PresenceBean> getUsers() {
		return users;
	}

	public PresenceBean getPresence() {
		return presence;
	}
}
