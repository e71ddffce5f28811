/*
 * Builds and posts the app's call-related notifications under fixed ids, one per kind, so posting
 * again replaces the earlier one and cancel removes only that kind. The constructor creates a
 * high-importance calls channel and a low-importance ongoing channel on Android O and later. The
 * incoming and missed-call notifications built here use the calls channel, and the VoIP call
 * notification uses the ongoing one. Missed-call and voicemail changes are also reported to the
 * registered listeners. incomingCallId remembers which call the incoming notification shows, so
 * that updateCallInfoNotification refreshes only that one.
 */
package com.belrito.android.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.ucaas.beta.R;

import java.util.concurrent.CopyOnWriteArrayList;

import app.log.Logger2;
import app.theme.IntentFactory;
import app.ui.res.DrawableRes2;

/**
 * The call notifications of the app: incoming call, ongoing VoIP call, call on the BroadWorks device, missed calls,
 * voicemail and ring splash.
 */
public class AppNotificationManager {

	private static final String TAG = Logger2.ccTagFor(AppNotificationManager.class);

	/**
	 * Channel ids, passed to the builders as well; to the system a different id is a different
	 * channel.
	 */
	static final String CHANNEL_CALLS = "Call (Missed, VM, RingSplash)";
	static final String CHANNEL_ONGOING = "Ongoing call";

	/**
	 * Each kind has its own id, so a second missed-call notification replaces the first instead of
	 * stacking.
	 */
	private static final int ID_INCOMING_CALL = 15000;
	private static final int ID_ONGOING_CALL = 15001;
	private static final int ID_MISSED_CALL = 15002;
	private static final int ID_VOICEMAIL = 15003;
	private static final int ID_RING_SPLASH = 15004;
	private static final int ID_XSI_CALL = 15005;

	private final Context context;
	private final Class<?> activity;
	private final NotificationManagerCompat notificationManager;
	/**
	 * Copy-on-write, so a listener may be added or removed while one of the loops below is calling
	 * the listeners; addIfAbsent keeps a listener from being registered twice.
	 */
	private final CopyOnWriteArrayList<AppNotificationListener> listeners = new CopyOnWriteArrayList<>();
	/** The id of the call the incoming call notification shows, -1 while none shows */
	private volatile int incomingCallId = -1;

