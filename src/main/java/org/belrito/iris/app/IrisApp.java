/*
 * Acts as the process-wide Application object: it sets up shared services at startup and gives
 * other components a common place for the database, notifications, unread badges and logout.
 * onCreate initializes Utils, starts the async AppInitializer and binds the application context to
 * several singletons. It then calls setUpApp, which installs exception handlers, creates
 * notification channels, registers receivers, and gives LoginManager the SessionCallbacks adapter
 * and a branded color provider. The activity lifecycle callbacks track HomeScreenActivity. Each
 * time that activity starts or resumes, a delayed foreground check runs that switches background
 * notification and SCF updates on or off.
 */
package org.belrito.iris.app;

import app.analytics.AnalyticsTracker;
import app.client.core.avatar.AvatarCache;
import app.call.impl.CallingModuleManager;
import app.text.emoji.EmojiReplacer;
import app.contacts.CallHistoryManager;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.FeatureFlags;
import app.contacts.HubManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.SystemNotificationManager;
import app.contacts.UpgradeManager;
import app.contacts.UserProfileManager;
import app.directory.DnsResolver;
import app.directory.HttpManager;
import app.directory.UcaasManager;
import app.chat.callback.ScfModuleManager;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import app.theme.IntentFactory;
import app.log.Logger2;
import app.call.session.AuthTokenParams;
import app.call.session.Credentials;
import app.call.session.LifecycleListener;
import app.call.session.LoginManager;
import app.call.session.SessionCallbacks;
import app.theme.ThemeColors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.ucaas.beta.R;

import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.StoragePaths;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.belrito.iris.widget.IrisWidgetProvider;

