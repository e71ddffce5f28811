/*
 * Coordinates the app's SIP and XSI calls through one process-wide instance, which init creates
 * and getInstance returns. configure or configureLiveMeeting must run before any call-related
 * method, because they create the SipCallManager, AudioController, notification and intent helpers
 * that almost every method uses. SipCallManager reports call events back through the
 * CallStateListener methods. They answer by routing audio, holding wake locks and the proximity
 * lock, playing ringtones and tones, updating notifications, and refreshing the single
 * fragmentListener and the list of ActiveCallsUpdateListeners. The request* methods store a call
 * type and request type in the shared ChooserMode, and the onNumberChosen* methods read that state
 * and reset it once the user has picked a number.
 */
package com.belrito.android.common.calls.controller;

import app.bluetooth.BluetoothEventListener;
import app.config.parser.ConfigParser;
import app.config.parser.DualPersonaHelper;
import app.config.parser.PreferenceManager2;
import app.config.parser.ServiceSettings2;
import app.permission.PermissionChecker;
import app.power.WakeLockManager;
import app.call.MwiNotification;
import app.call.PushNotificationQueue;
import app.call.PushRegistrationKt;
import app.call.RingSplashNotification;
import app.call.session.CallInfoRequester;
import app.call.session.CallRecordingManager;
import app.call.session.RecordingStateListener;
import app.log.Logger2;
import app.log.Toaster;
import app.screen.ScreenStateReceiver;
import app.util.ColorProvider;
import app.util.ProgressDialogHelper;
import app.util.SipUtils;
import app.xsi.service.XsiClient;
import app.xsi.conference.ConferenceUri;
import rest.error.ApiException;
import app.ui.res.ColorRes2;
import app.ui.res.MiscResourceIds;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.connection.ConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.common.sip.CallStateListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceCore;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Used to initialize and share the state of the call - one instance per application.
 */
