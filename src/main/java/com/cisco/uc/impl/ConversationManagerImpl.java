/*
 * Manages conversations by pairing native operations with Java adapters in both directions. Calls
 * that create or fetch a conversation wrap the caller's callback in the inner ConversationCreate
 * and hand that wrapper to native code, which reports back with an ID or a status code. Events
 * from native code reach the ConversationManagerDelegateImpl registered by setDelegate. It
 * resolves IDs to Conversation objects where needed, then forwards them to the caller's delegate,
 * either posted to a Handler on the given Looper or run directly on the reporting thread.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import java.lang.ref.WeakReference;
import java.util.Date;

class ConversationManagerImpl implements ConversationManager {

	private long m_handle;

	ConversationManagerDelegateImpl conversationManagerDelegate;
	
	@Override
	public native boolean canAddOrRemoveParticipant(String conversationId);
	
	/**
	 * Adapter handed to native code in place of the caller's callback. As a non-static inner class
	 * it can call the enclosing manager's getConversationByID, so onSuccess turns a conversation
	 * ID into a Conversation before passing it on. onError passes the status code through
	 * unchanged.
	 */
	class ConversationCreate
    {
        ConversationManager.ConversationCreate conversationCreate;
        public ConversationCreate(ConversationManager.ConversationCreate conversationCreate) {
            this.conversationCreate = conversationCreate;
        }
        void onError(int statusCode)
        {
            conversationCreate.onError(statusCode);
        }
        void onSuccess(String conversationId)
        {
            conversationCreate.onSuccess(getConversationByID(conversationId));
        }
    }

	private native void getConversationByContactNative(String contactId, boolean createIfNotExist, ConversationManagerImpl.ConversationCreate conversationCreate);

	private native void getConversationByEmailNative(String email, boolean createIfNotExist, ConversationManagerImpl.ConversationCreate conversationCreate);

	/**
	 * Overloads the public getGroupConversation by the type of its last parameter: this class's
	 * ConversationCreate rather than the interface's.
	 */
	private native void getGroupConversation(String title, String[] inviteIds, boolean fetchIfExist, ConversationCreate conversationCreate);

	private native long getConversationLastSeenNative(String guid);

	@Override
	public native int getUnreadCounter(int counterType);

	@Override
	public native boolean markConversationAsRead(String guid);

	@Override
	public native int getConversationNotificationsSettings(String guid);

	@Override
	public native void setConversationNotificationsSettings(String guid, int notifiType);

	@Override
	public native boolean isModerationEnabled();

	@Override
	public native void assignModerator(String conversationId, String participantId);

	@Override
	public native void removeModerator(String conversationId, String participantId);

	@Override
	public native void leaveConversation(String conversationId, ConversationManager.GenericCallbackWithError congvLeftCallback);

	@Override
	public native void addParticipant(String conversationId, String participantId, ConversationManager.GenericCallbackWithError addParticipantCallback);

	@Override
	public native void removeParticipant(String conversationId, String participantId, ConversationManager.GenericCallback genericCallback);

	@Override
	public native Contact[] getReaders(String conversationId);

	@Override
	public native int getGlobalNotificationsSettings();

	@Override
	public native void setGlobalNotificationsSettings(int notifiType);

	@Override
	public native void toggleConversationMute(String conversationId, boolean mute);

	@Override
	public native void toggleConversationFavorite(String conversationId, boolean favorite);

	@Override
	public native void renameConversation(String conversationId, String name);

	private native void setDelegateNative(ConversationManagerDelegateImpl delegate);


	@Override
	public native Conversation getConversationByID(String conversationId);

	private final native Conversation[] getListNative();

	@Override
	public void getConversationByContact(String personId, boolean fetchIfExist, ConversationManager.ConversationCreate conversationCreate) {
		getConversationByContactNative(personId, fetchIfExist, new ConversationManagerImpl.ConversationCreate(conversationCreate));
	}

	@Override
	public void getConversationByEmail(String email, boolean fetchIfExist, ConversationManager.ConversationCreate conversationCreate) {
		getConversationByEmailNative(email, fetchIfExist, new ConversationManagerImpl.ConversationCreate(conversationCreate));
	}

	@Override
	public void getGroupConversation(String title, String[] inviteIds, boolean fetchIfExist, ConversationManager.ConversationCreate conversationCreate) {
		// Resolves to the private native overload, not back to this method, because the wrapper's
		// static type is ConversationManagerImpl.ConversationCreate.
		getGroupConversation(title, inviteIds, fetchIfExist, new ConversationManagerImpl.ConversationCreate(conversationCreate));
	}

	@Override
	public Date getConversationLastSeen(String guid) {
		long val = getConversationLastSeenNative(guid);
        // Only a positive value becomes a Date; 0 or a negative value returns null. For example,
        // 1000 gives one second after the epoch, and 0 gives null.
        if(val > 0)
        {
            return new Date(val);
        }
		return null;
	}

	@Override
	public Conversation[] getList() {
		Conversation[] conversations = getListNative();
		// A null from native becomes an empty array, so callers can iterate the result without a
		// null check.
		if(conversations != null)
		{
			return conversations;
		}
		return new Conversation[0];
	}

	public void setDelegate(ConversationManager.ConversationManagerDelegate delegate,  Looper eventHandler) {
		conversationManagerDelegate = new ConversationManagerDelegateImpl(delegate,this);
		// The Handler is set before the wrapper is passed to native code, so any event delivered
		// after registration already sees it. A null Looper leaves delegateHandler null, and
		// callbacks then run synchronously on whichever thread invokes the wrapper.
		conversationManagerDelegate.delegateHandler = eventHandler != null ? new Handler(eventHandler) : null;
		setDelegateNative(conversationManagerDelegate);
	}

	/**
	 * Static nested class holding only a WeakReference to the manager, so the wrapper does not
	 * keep the manager alive. Once the manager is collected, events that need an ID lookup are
	 * dropped, while the rest still reach the delegate.
	 */
	private static class ConversationManagerDelegateImpl {
		private final WeakReference<ConversationManagerImpl> conversationManagerWeakReference;
		private final ConversationManager.ConversationManagerDelegate delegate;

		Handler delegateHandler = null;

		/**
		 * Posting queues the runnable on the Looper's thread and returns at once, preserving post
		 * order. Without a Handler the delegate is called before this method returns.
		 */
		void notifyDelegate(Runnable r) {
			if (delegateHandler != null) {
				delegateHandler.post(r);
			} else {
				r.run();
			}
		}

		public ConversationManagerDelegateImpl(ConversationManager.ConversationManagerDelegate delegate, ConversationManagerImpl manager)
		{
			conversationManagerWeakReference = new WeakReference<ConversationManagerImpl>(manager);
			this.delegate = delegate;
		}

		void onUnreadCountersChanged() {
			notifyDelegate(new Runnable() {
				public void run() {
					delegate.onUnreadCountersChanged();
				}
			});
		}
		/**
		 * IDs are resolved when the runnable runs, not when the event arrives. The result array
		 * keeps the same length and order as conversationIDs.
		 */
		void onConversationsReceived(final String[] conversationIDs)
		{
			notifyDelegate(new Runnable() {
				public void run() {
					ConversationManagerImpl conversationManager = conversationManagerWeakReference.get();
					if (conversationManager == null){
						return;
					}

					Conversation[] conversations = new Conversation[conversationIDs.length];
					for(int i = 0; i < conversationIDs.length; i++){
						conversations[i] = conversationManager.getConversationByID(conversationIDs[i]);
					}

					delegate.onConversationsReceived(conversations);
				}
			});
		}

		void onConversationsRemoved(final String[] conversationIDs, final boolean ownRemoved){
			notifyDelegate(new Runnable() {
				public void run() {
					delegate.onConversationsRemoved(conversationIDs, ownRemoved);
				}
			});
		}

		void onConversationsChanged(final String[] conversationIDs){
			notifyDelegate(new Runnable() {
				public void run() {
					delegate.onConversationsChanged(conversationIDs);
				}
			});
		}

		/**
		 * The ID is looked up at delivery time, and the event is dropped if the manager has been
		 * collected.
		 */
		void onReadersChanged(final String conversationID){
			notifyDelegate(new Runnable() {
				public void run() {
					ConversationManagerImpl conversationManager = conversationManagerWeakReference.get();
					if (conversationManager == null){
						return;
					}
					delegate.onReadersChange(conversationManager.getConversationByID(conversationID));
				}
			});
		}

		void onConversationErrorHappened(final String conversationID, final String activityID, final int error){
			notifyDelegate(new Runnable() {
				public void run() {
					delegate.onConversationErrorHappened(conversationID, activityID, error);
				}
			});
		}
		void onConversationIdChanged(final String newId, final String oldId){
			notifyDelegate(new Runnable() {
				public void run() {
					delegate.onConversationIdChanged(newId, oldId);
				}
			});
		}
	}

}