public class IrisApp extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = IrisApp.class.getName();
	/**
	 * Created in onCreate before setUpApp runs, because initSecurity delegates to it.
	 */
	private AppInitializer appController;
	/**
	 * Only HomeScreenActivity changes this flag: onActivityStarted sets it and onActivityStopped
	 * clears it.
	 */
	private static boolean homeScreenVisible;
	/**
	 * Set when HomeScreenActivity pauses and cleared when it resumes.
	 */
	private boolean homeScreenPaused;
	/**
	 * Assigned only in createNotificationChannels, which getNotificationManager calls while this
	 * is null. createWidgetChannel dereferences it, so the field must be assigned first.
	 */
	private NotificationManager notificationManager;
	/**
	 * Changed only through setUserLoggedIn; cleanUpData resets it to false.
	 */
	private boolean userLoggedIn;
	/**
	 * Stored by ordinal under "APP_MODE", so reordering or inserting constants changes what stored
	 * values mean. For example, a stored 2 reads back as SOFT_PHONE_MODE.
	 */
	public enum AppMode {
		FULL_MODE,
		ML_MODE,
		SOFT_PHONE_MODE
	}
	/**
	 * Stays null until getAppMode reads the preference or setAppMode writes it.
	 */
	private AppMode appMode;
	/**
	 * Read and replaced under Utils.rwLock in getDatabase and closeDatabase. It is null after
	 * closeDatabase or after a failed first construction.
	 */
	private DatabaseManager database;
	/**
	 * Kept so that registerPhoneStateReceiver registers the receiver only once.
	 */
	private PhoneStateBroadcastReceiver phoneStateReceiver;
	private IrisWidgetProvider widgetProvider;
	/**
	 * Runs on the Timer thread after the delay. In the background it notifies the calling module
	 * (only if that module is already initialized) and enables SCF updates. In the foreground it
	 * disables SCF updates.
	 */
	private class ForegroundCheckTask extends TimerTask {
		@Override
		public void run() {
			if (isAppInBackground()) {
				if (CallingModuleManager.isInitialized()) {
					CallingModuleManager.getInstance().notifyAppOnBackground();
				}
				if (Utils.isScfEnabled()) {
					ScfModuleManager.getInstance().enableScfUpdates();
				}
			} else {
				if (Utils.isScfEnabled()) {
					ScfModuleManager.getInstance().disableScfUpdates();
				}
			}
		}
	}
	/**
	 * A single Timer thread runs every foreground check, one after another.
	 */
	private Timer timer = new Timer();
	private ForegroundCheckTask pendingTask;
	/**
	 * Cancels any check still waiting, so only the latest call's check runs, 100 ms after that
	 * call. Example: a start at 0 ms and a resume at 20 ms cancel the first task, and one check
	 * runs at about 120 ms.
	 */
	private void scheduleForegroundCheck() {
		cancelPendingCheck();
		pendingTask = new ForegroundCheckTask();
		timer.schedule(pendingTask, 100);
	}

	/**
	 * Acts only when the "EULA" preference is true (it defaults to true if unset) and the
	 * xsiWidgetEnabled resource is false. It then turns off the call-control notification
	 * preference, refreshes the foreground notification and disables the CallFeatureWidgetProvider
	 * component. When the widget is enabled, nothing changes.
	 */
	private void updateXsiWidget(final Context context) {
		final String TAG = IrisApp.class.getName();
		Logger2.debug(TAG, "XSI Widget Update");
		if (PreferenceUtil.getBooleanPref("EULA", true)) {
			if (!getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
				Logger2.debug(TAG, "disabling XSI Widget");
				PreferenceUtil.putUserBoolean("call_control_notification", false);
				Utils.startForegroundNotification(context, "notification_signout");
				Utils.setComponentEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, CallFeatureWidgetProvider.class);
			}
		}
	}

	/**
	 * cancel stops the task if it has not run yet, and purge drops cancelled tasks from the Timer
	 * queue. Cancelling an already cancelled or finished task has no further effect.
	 */
	private void cancelPendingCheck() {
		if (pendingTask != null) {
			pendingTask.cancel();
			timer.purge();
		}
	}

	public static int countChar(String str, char c) {
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c)
				count++;
		}
		return count;
	}

	/**
	 * Needs API 26 or later, so callers must check the SDK level first. Once a channel with a
	 * given id exists, the system keeps its user-visible settings such as importance and sound, so
	 * changes here reach only new installs or a new id.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void createSoundChannel(NotificationManager notificationManager, String id, String name, String path) {
		int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		// Configure the notification channel.
		mChannel.enableLights(true);

		mChannel.enableVibration(true);
		mChannel.setShowBadge(true);
		mChannel.setLightColor(Color.WHITE);
		AudioAttributes att = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build();
		mChannel.setSound(Uri.parse(path), att);
		mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(mChannel);
	}

	private void createNotificationChannels() {
		// Assigned before the SDK check, so getNotificationManager returns a manager on older
		// releases too, where no channels are made.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger2.debug(TAG, "Create notification channel");

			// Must come after the field assignment above, because createWidgetChannel uses the
			// field.
			createWidgetChannel();

			createSoundChannel(notificationManager, "CHAT_NOTIFICATIONS_SOUND",
					getString(R.string.notification_channel_sound),
					"android.resource://" + getPackageName() + "/" + R.raw.newchatsound);

			// Silent
			int importance = NotificationManager.IMPORTANCE_LOW;

			// The silent chat channel: low importance, no vibration, no badge and a null sound,
			// but still shown on the lock screen.
			NotificationChannel mChannel_Silent = new NotificationChannel("CHAT_NOTIFICATIONS_SILENT",
					getString(R.string.notification_channel_silent), importance);
			// Configure the notification channel.
			mChannel_Silent.enableLights(true);
			mChannel_Silent.enableVibration(false);
			mChannel_Silent.setShowBadge(false);
			mChannel_Silent.setSound(null, null);
			mChannel_Silent.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel_Silent);
		}
	}

	/**
	 * Sets up app-wide handlers, receivers and login callbacks.
	 */
	private void setUpApp() {
		PreferenceUtil.syncDarkModePref();

		EmojiReplacer.initEmoticons();
		// Registering here is what drives homeScreenVisible and the foreground checks through the
		// lifecycle methods below.
		this.registerActivityLifecycleCallbacks(this);

		// The previous default handler is captured when this handler is installed. After logging,
		// each crash is handed to it, so the platform's normal crash handling still follows.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				Logger2.debug(TAG, "===========Uncaught Exception===========");
				Logger2.errorWithCause(TAG, ex.getMessage(), ex);
				defaultHandler.uncaughtException(t, ex);
			}
		});

		// Delegates to appController, which onCreate must already have assigned.
		initSecurity();

		// Called for its side effect: the first call creates the notification channels.
		getNotificationManager();
		registerWidgetProvider();
		registerPhoneStateReceiver();
		updateXsiWidget(getApplicationContext());
		// loginListener is a field initializer, so it is already non-null when this
		// constructor-time code runs.
		LoginManager.getInstance().setCallbacks(loginListener);
		// Each color is resolved through DynamicBranding on every call, so branding changes apply.
		// Accent and tint both use PrimaryButton; surface and status bar both use
		// PrimaryBackground.
		LoginManager.getInstance().setProvider(new ThemeColors() {
			@Override
			public int getAccentColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.PrimaryButton);
			}

			@Override
			public int getTintColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.PrimaryButton);
			}

			@Override
			public int getSecondaryTextColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.SecondaryText);
			}

			@Override
			public int getSurfaceColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground);
			}

			@Override
			public int getStatusBarColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground);
			}

			@Override
			public int getHintColor(Context context) {
				return DynamicBranding.getBrandedColor(context, R.color.PrimaryButtonReverse);
			}
		});
		// scf login
		if (Utils.isUcaasMode()) {
			// In UCaaS mode callSession is assigned even when SCF is disabled, but login is
			// attempted only when SCF is enabled.
			callSession = ScfModuleManager.getInstance();
			if (Utils.isScfEnabled()) {
				callSession.login(new LifecycleListener() {
					@Override
					public void onStart() {
						// onStart clears the stored SCF email and opens HomeScreenActivity with
						// the "action_logout" action.
						Logger2.debug(TAG, "SCF onLoginFailed");
						Utils.setScfEmail(null);
						Intent intent2 = new Intent(IrisApp.this.getApplicationContext(), HomeScreenActivity.class);
						// NEW_TASK is required because the activity is started from the
						// application context, not from an activity.
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.setAction("action_logout");
						startActivity(intent2);
					}

					@Override
					public void onStop() {

					}
				});
			}
		}
		// An UndeliverableException carries an error that had no subscriber left to receive it, so
		// it is only logged. Any other error goes to the current thread's uncaught handler, which
		// normally reaches the chained crash handler above.
		RxJavaPlugins.setErrorHandler(throwable -> {
			if (throwable instanceof UndeliverableException) {
				Logger2.errorWithCause(TAG, "Error UndeliverableException ::", throwable);
			} else {
				Thread.currentThread().getUncaughtExceptionHandler()
						.uncaughtException(Thread.currentThread(), throwable);
			}
		});
	}

	private void registerPhoneStateReceiver(){
		// The null check keeps repeated calls from registering a second receiver.
		if (null == phoneStateReceiver) {
			phoneStateReceiver = new PhoneStateBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.PHONE_STATE");
			registerReceiver(phoneStateReceiver, intentFilter);
		}
	}

	public void setUserLoggedIn(boolean userLoggedIn) {
		this.userLoggedIn = userLoggedIn;
	}

	public void updateUnreadBadge(int count) {
		// Makes sure the widget receiver is registered (API 26 and later) before broadcasting.
		registerWidgetProvider();
		Logger2.debug(TAG, "unread badge count " + count);
		// The count is persisted, then sent twice: once system-wide to holders of
		// Utils.widgetPermission and once through the in-process LocalBroadcastManager.
		PreferenceUtil.putUserInt("notification_unread_count", count);
		Intent intent = new Intent();
		intent.setAction("connect.message.UPDATE_UNREAD_COUNT");
		intent.putExtra("unreadcount", count);
		intent.putExtra("connect.app_id", getPackageName());
		sendBroadcast(intent, Utils.widgetPermission);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns the stored per-thread count. If threadId is non-empty and the database shows no
	 * unread messages for it, the notification tagged (threadId, notificationid) is cancelled
	 * first. An incoming 0 is replaced by the database count, then one is added. Example: input 0
	 * with 2 unread in the database stores and returns 3; input 5 gives 6. If an exception occurs,
	 * for example a null database, the value is returned as it stood at that point.
	 */
	public int updateThreadNotification(String threadId, int unreadcount, int notificationid) {
		try {
			if (!TextUtils.isEmpty(threadId) && getDatabase().getUnreadCountForConversation(threadId) == 0) {
				NotificationManager notifymng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifymng.cancel(threadId, notificationid);
			}
			if (unreadcount == 0) {
				unreadcount = getDatabase().getUnreadCountForConversation(threadId);
			}
			unreadcount++;
			PreferenceUtil.putUserInt("notification_unread_count_" + threadId, unreadcount);
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
		return unreadcount;
	}

	public void refreshBadge() {
		// getDatabase can return null if construction failed; in that case the badge is left
		// unchanged.
		DatabaseManager databaseManager = getDatabase();
		if (databaseManager != null) {
			updateUnreadBadge(databaseManager.getTotalUnreadCount());
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed before any class from a secondary dex is loaded, which is why
		// it runs here, before onCreate.
		MultiDex.install(this);
	}

	/**
	 * Uses the "CHAT_NOTIFICATIONS_SOUND" channel, which must already exist on API 26 and later.
	 * The content intent and the full-screen intent share one PendingIntent with request code 0.
	 * Because of FLAG_UPDATE_CURRENT, a matching pending intent keeps its identity and gets the
	 * new extras.
	 */
	public Notification buildServiceNotification() {
		Intent actionIntent = IntentFactory.newReceiverIntent(Utils.getContext(), HomeScreenActivity.class);
		PendingIntent actionIntent2 = PendingIntent.getActivity(Utils.getContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String serviceTitle = getResources().getString(R.string.push_notification_deregister);
		return new NotificationCompat.Builder(Utils.getContext(), "CHAT_NOTIFICATIONS_SOUND")
				.setSmallIcon(R.drawable.ic_stat_ew_noti_icon_24dp)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.mipmap.ic_launcher))
				.setColor(DynamicBranding.getBrandedColor(Utils.getContext(), R.color.PrimaryBackground))
				.setContentText(serviceTitle)
				.setContentIntent(actionIntent2)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(serviceTitle))
				.setFullScreenIntent(actionIntent2, true)
				.build();
	}

	public void cleanUpData() {
		Logger2.debug(TAG, "[logout] cleanUpData");
		// All resets share one try block, so the first exception skips every later step. The
		// completion log still prints. Example: if AvatarCache.clear throws, the feature, MUC and
		// database resets do not run.
		try {
			CacheManager.getInstance().clear();
			Utils.clearWebViewCache();
			Utils.clearVoicemailCache(this);
			if (UserProfileManager.getInstance() != null) {
				UserProfileManager.getInstance().logout(true);
			}
			DnsResolver.cancelRefresh();
			ContactsManager.clearInstance();
			DialManager.reset();
			MessageHistoryManager.resetInstance();
			CallHistoryManager.clearInstance();
			NetworkState.resetInstance();
			PresenceManager2.reset();
			HubManager.reset();
			SystemNotificationManager.releaseInstance();
			HttpManager.releaseInstance();
			AvatarCache.clear();

			// Reset managers and caches
			FeatureManager.reset();
			FeatureFlags.reset();
			MUCManager.reset();
			setUserLoggedIn(false);
			// cleanup local cache
			if(database!=null){
				// Connections are closed first. closeDatabase then unregisters and drops the
				// instance, so the next getDatabase builds a fresh one.
				database.closeConnections();
				closeDatabase();
			}
			// Setting "app_loggedout" records that this cleanup ran.
			PreferenceUtil.putBooleanPref("app_loggedout", true);
			DnsResolver.reset();
			CallSettings.clear();
		} catch (Exception ex) {
			Logger2.errorWithCause(TAG, "[logout]" + ex.getMessage(), ex);
		}
		Logger2.debug(TAG, "[logout] cleanUpData Completed");
	}

	/**
	 * Returns at once. A background thread creates the app folder and a per-user subfolder, then
	 * stores the path under "VCARD_LOC". Example: user "u1" stores filesDirPath + irisFolder +
	 * "u1/".
	 */
	public void exportVcards(final String userName) {
		Runnable thr = () -> {
			String path;
			Utils.ensureDirectory(StoragePaths.filesDirPath, StoragePaths.irisFolder);
			path = StoragePaths.filesDirPath + StoragePaths.irisFolder;
			Utils.ensureDirectory(path, (userName + "/"));
			PreferenceUtil.putUserString("VCARD_LOC", path + userName + "/");
		};
		new Thread(thr).start();
	}

	/**
	 * A low-importance channel with no lights, sound, vibration or badge, used for ongoing widget
	 * notifications. It relies on notificationManager already being assigned.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public void createWidgetChannel() {
		int importance = NotificationManager.IMPORTANCE_LOW;

		NotificationChannel mChannel_Ongoing = new NotificationChannel("WIDGET_NOTIFICATIONS_ONGOING",
				getString(R.string.notification_channel_ongoing_widget), importance);
		// Configure the notification channel.
		mChannel_Ongoing.enableLights(false);
		mChannel_Ongoing.enableVibration(false);
		mChannel_Ongoing.setShowBadge(false);
		mChannel_Ongoing.setSound(null, null);
		mChannel_Ongoing.setVibrationPattern(null);
		mChannel_Ongoing.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(mChannel_Ongoing);
	}

	/**
	 * Unregisters and releases the database instance.
	 */
	public void closeDatabase() {
		// Takes the same rwLock read lock as getDatabase. The instance is unregistered before the
		// reference is cleared.
		Utils.rwLock.readLock().lock();
		if (database != null) {
			database.unregisterAll();
		}
		database = null;
		Utils.rwLock.readLock().unlock();
	}

	/**
	 * Sets login state 1, removes the landing-page preferences, cancels all notifications, turns
	 * off auto-login, zeroes the badge and clears the push token. Stored password data and the
	 * session are cleared only when the password was not just updated and "rememberPwd" is false.
	 * After that it ends calls, releases SCF, logs out MUC rooms and ends with the HTTP logout for
	 * the activity.
	 */
	public void doSignOut(boolean isPasswordUpdated, final Activity activity) {
		Logger2.debug(TAG, "[logout] doSignOut start");
		UserProfileManager.getInstance().setLoginState(1);
		PreferenceUtil.removeIrisPref("landing_page_url");
		PreferenceUtil.removeIrisPref("landing_page_url_params");
		((NotificationManager) Utils.getContext()
				.getSystemService(Utils.getContext().NOTIFICATION_SERVICE)).cancelAll();
		PreferenceUtil.putBooleanPref("autoLogin", false);
		AnalyticsTracker.getInstance().trackSignOut();
		((IrisApp) Utils.getContext()).updateUnreadBadge(0);
		PreferenceUtil.putUserString("KEY_GCM_TOKEN", null);
		if (!isPasswordUpdated) {
			if (!PreferenceUtil.getBooleanPref("rememberPwd", false)) {
				PreferenceUtil.getInstance().clearPasswordData();
				((IrisApp) getApplicationContext()).getAppController().clearSession();
			}
		}
		//clean up voip call
		if (CallingModuleManager.isInitialized()) {
			CallingModuleManager.getInstance().endAllCalls();
		}
		//clean up scf
		if (Utils.isScfEnabled()) {
			ScfModuleManager.release();
		}
		MUCManager.logoutAll();
		Utils.startForegroundNotification(Utils.getContext(), "notification_signout");
		Utils.updateCallOptionComponent(Utils.getContext(), true);
		HttpManager.getInstance().logout(activity);
		Logger2.debug(TAG, "[logout] doSignOut end");
	}

	public AppInitializer getAppController() {
		return appController;
	}

	public AppMode getAppMode() {
		if (appMode == null) {
			// Defaults to the ordinal of FULL_MODE (0) when nothing is stored. A stored value
			// outside 0–2 throws ArrayIndexOutOfBoundsException.
			int mode = PreferenceUtil.getUserInt("APP_MODE", AppMode.FULL_MODE.ordinal());
			appMode = AppMode.values()[mode];
		}
		return appMode;
	}

	/**
	 * Adapter that answers LoginManager's questions from preferences, resources and branding, and
	 * carries out its navigation requests. Each getter and setter uses exactly the preference key
	 * written in its body, and that key is not always the method's name, so check the key before
	 * changing a method.
	 */
	private final SessionCallbacks loginListener = new SessionCallbacks() {
		@Override
		public boolean isAutoLogin() {
			int tokenType = LoginManager.getInstance().getStoredTokenType();
			// True only outside UCaaS mode, when the saveLoginDisabled resource is false, and when
			// the stored token type is 2.
			return !Utils.isUcaasMode() && !getResources().getBoolean(R.bool.saveLoginDisabled) && tokenType == 2;
		}

		@Override
		public boolean isSecureMode() {
			return IrisApp.this.getResources().getBoolean(R.bool.disable_screenshot);
		}

		@Override
		public int getTokenTypeValue() {
			// Returns -1 when no token type has been stored.
			return PreferenceUtil.getIntPref("uTokenType", -1);
		}

		@Override
		public String getEditAccessCodeText() {
			return getString(R.string.edit_access_code);
		}

		@Override
		public boolean isPasteEditActionEnabled() {
			DynamicBrandingResponse dbResponse = DynamicBranding.getBrandingResponse();
			// In UCaaS mode a non-null value from the branding response wins. Otherwise the
			// "secureInputText" preference is used, defaulting to the resource value.
			if (Utils.isUcaasMode() && dbResponse != null && null != dbResponse.getUsernameAndPasswordPasteEditActionEnabled()) {
				return dbResponse.getUsernameAndPasswordPasteEditActionEnabled();
			}
			return PreferenceUtil.getBooleanPref("secureInputText", getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));
		}

		@Override
		public String getUserName() {
			return PreferenceUtil.getStringPref("uName", "");
		}

		@Override
		public String getSpCode() {
			return PreferenceUtil.getStringPref("selectedUcaasDomain", "");
		}

		@Override
		public String getSsoUrl() {
			String versionName = null;
			try {
				versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
				if (IrisApp.countChar(versionName, '.') == 3) {
					versionName = versionName.substring(0, versionName.lastIndexOf('.'));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

		@Override
		public void showSignIn(Activity activity) {
			LoginActivity.showSignInFragment(activity);
		}

		@Override
		public boolean isPasswordAutofillDisabled() {
			return IrisApp.this.getResources().getBoolean(R.bool.passwordAutofillDisabled);
		}

		@Override
		public String getAccessToken() {
			return PreferenceUtil.getStringPref("uEnterpriseEmail", "");
		}

		@Override
		public void saveTokens(AuthTokenParams tokens) {
			// update token
			PreferenceUtil.getInstance().saveTokens(tokens);
			UcaasManager.getInstance().saveTokens(tokens);
			// The SCF cache is reset only after both token stores hold the new tokens.
			ScfModuleManager.getInstance().resetCache();
		}

		@Override
		public void loginWithUserInfo(Credentials iLoginUserInfo, Activity activity) {
			// Sets login state 0, saves the credentials, clears the UCaaS token, then restarts
			// LoginActivity with the "DO_LOGIN" action.
			UserProfileManager.getInstance().setLoginState(0);
			PreferenceUtil.getInstance().saveCredentials(iLoginUserInfo.getUsername(), iLoginUserInfo.getPassword(), iLoginUserInfo.getLoginType(), iLoginUserInfo.getTimestamp(), iLoginUserInfo.getServer());
			UcaasManager.getInstance().clearToken();
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setAction("DO_LOGIN");
			activity.startActivity(intent);
		}

		@Override
		public SpannableStringBuilder getBrandedTitle() {

			SpannableStringBuilder sb = new SpannableStringBuilder(IrisApp.this.getString(R.string.login_footer_text));
			String footerText = getString(R.string.login_footer_text);
			// indexOf finds only the first occurrence of each link text, and -1 skips that span.
			// Example: in the footer "Terms and Privacy", a link text "Privacy" spans 10 to 17. An
			// empty link text matches at 0 with zero length.
			int startIndex1 = footerText.indexOf(getString(R.string.login_footer_linkText1));
			int startIndex2 = footerText.indexOf(getString(R.string.login_footer_linkText2));
			int startIndex3 = footerText.indexOf(getString(R.string.login_footer_linkText3));

			// A span is added only when its target URL string is non-empty. Clicking goes through
			// openUrl, and the link color follows branding.
			if (startIndex1 != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link1))) {
				ClickableSpan clickableSpan1 = new ClickableSpan() {
					@Override
					public void onClick(View textView) {
						openUrl(getString(R.string.login_footer_link1));
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(DynamicBranding.getBrandedColor(IrisApp.this, R.color.PrimaryButton));
					}
				};
				sb.setSpan(clickableSpan1, startIndex1, startIndex1 + getString(R.string.login_footer_linkText1).length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (startIndex2 != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link2))) {
				ClickableSpan clickableSpan1 = new ClickableSpan() {
					@Override
					public void onClick(View textView) {
						openUrl(getString(R.string.login_footer_link2));
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(DynamicBranding.getBrandedColor(IrisApp.this, R.color.PrimaryButton));
					}
				};
				sb.setSpan(clickableSpan1, startIndex2, startIndex2 + getString(R.string.login_footer_linkText2).length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (startIndex3 != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link3))) {
				ClickableSpan clickableSpan1 = new ClickableSpan() {
					@Override
					public void onClick(View textView) {
						openUrl(getString(R.string.login_footer_link3));
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(DynamicBranding.getBrandedColor(IrisApp.this, R.color.PrimaryButton));
					}
				};
				sb.setSpan(clickableSpan1, startIndex3, startIndex3 + getString(R.string.login_footer_linkText3).length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return sb;
		}

		@Override
		public void setActionsPath(String mUAction) {
			PreferenceUtil.putStringPref("uAction", mUAction);
		}

		@Override
		public String getCallbackUrlValue() {
			return PreferenceUtil.getStringPref("uSsoIdpName", "");
		}

		@Override
		public void setXsiUrlValue(String mUServerAddress) {
			PreferenceUtil.putStringPref("uServerAdd", mUServerAddress);
		}

		@Override
		public void clearSessionState() {
			AnalyticsTracker.getInstance().trackScreen("Login");
		}

		@Override
		public boolean showSelectedRegionHostname() {
			return IrisApp.this.getResources().getBoolean(R.bool.showSelectedRegionHostname);
		}

		@Override
		public String getSessionEmailValue() {
			return PreferenceUtil.getStringPref("uAction", "");
		}

		@Override
		public String getStoredUsernameValue() {
			// Returns the branded server URL in UCaaS mode and null otherwise; getActionsUrl below
			// does the same with the actions URL.
			if (isUcaasMode())
				return DynamicBranding.getServerUrl();
			else
				return null;
		}

		@Override
		public void logoutSession() {
			PreferenceUtil.getInstance().clearPasswordData();
		}

		@Override
		public String getActionsUrl() {
			if (isUcaasMode())
				return DynamicBranding.getActionsUrl();
			else
				return null;
		}

		@Override
		public boolean isTablet() {
			return IrisApp.this.getResources().getBoolean(R.bool.isTablet);
		}

		@Override
		public boolean isConfigured() {
			// Returns whether dark mode was toggled. The appearance is applied again only when it
			// was.
			boolean changed = Utils.toggleDarkModeIfNeeded();
			if (changed) {
				Utils.applyAppearanceMode(IrisApp.this, Utils.getAppearanceModeLabel(IrisApp.this));
			}
			return changed;
		}

		@Override
		public Context getContext() {
			return IrisApp.this;
		}

		@Override
		public String getLoginEmailValue() {
			return PreferenceUtil.getStringPref("uDomainName", null);
		}

		@Override
		public void setEmailValue(String mUEmailId) {
			PreferenceUtil.putStringPref("uEnterpriseEmail", mUEmailId);
		}

		@Override
		public String getLoginUrlValue() {
			return PreferenceUtil.getPassword();
		}

		@Override
		public void loadLogoImage(Context context, ImageView imageView, int groupId) {
			// groupId is not used; the fixed drawable group_9 is always passed.
			DynamicBranding.showLogo(context, imageView, R.drawable.group_9);
		}

		@Override
		public boolean hasAccessCode() {
			return Utils.hasAccessCode();
		}

		@Override
		public void editLoginConfiguration(Activity activity) {
			Logger2.info(TAG, "Launching EditLoginConfigurationFragment Screen");
			// Resets login state, removes the stored login configuration, branding and username,
			// clears branding in memory, then sends the user to PreLoginActivity and finishes the
			// current activity.
			UserProfileManager.getInstance().setLoginState(0);

			PreferenceUtil.removeIrisPref("BAM_URL");
			PreferenceUtil.removeIrisPref("SELF_ACTIVATION");
			PreferenceUtil.removeIrisPref("UCAAS_URL");
			PreferenceUtil.removeIrisPref("KEY_DYNAMIC_BRANDING");
			PreferenceUtil.removeIrisPref("SP_CODE");
			PreferenceUtil.removeIrisPref("uName");

			DynamicBranding.clearBranding();
			activity.startActivity(new Intent(activity, PreLoginActivity.class));
			activity.finish();
		}

		@Override
		public boolean isUcaasMode() {
			return Utils.isUcaasMode();
		}

		@Override
		public String getServerAddress() {
			return PreferenceUtil.getStringPref("uServerAdd", "");
		}

		@Override
		public void trackLoginPrompted() {
			AnalyticsTracker.getInstance().trackLoginPrompted();
		}

		@Override
		public boolean isSsoRequired() {
			return PreferenceUtil.getBooleanPref("rememberPwd", false);
		}

		@Override
		public void navigateToLogin(Activity activity) {
			// Posted to the main looper so the dialog is shown on the UI thread, whichever thread
			// calls this method.
			new Handler(Looper.getMainLooper()).post(
					() -> UpgradeManager.getInstance().showMandatoryUpgradeDialog(activity));
		}

		@Override
		public String getSessionId() {
			return Utils.getAppName();
		}

		@Override
		public void setXsiDomain(String mUDomain) {
			PreferenceUtil.putStringPref("uDomainName", mUDomain);
		}

		@Override
		public void clearCredentials() {
			AnalyticsTracker.getInstance().trackLoginSsoPrompted();
		}

		@Override
		public void setRememberLoginValue(boolean usernamePasswordSaved) {
			PreferenceUtil.putBooleanPref("rememberPwd", usernamePasswordSaved);
		}
	};

	/**
	 * Builds the database lazily under the read lock. When the logged-in user name is non-empty
	 * and the current database name does not start with it, connections are closed and a new
	 * instance is made. Example: a database named "u1_chat" with login user "u2" is rebuilt; an
	 * empty user name keeps it. If a rebuild fails, the old instance with closed connections
	 * stays.
	 */
	public DatabaseManager getDatabase() {
		Utils.rwLock.readLock().lock();
		if (database == null) {
			try {
				database = new DatabaseManager(this);
			} catch (Exception ex) {
				Logger2.errorWithCause(TAG, ex.getMessage(), ex);
			}
		} else {
			String userName = UserProfileManager.getInstance().getLoginUserName();
			if (!TextUtils.isEmpty(userName) && (database.getDbName() != null && !database.getDbName().startsWith(userName))) {
				database.closeConnections();
				try {
					database = new DatabaseManager(this);
				} catch (Exception ex) {
					Logger2.errorWithCause(TAG, ex.getMessage(), ex);
				}
			}
		}
		Utils.rwLock.readLock().unlock();
		return database;
	}

	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			createNotificationChannels();
		}
		return notificationManager;
	}

	/**
	 * getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND counts as
	 * foreground; a visible or foreground-service state counts as background.
	 */
	public boolean isAppInBackground() {
		boolean isInBackground = true;
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			isInBackground = false;
		}
		return isInBackground;
	}

	public boolean isHomeScreenVisible() {
		return homeScreenVisible;
	}

	public boolean isUserLoggedIn() {
		return userLoggedIn;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// not used
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// not used
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity instanceof HomeScreenActivity)
			homeScreenPaused = true;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity instanceof HomeScreenActivity) {
			if (homeScreenPaused)
				homeScreenPaused = false;
			// Schedules a check even when the activity was not marked paused.
			scheduleForegroundCheck();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// not used
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (activity instanceof HomeScreenActivity) {
			homeScreenVisible = true;
			// A start followed quickly by a resume collapses into a single check, because
			// scheduleForegroundCheck cancels the earlier one.
			scheduleForegroundCheck();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity instanceof HomeScreenActivity) {
			homeScreenVisible = false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		long beginTS = System.currentTimeMillis();
		Log.d("======== ", "IrisApp onCreate");
		// Must run first, since later steps and setUpApp use Utils.getContext().
		Utils.init(getApplicationContext());
		Thread t = new Thread() {
			@Override
			public void run() {
				Log.d("======== ", "IrisApp getAppPassword start");
				// Called only for its effect on a max-priority thread; the return value is
				// dropped.
				PreferenceUtil.getPassword();
				Log.d("======== ", "IrisApp getAppPassword end");
			}
		};
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();

		// The initializer is created and started before setUpApp, whose initSecurity call uses it.
		appController = new AppInitializer(this);
		appController.startInitAsync();
		chatManager = CallingModuleManager.getInstance();
		UserProfileManager.init(getApplicationContext());
		HttpManager.setContext(getApplicationContext());
		RestoreInfoStore.setContext(getApplicationContext());
		UcaasManager.setContext(getApplicationContext());
		// Runs after the singletons above have their context.
		setUpApp();
		Logger2.debug("========", "IrisApp Init Ended " + (System.currentTimeMillis() - beginTS));
	}

	public void openUrl(String urlToLoad) {
		try {
			//load in browser
			String updatedUrl = urlToLoad.replace("%(Language)", getString(R.string.language_code));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(updatedUrl));
			getApplicationContext().startActivity(intent);
		} catch (Exception e) {
			// Failures such as a missing browser activity are only logged.
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
	}

	public void registerWidgetProvider() {
		// Registers the receiver once, and only on API 26 and later. The permission argument means
		// only senders holding Utils.widgetPermission can deliver to it. The unread-count action
		// matches what updateUnreadBadge broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (widgetProvider == null) {
				Logger2.debug(TAG, "App registerWidgetProvider");
				widgetProvider = new IrisWidgetProvider();
				IntentFilter filter = new IntentFilter();
				filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				filter.addAction("connect.message.UPDATE_UNREAD_COUNT");
				registerReceiver(widgetProvider, filter, Utils.widgetPermission, null);
			}
		}
	}

	public void setAppMode(AppMode mode) {
		// The ordinal is persisted first, then cached, so getAppMode returns the new mode at once.
		PreferenceUtil.putUserInt("APP_MODE", mode.ordinal());
		Logger2.debug(TAG, "Application Mode" + mode.name());
		this.appMode = mode;
	}

	/**
	 * Assigned in onCreate.
	 */
	CallingModuleManager chatManager;
	/**
	 * Assigned only in UCaaS mode by setUpApp; otherwise it stays null.
	 */
	ScfModuleManager callSession;

	public void initSecurity() {
		appController.initSecurity();
	}
}