public class CallController implements CallStateListener,
		IAudioController.SpeakerphoneListener, ICallController, ILiveMeetingCallController, RecordingStateListener {

	/**
	 * Window flags for the in-call screen. They turn the screen on, show the window above the lock
	 * screen and ignore touches from the cheek while the phone is held to the ear.
	 */
	public static final int IN_CALL_FLAGS = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
		    									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		    									WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;

	private static final String TAG = Logger2.ccTagFor(CallController.class);
	private static final String SUB_TAG = "[call-business-logic] ";

	/**
	 * Set once by init and returned by getInstance, which gives null until init has run.
	 */
	private static CallController instance;

	/**
	 * Parsed UC configuration, or null when the last XML was empty or failed to parse. Most
	 * readers go through getUCConfiguration, which substitutes an empty ServiceSettings2 for null,
	 * while hasUCConfiguration tests the raw field.
	 */
	private ServiceSettings2 config;
	/**
	 * XSI call settings cached by getCallSettingsData and cleared by deinit. The conference,
	 * transfer and voicemail checks treat null as not licensed.
	 */
	private CallSettingsData callSettingsData;
	/**
	 * True from onStartHandover until onHandoverCompleted. While it is set, the call-ended toast
	 * is suppressed and canAddVideo returns false.
	 */
	private boolean isHandover = false;
	private boolean isTablet;
	private boolean isFullScreenMode = false;
	private boolean isVideoLicensed;
	private boolean isUvsVideoLicensed;
	private boolean isAudioLicensed;
	private boolean isUvsAudioLicensed;
	private boolean ignoreRemoteOffice;
	/**
	 * Last voicemail count shown in a notification. It is compared with each new count so that an
	 * unchanged count does not post the notification again.
	 */
	private int vmCount;
	/**
	 * Copied from the parsed configuration in updateConfiguration. Keeps its previous value when
	 * the new XML is empty or unparsable, and gates isTransferEnabled.
	 */
	private boolean isTransferEnabled;
	private boolean isTestCallsAddRemoveVideoEnabled;
	/**
	 * Cleared by configureLiveMeeting, so live-meeting calls end without the call-ended toast.
	 */
	private boolean showCallTerminatedToast = true;
	/**
	 * Missed calls since the last notifyNewMissedCallsResolved. Above one, a count notification
	 * replaces the per-caller one.
	 */
	private int newMissedCallsCount = 0;

	private boolean isConferenceEnabled;
	
	/**
	 * The one UI listener for call screens. setFragmentListener replaces it, and
	 * removeFragmentListener clears it only when the same listener is passed, so a screen that is
	 * closing cannot detach its successor.
	 */
	private CallEventsListener fragmentListener;

	/**
	 * The call waiting to be answered. onNewIncomingCall sets it, and accept, decline and
	 * acceptWaitingCall clear it. The Bluetooth call button uses it to choose between answering
	 * and ending.
	 */
	private Call incomingCall;
	private EndCallListener endCallListener;

	private PushNotificationQueue pushNotificationsManager;
	private Context ctx;
	private SipCallManager sipCallManager;
	private AudioController audioController;
	private VoIPManager voipManager;
	private MediaPlayer ringtoneMediaPlayer;
	/**
	 * Serializes startRingtoneAndVibration and stopRingtone, so the one-second Bluetooth wait in
	 * the start path cannot overlap a stop that would release ringtoneMediaPlayer mid-setup.
	 */
	private ReentrantLock ringtoneLock = new ReentrantLock();
	private CallTonePlayer callTonePlayer;
	private AudioManager audioManager;
	private Vibration vibration;
	private WakeLockManager wakeLockManager;
	private CallDialog transferDialog;
	/**
	 * Built during construction, so it binds to the Looper of the thread that calls init. It
	 * delivers only the incoming-call timeout message.
	 */
	private final VideoActivityHandler mHandler = new VideoActivityHandler();
	private CallInfoRequester callInfoLoader;
	/**
	 * Whether the call fragment is resumed and not covered by one of this class's dialogs. It is
	 * one condition for letting the proximity sensor turn the screen off.
	 */
	private boolean isFragmentVisible = false;
	private boolean isHandoverInProgress = false;
	/**
	 * The pending delayed proximity check, if any. Only one is kept: a new one cancels the
	 * previous one.
	 */
	private ProximityThread proximityThread = null;
	private boolean isInitCompleted = false;
	/**
	 * Forwards native-library log lines to Logger2 under the "native" tag. Levels other than INFO,
	 * DEBUG, VERBOSE and ERROR, such as WARN, are written at debug level. setLoggingInfo attaches
	 * and detaches it.
	 */
	private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {
		@Override
		public void onLog(int level, String tag, String message) {
			String logMessage = tag + " " + message;
			switch (level) {
				case android.util.Log.INFO:
					Logger2.info("native", logMessage);
					break;
				case android.util.Log.DEBUG:
					Logger2.debug("native", logMessage);
					break;
				case android.util.Log.VERBOSE:
					Logger2.verbose("native", logMessage);
					break;
				case android.util.Log.ERROR:
					Logger2.error("native", logMessage);
					break;
				default:
					Logger2.debug("native", logMessage);
			}
		}
	};

	private XsiClient xsiRequestManager;
	private volatile XsiManager xsiManager;
	private XsiCallManager xsiCallManager;
	private PhoneCallStateHandler phoneCallStateHandler;

	/**
	 * Copy-on-write, so the for-each loops over it keep working if a listener adds or removes
	 * itself during a callback.
	 */
	private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();

	private CallIntentHelper callIntentHelper;
	private AppNotificationManager notificationManager;
	private ICallCallbacks callCallbacks;

	private PreferenceManager2 preferenceManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Request state shared between the request* methods and the onNumberChosen* handlers. Each
	 * handler resets it after acting, and getChooserMode hands out a copy.
	 */
	private ChooserMode mode = new ChooserMode();

	private ColorProvider colorProvider;
	private ScreenStateReceiver screenReceiver;
	/**
	 * Option ids for the transfer-type dialog items, matched again in its click handler.
	 */
	private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001; 
	private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;
	private SipConnectionManager sipConnectionManager;
	private CallFragmentLifecycleObserver callFragmentLifecycleObserver;

	/**
	 * java.util.Timer for the call clock. cancelCallTimer sets it to null, and initCallTimer
	 * creates a new one, because a cancelled Timer cannot schedule tasks again.
	 */
	private Timer callTimer = new Timer();
	private CallTimerTask callTimerTask;
	/**
	 * Call timer listener
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {
		@Override
		public void onTimeChanged(final String time) {
			Call currentCall = getCurrentCall();
			if (currentCall != null && fragmentListener != null && !currentCall.isCalling()) {
				fragmentListener.updateTimer(time);
			}
			if (currentCall != null && callCallbacks != null) {
				callCallbacks.onCurrentCallDurationChanged(currentCall, time);
			}
		}
	};

	/**
	 * Starts a one-second ticking task the first time. Later calls keep the running task and
	 * resynchronize its count to the call's start time, for example after swapping to another
	 * call.
	 */
	private void initCallTimer(Call call) {
		if (callTimer == null) {
			callTimer = new Timer();
		}

		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			// Zero delay and a 1000 ms period, so the listener gets its first tick at once and
			// then one per second.
			callTimer.schedule(callTimerTask, 0, 1000);
		} else {
			Date now = new Date();
			Date start = call.getStartTime();
			if (start != null) {
				// The elapsed milliseconds are converted to whole seconds. A call that started
				// 90,500 ms ago gives 90, which becomes the task's new count.
				int secondsSinceCallStore = (int) (now.getTime() - start.getTime()) / 1000;
				callTimerTask.resetCurrentCount(secondsSinceCallStore);
			}
		}
	}

	/**
	 * Registers the screen-state receiver and a phone-state receiver for
	 * ACTION_PHONE_STATE_CHANGED. It builds audio, vibration, wake-lock and push helpers that do
	 * not depend on configuration, and leaves the call managers to configure.
	 */
	private CallController(Context context, ICallCallbacks callCallbacks) {
		ctx = context;
		this.callCallbacks = callCallbacks;
		screenReceiver = ScreenStateReceiver.companion.getInstance();
		screenReceiver.register(context);
		preferenceManager = new PreferenceManager2(context);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		wakeLockManager = new WakeLockManager(context);
		callTonePlayer = new CallTonePlayer(context);
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		vibration = new Vibration(context);
		pushNotificationsManager = new PushNotificationQueue();
		phoneCallStateHandler = new PhoneCallStateHandler(context);
		context.registerReceiver(phoneCallStateHandler, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		xsiCallManager = new XsiCallManager(context, phoneCallStateHandler);

		// Runs in the constructor, so the FIPS setting is applied before configure or
		// configureLiveMeeting creates the VoIPManager.
		VoIPFactory.enableFIPS(callCallbacks.isFipsEnabled());
	}

	/**
	 * Creates the instance only on the first call. Later calls return the existing instance and
	 * ignore their context and callbacks.
	 */
	static synchronized CallController init(Context context, ICallCallbacks callCallbacks) {
		if (instance == null) {
			instance = new CallController(context, callCallbacks);
		}
		return instance;
	}

	public synchronized static CallController getInstance() {
		return instance;
	}

	/**
	 * Cancels and drops the timer and its task, each inside its own try so that a failure in one
	 * does not prevent clearing the other.
	 */
	private void cancelCallTimer() {
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception ignored) {
			}
		}
		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception ignored) {
			}
		}
	}
	
	private void cancelProximityThread() {
		if (proximityThread != null) {
			proximityThread.cancel();
			proximityThread = null;
		}
	}

	/**
	 * Chooses the cleanup path from what SipCallManager still holds. With other calls left, the
	 * new current call is brought up; with none left, the timer, notifications and audio resources
	 * are torn down.
	 */
	private void closeCalling(int callId, boolean hasBusyError) {
		Logger2.debug(TAG, SUB_TAG + "closeCalling() callId= " + callId + " isRejected =" + hasBusyError);
		if (sipCallManager.hasCalls()) {
			handleCallTerminated(callId);
		} else{
			handleLastCallTerminated(hasBusyError);
		}
	}

	/**
	 * Starts or resynchronizes the clock only for calls that have a start time, then refreshes the
	 * UI. Null calls are ignored.
	 */
	private void updateCurrentCallInfo(Call call) {
		if (call == null) {
			return;
		}
		Logger2.debug(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference="
				+ call.isConference());
		if (call.getStartTime() != null) {
			initCallTimer(call);
		}
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	/**
	 * Removes the incoming-call notification and tells every active-calls listener that the
	 * incoming call is gone.
	 */
	private void onIncomingCallTerminated() {
		notificationManager.cancelIncomingCallNotification();
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
			listener.onIncomingCallTerminated();
		}
	}

	/**
	 * True only when the device is on a mobile network and the configured VoIP-over-cellular state
	 * is exactly "always-on-warn".
	 */
	public boolean shouldShowVoipCallWarning() {
		return sipConnectionManager.isOnMobileNetwork() && "always-on-warn".equals(getUCConfiguration().getVoipOverCellularState());
	}

	/**
	 * Applies a room name only when callCallbacks returns a non-empty one, so ordinary calls keep
	 * their own display name.
	 */
	private void updateRoomInfo(Call roomCall) {
		String roomCallName = getRoomCallName(roomCall);
		if (!TextUtils.isEmpty(roomCallName)) {
			roomCall.setRoomCall(roomCallName);
		}
	}

	@Nullable
	private String getRoomCallName(Call call) {
		return callCallbacks.getRoomCallName(call);
	}

	@Override
	public void onNewOutgoingCall(Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + call.getId());
		prepareAudioControllerForCall();
		updateRoomInfo(call);
		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
		}
		handleWakeLock();
		sendCallIntent(call.getId());
		switchSpeakerphone(false);
	}

	private void sendCallIntent(int callId) {
		callIntentHelper.sendCallIntent(callId);
	}

	@Override
	public void onNewIncomingCall(Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + call.getId());
		prepareAudioControllerForCall();
		incomingCall = call;
		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000L);
		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
		}
		handleWakeLock();
		sendIncomingCallIntent(call);
	}

	private void sendIncomingCallIntent(Call incomingCall) {
		// On Android versions above P, when the process is not resumed, only a notification is
		// shown. Otherwise the call intent is sent directly to bring up the call screen.
		if (!isAppVisible() && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			notificationManager.showIncomingCallNotification(incomingCall);
		} else {
			sendCallIntent(incomingCall.getId());
		}
	}

	private void prepareAudioControllerForCall() {
		// A new BluetoothUiListener is passed for each call, so headset button presses act on this
		// controller's current incomingCall and call state.
		audioController.prepareForCall(new BluetoothUiListener());
	}

	@Override
	public void onAcceptWaitingCallSuccess(Call waitingCall, Call currentCall) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " + waitingCall.getId()
				+ " foregroundCall: " + currentCall.getId());
		// After answering a waiting call, audio calls go back to the handset, while video calls
		// keep their current route.
		if (!currentCall.isVideo()) {
			switchSpeakerphone(false);
		}
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
	}

	@Override
	public void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
		if (fragmentListener != null) {
			fragmentListener.createVideoAcceptDialog(call, videoUpgradeListener);
		}
	}

	@Override
	public void onCallRinging() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onEarlyMediaReceived(Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
		// Identity check: early media on a call that is not in the foreground does not refresh the
		// UI.
		if (getCurrentCall() == call) {
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
		}
	}

	@Override
	public void onCallEstablished(Call call) {
		// Ignored while a native phone call is in progress, so the SIP call does not take over
		// proximity, audio routing or the call timer then.
		if (isNativeCallInProgress()) {
			return;
		}
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());
		// Proximity is handled before audio tuning. The call info and timer are updated last so
		// that the UI shows the call's final route.
		handleProximity();
		tuneDesiredAudio();
		refreshChatInfoForCall(call);
		updateCurrentCallInfo(call);
		notificationManager.updateCallNotification(call);
	}

	@Override
	public void onExecuteCurrentCallHold() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onExecuteCurrentCallResume() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onRemoteHold() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onRemoteResume() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());
		tuneDesiredAudio();
		notificationManager.updateCallNotification(foregroundCall);
		updateCurrentCallInfo(foregroundCall);
	}

	@Override
	public void onSwapFailed() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
	}

	@Override
	public void onTransferFailed() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
		// Closes the "transferring" spinner opened by the transfer methods before showing the
		// failure toast.
		dismissBlockingSpinner();
		Context context = ctx;
		Toaster.show(context, context.getString(MiscResourceIds.transferFailed));
	}

	@Override
	public void onCallQualityChanged(int level) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + level);

		// A quality change with no current call only dismisses a spinner that may be left open.
		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}

		if (fragmentListener != null) {
			fragmentListener.updateCallQuality(level);
		}
	}

	@Override
	public void onCreateConferenceSuccess() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
			return;
		}
		if (currentCall.isVideo()) {
			tuneForVideo();
		}

		refreshChatInfoForCall(currentCall);
		updateCurrentCallInfo(currentCall);
		dismissBlockingSpinner();
		
		notificationManager.updateCallNotification(currentCall);
	}

	@Override
	public void onCreateConferenceFailed() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
		Context context = ctx;
		Toaster.show(context, context.getString(MiscResourceIds.createConferenceFailed));
		dismissBlockingSpinner();
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
		dismissBlockingSpinner();
	}

	@Override
	public void onAddConferenceParticipantFailed() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
		Context context = ctx;
		Toaster.show(context, context.getString(MiscResourceIds.addParticipantFailed));
		dismissBlockingSpinner();
	}

	/**
	 * Shows a non-cancelable progress dialog and queues a 30000 ms fallback, so the dialog is
	 * checked even if no SIP result ever arrives.
	 */
	public void showBlockingSpinner(Activity activity, int resourceId) {
		ProgressDialogHelper.showProgress(activity, resourceId, false);
		callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000L);
	}

	/**
	 * Removes every queued spinner message before hiding, so a pending 30 s or 10 s check cannot
	 * fire after the dialog is already gone.
	 */
	public void hideBlockingSpinner() {
		Logger2.debug(TAG, "dismissCallOperationSpinner()");
		callOperationSpinnerHandler.removeMessages(0);
		ProgressDialogHelper.dismissProgress();
	}

	/**
	 * Posts an immediate message rather than hiding directly. Hiding therefore happens on the
	 * handler's thread and still goes through the pending-conference check.
	 */
	private void dismissBlockingSpinner() {
		callOperationSpinnerHandler.sendEmptyMessage(0);
	}

	/** Hides the blocking spinner unless a conference is still pending, in which case it checks again later */
	private Handler callOperationSpinnerHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Logger2.debug(TAG, "callOperationSpinnerHandler Message arrived.");
			Call conference = getConfCall();
			Call foregroundCall = getCurrentCall();

			// Example: the merge spinner is shown and the conference call exists, but the
			// foreground call is still a pending conference. The handler re-posts itself every
			// 10000 ms until that clears, then hides.
			if (conference != null && foregroundCall != null && foregroundCall.isPendingConference()) {
				callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000L);
			} else {
				hideBlockingSpinner();
			}
		}
	};

	public Call getConfCall() {
		return sipCallManager.getConferenceCall();
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean isSpeakerOn) {
		Logger2.debug(TAG, "[proximity] CallController::updateSpeaker::handleProximity()");			
		handleProximity();
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	@Override
	public void onHeadSetStateChange(boolean isConnected) {
		if (isConnected) {
			if (sipCallManager.hasCalls()) {
				switchSpeakerphone(false);
			}
		} else if (sipCallManager.hasCalls()) {
			if (!isBluetoothDeviceAvailable() || !audioController.isAudioThroughBluetooth()) {
				boolean turnOnSpeaker = sipCallManager.isCurrentCallVideo() || audioController.isHandsetDisabledModel();
				switchSpeakerphone(turnOnSpeaker);
			}
		}
	}

	@Override
	public void audioThroughHandset() {
		Logger2.debug(TAG, SUB_TAG + "audioThroughHandset()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.setHandsetDesired();
		}
		audioController.audioThroughHandset();
	}

	@Override
	public void audioThroughSpeaker() {
		Logger2.debug(TAG, SUB_TAG + "audioThroughSpeaker()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.setSpeakerDesired();
		}
		audioController.audioThroughSpeaker();
	}

	@Override
	public void audioThroughBluetooth() {
		Logger2.debug(TAG, SUB_TAG + "audioThroughBluetooth()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.setBTDesired();
		}
		audioController.audioThroughBluetooth();
	}

	@Override
	public boolean isBluetoothDeviceAvailable() {
		return audioController.isBluetoothDeviceAvailable();
	}

	public boolean hasBluetoothHardware() {
		return bluetoothAdapter != null;
	}

	@Override
	public boolean getSpeakerOn() {
		// Reports the speaker as on for handset-disabled models, because on those models audio
		// never uses the handset.
		return audioController.getSpeakerOn() || isHandsetDisabledModel();
	}

	@Override
	public boolean isAudioThroughBluetooth() {
		return audioController.isAudioThroughBluetooth();
	}

	public boolean isHandsetDisabledModel() {
		return audioController.isHandsetDisabledModel();
	}

	/**
	 * A request to turn the speaker off is changed into speaker on when the model has no usable
	 * handset. Every route change made by this class goes through here.
	 */
	private void switchSpeakerphone(boolean isSpeakerphoneOn) {
		Logger2.debug(TAG, SUB_TAG + "switchSpeakerphone()");
		boolean useSpeaker = isSpeakerphoneOn;
		if (!isSpeakerphoneOn && audioController.isHandsetDisabledModel()) {
			useSpeaker = true;
		}
		audioController.switchSpeakerphone(useSpeaker);
	}

	/**
	 * Toggles the speaker and stores the new choice on the current call as the speaker or handset
	 * preference.
	 */
	public void switchSpeakerphone() {
		Logger2.debug(TAG, SUB_TAG + "switchSpeakerphone()");
		boolean turnOnSpeaker = !getSpeakerOn();
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			if (turnOnSpeaker) {
				currentCall.setSpeakerDesired();
			} else {
				currentCall.setHandsetDesired();
			}
		}
		switchSpeakerphone(!getSpeakerOn());
	}

	@Override
	public void onDowngradedToAudio() {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
		if (!isAudioThroughBluetooth()) {
			switchSpeakerphone(false);
		}
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
		handleProximity();
	}

	@Override
	public boolean onNewPushNotification(HashMap<String, String> data) {
		return pushNotificationsManager.onNewPushNotification(data);
	}

	@Override
	public void onCallInfoGathered(Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());
		refreshChatInfoForCall(call);
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
		notificationManager.updateCallNotification(call);
		notificationManager.updateCallInfoNotification(call);
		
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
			listener.onCallInfoUpdated(call);
		}
	}

	@Override
	public void onVideoInviteAnswered(Call call, boolean answer) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " " + answer);
		if (answer) {
			tuneForVideo();
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
		} else {
			if (fragmentListener != null) {
				fragmentListener.removeVideoAcceptDialog();
				fragmentListener.updateUI();
			}
		}
		handleProximity();
	}

	public void toggleHold() {
		Logger2.debug(TAG, SUB_TAG + "toggleHold()");
		sipCallManager.toggleHold();
	}

	/**
	 * Holds a partial wake lock while any SIP call exists and releases all wake locks when none
	 * are left. Each new call and each termination calls this.
	 */
	private void handleWakeLock() {
		if (sipCallManager.hasCalls()) {
			wakeLockManager.requestPartialWakeLock();
		} else {
			wakeLockManager.releaseWakeLocks();
		}
	}

	@Override
	public boolean isSipActive() {
		return (getUCConfiguration().isVoipModeEnabled() == false || DualPersonaHelper.isVoipEnabled())
				&& isAudioEnabled() && isVoipOnCellularAndEnabledOrOnWiFI();
	}

	/**
	 * Does nothing while the screen is off. Otherwise it cancels any delayed check and acquires
	 * the proximity wake lock only if every condition below holds; in all other cases it releases
	 * the lock.
	 */
	private void handleProximity() {
		if (isScreenOff()) {
			return;
		}
		cancelProximityThread();

		// Any non-handset route counts as speaker, so a wired headset or Bluetooth keeps the
		// screen on.
		boolean isSpeakerOn = getSpeakerOn()
								 || isAudioThroughBluetooth()
								 || audioManager.isWiredHeadsetOn();
		boolean isHandsetOn = !isSpeakerOn;
		// the proximity sensor may turn the screen off only while a visible call screen uses the handset
		boolean readyToTurnOffScreen = isAppVisible()
										&& !isTabletSpecific()
										&& isHandsetOn
										&& sipCallManager.hasCalls()
										&& isFragmentVisible;
		if (readyToTurnOffScreen) {
			wakeLockManager.acquireProximityWakeLock2();
		} else {
			wakeLockManager.releaseProximityWakeLock2();
		}
	}

	private void handleProximityFragmentVisibilityChange(boolean visible){
		isFragmentVisible = visible;
		handleProximity();
	}

	/**
	 * Restores the current call's preferred route. Video calls always get the video setup. With
	 * Bluetooth present, the stored preference picks Bluetooth, speaker or handset. Without
	 * Bluetooth, only the speaker preference matters and everything else becomes the handset.
	 */
	private void tuneDesiredAudio() {
		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
			return;
		}

		if (currentCall.isVideo()){

			tuneForVideo();

		} else {
			if (isBluetoothDeviceAvailable()) {
				// Bluetooth is requested again only when the preference is Bluetooth and audio is
				// not already there. A call with no stored preference keeps its current route.
				if (currentCall.isBTDesired() && !isAudioThroughBluetooth()) {
					audioThroughBluetooth();
				} else if (currentCall.isSpeakerDesired()) {
					audioThroughSpeaker();
				} else if (currentCall.isHandsetDesired()) {
					audioThroughHandset();
				}
				return;
			}

			switchSpeakerphone(currentCall.isSpeakerDesired());
		}
	}

	public boolean hasJoinedRoom(Call call) {
		return callCallbacks.hasJoinedRoom(call);
	}

	@Override
	public SipConnectionManager getSipConnectionManager() {
		return sipConnectionManager;
	}

	@Override
	public void configure(String configXml,
	                      boolean isVideoLicensed,
	                      boolean isUvsVideoLicensed,
	                      boolean isAudioLicensed,
	                      boolean isUvsAudioLicensed,
	                      boolean isFullScreenMode,
	                      boolean ignoreRemoteOffice,
						  CallInfoRequester callInfoLoader,
						  XsiClient xsiClient,
						  Class<?> activity) {
		handleLogging(null);

		voipManager = new VoIPManager();
		XsiManager.debugHelper();
		Call911.debugHelper();
		// Loads the SQLCipher native libraries before any of the managers created below run.
		SQLiteDatabase.loadLibs(ctx);
		updateConfiguration(configXml, isVideoLicensed, isUvsVideoLicensed, isAudioLicensed, isUvsAudioLicensed);
		this.ignoreRemoteOffice = ignoreRemoteOffice;
		Configuration config = ctx.getResources().getConfiguration();
		// An explicit "phone" or "tablet" form factor from the callbacks wins, compared
		// case-insensitively. Any other value falls back to the screen-size class.
		String formFactor = callCallbacks.getFormFactor();
		if ("phone".equalsIgnoreCase(formFactor)) {
			isTablet = false;
		} else if ("tablet".equalsIgnoreCase(formFactor)) {
			isTablet = true;
		} else {
			// Example: a device reporting SCREENLAYOUT_SIZE_LARGE or SIZE_XLARGE with no explicit
			// form factor is treated as a tablet, while SIZE_NORMAL is treated as a phone.
			isTablet = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		}
		if (isTablet) {
			Logger2.debug(TAG, "Device: Tablet. Version: " + ctx.getString(MiscResourceIds.buildNumber));
		} else {
			Logger2.debug(TAG, "Device: Phone. Version: " + ctx.getString(MiscResourceIds.buildNumber));
		}
		this.isFullScreenMode = isFullScreenMode;
		this.xsiRequestManager = xsiClient;
		this.callInfoLoader = callInfoLoader;

		// Order matters here. SipCallManager takes phoneCallStateHandler, the loader and this
		// controller. AudioController takes the already built SipCallManager. Both must exist
		// before the recording listener and lifecycle observers can reach them through callbacks.
		sipConnectionManager = new SipConnectionManager(ctx, configXml);
		notificationManager = new AppNotificationManager(ctx, activity);
		callIntentHelper = new CallIntentHelper(ctx, activity);
		sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
		sipCallManager.setSipEventsListener(this);
		audioController = new AudioController(ctx, sipCallManager, audioManager, this);
		CallRecordingManager.getInstance().setStateListener(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
		callFragmentLifecycleObserver = new CallFragmentLifecycleObserver();

		// Set before push processing starts, so notifications handled from the queue see a fully
		// configured controller.
		isInitCompleted = true;

		pushNotificationsManager.startProcessing();
	}

	@Override
	public void configureLiveMeeting(CallInfoRequester callInfoLoader, Class<?> activity, String customApplicationName) {
		handleLogging(customApplicationName);

		voipManager = new VoIPManager();
		XsiManager.debugHelper();
		Call911.debugHelper();
		SQLiteDatabase.loadLibs(ctx);
		boolean isLargeScreen = (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (isLargeScreen) {
			Logger2.debug(TAG, "Device: Tablet. Version: " + ctx.getString(MiscResourceIds.buildNumber));
		} else {
			Logger2.debug(TAG, "Device: Phone. Version: " + ctx.getString(MiscResourceIds.buildNumber));
		}
		// Example: a large-screen device gets full-screen mode off, so isTabletSpecific stays true
		// and the proximity sensor never blanks its screen.
		isFullScreenMode = !isLargeScreen;
		this.callInfoLoader = callInfoLoader;

		sipConnectionManager = new SipConnectionManager(ctx, null);
		notificationManager = new AppNotificationManager(ctx, activity);
		callIntentHelper = new CallIntentHelper(ctx, activity);
		sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
		sipCallManager.setSipEventsListener(this);
		audioController = new AudioController(ctx, sipCallManager, audioManager, this);
		showCallTerminatedToast = false;

		isInitCompleted = true;

		pushNotificationsManager.startProcessing();
	}

	@Override
	public void deinit() {
		vmCount = 0;
		if (xsiCallManager != null) {
			xsiCallManager.clearXsiCallLogic();
			xsiCallManager = null;
		}
		callSettingsData = null;
		config = null;
		CallRecordingManager.getInstance().setStateListener(null);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
	}

	/**
	 * Both the stop and the start of the whole process schedule the delayed proximity re-check,
	 * because the app's visibility is one of its conditions.
	 */
	class AppLifecycleObserver implements LifecycleObserver {

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onMoveToBackground() {
			notifyApplicationOnBackground();
		}

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            notifyApplicationOnBackground();
        }
	}

	/**
	 * Attached by the call fragment. Its resume and pause mark the fragment visible or hidden for
	 * the proximity decision.
	 */
	public class CallFragmentLifecycleObserver implements LifecycleObserver {

		@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
		public void resume() {
			handleProximityFragmentVisibilityChange(true);
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		public void pause() {
			handleProximityFragmentVisibilityChange(false);
		}
	}

	public CallFragmentLifecycleObserver getCallFragmentLifecycleObserver() {
		return callFragmentLifecycleObserver;
	}

	@Override
	public void onCallTerminated(final boolean hasBusyError, final Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + call.getId() + " isRejected: " + hasBusyError);

		// State 2 clears the incoming-call notification. State 4 notifies the waiting-call
		// listeners and stops vibration.
		if (call.getState() == 2) {
			onIncomingCallTerminated();
		} else if (call.getState() == 4) {
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
				listener.onWaitingCallTerminated();
			}
			vibration.cancelVibrate();
		}

		dismissBlockingSpinner();

		boolean isCompletedElsewhere = call.isCompletedElsewhere();
		boolean isTransferCompleted = call.isTransferCompleted();
		// An incoming call that ends without having been accepted is treated as forwarded. Like a
		// call completed elsewhere, it only cancels the answer timeout and shows no toast.
		boolean isForwarded = !call.isOutgoing() && !call.isAccepted();
		boolean isPendingConferenceOrParticipant = call.isPendingConference() || call.isPendingParticipant();

		if (isCompletedElsewhere) {
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
				listener.onWaitingCallTerminated();
			}
			onIncomingCallTerminated();
			vibration.cancelVibrate();
		}

		if (isCompletedElsewhere || isForwarded) {
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		}else if (!isPendingConferenceOrParticipant && !hasBusyError && showCallTerminatedToast && !isHandover && !isTransferCompleted){
			Context context = ctx;
			Toaster.show(context, context.getString(MiscResourceIds.callEnded));
		}

		closeCalling(call.getId(), hasBusyError);

		handleWakeLock();
	}

	@Override
	public void onHandoverCompleted() {
		isHandover = false;
		if (callTonePlayer != null) {
			callTonePlayer.stopTone(4);
		}
	}

	@Override
	public void onCallUpdated(Call call) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}

		Logger2.debug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
		handleProximity();
	}

	@Override
	public void onStartHandover() {
		isHandover = true;
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.playHandoverTone();
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public String getBusinessPhoneNumber() {
		return callCallbacks.getBusinessPhoneNumber();
	}

	@Override
	public void onCallAdded(Call removedCall/*from background*/, Call addedCall/*to foreground*/) {
		Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + removedCall.getId()
				+ " foregroundCall: "
				+ addedCall.getId());
		sendCallIntent(addedCall.getId());
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	/**
	 * Tracks the handover flow started by the caller. It is separate from isHandover, which
	 * follows the SIP-side events onStartHandover and onHandoverCompleted.
	 */
	public void onCallHandoverStarted() {
		isHandoverInProgress = true;
		getSipCallManager().startHandover();
	}

	public void onCallHandoverTerminated() {
		isHandoverInProgress = false;
		getSipCallManager().showHandoverUnavailable();
	}

	public void onCallHandoverCompleted(boolean success) {
		isHandoverInProgress = false;
		getSipCallManager().onHandoverCompleted(success);
	}

	public boolean isInHandover() {
		return isHandover;
	}

	/**
	 * Entry point is GUI, ascending from SipCallManager, CallFragment
	 */
	public void acceptIncomingAudioCall() {
		Logger2.debug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
		vibration.cancelVibrate();
		if (incomingCall == null) {
			return;
		}
		int id = incomingCall.getId();
		sipCallManager.acceptIncomingCall(id);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		incomingCall = null;
		notificationManager.cancelIncomingCallNotification();
		callIntentHelper.sendUpdateCallIntent(id);
	}

	/**
	 * Rejects the call in SipCallManager, then runs the local termination path right away instead
	 * of waiting for the SIP event, and finally clears the notification and tells the listeners.
	 */
	public void declineIncomingCall() {
		Logger2.debug(TAG, SUB_TAG + "declineIncomingCall()");
		if (incomingCall == null) {
			return;
		}
		sipCallManager.rejectCall(incomingCall.getId());
		vibration.cancelVibrate();
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		closeCalling(incomingCall.getId(), false);
		incomingCall = null;
		onIncomingCallTerminated();
	}

	public void acceptIncomingVideoCall() {
		Logger2.debug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
		vibration.cancelVibrate();
		if (incomingCall == null) {
			return;
		}
		int id = incomingCall.getId();
		sipCallManager.acceptIncomingVideoCall(id);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		incomingCall = null;
		notificationManager.cancelIncomingCallNotification();
		callIntentHelper.sendUpdateCallIntent(id);
	}

	public void acceptVideoUpgrade() {
		tuneForVideo();
	}

	/**
	 * Accepting a waiting call also clears incomingCall and the answer timeout. The route is
	 * adjusted later in onAcceptWaitingCallSuccess.
	 */
	public void acceptWaitingCall(boolean isVideo, int callId) {
		Logger2.debug(TAG, SUB_TAG + "acceptWaitingCall() " + callId);
		vibration.cancelVibrate();
		sipCallManager.acceptWaitingCall(isVideo, callId);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		incomingCall = null;
	}

	/**
	 * Runs on a new thread. If no call is current yet, it falls back to the call id the screen was
	 * started with. With neither, it only dismisses the spinner.
	 */
	public void fragmentViewsReady(final int startedCallId) {
		Logger2.debug(TAG, SUB_TAG + "fragmentViewsReady()");
		new Thread() {
			@Override
			public void run() {
				// tune audio on a separate thread
				Call call = getCurrentCall();
				if (call == null) {
					call = sipCallManager.getCall(startedCallId);
				}
				if (call == null) {
					dismissBlockingSpinner();
					return;
				}

				tuneDesiredAudio();
				if (call.getStartTime() != null) {
					initCallTimer(call);
				}
			}
		}.start();
	}

	/**
	 * Without a current call, it only dismisses the spinner. Otherwise it applies the audio setup
	 * for video and re-checks proximity, since video usually leaves the handset.
	 */
	private void tuneForVideo() {
		Logger2.debug(TAG, SUB_TAG + "tuneForVideo()");
		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}

		audioController.tuneAudioForVideoCall();
		handleProximity();
	}

	/**
	 * Records the current call's id with the request before asking the host for a number, so
	 * onNumberChosen later runs the SIP conference path (call type 2) for it.
	 */
	public void requestSipConference() {
		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			return;
		}
		mode.setModeChooser(2, 3, currentCall.getId());
		callCallbacks.requestNumber(3);
	}

	/**
	 * XSI variant of the conference request. No call id is stored, and the chosen number later
	 * goes to makeXsiCall.
	 */
	public void requestXsiConference() {
		mode.setModeChooser(1, 3);
		callCallbacks.requestNumber(3);
	}

	public void requestNewSipCall() {
		mode.setModeChooser(2, 1);
		callCallbacks.requestNumber(1);

	}

	public void requestSipTransfer() {
		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			return;
		}
		mode.setModeChooser(2, 2, currentCall.getId());
		callCallbacks.requestNumber(2);
	}

	public void requestXsiTransfer() {
		mode.setModeChooser(1, 2);
		callCallbacks.requestNumber(2);
	}

	@Override
	public void onMobileCallEnded() {
		audioController.onMobileCallEnded();
	}

	@Override
	public void sendDTMF(char c) {
		sipCallManager.sendDtmf(c);
	}

	@Override
	public void endCall() {
		Logger2.debug(TAG, SUB_TAG + "endCall()");
		sipCallManager.hangupCurrentCall();
	}

	/**
	 * If the id belongs to the current call, it hangs up the current call. Otherwise it hangs up
	 * that specific call, such as a held one.
	 */
	@Override
	public void endCall(int callId){
		Logger2.debug(TAG, SUB_TAG + "endCall() " + callId);
		Call currentCall = getCurrentCall();
		if (currentCall != null && currentCall.getId() == callId){
			endCall();
		}
		else {
			sipCallManager.hangupCall(callId);
		}
	}

	@Override
	public void removeFragmentListener(CallEventsListener listener) {
		Logger2.debug(TAG, SUB_TAG + "removeFragmentListener: " + listener);
		if (fragmentListener == listener) {
			fragmentListener = null;
		}
	}

	@Override
	public void setFragmentListener(CallEventsListener listener) {
		Logger2.debug(TAG, SUB_TAG + "setFragmentListener: " + listener);
		fragmentListener = listener;
	}

	/**
	 * Also passes the listener on to the current XsiCallManager, so both SIP and XSI call endings
	 * reach it.
	 */
	@Override
	public void setEndCallListener(EndCallListener endCallListener) {
		Logger2.debug(TAG, SUB_TAG + "setEndCallListener: " + endCallListener);
		this.endCallListener = endCallListener;
		xsiCallManager.setEndCallListener(endCallListener);
	}

	@Override
	public void removeEndCallListener(EndCallListener endCallListener) {
		Logger2.debug(TAG, SUB_TAG + "removeEndCallListener: " + endCallListener);
		if (this.endCallListener == endCallListener) {
			this.endCallListener = null;
		}
		xsiCallManager.removeEndCallListener(endCallListener);
	}

	/**
	 * Swaps only when another call exists, bringing the first of the other calls to the
	 * foreground.
	 */
	public void swapCalls() {
		if (hasBackgroundCalls()) {
			Call backgroundCall = getBackgroundCall();
			swapCalls(backgroundCall);
		}
	}

	/**
	 * Does nothing without a current call. Otherwise the switch runs on its own thread, and the
	 * result comes back through onSwapSuccess or onSwapFailed.
	 */
	private void swapCalls(final Call call) {
		Logger2.debug(TAG, SUB_TAG + "swapCalls() ");
		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}
		new Thread("swapCallThread") {
			@Override
			public void run() {
				sipCallManager.switchToCall(call);
			}
		}.start();
	}

	@Override
	public void swapCamera() {
		Logger2.debug(TAG, SUB_TAG + "swapCamera() ");
		Call currentCall = getCurrentCall();
		try {
			voipManager.swapCamera(currentCall.getId());
		} catch (Exception e) {
			Logger2.error(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
		}
	}

	/**
	 * Merges the foreground and background calls. When only the foreground call has video, video
	 * is removed first. If either call is already a conference, the other calls' ids are added to
	 * it; otherwise a new conference is built from the calls.
	 */
	public void mergeCalls(Activity activity) {
		Logger2.debug(TAG, SUB_TAG + "mergeCalls()");
		final Call currentCall = getCurrentCall();
		final Call backgroundCall = getBackgroundCall();
		if (currentCall == null || backgroundCall == null) {
			return;
		}
		showBlockingSpinner(activity, MiscResourceIds.mergingCalls);

		new Thread() {
			@Override
			public void run() {
				if (currentCall.isVideo() && !backgroundCall.isVideo()) {
					sipCallManager.removeVideo();
				}

				if (backgroundCall.isConference() || currentCall.isConference()) {
					startAddParticipantWithCallsOnBackground(sipCallManager.getCallIds(true));
				} else {
					sipCallManager.startConferenceWithCalls(isUvsAudioEnabled());
				}
			}
		}.start();
	}

	private void startConferenceOnBackground(final String uri) {
		new Thread() {
			@Override
			public void run() {
				sipCallManager.startConferenceWithUri(uri, isUvsAudioEnabled());
			}
		}.start();
	}

	/**
	 * With no conference call yet, the chosen number starts a new conference; otherwise it is
	 * added to the existing one. Both run off the calling thread behind the "adding participant"
	 * spinner.
	 */
	private void startAddParticipantOnBackground(Activity activity, final String uri) {
		showBlockingSpinner(activity, MiscResourceIds.addingParticipant);
		if (sipCallManager.getConferenceCall() == null) {
			startConferenceOnBackground(uri);
		} else {
			new Thread() {
				@Override
				public void run() {
					sipCallManager.addConferenceParticipant(uri);
				}
			}.start();
		}
	}

	/**
	 * Adds the calls by id, then makes the conference the foreground call if it is not already.
	 * Nothing happens when no conference exists.
	 */
	private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
		Logger2.debug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
		final Call conference = sipCallManager.getConferenceCall();
		if (conference == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				sipCallManager.addConferenceParticipantsById(callIds);
				if (!isCurrentCall(conference.getId())) {
					sipCallManager.switchToCall(conference);
				}
			}
		}.start();
	}

	public boolean ignoreRemoteOffice() {
		return ignoreRemoteOffice;
	}

	@Override
	public void muteVideo(boolean mute) {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.muteVideo(currentCall.getId(), mute);
		}
	}

	/**
	 * Removes video, then runs the same handset and proximity handling as a remote downgrade.
	 */
	public void executeRemoveVideo() {
		Logger2.debug(TAG, SUB_TAG + "executeRemoveVideo()");
		if (getCurrentCall() == null) {
			dismissBlockingSpinner();
			return;
		}
		
		sipCallManager.removeVideo();
		onDowngradedToAudio();
	}

	public void addVideo() {
		Logger2.debug(TAG, SUB_TAG + "addVideo()");
		sipCallManager.upgradeToVideo();
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
		handleProximity();
	}

	@Override
	public void executeMute() {
		Logger2.debug(TAG, SUB_TAG + "executeMute()");
		Call currentCall = getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
			return;
		}

		if (currentCall.isMuted()) {
			sipCallManager.unmuteCurrentCall();
		} else {
			sipCallManager.muteCurrentCall();
		}
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public void finalizeTransferTalkFirst(Activity activity) {
		Logger2.debug(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
		showBlockingSpinner(activity, MiscResourceIds.transferring);
		new Thread() {
			@Override
			public void run() {
				sipCallManager.completeTransfer();
			}
		}.start();
	}

	public void startTransferToBackgroundCall(Activity activity) {
		Logger2.debug(TAG, SUB_TAG + "startTransferToBackgroundCall()");
		showBlockingSpinner(activity, MiscResourceIds.transferring);
		new Thread() {
			@Override
			public void run() {
				sipCallManager.transferToOtherCall();
			}
		}.start();
	}

	/**
	 * Creates the tone player lazily, because nothing else guarantees it exists when ringback
	 * starts.
	 */
	public void startRingBack() {
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.playOutgoingTone();
	}

	public void stopRingBack() {
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.stopTone(2);
	}

	/**
	 * Plays nothing while a native or XSI call is active. Vibration starts for ringing or waiting
	 * calls. Under the lock, Bluetooth is initialised and given a one-second pause, then a waiting
	 * call gets the waiting tone and a ringing call gets a ringtone. The ringtone plays only if
	 * none is already playing and the ringer mode is normal.
	 */
	public void startRingtoneAndVibration() {
		if (isNativeCallInProgress() || hasXsiCall()) {
			Logger2.debug(TAG, "[bluetoothDevice] startRingtone other call in progress");
			return;
		}

		if (sipCallManager.hasWaitingCall() || sipCallManager.hasRingingCall()) {
			Logger2.debug(TAG, "[bluetoothDevice] startRingtone start vibration");
			vibration.initVibration();
		}

		ringtoneLock.lock();
		try {
			audioController.initBluetooth();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Logger2.debug(TAG, "[bluetoothDevice] startRingtone");
			if (sipCallManager.hasWaitingCall()) {
				Logger2.debug(TAG, "[bluetoothDevice] startRingtone has waiting call");
				if (callTonePlayer == null) {
					callTonePlayer = new CallTonePlayer(ctx);
				}
				callTonePlayer.playWaitingTone();

			} else if (sipCallManager.hasRingingCall()) {
				if (!isRingtonePlaying()) {
					Logger2.debug(TAG, "[bluetoothDevice] startRingtone has ringing call");
					boolean isRingerNormal = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
					if (isRingerNormal) {
						Logger2.debug(TAG, "[bluetoothDevice] startRingtone ringer is normal");
						// When audio is, or is about to be, routed to Bluetooth, the ringtone
						// plays on the voice-call stream in communication mode so it reaches the
						// headset. Otherwise it plays on the ring stream through the speaker.
						boolean playBluetoothRingtone = isAudioThroughBluetooth() || isWaitingForAudioRouteChange();
						ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);
						if (playBluetoothRingtone) {
							Logger2.debug(TAG, "[bluetoothDevice] startRingtone audio through bluetooth");
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							try {

								ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
								ringtoneMediaPlayer.prepare();
								ringtoneMediaPlayer.start();
							} catch (Exception e) {
								Logger2.errorWithCause(TAG, "Cannot play ringtone", e);
							}
						} else {
							Logger2.debug(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
							// Told before playback so that AudioController knows a ringtone is
							// active on this route.
							audioController.notifyBluetoothRingtoneStarted();
							try {
								ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
								ringtoneMediaPlayer.prepare();
								Logger2.debug(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state " + audioController.getSpeakerOn() + " set to true");
								switchSpeakerphone(true);
								ringtoneMediaPlayer.start();
							} catch (Exception e) {
								Logger2.errorWithCause(TAG, "Cannot play ringtone", e);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "startRingtoneAndVibration:: unexpected exception", e);
		}
		finally {
			ringtoneLock.unlock();
		}
	}

	/**
	 * Under the same lock as the start path. A playing ringtone returns to the handset, except on
	 * handset-disabled models, and the player is stopped, released and set to null. Tone ids 3, 2
	 * and 0 are then stopped regardless.
	 */
	public void stopRingtone() {
		Logger2.debug(TAG, "[videocall] stopRingtone");
		ringtoneLock.lock();
		try {
			if (isRingtonePlaying()) {
				try {
					Logger2.debug(TAG, SUB_TAG + "[ringtone] stopRingtone() speaker state " + audioController.getSpeakerOn() + " set to false");
					if (!audioController.isHandsetDisabledModel()) {
						switchSpeakerphone(false);
					}
					ringtoneMediaPlayer.stop();
					ringtoneMediaPlayer.release();
					ringtoneMediaPlayer = null;
				} catch (Exception ex) {
					Logger2.errorWithCause(TAG, "Exception in ringtone stop - should not cause harm", ex);
				}

				audioController.notifyBluetoothRingtoneStopped();
			}
			if (callTonePlayer != null) {
				Logger2.debug(TAG, "[videocall] stopRingtone stopiing callTonePlayer");
				callTonePlayer.stopTone(3);
				callTonePlayer.stopTone(2);
				callTonePlayer.stopTone(0);
			}
		}
		catch (Exception e) {
			Logger2.errorWithCause(TAG, "stopRingtone - unexpected Exception", e);
		}
		finally {
			ringtoneLock.unlock();
		}
	}

	/**
	 * A player in a bad state can throw from isPlaying. That case counts as not playing instead of
	 * failing the ringtone calls.
	 */
	private boolean isRingtonePlaying() {
		try {
			return ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying();
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Exception when checking ringtone state isPlaying()", e);
			return false;
		}
	}

	@Override
	public boolean hasBackgroundCalls() {
		return sipCallManager.hasMultipleCalls();
	}

	public boolean hasXsiCall() {
		return xsiCallManager != null && xsiCallManager.hasCall();
	}

	@Override
	public boolean hasBackgroundXsiCalls() {
		return xsiCallManager.hasBackgroundCall();
	}

	/**
	 * Returns the first of the other calls, but only when SipCallManager reports more than one
	 * call. Otherwise it returns null.
	 */
	public Call getBackgroundCall() {
		ArrayList<Call> otherCalls = sipCallManager.getOtherCalls();
		if (sipCallManager.hasMultipleCalls() && !otherCalls.isEmpty()) {
			return otherCalls.get(0);
		}
		return null;
	}

	@Override
	public ArrayList<Call> getAllCalls() {
		return sipCallManager.getCallsList();
	}

	@Override
	public Call getCurrentCall() {
		return sipCallManager.getCurrentCall();
	}

	@Override
	public Call getCall(int callId) {
		return sipCallManager.getCall(callId);
	}

	public SipCallManager getSipCallManager() {
		return sipCallManager;
	}

	public void onForceLogout() {
		callCallbacks.onForceLogout();
	}

	/**
	 * Creation failures are logged and swallowed, leaving xsiManager null until getXsiManager
	 * succeeds later.
	 */
	public void recreateXsiManager() {
		clearXsiManager();
		try {
			getXsiManager();
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Cannot recreateXsiManager", e);
		}
	}

	/**
	 * Clears the shared field inside the lock before logging out, so getXsiManager builds a fresh
	 * manager while the old one logs out. The old one is released only from the logout callback.
	 */
	public void clearXsiManager() {
		synchronized (CallController.class) {
			if (xsiManager != null) {
				final XsiManager xsiManagerVar = xsiManager;
				xsiManager = null;
				xsiManagerVar.jLogout(new IResultCallback() {
					@Override
					public void onRequestFinished(int statusCode, Variant variant, int detailedError,
					                              Map<String, String> headers) {
						xsiManagerVar.release();
					}
				});
			}
		}
	}

	public void clearRestoreInfo() {
		callCallbacks.clearRestoreInfo();
	}

	@Override
	public void disconnectSip() {
		voipManager.disconnectSip();
	}

	@Override
	public void refreshPushToken() {
		PushRegistrationKt.forceRefreshAsync();
	}

	/**
	 * Returns a copy, so callers cannot change the request state that onNumberChosen relies on.
	 */
	@Override
	public ICallRequestMode getChooserMode() {
		return new ChooserMode(mode);
	}

	public void showDialpadTab() {
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
			listener.showDialpadTab();
		}
	}

	/**
	 * Stores a conference request for the current call, if there is one, so that picking a
	 * participant from the list runs the SIP conference path.
	 */
	public void showRoomParticipants() {
		Call call = getCurrentCall();
		if (call != null) {
			mode.setModeChooser(2, 3, call.getId());
		}

		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
			listener.showRoomParticipants(getCurrentCall());
		}
	}

	public boolean hasFunctionChat() {
		return callCallbacks.hasFunctionChat();
	}

	/**
	 * Compares by identity. An unknown id gives null, which never equals a non-null current call.
	 */
	@Override
	public boolean isCurrentCall(int callId) {
		Call currentCall = getCurrentCall();
		return currentCall != null && getCall(callId) == currentCall;
	}

	/**
	 * Bound to the init thread's Looper. Its one message is the two-minute incoming-call timeout,
	 * which declines the call.
	 */
	final class VideoActivityHandler extends Handler {

		static final int MSG_INCOMINGCALL_TIMEOUT = 9;

		@Override
		public void handleMessage(Message msg) {
			Logger2.info(TAG, SUB_TAG + "Message arrived: " + msg);
			switch (msg.what) {
			case MSG_INCOMINGCALL_TIMEOUT:
				declineIncomingCall();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Created on first use unless setColorProvider has already supplied one.
	 */
	public ColorProvider getColorProvider() {
		if (colorProvider == null) {
			colorProvider = new ColorProvider();
		}
		return colorProvider;
	}

	@Override
	public void setColorProvider(ColorProvider colorProvider) {
		this.colorProvider = colorProvider;
	}

	@Override
	public boolean isScreenOff() {
		return screenReceiver.isScreenOff();
	}

	public String getOwnLinePort() {
		return callCallbacks.getOwnLinePort();
	}

	public List<String> getScaIncomingLinePort() {
		return callCallbacks.getScaIncomingLinePort();
	}

	public List<String> getScaOutgoingLinePort() {
		return callCallbacks.getScaOutgoingLinePort();
	}

	@Override
	public boolean isCurrentlyCalling() {
		return sipCallManager.hasCalls();
	}
	
	/**
	 * A non-empty room name wins over the call's own display name. A null call gives null.
	 */
	public String getDisplayName(Call call){
		if (call != null) {
			String roomCallName = call.getRoomCallName();
			return TextUtils.isEmpty(roomCallName) ? call.getDisplayName() : roomCallName;
		}
		return null;
	}

	public String getDisplayNumber(Call call) {
		if (call != null) {
			return call.getDisplayNumber();
		}
		return null;
	}

	/**
	 * Requires configuration, a room type of "UVS" in any case and the UVS audio licence.
	 */
	@Override
	public boolean isUvsAudioEnabled() {
		ServiceSettings2 config = getUCConfiguration();
		return config != null 
				&& "UVS".equalsIgnoreCase(config.getMyRoomType())
				&& isUvsAudioLicensed;
	}

	@Override
	public boolean isUvsVideoEnabled() {
		ServiceSettings2 config = getUCConfiguration();
		return isVideoAvailable() 
				&& config != null
				&& "UVS".equalsIgnoreCase(config.getMyRoomType())
				&& isUvsVideoLicensed;
	}

	public void showMissedCallsNotification(final IUri sipUri, final IUri[] alternativeNumbers) {
		showMissedCallsNotification(sipUri.getUserName(), alternativeNumbers, sipUri.getDisplayName());
	}
	
	/**
	 * The first missed call shows the caller's name and starts a lookup that may replace it with a
	 * formatted name. From the second one on, only the count is shown. Example: two missed calls
	 * in a row give a name notification, then "2".
	 */
	public void showMissedCallsNotification(final String sipUri, final IUri[] remoteBroadworksDeviceNumbers, final String displayName) {
		newMissedCallsCount += 1;
		if (newMissedCallsCount > 1) {
			getAppNotificationManager().showMissedCallsCount(newMissedCallsCount);
		} else {
			getAppNotificationManager().showMissedCallNotification(displayName);
			if (!TextUtils.isEmpty(sipUri)) {
				final String userNumber = SipUtils.getUserPart(sipUri);
				String[] alternativeNumbers = SipUtils.toUserStrings(remoteBroadworksDeviceNumbers);

				// The lookup answers asynchronously. Its name replaces the notification only when
				// formatting produced a non-empty name.
				callInfoLoader.requestCallInfo(userNumber, null, alternativeNumbers, new CallInfoUpdateListener() {

					@Override
					public void onCallInfoUpdated(String displayName, String firstName, String lastName) {
						String callerDisplayName = SipUtils.formatDisplayName(displayName, firstName, lastName,
								SipUtils.isLastNameFirst(), true);

						if (!TextUtils.isEmpty(callerDisplayName)) {
							getAppNotificationManager().showMissedCallNotification(callerDisplayName);
						}
					}
				});
			}
		}
	}

	public void notifyNewMissedCallsResolved() {
		newMissedCallsCount = 0;
	}

	@Override
	public int getNewMissedCallsCount() {
		return newMissedCallsCount;
	}

	@Override
	public boolean isWaitingForAudioRouteChange() {
		return audioController.isWaitingForAudioRouteChange();
	}

	public void notifyEmergencyNumberDial(String number) {
		callCallbacks.notifyEmergencyNumberDial(number);
	}

	/**
	 * Duplicates are ignored, so a screen registering again does not receive every event twice.
	 */
	public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
		Logger2.debug(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + listener);
		if (!activeCallsUpdateListeners.contains(listener)) {
			activeCallsUpdateListeners.add(listener);
		}
	}

	public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
		Logger2.debug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + listener);
		activeCallsUpdateListeners.remove(listener);
	}

	@Override
	public AppNotificationManager getAppNotificationManager() {
		return notificationManager;
	}

	@Override
	public void setRejectOnNativeCallAnswered() {
		sipCallManager.disableAutoHold();
	}

	@Override
	public void setMediaListener(VideoViewsAspectRatioListener videoListener) {
		sipCallManager.setVideoListener(videoListener);
	}

	public Bitmap getCallNotificationDisplayImage(Call call) {
		return callCallbacks.getCallNotificationDisplayImage(call);
	}

	/**
	 * Needs the configuration's enabled state and a non-empty call-pull feature code from the VoIP
	 * layer.
	 */
	@Override
	public boolean isCallPullEnabled() {
		return getUCConfiguration().isEnabledState() && !TextUtils.isEmpty(getFacCallPull());
	}

	/**
	 * Requires the park feature in the configuration and both the park and retrieve feature codes
	 * to be non-empty.
	 */
	@Override
	public boolean isCallParkEnabled() {
		return getUCConfiguration().isCallParkEnabled() && !TextUtils.isEmpty(getFacCallPark()) && !TextUtils.isEmpty(getFacCallRetrieve());
	}

	@Nullable
	public String getFacCallPull() {
		return voipManager.getFacCallPull();
	}

	@Nullable
	public String getFacCallPark() {
		return voipManager.getFacCallPark();
	}

	@Nullable
	public String getFacCallRetrieve() {
		return voipManager.getFacCallRetrieve();
	}

	@Nullable
	public String getFacPNRetrieve() {
		return voipManager.getFacPNRetrieve();
	}

	/**
	 * Video can be added when it is available and the call is neither an outgoing UVS conference
	 * nor an outgoing call to the user's own room; UVS video being enabled lifts that restriction.
	 * Handover always blocks it, and test calls also need their configuration flag.
	 */
	public boolean canAddVideo() {
		String ownRoomPhoneNumber = getMyRoomInfoData().getAddress();

		Call call = getCurrentCall();
		if (call == null) {
			return false;
		}

		boolean isUvsConference = call.isOutgoing() && call.isConference() && isUvsAudioEnabled();
		boolean isConferenceToMyRoom = call.isOutgoing() && isPhoneNumberMatch(call.getOriginalDialedNumber(), ownRoomPhoneNumber);
		boolean callTypeSupportsVideo = isVideoAvailable() && ((!isUvsConference && !isConferenceToMyRoom) || isUvsVideoEnabled());

		if (call.isTestCall()) {
			return callTypeSupportsVideo && !isHandover && isTestCallsAddRemoveVideoEnabled;
		} else {
			return callTypeSupportsVideo && !isHandover;
		}
	}

	/**
	 * Compares digit-only forms with libphonenumber. When either side is not a number, it falls
	 * back to case-insensitive string equality. Only NSN_MATCH and EXACT_MATCH count as a match.
	 */
	private boolean isPhoneNumberMatch(String confUri, String myRoomNumber) {
		PhoneNumberUtil phoneNumberUtils = PhoneNumberUtil.getInstance();
		PhoneNumberUtil.MatchType phoneMatch = phoneNumberUtils.isNumberMatch(extractNumber(confUri), extractNumber(myRoomNumber));

		if (PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(phoneMatch)) {
			return confUri.equalsIgnoreCase(myRoomNumber);
		}
		else {
			return PhoneNumberUtil.MatchType.NSN_MATCH.equals(phoneMatch) || PhoneNumberUtil.MatchType.EXACT_MATCH.equals(phoneMatch);
		}
	}

	/**
	 * Keeps only plus signs and digit runs. Example: "+1 (202) 555-0100" becomes "+12025550100".
	 * If matching throws, the input is returned unchanged.
	 */
	private String extractNumber(String unFormattedNumber) {
		try {
			Pattern pattern = Pattern.compile("(\\+)|([0-9]+)");
			Matcher comparisonMatcher = pattern.matcher(unFormattedNumber);
			StringBuilder sb = new StringBuilder();
			while (comparisonMatcher.find()) {
				sb.append(comparisonMatcher.group());
			}
			return sb.toString();
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Error while extract bumber", e);
			return unFormattedNumber;
		}
	}

	public boolean isTestCall(String sipLine) {
		return sipCallManager.isUcConfiguredNumber(sipLine);
	}

	public PreferenceManager2 getPreferenceManager() {
		return preferenceManager;
	}

	public String getNameDisplayOrder() {
		return callCallbacks.getNameDisplayOrder();
	}

	public String getShortNameOrder() {
		return callCallbacks.getShortNameOrder();
	}

	public int getMessageCount() {
		return callCallbacks.getMessageCount();
	}

	public void storeRestoreInfo(String xmlConfig) {
		callCallbacks.storeRestoreInfo(xmlConfig, getCachedCallSettingsData());
	}

	@Override
	public boolean hasUCConfiguration() {
		return config != null;
	}

	/**
	 * Never returns null, so feature checks can call through without guarding. An empty
	 * ServiceSettings2 stands for no configuration.
	 */
	public ServiceSettings2 getUCConfiguration() {
		if (config != null) {
			return config;
		} else {
			return new ServiceSettings2();
		}
	}

	/**
	 * Uses the cache when present. Otherwise it fetches from XSI, which may throw ApiException.
	 */
	public CallSettingsData getLastCallSettingsData() throws ApiException {
		return callSettingsData != null ? callSettingsData : getCallSettingsData();
	}

	@Override
	public CallSettingsData getCachedCallSettingsData() {
		return callSettingsData;
	}

	/**
	 * Requires isConferenceEnabled, then the configured conference feature or an N-way licence. A
	 * three-way licence alone passes isConferenceEnabled but not this check.
	 */
	@Override
	public boolean canAddParticipants() {
		if (isConferenceEnabled()) {
			return getUCConfiguration().isConferenceAvailable() ||
					callSettingsData != null && callSettingsData.isNWayCallLicensed();
		}
		return false;
	}

	/**
	 * Needs the configuration flag, then either the configured conference feature or a three-way
	 * or N-way licence in the cached settings.
	 */
	public boolean isConferenceEnabled() {
		if (isConferenceEnabled) {
			return config != null && config.isConferenceAvailable() ||
					callSettingsData != null && (callSettingsData.isThreeWayCallLicensed() || callSettingsData.isNWayCallLicensed());
		}
		return false;
	}

	public boolean isTransferEnabled() {
		if (isTransferEnabled) {
			return callSettingsData != null && callSettingsData.isCallTransferLicensed();
		}
		return false;
	}

	/**
	 * A positive count with a voicemail center number shows a notification only when the count
	 * changed. Example: 3 then 3 posts once. A count of 0, or no center number, resets the count
	 * and removes the notification.
	 */
	public void notifyVoiceMailMessageCountChanged(int count) {
		if (count > 0 && !TextUtils.isEmpty(getUCConfiguration().getVoicemailCenterNumber())) {
			if (vmCount != count) {
				// number of VMs changed - forward to the user
				vmCount = count;
				notificationManager.showVoicemailNotification(vmCount);
			}
		} else {
			vmCount = 0;
			notificationManager.cancelVoicemailNotification();
		}
	}

	/**
	 * Fetches the call settings from the XSI backend and stores them
	 */
	@Override
	public CallSettingsData getCallSettingsData() throws ApiException {
		// If the fetch throws, the exception propagates before assignment, so the previous cache
		// stays and callCallbacks are not called.
		CallSettingsData fetchedSettings = callSettingsData = xsiRequestManager.fetchDeviceSettings();
		callCallbacks.storeCallSettings(fetchedSettings);
		return callSettingsData;
	}

	@Override
	public void onRecordingStateChanged() {
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	public void startCallRecording() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.startCallRecording(call.getId());
		}
	}

	public void stopCallRecording() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.stopCallRecording(call.getId());
		}
	}

	public void resumeCallRecording() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.resumeCallRecording(call.getId());
		}
	}

	public void pauseCallRecording() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.pauseCallRecording(call.getId());
		}
	}

	/**
	 * An empty XML clears the configuration, and a parse failure clears it after logging. The
	 * licence flags are always replaced. The feature flags below change only when a configuration
	 * was actually parsed.
	 */
	@Override
	public void updateConfiguration(String xmlConfig,
	                                boolean isVideoLicensed,
	                                boolean isUvsVideoLicensed,
	                                boolean isAudioLicensed,
	                                boolean isUvsAudioLicensed) {
		Logger2.debug(TAG, SUB_TAG + "updateConfiguration()");

		if (TextUtils.isEmpty(xmlConfig)) {
			config = null;
		} else {
			try {
				config = ConfigParser.parseConfig(xmlConfig);
			} catch (IOException e) {
				Logger2.errorWithCause(TAG, "config can't be parsed", e);
				config = null;
			}
		}

		this.isAudioLicensed = isAudioLicensed;
		this.isVideoLicensed = isVideoLicensed;
		this.isUvsVideoLicensed = isUvsVideoLicensed;
		this.isUvsAudioLicensed = isUvsAudioLicensed;

		if (hasUCConfiguration()) {
			isConferenceEnabled = config.isConferenceAvailable();
			isTransferEnabled = config.isTransferEnabled();
			isTestCallsAddRemoveVideoEnabled = config.isTestCallsAddRemoveVideoEnabled();
		}

	}

	/**
	 * Requires SIP to be enabled, SIP credentials and the audio licence.
	 */
	@Override
	public boolean isAudioEnabled() {
		ServiceSettings2 ucConfiguration = getUCConfiguration();
		return ucConfiguration != null
				&& ucConfiguration.isSipEnabled()
				&& ucConfiguration.hasSipCredentials()
				&& isAudioLicensed;
	}

	/**
	 * Unlike isVideoEnabled, a one-time VoIP account also qualifies. Both require the video
	 * licence, SIP credentials and at least one camera.
	 */
	public boolean isVideoAvailable() {
		ServiceSettings2 ucConfiguration = getUCConfiguration();
		return isVideoLicensed
				&& ucConfiguration != null
				&& (ucConfiguration.isAccountEnabled() || ucConfiguration.isOneTimeVoipEnabled())
				&& ucConfiguration.hasSipCredentials()
				&& Camera.getNumberOfCameras() > 0;
	}

	@Override
	public boolean isVideoEnabled() {
		ServiceSettings2 ucConfiguration = getUCConfiguration();
		return isVideoLicensed
				&& ucConfiguration != null
				&& ucConfiguration.isAccountEnabled()
				&& ucConfiguration.hasSipCredentials()
				&& Camera.getNumberOfCameras() > 0;
	}

	@Override
	public boolean hasNetworkConnectivity() {
		return getSipConnectionManager().hasNetwork();
	}

	public boolean arePNConnected() {
		return getUCConfiguration().isPnEnabled() && sipConnectionManager.isPushNotificationEnabled();
	}

	public boolean canCallEmergencyNumbers() {
		return phoneCallStateHandler.canCallEmergencyNumbers();
	}

	@Override
	public boolean isNativeCallInProgress() {
		return phoneCallStateHandler.isPhoneCallInProgress();
	}

	@Override
	public void addNativeCallListener(TelephonyStateListener listener) {
		phoneCallStateHandler.addListener(listener);
	}

	public void removePhoneStateListener(TelephonyStateListener listener) {
		phoneCallStateHandler.removeListener(listener);
	}

	/**
	 * Always true off mobile networks. On mobile, it is false for "always-off", and for
	 * "user-control" when the user has turned VoIP over cellular off.
	 */
	public boolean isVoipOnCellularAndEnabledOrOnWiFI() {
		ServiceSettings2 ucConfiguration = getUCConfiguration();
		boolean userDisabledVoipOnCellular = "user-control".equals(ucConfiguration.getVoipOverCellularState())
									&& !DualPersonaHelper.isVoipOverCellularEnabled();
		boolean alwaysOff = "always-off".equals(ucConfiguration.getVoipOverCellularState());
		return !sipConnectionManager.isOnMobileNetwork() || !alwaysOff && !userDisabledVoipOnCellular;
	}

	/**
	 * Replaces any pending check, so only the most recent lifecycle change triggers the delayed
	 * proximity evaluation.
	 */
	private void notifyApplicationOnBackground() {
		cancelProximityThread();
		proximityThread = new ProximityThread();
		proximityThread.start();
	}

	/**
	 * Only RESUMED counts as visible. A process that is started but not resumed still counts as
	 * not visible.
	 */
	private boolean isAppVisible(){
		Lifecycle.State mAppState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
		Logger2.debug(TAG, "app is in state: " + mAppState);
		return mAppState == Lifecycle.State.RESUMED;
	}

	/**
	 * Waits one second, letting the lifecycle state settle, then re-runs handleProximity unless it
	 * was cancelled in the meantime.
	 */
	private class ProximityThread extends Thread {
		private boolean isCanceled = false;

		public void cancel() {
			isCanceled = true;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}

			if (!isCanceled) {
				handleProximity();
			}
		}
	}

	/**
	 * On a new thread. Voicemail is fetched over XSI only when it is enabled and push
	 * notifications are on or SIP audio is off, and only if the cached settings hold a
	 * voice-messaging licence.
	 */
	public void checkVoiceMail() {
		new Thread() {
			@Override
			public void run() {

				if ((getUCConfiguration().isPnEnabled() || !isAudioEnabled()) && getUCConfiguration().isVoicemailEnabled()) {
					if (callSettingsData != null && callSettingsData.isVoiceMessagingLicensed()) {
						try {
							HashMap<String, String> value = getXsiRequestManager().fetchVoiceMessagingInfo();
							MwiNotification mwiNotification = new MwiNotification();
							mwiNotification.parseData(value);
							notifyVoiceMailMessageCountChanged(mwiNotification.getNewVoicemailCount());
						} catch (ApiException e) {
							Logger2.errorWithCause(TAG, "Error while fetching VMs via XSI", e);
						}
					}
				}
			}
		}.start();
	}

	public void notifyNoCall() {
		callCallbacks.notifyNoCall();
	}

	public void notifyInCall() {
		callCallbacks.notifyInCall();
	}

	/**
	 * Shows the notification on the calling thread and passes the push content to the callbacks on
	 * a new thread.
	 */
	public void notifyRingSplash(@NonNull final RingSplashNotification ringSplashPushNotification) {
		notificationManager.showRingSplashNotification();
		new Thread() {
			@Override
			public void run() {
				callCallbacks.notifyRingSplash(ringSplashPushNotification);
			}
		}.start();
	}

    public String getApplicationName() {
		return callCallbacks.getApplicationName();
	}

	public void onNewCallPushNotification() {
		callCallbacks.onNewCallPushNotification();
	}

	public void onPNForceLogout() {
		callCallbacks.onPNForceLogout();
	}

	/**
	 * Runs when a call ended and others remain. A current call in state 4 is turned into an
	 * incoming call and sent back through onNewIncomingCall, which re-arms the answer timeout.
	 * Otherwise a finished talk-first transfer leg turns the call back into a normal call, and
	 * audio, clock and notification are restored.
	 */
	private void handleCallTerminated(int callId) {
		Call call = getCurrentCall();
		if (call == null) {
			dismissBlockingSpinner();
			return;
		}

		if (call.getState() == 4) {
			call.updateIncoming();
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
				listener.onWaitingCallTerminated();
			}
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
			updateCurrentCallInfo(call);
			onNewIncomingCall(call);
		} else {
			// Only when the ended call's id equals the current call's talk-first transfer id is
			// the current call turned back into a normal call.
			if (call.isTransferTalkFirst() && call.getTransferTalkFirstId() == callId){
				call.transformToNormalCall();
			}
			tuneDesiredAudio();
			updateCurrentCallInfo(call);
			if (endCallListener != null) {
				endCallListener.onCallEnded();
			}
			notificationManager.updateCallNotification(call);
		}
	}

	/**
	 * A busy rejection plays the busy tone before teardown. Dialogs and the spinner are then
	 * closed, listeners told, notifications cancelled and the host told there is no call. Audio,
	 * vibration and wake locks are released last.
	 */
	private void handleLastCallTerminated(boolean isRejected) {
		Logger2.debug(TAG, SUB_TAG + "handleLastCallTerminated() " + "isRejected =" + isRejected);
		cancelCallTimer();
		if (isRejected){
			if (callTonePlayer == null) {
				callTonePlayer = new CallTonePlayer(ctx);
			}
			callTonePlayer.playBusyTone();
		}
		dismissTransferDialog();
		dismissBlockingSpinner();
		if (endCallListener != null) {
			endCallListener.onCallEnded();
		}

		getAppNotificationManager().cancelCallNotifications();
		notifyNoCall();
		releaseResources();
	}

	/**
	 * Disabling logs turns off every logging switch before Logger2 is set up. If the package info
	 * cannot be read, versionName stays empty and Logger2.init is skipped, but native logging is
	 * still initialised.
	 */
	private void handleLogging(@Nullable String uiAppName) {
		if (callCallbacks.areLogsDisabled()) {
			DualPersonaHelper.setLoggingEnabled(false);
			DualPersonaHelper.setWritingEnabled(false);
			DualPersonaHelper.setNativeLoggingEnabled(false);
			DualPersonaHelper.setVerboseLogging(false);
		}

		String versionName = "";
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName + " ("
					+ ctx.getString(MiscResourceIds.buildNumber) + ")";

			// With no name passed in, the application label is used.
			if (uiAppName == null) {
				uiAppName = ctx.getString(ctx.getApplicationInfo().labelRes);
			}

			Logger2.init(uiAppName, versionName, VoIPFactory.getVersion(),
					ctx.getExternalFilesDir(null));
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		initNativeLogging();

		if (DualPersonaHelper.isLoggingEnabled()) {
			setLoggingInfo(true, DualPersonaHelper.isWritingEnabled(), versionName);
		} else {
			setLoggingInfo(false, false, "");
		}
	}

	private void initNativeLogging() {
		Logger.initLogging();
		BacktraceCore.Init();
	}

	/**
	 * Also marks the fragment hidden, so a later proximity check does not turn the screen off for
	 * a call that has ended.
	 */
	private void releaseResources() {
		isFragmentVisible = false;
		audioController.release();
		vibration.cancelVibrate();
		wakeLockManager.releaseWakeLocks();
	}

	/**
	 * Places a consultation call to the chosen number, linked to the current call's id and using
	 * the current call's video state, on its own thread. The UI is refreshed right after the
	 * thread starts.
	 */
	private void startTransferTalkFirstOnBackground(final String uri) {
		Logger2.debug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");

		final Call call = getCurrentCall();
		if (call == null) {
			dismissBlockingSpinner();
			return;
		}
		
		new Thread() {
			@Override
			public void run() {
				String sipUri = SipUtils.toSipUri(uri);
				sipCallManager.startOutgoingCallWithTransfer(call.isVideo(), sipUri, 
						call.getId(),
						false, null, false,
						uri);
			}
		}.start();
		if (fragmentListener != null) {
			fragmentListener.updateUI();
		}
	}

	/**
	 * Only the SIP call type places a new voice call, and only when no background call exists. The
	 * handset is selected first. Every path resets the request state.
	 */
	@Override
	public void onNumberChosenNewVoiceCall(final Activity activity, final String number){
		if (mode.getCallType() == 2) {
			if (!hasBackgroundCalls()) {
				switchSpeakerphone(false);
				new CallHelper(activity).makeVoiceCall(number);
			}
		} else {
			mode.getCallType();
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenNewVideoCall(final Activity activity, final String number){
		if (mode.getCallType() == 2) {
			if (!hasBackgroundCalls()) {
				new CallHelper(activity).makeVideoCall(number);
			}
		} else if (mode.getCallType() == 1) {
			Logger2.debug(TAG, "New Video Call is not supported for XSI call");
		}
		mode.resetModeChooser();
	}

	/**
	 * SIP transfers use the raw choice. XSI transfers get the user part with separators stripped.
	 */
	@Override
	public void onNumberChosenTransferDirect(Activity activity, String choosenNumber){
		if (mode.getCallType() == 2) {
			startDirectTransfer(activity, choosenNumber);
		} else if (mode.getCallType() == 1) {
			String extractedNumberForXsiCall = PhoneNumberUtils.stripSeparators(SipUtils.getUserPart(choosenNumber));
			getXsiCallManager().startDirectTransfer(activity, extractedNumberForXsiCall);
		}
		mode.resetModeChooser();
	}

	/**
	 * Call type 2 adds a SIP conference participant, and call type 1 places an XSI call to the
	 * number.
	 */
	@Override
	public void onNumberChosenConference(Activity activity, String choosenNumber) {
		if (mode.getCallType() == 2) {
			startAddParticipantOnBackground(activity, choosenNumber);
		} else if (mode.getCallType() == 1) {
			makeXsiCall(activity, choosenNumber);
		}
		mode.resetModeChooser();
	}

	public void startDirectTransfer(Activity activity, final String number) {
		showBlockingSpinner(activity, MiscResourceIds.transferring);
		new Thread() {
			@Override
			public void run() {
				String sipUri = SipUtils.toSipUri(number);
				Logger2.debug(TAG, SUB_TAG + "startDirectTransfer() to " + sipUri);
				sipCallManager.transferToUri(sipUri);
			}
		}.start();
	}

	/**
	 * With a background call, only a direct transfer is offered, and no dialog opens when direct
	 * transfer is disabled. Otherwise each enabled transfer type gets an item.
	 */
	private void showTransferTypeDialog(final Activity activity, final String calledNumber, String calledName, boolean hasBackgroundCall){
		ArrayList<CallMenuItem> items = new ArrayList<CallMenuItem>();
		final ServiceSettings2 config = getUCConfiguration();
		boolean isTransferTalkFirstEnabled = config.isTalkOrFullTransferEnabled();
		boolean isTransferDirectEnabled = config.isBlindOrFullTransferEnabled();
		String unattendedDirect = null;
		String attendedDirect = null;

		// If the string cannot take the called name as an argument, the plain label is used.
		try {
			unattendedDirect = activity.getString(MiscResourceIds.transferDirect, calledName);
		} catch (Exception e) {
			unattendedDirect = activity.getString(MiscResourceIds.transferDirect);
		}

		try {
			attendedDirect = activity.getString(MiscResourceIds.transferTalkFirst, calledName);
		} catch (Exception e) {
			attendedDirect = activity.getString(MiscResourceIds.transferTalkFirst);
		}

		if (hasBackgroundCall) {
			if (isTransferDirectEnabled) {
				items.add(new CallMenuItem(unattendedDirect, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			} else {
				return;
			}
		} else {
			if (isTransferTalkFirstEnabled) {
				items.add(new CallMenuItem(attendedDirect, CALLOPTION_ITEM_TRANSFER_ATTENDED));
			}
			if (isTransferDirectEnabled) {
				items.add(new CallMenuItem(unattendedDirect, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}
		}

		final CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, ColorRes2.dividerDrawable));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, ColorRes2.listCacheColor));
		listView.setAdapter(adapter);

		CallDialog.Builder builder = new CallDialog.Builder(activity);
		builder.setTitle(MiscResourceIds.transferTitle).setView(listView).setCancelable(true).setCanceledOnTouchOutside(true);

		// Kept in a field so that termination and item clicks can close it through
		// dismissTransferDialog.
		transferDialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissTransferDialog();
				CallMenuItem menuItem = adapter.getItem(position);
				switch (menuItem.getCallOption()) {
					case CALLOPTION_ITEM_TRANSFER_ATTENDED:
						onNumberChosenTransferTalkFirst(activity, calledNumber);
						break;
					case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
						onNumberChosenTransferDirect(activity, calledNumber);
						break;
					default:
						break;
				}
			}
		});

		transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissTransferDialog();
			}
		});

		showDialogWithProximityChange(transferDialog);
	}

	/**
	 * Offers voice, plus video when video is licensed. A pick or a cancel first marks the fragment
	 * visible again, then runs the matching new-call handler.
	 */
	private void showNewCallDialog(final Activity activity, final String calledNumber){
		ArrayList<CallMenuItem> items = new ArrayList<CallMenuItem>();
		items.add(new CallMenuItem(activity.getString(MiscResourceIds.voiceCall), 1000));
		if (isVideoLicensed) {
			items.add(new CallMenuItem(activity.getString(MiscResourceIds.videoCall), 1012, true));
		}

		final CallMenuAdapter adapter = new CallMenuAdapter(activity, items);
		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, ColorRes2.dividerDrawable));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, ColorRes2.listCacheColor));
		listView.setAdapter(adapter);

		CallDialog.Builder builder = new CallDialog.Builder(activity);
		builder.setView(listView).setCancelable(true).setCanceledOnTouchOutside(true);

		final CallDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissDialogWithProximityChange(dialog);
				CallMenuItem menuItem = adapter.getItem(position);
				switch (menuItem.getCallOption()) {
					case 1000:
						onNumberChosenNewVoiceCall(activity, calledNumber);
						break;
					case 1012:
						onNumberChosenNewVideoCall(activity, calledNumber);
						break;
					default:
						break;
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialogWithProximityChange(dialog);
			}
		});

		showDialogWithProximityChange(dialog);
	}

	/**
	 * Goes through the proximity-aware dismiss, so the fragment counts as visible again.
	 */
	private void dismissTransferDialog(){
		if (transferDialog != null) {
			dismissDialogWithProximityChange(transferDialog);
			transferDialog = null;
		}
	}

	@Override
	public void onNumberChosenTransferTalkFirst(Activity activity, String choosenNumber) {
		if (mode.getCallType() == 2) {
			startTransferTalkFirstOnBackground(choosenNumber);
		} else if (mode.getCallType() == 1) {
			makeXsiCall(activity, choosenNumber);
		}
		mode.resetModeChooser();
	}

	/**
	 * An empty number only shows a toast and keeps the request state. Request type 1 asks voice or
	 * video when video is licensed, type 2 picks a transfer flavour, and type 3 adds to or starts
	 * a conference.
	 */
	@Override
	public void onNumberChosen(Activity activity, final String choosenNumber, String name){
		if (TextUtils.isEmpty(choosenNumber)) {
			Toaster.show(activity, activity.getString(MiscResourceIds.emptyNumber));
			return;
		}

		switch (mode.getRequestType()) {
		case 1:
			if (isVideoLicensed) {
				showNewCallDialog(activity, choosenNumber);
			}
			 else {
				onNumberChosenNewVoiceCall(activity, choosenNumber);
			}
			break;
		case 2:
			// determine previous call type
			boolean hasBackgroundCall = false;
			if (mode.getCallType() == 2) {
				hasBackgroundCall = hasBackgroundCalls();
			} else if (mode.getCallType() == 1) {
				hasBackgroundCall = getXsiCallManager().hasBackgroundCall();
			}

			final ServiceSettings2 config = getUCConfiguration();
			boolean isTransferTalkFirstEnabled = config.isTalkOrFullTransferEnabled();
			boolean isTransferDirectEnabled = config.isBlindOrFullTransferEnabled();

			// Example: both transfer types enabled and no background call gives the chooser
			// dialog. With a background call and direct transfer enabled, it transfers directly.
			// With only talk-first enabled and no background call, it starts a talk-first
			// transfer.
			if (hasBackgroundCall && isTransferDirectEnabled || isTransferDirectEnabled && !isTransferTalkFirstEnabled) {
				onNumberChosenTransferDirect(activity, choosenNumber);
			} else if (!isTransferDirectEnabled && isTransferTalkFirstEnabled) {
				if (!hasBackgroundCall) {
					onNumberChosenTransferTalkFirst(activity, choosenNumber);
				} else {
					Logger2.debug(TAG, "should not be here");
				}
			} else {
				showTransferTypeDialog(activity, choosenNumber, name, hasBackgroundCall);
			}
			break;
		case 3:
			onNumberChosenConference(activity, choosenNumber);
			break;
		default:
			break;
		}

	}

	/**
	 * Outgoing options 0, 1 and 2 use XSI call control when it is enabled, either a new call
	 * (extended control) or a callback call. Without call control, they place a normal voice call.
	 * Any other option asks the user.
	 */
	private void makeXsiCall(Activity activity, String choosenNumber) {
		String extractedNumber = PhoneNumberUtils.stripSeparators(SipUtils.getUserPart(choosenNumber));

		int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
		if (outgoingCallOption == 0
				|| outgoingCallOption == 1
				|| outgoingCallOption == 2) {
			if (getXsiCallManager().isCallControlEnabled()) {
				if (config.isExtendedCallControlEnabled()) {
					Logger2.debug(TAG, "makeXsiCall through startNewCall");
					getXsiCallManager().startNewCall(activity, extractedNumber);
				} else {
					Logger2.debug(TAG, "makeXsiCall through makeCallbackCall");
					new CallHelper(activity).makeCallbackCall(extractedNumber);
				}
			} else {
				Logger2.debug(TAG, "makeXsiCall through default dialing option");
				new CallHelper(activity).makeVoiceCall(choosenNumber);
			}
		} else {
			Logger2.debug(TAG, "makeXsiCall through ask");
			new CallHelper(activity).makeVoiceCallAsk(choosenNumber);
		}
	}

	/**
	 * Marks the fragment visible before dismissing, so proximity blanking can resume once the
	 * dialog has gone.
	 */
	public void dismissDialogWithProximityChange(DialogInterface dialog){
		handleProximityFragmentVisibilityChange(true);
		dialog.dismiss();
	}

	/**
	 * Marks the fragment hidden first, so the proximity sensor cannot turn the screen off while
	 * the user reads the dialog.
	 */
	public void showDialogWithProximityChange(Dialog dialog){
		handleProximityFragmentVisibilityChange(false);
		dialog.show();
	}

	/**
	 * Double-checked creation on the volatile field, locking on the class object, the same lock
	 * clearXsiManager uses.
	 */
	public XsiManager getXsiManager() throws Exception {
		if (xsiManager == null) {
			synchronized (CallController.class) {
				if (xsiManager == null) {
					xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
				}
			}
		}
		return xsiManager;
	}

	public CallIntentHelper getCallIntentHelper() {
		return callIntentHelper;
	}

	/**
	 * Returns true when the key press was used to silence a ringing call, telling the caller to
	 * consume the event.
	 */
	public boolean handleVolumeUpDownButtons() {
		if (sipCallManager.hasRingingCall()) {
			stopRingtone();
			vibration.cancelVibrate();
			return true;
		}
		return false;
	}

	/**
	 * Tablets in full-screen mode behave like phones for proximity.
	 */
	private boolean isTabletSpecific() {
		return isTablet && !isFullScreenMode;
	}

	@Override
	public boolean isTablet() {
		return isTablet;
	}

	/**
	 * Example: rotation 0 with a landscape configuration, or rotation 90 with a portrait one,
	 * means the device's natural orientation is landscape.
	 */
	public boolean isDefaultOrientationLandscape() {
		Configuration config = ctx.getResources().getConfiguration();
		int rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
				((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public XsiCallManager getXsiCallManager() {
		return xsiCallManager;
	}

	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager.hasTransferPending();
	}

	public void onPNRegisterFailed() {
		if(sipConnectionManager != null) {
			sipConnectionManager.notifyCallUnavailable();
		}
	}

	public void onPNRegisterSuccesfull() {
		sipConnectionManager.notifyCallAvailable();
	}

	public boolean isOneTimeVoipReady() {
		return getUCConfiguration().isOneTimeVoipEnabled() && voipManager.isOneTimeVoipReady();
	}

	@Override
	public boolean isSipConnected() {
		return isAudioEnabled() && voipManager.isSipConnected();
	}

	/**
	 * Replaces the XSI client and rebuilds XsiCallManager under a lock on its class, clearing the
	 * old manager's call state first.
	 */
	@Override
	public void recreateXsiManagers(@NonNull XsiClient xsiClient) {
		xsiRequestManager = xsiClient;
		synchronized (XsiCallManager.class) {
			if (xsiCallManager != null) {
				xsiCallManager.clearXsiCallLogic();
			}
			xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
		}
	}

	/**
	 * Bluetooth headset events for one call. A short press answers through the listeners when a
	 * call is incoming and ends the current call otherwise. A long press declines an incoming call
	 * and toggles hold otherwise. Errors are logged, not thrown.
	 */
	private class BluetoothUiListener implements BluetoothEventListener {
		@Override
		public void onBluetoothCallButtonPressed() {
			try {
				if (incomingCall != null) {
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
						listener.onAnswerCallViaBluetooth();
					}
				} else {
					endCall();
				}
			}
			catch (Exception e) {
				Logger2.errorWithCause(TAG, SUB_TAG + "BT", e);
			}
		}

		@Override
		public void onBluetoothCallButtonLongPressed() {
			try {
				if (incomingCall != null) {
					for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners){
						listener.onDeclineCallViaBluetooth();
					}
				} else {
					toggleHold();
				}
			} catch (Exception e) {
				Logger2.errorWithCause(TAG, SUB_TAG + "BT", e);
			}
		}

		/**
		 * Makes Bluetooth the current call's preferred route, so tuneDesiredAudio keeps audio on
		 * the headset.
		 */
		@Override
		public void onBluetoothHeadsetConnected() {
			Call currentCall = getCurrentCall();
			if (currentCall != null) {
				currentCall.setBTDesired();
			}
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
		}

		@Override
		public void onBluetoothHeadsetDisconnected() {
			// Video calls and handset-disabled models fall back to the speaker unless a wired
			// headset is plugged in.
			Call currentCall = getCurrentCall();
			if (currentCall != null && 
					(currentCall.isVideo() || audioController.isHandsetDisabledModel()) &&
					!audioManager.isWiredHeadsetOn()){
				switchSpeakerphone(true);
			}
			if (fragmentListener != null) {
				fragmentListener.updateUI();
			}
		}

	    @Override
	    public void onAudioStateChanged(int state) {
	        if (fragmentListener != null) {
		        fragmentListener.updateUI();
	        }
	    }
    }

	@Override
	public int getVMCount(){
		return vmCount;
	}

	/**
	 * Logcat and the native log adapter are switched together. The crash handler gets the log
	 * directory only when logs go to a file, and an empty path otherwise.
	 */
	@Override
	public void setLoggingInfo(boolean isLoggingEnabled, boolean writeToFile, String applicationVersion) {
		if (isLoggingEnabled) {
			Logger2.enableLogcat();
			Logger.addAdapter(nativeLogger);
		} else {
			Logger.removeAdapter(nativeLogger);
			Logger2.disableLogcat();
		}

		if (writeToFile){
			Logger2.enableFileLog();
        } else {
			Logger2.disableFileLog();
		}

		NativeCrashHandler.configure(isLoggingEnabled,
				writeToFile,
                writeToFile ? Logger2.getLogDirectory().getAbsolutePath() : "",
                applicationVersion,
				getContext().getApplicationInfo().nativeLibraryDir);
    }

	public void setVOIPOverCellularState(boolean voipOverCellularStateEnabled) {
		voipManager.setVOIPOverCellularState(voipOverCellularStateEnabled);
	}

	/**
	 * Applies the configuration with every licence flag true, then needs camera and microphone
	 * permissions and an active SIP setup. A connected SIP stack starts the video call at once;
	 * otherwise the call waits for SIP login.
	 */
	@Override
	public void startVoIPCall(final String configXml, final String sipUri, final String token, final boolean muteVideo) {
		updateConfiguration(configXml, true, true, true, true);
		if (!PermissionChecker.hasVideoPermissions()) {
			String permissions = ctx.getString(MiscResourceIds.microphonePermissionName) + ", "
					+ ctx.getString(MiscResourceIds.cameraPermissionName);
			Context context = ctx;
			Toaster.show(context, String.format(context.getString(MiscResourceIds.permissionsRequiredFormat), permissions));
			return;
		}
		if (!isSipActive()) {
			Context context = ctx;
			Toaster.show(context, context.getString(MiscResourceIds.voipUnavailable));
			return;
		}
		if (isSipConnected()) {
			new Thread("VoIPLiveMeetingCallThread") {
				@Override
				public void run() {
					voipManager.setLMAuthToken(token);
					voipManager.setInitialMuteVideo(muteVideo);
					getSipCallManager().startOutgoingCall(true, sipUri, false, new ArrayList<>(), false, sipUri);
				}
			}.start();
		} else {
			// The listener is registered before handleRedirectUrl starts the login, so the
			// completion cannot be missed. It removes itself on the first login completion and
			// still re-checks the connection before placing the call.
			sipConnectionManager.addListener(new ConnectionListener() {
				@Override
				public void onSipLoginCompleted() {
					sipConnectionManager.removeListener(this);
					voipManager.setLMAuthToken(token);
					voipManager.setInitialMuteVideo(muteVideo);
					if (isSipConnected()) {
						new Thread("VoIPLiveMeetingCallThread") {
							@Override
							public void run() {
								getSipCallManager().startOutgoingCall(true, sipUri, false, new ArrayList<>(), false, sipUri);
							}
						}.start();
					} else {
						Toaster.show(ctx, ctx.getString(MiscResourceIds.voipConnectionFailed));
					}
				}

				@Override
				public void onCallFunctionalityAvailable() {
				}

				@Override
				public void onCallFunctionalityUnavailable() {
				}

				@Override
				public void onSipLogoutCompleted() {
				}

				@Override
				public void onSipQuickLoginCompleted() {
				}
			});
			sipConnectionManager.handleRedirectUrl(configXml);
		}
	}

	public boolean toShowNumberOnLogin() {
		return callCallbacks.toShowNumberOnLogin();
	}

	/**
	 * Returns an empty string instead of null while no XSI client is set. The password, actions
	 * path and domain getters below behave the same way.
	 */
	public String getCurrentUsername() {
		if (xsiRequestManager != null) {
			return xsiRequestManager.getUserId();
		} else {
			return "";
		}
	}

	public boolean hasXSIRequestManager() {
		return xsiRequestManager != null;
	}

	public String getCurrentPassword() {
		if (xsiRequestManager != null) {
			return xsiRequestManager.getPassword();
		} else {
			return "";
		}
	}

	public String getCurrentActionsPath() {
		if (xsiRequestManager != null) {
			return xsiRequestManager.getActionsPath();
		} else {
			return "";
		}
	}

	public String getCurrentDomain() {
		if (xsiRequestManager != null) {
			return xsiRequestManager.getDomain();
		} else {
			return "";
		}
	}

	/**
	 * -1 when no XSI client is set.
	 */
	public int getTokenType() {
		return xsiRequestManager != null ? xsiRequestManager.getTokenType() : -1;
	}

	public VoIPManager getVoipManager() {
		return voipManager;
	}

	public boolean isMobileLinkMode() {
		return callCallbacks.isMobileLinkMode();
	}

	public XsiClient getXsiRequestManager() {
		return xsiRequestManager;
	}

	public Context getContext() {
		return ctx;
	}

	public boolean isVideoRemoteViewZoomEnabled() {
		return getUCConfiguration().isAccountEnabled();
	}

	private void refreshChatInfoForCall(Call call) {
		callCallbacks.refreshChatInfoForCall(call);
	}

	public String getCallPushToken() {
		return callCallbacks.getCallPushToken();
	}

	public void displayRoomImage(Call roomCall, ImageView displayContactHeaderAvatarImage) {
		callCallbacks.displayRoomImage(roomCall, displayContactHeaderAvatarImage);
	}

	public void displayImage(String name,
							 final String number,
							 String[] alternateNumbers,
							 ImageView avatarImageView) {
		callCallbacks.displayImage(
				name,
				number,
				alternateNumbers,
				avatarImageView);
	}

	public void displayDefaultImage(ImageView imageView) {
		callCallbacks.displayDefaultImage(imageView);
	}

	public boolean isOldLoginProcedure() {
		return callCallbacks.isOldLoginProcedure();
	}

	public boolean areAllHTTPCertificatesAllowed() {
		return callCallbacks.areAllHTTPCertificatesAllowed();
	}

	public ConferenceUri getConferenceData(String cleanNumber, String conferenceId, String pin) {
		return callCallbacks.getConferenceData(cleanNumber, conferenceId, pin);
	}
	
	private ConferenceUri getMyRoomInfoData() {
		return callCallbacks.getMyRoomInfoData();
	}

	public boolean isCallHandoverInProgress() {
		return isHandoverInProgress;
	}
	
	public boolean isInitCompleted() {
		return isInitCompleted;
	}
}
