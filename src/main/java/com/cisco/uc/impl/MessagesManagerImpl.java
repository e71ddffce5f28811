/*
 * Exposes a conversation's messages through native methods and turns native change events into
 * index-based callbacks for registered Java delegates. enableDelegate builds one
 * MessagesManagerDelegateImpl and passes it to setDelegateNative, and its on* methods receive the
 * change events. When setDelegate has supplied a looper, each list event is posted to that
 * looper's thread. There it calls one of the freeze methods (freezeAndDifference, freezeAndUpdate
 * or freezeAndUpdateId) and converts the result into onMessagesArrived, onMessagesUpdated,
 * onMessageSent or onAllMessagesInvalidated calls, fanned out through WeakMulticastDelegate.
 * Without a looper, list events only run the freeze call on the calling thread and tell no
 * delegate. enableDelegate must run before setDelegate.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MessagesManagerImpl implements MessagesManager {

	/**
	 * Holds the manager only weakly, so each path that needs it first checks that it is still
	 * alive and returns quietly once it has been collected.
	 */
	private static class MessagesManagerDelegateImpl {

		/**
		 * Keeps weak references to the registered delegates and forwards notifications to them
		 */
		static class WeakMulticastDelegate {

			/**
			 * Applied by enumerateDelegates to each live delegate, so one loop serves the download
			 * and upload notifications.
			 */
			interface DelegateEnumerator  {
				void onEnumerate(MessagesManagerDelegate delegate);
			}

			/**
			 * Entries whose referent has been collected stay here until tryCleanDelegateList runs.
			 * The same delegate added twice gets two entries and is notified twice.
			 */
			private ArrayList<WeakReference<MessagesManagerDelegate>> weakDelegateList = new ArrayList<WeakReference<MessagesManagerDelegate>>();

			/**
			 * Gathers cleared references into a separate list first and removes them afterwards,
			 * because removing during the for-each loop would throw
			 * ConcurrentModificationException. The toDel list is only allocated once a dead entry
			 * is found.
			 */
			private void tryCleanDelegateList() {
				ArrayList<WeakReference<MessagesManagerDelegate>> toDel = null;

				for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
					if ( ref.get() == null ) {
						if ( toDel == null ) toDel = new ArrayList<WeakReference<MessagesManagerDelegate>>();
						toDel.add(ref);
					}
				}

				if ( toDel != null ) {
					for (WeakReference<MessagesManagerDelegate> ref : toDel) {
						weakDelegateList.remove(ref);
					}
				}
			}

			public void add(MessagesManagerDelegate delegate) {
				weakDelegateList.add(new WeakReference<MessagesManagerDelegate>(delegate));
				// Cleanup on registration keeps the list from growing with dead entries even when
				// no notification ever fires.
				tryCleanDelegateList();
			}

			/**
			 * Runs the enumerator on the handler's thread when a handler is given, otherwise
			 * synchronously on the caller's thread. Dead entries met during the pass trigger one
			 * cleanup at the end rather than removal mid-loop.
			 */
			void enumerateDelegates(final DelegateEnumerator delegateEnumerator, Handler handler) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						boolean shouldTryCleanup = false;
						for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
							MessagesManagerDelegate del = ref.get();
							if (del != null) {
								delegateEnumerator.onEnumerate(del);
							} else {
								shouldTryCleanup = true;
							}
						}

						if (shouldTryCleanup)
							tryCleanDelegateList();
					}
				};

				if (handler != null) {
					handler.post(r);
				} else {
					r.run();
				}
			}


			/**
			 * Calls delegates synchronously on the current thread. In this class it is only
			 * reached from runnables already posted to delegateHandler, so delegates still run on
			 * the looper thread.
			 */
			void onAllMessagesInvalidated(String conversationId) {
				boolean shouldTryCleanup = false;
				for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
					MessagesManagerDelegate del = ref.get();
					if (del != null) {
						del.onAllMessagesInvalidated(conversationId);
					} else {
						shouldTryCleanup = true;
					}
				}

				if (shouldTryCleanup)
					tryCleanDelegateList();
			}

			/**
			 * index is the message's position after the id change, as looked up by
			 * onMessageIdChanged.
			 */
			void onMessageSent(String conversationId, int index, String messageId, String oldMessageId) {
				boolean shouldTryCleanup = false;
				for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
					MessagesManagerDelegate del = ref.get();
					if (del != null) {
						del.onMessageSent(conversationId, index, messageId, oldMessageId);
					} else {
						shouldTryCleanup = true;
					}
				}

				if (shouldTryCleanup)
					tryCleanDelegateList();
			}

			void onMessagesArrived(String conversationId, int[] messageIndex) {
				boolean shouldTryCleanup = false;
				for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
					MessagesManagerDelegate del = ref.get();
					if (del != null) {
						del.onMessagesArrived(conversationId, messageIndex);
					} else {
						shouldTryCleanup = true;
					}
				}

				if (shouldTryCleanup)
					tryCleanDelegateList();
			}

			void onMessagesUpdated(String conversationId, int[] messageIndex) {
				boolean shouldTryCleanup = false;
				for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
					MessagesManagerDelegate del = ref.get();
					if (del != null) {
						del.onMessagesUpdated(conversationId, messageIndex);
					} else {
						shouldTryCleanup = true;
					}
				}

				if (shouldTryCleanup)
					tryCleanDelegateList();
			}

		}

		/**
		 * A single handler shared by all registered delegates. It is replaced by each setDelegate
		 * call, and null means no looper was given.
		 */
		private Handler delegateHandler = null;
		private WeakReference<MessagesManagerImpl> messagesManager;
		/**
		 * Package-visible so the posted runnables below can notify delegates directly after
		 * computing indexes.
		 */
		WeakMulticastDelegate weakMulticastDelegate = new WeakMulticastDelegate();

		public MessagesManagerDelegateImpl(MessagesManagerImpl messagesManager) {
			this.messagesManager = new WeakReference<MessagesManagerImpl>(messagesManager);
		}

		/**
		 * Add delegate to list
		 * @param delegate
		 */
		void addDelegate(MessagesManagerDelegate delegate) {
			weakMulticastDelegate.add(delegate);
		}


		/**
		 * Runs the native diff for one conversation and maps it to callbacks. For example, a
		 * result of {[3, 4], null} yields only onMessagesArrived with [3, 4], while a null result
		 * yields onAllMessagesInvalidated.
		 */
		void handleFreezeAndDifference(String conversationId) {
			MessagesManagerImpl messagesManager = this.messagesManager.get();
			if (messagesManager == null)
				return;

			int[][] messageIndexesUpdated = messagesManager.freezeAndDifference(conversationId);

			// messageIndexesUpdated - may be null for invalidate all, or
			// messageIndexesUpdated[0] may have a non null value
			// messageIndexesUpdated[1] may have a non null value
			// or both null values
			if (messageIndexesUpdated == null) {
				SparkLogging.d("MessageManager", "handleFreezeAndDifference call onAllMessagesInvalidated");
				weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
			} else {
				// Arrivals are reported before updates, so delegates see new rows before changes
				// to existing ones.
				if (messageIndexesUpdated[0] != null) {
					SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesArrived");
					weakMulticastDelegate.onMessagesArrived(conversationId, messageIndexesUpdated[0]);
				}
				if (messageIndexesUpdated[1] != null) {
					SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesUpdated");
					weakMulticastDelegate.onMessagesUpdated(conversationId, messageIndexesUpdated[1]);
				}
			}
		}

		/**
		 * With no handler, the diff is still taken for every conversation so the frozen state
		 * stays current, but its result is dropped and no delegate is told. With a handler, the
		 * conversations are processed in array order on the looper thread.
		 */
		void onConversationsArrived(final String[] conversationIds) {

			if (delegateHandler == null) {

				SparkLogging.d("MessageManager", "onConversationsArrived invalid looper");

				MessagesManagerImpl messagesManager = this.messagesManager.get();
				if (messagesManager == null)
					return;
				for (String conversationId : conversationIds) {
					messagesManager.freezeAndDifference(conversationId);
				}
			} else {
				SparkLogging.d("MessageManager", "onConversationsArrived post to looper");
				delegateHandler.post(new Runnable() {
					@Override
					public void run() {
						SparkLogging.d("MessageManager", "onConversationsArrived post to delegates");
						for (String conversationId : conversationIds) {
							handleFreezeAndDifference(conversationId);
						}
					}
				});
			}
		}

		void onConversationsPurged(final String[] conversationIds) {
			// Copied into a local so that a concurrent setDelegate cannot change the handler
			// between the null check and the post. With no handler, nothing is done at all, not
			// even the freeze.
			Handler delegateHandler = this.delegateHandler;
			if (delegateHandler != null) {
				delegateHandler.post(new Runnable() {
					@Override
					public void run() {
						for (String conversationId : conversationIds) {
							handleFreezeAndDifference(conversationId);
						}
					}
				});
			}
		}

		/**
		 * Download and upload events change no message positions, so they skip the freeze step and
		 * go straight to the delegates, on the looper thread when one is set.
		 */
		void onDownloadComplete(final String conversationId, final String messageId, final int attachmentIndex, final String downloadFilePath) {
			weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
				@Override
				public void onEnumerate(MessagesManagerDelegate delegate) {
					delegate.onDownloadComplete(conversationId, messageId, attachmentIndex, downloadFilePath);
				}
			}, this.delegateHandler);
		}

		void onDownloadFailed(final String conversationId, final String messageId, final int attachmentIndex, final int errorCode) {
			weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
				@Override
				public void onEnumerate(MessagesManagerDelegate delegate) {
					delegate.onDownloadFailed(conversationId, messageId, attachmentIndex, errorCode);
				}
			}, this.delegateHandler);
		}

		void onDownloadProgress(final String conversationId, final String messageId, final int attachmentIndex, final int percent) {
			weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
				@Override
				public void onEnumerate(MessagesManagerDelegate delegate) {
					delegate.onDownloadProgress(conversationId, messageId, attachmentIndex, percent);
				}
			}, this.delegateHandler);
		}

		/**
		 * When freezeAndUpdateId returns false, the full diff is taken instead. Otherwise the
		 * message's new position is looked up: -1 invalidates the whole conversation, and any
		 * other value is reported through onMessageSent with that index.
		 */
		void onMessageIdChanged(final String conversationId, final String messageId, final String oldMessageId) {

			if (delegateHandler == null) {

				SparkLogging.d("MessageManager", "onMessageIdChanged invalid looper");

				MessagesManagerImpl messagesManager = this.messagesManager.get();
				if (messagesManager == null)
					return;
				messagesManager.freezeAndUpdateId(conversationId, messageId, oldMessageId);
			} else {
				SparkLogging.d("MessageManager", "onMessageIdChanged post to looper");
				delegateHandler.post(new Runnable() {
					@Override
					public void run() {
						SparkLogging.d("MessageManager", "onMessageIdChanged post to delegates");

						MessagesManagerImpl messagesManager = MessagesManagerDelegateImpl.this.messagesManager.get();
						if ( messagesManager == null)
							return;

						if ( !messagesManager.freezeAndUpdateId(conversationId, messageId, oldMessageId)) {
							MessagesManagerDelegateImpl.this.handleFreezeAndDifference(conversationId);
							return;
						}

						// Looked up only after the freeze, so the index matches the snapshot that
						// delegates will read.
						int index = messagesManager.getMessagePosition(conversationId, messageId);
						if (index == -1) {
							weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
						} else {
							weakMulticastDelegate.onMessageSent(conversationId, index, messageId, oldMessageId);
						}

					}
				});
			}
		}

		void onMessagesArrived(final String conversationId, String[] messageIds) {

			if (delegateHandler == null) {

				SparkLogging.d("MessageManager", "onMessagesArrived invalid looper");

				MessagesManagerImpl messagesManager = this.messagesManager.get();
				if (messagesManager == null)
					return;
				messagesManager.freezeAndDifference(conversationId);

			} else {

				SparkLogging.d("MessageManager", "onMessagesArrived post to looper");
				// The positions of the new messages come from the diff taken on the looper thread,
				// not from the ids passed in.
				delegateHandler.post(new Runnable() {
					@Override
					public void run() {
						SparkLogging.d("MessageManager", "onMessagesArrived post to delegates");
						MessagesManagerImpl messagesManager = MessagesManagerDelegateImpl.this.messagesManager.get();
						if (messagesManager == null)
							return;
						MessagesManagerDelegateImpl.this.handleFreezeAndDifference(conversationId);
					}
				});
			}
		}

		/**
		 * When freezeAndUpdate succeeds, each id is mapped to its position and ids without one are
		 * skipped. For example, ids [a, b, c] at positions 5, -1 and 2 give onMessagesUpdated with
		 * [5, 2], in id order. When it fails, the full diff is used.
		 */
		void onMessagesChanged(final String conversationId, final String[] changedMessagesIds) {

			if (delegateHandler == null) {

				SparkLogging.d("MessageManager", "onMessagesChanged invalid looper");

				MessagesManagerImpl messagesManager = this.messagesManager.get();
				if (messagesManager == null)
					return;
				messagesManager.freezeAndUpdate(conversationId, changedMessagesIds);

			} else {

				SparkLogging.d("MessageManager", "onMessagesChanged post to looper");
				delegateHandler.post(new Runnable() {
					@Override
					public void run() {
						SparkLogging.d("MessageManager", "onMessagesArrived post to delegates");
						MessagesManagerImpl messagesManager = MessagesManagerDelegateImpl.this.messagesManager.get();
						if (messagesManager == null)
							return;

						if (messagesManager.freezeAndUpdate(conversationId, changedMessagesIds)) {
							ArrayList<Integer> lstChanges = new ArrayList<Integer>(changedMessagesIds.length);
							for (int i = 0; i < changedMessagesIds.length; i++) {
								final int pos = messagesManager.getMessagePosition(conversationId, changedMessagesIds[i]);
								if(pos >= 0){
									lstChanges.add(pos);
								} else {
									SparkLogging.d("MessageManager", String.format("onMessagesChanged warning (probably sending message). Message %s not found", changedMessagesIds[i]));
								}
							}
							// No callback is sent when none of the changed ids has a position.
							if ( lstChanges.size() > 0) {
								int[] arrNotif = new int[lstChanges.size()];
								for (int idx = 0; idx < lstChanges.size(); idx++) {
									arrNotif[idx] = lstChanges.get(idx);
								}
								weakMulticastDelegate.onMessagesUpdated(conversationId, arrNotif);
							}
						} else {
							MessagesManagerDelegateImpl.this.handleFreezeAndDifference(conversationId);
						}

					}
				});
			}
		}

		void onUploadProgress(final String conversationId, final String messageId, final int attachmentIndex, final int percent) {
			weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
				@Override
				public void onEnumerate(MessagesManagerDelegate delegate) {
					delegate.onUploadProgress(conversationId, messageId, attachmentIndex, percent);
				}
			}, this.delegateHandler);
		}

	}


	private ConversationManagerImpl conversationManager;
	private long m_handle;
	/**
	 * Stays null until enableDelegate, and the on* entry points exist only once it is set.
	 */
	private MessagesManagerDelegateImpl messagesManagerDelegate = null;

	/**
	 * Enable the messages manager delegate
	 *
	 */
	public void enableDelegate()
	{
		// The null check lets enableDelegate be called repeatedly, with only the first call
		// registering with native code.
		if (this.messagesManagerDelegate == null)
		{
			setDelegateNative( this.messagesManagerDelegate = new MessagesManagerDelegateImpl(this) );
		}
	}

	/**
	 * Dereferences messagesManagerDelegate, so enableDelegate must have run first. The looper
	 * given here applies to every delegate already registered, and a null looper switches list
	 * events to the silent, caller-thread path.
	 */
	public void setDelegate(MessagesManagerDelegate delegate, Looper looper)
	{
		messagesManagerDelegate.addDelegate(delegate);
		messagesManagerDelegate.delegateHandler = (looper != null ? new Handler(looper) : null);
	}

	private native void setDelegateNative(MessagesManagerDelegateImpl messagesManagerDelegate);

	// Public methods

	// Reading messages
	public  native Message getLastMessage(String conversationId);
	public  native Message getLastReadMessage(String conversationId);
	private native Message getMessageAtNative1(String conversationId, int index);
	/**
	 * Each overload is routed to its own native entry point.
	 */
	public Message getMessageAt(String conversationId, int index) {
		return getMessageAtNative1(conversationId, index);
	}
	private native Message getMessageAtNative2(String conversationId, String messageId);
	public Message getMessageAt(String conversationId, String messageId) {
		return getMessageAtNative2(conversationId, messageId);
	}

	/**
	 * Private lookup also used by the callback runnables, which treat -1 as a message with no
	 * position.
	 */
	private native int getMessagePosition(String conversationId, String messageId);
	public int getMessageIndex(String conversationId, String messageId) {
		return getMessagePosition(conversationId, messageId);
	}

	private native Message[] getMessageRangeNative1(String conversationId, int startIndex, int count);
	public Message[] getMessageRange(String conversationId, int startIndex, int count) {
		return getMessageRangeNative1(conversationId, startIndex, count);
	}

	private native Message[] getMessageRangeNative2(String conversationId, String startMessageId, int count);
	public Message[] getMessageRange(String conversationId, String startMessageId, int count) {
		return getMessageRangeNative2(conversationId, startMessageId, count);
	}

	public  native Message getRealTimeMessage(String conversationId, String messageId);
	public  native int getMessagesCount(String conversationId);
	public  native int fetchMoreOldMessages(String conversationId);

	// Download Messages
	public native void downloadAttachment(String conversationId, String messageId, int attachementIndex, String fileName);

	public native void postMessageToConversation(String conversationId, String text, SendFile[] sendFiles, SendMessageComplete sendMsgComplete);
	public native void postMessageToEmail(String conversationId, String text, SendFile[] sendFiles, SendMessageComplete sendMsgComplete);
	public native void toggleMessageFlag(String conversationId, String messageId);
	public native void deleteMessage(String messageId);
	public native void retrySendMessage(String conversationId, String messageId);


	// private methods
	private native int[][] freezeAndDifference(String conversationId);
	/**
	 * A false result makes onMessageIdChanged fall back to a full diff.
	 */
	private native boolean freezeAndUpdateId(String conversationId, String messageId, String oldMessageId);
	/**
	 * A false result makes onMessagesChanged fall back to a full diff instead of per-id updates.
	 */
	private native boolean freezeAndUpdate(String conversationId, String[] changedMessagesIds);
}
