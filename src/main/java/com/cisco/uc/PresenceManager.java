/*
 * Declares the presence API: whether presence is enabled, setting one's own category and state
 * until a given date, reading a user's cached presence, and watching lists of users, whose updates
 * arrive through PresenceNotification on the Looper given to setNotificationLooper.
 */
package com.cisco.uc;

import android.os.Looper;

import java.util.Date;
import java.util.List;

/**
 * Interface for managing user presence.
 */
public interface PresenceManager {
    /**
     * Categories run 0 to 4 and states 0 to 8; both start with Unknown at 0, so the two sets share
     * numbers and must not be mixed.
     */
    int PresenceCategoryUnknown = 0;
    int PresenceCategoryIdle = 1;
    int PresenceCategoryActive = 2;
    int PresenceCategoryBusy = 3;
    int PresenceCategoryAway = 4;

    int PresenceStateUnknown = 0;
    int PresenceStatePending = 1;
    int PresenceStateActive = 2;
    int PresenceStateInactive = 3;
    int PresenceStateDnd = 4;
    int PresenceStateOutOfOffice = 5;
    int PresenceStateCall = 6;
    int PresenceStateMeeting = 7;
    int PresenceStatePresenting = 8;


    interface GetUserPresenceCallback {
        void onCompleted(boolean success, int mode);
    }
    
    interface SetPresenceCallback {
        void onCompleted(boolean success);
    }
    
    interface PresenceNotification {
        void onPresenceUpdated(Presence presence);
    }

    boolean isUserPresenceEnabled();

    boolean isPresenceOptOutEnabled();

    void setUserPresence(boolean visible);

    boolean setPresence(int category, int state, Date until, SetPresenceCallback callback);

    Presence getCachedPresence(String uid);

    /**
     * Returns a subscription id that stopWatching takes to end that one watch; stopWatchingAll
     * needs none.
     */
    String startWatching(List<String> users, PresenceNotification presenceNotification);

    boolean stopWatching(String subscriptionId);

    void stopWatchingAll();
    
    /**
     * Sets the looper on which presence update callbacks are delivered.
     * 
     * @param notificationLooper Looper used for callback notifications
     */
    void setNotificationLooper(Looper notificationLooper);

}
