/*
 * Sends presence requests to native code and delivers their asynchronous results back to Java
 * callbacks. Each request wraps the caller's callback in a CallbackBase subclass that captures the
 * handler current at call time and a weak reference to this manager. When a result is delivered,
 * it runs on that handler's thread, or directly when no looper was set. It is dropped if the
 * manager has been collected. setNotificationLooper therefore affects only requests made after it.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

class PresenceManagerImpl implements PresenceManager {
	private native boolean              setPresenceInternal(
												int state, 
												int localExpiry, 
												long stateSetTime, 
												SetPresenceCallbackImpl onComplete);
	private native String               startWatchingInternal(
												String[] contactIds, 
												PresenceNotificationImpl notification);

	@SuppressWarnings("unused")
	private long m_handle;
	
	/**
	 * Built from the looper given to setNotificationLooper, and null when none is set. Wrappers
	 * copy it at creation.
	 */
	Handler m_delegateHandler = null;
	
	/**
	 * The weak reference lets a pending result be discarded once the manager is gone, without the
	 * wrapper keeping the manager alive.
	 */
	private static class CallbackBase {
		
		final WeakReference<PresenceManagerImpl> weakRef;
		
		final Handler delegateHandler;
		
		public CallbackBase(Handler delegateHandler, PresenceManagerImpl thiz) {
			this.weakRef = new WeakReference<PresenceManagerImpl>(thiz); 
			this.delegateHandler = delegateHandler;
		}
		
		/**
		 * Posts to the captured handler when there is one, otherwise runs the result on the
		 * calling thread.
		 */
		void notify(Runnable r) {
			if (delegateHandler != null) {
				delegateHandler.post(r);
			} else {
				r.run();
			}
		}
	}
	static private class SetPresenceCallbackImpl extends CallbackBase {
		
		private final SetPresenceCallback delegate;
		
		public SetPresenceCallbackImpl(SetPresenceCallback delegate, Handler delegateHandler, PresenceManagerImpl thiz) {
			super(delegateHandler, thiz);
			this.delegate = delegate;
		}
		
		void onCompleted(final boolean success) {
			notify(new Runnable() {
				@Override
				public void run() {
					// The collection check runs when the runnable executes, so a result posted
					// before the manager is collected can still be dropped.
					if (weakRef.get() == null) return; // disposed
					delegate.onCompleted(success);
				}
			});
		}	
	}
	
	static private class PresenceNotificationImpl extends CallbackBase {
		private final PresenceNotification delegate;
		public PresenceNotificationImpl(PresenceNotification delegate, Handler delegateHandler, PresenceManagerImpl thiz){
			super(delegateHandler, thiz);
			this.delegate = delegate;
		}
		
		void onPresenceUpdated(final PresenceImpl updatedContactPresence) {
			
			notify(new Runnable(){
				@Override
				public void run() {
					if (weakRef.get() == null) return;
					delegate.onPresenceUpdated(updatedContactPresence);
				}
			});
		}
	}
	
	@Override
	public void setNotificationLooper(Looper looper) {
		m_delegateHandler = (looper == null ? null : new Handler(looper));
	}

	@Override
	public boolean setPresence(int presenceState, int localExpiryTime, Date stateSetTime,
	        SetPresenceCallback onComplete) {
		// A null stateSetTime is sent to native code as 0.
		return setPresenceInternal(presenceState, localExpiryTime, stateSetTime == null ? 0 : stateSetTime.getTime(), new SetPresenceCallbackImpl(onComplete, m_delegateHandler, this));
	}

	@Override
	public String startWatching(List<String> lstContactIds, PresenceNotification notification) {
		
		// A null contact list returns null without starting a native request.
		if(lstContactIds != null){
			return startWatchingInternal(lstContactIds.toArray(new String[lstContactIds.size()]), new PresenceNotificationImpl(notification, m_delegateHandler, this));
		} else {
			return null;
		}
	}
	
	@Override public native boolean stopWatching(String requestId);
	@Override public native void stopWatchingAll();
	@Override public native boolean isPresenceOptOutEnabled();
	@Override public native boolean isUserPresenceEnabled();
	@Override public native void setUserPresence(boolean present);
	@Override public native Presence getCachedPresence(String contactId);

	/**
	 * Wraps a user-presence result in the same way, so it is delivered on the captured handler and
	 * dropped once the manager is collected.
	 */
	private static class GetUserPresenceCallbackImpl extends CallbackBase {
		
		private final GetUserPresenceCallback delegate;
		
		public GetUserPresenceCallbackImpl(GetUserPresenceCallback delegate, Handler delegateHandler, PresenceManagerImpl thiz) {
			super(delegateHandler, thiz);
			this.delegate = delegate;
		}
		
		void onCompleted(final boolean userPresence, final int errorCode) {
			
			notify(new Runnable() {
				@Override
				public void run() {
					if(weakRef.get() == null) return;
					delegate.onCompleted(userPresence, errorCode);
				}
			});
		}
		
	}
	
}
