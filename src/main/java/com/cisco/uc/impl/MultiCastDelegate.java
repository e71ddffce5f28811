package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java specific base class for implementing a multi-cast delegate pattern
 * @param <E> Delegate 'interface'
 */
class MultiCastDelegate<E>
{
	/**
	 * Interface for invoking the method on the delegate. Specific
	 * subclasses must implement this for each delegate method defined
	 * in the multi-cast interface.
	 */
	public interface Notification<E>
	{
		/**
		 * Implemented by notifier-specific delegate implementations to delegate
		 * interface methods. Caller will enumerate specific delegate hookups and invokes
		 * this method on all of them.
		 * 
		 * e.g: The notify method of Single-delegate would look like:
		 *   public void onStarted(SingleDelegate callback) { 
		 *     callback.onStarted();
		 *   }
		 */
		public void notify(E delegate);
	}
	
	/**
	 * Every access goes through synchronized methods on this instance.
	 */
	private ArrayList<Entry<E>> m_delegates = new ArrayList<Entry<E>>();
	
	static class Entry<E>
	{
		WeakReference<E> m_delegate;
		Handler m_handler;
		
		/**
		 * A null looper means this delegate is notified synchronously on the notifying thread.
		 */
		Entry(E delegate, Looper looper)
		{
			m_delegate = new WeakReference<E>(delegate);
			m_handler = (looper == null ? null : new Handler(looper));
		}
	}
	
	private synchronized void cleanDead()
	{
		ArrayList<Entry<E>> toDel = null;
		
		for (Entry<E> entry : m_delegates)
		{
			if (entry.m_delegate.get() == null)
			{
				if (toDel == null) toDel = new ArrayList<Entry<E>>();
				toDel.add(entry);
			}
		}
		
		if (toDel != null)
		{
			for (Entry<E> entry : toDel)
			{
				m_delegates.remove(entry);
			}
		}
	}
	
	/**
	 * Called by java code to notify all registered delegates
	 * @param notification Holds a member function pointer to invoke on each delegate
	 */
	public synchronized void notify(final Notification notification)
	{
		if (notification == null) return;
		
		ArrayList<Entry<E>> toDel = null;
		
		// This iterates over a copy. Synchronized is reentrant, so a delegate called synchronously
		// may register or unregister on this same list without breaking the loop.
		for (Entry<E> entry : new ArrayList<Entry<E>>(m_delegates))
		{
			final E delegate = entry.m_delegate.get();
			if (delegate != null) {
				if (entry.m_handler != null) {
					// The posted runnable holds the delegate strongly until it runs, so a delegate
					// collected after posting still gets this call.
					entry.m_handler.post(new Runnable() {
						@Override
						public void run() {
							notification.notify(delegate);
						}
					});
				} else {
					notification.notify(delegate);
				}
			} else {

				if (toDel == null) toDel = new ArrayList<Entry<E>>();
				toDel.add(entry);
			}
		}
		
		if (toDel != null) 
		{
			for (Entry<E> entry : toDel)
			{
				m_delegates.remove(entry);
			}
		}
	}
	
	
	/**
	 * Register a delegate with the list of delegates.
	 * Internally, the delegate is encapsulated in a weak reference so that it
	 * does not prevent GC of registered delegate.
	 * 
	 * At registration time, the list of delegates is 'cleaned' of collected weak-refs.
	 * @param delegate
	 */
	public synchronized void register(E delegate, Looper looper)
	{
		Entry<E> entry = new Entry<E>(delegate, looper);
		m_delegates.add(entry);
		cleanDead();
	}
	
	/**
	 * Unregister a previously registered delegate.
	 * Also cleans up the delegate list of collected weak-refs
	 * @param delegate
	 */
	public synchronized boolean unregister(E delegate)
	{
		cleanDead();
		
		E r=null;
		for (Entry<E> entry : m_delegates)
		{
			r = entry.m_delegate.get();
			// Matches by identity, not equals. Removing inside the loop is safe only because it
			// returns at once.
			if (r == delegate)
			{
				m_delegates.remove(entry);
				return true;
			}
		}
		
		return false;
	}
}
