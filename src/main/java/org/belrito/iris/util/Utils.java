/*
 * Holds app-wide static state and helpers for screens and services. init must run first: it keeps
 * the application context that the other methods read, derives the debug flags and the two
 * broadcast permission names from the package name, and starts the sign-in clock. Feature checks
 * combine the deployment mode of the IrisApp context, boolean resources, and the user's
 * configuration, which getConfigBean takes from HttpManager or from the stored JSON copy. UI
 * helpers that may be called off the main thread go through runOnMainThread. The progress dialog,
 * the launch data and the web view cache are single static slots that all callers share.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.call.impl.CallingModuleManager;
import app.contacts.CallSettingsManager;
import app.contacts.PresenceManager2;
import app.contacts.UserProfileManager;
import app.directory.HttpManager;
import app.log.AppVersion;
import app.log.Logger2;
import app.theme.LoginUtils;
import app.xsi.contact.Contact2;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.service.ForegroundNotificationService;

/**
 * App-wide helpers: the application context and background threads, the deployment mode and the feature
 * switches read from the configuration, contact and message names, phone numbers, text and date formatting,
 * dialogs, toasts and tinting, links and e-mail, files, sounds, the ongoing notification and the widgets.
 */
public final class Utils {

	private static final String TAG = "Utils";

	/** Guards the switch of the per-user database (readers hold it while they pick the database up). */
	public static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/** Debug builds keep the user's own entry in directory search results. */
	public static boolean debugMode;
	/**
	 * init sets this to the same value as debugMode; both are public and writable, so a later
	 * change to one does not change the other.
	 */
	public static boolean debugFlag;

	/** Permissions that protect the broadcasts between the app, its widgets and the call control notification. */
	public static String widgetPermission;
	/**
	 * init builds this as the package name plus ".permission.CALL_CONTROL"; updateWidgets passes
	 * it to sendBroadcast, so only holders of that permission receive the widget refresh.
	 */
	public static String XMAS_SERVER_UPDATE_PERMISSION;

	/** Contact name settings (Settings: "display by", "sort by"). */
	public static boolean displayFirstNameFirst = true;
	/**
	 * Both name settings start true until loadContactSortSettings overwrites them; join reads
	 * displayFirstNameFirst each time it builds a name.
	 */
	public static boolean sortByFirstName = true;

	/** Whether an incoming message plays the receive sound (reset after each update the chat screen handles). */
	public static boolean playReceiveSound = true;

	/**
	 * Thirty minutes. isBackgroundTimeExpired compares the time since the stored
	 * BACKGROUND_START_TIME against it, so a start at 12:00 turns the check true just after 12:30.
	 */
	private static final long BACKGROUND_EXPIRY_MS = TimeUnit.MINUTES.toMillis(30);

	/**
	 * Set by init to the application context, or to the given context when it has none; init must
	 * have run before any method that reads it.
	 */
	private static Context context;
	/**
	 * getExecutor creates it lazily with four fixed threads; nothing in this class shuts it down,
	 * so it lives as long as the process.
	 */
	private static ExecutorService executor;
	/**
	 * getBackgroundLooper starts it once and every caller shares its single looper, so work posted
	 * there runs one task at a time, in order.
	 */
	private static HandlerThread backgroundThread;
	/**
	 * The one progress dialog that showProgress tracks; it is only touched on the main thread
	 * through runOnMainThread, and a new showProgress closes the previous dialog first.
	 */
	private static Dialog progressDialog;
	/**
	 * Set by init and resetStartTime; onAppStopped logs the time elapsed since then.
	 */
	private static long startTime;
	private static String launchData;
	private static Object currentContactInfo;
	/**
	 * Keys are either the plain URL (cacheWebView) or "dialog:" plus the URL (cacheWebViewSized),
	 * so the same page can be kept once in each form without one replacing the other.
	 */
	private static final Map<String, WebView> webViewCache = new HashMap<>();

	/**
	 * No instances; every member is static.
	 */
	private Utils() {
	}

	// ---------------------------------------------------------------- application, threads

	public static void init(Context appContext) {
		// Prefers the application context so that a passed Activity is not held in this static
		// field; falls back to the argument when there is no application context.
		context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
		// The FLAG_DEBUGGABLE bit of the installed app decides, so a debuggable build sets both
		// debugMode and debugFlag to true.
		debugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		debugFlag = debugMode;
		// Both permission names come from the package name, so each package gets its own pair; for
		// example, package a.b gives a.b.permission.WIDGET and a.b.permission.CALL_CONTROL.
		widgetPermission = context.getPackageName() + ".permission.WIDGET";
		XMAS_SERVER_UPDATE_PERMISSION = context.getPackageName() + ".permission.CALL_CONTROL";
		startTime = System.currentTimeMillis();
	}

