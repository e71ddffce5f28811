package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belrito.ucaas.beta.R;

import app.log.Logger2;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home-screen widget with the call control of the ongoing notification: move (pull) a call to this phone and
 * transfer it. ForegroundNotificationService tells it the state through the "connect.widget.*" broadcasts.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

	private static final String TAG = CallFeatureWidgetProvider.class.getSimpleName();
	private static final String KEY_SIGNED_IN = "widget_call_feature_signed_in";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.startsWith("connect.widget.")) {
			Logger2.debug(TAG, "widget update " + action);
			boolean signedIn = PreferenceUtil.getBooleanPref(KEY_SIGNED_IN, false);
			String message = null;
			boolean loading = false;
			if ("connect.widget.SIGNIN".equals(action)) {
				signedIn = true;
			} else if ("connect.widget.SIGNOUT".equals(action)) {
				signedIn = false;
			} else if ("connect.widget.UPDATE_LOADING".equals(action)) {
				loading = true;
			} else if ("connect.widget.UPDATE_MESSAGE".equals(action)) {
				message = intent.getStringExtra(action);
			}
			PreferenceUtil.putBooleanPref(KEY_SIGNED_IN, signedIn);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, CallFeatureWidgetProvider.class));
			for (int id : ids) {
				manager.updateAppWidget(id, buildViews(context, signedIn, loading, message));
			}
			return;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		boolean signedIn = PreferenceUtil.getBooleanPref(KEY_SIGNED_IN, false);
		for (int id : appWidgetIds) {
			appWidgetManager.updateAppWidget(id, buildViews(context, signedIn, false, null));
		}
	}

	private RemoteViews buildViews(Context context, boolean signedIn, boolean loading, String message) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);
		views.setImageViewResource(R.id.iv_small_icon, R.mipmap.ic_launcher);
		views.setInt(R.id.iv_small_icon, "setColorFilter", DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground));
		views.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
		if (!signedIn) {
			views.setViewVisibility(R.id.action_button_container, View.GONE);
			views.setTextViewText(R.id.tv_persona, context.getString(R.string.foreground_notification_signin));
			views.setOnClickPendingIntent(R.id.tv_persona, homeIntent(context));
			return views;
		}
		views.setViewVisibility(R.id.action_button_container, View.VISIBLE);
		views.setTextViewText(R.id.tv_persona, TextUtils.isEmpty(message) ? context.getString(R.string.app_name) : message);
		views.setOnClickPendingIntent(R.id.iv_call_pull, serviceIntent(context, "widget_call_move", 1));
		views.setOnClickPendingIntent(R.id.iv_call_transfer, serviceIntent(context, "widget_call_transfer", 2));
		views.setOnClickPendingIntent(R.id.iv_setting_menu, homeIntent(context));
		views.setBoolean(R.id.iv_call_pull, "setEnabled", !loading);
		views.setBoolean(R.id.iv_call_transfer, "setEnabled", !loading);
		return views;
	}

	private PendingIntent serviceIntent(Context context, String action, int requestCode) {
		Intent intent = new Intent(context, ForegroundNotificationService.class);
		intent.setAction(action);
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private PendingIntent homeIntent(Context context) {
		Intent intent = new Intent(context, HomeScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
