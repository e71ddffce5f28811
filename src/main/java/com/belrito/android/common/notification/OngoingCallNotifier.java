/*
 * Builds the persistent notification shown while a call is in progress. Tapping it opens the
 * intent made by the call intent helper, which is read from the CallController singleton at build
 * time. Posting the returned Notification is left to the caller.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.ui.res.DrawableRes2;
import app.ui.res.MiscResourceIds;

import com.belrito.android.common.calls.controller.CallController;

public class OngoingCallNotifier {

    static public Notification createOngoingCallNotification(final Context context) {
        String ticker = context.getString(MiscResourceIds.ongoingCallTitle);

        // tapping the notification launches the XSI call intent
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
            CallController.getInstance().getCallIntentHelper().createXsiCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // The string is passed as the channel id. setOngoing(true) stops the user from swiping the
        // notification away, and no auto-cancel is set, so it stays after a tap.
        return new NotificationCompat.Builder(context, "Ongoing call")
                        .setSmallIcon(DrawableRes2.callIcon)
                        .setContentTitle(ticker)
                        .setContentText(context.getString(MiscResourceIds.ongoingCallText))
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build();
    }
}