	public AppNotificationManager(Context context, Class<?> activity) {
		this.context = context;
		this.activity = activity;
		notificationManager = NotificationManagerCompat.from(context);
		// Notification channels exist only from Android O; on older versions none are created and
		// the builders' channel ids go unused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
					context.getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ONGOING,
					context.getString(R.string.ongoing_call_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	public void addListener(AppNotificationListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(AppNotificationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Opens the activity class given to the constructor with the given action. Every caller uses
	 * request code 0, so the action is what keeps these PendingIntents apart; with
	 * FLAG_UPDATE_CURRENT, a matching existing one takes the newest extras.
	 */
	private PendingIntent activityIntent(String action) {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(action);
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A SecurityException from posting is logged and dropped, so a refused post does not stop the
	 * listener calls that follow in the callers.
	 */
	private void notify(int id, android.app.Notification notification) {
		try {
			notificationManager.notify(id, notification);
		} catch (SecurityException e) {
			Logger2.errorWithCause(TAG, "Notification not allowed", e);
		}
	}

	public void showIncomingCallNotification(Call call) {
		// Both a tap and the full-screen intent open the VoIP call screen for this call's id.
		Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
		PendingIntent content = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
				.setSmallIcon(DrawableRes2.callIcon)
				.setContentTitle(context.getString(call.isVideo() ? R.string.incoming_video_call_title
						: R.string.incoming_call_title))
				.setContentText(call.getDisplayName())
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(content)
				.setFullScreenIntent(content, true)
				.setOngoing(true);
		CallIntentHelper helper = CallController.getInstance().getCallIntentHelper();
		// Video calls get a video-accept action added before the audio one, so they show two
		// buttons and audio calls show one.
		if (call.isVideo()) {
			builder.addAction(DrawableRes2.callIcon, context.getString(R.string.videoCall), PendingIntent.getActivity(context, 0,
					helper.createAcceptVideoCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		builder.addAction(DrawableRes2.callIcon, context.getString(R.string.accept), PendingIntent.getActivity(context, 0,
				helper.createAcceptAudioCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Recorded even if posting below is refused, so later info updates for this call still
		// match.
		incomingCallId = call.getId();
		notify(ID_INCOMING_CALL, builder.build());
	}

	public void cancelIncomingCallNotification() {
		// Cleared along with the cancel, so a later info update for the same call does not bring
		// the notification back.
		incomingCallId = -1;
		notificationManager.cancel(ID_INCOMING_CALL);
	}

	/** Shows (or refreshes) the ongoing notification of the current VoIP call; no call removes it. */
	public void updateCallNotification(Call call) {
		// A null call means there is no current VoIP call, so the ongoing notification is removed.
		if (call == null) {
			notificationManager.cancel(ID_ONGOING_CALL);
			return;
		}
		Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
		PendingIntent content = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ONGOING)
				.setSmallIcon(DrawableRes2.callIcon)
				.setContentTitle(call.getDisplayName())
				.setContentText(call.getDisplayNumber())
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setContentIntent(content)
				.setOngoing(true);
		notify(ID_ONGOING_CALL, builder.build());
	}

	/** The remote party of the call changed: the incoming call notification, if it shows this call, shows the new name. */
	public void updateCallInfoNotification(Call call) {
		// Rebuilds only for the call the incoming notification shows while it is still in state 2.
		// For example, with incomingCallId 7, an update for call 7 in state 2 reposts it, while
		// one for call 8 does nothing.
		if (call != null && call.getState() == 2 && call.getId() == incomingCallId) {
			showIncomingCallNotification(call);
		}
	}

	/**
	 * Removes both VoIP call notifications; the device-call, missed-call and voicemail
	 * notifications stay.
	 */
	public void cancelCallNotifications() {
		incomingCallId = -1;
		notificationManager.cancel(ID_INCOMING_CALL);
		notificationManager.cancel(ID_ONGOING_CALL);
	}

	/** Shows (or refreshes) the notification of the call on the BroadWorks device (XSI call control). */
	public void updateNotification() {
		notify(ID_XSI_CALL, OngoingCallNotifier.createOngoingCallNotification(context));
	}

	/** Removes the notification of the call on the BroadWorks device. */
	public void clearNotification() {
		notificationManager.cancel(ID_XSI_CALL);
	}

	/**
	 * Shares its id with showMissedCallsCount, so the later of the two wins. Auto-cancel removes
	 * it when tapped, but listeners hear onMissedCallRead only from clearMissedCallNotifications.
	 */
	public void showMissedCallNotification(String displayName) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
				.setSmallIcon(DrawableRes2.callIcon)
				.setContentTitle(context.getString(R.string.missed_call_title))
				.setContentText(displayName)
				.setContentIntent(activityIntent("action_missed_calls"))
				.setAutoCancel(true);
		notify(ID_MISSED_CALL, builder.build());
		for (AppNotificationListener listener : listeners) {
			listener.onMissedCallArrived();
		}
	}

	/**
	 * Replaces any single missed-call notification with a count. Count 3, for example, shows the
	 * missed_calls_count text with 3 and sets the badge number to 3. Listeners get
	 * onMissedCallArrived, as they do for one call.
	 */
	public void showMissedCallsCount(int count) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
				.setSmallIcon(DrawableRes2.callIcon)
				.setContentTitle(context.getString(R.string.missed_call_title))
				.setContentText(context.getString(R.string.missed_calls_count, count))
				.setNumber(count)
				.setContentIntent(activityIntent("action_missed_calls"))
				.setAutoCancel(true);
		notify(ID_MISSED_CALL, builder.build());
		for (AppNotificationListener listener : listeners) {
			listener.onMissedCallArrived();
		}
	}

	public void clearMissedCallNotifications() {
		notificationManager.cancel(ID_MISSED_CALL);
		// The CallController is told the new missed calls are dealt with before the listeners hear
		// onMissedCallRead.
		CallController.getInstance().notifyNewMissedCallsResolved();
		for (AppNotificationListener listener : listeners) {
			listener.onMissedCallRead();
		}
	}

	public void showVoicemailNotification(int count) {
		// The count goes unchanged both to the voicemail notifier and to each listener.
		notify(ID_VOICEMAIL, VoicemailNotifier.createVoicemailNotification(context, count, activity));
		for (AppNotificationListener listener : listeners) {
			listener.onVoicemailArrived(count);
		}
	}

	public void cancelVoicemailNotification() {
		notificationManager.cancel(ID_VOICEMAIL);
		// Listeners are told even when no voicemail notification was showing.
		for (AppNotificationListener listener : listeners) {
			listener.onVoicemailRead();
		}
	}

	public void showRingSplashNotification() {
		notify(ID_RING_SPLASH, RingSplashNotifier.createRingSplashNotification(context, activity));
	}

}
