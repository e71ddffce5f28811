/*
 * Tracks presence for a list of contacts. subscribeContacts seeds a local cache and registers a
 * listener with ChatManager, and each update whose state differs from the cached one is passed to
 * onPresenceChanged. A RecyclerView scroll listener restarts a one-second timer on every scroll,
 * so onRefreshDue fires about a second after scrolling stops. Subscribing and unsubscribing are
 * synchronized on the instance.
 */
package app.call.session;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.util.HashMap;
import java.util.List;

/**
 * Simplifies the process of registering for presence updates
 */
public abstract class PresenceSubscription {
    /**
     * Last presence per contact id, used to drop updates that do not change the presence state.
     */
    private HashMap<String, Presence> presenceCache = new HashMap<>();
    private PresenceUpdateListener presenceListener;
    private PresenceRefreshTimer refreshTimer;
    private String subscriptionId;

    /**
     * Attach ourself to the scroll listener so we can detect scrolling
     */
    public void attachScrollListener(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new PresenceScrollListener());
    }

    /**
     * Called when we receive an updated presence for one of the tracked users
     */
    public abstract void onPresenceChanged(Presence presence);

    /**
     * Called when we determine that a complete refresh is due
     */
    public abstract void onRefreshDue();

    /**
     * Does nothing while a timer exists. onRefreshDue then runs on the timer's own thread, not the
     * UI thread.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new PresenceRefreshTimer();
            refreshTimer.start();
        }
    }

    /**
     * An existing subscription is removed first. An empty list leaves nothing subscribed and the
     * cache empty.
     */
    public synchronized void subscribeContacts(List<String> contacts) {
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribeContacts();
        }

        if (contacts.size() > 0) {
            presenceListener = new PresenceUpdateListener();
            for (String threadID : contacts) {
                presenceCache.put(threadID, ChatManager.getInstance().getPresence(threadID));
            }
            subscriptionId = ChatManager.getInstance().subscribePresence(contacts, presenceListener);
        }
    }

    public synchronized void unsubscribeContacts() {
        if (presenceListener != null) {
            // The old listener is muted as well as released, so any callbacks still delivered to
            // it after unwatchPresence are ignored.
            presenceListener.stopListening();
            presenceListener = null;
        }
        presenceCache.clear();

        if (subscriptionId != null) {
            ChatManager.getInstance().unwatchPresence(subscriptionId);
            subscriptionId = null;
        }
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private class PresenceRefreshTimer extends Thread {
        private boolean cancelled = false;

        /**
         * Only sets a flag: the thread still finishes its sleep, then returns without calling
         * onRefreshDue.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            if (cancelled) {
                return;
            }

            onRefreshDue();
        }
    }

    private class PresenceScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Cancelling and restarting on every scroll event delays the refresh until one second
            // after the last scroll.
            stopRefreshTimer();
            startRefreshTimer();
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    private class PresenceUpdateListener implements PresenceManager.PresenceNotification {
        private boolean ignoreUpdates = false;

        void stopListening() {
            ignoreUpdates = true;
        }

        @Override
        public void onPresenceUpdated(Presence presence) {
            if (ignoreUpdates) {
                return;
            }

            Presence cachedPresence = presenceCache.get(presence.getContactId());

            // A contact with no cached entry, or whose presence state changed, is cached and
            // reported; a repeat of the same state is dropped.
            if (cachedPresence == null || cachedPresence.getPresenceState() != presence.getPresenceState()) {
                // the presence has changed
                presenceCache.put(presence.getContactId(), presence);
                onPresenceChanged(presence);
            }
        }
    }
}
