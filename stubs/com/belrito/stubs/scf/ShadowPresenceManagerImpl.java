package com.belrito.stubs.scf;

import com.cisco.uc.Presence;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the natives of PresenceManagerImpl (Spark client library): the presence of the people of the Webex
 * cloud stand-in. Setting the user's presence (e.g. do not disturb for some seconds) is reported to the watches of
 * that user; a watch gets the current presence of each watched person at once.
 */
@Implements(className = "com.cisco.uc.impl.PresenceManagerImpl")
public class ShadowPresenceManagerImpl {

    static final int PRESENCE_STATE_ACTIVE = 2;

    WebexSession session;

    @Implementation
    protected boolean setPresenceInternal(int state, int localExpiry, long stateSetTime,
            @ClassName("com.cisco.uc.impl.PresenceManagerImpl$SetPresenceCallbackImpl") Object onComplete) {
        WebexCloud.Person me = session.self;
        if (me == null) {
            return false;
        }
        session.post(() -> {
            long now = System.currentTimeMillis();
            synchronized (session.cloud) {
                me.presenceState = state;
                me.presenceExpires = localExpiry > 0 ? now + localExpiry * 1000L : 0;
                me.lastActive = now;
            }
            WebexSession.call(onComplete, "onCompleted", boolean.class, true);
            notifyWatches(me);
        });
        return true;
    }

    private void notifyWatches(WebexCloud.Person person) {
        List<Object> notifications = new ArrayList<>();
        synchronized (session) {
            for (Object[] watch : session.presenceWatches.values()) {
                if (Arrays.asList((String[]) watch[0]).contains(person.id)) {
                    notifications.add(watch[1]);
                }
            }
        }
        for (Object notification : notifications) {
            WebexSession.call(notification, "onPresenceUpdated", com.cisco.uc.impl.PresenceImpl.class,
                    session.presence(person));
        }
    }

    @Implementation
    protected String startWatchingInternal(String[] contactIds,
            @ClassName("com.cisco.uc.impl.PresenceManagerImpl$PresenceNotificationImpl") Object notification) {
        if (session.self == null) {
            return null;
        }
        String subscriptionId = UUID.randomUUID().toString();
        synchronized (session) {
            session.presenceWatches.put(subscriptionId, new Object[] {contactIds.clone(), notification});
        }
        session.post(() -> {
            for (String id : contactIds) {
                WebexCloud.Person person = session.cloud.people.get(id);
                if (person != null) {
                    WebexSession.call(notification, "onPresenceUpdated", com.cisco.uc.impl.PresenceImpl.class,
                            session.presence(person));
                }
            }
        });
        return subscriptionId;
    }

    @Implementation
    protected boolean stopWatching(String requestId) {
        synchronized (session) {
            return session.presenceWatches.remove(requestId) != null;
        }
    }

    @Implementation
    protected void stopWatchingAll() {
        synchronized (session) {
            session.presenceWatches.clear();
        }
    }

    @Implementation
    protected Presence getCachedPresence(String contactId) {
        synchronized (session.cloud) {
            WebexCloud.Person person = contactId != null ? session.cloud.people.get(contactId) : null;
            return person != null ? session.presence(person) : null;
        }
    }
}
