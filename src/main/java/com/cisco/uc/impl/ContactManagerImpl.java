/*
 * Looks up a contact by GUID, or the self contact, by forwarding straight to native methods and
 * returning their result unchanged.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Contact;
import com.cisco.uc.ContactManager;

class ContactManagerImpl implements ContactManager {

	private long m_handle;
	
	private native Contact getContactByIDNative(String guid);

	
	private native Contact getSelfContactNative();

	@Override
	public Contact getContactById(String guid) {
		return getContactByIDNative(guid);
	}

	
	@Override
	public Contact getSelfContact() {
		return getSelfContactNative();
	}

	
}
