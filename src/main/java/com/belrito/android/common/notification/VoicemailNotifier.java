/*
 * Builds the auto-cancelling voicemail notification for a count of new messages. Tapping it starts
 * the given activity with action "action_voicemail". The text is chosen from the count before the
 * builder runs, and the notification goes to the same channel id as the ring splash notification.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.ui.res.DrawableRes2;
import app.ui.res.MiscResourceIds;
import app.theme.IntentFactory;
import app.util.UserAgentUtils;

public class VoicemailNotifier {

    /**
     * Method to create the voicemail notification
     *
     * @param messageCount new messages count
     * @return notification
     */
    static public Notification createVoicemailNotification(final Context context,
                                                           final int messageCount,
                                                           final Class<?> activity) {

        Intent intent = IntentFactory.newReceiverIntent(context, activity);
        intent.setAction("action_voicemail");
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String str;
        // Formats the count into the text. If formatting throws, the raw unformatted string is
        // used instead, so a notification is still built.
        try {
            str = context.getString(MiscResourceIds.voicemailCountText, messageCount);
        }
        catch (Exception e) {
            str = context.getString(MiscResourceIds.voicemailCountText);
        }

        // A count of 1 uses the singular string and ignores the formatted one. Any other value,
        // including 0 or a negative number, uses the count text; for example, 3 gives the count
        // string formatted with 3.
        String notificationText = (messageCount == 1) ? context.getString(MiscResourceIds.singleVoicemailText) : str;
        
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(DrawableRes2.voicemailIcon)
                        .setContentTitle(context.getString(MiscResourceIds.voicemailTitle))
                        .setContentText(notificationText)
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setSound(UserAgentUtils.getAppIconUri(context))
                        .build();
    }

}
