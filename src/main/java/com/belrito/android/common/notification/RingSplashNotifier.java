/*
 * Builds a high-priority, auto-cancelling ring splash notification. Tapping it starts the given
 * activity through an IntentFactory intent tagged with action "action_ring_splash", so that
 * activity can tell this entry point apart. It uses the same channel id as the voicemail
 * notification, so on newer Android versions the settings of that channel apply to both.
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

public class RingSplashNotifier {

    /**
     * Method to create the ring splash notification
     *
     * @param activity receiving activity type
     * @return notification
     */
    static public Notification createRingSplashNotification(final Context context, final Class<?> activity) {
        String title = context.getString(MiscResourceIds.ringSplashTitle);
        String content = context.getString(MiscResourceIds.ringSplashText);

        Intent intent = IntentFactory.newReceiverIntent(context, activity);
        intent.setAction("action_ring_splash");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras. The distinct action keeps this one from matching the voicemail pending
        // intent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(DrawableRes2.callIcon)
                        .setContentText(content)
                        .setContentTitle(title)
                        .setContentIntent(pending)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setSound(UserAgentUtils.getAppIconUri(context))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
    }
}
