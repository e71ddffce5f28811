package org.belrito.iris.util;

import app.log.Logger2;
import app.xsi.service.ServerCredentials;

/**
 * Keeps the XSI session of the signed-in user (user name, password, token type) as the stored session,
 * so that the next start signs in with it.
 */
public class SessionUtils {

	public static void applySession(ServerCredentials session) {
		if (session == null) {
			Logger2.debug("SessionUtils", "no session to apply");
			return;
		}
		PreferenceUtil.getInstance().saveCredentials(session.getUsername(), session.getPassword(), session.getTokenType(),
				PreferenceUtil.getTokenExpiration(), PreferenceUtil.getStringPref("uSsoIdpName", null));
	}
}
