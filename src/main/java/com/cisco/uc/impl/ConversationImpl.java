/*
 * Reads a conversation's properties through native methods. Scalar getters forward directly, the
 * two contact lists are copied from native arrays into ArrayLists, and the last readable activity
 * time is turned from a long into a Date. Nothing is cached, so each call goes back to native
 * code. finalize calls the native destructor when the object is collected.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationImpl implements Conversation {

	protected long m_handle;
	
	protected void finalize() {
		destructor();
    }
	
	public native void destructor();
	
	private final native Contact[] getContactListNative();

	/**
	 * Copies the native array into an ArrayList presized to its length, keeping its order. A null
	 * array gives null rather than an empty list, so callers must check. An empty array gives an
	 * empty list.
	 */
	@Override
	public List<Contact> getContactList() {
		Contact cl[] = getContactListNative();
		if (cl != null) {
			int len = cl.length;
			
			List<Contact> list = new ArrayList<Contact>(len);
			
			for ( int i = 0; i < len; i++) {
				list.add(i, cl[i]);
			}
			
			return list;
		} else{
			return null;
		}
	}
	
	
	private final native String getConversationIdNative();
	
	private final native boolean getIsFavoriteNative();
	
	private final native int getIsMentionNotificationsNative();
	
	private final native int getIsMessageNotificationsNative();
	
	private final native boolean getIsMutedNative();
	
	private final native boolean getIsReadNative();
	
	private final native Contact[] getModeratorListNative();
	
	private final native String getTitleNative();
	
	private final native boolean getIsEncryptedNative();
	
	private final native boolean getIsModeratedNative();
	
	private final native boolean getIsAnnouncementNative();
	
	private final native boolean getIsEphemeralNative();
	
	private final native long getLastReadableActivityDateNative();
	
	private final native boolean getIsNotifiableNative();
	
	private final native boolean getOneToOneNative();

	@Override
	public String getConversationId() {
		return getConversationIdNative();
	}

	@Override
	public boolean getIsFavorite() {
		return getIsFavoriteNative();
	}

	@Override
	public int getIsMentionNotifications() {
		return getIsMentionNotificationsNative();
	}

	@Override
	public int getIsMessageNotifications() {
		return getIsMessageNotificationsNative();
	}

	@Override
	public boolean getIsMuted() {
		return getIsMutedNative();
	}

	@Override
	public boolean getIsRead() {
		return getIsReadNative();
	}

	/**
	 * Works the same way as getContactList: null from native stays null, otherwise the list
	 * matches the array element for element.
	 */
	@Override
	public List<Contact> getModeratorList() {
		Contact cl[] = getModeratorListNative();
		if (cl != null) {
			int len = cl.length;
			List<Contact> list = new ArrayList<Contact>(len);
			for ( int i = 0; i < len; i++) {
				list.add(i, cl[i]);
			}
			return list;
		} else{
			return null;
		}
	}

	@Override
	public String getTitle() {
		return getTitleNative();
	}

	@Override
	public boolean getIsEncrypted() {
		return getIsEncryptedNative();
	}

	@Override
	public boolean getIsModerated() {
		return getIsModeratedNative();
	}

	@Override
	public boolean getIsAnnouncement() {
		return getIsAnnouncementNative();
	}

	@Override
	public boolean getIsEphemeral() {
		return getIsEphemeralNative();
	}

	/**
	 * The long is taken as milliseconds since the epoch with no check, so 0 gives the 1970 epoch
	 * Date instead of null.
	 */
	@Override
	public Date getLastReadableActivityDate() {
		return new Date(getLastReadableActivityDateNative());
	}

	@Override
	public boolean getIsNotifiable() {
		return getIsNotifiableNative();
	}

	@Override
	public boolean getOneToOne() {
		return getOneToOneNative();
	}
	
}
