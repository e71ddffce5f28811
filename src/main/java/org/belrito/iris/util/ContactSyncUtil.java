package org.belrito.iris.util;

import app.contacts.ContactsManager;
import app.log.Logger2;

/**
 * The directory refresh that HomeScreenActivity schedules after syncing the saved directory contacts:
 * the enterprise directory sources are fetched again.
 */
public class ContactSyncUtil {

	public static void syncContacts(String appName) {
		Logger2.debug("ContactSyncUtil", "Directory refresh for " + appName);
		ContactsManager.getInstance().refreshEnterpriseSources();
	}
}
