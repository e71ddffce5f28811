/*
 * Persists notification bookkeeping in a private SharedPreferences file: the last unread count,
 * the last message time and the set of thread ids already notified. shouldUpdateNotification
 * compares new values with the stored ones and writes them back. resetCounters zeroes both
 * counters so the next time read starts fresh. Writes use apply(), which queues them instead of
 * finishing before the method returns.
 */
package app.call.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.Logger2;

import java.util.HashSet;
import java.util.Set;

public class NotificationPrefs {
    private static final String NOTIFICATION_PREFERENCES_NAME = "SCF_NOTIFICATION_PREFERENCES";
    private static final String NOTIFICATION_UNREAD_COUNT = "key_unread_count";
    private static final String NOTIFICATION_MESSAGE_TIME = "key_message_time";

    static void resetCounters(Context context) {
        saveUnreadCount(context, 0);
        saveMessageTime(context, 0);
    }

    /**
     * A stored time of 0 means unset, so the current time is saved and returned; after
     * resetCounters, the first read therefore returns now.
     */
    static long getLastMessageTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        long messageTime = settings.getLong(NOTIFICATION_MESSAGE_TIME, 0);
        if (0 == messageTime) {
            messageTime = System.currentTimeMillis();
            saveMessageTime(context, messageTime);
        }

        return messageTime;
    }

    static int getUnreadCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(NOTIFICATION_UNREAD_COUNT, 0);
    }

    static Set<String> getNotifiedThreads(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // addNotifiedThread uses the same literal key, so the two must stay equal. An empty set is
        // returned when nothing has been stored.
        return settings.getStringSet("Key_notification_thread", new HashSet<String>());
    }

    private static void saveMessageTime(Context context, long lastMessageTime) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(NOTIFICATION_MESSAGE_TIME, lastMessageTime);
        editor.apply();
    }

    private static void saveUnreadCount(Context context, int notificationUnreadCount) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NOTIFICATION_UNREAD_COUNT, notificationUnreadCount);
        editor.apply();
    }

    static void addNotifiedThread(Context context, String threadID) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);

        final String notificationThreadKey = "Key_notification_thread";
        // copy, the set returned by the preferences must not be modified
        Set<String> threads = new HashSet<>(getNotifiedThreads(context));
        threads.add(threadID);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(notificationThreadKey, threads);
        editor.apply();
    }

    /**
     * Returns true when the unread count fell or a newer message arrived. With stored count 5 and
     * time 1000, (3, 900) returns true and stores 3 and 900, while (7, 1000) returns false and
     * stores only the count 7. A rise in the unread count alone therefore never triggers an
     * update.
     */
    static boolean shouldUpdateNotification(Context context, int notificationUnreadCount, long lastMessageTime) {
        int unreadCount = getUnreadCount(context);
        long lastNotificationTime = getLastMessageTime(context);
        Logger2.debug("SCF_NOTIFICATION", "check notifiaction update");
        if ((notificationUnreadCount < unreadCount) || (lastNotificationTime < lastMessageTime)) {
            saveUnreadCount(context, notificationUnreadCount);
            saveMessageTime(context, lastMessageTime);
            Logger2.debug("SCF_NOTIFICATION", "should update");
            return true;
        }
        saveUnreadCount(context, notificationUnreadCount);
        Logger2.debug("SCF_NOTIFICATION", "ignore update");
        return false;
    }
}
