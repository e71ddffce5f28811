/*
 * Tracks the server-side calls that exist while a native cellular call is in progress, and sends
 * hold, resume, swap, transfer, conference, accept, decline and end requests for them through
 * XsiManager. Phone-state changes drive the lifecycle: ringing or off-hook runs initXsiCallLogic,
 * which may fetch calls and open the event channel, and idle runs releaseXsiCallLogic, which drops
 * every tracked call. Pushed events and every request callback except the logout one are queued on
 * a single-thread executor, so the changes they make to xsiCallsMap, currentCall and
 * backgroundCall run one at a time, in arrival order. A conference is stored in the same map under
 * a fixed key and can itself be the current or background call. Results reach the UI through
 * listener callbacks, a one-second call timer and a notification refresh.
 */
package com.belrito.android.common.calls.xsi;

import app.config.parser.ServiceSettings2;
import app.log.Logger2;
import app.log.Toaster;
import app.ui.res.MiscResourceIds;
import app.util.UserAgentUtils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager for XSI call events and management of current/background calls
 *
 */
public class XsiCallManager implements IXsiEventCallback {
	private static final String TAG = Logger2.ccTagFor(XsiCallManager.class);
	/**
	 * Prefix added to every debug message logged by this class, so its lines can be picked out of
	 * the shared tag.
	 */
	private static final String SUB_TAG = "[xsi-call-manager] ";

	/**
	 * Stays null when no CallController existed at construction or creation threw, and is set to
	 * null by clearXsiManager; nearly every request method returns early when it is null.
	 */
	private XsiManager xsiManager;
	/**
	 * Used only to build toasts and look up their message strings.
	 */
	private Context ctx;
	/**
	 * Told when tracked calls are gone, through onCallEnded(); its setter, remover and notifier
	 * are all synchronized on this instance.
	 */
	private EndCallListener endCallListener;
	/**
	 * Told about existing calls by initXsiCallLogic, or once by onActiveXsiCall, which then clears
	 * it.
	 */
	private TriggerXsiCallControlUiListener triggerUiListener;
	/**
	 * Receives hold-state, timer, waiting-call and refresh callbacks; most callers copy it to a
	 * local first, so a concurrent removeUIListener cannot null it between the check and the call.
	 */
	private XsiCallEventsListener uiListener;
	
	/**
	 * Keyed by call id, plus one entry under XSI_CONFERENCE for the conference; when it becomes
	 * empty, onCallEnded(String) and handleSubscriptionEvent run a full release.
	 */
	private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();
	/**
	 * The call the UI treats as active; it may be an XsiConference, and updates replace the
	 * instance rather than change it in place.
	 */
	private XsiCall currentCall;
	/**
	 * At most one second call; an incoming call that arrives while this is set is declined on the
	 * server.
	 */
	private XsiCall backgroundCall;
	/**
	 * One core and one maximum thread with an unbounded queue: queued tasks run strictly one after
	 * another in submission order, which is what keeps the call fields consistent between
	 * callbacks.
	 */
	private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Registered with the phone-state handler in the constructor and removed again in
	 * clearXsiCallLogic.
	 */
	private XsiPhoneStateListener xsiPhoneStateListener;
	/**
	 * Makes each run of onCallEnded(String) exclusive, so a removal and its follow-up slot changes
	 * finish before another removal starts.
	 */
	private ReentrantLock endCallLock = new ReentrantLock();
	
	/**
	 * cancelCallTimer cancels and nulls this; a cancelled java.util.Timer cannot schedule again,
	 * so initCallTimer builds a new one when it is null.
	 */
	private Timer callTimer = new Timer();
	/**
	 * Ticks once per second while a call is shown; it is null whenever no timer is running.
	 */
	private CallTimerTask callTimerTask;
	/**
	 * Forwards each formatted duration to the UI listener, and drops it when no listener is
	 * attached.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {
		@Override
		public void onTimeChanged(final String callDuration) {
			if (uiListener!=null) {
				uiListener.onTimeChanged(callDuration);
			}
		}
	};
	
	
	/**
	 * Maps telephony states onto this manager: idle tears all call state down, while off-hook and
	 * ringing both try to start call control; any other value is ignored.
	 */
	private class XsiPhoneStateListener implements TelephonyStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				releaseXsiCallLogic();
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				initXsiCallLogic();
				break;