	/**
	 * getContext and getAppContext return the same stored context, which is null before init.
	 */
	public static Context getContext() {
		return context;
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Synchronized so that two threads asking at the same moment cannot each create a pool.
	 */
	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(4);
		}
		return executor;
	}

	/**
	 * Synchronized for the same reason; HandlerThread.getLooper blocks until the started thread
	 * has prepared its looper, so the returned looper is ready to use.
	 */
	public static synchronized Looper getBackgroundLooper() {
		if (backgroundThread == null) {
			backgroundThread = new HandlerThread("Utils-background");
			backgroundThread.start();
		}
		return backgroundThread.getLooper();
	}

	/**
	 * Runs inline when already on the main thread, which keeps the order of UI calls made there;
	 * otherwise posts to the main looper, so the method returns before the work has run.
	 */
	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	public static String getAppName() {
		return context.getString(R.string.app_name);
	}

	public static String getAppVersionName() {
		return AppVersion.getVersionName(context);
	}

	public static String getUserAgent() {
		return LoginUtils.buildUserAgent(context);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The language of the app's own resources (branded texts are keyed by it). */
	public static String getLanguage2() {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Lets an optional boolean resource be absent from a build; the default is returned only when
	 * Resources reports the id as not found.
	 */
	public static boolean getBooleanResourceOrDefault(Context ctx, int resId, boolean defaultValue) {
		try {
			return ctx.getResources().getBoolean(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	/** Time since the current sign-in started (reset when a login begins). */
	public static void resetStartTime() {
		startTime = System.currentTimeMillis();
		Logger2.debug(TAG, "login start time reset");
	}

	public static boolean isBackgroundTimeExpired() {
		// A stored start of 0 means no background start was recorded, so the check is false.
		// Otherwise it is true after more than 30 minutes: a stored 1,000,000 ms with now at
		// 2,900,001 ms gives a gap of 1,900,001 ms, above 1,800,000, so expired.
		long background = PreferenceUtil.getLongPref("BACKGROUND_START_TIME", 0);
		return background > 0 && System.currentTimeMillis() - background > BACKGROUND_EXPIRY_MS;
	}

	public static void onAppStopped() {
		// Logs the time since the last init or resetStartTime, then closes any tracked progress
		// dialog.
		Logger2.debug(TAG, "app stopped after " + (System.currentTimeMillis() - startTime) + " ms");
		dismissDialog();
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as offline.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isConnecting() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// True only while a network is connecting and not yet connected; a network that is already
		// connected gives false here.
		return info != null && info.isConnectedOrConnecting() && !info.isConnected();
	}

	// ---------------------------------------------------------------- deployment mode

	private static IrisApp.AppMode getAppMode() {
		// Any context other than an IrisApp instance counts as full mode.
		return context instanceof IrisApp ? ((IrisApp) context).getAppMode() : IrisApp.AppMode.FULL_MODE;
	}

	public static boolean isFullMode() {
		return getAppMode() == IrisApp.AppMode.FULL_MODE;
	}

	/** Mobile Link mode: calling only, no messaging gateway. */
	public static boolean isMlMode() {
		return getAppMode() == IrisApp.AppMode.ML_MODE;
	}

	public static boolean isNotMlMode() {
		return !isMlMode();
	}

	public static boolean isSoftPhoneMode() {
		return getAppMode() == IrisApp.AppMode.SOFT_PHONE_MODE;
	}

	/** Without the messaging gateway (UMS) presence and chat are not available. */
	public static boolean isPresenceLimitedMode() {
		// Every mode except full mode, so both ML mode and soft phone mode limit presence.
		return !isFullMode();
	}

	public static boolean isUcaasMode() {
		// A build-time resource, so UCaaS mode cannot change while the app runs.
		return context.getResources().getBoolean(R.bool.ucaasMode);
	}

	/** UCaaS sign-in that went through access-code discovery (a BAM is known). */
	public static boolean isIntrinsicUcaas() {
		// Needs both the ucaasMode resource and a non-empty stored BAM_URL; a UCaaS build with no
		// stored BAM_URL gives false.
		return isUcaasMode() && !TextUtils.isEmpty(PreferenceUtil.getStringPref("BAM_URL", null));
	}

	public static boolean isSelfActivationEnabled() {
		return context.getResources().getBoolean(R.bool.selfActivationEnabled);
	}

	public static boolean hasAccessCode() {
		// An access code counts as known when SP_CODE holds any non-empty text.
		return !TextUtils.isEmpty(PreferenceUtil.getStringPref("SP_CODE", null));
	}

	public static boolean isAutoLoginEnabled() {
		return PreferenceUtil.getBooleanPref("autoLogin", false);
	}

	/** A fast login reuses the stored session; it needs the stored configuration and a password. */
	public static boolean isFastLoginAllowed() {
		// All three must hold: autoLogin on, the raw configuration stored for this user, and a
		// stored password; any one of them empty makes this false.
		return isAutoLoginEnabled() && !TextUtils.isEmpty(PreferenceUtil.getUserString("RAW_CONFIG_DATA", null))
				&& !TextUtils.isEmpty(PreferenceUtil.getPassword());
	}

	public static boolean isXsiSignedIn() {
		return UserProfileManager.getInstance().isLoggedIn();
	}

	/** The UMS session is valid when it is not needed or the gateway credentials are in place. */
	public static boolean isUmsSessionValid() {
		// Outside full mode there is nothing to check, so the result is true; in full mode it
		// depends only on HttpManager holding credentials.
		return isPresenceLimitedMode() || HttpManager.getInstance().getCredentials() != null;
	}

	public static boolean isArcDevice() {
		// Matches device names with text before "_cheets" or after "cheets_"; for example,
		// "caroline_cheets" and "cheets_x86" match, while "cheets" alone does not.
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}

	public static boolean isTablet() {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isLandscapeTablet() {
		// True only on a tablet whose current resource configuration is landscape; a phone in
		// landscape gives false.
		return isTablet() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** A tablet that cannot place cellular calls. */
	public static boolean isTabletWithoutPhone() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as no phone; a device that is not a tablet never
		// counts here, whatever its radio.
		return isTablet() && (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	public static boolean isDirectCallingAvailable(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs a TelephonyManager with a phone type and rules out phone-less tablets through
		// isTabletWithoutPhone.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && !isTabletWithoutPhone();
	}

	public static boolean isKeyguardLocked2() {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	public static boolean isAlwaysFinishActivities(Activity activity) {
		// Reads the developer option that destroys each activity as soon as the user leaves it; 0
		// or a missing value gives false.
		return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
	}

	// ---------------------------------------------------------------- configuration and features

	/** The configuration of the signed-in user: the one in use, else the stored copy. */
	public static ConfigDetailsBean getConfigBean() {
		// The live configuration wins. When there is none, the stored JSON is parsed again on each
		// call. The result is null when neither exists, so each caller below checks for null.
		ConfigDetailsBean bean = HttpManager.getInstance().getConfigDetails();
		if (bean == null) {
			String stored = PreferenceUtil.getUserString("CONFIG_DATA", null);
			if (!TextUtils.isEmpty(stored)) {
				bean = new Gson().fromJson(stored, ConfigDetailsBean.class);
			}
		}
		return bean;
	}

	public static ConfigDetailsBean getConfigDetails() {
		// Another name for getConfigBean; same result.
		return getConfigBean();
	}

	/** Name of the device configuration file on the device management server (one for phones, one for tablets). */
	public static String getConfigFileName() {
		return isTablet() ? "config-tablet.xml" : "config-mobile.xml";
	}

	public static boolean isOttDeployment() {
		// The deployment type stored for the user comes first, and the configuration decides only
		// when it is empty. The match is a case-insensitive prefix: "OTT-Global" and "ott" count,
		// "hosted" does not.
		String type = PreferenceUtil.getUserString("config_deploymenttype", null);
		if (TextUtils.isEmpty(type)) {
			ConfigDetailsBean bean = getConfigBean();
			type = bean != null ? bean.getDeploymentType() : null;
		}
		return type != null && type.toLowerCase(Locale.US).startsWith("ott");
	}

	public static boolean isAutoConfigureEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && bean.isAutoConfigureAnywhereEnabled();
	}

	public static boolean isDualPersonaEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		// Boolean.TRUE.equals turns a null flag from the configuration into false. The user
		// preference config_persona_enabled defaults to true, so it can only switch the feature
		// off.
		return bean != null && Boolean.TRUE.equals(bean.isDualPersonaEnabled())
				&& PreferenceUtil.getUserBoolean("config_persona_enabled", true);
	}

	public static boolean isAlertMeFirstEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && Boolean.TRUE.equals(bean.isAlertMeFirstEnabled());
	}

	public static boolean isPersonalAssistantEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && bean.isPersonalAssistantEnabled();
	}

	public static boolean isSetAvailabilityEnabled() {
		return isPersonalAssistantEnabled() || isAlertMeFirstEnabled();
	}

	public static boolean isPasswordMenuEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && bean.isUpdatePasswordEnabled();
	}

	public static boolean isMessageGatewayValid() {
		ConfigDetailsBean bean = getConfigBean();
		// Needs full mode, a configuration, the gateway flag and validateMessageGatewayParam
		// together; outside full mode the gateway is never valid.
		return isFullMode() && bean != null && bean.isMessageGatewayEnabled() && bean.validateMessageGatewayParam();
	}

	public static boolean isMessagingEnabled() {
		// By operator precedence this reads as (valid gateway and integrated IM) or Webex chat, so
		// Webex chat alone is enough.
		return isMessageGatewayValid() && FeatureManager.getInstance().hasIntegratedIm() || isScfChatEnabled();
	}

	public static boolean isChatAllowed() {
		// Unlike isMessagingEnabled, the integrated IM feature is not required here.
		return isMessageGatewayValid() || isScfChatEnabled();
	}

	public static boolean isSmsEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return isMessageGatewayValid() && bean.getMessageGateway() != null
				&& !TextUtils.isEmpty(bean.getMessageGateway().getSmsDomain());
	}

	public static String getSmsDomainWithAt() {
		ConfigDetailsBean bean = getConfigBean();
		String domain = bean != null && bean.getMessageGateway() != null ? bean.getMessageGateway().getSmsDomain() : null;
		// Returns an empty string rather than null when no domain is set, so callers can append it
		// directly; domain smsdomain gives "@smsdomain".
		return TextUtils.isEmpty(domain) ? "" : "@" + domain;
	}

	public static boolean isScfEnabled() {
		// Three switches must all be on: a UCaaS build, SCF configured in the preferences, and the
		// enableWXTMessaging resource.
		return isUcaasMode() && PreferenceUtil.getInstance().isScfConfigured()
				&& context.getResources().getBoolean(R.bool.enableWXTMessaging);
	}

	public static void setScfConfigured(boolean configured) {
		// Only stores the flag; isScfEnabled reads it back on its next call.
		PreferenceUtil.getInstance().setScfConfigured(configured);
	}

	public static void setScfEmail(String email) {
		PreferenceUtil.getInstance().setScfEmail(email);
	}

	/** Webex messaging is signed in and chats go through it. */
	public static boolean isScfChatEnabled() {
		// A non-empty stored SCF email marks the messaging sign-in; getStoredUdid returns the same
		// stored value.
		return isScfEnabled() && !TextUtils.isEmpty(PreferenceUtil.getInstance().getScfEmail());
	}

	public static String getStoredUdid() {
		return PreferenceUtil.getInstance().getScfEmail();
	}

	/** Presence comes from the Webex messaging service. */
	public static boolean isPresenceActive() {
		// Reads the user preference, while isPresenceScfEnabled reads the flag from the
		// configuration; both need isScfEnabled.
		return isScfEnabled() && PreferenceUtil.getInstance().isScfPresenceEnabled();
	}

	public static boolean isPresenceScfEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return isScfEnabled() && bean != null && bean.isScfPresenceEnabled();
	}

	public static boolean useAccountPresence() {
		return isPresenceActive();
	}

	public static boolean isPresenceSupported() {
		// Reads as Webex presence, or (valid gateway and integrated IM).
		return isPresenceActive() || isMessageGatewayValid() && FeatureManager.getInstance().hasIntegratedIm();
	}

	public static boolean isPresenceEnabled() {
		// Supported presence still counts as disabled while the device has no connected network.
		return isPresenceSupported() && isNetworkConnected();
	}

	public static boolean isCallHistoryOrPresence() {
		return isCallHistoryEnabled() || isPresenceSupported();
	}

	public static boolean isCallHistoryEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		// With no configuration, the licensed call log features decide. With a configuration, only
		// its two flags count, and null flags read as false.
		if (bean == null) {
			return FeatureManager.getInstance().hasBasicCallLogs() || FeatureManager.getInstance().hasEnhancedCallLogs();
		}
		return Boolean.TRUE.equals(bean.isBasicCallHistoryEnabled()) || Boolean.TRUE.equals(bean.isEnhancedCallHistoryEnabled());
	}

	public static boolean isCallHistoryAvailable() {
		// Needs the check above and a licensed call log feature, so history that is configured but
		// not licensed stays off.
		return isCallHistoryEnabled() && (FeatureManager.getInstance().hasBasicCallLogs()
				|| FeatureManager.getInstance().hasEnhancedCallLogs());
	}

	public static boolean isVoicemailEnabled() {
		// The callvoicemaildisabled resource switches voicemail off for the whole build, whatever
		// features are licensed.
		return !context.getResources().getBoolean(R.bool.callvoicemaildisabled) && FeatureManager.getInstance().hasVoiceMessaging();
	}

	public static boolean isVoicemailAvailable() {
		return isVoicemailEnabled() && !isMlMode();
	}

	public static boolean isVoipEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		// forceVOIPOnly turns VoIP on even when the VoIP flag itself is off.
		return bean != null && (bean.isCallVoipEnabled() || bean.forceVOIPOnly());
	}

	/** VoIP can be chosen as the dialing service. */
	public static boolean isVoipOptionEnabled() {
		// Licences are only asked of an initialized calling module; an uninitialized module makes
		// this false.
		return isVoipEnabled() && CallingModuleManager.isInitialized()
				&& (CallingModuleManager.getInstance().isAudioOnlyLicensed() || CallingModuleManager.getInstance().isVideoLicensed());
	}

	/** The VoIP entries are offered in the call chooser (VoIP on, and another dialing service besides). */
	public static boolean isVoipCallOptionShown() {
		// Only outgoing call option 3 shows the VoIP entries; any other stored option hides them.
		return isVoipOptionEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
	}

	public static boolean isVideoCallSupported() {
		return CallingModuleManager.isInitialized() && CallingModuleManager.getInstance().isVideoLicensed();
	}

	public static boolean isCallFeatureEnabled() {
		// Any one of VoIP, full mode or soft phone mode is enough, so only ML mode without VoIP
		// has no call feature.
		return isVoipEnabled() || isFullMode() || isSoftPhoneMode();
	}

	public static String getVoipLabel() {
		return context.getString(R.string.callOptionVoip);
	}

	/** Label of the dialing service used when VoIP is not: the last one chosen, or the default one. */
	public static String getOutgoingCallOptionLabel() {
		// The user's stored lastOutgoingCallOption wins, and the default option of
		// CallSettingsManager applies only when none is stored. Options 0, 1 and 2 map to
		// call-through, call back and this phone; any other value, such as 3, returns null.
		int option = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());
		switch (option) {
			case 0:
				return context.getString(R.string.call_through);
			case 1:
				return context.getString(R.string.call_back);
			case 2:
				return context.getString(R.string.this_phone);
			default:
				return null;
		}
	}

	public static void setOutgoingCallOption2(int option) {
		CallSettings.getInstance().setOutgoingCallOption(option);
	}

	/** Switches the dialing service and refreshes what shows it (notification, widget). */
	public static void applyOutgoingCallOption(int option) {
		Logger2.debug(TAG, "outgoing call option " + option);
		// Stores the option first and then asks the call control notification to refresh; that
		// refresh happens only when the notification is enabled.
		setOutgoingCallOption2(option);
		updateCallOptionComponent(context, false);
	}

	public static boolean isCallFromNumberEnabled() {
		// Needs dual persona and a stored phone number of the user.
		return isDualPersonaEnabled() && !TextUtils.isEmpty(PreferenceUtil.getPhoneNumber(null));
	}

	public static boolean isCallFromLocationEnabled() {
		// Needs dual persona and at least one Anywhere location in CallSettings.
		return isDualPersonaEnabled() && CallSettings.getInstance().hasAnywhereLoactions();
	}

	public static boolean isMyRoomEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		// Rooms exist only in a UCaaS build whose configuration enables them.
		return isUcaasMode() && bean != null && bean.isMyRoomEnabled();
	}

	public static boolean isJoinRoomEnabled() {
		return isMyRoomEnabled();
	}

	public static boolean isJoinRoomMode() {
		return isMyRoomEnabled();
	}

	/** A room that is joined through its meeting link rather than dialled. */
	public static boolean isJoinableRoom(String roomId) {
		// A room id that parses as a phone number is dialled, so it gives false: "+49 30 1234"
		// gives false, while "team-room" gives true when rooms are enabled.
		return isMyRoomEnabled() && !TextUtils.isEmpty(roomId) && !isPhoneNumber(roomId);
	}

	public static boolean canCallRoom(String userId) {
		// With rooms enabled, any non-empty user id can be called as a room; otherwise a bridge id
		// must be known for that user.
		return !TextUtils.isEmpty(userId) && (isMyRoomEnabled() || !TextUtils.isEmpty(
				UserProfileManager.getBridgeIdFor(userId)));
	}

	public static boolean isRoomSharingEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && bean.isIncludeInvitationLinkEnabled();
	}

	public static boolean isHubSupported() {
		ConfigDetailsBean bean = getConfigBean();
		// Null checks run in order, so a configuration with no hub details gives false rather than
		// failing.
		return isFullMode() && bean != null && bean.getHubConfigDetail() != null && bean.getHubConfigDetail().isEnabled();
	}

	public static boolean canAddFavorites() {
		return isFullMode() || isSoftPhoneMode();
	}

	public static boolean isGeoLocationEnabled() {
		// The disableGeoLocation resource switches the feature off for the build; otherwise it
		// follows presence support.
		return !context.getResources().getBoolean(R.bool.disableGeoLocation) && isPresenceSupported();
	}

	public static boolean isXsiWidgetEnabled() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null && bean.isXSIWidgetEnabled();
	}

	public static boolean isCallControlNotificationEnabled() {
		// Needs the XSI widget in the configuration; the user's call_control_notification switch
		// defaults to on.
		return isXsiWidgetEnabled() && PreferenceUtil.getUserBoolean("call_control_notification", true);
	}

	public static boolean isCallControlWidgetEnabled() {
		if (!isXsiWidgetEnabled()) {
			return false;
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Counts the placed instances of CallFeatureWidgetProvider, so with no widget on the home
		// screen the result is false even when the feature is on.
		return manager != null && manager.getAppWidgetIds(new ComponentName(context,
				org.belrito.iris.widget.CallFeatureWidgetProvider.class)).length > 0;
	}

	/** The in-call bar shows while a call runs and the call screen is not in front. */
	public static boolean shouldShowCallBar() {
		return CallingModuleManager.isInitialized() && CallingModuleManager.getInstance().isCallInProgress();
	}

	public static boolean isSimplifiedMenu() {
		// ML mode and soft phone mode both get the shorter menu; full mode gets the full one.
		return isMlMode() || isSoftPhoneMode();
	}

	public static boolean isLongClickDisabled() {
		return isPresenceLimitedMode();
	}

	public static boolean isPhotoClickDisabled() {
		return isPresenceLimitedMode() || !isMessageGatewayValid();
	}

	public static boolean isBackIconHidden() {
		return isLandscapeTablet();
	}

	public static boolean shouldResetActiveSelection() {
		return isLandscapeTablet();
	}

	public static boolean isEnterKeySendEnabled() {
		return PreferenceUtil.getUserBoolean("enter_key_send", false);
	}

	public static int getMinLength() {
		ConfigDetailsBean bean = getConfigBean();
		int min = bean != null ? bean.getMinSize() : 0;
		// A missing configuration or a minimum of 0 or less falls back to 2; a configured 3 gives
		// 3.
		return min > 0 ? min : 2;
	}

	/** Http logging follows the app's logging switch. */
	public static HttpLoggingInterceptor.Level getLogLevel() {
		// The disable_logging resource turns HTTP logging off; otherwise BASIC logs request and
		// response lines without headers or bodies.
		return context.getResources().getBoolean(R.bool.disable_logging) ? HttpLoggingInterceptor.Level.NONE
				: HttpLoggingInterceptor.Level.BASIC;
	}

	public static OkHttpClient.Builder createHttpClientBuilder(HttpLoggingInterceptor logging) {
		// Thirty seconds each for connect, read and write; callers can add their own settings to
		// the returned builder before building the client.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS);
		// A null interceptor adds no logging.
		if (logging != null) {
			builder.addInterceptor(logging);
		}
		return builder;
	}

	/** The portal number of BroadWorks Anywhere from the configuration. */
	public static String getPortalPhoneNumber() {
		ConfigDetailsBean bean = getConfigBean();
		return bean != null ? bean.getBroadWorksAnywherePortalPhoneNumber() : null;
	}

	public static String getPauseCharacters() {
		ConfigDetailsBean bean = getConfigBean();
		String pause = bean != null ? bean.getConferencePause() : null;
		// Falls back to a comma, the dial pause character, when the configuration has no pause.
		return TextUtils.isEmpty(pause) ? "," : pause;
	}

	public static void loadDynamicBranding() {
		// Restores the branding saved by applyDynamicBranding; nothing is applied when none is
		// stored.
		String stored = PreferenceUtil.getStringPref("KEY_DYNAMIC_BRANDING", null);
		if (!TextUtils.isEmpty(stored)) {
			DynamicBranding.setBrandingResponse(new Gson().fromJson(stored, DynamicBrandingResponse.class));
			DynamicBranding.applyBranding(context);
		}
	}

	public static void applyDynamicBranding(DynamicBrandingResponse response) {
		// Saved before it is applied, so loadDynamicBranding can restore the same branding on the
		// next start.
		PreferenceUtil.putStringPref("KEY_DYNAMIC_BRANDING", new Gson().toJson(response));
		DynamicBranding.setBrandingResponse(response);
		DynamicBranding.applyBranding(context);
	}

	/** XSI roots are kept without a trailing slash. */
	public static String normalizeRootPath(String root) {
		if (TextUtils.isEmpty(root)) {
			// Null and empty input are returned as they are.
			return root;
		}
		String value = root.trim();
		// Trims first, then removes each trailing slash; "host/xsi//" gives "host/xsi".
		while (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/** XSI actions paths start with a slash and end without one. */
	public static String normalizeActionsPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}
		String value = normalizeRootPath(path);
		// Adds the leading slash only when it is missing, so "xsi-actions/v2.0/" becomes
		// "/xsi-actions/v2.0".
		return value.startsWith("/") ? value : "/" + value;
	}

	/** Regions offered before sign-in: the login menu entries, then manual entry of a server address. */
	public static List<LoginInfo> loadPreLoginMenu(Activity activity) {
		List<LoginInfo> regions = new ArrayList<>();
		Resources res = activity.getResources();
		String[] menu = res.getStringArray(R.array.login_menu);
		// The login_menu array holds five entries per region, and integer resources give the
		// position of the name and URL inside each group. A trailing partial group is ignored, so
		// 12 entries give two regions.
		int stride = 5;
		for (int i = 0; i + stride <= menu.length; i += stride) {
			LoginInfo info = new LoginInfo();
			info.setLabel(menu[i + res.getInteger(R.integer.login_menu_name_index)]);
			String url = menu[i + res.getInteger(R.integer.login_menu_url_index)];
			info.setLoginUrl(url);
			// The domain is the host of the login URL; a URL written without a scheme parses with
			// a null host.
			info.setDomain(url != null ? Uri.parse(url).getHost() : null);
			regions.add(info);
		}
		// The manual entry is always added last, so the list is never empty.
		LoginInfo manual = new LoginInfo();
		manual.setLabel(activity.getString(R.string.region_manual));
		manual.setManual(true);
		regions.add(manual);
		return regions;
	}

	// ---------------------------------------------------------------- appearance

	/** AppCompatDelegate night mode of the system: 2 (night) or 1 (day). */
	public static int getNightModeValue(Context ctx) {
		// Masks uiMode down to the night bits; any value other than NIGHT_YES, including
		// undefined, counts as day.
		int night = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return night == Configuration.UI_MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
	}

	public static boolean isDarkMode(Context ctx) {
		// Appearance mode 0 follows the system theme; any other mode uses the stored key_dark_mode
		// flag.
		return PreferenceUtil.getIntPref("key_appearance_mode", 0) == 0 ? getNightModeValue(ctx) == AppCompatDelegate.MODE_NIGHT_YES
				: PreferenceUtil.getBooleanPref("key_dark_mode", false);
	}

	public static boolean isDarkModeActive() {
		return isDarkMode(context);
	}

	/**
	 * True where the app offers no choice of appearance (Settings hide the "appearance" row): before Android 10 there is
	 * no system dark theme, and the choices start with following the system.
	 */
	public static boolean isDarkModeSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	/** Follows the system theme when the user has not chosen one; tells whether the stored mode changed. */
	public static boolean toggleDarkModeIfNeeded() {
		// The stored flag tracks the system only while the user follows it (mode 0); a chosen
		// light or dark mode is left alone.
		if (PreferenceUtil.getIntPref("key_appearance_mode", 0) != 0) {
			return false;
		}
		boolean dark = getNightModeValue(context) == AppCompatDelegate.MODE_NIGHT_YES;
		// Returns false without writing when the stored flag already matches the system.
		if (dark == PreferenceUtil.getBooleanPref("key_dark_mode", false)) {
			return false;
		}
		PreferenceUtil.putBooleanPref("key_dark_mode", dark);
		return true;
	}

	public static String getAppearanceModeLabel(Context ctx) {
		// Modes 1 and 2 are light and dark; 0 and any unknown value show the system label.
		switch (PreferenceUtil.getIntPref("key_appearance_mode", 0)) {
			case 1:
				return ctx.getString(R.string.appearance_light);
			case 2:
				return ctx.getString(R.string.appearance_dark);
			default:
				return ctx.getString(R.string.appearance_system);
		}
	}

	public static void applyAppearanceMode(Context ctx, String label) {
		// Compares the label with the localized strings, so the label must come from the same
		// resources. The system label at night gives dark, and the light label gives day.
		boolean dark = label.equals(ctx.getString(R.string.appearance_dark))
				|| label.equals(ctx.getString(R.string.appearance_system)) && getNightModeValue(ctx) == AppCompatDelegate.MODE_NIGHT_YES;
		PreferenceUtil.putBooleanPref("key_dark_mode", dark);
		// Sets the app-wide default night mode, which applies to every activity.
		AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	public static void setStatusBarColor(int colorRes, Dialog dialog) {
		// A null dialog or a dialog without a window is skipped.
		Window window = dialog != null ? dialog.getWindow() : null;
		if (window != null) {
			window.setStatusBarColor(DynamicBranding.getBrandedColor(context, colorRes));
		}
	}

	// ---------------------------------------------------------------- contacts and names

	private static String join(String first, String last) {
		// Nulls become empty and both parts are trimmed, so blank parts never add a space.
		first = first == null ? "" : first.trim();
		last = last == null ? "" : last.trim();
		// When one part is missing the other is returned alone, so ("Ann", null) gives "Ann"; when
		// both are missing the result is empty.
		if (first.isEmpty() || last.isEmpty()) {
			return (first + last).trim();
		}
		// Puts the last name first only when the setting asks for it and both parts are Latin
		// script. With displayFirstNameFirst false, ("Ann", "Lee") gives "Lee Ann"; a name with a
		// letter outside the Latin blocks keeps first-last order.
		return displayFirstNameFirst || !isWesternName(first, last) ? first + " " + last : last + " " + first;
	}

	/**
	 * Returns the first value that is neither null nor empty, or null when every value is.
	 */
	private static String firstNonEmpty(String... values) {
		for (String value : values) {
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/** Names in Latin script can be reordered (last name first); others keep their order. */
	public static boolean isWesternName(String firstName, String lastName) {
		String name = (firstName == null ? "" : firstName) + (lastName == null ? "" : lastName);
		for (int i = 0; i < name.length(); i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(name.charAt(i));
			// Non-letters such as digits, spaces and punctuation are skipped; a single letter
			// outside the four Latin blocks makes the name non-western.
			if (Character.isLetter(name.charAt(i)) && block != Character.UnicodeBlock.BASIC_LATIN
					&& block != Character.UnicodeBlock.LATIN_1_SUPPLEMENT && block != Character.UnicodeBlock.LATIN_EXTENDED_A
					&& block != Character.UnicodeBlock.LATIN_EXTENDED_B) {
				return false;
			}
		}
		return true;
	}

	public static String formatFullName(String firstName, String lastName) {
		return join(firstName, lastName);
	}

	public static String buildDisplayName(String prefix, String firstName, String lastName, String fallback, boolean firstOnly) {
		// firstOnly uses the first name alone when there is one. An empty result falls back, and a
		// prefix is joined with a space, so ("Dr", "Ann", "Lee", x, false) gives "Dr Ann Lee".
		String name = firstOnly && !TextUtils.isEmpty(firstName) ? firstName : join(firstName, lastName);
		if (TextUtils.isEmpty(name)) {
			name = fallback;
		}
		return TextUtils.isEmpty(prefix) ? name : prefix + " " + name;
	}

	public static String getGuestDisplayName(String firstName, String lastName) {
		String name = join(firstName, lastName);
		// An empty name becomes null, so callers can test for a missing name.
		return TextUtils.isEmpty(name) ? null : name;
	}

	public static String formatGuestName(String prefix, String firstName, String lastName, String fallback, boolean firstOnly) {
		return buildDisplayName(prefix, firstName, lastName, fallback, firstOnly);
	}

	public static String formatAnonymousName(String name) {
		// Null, empty or "anonymous" in any case and with surrounding spaces all give the
		// anonymous caller label.
		if (TextUtils.isEmpty(name) || "anonymous".equalsIgnoreCase(name.trim())) {
			return context.getString(R.string.anonymousCaller);
		}
		return name;
	}

	public static String getCallerNameOrPlaceholder(String name) {
		if (TextUtils.isEmpty(name)) {
			return context.getString(R.string.unknownCaller);
		}
		// Unlike formatAnonymousName, the text is not trimmed here, and restricted and private
		// also map to the private caller label; an empty name gets the unknown caller label
		// instead.
		if ("anonymous".equalsIgnoreCase(name) || "restricted".equalsIgnoreCase(name) || "private".equalsIgnoreCase(name)) {
			return context.getString(R.string.privateCaller);
		}
		return name;
	}

	// names of database contacts (org.belrito.iris.datamodel.db.Contact2)

	public static String getContactDisplayNameNoFallback(org.belrito.iris.datamodel.db.Contact2 contact, boolean shortName) {
		if (contact == null) {
			return null;
		}
		// A short name is the trimmed first name when there is one, otherwise the full joined
		// name.
		if (shortName && !TextUtils.isEmpty(contact.getFirstname())) {
			return contact.getFirstname().trim();
		}
		return join(contact.getFirstname(), contact.getLastname());
	}

	public static String getContactDisplayNameFromDb(org.belrito.iris.datamodel.db.Contact2 contact, boolean shortName) {
		if (contact == null) {
			return null;
		}
		String name = getContactDisplayNameNoFallback(contact, shortName);
		// Fallback order: IM address, display name, primary number, then e-mail; null when all are
		// empty.
		return TextUtils.isEmpty(name) ? firstNonEmpty(contact.getImpId(), contact.getDisplayName(), contact.getPrimaryNumber(),
				contact.getEmailId()) : name;
	}

	public static String getContactDisplayName(org.belrito.iris.datamodel.db.Contact2 contact, boolean shortName) {
		return getContactDisplayNameFromDb(contact, shortName);
	}

	public static String getContactName(org.belrito.iris.datamodel.db.Contact2 contact) {
		return getContactDisplayNameFromDb(contact, false);
	}

	public static String getContactDisplayNameSimple(org.belrito.iris.datamodel.db.Contact2 contact) {
		return getContactDisplayNameFromDb(contact, false);
	}

	public static String getContactNameLowerDb(org.belrito.iris.datamodel.db.Contact2 contact) {
		String name = getContactDisplayNameFromDb(contact, false);
		// Never null, so the result can serve directly as a sort key.
		return name == null ? "" : name.toLowerCase(Locale.getDefault());
	}

	public static String getInitialsForContact(org.belrito.iris.datamodel.db.Contact2 contact) {
		if (contact == null) {
			return null;
		}
		String initials = getNameInitials(contact.getFirstname(), contact.getLastname());
		// Initials come from the first and last name. With neither, the first letter of the
		// fallback display name is used, which is null when that name is a number.
		return TextUtils.isEmpty(initials) ? getInitialLetter(getContactDisplayNameFromDb(contact, false)) : initials;
	}

	public static String getContactInitials(org.belrito.iris.datamodel.db.Contact2 contact) {
		return getInitialsForContact(contact);
	}

	/** The primary number of a stored contact (used to call or key it). */
	public static String getContactPrimaryName(org.belrito.iris.datamodel.db.Contact2 contact) {
		if (contact == null) {
			return null;
		}
		// Order: the contact's own primary number, then the first type 2 number, then the first
		// type 8 number; null when none exists.
		if (!TextUtils.isEmpty(contact.getPrimaryNumber())) {
			return contact.getPrimaryNumber();
		}
		String number = getContactNumber(contact, 2, false);
		return number != null ? number : getContactNumber(contact, 8, false);
	}

	/** The contact's number of the given type (ContactNumber types: 2 work, 4 extension, 8 mobile, ...). */
	public static String getContactNumber(org.belrito.iris.datamodel.db.Contact2 contact, int type, boolean normalize) {
		if (contact == null) {
			return null;
		}
		// The first number of the given type with a non-empty address wins; later numbers of the
		// same type are ignored.
		for (ContactNumber number : contact.getNumbers()) {
			if (number.getType() != null && number.getType() == type && !TextUtils.isEmpty(number.getAddress())) {
				// With normalize set, separators are stripped through normalizePhoneNumber.
				return normalize ? normalizePhoneNumber(number.getAddress()) : number.getAddress();
			}
		}
		return null;
	}

	public static String getContactValueByType(org.belrito.iris.datamodel.db.Contact2 contact, int type, boolean normalize) {
		return getContactNumber(contact, type, normalize);
	}

	// names of directory contacts (app.xsi.contact.Contact2)

	public static String getContactDisplayName(Contact2 contact, boolean shortName) {
		if (contact == null) {
			return null;
		}
		if (shortName && !TextUtils.isEmpty(contact.getFirstName())) {
			return contact.getFirstName().trim();
		}
		String name = join(contact.getFirstName(), contact.getLastName());
		// Fallback order for directory contacts: directory name, IM address, preferred number,
		// then e-mail address.
		return TextUtils.isEmpty(name) ? firstNonEmpty(contact.getName(), contact.getImpId(), contact.formatPreferredNumber(false),
				contact.getEmailAddress()) : name;
	}

	public static String getContactDisplayName(Contact2 contact) {
		return getContactDisplayName(contact, false);
	}

	public static String getContactDisplayNameSimple(Contact2 contact) {
		return getContactDisplayName(contact, false);
	}

	/** The full name, or the directory name when no first or last name is known. */
	public static String getContactDisplayNameFull(Contact2 contact) {
		if (contact == null) {
			return null;
		}
		String name = join(contact.getFirstName(), contact.getLastName());
		return TextUtils.isEmpty(name) ? getContactDisplayName(contact, false) : name;
	}

	public static String getContactName(Contact2 contact) {
		return getContactDisplayName(contact, false);
	}

	public static String getDisplayName(Contact2 contact) {
		return getContactDisplayName(contact, false);
	}

	public static String getGroupLabel(Contact2 contact) {
		if (contact == null) {
			return null;
		}
		// The group id wins over the department; null when both are empty.
		return firstNonEmpty(contact.getGroupId(), contact.getDepartment());
	}

	public static String getContactStatusText(Contact2 contact) {
		if (contact == null) {
			return null;
		}
		// Title first, then location, then department; the first non-empty one is shown.
		return firstNonEmpty(contact.getTitle(), contact.getLocation(), contact.getDepartment());
	}

	public static String getContactInitials(Contact2 contact) {
		if (contact == null) {
			return null;
		}
		String initials = getNameInitials(contact.getFirstName(), contact.getLastName());
		return TextUtils.isEmpty(initials) ? getInitialLetter(getContactDisplayName(contact, false)) : initials;
	}

	/** The address to reach a directory contact: its number, extension or mobile, else its IM address. */
	public static String getContactHandle(Contact2 contact) {
		if (contact == null) {
			return null;
		}
		// The preferred number wins over the IM address.
		return firstNonEmpty(contact.formatPreferredNumber(false), contact.getImpId());
	}

	/** Fills the room (bridge) of a contact from the vCard stored for its IM address. */
	public static void fillVCardCallInfo(Contact2 contact) {
		// Skips contacts with no IM address and contacts that already have a bridge, so an
		// existing bridge is never overwritten.
		if (contact == null || TextUtils.isEmpty(contact.getImpId()) || !TextUtils.isEmpty(contact.getBridgeId())) {
			return;
		}
		// Casts the stored context to IrisApp, so init must have been given the app's own context;
		// a null database leaves the contact unchanged.
		DatabaseManager database = ((IrisApp) context).getDatabase();
		VCardBean vCard = database != null ? database.getVCard(contact.getImpId()) : null;
		// The room id is set together with the bridge, and only when the vCard has a conference
		// entry.
		if (vCard != null && !TextUtils.isEmpty(vCard.getConfCall())) {
			contact.setBridgeId(vCard.getConfCall());
			contact.setRoomId(vCard.getChat());
		}
	}

	/** The subscriber stored for a BroadWorks user id, else for an IM address. */
	public static ContactInfo findContactByIds(String userId, String impId) {
		DatabaseManager database = ((IrisApp) context).getDatabase();
		// A null database gives null, the same as no match.
		return database != null ? database.getSubscriberDetails(userId, impId) : null;
	}

	public static ContactInfo findContactByImpOrId(String userId, String impId) {
		// Looks up by IM address first and only then by user id; each lookup passes null for the
		// other key.
		ContactInfo info = findContactByIds(null, impId);
		return info != null ? info : findContactByIds(userId, null);
	}

	public static void setCurrentContactInfo(Object contactInfo) {
		currentContactInfo = contactInfo;
	}

	public static String getNameInitials(String firstName, String lastName) {
		StringBuilder initials = new StringBuilder();
		// Each part gives the first code point of its trimmed text, so a character outside the BMP
		// is kept whole rather than split.
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(firstName.trim())) {
			initials.appendCodePoint(firstName.trim().codePointAt(0));
		}
		if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(lastName.trim())) {
			initials.appendCodePoint(lastName.trim().codePointAt(0));
		} else if (!TextUtils.isEmpty(firstName) && firstName.trim().contains(" ")) {
			String rest = firstName.trim().substring(firstName.trim().lastIndexOf(' ') + 1);
			if (!rest.isEmpty()) {
				initials.appendCodePoint(rest.codePointAt(0));
			}
		}
		return initials.toString().toUpperCase(Locale.getDefault());
	}

	/** Initials of a name or IM address (the part before '@'). */
	public static String getInitials(String identifier) {
		if (TextUtils.isEmpty(identifier)) {
			return null;
		}
		// Cuts an IM address at '@', then splits on spaces, dots and underscores: "john.doe@host"
		// gives "john" and "doe", so "JD". A leading separator gives an empty first part, so "_x"
		// gives "X".
		String name = identifier.contains("@") ? identifier.substring(0, identifier.indexOf('@')) : identifier;
		String[] parts = name.trim().split("[\\s._]+");
		return getNameInitials(parts[0], parts.length > 1 ? parts[parts.length - 1] : null);
	}

	/** The first letter of a name, or null for a number (the avatar then shows a person). */
	public static String getInitialLetter(String value) {
		// Uses isPhoneNumber, so "+1 (555)" gives null while "ann" gives "A"; a blank value also
		// gives null.
		if (TextUtils.isEmpty(value) || isPhoneNumber(value)) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : new String(Character.toChars(trimmed.codePointAt(0))).toUpperCase(Locale.getDefault());
	}

	public static String getNicknameKey(com.belrito.android.umslibrary.model.MUCParticipant participant) {
		if (participant == null) {
			return "";
		}
		// The nickname wins over the JID, and the key is lower-cased so that lookups ignore case;
		// a null participant gives an empty key.
		String key = firstNonEmpty(participant.getNickname(), participant.getJid());
		return key == null ? "" : key.toLowerCase(Locale.getDefault());
	}

	public static boolean isBroadWorksContact(String jid) {
		UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
		// Compares with the IM address of the signed-in profile, ignoring case; no profile gives
		// false.
		return !TextUtils.isEmpty(jid) && profile != null && jid.equalsIgnoreCase(profile.getImpId());
	}

	// ---------------------------------------------------------------- messages and presence

	public static boolean isSentByMe(MessageBean message) {
		if (message == null) {
			return false;
		}
		String me = HttpManager.getInstance().getUserJid();
		// A message flagged as sent counts even while the user's JID is not known; otherwise the
		// sender must equal the JID, ignoring case.
		return message.isSender() || !TextUtils.isEmpty(me) && me.equalsIgnoreCase(message.getFrom());
	}

	public static boolean isOutgoingMessage(MessageBean message) {
		return isSentByMe(message);
	}

	/** The user's own IM address or phone number. */
	public static boolean isOwnNumber(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		String jid = HttpManager.getInstance().getUserJid();
		String phone = PreferenceUtil.getPhoneNumber(null);
		// IM addresses compare case-insensitively, while numbers go through
		// PhoneNumberUtils.compare, which ignores formatting, so "555-0100" matches "5550100".
		return address.equalsIgnoreCase(jid) || !TextUtils.isEmpty(phone) && PhoneNumberUtils.compare(address, phone);
	}

	/** A broadcast addressed to the whole company (the domain itself, no user part). */
	public static boolean isCompanyBroadcast(String to) {
		return !TextUtils.isEmpty(to) && !to.contains("@");
	}

	public static MessageBean createMessageBean(String to, String body) {
		MessageBean bean = new MessageBean();
		bean.setFrom(HttpManager.getInstance().getUserJid());
		bean.setTo(to);
		// A null body becomes empty; the sender is the user's JID, the type is chat and the
		// language comes from the app's resources.
		bean.setBody(body == null ? "" : body);
		bean.setType("chat");
		bean.setLang(getLanguage2());
		bean.setIsSender(true);
		return bean;
	}

	public static String decodeHtmlEntities(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// Newlines become <br> first because Html.fromHtml treats a newline as plain whitespace
		// and would merge the lines.
		return Html.fromHtml(text.replace("\n", "<br>")).toString();
	}

	public static PresenceBean copyPresenceAsOffline(PresenceBean presence) {
		PresenceBean copy;
		try {
			// A clone keeps the other presence fields. When cloning is not supported, or there is
			// no presence, an empty bean is used and only its show value is set.
			copy = presence != null ? (PresenceBean) presence.clone() : new PresenceBean();
		} catch (CloneNotSupportedException e) {
			copy = new PresenceBean();
		}
		copy.setShow(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
		return copy;
	}

	public static PresenceBean getOfflinePresence(PresenceBean presence) {
		return copyPresenceAsOffline(presence);
	}

	// ---------------------------------------------------------------- phone numbers

	public static boolean isPhoneNumber(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		String number = value.trim();
		// For an address with '@', only the user part is checked, and a sip: or tel: prefix is
		// removed, so "sip:+15550100@host" is checked as "+15550100".
		if (number.contains("@")) {
			number = number.substring(0, number.indexOf('@'));
			if (number.startsWith("sip:") || number.startsWith("tel:")) {
				number = number.substring(4);
			}
		}
		// Both patterns must match: only dial characters with an optional leading plus, and at
		// least one digit, so "()--" alone is not a number.
		return number.matches("\\+?[0-9 ()\\-.*#,;]+") && number.matches(".*[0-9].*");
	}

	/** Digits, '+', '*', '#' and pause characters only. */
	public static String normalizePhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// stripSeparators keeps dialable characters and drops spaces, dashes and parentheses, so "
		// +1 (555) 010-0 " gives "+15550100".
		return PhoneNumberUtils.stripSeparators(number.trim());
	}

	public static String normalizeNumber(String number) {
		return normalizePhoneNumber(number);
	}

	public static String formatPhoneNumber(String number) {
		if (TextUtils.isEmpty(number) || !isPhoneNumber(number)) {
			return number;
		}
		// Formats for the country of the default locale; a null from formatNumber returns the
		// input unchanged.
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted != null ? formatted : number;
	}

	public static String getOwnPhoneNumber(Context ctx) {
		String number = PreferenceUtil.getPhoneNumber(null);
		// The number stored for the user wins over the SIM line number.
		return TextUtils.isEmpty(number) ? getDevicePhoneNumber(ctx) : number;
	}

	@SuppressWarnings("MissingPermission")
	public static String getDevicePhoneNumber(Context ctx) {
		// Without READ_PHONE_STATE the SIM number is not read at all, and null is returned.
		if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm != null ? tm.getLine1Number() : null;
		} catch (SecurityException e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
			return null;
		}
	}

	// ---------------------------------------------------------------- text

	public static String capitalize(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// Only the first character changes, so "ann lee" gives "Ann lee".
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		try {
			// Any runtime failure returns the default, whether a null value (trim throws) or text
			// that is not a number.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/** Days (as the server sends them for password expiry); 0 when not a number. */
	public static long parseTimeMillis(String value) {
		try {
			// Same rule as parseIntOrDefault, with 0 as the fixed default.
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	public static long generateRandomId() {
		// The remainder has at most 12 digits and the sign of the random value, so Math.abs gives
		// 0 to 999,999,999,999; -1,234,567,890,123,456 % 10^12 is -567,890,123,456, which becomes
		// 567,890,123,456.
		return Math.abs(new SecureRandom().nextLong() % 1000000000000L);
	}

	public static String urlEncode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached in
			// practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** Encodes a URI component (spaces as %20). */
	public static String urlEncodeComponent(String value) {
		// URLEncoder writes spaces as '+', so they are swapped for %20; a literal plus was already
		// encoded as %2B and is not touched.
		return urlEncode(value).replace("+", "%20");
	}

	public static String bytesToHex(byte[] bytes) {
		// Two lowercase hex digits per byte; masking with 0xff keeps negative bytes positive, so
		// byte -1 gives "ff".
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String hexToString(String hex) {
		// Null input, odd-length text and text with non-hex characters are returned unchanged;
		// "414" stays "414".
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
			return hex;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair of hex digits becomes one byte, and the bytes are then read as UTF-8.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return hex;
		}
	}

	public static String getHexColorString(int colorRes) {
		// Drops the alpha byte so that six digits always remain; a branded 0xFF336699 gives
		// "#336699".
		return String.format("#%06X", 0xFFFFFF & DynamicBranding.getBrandedColor(context, colorRes));
	}

	/** True when the string resource is one of the profile entries that show in a list row. */
	public static boolean isTitleInList(int titleRes) {
		return titleRes == R.string.profile_work_phone || titleRes == R.string.profile_mobile
				|| titleRes == R.string.profile_extension || titleRes == R.string.profile_personal_phone
				|| titleRes == R.string.profile_email;
	}

	// ---------------------------------------------------------------- dates

	public static String getCurrentTime() {
		// A fixed 24-hour pattern in the US locale, independent of the user's settings.
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	public static CharSequence formatDateTimeStamp(Long time) {
		if (time == null) {
			return "";
		}
		// A null time gives an empty string; otherwise short date and time in the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
	}

	public static String formatDateTimeStamp(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
	}

	/** Time of day for today's entries, else the date. */
	public static String formatCallLogDate(Long time) {
		if (time == null) {
			return "";
		}
		// Entries from today show only the short time; older and future ones show the short date.
		return android.text.format.DateUtils.isToday(time) ? DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time))
				: DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
	}

	public static String formatCallLogTime(Long time) {
		if (time == null) {
			return "";
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		// Yesterday is detected by a day-of-year difference of 1 within the same calendar year;
		// every other case falls through to formatCallLogDate.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 1) {
			return context.getString(R.string.yesterday);
		}
		return formatCallLogDate(time);
	}

	// ---------------------------------------------------------------- dialogs, toasts, progress

	public static void showProgress(Context ctx, String message) {
		runOnMainThread(() -> {
			// A finishing activity can no longer show windows, so nothing is shown for it.
			if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
				return;
			}
			// Closes the previous dialog first, so at most one progress dialog is tracked at a
			// time.
			dismissProgress();
			ProgressDialog dialog = new ProgressDialog(ctx);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			// Stored before show, so a dismissDialog from elsewhere can find it.
			progressDialog = dialog;
			dialog.show();
		});
	}

	public static void showProgressDialog(Context ctx, String message) {
		showProgress(ctx, message);
	}

	private static void dismissProgress() {
		Dialog dialog = progressDialog;
		// The field is cleared before the dismiss, so a second call finds nothing to do.
		progressDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Logger2.errorWithCause(TAG, "progress window already gone", e);
			}
		}
	}

	public static void dismissDialog() {
		// Posted to the main thread, so a call from a background thread closes the dialog only
		// once the main thread reaches it.
		runOnMainThread(Utils::dismissProgress);
	}

	public static void hideProgressDialog() {
		dismissDialog();
	}

	public static void showToast(Context ctx, String message, int duration) {
		if (ctx != null) {
			// Toasts need a thread with a looper, so they are shown from the main thread; a null
			// context shows nothing.
			runOnMainThread(() -> Toast.makeText(ctx, message, duration).show());
		}
	}

	public static Dialog showConfirmDialog(Activity activity, String title, String message, String positiveText,
										   String negativeText, DialogInterface.OnClickListener listener) {
		// Not cancelable, so the user must press a button. The same listener receives both
		// positive and negative clicks and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(positiveText, listener);
		if (!TextUtils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, listener);
		}
		AlertDialog dialog = builder.create();
		// The dialog is built even for a finishing activity but shown only when the activity is
		// not finishing, so the returned dialog may never appear.
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static Dialog showAlertDialog(Activity activity, String title, String message, String positiveText,
										 String negativeText, DialogInterface.OnClickListener listener) {
		return showConfirmDialog(activity, title, message, positiveText, negativeText, listener);
	}

	public static Dialog showAlertDialog(Activity activity, String title, String message, String positiveText,
										 String negativeText, String neutralText, DialogInterface.OnClickListener listener) {
		// Unlike showConfirmDialog, the title is set even when it is empty.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton(positiveText, listener);
		if (!TextUtils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, listener);
		}
		if (!TextUtils.isEmpty(neutralText)) {
			builder.setNeutralButton(neutralText, listener);
		}
		AlertDialog dialog = builder.create();
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static Dialog showSingleChoiceDialog(Context ctx, CharSequence[] choices, int selected, String title,
												DialogInterface.OnClickListener listener) {
		// Cancel only closes the dialog; picking a choice calls the listener with its index.
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setSingleChoiceItems(choices, selected, listener)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
		return dialog;
	}

	/** Warns before the password expires (days &gt; 0) or that it has expired. */
	public static void showPasswordExpiry(Activity activity, long days) {
		String message;
		if (days > 0) {
			// Exactly one day uses the singular string; 5 days gives the plural with "5", and 0 or
			// less gives the expired message.
			message = activity.getString(days == 1 ? R.string.password_expires_in_day : R.string.password_expires_in_days, String.valueOf(days));
		} else {
			message = activity.getString(R.string.password_expired_update_now);
		}
		showConfirmDialog(activity, activity.getString(R.string.update_password), message, activity.getString(R.string.ok), null, null);
	}

	/** Tells that the sign-in token runs out in the given number of days and a new sign-in will be needed. */
	public static void showReloginDialog(Activity activity, long days) {
		// Any value up to 1, including 0 and negative values, uses the singular string with that
		// value.
		String message = activity.getString(days <= 1 ? R.string.relogin_expires_in_day : R.string.relogin_expires_in_days, String.valueOf(days));
		showConfirmDialog(activity, activity.getString(R.string.signin_button), message, activity.getString(R.string.ok), null, null);
	}

	/** Opens the fragment's context menu for the view (the fragment fills it in onCreateContextMenu). */
	public static void showContextMenu(Fragment fragment, View view) {
		// The view is registered only for this call and unregistered straight after, so a later
		// long press on it does not open the menu.
		fragment.registerForContextMenu(view);
		view.showContextMenu();
		fragment.unregisterForContextMenu(view);
	}

	public static void openContextMenu2(Fragment fragment, View view) {
		showContextMenu(fragment, view);
	}

	public static void showMediaOptions(Fragment fragment, View view) {
		showContextMenu(fragment, view);
	}

	/** The dialing menu; its items carry the bundle (R.id.data) to the fragment's menu handler. */
	public static void showDialingOptions(Fragment fragment, View view, Bundle options) {
		// The bundle goes on the view under R.id.data, where the fragment's menu handler reads it.
		view.setTag(R.id.data, options);
		showContextMenu(fragment, view);
	}

	/** Sends from the keyboard's action key. */
	public static TextView.OnEditorActionListener createEditorActionListener(EditText editText) {
		return (v, actionId, event) -> {
			// A key-down of Enter, from a hardware keyboard or the IME, counts like the send
			// action; the key-up is not matched, so one press sends once.
			boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
			if (actionId == EditorInfo.IME_ACTION_SEND || enter) {
				View parent = (View) editText.getParent();
				// The send button is looked up from the root of the edit field's view hierarchy,
				// so it must be in the same window; a missing or disabled button returns false and
				// the key is not consumed.
				View send = parent != null ? parent.getRootView().findViewById(R.id.sendMessage) : null;
				return send != null && send.isEnabled() && send.performClick();
			}
			return false;
		};
	}

	public static void copyToClipboard(Context ctx, String text) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			// The app name is the clip label; a confirming toast follows once the clip is set.
			clipboard.setPrimaryClip(ClipData.newPlainText(getAppName(), text));
			Toast.makeText(ctx, ctx.getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
		}
	}

	// ---------------------------------------------------------------- drawables and tinting

	private static int color(int colorRes) {
		return DynamicBranding.getBrandedColor(context, colorRes);
	}

	public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
		if (drawable == null) {
			return null;
		}
		// mutate keeps the tint from changing the shared state of other drawables loaded from the
		// same resource.
		drawable = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTint(drawable, color(colorRes));
		return drawable;
	}

	public static Drawable tintDrawableCompat(int drawableRes, int colorRes) {
		return getTintedDrawable(drawableRes, colorRes);
	}

	public static Drawable tintDrawableRes(int drawableRes, int colorRes) {
		return getTintedDrawable(drawableRes, colorRes);
	}

	public static void tintDrawableWith(Drawable drawable, int colorRes) {
		if (drawable != null) {
			// SRC_IN paints the color into the drawable's opaque shape; mutate keeps other users
			// of the resource unchanged.
			drawable.mutate().setColorFilter(color(colorRes), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintDrawable(Drawable drawable, int colorRes) {
		tintDrawableWith(drawable, colorRes);
	}

	public static void tintImageView(ImageView imageView, int colorRes) {
		if (imageView != null) {
			imageView.setColorFilter(color(colorRes), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintImage(ImageView imageView, int colorRes) {
		tintImageView(imageView, colorRes);
	}

	public static void tintImageViewWithDrawable(ImageView imageView, int drawableRes, int colorRes) {
		if (imageView != null) {
			imageView.setImageDrawable(getTintedDrawable(drawableRes, colorRes));
		}
	}

	/** The drawable as a background, filled with the pressed color while pressed and the disabled color when disabled. */
	public static StateListDrawable createStateColorDrawable(Resources res, int drawableRes, int pressedColor, int disabledColor) {
		StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches, so disabled is checked before
		// pressed and the empty state set comes last as the catch-all.
		drawable.addState(new int[]{-android.R.attr.state_enabled}, tinted(res, drawableRes, disabledColor));
		drawable.addState(new int[]{android.R.attr.state_pressed}, tinted(res, drawableRes, pressedColor));
		drawable.addState(new int[]{}, res.getDrawable(drawableRes, null));
		return drawable;
	}

	private static Drawable tinted(Resources res, int drawableRes, int color) {
		Drawable drawable = res.getDrawable(drawableRes, null).mutate();
		drawable.setTint(color);
		return drawable;
	}

	/** Brands the dial pad keys (digits and letters) of the view. */
	public static void styleDialPadButtons(Context ctx, View root) {
		if (root == null) {
			return;
		}
		int textColor = DynamicBranding.getBrandedColor(ctx, R.color.PrimaryContentText);
		int letterColor = DynamicBranding.getBrandedColor(ctx, R.color.SecondaryContentText);
		// Walks only touchable views. Text made only of digits gets the primary color, other text
		// the secondary color, and images the primary color.
		for (View view : root.getTouchables()) {
			if (view instanceof TextView) {
				((TextView) view).setTextColor(TextUtils.isDigitsOnly(((TextView) view).getText()) ? textColor : letterColor);
			} else if (view instanceof ImageView) {
				((ImageView) view).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	public static Bitmap drawableToBitmap(Context ctx, int drawableRes) {
		return drawableToBitmapOrCreate(ctx, ContextCompat.getDrawable(ctx, drawableRes));
	}

	public static Bitmap drawableToBitmapOrCreate(Context ctx, Drawable drawable) {
		// A bitmap drawable returns its own bitmap, not a copy.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Without an intrinsic size a 48 dp square is used, which is 144 by 144 px at density 3.
		int width = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (48 * metrics.density);
		int height = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (48 * metrics.density);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A null drawable gives a transparent bitmap of that size.
		if (drawable != null) {
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static Bitmap toCircleBitmap(Bitmap source) {
		if (source == null) {
			return null;
		}
		// Crops to the smaller side and centres the crop, so a 200 by 100 source uses the square
		// from x 50 to 150.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque oval is drawn first; SRC_IN then keeps source pixels only inside it, which
		// leaves the corners transparent.
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (source.getWidth() - size) / 2;
		int top = (source.getHeight() - size) / 2;
		canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** The avatar stored for an IM address, or null. */
	public static Bitmap loadContactAvatar(String jid) {
		DatabaseManager database = ((IrisApp) context).getDatabase();
		VCardBean vCard = database != null && !TextUtils.isEmpty(jid) ? database.getVCard(jid) : null;
		if (vCard == null || TextUtils.isEmpty(vCard.getAvatar())) {
			return null;
		}
		// The avatar is stored as Base64 text; bytes that are not an image make decodeByteArray
		// return null.
		byte[] data = android.util.Base64.decode(vCard.getAvatar(), android.util.Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** ButterKnife's lookup of a bound view: the view with the id, of the expected type. */
	public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
		View view = source.findViewById(id);
		if (view == null) {
			// The message names the id and the binding target, so the layout that lacks the view
			// can be found.
			throw new IllegalStateException("Required view with ID " + id + " for " + who + " was not found.");
		}
		// A view of another type throws ClassCastException here.
		return cls.cast(view);
	}

	// ---------------------------------------------------------------- intents, links, e-mail

	public static boolean startIntentSafely(Intent intent) {
		try {
			// NEW_TASK is needed because the application context, not an activity, starts the
			// intent; only a missing activity is caught, and other failures propagate.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger2.errorWithCause(TAG, "no activity for " + intent, e);
			return false;
		}
	}

	public static void startActivityOrToast(Intent intent, Context ctx) {
		try {
			// No flags are added, so a non-activity context must already carry NEW_TASK on the
			// intent.
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, ctx.getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
		}
	}

	public static void openUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String link = url.replace("%(Language)", context.getString(R.string.language_code));
		if (!link.contains("://")) {
			link = "https://" + link;
		}
		startIntentSafely(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	public static void openHelpUrl() {
		openUrl(context.getString(R.string.helpURL));
	}

	/** Opens a meeting link in the Webex app when it is installed, else in the browser. */
	public static void openMeetUri(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// When no app takes the view intent, the URL is tried again through openUrl, which also
		// fills in the language and a missing scheme.
		if (!startIntentSafely(intent) && uri != null) {
			openUrl(uri.toString());
		}
	}

	public static void sendEmail(Context ctx, String address) {
		// A mailto URI with ACTION_SENDTO limits the chooser to e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		startActivityOrToast(intent, ctx);
	}

	public static void sendEmail(Context ctx, String subject, String body, String[] to, Uri attachment) {
		sendZipByEmail(ctx, subject, body, to, attachment);
	}

	/** Hands subject, text and an optional attachment to the user's e-mail app. */
	public static void sendZipByEmail(Context ctx, String subject, String body, String[] to, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The attachment decides the type: zip with a stream, otherwise plain text; the read
		// permission lets the chosen mail app open the content URI.
		intent.setType(attachment != null ? "application/zip" : "text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivityOrToast(Intent.createChooser(intent, ctx.getString(R.string.send_by_email)), ctx);
	}

	/** The licence text (raw resource) as HTML. */
	public static String readLicenseText() {
		// Reads the raw resource fully and decodes it as UTF-8; an I/O failure gives an empty
		// string.
		try (InputStream in = context.getResources().openRawResource(R.raw.license)) {
			return new String(readStreamFully(in), "UTF-8");
		} catch (IOException e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
			return "";
		}
	}

	/** Data a deep link brought along, handed on to the next screen. */
	public static void setLaunchData(Activity activity, String data) {
		launchData = data;
		// Also puts the data on the activity's own intent under launch_data, so a screen started
		// from it can read it later.
		if (activity.getIntent() != null) {
			activity.getIntent().putExtra("launch_data", data);
		}
	}

	public static void setComponentEnabled(int state, Class<?> component) {
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component), state,
				PackageManager.DONT_KILL_APP);
	}

	/** Turns the custom URL scheme handler on or off. */
	public static void setSchemaLaunchEnabled(Context ctx, boolean enabled) {
		// The component is named by a string, so it must exist in this package's manifest under
		// exactly that class name.
		ComponentName component = new ComponentName(ctx.getPackageName(), "com.belrito.android.common.activity.UrlSchemeActivity");
		ctx.getPackageManager().setComponentEnabledSetting(component, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	// ---------------------------------------------------------------- notification and widgets

	/** Starts the ongoing (call control) notification service with an action ("notification_signin", ...). */
	public static void startForegroundNotification(Context ctx, String action) {
		Intent intent = new Intent(ctx, ForegroundNotificationService.class);
		intent.setAction(action);
		try {
			// From Android O a service started from the background must be a foreground service,
			// so startForegroundService is used there; an IllegalStateException is logged and
			// swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intent);
			} else {
				ctx.startService(intent);
			}
		} catch (IllegalStateException e) {
			Logger2.errorWithCause(TAG, "cannot start the notification service", e);
		}
	}

	public static void updateCallControlNotification(Context ctx, String action) {
		// The sign-out action goes through even when the notification is switched off, so the
		// service is still told to clear.
		if (isCallControlNotificationEnabled() || "notification_signout".equals(action)) {
			startForegroundNotification(ctx, action);
		}
	}

	/** Tells the widgets of the provider to redraw: 1 signed in, 2 signed out. */
	public static void updateWidgets(int state, Class<?> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// One broadcast carries the ids of every placed widget of the provider; state 1 sends
		// SIGNIN, and any other state sends SIGNOUT.
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
		Intent intent = new Intent(context, provider);
		intent.setAction(state == 1 ? "connect.widget.SIGNIN" : "connect.widget.SIGNOUT");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		intent.putExtra("connect.app_id", context.getPackageName());
		context.sendBroadcast(intent, XMAS_SERVER_UPDATE_PERMISSION);
	}

	/** Shows the dialing service on the call control notification (or clears it on sign-out). */
	public static void updateCallOptionComponent(Context ctx, boolean signedOut) {
		if (isCallControlNotificationEnabled()) {
			// Only when the notification is enabled; unlike updateCallControlNotification, a
			// sign-out is not passed on when it is disabled.
			startForegroundNotification(ctx, signedOut ? "notification_signout" : "notification_update_call_from");
		}
	}

	/** Stops what runs for the signed-in user before the sign-out dialog shows. */
	public static void prepareSignOut() {
		// Closes the progress dialog, then tells the notification to clear the dialing service.
		dismissDialog();
		updateCallOptionComponent(context, true);
	}

	// ---------------------------------------------------------------- sounds

	private static void play(int rawRes) {
		try {
			MediaPlayer player = MediaPlayer.create(context, rawRes);
			if (player != null) {
				// Each player releases itself when playback ends; a resource that cannot be played
				// makes create return null, and nothing plays.
				player.setOnCompletionListener(MediaPlayer::release);
				player.start();
			}
		} catch (RuntimeException e) {
			Logger2.errorWithCause(TAG, "cannot play sound " + rawRes, e);
		}
	}

	public static void playSound(int rawRes) {
		play(rawRes);
	}

	/** Plays a notification sound unless the phone is set to silent or vibrate. */
	public static void playRingSound(int rawRes) {
		android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Plays only in normal ringer mode; a missing AudioManager also plays.
		if (audio == null || audio.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL) {
			play(rawRes);
		}
	}

	// ---------------------------------------------------------------- files and storage

	public static void ensureDirectory(String parent, String child) {
		File dir = new File(parent, child);
		// A failure to create the directory is only logged; callers find out when they write.
		if (!dir.exists() && !dir.mkdirs()) {
			Logger2.error(TAG, "cannot create " + dir);
		}
	}

	/** All bytes of the stream; on a read error what was read so far. */
	public static byte[] readStreamFully(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 8 KB chunks until end of stream.
		byte[] buffer = new byte[8192];
		int read;
		try {
			// The stream is not closed here; callers close it with try-with-resources.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
		return out.toByteArray();
	}

	public static String getLogsDirectory() {
		File dir = new File(context.getFilesDir(), "logs");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static long getFreeStorageKb() {
		StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
		// Integer division truncates, so 5,000 free bytes give 4 KB.
		return stat.getAvailableBytes() / 1024;
	}

	private static File voicemailDir(Context ctx) {
		File dir = new File(ctx.getFilesDir(), "voicemail");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Where a downloaded (encrypted) voicemail is kept; the type is the media type index. */
	public static String getVoicemailFilePath(Context ctx, String id, int type) {
		// Characters other than letters, digits, dot, underscore and dash become '_', so "a/b:1"
		// gives "a_b_1" and slashes cannot add path levels. Type 1 gives .mov, any other type
		// .wav, then .enc is added.
		String safeId = id == null ? "unknown" : id.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(voicemailDir(ctx), safeId + (type == 1 ? ".mov" : ".wav") + ".enc").getAbsolutePath();
	}

	/** The decrypted copy that is played. */
	public static String getVoicemailPath(String id, int type) {
		String safeId = id == null ? "unknown" : id.replaceAll("[^A-Za-z0-9._-]", "_");
		// The same naming without .enc, with the vm_ prefix in the cache directory that
		// deleteTempVoicemail matches.
		return new File(context.getCacheDir(), "vm_" + safeId + (type == 1 ? ".mov" : ".wav")).getAbsolutePath();
	}

	/** Removes the decrypted voicemail copies. */
	public static void deleteTempVoicemail() {
		// Only files named with the vm_ prefix are removed; other cache files stay.
		File[] files = context.getCacheDir().listFiles((dir, name) -> name.startsWith("vm_"));
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void clearVoicemailCache(Context ctx) {
		// Deletes the encrypted copies first, then the decrypted ones in the cache.
		File[] files = voicemailDir(ctx).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		deleteTempVoicemail();
	}

	private static File contactStorageFile() {
		// One file per user, named after the stored user name, so user ann gives ann_contacts.xml
		// in the files directory.
		return new File(context.getFilesDir(), PreferenceUtil.getUserName() + "_contacts.xml");
	}

	public static byte[] loadContactStorage() {
		File file = contactStorageFile();
		// A missing file gives null, the same as a read failure.
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return readStreamFully(in);
		} catch (IOException e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static void saveContactStorage(byte[] data) {
		// Overwrites the whole file on each save.
		try (OutputStream out = new FileOutputStream(contactStorageFile())) {
			out.write(data);
		} catch (IOException e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
	}

	/** Reads the contact list settings (display and sort order) of the signed-in user. */
	public static void loadContactSortSettings() {
		ConfigDetailsBean bean = getConfigBean();
		// Only an explicit "last" default in the configuration flips an order, and a missing
		// configuration keeps first name first; the user's saved choice wins over either default.
		boolean firstFirst = bean == null || !"last".equalsIgnoreCase(bean.getContactDisplayNameOrderDefaultValue());
		boolean sortFirst = bean == null || !"last".equalsIgnoreCase(bean.getContactSortOrderDefaultValue());
		displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", firstFirst);
		sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", sortFirst);
	}

	// ---------------------------------------------------------------- web views

	public static void cacheWebView(WebView webView, String url) {
		if (webView != null && !TextUtils.isEmpty(url)) {
			// A second view for the same URL replaces the first in the map without destroying it.
			webViewCache.put(url, webView);
		}
	}

	/** Keeps (or, with null, forgets) the web view of a link shown in a dialog. */
	public static void cacheWebViewSized(WebView webView, String url) {
		if (webView == null) {
			// Null removes the "dialog:" entry and leaves a plain-URL entry for the same page in
			// place.
			webViewCache.remove("dialog:" + url);
		} else {
			webViewCache.put("dialog:" + url, webView);
		}
	}

	public static WebView getCachedWebView(String url) {
		return webViewCache.get(url);
	}

	public static WebView getCachedWebViewPrimary(String url) {
		return webViewCache.get("dialog:" + url);
	}

	public static void clearWebViewCache() {
		// WebView.destroy must run on the main thread, hence the hop; the map is cleared only
		// after every view has been destroyed.
		runOnMainThread(() -> {
			for (WebView webView : webViewCache.values()) {
				webView.destroy();
			}
			webViewCache.clear();
		});
	}

	// ---------------------------------------------------------------- debug information

	public static String buildDeviceLogHeader(Activity activity) {
		// One line of app name, version, maker, model and Android release with API level; the
		// activity argument is not read.
		return getAppName() + " " + getAppVersionName() + " - " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static String buildDebugInfo(Activity activity) {
		StringBuilder sb = new StringBuilder();
		sb.append("Application: ").append(getAppName()).append(' ').append(getAppVersionName()).append('\n');
		sb.append("Package: ").append(activity.getPackageName()).append('\n');
		sb.append("User: ").append(PreferenceUtil.getUserName()).append('\n');
		// The mode is printed by its enum name, followed by "(UCaaS)" in a UCaaS build.
		sb.append("Mode: ").append(getAppMode()).append(isUcaasMode() ? " (UCaaS)" : "").append('\n');
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("Android: ").append(Build.VERSION.RELEASE).append('\n');
		sb.append("Time: ").append(formatDateTimeStamp(System.currentTimeMillis())).append('\n');
		return sb.toString();
	}

	// ---------------------------------------------------------------- small types

	/** A value that may be absent (RxJava streams cannot carry null). */
	public static final class Optional<T> {
		/**
		 * One shared empty instance serves every type parameter, since it holds no value.
		 */
		private static final Optional<?> EMPTY = new Optional<>(null);
		private final T value;

		private Optional(T value) {
			this.value = value;
		}

		public static <T> Optional<T> of(T value) {
			// of(null) is allowed and behaves like empty().
			return new Optional<>(value);
		}

		@SuppressWarnings("unchecked")
		public static <T> Optional<T> empty() {
			// The unchecked cast is sound because EMPTY holds no value of any type.
			return (Optional<T>) EMPTY;
		}

		/** The value, or null when absent. */
		public T get() {
			return value;
		}

		public boolean isPresent() {
			// Presence means only that the value is not null, so of(null) reports absent.
			return value != null;
		}
	}

	/** Copies the elements of an array that are of a given type into an array of that type. */
	public static final class ArrayConverter<T> {
		private final T[] items;

		public ArrayConverter(T[] items) {
			this.items = items;
		}

		@SuppressWarnings("unchecked")
		public <R> R[] toTypedArray(Class<R> type) {
			List<R> matching = new ArrayList<>();
			for (T item : items) {
				// Elements not of the requested type, including null elements, are skipped.
				if (type.isInstance(item)) {
					matching.add(type.cast(item));
				}
			}
			// Array.newInstance creates an array of the runtime type, so a mixed Object array
			// converted with String.class gives a String[] holding only the strings.
			return matching.toArray((R[]) Array.newInstance(type, matching.size()));
		}
	}
}
