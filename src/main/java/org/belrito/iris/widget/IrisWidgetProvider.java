package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belrito.ucaas.beta.R;

import app.log.Logger2;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home-screen widget with the app's unread message count. IrisApp registers it for the
 * "connect.message.UPDATE_UNREAD_COUNT" broadcast it sends whenever the count changes.
 */
public class IrisWidgetProvider extends AppWidgetProvider {

	private static final String TAG = IrisWidgetProvider.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("connect.message.UPDATE_UNREAD_COUNT".equals(intent.getAction())) {
			int count = intent.getIntExtra("unreadcount", 0);
			Logger2.debug(TAG, "unread count " + count);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, IrisWidgetProvider.class)), count);
			return;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		onUpdate(context, appWidgetManager, appWidgetIds, PreferenceUtil.getUserInt("notification_unread_count", 0));
	}

	private void onUpdate(Context context, AppWidgetManager manager, int[] ids, int count) {
		Intent intent = new Intent(context, HomeScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		for (int id : ids) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread);
			views.setTextViewText(R.id.widget_unread_count, String.valueOf(count));
			views.setViewVisibility(R.id.widget_unread_count, count > 0 ? View.VISIBLE : View.GONE);
			views.setOnClickPendingIntent(R.id.widget_root, open);
			manager.updateAppWidget(id, views);
		}
	}
}