			default:
				break;
			}
		}
	}
	
	private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
	private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
	
	/**
	 * Names of pushed events; onEventReceived compares them case-insensitively and ignores any
	 * name not listed here.
	 */
	private static final String XSI_CALL_RECEIVED_EVENT="xsi:CallReceivedEvent";
	private static final String XSI_CALL_ANSWERED_EVENT="xsi:CallAnsweredEvent";
	private static final String XSI_CALL_HELD_EVENT="xsi:CallHeldEvent";
	private static final String XSI_CALL_ORIGINATED_EVENT="xsi:CallOriginatedEvent";
	private static final String XSI_CALL_REDIRECTED_EVENT="xsi:CallRedirectedEvent";
	private static final String XSI_CALL_RELEASED_EVENT="xsi:CallReleasedEvent";
	private static final String XSI_CALL_RETRIEVED_EVENT="xsi:CallRetrievedEvent";
	private static final String XSI_CALL_SUBSCRIPTION_EVENT="xsi:CallSubscriptionEvent";
	private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT="xsi:CallSubscriptionResyncEvent";
	private static final String XSI_CALL_TRANSFERRED_EVENT="xsi:CallTransferredEvent";
	private static final String XSI_CONFERENCE_STARTED_EVENT="xsi:ConferenceStartedEvent";
	private static final String XSI_CONFERENCE_HELD_EVENT="xsi:ConferenceHeldEvent";
	private static final String XSI_CONFERENCE_RETRIEVED_EVENT="xsi:ConferenceRetrievedEvent";
	private static final String XSI_CONFERENCE_UPDATED_EVENT="xsi:ConferenceUpdatedEvent";
	private static final String XSI_CONFERENCE_RELEASED_EVENT="xsi:ConferenceReleasedEvent";
	
	/**
	 * Server error codes read from "ErrorInfo/errorCode" in failed responses and mapped to
	 * handling or messages.
	 */
	private static final int CALL_NOT_FOUND = 101002;
	private static final int NO_CONFERENCE_PRESENT = 110640;
	private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
	private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
	private static final int EMERGENCY_CALL_PRESENT = 110581;
	/**
	 * Holds the same value as CALL_NOT_FOUND, so both names match one and the same server code.
	 */
	private static final int NO_CALL_PRESENT = 101002;
	private static final int ENDPOINT_STATE_FOR_CALL_NOT_VALID = 100021;
	private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
	private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
	
	// dummy conference key
	private static final String XSI_CONFERENCE = "XSI_CONFERENCE";

	/**
	 * Result of checking whether an event's endpoint belongs to this device; endPointNumber stays
	 * null when the match came from an existing controlled call, and extractCallDetails then
	 * grants call control outright.
	 */
	private static class Endpoint {
		boolean endpointMatch = false;
		String endPointNumber = null;
	}

	/**
	 * The XsiManager is built only when the CallController singleton exists; any exception while
	 * building settings or the manager is logged and leaves xsiManager null, so later requests are
	 * skipped. The phone-state listener is registered in every case, so phone-state changes still
	 * reach this object.
	 */
	public XsiCallManager(Context context, PhoneCallStateHandler phoneStateHandler) {
		try {
			if (CallController.getInstance()!=null) {
				XsiSettings xsiSettings = createXsiSettings();
				xsiManager = new XsiManager(xsiSettings);
				xsiManager.registerEventChannelCallback(this);
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "", e);
		}
		ctx = context;
		xsiPhoneStateListener = new XsiPhoneStateListener();
		phoneStateHandler.addListener(xsiPhoneStateListener);
	}

	/**
	 * Builds connection settings from the CallController's current configuration and session. One
	 * of three branches sets the domain and paths; credentials, authentication mode, user agent,
	 * heartbeat, SSL handling and request timeout are set the same way for all three. Requires a
	 * live CallController instance.
	 */
	public static XsiSettings createXsiSettings() {
		CallController cc = CallController.getInstance();
		XsiSettings xsiSettings = new XsiSettings();
		ServiceSettings2 serviceSettings = cc.getUCConfiguration();
		
		// Configured root case: the actions and events paths override the XsiSettings defaults
		// only when they are non-empty.
		if (cc.hasUCConfiguration() && !TextUtils.isEmpty(serviceSettings.getXsiRoot())) {
			xsiSettings.setXsiDomain(serviceSettings.getXsiRoot());
			
			String xsiActionsPath = serviceSettings.getXsiActionsPath();
			if (!TextUtils.isEmpty(xsiActionsPath)) {
				xsiSettings.setXsiActionsPath(xsiActionsPath);
			}
			String xsiEventsPath = serviceSettings.getXsiEventsPath();
			if (!TextUtils.isEmpty(xsiEventsPath)) {
				xsiSettings.setXsiEventsPath(xsiEventsPath);
			}
		} else if (cc.isOldLoginProcedure()) {
			// Old-login case: the domain comes from the server root only when a configuration
			// exists; otherwise no domain is set here.
			if (cc.hasUCConfiguration()) {
				xsiSettings.setXsiDomain(serviceSettings.getXsiServerRoot());
			}
		} else {
			// Default case: domain and actions path come from the current login session instead of
			// the configuration.
			xsiSettings.setXsiDomain(cc.getCurrentDomain());
			xsiSettings.setXsiActionsPath(cc.getCurrentActionsPath());
		}
		
		xsiSettings.setUserName(cc.getCurrentUsername());
		xsiSettings.setPassword(cc.getCurrentPassword());
		
		// A token type of -1 selects authentication mode 0; any other token type selects mode 2.
		boolean useAuthBearer = cc.getTokenType()!=-1;
		int authType = useAuthBearer ? 2 : 0;
		xsiSettings.setAuthentication(authType);
		xsiSettings.setUserAgent(UserAgentUtils.getUserAgent(cc.getContext()));
		xsiSettings.setHeartbeatTimeout(serviceSettings.getXsiChannelHeartbeat());
		xsiSettings.setIgnoreSslErrors(cc.areAllHTTPCertificatesAllowed());
		xsiSettings.setRequestTimeout(30000);
		return xsiSettings;
	}
	
	//----------------------------------------------------------------------------------
	// Synchronous section (perform quick operations, do not perform any long operations)
	//----------------------------------------------------------------------------------

	public void releaseXsiCallLogic() {
		// Resets to the no-calls state: clears the notification, hides any spinner, empties the
		// map and both call fields, stops the timer, closes the event channel and tells the
		// end-call listener. Many request methods call this when they find no current call, which
		// also hides the spinner they just showed.
		Logger2.debug(TAG, SUB_TAG+"releaseXsiCallLogic");
		
		CallController cc = CallController.getInstance();
		if (cc!=null) {
			AppNotificationManager anm = cc.getAppNotificationManager();
			if (anm!=null) {
				anm.clearNotification();
			}
			
			hideBlockingSpinner();  // in case when we had no events
		}
		
		// The map is emptied before the fields are cleared, so hasConference and getWaitingCall
		// also report nothing afterwards.
		xsiCallsMap.clear();
		currentCall = null;
		backgroundCall = null;
		
		cancelCallTimer();
		
		// The channel is closed only when its status is non-zero; handleCalls opens it only when
		// the status is 0, so the two never register twice.
		if (xsiManager!=null && xsiManager.getEventChannelStatus()!=0) {
			Logger2.debug(TAG, SUB_TAG+"close event channel");
			xsiManager.unregisterForEventPackage(2);
		}
		
		// Calls the no-argument overload that notifies the end-call listener, not
		// onCallEnded(String).
		onCallEnded();
	}
	
	private void cancelCallTimer() {
		// Exceptions from cancel are swallowed; each field is nulled after a successful cancel, so
		// the next initCallTimer creates a fresh Timer and task.
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception e) {}
		}
		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception e) {}
		}
	}
	
	public void clearXsiCallLogic() {
		// Full shutdown: the phone-state listener is removed first so no later state change
		// restarts call logic, then all call state is released, then the manager logs out.
		// Afterwards xsiManager is null and most public methods do nothing.
		CallController cc = CallController.getInstance();
		cc.removePhoneStateListener(xsiPhoneStateListener);
		releaseXsiCallLogic();
		clearXsiManager();
	}
	
	private void clearXsiManager() {
		// Guarded by the class monitor; the field is nulled before logging out so other callers
		// see no manager, and the captured reference is released in the logout callback whatever
		// status comes back.
		synchronized (XsiCallManager.class) {
			if (xsiManager != null) {
				final XsiManager xsiManagerToRelease = xsiManager;
				xsiManager = null;
				xsiManagerToRelease.jLogout(new IResultCallback() {
					@Override
					public void onRequestFinished(int status, Variant data, int statusCode, Map<String, String> headers) {
						xsiManagerToRelease.release();
					}
				});
			}
		}
	}
	
	public void initXsiCallLogic() {
		// When a call is already tracked and a trigger listener is attached, the UI is told
		// straight away; otherwise calls are fetched, but only when the configuration enables the
		// extended call control window.
		Logger2.debug(TAG, SUB_TAG+"initXsiCallLogic");

		if (hasCall() && triggerUiListener!=null) {
			triggerUiListener.onExistingXsiCalls();
		} else if (CallController.getInstance().getUCConfiguration().isExtendedCallControlWindowEnabled()) {
			getCalls();
		}
	}

	public void setUIListener(XsiCallEventsListener uiListener) {
		this.uiListener = uiListener;
	}

	public void removeUIListener() {
		this.uiListener = null;
	}

	public void setTriggerUIListener(TriggerXsiCallControlUiListener triggerUiListener) {
		this.triggerUiListener = triggerUiListener;
	}

	public void removeTriggerUIListener() {
		this.triggerUiListener = null;
	}

	public XsiCall getCurrentCall() {
		return currentCall;
	}

	public XsiCall getBackgroundCall() {
		return backgroundCall;
	}

	public boolean hasCall() {
		// True only when there is a current call; a waiting call alone does not count.
		return currentCall != null;
	}

	public boolean hasBackgroundCall() {
		return backgroundCall != null;
	}

	public boolean hasConference() {
		// A conference exists only while its entry sits under the fixed XSI_CONFERENCE key.
		return xsiCallsMap.get(XSI_CONFERENCE)!=null;
	}

	public void internetAvailable() {
		// Does nothing after clearXsiManager, since the manager is gone.
		if (xsiManager==null) {
			return;
		}
		xsiManager.networkAvailable();
	}

	public void internetUnavailable() {
		if (xsiManager==null) {
			return;
		}
		xsiManager.networkUnavailable();
	}
	
	public boolean isCallControlEnabled() {
		// Only the current call's flag counts; a controlled background call does not enable
		// control.
		return currentCall!=null && currentCall.hasCallControl();
	}
	
	public XsiCall getWaitingCall() {
		// Returns the first waiting call in map iteration order; ConcurrentHashMap gives no order,
		// so with several waiting calls which one comes back is not fixed.
		for (XsiCall call : xsiCallsMap.values()) {
			if (call.isWaiting()) {
				return call;
			}
		}
		return null;
	}

	//----------------------------------------------------------------------------------
	// Asynchronous section
	//----------------------------------------------------------------------------------

	private void getCalls() {
		// Requires a manager; the fetch is skipped when no native call is running or a current
		// call is already tracked.
		if (xsiManager==null) {
			return;
		}
		
		if (!CallController.getInstance().isNativeCallInProgress() || hasCall()) {
			Logger2.debug(TAG, SUB_TAG+"getCalls return - no CS calls or already in xsi call class:"+toString()+" hash: "+this.hashCode());
			return;
		}

		Logger2.debug(TAG, SUB_TAG+"getCalls  class:"+toString()+" hash: "+this.hashCode());
		// The response is handled on the events executor; any non-zero status is dropped without a
		// message.
		xsiManager.getCalls(new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"getCalls onRequestFinished "+data);

						if (status == 0) {
							handleCalls(data);
						}  
					}
				});
			}
		});
	}

	private void handleCalls(final Variant data) {
		// Does not fill xsiCallsMap itself; it only opens the event channel when the response
		// lists at least one call, and the map is then filled by the events handled in
		// onEventReceived.
		if (xsiManager==null) {
			return;
		}
		
		if (data.getSubValue("Calls/call*", 4)==null) {
			return;
		}
		// open event channel only when there are calls in progress
		if (xsiManager.getEventChannelStatus() == 0) {
			Logger2.debug(TAG, SUB_TAG+"open event channel ");
			xsiManager.registerForEventPackage(2);
		}
	}

	public void startNewCall(Activity activity, final String number) {
		// Picks one of three routes: a conference current call goes through
		// startAddParticipantCall, which holds the conference first; a held or uncontrolled call
		// dials directly; otherwise the current call is put on hold and the new call is dialled
		// from that callback. The spinner is shown before the current-call check, so the release
		// path is what hides it.
		Logger2.debug(TAG, SUB_TAG+"startNewCall");

		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressStartingCall);
		
		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		if (currentCall.isConference()) {
			startAddParticipantCall(activity, number);
		} else if (currentCall.isHeld() || !isCallControlEnabled()) {
			startNewCallAfterHold(number);
		} else {
			// hold current before new call
			xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							startNewCallHoldFinished(number, status, data);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Shared by the plain-call and conference routes. On success the local held flag and UI are
	 * updated before dialling, so the screen shows the hold before the new call appears; on
	 * failure no call is placed and the UI is refreshed.
	 */
	private void startNewCallHoldFinished(final String number, final int status, final Variant data) {
		Logger2.debug(TAG, SUB_TAG+"startNewCall hold currentCall onRequestFinished "+status+" "+data);
		if (status==0) {
			currentCall.hold();
			XsiCallEventsListener l = uiListener;
			if (l!=null) {
				l.onHoldStateChanged(currentCall);
			}
			
			// create new call (as current call is on hold)
			startNewCallAfterHold(number);
		} else {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
			updateCallsOnUi(); // get update on UI
		}
	}
	
	private void startNewCallAfterHold(final String number) {
		// Only the number is passed. On success nothing changes locally here; the new call is
		// tracked by handleOriginatedCall when its originated event arrives.
		Logger2.debug(TAG, SUB_TAG+"startNewCallAfterHold");
		if (xsiManager==null) {
			return;
		}
		
		xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"startNewCall onRequestFinished "+status+" "+data);
						if (status!=0) {
							Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
							updateCallsOnUi(); // get update on UI
						}
					}
				});
			}
		});
	}

	public void endCall(Activity activity) {
		if (xsiManager==null) {
			return;
		}
		
		// The spinner is shown before the checks below; every later path, including the release,
		// the end-call result and the error toast, hides it.
		showBlockingSpinner(activity, MiscResourceIds.progressEndingCall);

		Logger2.debug(TAG, SUB_TAG+"endCall");
		if (currentCall==null) {
			// release only if no waiting call is left
			XsiCall waitingCall = getWaitingCall();
			if (waitingCall == null) {
				releaseXsiCallLogic();
			}
			return;
		}
		
		if (currentCall.isConference()) {
			// A conference is ended as a whole, and its result is reported under the
			// XSI_CONFERENCE key so onCallEnded(String) also drops every participant entry.
			xsiManager.endConference(new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							onEndCallFinished(XSI_CONFERENCE, status, data);
						}
					});
				}
			});
		} else {
			// The id is captured now because currentCall may already point at another call when
			// the callback runs.
			final String endedCallId = currentCall.getCallId();
			xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							onEndCallFinished(endedCallId, status, data);
						}
					});
				}
			});
		}
	}
	
	private void onEndCallFinished(String callId, int status, Variant data) {
		// Status 0 removes the call locally. On failure the error code is read; if data or the
		// field is missing the exception is logged and -1 matches neither code below, which leads
		// to the failure toast.
		Logger2.debug(TAG, SUB_TAG+"onEndCallFinished onRequestFinished "+status+" "+data);

		if (status==0) {
			onCallEnded(callId);
		} else { // fail
			
			long errorCode = -1L;
			try {
				errorCode = data.getSubValue("ErrorInfo/errorCode", 1).getInt();
			} catch (Exception e) {
				Logger2.errorWithCause(TAG, "onEndCallFinished exception", e);
			}
			
			// These two codes mean the server has no such call, so the call is still removed
			// locally instead of reported as a failure.
			if (errorCode==CALL_NOT_FOUND ||
					errorCode==NO_CONFERENCE_PRESENT) { // no call available
					onCallEnded(callId);
			} else {
				Toaster.show(ctx, ctx.getString(MiscResourceIds.errorEndCallFailed));
				hideBlockingSpinner();
			}
		}
	}

	private void onConferenceHeld(final int status) {
		// Used both for the hold-conference response and, with status 0, for the conference-held
		// event; the UI is notified even on failure so it shows the unchanged state again.
		Logger2.debug(TAG, SUB_TAG+"onConferenceHeld "+status);
		if (status==0) {
			currentCall.hold();
		}
		XsiCallEventsListener l = uiListener;
		if (l!=null) {
			l.onHoldStateChanged(currentCall);
		}
	}

	private void onConferenceResumed(final int status) {
		// Counterpart of onConferenceHeld for resume responses and the conference-retrieved event,
		// with the same always-notify behaviour.
		Logger2.debug(TAG, SUB_TAG+"onConferenceResumed "+status);
		if (status==0) {
			currentCall.resume();
		}
		XsiCallEventsListener l = uiListener;
		if (l!=null) {
			l.onHoldStateChanged(currentCall);
		}
	}

	public void toggleHold() {
		// Shows no spinner, unlike the other actions; a missing current call releases everything.
		Logger2.debug(TAG, SUB_TAG+"toggleHold");
		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		if (currentCall.isConference()) {
			toggleConferenceHold();
		} else {
			toggleCallHold();
		}
	}
	
	private void toggleConferenceHold() {
		if (xsiManager==null) {
			return;
		}
		
		// The direction is chosen from the local held flag, so it depends on that flag matching
		// the server.
		if (currentCall.isHeld()) {
			xsiManager.unholdConference(new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							onConferenceResumed(status);
						}
					});
				}
			});
		} else {
			xsiManager.holdConference(new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							onConferenceHeld(status);
						}
					});
				}
			});
		}
	}
	
	
	private void toggleCallHold() {
		if (xsiManager==null) {
			return;
		}
		
		if (currentCall.isHeld()) {
			// A held call is resumed with talk; status 4 gets error-specific handling, and any
			// other failure leaves the state unchanged with no message. Also reached from
			// unholdBackgroundCallOnCallEnd.
			xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							Logger2.debug(TAG, SUB_TAG+"resume onRequestFinished "+status+" "+data);

							if (status==0) {
								currentCall.resume();

								XsiCallEventsListener l = uiListener;
								if (l!=null) {
									l.onHoldStateChanged(currentCall);
								}
							} else if (status==4) {
								handleResumeError(data);
							}
						}
					});
				}
			});
		} else {
			// Hold path: only a success changes the local flag and notifies the UI; a failure is
			// only logged.
			xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							Logger2.debug(TAG, SUB_TAG+"hold onRequestFinished "+status+" "+data);

							if (status==0) {
								currentCall.hold();
								XsiCallEventsListener l = uiListener;
								if (l!=null) {
									l.onHoldStateChanged(currentCall);
								}
							}
						}
					});
				}
			});
		}
	}

	private void handleResumeError(final Variant data) {
		// A missing error code gives the generic toast; ENDPOINT_STATE_FOR_CALL_NOT_VALID instead
		// gives a warning and re-sends the unchanged hold state to the UI.
		Variant ecv = data.getSubValue("ErrorInfo/errorCode", 1);
		if (ecv==null) {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
			return;
		}
		
		// If reading the code fails, ec stays 0, which matches no named code and ends in the
		// generic toast.
		long ec = 0;
		try {
			ec = ecv.getInt();
		} catch (TypeException e) {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
		}
		
		if (ec==ENDPOINT_STATE_FOR_CALL_NOT_VALID) {
			Toaster.showWarning(ctx, ctx.getResources().getString(MiscResourceIds.warningEndpointStateNotValid));
			
			XsiCallEventsListener l = uiListener;
			if (l!=null) {
				l.onHoldStateChanged(currentCall);
			}
		} else {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
		}
	}

	public void startDirectTransfer(Activity activity, String number) {
		// Blind-transfers the current call to the given number; the spinner is shown first and
		// hidden by the release, end or refresh paths.
		Logger2.debug(TAG, SUB_TAG+"startDirectTransfer");

		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressTransferring);
		
		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		// Captured before the request because currentCall may change before the callback runs.
		final String transferredCallId = currentCall.getCallId();

		xsiManager.blindTransfer(transferredCallId, number, false, new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"blindTransfer onRequestFinished "+status+" "+data);
						
						onTransferCompleted(transferredCallId, status);
					}
				});
			}
		});
	}
	
	private void onTransferCompleted(String transferredCallId, int status) {
		// A successful transfer removes the call locally at once, without waiting for a release
		// event; a failure shows a toast and refreshes the UI as it was.
		if (status==0) {
			// remove the transferred call locally
			onCallEnded(transferredCallId);
		} else {
			Toaster.show(ctx, ctx.getString(MiscResourceIds.errorGeneric));
			onCallsUpdated();
		}
	}
	
	/**
	 * Swaps between current and background calls
	 */
	public void swap(Activity activity) {
		// Swapping takes two requests: hold the current call unless it is already held, then
		// resume the background call, and only after that second success are the two fields
		// exchanged.
		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressSwapping);
		Logger2.debug(TAG, SUB_TAG+"swap");

		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		// With no background call there is nothing to swap, so only the spinner is hidden and the
		// UI refreshed.
		if (backgroundCall==null) {
			onCallsUpdated();
			return;
		}
		
		if (currentCall.isHeld()) {
			swapResumeBackgroundCall();
		} else { // hold first then update calls
			xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							Logger2.debug(TAG, SUB_TAG+"swap hold currentCall onRequestFinished "+status+" "+data);

							if (status==0) {
								currentCall.hold();
								XsiCallEventsListener l = uiListener;
								if (l!=null) {
									l.onHoldStateChanged(currentCall);
								}
								
								swapResumeBackgroundCall();
							} else {
								Toaster.show(ctx, ctx.getString(MiscResourceIds.errorGeneric));
								onCallsUpdated();
							}
						}
					});
				}
			});
		}
	}
	
	private void swapResumeBackgroundCall() {
		// On success the resumed call becomes current and the held one background. On failure the
		// fields stay as they are, so after a hold-then-fail the current call remains held
		// locally.
		if (xsiManager==null) {
			return;
		}
		
		xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data,
					int statusCode, Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"swap resume backgroundCall onRequestFinished "+status+" "+data);

						if (status==0) {
							backgroundCall.resume();
							
							// swap calls
							XsiCall tmp = currentCall;
							currentCall = backgroundCall;
							backgroundCall = tmp;
							
							updateCallsOnUi();
						} else {
							Toaster.show(ctx, ctx.getString(MiscResourceIds.errorGeneric));
							onCallsUpdated();
						}
					}
				});
			}
		});
	}
	
	public void startAddParticipantCall(Activity activity, final String number) {
		// Holds the whole conference, not a single leg, then dials through
		// startNewCallHoldFinished, the same as a plain new call; an already held conference dials
		// straight away.
		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressAddingParticipant);

		Logger2.debug(TAG, SUB_TAG+"startAddParticipantCall");

		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		if (currentCall.isHeld()) {
			startNewCallAfterHold(number);
		} else { // hold currently active conference
			xsiManager.holdConference(new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data, int statusCode,
						Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							startNewCallHoldFinished(number, status, data);
						}
					});
				}
			});
		}
	}
	
	public void startTransferToBackgroundCall(Activity activity) {
		// A conference in the background turns this into addParticipant, adding the current call
		// to the conference; otherwise consultTransfer joins the two calls.
		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressTransferring);

		Logger2.debug(TAG, SUB_TAG+"startTransferToBackgroundCall");

		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		if (backgroundCall==null) {
			onCallsUpdated();
			return;
		}
		
		if (backgroundCall.isConference()) {
			addParticipant(activity);
		} else {
			xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(), new IResultCallback() {
				@Override
				public void onRequestFinished(final int status, final Variant data,
						int statusCode, Map<String, String> headers) {
					eventsPool.execute(new Runnable() {
						@Override
						public void run() {
							Logger2.debug(TAG, SUB_TAG+"attendedTransfer onRequestFinished "+status+" "+data);

							onTransferToBackgroundCallCompleted(status);
						}
					});
				}
			});
		}
	}
	
	private void onTransferToBackgroundCallCompleted(final int status) {
		// After a successful attended transfer both legs leave this user, so all local state is
		// released rather than updated call by call.
		if (status==0) {
			releaseXsiCallLogic();
		} else {
			Toaster.show(ctx, ctx.getString(MiscResourceIds.errorGeneric));
			onCallsUpdated();
		}
	}
	
	/**
	 * Adds the current call to the existing conference
	 */
	public void addParticipant(Activity activity) {
		// On success the current call moves into the tracked conference and the background call,
		// which is the conference when reached from startTransferToBackgroundCall, becomes
		// current. Failures show a code-specific toast.
		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressAddingParticipant);

		Logger2.debug(TAG, SUB_TAG+"addParticipant");

		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		xsiManager.addParticipantToConference(currentCall.getCallId(), new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"addParticipant onRequestFinished "+status+" "+data);
						
						if (status==0) {
							XsiConference conference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
							conference.addParticipant(currentCall);
							
							currentCall = backgroundCall;
							backgroundCall = null;
							
							updateCallsOnUi(); // get update on UI
						} else {
							handleErrorCode(data);
							onCallsUpdated();
						}
					}
				});
			}
		});
	}
	
	public void merge(Activity activity) {
		// Merging needs both a current and a background call; the local conference object is built
		// only after the server confirms the start.
		if (xsiManager==null) {
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressMerging);

		Logger2.debug(TAG, SUB_TAG+"merge");
		if (currentCall==null) {
			releaseXsiCallLogic();
			return;
		}
		
		if (backgroundCall==null) {
			onCallsUpdated();
			return;
		}
		
		String[] callIds = new String[] {currentCall.getCallId(), backgroundCall.getCallId()};
		xsiManager.startConference(callIds, new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"startConference onRequestFinished "+status+" "+data);
						
						if (status==0) {
							// dummy conference with both calls
							XsiConference conference = new XsiConference();
							conference.addParticipant(currentCall);
							conference.addParticipant(backgroundCall);
							
							// The conference clock counts from the earlier answer: with answer
							// times 5000 and 3000, the conference gets 3000, so the timer shows
							// the longer duration.
							long currentCallAnswerTime = currentCall.getAnswerTime();
							long backgroundCallAnswerTime = backgroundCall.getAnswerTime();
							
							long conferenceAnswerTime = currentCallAnswerTime<backgroundCallAnswerTime ?
									currentCallAnswerTime : backgroundCallAnswerTime;
							
							conference.setAnswerTime(conferenceAnswerTime);
									
							
							// Stored under the fixed key, so it replaces any conference already
							// tracked there.
							xsiCallsMap.put(XSI_CONFERENCE, conference);
							
							backgroundCall = null;
							currentCall = conference;
							
							updateCallsOnUi(); // get update on UI
						} else {
							handleErrorCode(data);
							onCallsUpdated();
						}
						
					}
				});
			}
		});
	}
	
	public void acceptWaitingCall(Activity activity, final String callId) {
		// An unknown id only refreshes the UI, with no spinner and no request. The call is marked
		// alerting before the talk request is sent.
		if (xsiManager==null) {
			return;
		}
		
		final XsiCall callToAnswer = xsiCallsMap.get(callId);
		if (callToAnswer == null) {
			updateCallsOnUi();
			return;
		}
		
		showBlockingSpinner(activity, MiscResourceIds.progressAcceptingCall);

		callToAnswer.alerting();
		
		xsiManager.talk(callId, new IResultCallback() {
			@Override
			public void onRequestFinished(final int status, final Variant data, int statusCode,
					Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, SUB_TAG+"acceptWaitingCall onRequestFinished "+status+" "+data);
						
						if (status==0) {
							// On success the old current call, possibly null, becomes background
							// and the answered call becomes current; when there was no current
							// call, the call window is asked to open. The UI is refreshed whether
							// or not the request succeeded.
							boolean noCurrentCallBefore = currentCall==null;
							backgroundCall = currentCall;
							currentCall = callToAnswer;
							
							if (noCurrentCallBefore) {
								// send broadcast to open call window so user would be able to handle that call
								CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
							}
						} else {
							Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
						}
						
						updateCallsOnUi(); // get update on UI
					}
				});
			}
		});
	}

	/**
	 * Declines incoming call and releases it on the server
	 */
	public void declineIncomingCall(final String callId) {
		// The call is removed from the map before the server answers; the reply's status is
		// ignored and only triggers a refresh. Also called from the event thread to turn away
		// extra incoming calls.
		if (xsiManager==null) {
			return;
		}
		
		xsiCallsMap.remove(callId);
		xsiManager.releaseCall(callId, true, 0, new IResultCallback() {
			
			@Override
			public void onRequestFinished(int status, Variant data, int statusCode, Map<String, String> headers) {
				eventsPool.execute(new Runnable() {
					@Override
					public void run() {
						updateCallsOnUi();
					}
				});
			}
		});
		
		// Runs right after the request is sent, not in its callback: with no current call,
		// everything is released at once.
		if (currentCall==null) {
			releaseXsiCallLogic();
		}
	}

	
	//----------------------------------------------------------------------------------
	// Events handling section
	//----------------------------------------------------------------------------------
	
	@Override
	public void onEventChannelOpenFailed() {
		// The three channel callbacks below only log; channel failures change no call state.
		Logger2.debug(TAG, SUB_TAG+"onEventChannelOpenFailed");
	}

	@Override
	public void onEventChannelOpened() {
		Logger2.debug(TAG, SUB_TAG+"onEventChannelOpened class:"+toString()+" hash: "+this.hashCode());
	}

	@Override
	public void onEventChannelClosed() {
		Logger2.debug(TAG, SUB_TAG+"onEventChannelClosed");
	}

	@Override
	public void onEventReceived(final String eventName, final Variant eventData) {
		// Every event is queued on the events executor. When no native call is in progress the
		// event is dropped and all call state is released, which closes the call control view.
		eventsPool.execute(new Runnable() {
			@Override
			public void run() {
				Logger2.debug(TAG, SUB_TAG+"onEventReceived "+eventName+" "+eventData);

				if (!CallController.getInstance().isNativeCallInProgress()) { // ignore events - no CS calls in progress
					Logger2.debug(TAG, SUB_TAG+"close CCView - no CS calls "); 
					
					releaseXsiCallLogic(); // close CC view 
					return;
				}

				try {
					// Held and retrieved events only copy the server's state string onto a call
					// already in the map; ids that are not tracked are ignored.
					if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName) ||
							XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
						String callId = eventData.getSubValue("call/callId").getString();
						String state = eventData.getSubValue("call/state").getString();
						
						Logger2.debug(TAG, SUB_TAG+"state "+state);

						XsiCall call = xsiCallsMap.get(callId);
						if (call!=null) {
							call.setState(state);

							XsiCallEventsListener l = uiListener;
							if (l!=null) {
								l.onHoldStateChanged(call);
							}
						}
					} else if(XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
						String callId = eventData.getSubValue("call/callId").getString();
						onCallEnded(callId);
					} else if(XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
						// A redirect lists affected calls, and each listed call is removed locally
						// as ended.
						Variant calls = eventData.getSubValue("calls/call*", 4);
						if (calls!=null) {
							for (Variant callVariant : calls.getList()) {
								String callId = callVariant.getSubValue("callId").getString();
								onCallEnded(callId);
							}
						}
					} else if(XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
						Variant callData = eventData.getSubValue("call");
						handleOriginatedCall(callData);
					} else if(XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
						Variant callData = eventData.getSubValue("call");
						// updateCall builds a fresh XsiCall that replaces the map entry, or
						// returns null when the endpoint is not this device's. The event's answer
						// time overrides, and the current time is used when it is missing.
						XsiCall call = updateCall(callData);
						if (call==null) {
							return;
						}
						
						Variant answerTimeData = eventData.getSubValue("call/answerTime");
						if (answerTimeData==null) { // use current time
							call.setAnswerTime(System.currentTimeMillis());
						} else {
							call.setAnswerTime(answerTimeData.getInt());
						}

						// equals decides whether the answered call is already current; if not, the
						// previous current call moves to background and the answered one takes its
						// place.
						if (currentCall==null) {
							currentCall = call;
						} else if (!currentCall.equals(call)) {
							// copy current call to background call & set updated call as current call
							backgroundCall = currentCall;
							currentCall = call;
						}
						
						updateCallsOnUi(); // get update on UI
					} else if(XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
						Variant callData = eventData.getSubValue("call");
						// Same refresh and answer-time handling as the answered case, but the
						// current and background slots are left as they are.
						XsiCall call = updateCall(callData);
						if (call==null) {
							return;
						}
						
						Variant answerTimeData = eventData.getSubValue("call/answerTime");
						if (answerTimeData==null) { // use current time
							call.setAnswerTime(System.currentTimeMillis());
						} else {
							call.setAnswerTime(answerTimeData.getInt());
						}

						updateCallsOnUi(); // get update on UI
					} else if(XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
						// Incoming calls are tracked only while the current call has call control;
						// with a background or waiting call already present, the new call is
						// declined on the server.
						if (!isCallControlEnabled()) {
							return;
						}
						Variant callData = eventData.getSubValue("call");
						if(backgroundCall!=null || getWaitingCall()!=null) { // decline any further calls 
							String callId = callData.getSubValue("callId").getString();
							declineIncomingCall(callId);
						} else {
							handleReceivedCall(callData);
						}
					} else if(XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName) ||
							XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {
						handleSubscriptionEvent(eventData);
					} else if(XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
						onConferenceStarted(eventData);
					} else if(XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
						// Conference hold and retrieve events reuse the request handlers with
						// status 0, so they always update the local flag.
						onConferenceHeld(0);
					} else if(XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
						onConferenceResumed(0);
					} else if(XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
						onConferenceUpdated(eventData);
					} else if(XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
						onConferenceReleased();
					}
				} catch (TypeException e) {
					Logger2.errorWithCause(TAG, "onEventReceived exception", e);
				}
			}
		});
	}
	
	/**
	 * When any tracked call already has call control, the event is accepted without reading its
	 * endpoint and endPointNumber stays null; otherwise the endpoint is checked.
	 */
	private Endpoint getEndpoint(Variant eventData) throws TypeException {
		Endpoint ep = new Endpoint();
		boolean isEndpointOnMobile = this.isEndpointOnMobile();
		if(isEndpointOnMobile){
			ep.endpointMatch = true;
		}else {
			ep = this.getEndpointInfo(eventData);
		}
		return ep;
	}
	
	/**
	 * Two matching modes. When isMnoScaDeployment is true, the endpoint's addressOfRecord must
	 * appear in the incoming or outgoing line lists. Otherwise libphonenumber compares the
	 * endpoint address with the device's own number, and every result except NO_MATCH and
	 * NOT_A_NUMBER counts as a match. A missing field returns no match.
	 */
	private Endpoint getEndpointInfo(Variant eventData) throws TypeException {
		Endpoint ep = new Endpoint();
		CallController cc = CallController.getInstance();
		boolean isScaEnabled = cc.getUCConfiguration().isMnoScaDeployment();
		if (isScaEnabled) {
			Variant addressOfRecord = eventData.getSubValue("endpoint/addressOfRecord");
			if (addressOfRecord == null) {
				return ep;
			}
			String aor = addressOfRecord.getString();
			List<String> sharedIncomingLines = cc.getScaIncomingLinePort();
			List<String> sharedOutgoingLines = cc.getScaOutgoingLinePort();
			if (sharedIncomingLines.contains(aor) || sharedOutgoingLines.contains(aor)) {
				ep.endPointNumber = aor;
				ep.endpointMatch = true;
			}
		} else {
			Variant addressVariant = eventData.getSubValue("endpoint/address");
			if (addressVariant == null) {
				return ep;
			}
			ep.endPointNumber = addressVariant.getString();
			String nativeNumber = CallSettings.getInstance().getOwnPhoneNumber();
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			MatchType result = phoneUtil.isNumberMatch(nativeNumber, ep.endPointNumber);
			ep.endpointMatch = !(MatchType.NO_MATCH.equals(result) 
					|| MatchType.NOT_A_NUMBER.equals(result));
		}
		
		return ep;
	}

	/**
	 * True as soon as any tracked call, conference entry included, has call control.
	 */
	private boolean isEndpointOnMobile() {
		for (XsiCall call : xsiCallsMap.values()) {
			if (call.hasCallControl()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for endpoints that are not this device's, which leaves the map untouched;
	 * otherwise the parsed call replaces the map entry with the same id.
	 */
	private XsiCall updateCall(Variant callData) throws TypeException {
		Endpoint ep = this.getEndpoint(callData);
		if(ep.endpointMatch == false){
			return null;
		}
		
		String callId = callData.getSubValue("callId").getString();
		
		// replace call in the call map
		return extractCallDetails(callData, ep.endPointNumber, callId);
	}

	/**
	 * A null endpoint number means the match came from existing control, so control is granted
	 * outright; otherwise the endpoint type picks the CallSettings check. After the put, current
	 * or background is repointed at the new instance when equals matches it.
	 */
	private XsiCall extractCallDetails(Variant callData, String endPointNumber, final String callId) throws TypeException {
		XsiCall call = extractCallDetails(callData, callId);
		if (endPointNumber == null) {
			call.setCallControl(true);
		} else {
			String endpointType = callData.getSubValue("endpoint").getSubValue("@args/type").getString();
			if (ENDPOINT_MOBILITY.equals(endpointType)) {
				call.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
			} else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
				call.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endPointNumber));
			}
		}
		xsiCallsMap.put(callId, call);
		
		// keep current/background call pointing at the updated instance
		if (currentCall!=null && currentCall.equals(call)) {
			currentCall = call;
		} else if (backgroundCall!=null && backgroundCall.equals(call)) {
			backgroundCall = call;
		}
		return call;
	}

	private XsiCall extractCallDetails(Variant callData, final String callId) throws TypeException {
		// Always builds a new instance; a missing name or address becomes an empty string, and the
		// answer time is set only when present.
		XsiCall call = new XsiCall(callId);
		Variant nameData = callData.getSubValue("remoteParty/name");
		if (nameData==null) {
			call.setName("");
		} else {
			call.setName(nameData.getString());
		}
		Variant addressData = callData.getSubValue("remoteParty/address");
		if (addressData==null) {
			call.setAddress("");
		} else {
			call.setAddress(addressData.getString());
		}
		call.setState(callData.getSubValue("state").getString());
		Variant answerTimeData = callData.getSubValue("answerTime");
		if (answerTimeData!=null) {
			call.setAnswerTime(answerTimeData.getInt());
		}
		return call;
	}

	private void handleOriginatedCall(Variant callData) throws TypeException {
		// Calls already in the map are ignored. A new outgoing call becomes current and the
		// previous current becomes background, overwriting whatever backgroundCall held before.
		Endpoint ep = this.getEndpoint(callData);
		if(ep.endpointMatch == false){
			return;
		}
		String callId = callData.getSubValue("callId").getString();
		XsiCall call = xsiCallsMap.get(callId);
		if (call != null) { // ignore already tracked calls
			return;  
		}

		call = extractCallDetails(callData, ep.endPointNumber, callId);
		
		backgroundCall = currentCall;
		currentCall = call;
		
		updateCallsOnUi(); // get update on UI
	}
	
	private void handleReceivedCall(Variant callData) throws TypeException {
		// A new incoming call is stored as waiting rather than current, and the call window is
		// asked to open; no UI refresh is sent from here.
		Endpoint ep = this.getEndpoint(callData);
		if(ep.endpointMatch == false){
			return;
		}
		
		String callId = callData.getSubValue("callId").getString();
		XsiCall call = xsiCallsMap.get(callId);
		if (call != null) { // ignore already tracked calls
			return;  
		}

		call = extractCallDetails(callData, ep.endPointNumber, callId);
		call.waiting();
		
		// send broadcast to open call window so user would be able to handle that call
		CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
	}
	
	/**
	 * The conference is looked up before the removal, so ending it by its key can still walk its
	 * participants. Example: current A and background B, A ends, so B becomes current, background
	 * is cleared and B is resumed if held and controlled. An id in neither slot nor the conference
	 * is treated as a terminated waiting call.
	 */
	private void onCallEnded(String callId) {

		Logger2.debug(TAG, SUB_TAG+"callEnded "+callId);
		endCallLock.lock();
		try {
		
			XsiConference conference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
			XsiCall removedCall = xsiCallsMap.remove(callId);
	
			if (conference!=null && callId.equals(XSI_CONFERENCE)) { // release all calls in conference
				for (XsiCall call : conference.getParticipants()) {
					xsiCallsMap.remove(call.getCallId());
				}
			}
	
			if (conference != null && conference.hasParticipant(removedCall)) {
				Logger2.debug(TAG, SUB_TAG+"callEnded confernece participant removed");
				conference.removeParticipant(removedCall);
			} else if (currentCall!=null && callId.equals(currentCall.getCallId())) {
				currentCall = backgroundCall;
				backgroundCall = null;
				if (currentCall!=null) {
					Logger2.debug(TAG, SUB_TAG+"callEnded currentCall ended, backgroundCall set to current");
	
					unholdBackgroundCallOnCallEnd();
				}
	
			} else if (backgroundCall!=null && callId.equals(backgroundCall.getCallId())) {
				Logger2.debug(TAG, SUB_TAG+"callEnded backgroundCall ended");
				backgroundCall=null;
			} else if (uiListener!=null) {
				uiListener.onWaitingCallTerminated();
			}
	
			// An empty map means full release; no current call but a leftover entry, such as a
			// waiting call, hides the spinner and notifies the end listener; otherwise the UI is
			// refreshed.
			if (xsiCallsMap.isEmpty()) { // no xsi calls left
				releaseXsiCallLogic();
			} else if (currentCall == null) { // no current call left
				hideBlockingSpinner();
				onCallEnded();
			} else {
				updateCallsOnUi();
			}
		} catch (Exception ex) {
			Logger2.errorWithCause(TAG, "onCallEnded - unexpected exception", ex);
		} finally {
			endCallLock.unlock();
		}
	}

	private void unholdBackgroundCallOnCallEnd() {
		// Resumes the call that just moved up, but only when it is held and its control is
		// enabled; the request goes through toggleCallHold.
		if (isCallControlEnabled() && currentCall.isHeld()) {
			toggleCallHold();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleSubscriptionEvent(Variant eventData) throws TypeException {
		XsiConference xsiConference = null;
		boolean hasCallControl = false;
		
		Variant conferenceVariant = eventData.getSubValue("conference");
		if (conferenceVariant!=null) {
			Endpoint ep = this.getEndpointInfo(conferenceVariant);
			if(ep.endpointMatch){
				String endpointType = conferenceVariant.getSubValue("endpoint").getSubValue("@args/type").getString();
				if (ENDPOINT_MOBILITY.equals(endpointType)) {
					hasCallControl = CallSettings.getInstance().hasMobilityCallControl();
				} else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
					hasCallControl = CallSettings.getInstance().hasAnywhereCallControl(ep.endPointNumber);
				}
				Variant participantsData = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
				if(participantsData!=null) {
					xsiConference = new XsiConference();
					xsiCallsMap.put(XSI_CONFERENCE, xsiConference); // put dummy conference
					for (Variant participantData : (List<Variant>)participantsData.getList()) {
						String callId = participantData.getSubValue("callId").getString();
						XsiCall call = new XsiCall(callId);
						call.setCallControl(hasCallControl);
						xsiConference.addParticipant(call);
					}
				}
			}
		}
	
		
		Variant callsData = eventData.getSubValue("calls/call*", 4);
		if (callsData==null) { // if no calls received then assume that all are ended
			releaseXsiCallLogic();
			return;
		}


		List<Variant> callVariants = callsData.getList();
    	ArrayList<XsiCall> activeCalls = new ArrayList<XsiCall>();

		for (Variant callVariant : callVariants) {
			String callId = callVariant.getSubValue("callId").getString();
			Variant endpointVariant = callVariant.getSubValue("endpoint");
			
			if (endpointVariant==null) {
				XsiCall call = extractCallDetails(callVariant, callId);
				if (xsiConference != null && xsiConference.hasParticipant(call)) {
					call.setCallControl(hasCallControl);
					xsiConference.updateParticipant(call);
					
					// Keeps the earliest answer time across participants: with 4000 so far and
					// 2500 for this call, the conference gets 2500.
					long prevTime = xsiConference.getAnswerTime();
					long newTime = call.getAnswerTime();
					long time = prevTime < newTime ? prevTime : newTime;
					
					xsiConference.setAnswerTime(time);
					
					xsiCallsMap.put(callId, call);
				} else {
					activeCalls.add(call);
				}
			} else {
				Endpoint ep = this.getEndpointInfo(callVariant);
				if(ep.endpointMatch){
					XsiCall call = extractCallDetails(callVariant, ep.endPointNumber, callId);
					if(call.hasCallControl()){
						hasCallControl = true;
					}
				}
			}
		}

		// update active calls with call control flag
		if(hasCallControl == true){
	    	for(XsiCall activeCall:activeCalls){
	    		activeCall.setCallControl(hasCallControl);
	    		xsiCallsMap.put(activeCall.getCallId(), activeCall);
	    	}
		}
		
		if (xsiCallsMap.isEmpty()) {
			releaseXsiCallLogic();
			return;
		}
		
		setInitialCurrentAndBackgroundCall(xsiConference);
		
		onActiveXsiCall();
	}

	/**
	 * Picks current and background from the map while keeping slots already set. With a
	 * conference, it becomes current, and a call outside it takes over current while the
	 * conference moves to background. Example without one: A held with answer time 1000, B with
	 * 2000. Either iteration order ends with B current and A background, through the held check or
	 * the later answer time.
	 */
	private void setInitialCurrentAndBackgroundCall(XsiConference xsiConference) {
		boolean includeConference = xsiConference!=null;
		if (includeConference) {
			currentCall = xsiConference;
		}

		Collection<XsiCall> xsiCalls = xsiCallsMap.values();
		for (XsiCall call : xsiCalls) {
			// The size includes the conference entry and its participants, so any second entry
			// makes an alerting call waiting.
			if (xsiCalls.size()>1 && call.isAlerting()) {
				call.waiting();  // with more than one call an alerting call is treated as waiting
			}
			if (call.equals(currentCall) || call.equals(backgroundCall) || call.isWaiting()) {
				continue;
			}
			if (!includeConference) {
				if (currentCall==null) {
					currentCall = call;
					continue;
				}
				if (backgroundCall==null) {
					if (currentCall.isHeld()) {
						backgroundCall = currentCall;
						currentCall = call;
					} else if (currentCall.getAnswerTime() > call.getAnswerTime()) {
						backgroundCall = call;
					} else {
						backgroundCall = currentCall;
						currentCall = call;
					}
				} else {
					Logger2.debug(TAG, SUB_TAG+"already have two calls - call is lost ");
				}
			} else if (!xsiConference.hasParticipant(call) && !call.isConference()) {
				currentCall = call;
				backgroundCall = xsiConference;
			}
		}
			
		// An alerting current call has not been answered, so the timer is not started for it.
		if (currentCall!=null && !currentCall.isAlerting()) {
			initCallTimer(currentCall.getAnswerTime());
		}
	}
	
	private void onActiveXsiCall() {
		// The trigger listener is notified only once, then cleared, so a later subscription event
		// does not raise the call window again.
		Logger2.debug(TAG, SUB_TAG+"onActiveXsiCall");
		// notify the trigger listener once about existing calls
		if (triggerUiListener!=null) {
			Logger2.debug(TAG, SUB_TAG+"notifyUI");
			triggerUiListener.onExistingXsiCalls();
			triggerUiListener = null;
		} 
		
		// send UI update for call windows if there is already open call window
		updateCallsOnUi();
	}
	
	private void onConferenceStarted(Variant eventData) throws TypeException {
		// Skipped when a conference is already tracked, for example one built locally by merge.
		// Only participants already in the map join; the answer time starts at now and drops to
		// the earliest participant's.
		if (xsiCallsMap.get(XSI_CONFERENCE) != null) {
			return; // conference is already tracked
		}
		
		boolean hasCallControl = false;
		Variant conferenceVariant = eventData.getSubValue("conference");
		if (conferenceVariant==null) {
			return;
		}
		
		Endpoint ep = this.getEndpointInfo(conferenceVariant);
		if(ep.endpointMatch == false){
			return;
		}
		
		String endpointType = conferenceVariant.getSubValue("endpoint").getSubValue("@args/type").getString();
		if (ENDPOINT_MOBILITY.equals(endpointType)) {
			hasCallControl = CallSettings.getInstance().hasMobilityCallControl();
		} else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
			hasCallControl = CallSettings.getInstance().hasAnywhereCallControl(ep.endPointNumber);
		}
		
		Variant participantsData = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
		if(participantsData!=null) {
			XsiConference xsiConference = new XsiConference();
			long conferenceAnswerTime = System.currentTimeMillis();
			for (Variant participantData : participantsData.getList()) {
				String callId = participantData.getSubValue("callId").getString();
				XsiCall call = xsiCallsMap.get(callId);
				if (call==null) { // skip untracked calls
					continue;
				}
				long callAnswerTime = call.getAnswerTime();
				if (conferenceAnswerTime > callAnswerTime) {
					conferenceAnswerTime = callAnswerTime; 
				}
				
				call.setCallControl(hasCallControl);
				xsiConference.addParticipant(call);
			}
			xsiConference.setAnswerTime(conferenceAnswerTime);
			
			xsiCallsMap.put(XSI_CONFERENCE, xsiConference);
			// The conference takes the current slot and the background is cleared, because both
			// merged legs now live inside it.
			backgroundCall = null; // conference has to be set as current call
			currentCall = xsiConference;
			
			updateCallsOnUi(); // get update on UI
		}
	}
	
	private void onConferenceUpdated(Variant eventData) throws TypeException {
		// If the conference endpoint no longer matches this device, the conference is ended
		// locally. Otherwise participants missing from the list are removed and listed ids are
		// added from the map.
		XsiConference xsiConference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
		if (xsiConference==null) {
			return;
		}
		
		Variant conferenceVariant = eventData.getSubValue("conference");
		if (conferenceVariant!=null) {
			Endpoint ep = this.getEndpointInfo(conferenceVariant);
			if(ep.endpointMatch == false){
				onCallEnded(XSI_CONFERENCE);
				return;
			}
			
			Variant participantsData = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
			if(participantsData!=null) {
				List<Variant> participantVariants = participantsData.getList();
				ArrayList<String> activeParticipants = new ArrayList<String>();
				for (Variant participantVariant : participantVariants) {
					activeParticipants.add(participantVariant.getSubValue("callId").getString());
				}
				for (XsiCall call : xsiConference.getParticipants()) {
					if (!activeParticipants.contains(call.getCallId())) {
						xsiConference.removeParticipant(call);
					}
				}
				for (String callId : activeParticipants) {
					XsiCall call = xsiCallsMap.get(callId);
					if (!xsiConference.hasParticipant(call)) {
						xsiConference.addParticipant(call);
					}
				}
		
				updateCallsOnUi(); // get update on UI
			}
		}
	}
	
	private void onConferenceReleased() {
		// With exactly one participant left, the conference entry is dropped and that call takes
		// the conference's slot; any other count ends the conference and all its participant
		// entries.
		XsiConference xsiConference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
		if (xsiConference==null) {
			return;
		}
		
		List<XsiCall> participants = xsiConference.getParticipants();
		if (participants.size()==1) { // remove conference and update calls
			xsiCallsMap.remove(XSI_CONFERENCE);

			if (xsiConference.equals(currentCall)) {
				currentCall = participants.get(0);
			} else {
				backgroundCall = participants.get(0);
			}
	
			updateCallsOnUi(); // get update on UI
		} else {
			onCallEnded(XSI_CONFERENCE);
		}
	}
	
	
	//----------------------------------------------------------------------------------
	// Misc
	//----------------------------------------------------------------------------------
	
	private void onCallsUpdated() {
		// Hides the spinner before asking the UI to redraw.
		hideBlockingSpinner();

		XsiCallEventsListener l = uiListener;
		if (l!= null) {
			l.updateUI();
		}
	}

	/**
	 * Both spinner methods delegate to CallController and hold this instance's monitor while doing
	 * so.
	 */
	private synchronized void showBlockingSpinner(Activity activity, int textResId) {
		CallController.getInstance().showBlockingSpinner(activity, textResId);
	}
	
	private synchronized void hideBlockingSpinner() {
		CallController.getInstance().hideBlockingSpinner();
	}

	public synchronized void setEndCallListener(EndCallListener listener) {
		endCallListener = listener;
	}
	
	public synchronized void removeEndCallListener(EndCallListener listener) {
		// Clears the listener only when it is the one passed in, so a newer listener registered in
		// the meantime stays attached.
		if (endCallListener == listener) {
			endCallListener = null;
		}
	}

	private synchronized void onCallEnded() {
		// Synchronized with the setter and remover, so the listener cannot change partway through
		// a notification.
		EndCallListener l = endCallListener;
		if (l!=null) {
			Logger2.debug(TAG, SUB_TAG+"onAllCallsEnded close UI ");
			l.onCallEnded();
		}
	}

	private void handleErrorCode(Variant data) {
		// Shows a message for each known conference or call error code; null data, a missing code
		// or a failed read gives the generic message.
		long code = -1;
		Logger2.debug(TAG, SUB_TAG+"handleErrorCode data "+data);
		if (data == null) {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
			return;
		}
		
		try {
			Variant errorCodeData = data.getSubValue("ErrorInfo/errorCode", 1);
			if (errorCodeData == null) {
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
				return;
			}
			
			code = errorCodeData.getInt();
			if (code == ALREADY_AT_MAX_PARTICIPANTS){
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorMaxParticipants));
			} else if (code == BLOCKED_BY_SESSION_ADMIN) {
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorBlockedBySessionAdmin));
			} else if (code == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorBlockedByZoneRestrictions));
			} else if (code == EMERGENCY_CALL_PRESENT){
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorEmergencyCallPresent));
			} else if (code == NO_CONFERENCE_PRESENT){
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorNoConferencePresent));
			} else if (code == NO_CALL_PRESENT){
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorNoCallPresent));
			} else if (code == CALL_ALREADY_IN_CONFERENCE){
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorCallAlreadyInConference));
			} else {
				Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
			}
		} catch (Exception e) {
			Toaster.show(ctx, ctx.getResources().getString(MiscResourceIds.errorGeneric));
			Logger2.errorWithCause(TAG, "handleErrorCode exception", e);
		}
	}
	
	private void updateCallsOnUi() {
		// When a current call exists, the timer is resynced to its answer time and the
		// notification is refreshed; the spinner is hidden and the UI redrawn in every case.
		XsiCall call = currentCall;
		if (call != null) {
			initCallTimer(call.getAnswerTime());
			
			CallController.getInstance().getAppNotificationManager().updateNotification();
		}
		onCallsUpdated();
	}

	private void initCallTimer(long answerTime) {
		// Timer and task are created lazily, the task running right away and then every 1000 ms.
		// The count is reset only for an answer time strictly between 0 and Long.MAX_VALUE;
		// otherwise it keeps counting. Example: answered 90,000 ms before now gives a count of 90.
		if(callTimer == null){
			callTimer = new Timer();
		}
		if(callTimerTask == null){
			callTimerTask = new CallTimerTask(this.callClockListener);
			callTimer.schedule(callTimerTask, 0,1000);
		}
		
		Date now = new Date();
		int currentCount = 0;
		if(answerTime > 0 && answerTime < Long.MAX_VALUE){
			currentCount = (int)(now.getTime() - answerTime)/1000;
			callTimerTask.resetCurrentCount(currentCount);
		}
	}

}
