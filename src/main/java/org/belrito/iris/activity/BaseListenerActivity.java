/*
 * Forwards the activity's create, start, stop and destroy callbacks to registered listeners. Each
 * override runs the platform's own handling through super first, then notifies the listeners in
 * the order they were added. Listeners are stored in the list that addListener and removeListener
 * change, so one added after onCreate has run gets no onCreate2 for that activity.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class BaseListenerActivity extends Activity {

	/**
	 * Listeners are kept in registration order and hold no duplicates, which addListener keeps
	 * true. None may add or remove a listener from inside a callback, because the for-each loops
	 * over this ArrayList would throw ConcurrentModificationException.
	 */
	private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

	/**
	 * Duplicates are detected with equals through contains, so adding the same listener twice
	 * leaves a single entry and one notification per callback.
	 */
	public void addListener(LifecycleListener listener) {
		if (this.listeners.contains(listener)) {
			return;
		}
		this.listeners.add(listener);
	}

	public void removeListener(LifecycleListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (LifecycleListener lifecycleListener : this.listeners) {
			lifecycleListener.onCreate2(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (LifecycleListener lifecycleListener : this.listeners) {
			lifecycleListener.onDestroy2(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (LifecycleListener lifecycleListener : this.listeners) {
			lifecycleListener.onStart2(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifecycleListener lifecycleListener : this.listeners) {
			lifecycleListener.onStop2(this);
		}
	}

	/**
	 * The callbacks receive the activity that raised them, so one listener can serve several
	 * activities.
	 */
	public interface LifecycleListener {

		void onCreate2(BaseListenerActivity baseListenerActivity);

		void onDestroy2(BaseListenerActivity baseListenerActivity);

		void onStart2(BaseListenerActivity baseListenerActivity);

		void onStop2(BaseListenerActivity baseListenerActivity);
	}

	/**
	 * Implements every callback as a no-op, so a subclass can override only the callbacks it
	 * needs.
	 */
	public static class EmptyLifecycleListener implements LifecycleListener {

		@Override
		public void onCreate2(BaseListenerActivity baseListenerActivity) {

		}

		@Override
		public void onDestroy2(BaseListenerActivity baseListenerActivity) {

		}

		@Override
		public void onStart2(BaseListenerActivity baseListenerActivity) {

		}

		@Override
		public void onStop2(BaseListenerActivity baseListenerActivity) {

		}

	}

}
