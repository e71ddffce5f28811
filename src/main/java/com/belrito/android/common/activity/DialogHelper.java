package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.ucaas.beta.R;

import java.lang.ref.WeakReference;

import app.log.Logger2;

/**
 * The call UI of an activity outside the call screen: the call dialogs, and what the call controller asks the
 * activity ({@link ActivityCallback}) to show when the active calls change.
 */
public class DialogHelper implements ActiveCallsUpdateListener {

	private static final String TAG = Logger2.uiTagFor(DialogHelper.class);

	private final WeakReference<Activity> activityRef;
	private boolean paused;
	private CallDialog callDialog;

	public DialogHelper(Activity activity) {
		activityRef = new WeakReference<>(activity);
		CallController controller = CallController.getInstance();
		if (controller != null) {
			controller.addActiveCallsUpdateListener(this);
		}
	}

	/** The view of a call dialog: the caller and the accept, accept with video and decline buttons. */
	public static View inflateCallView(Activity activity) {
		return activity.getLayoutInflater().inflate(R.layout.call_waiting_dialog, null);
	}

	public static CallDialog buildCallDialog(Activity activity, View callView) {
		return new CallDialog.Builder(activity).setView(callView).setCancelable(false).create();
	}

	/**
	 * Fills a call dialog view: the caller's name and number and the buttons; the accept with video button shows
	 * only for a video call with a listener for it.
	 */
	public static void configureCallDialog(boolean isVideo, String name, String number, View callView,
			View.OnClickListener acceptListener, View.OnClickListener acceptVideoListener,
			View.OnClickListener declineListener) {
		((TextView) callView.findViewById(R.id.callDialogName)).setText(name);
		((TextView) callView.findViewById(R.id.callDialogNumber)).setText(number);
		callView.findViewById(R.id.callDialogAccept).setOnClickListener(acceptListener);
		View acceptVideo = callView.findViewById(R.id.callDialogAcceptVideo);
		if (isVideo && acceptVideoListener != null) {
			acceptVideo.setVisibility(View.VISIBLE);
			acceptVideo.setOnClickListener(acceptVideoListener);
		} else {
			acceptVideo.setVisibility(View.GONE);
		}
		callView.findViewById(R.id.callDialogDecline).setOnClickListener(declineListener);
	}

	public void release() {
		dismissCallDialog();
		CallController controller = CallController.getInstance();
		if (controller != null) {
			controller.removeActiveCallsUpdateListener(this);
		}
		activityRef.clear();
	}

	public void pause() {
		paused = true;
	}

	public void refresh() {
		paused = false;
	}

	/** The activity came back while a native call runs: show its call control screen. */
	public void onPostResume() {
		paused = false;
		ActivityCallback callback = getCallback();
		if (callback != null) {
			callback.onShowXsiCall();
		}
	}

	/** The activity is in front again: a native call that runs shows its call control screen. */
	public void onActivityResumed() {
		CallController controller = CallController.getInstance();
		if (controller != null && controller.isNativeCallInProgress()) {
			onPostResume();
		}
	}

	/**
	 * An intent the activity was opened with: a missed call notification shows the call log; the incoming call
	 * notification's answer actions accept the call (with video for the video one); a ringing incoming call (the
	 * call intent, or the incoming call notification's tap) shows its call dialog.
	 */
	public void handleIntent(Intent intent) {
		if ("action_missed_calls".equalsIgnoreCase(intent.getAction())) {
			handleMissedCallIntent(intent);
		} else if (CallIntentHelper.ACTION_ACCEPT_AUDIO_CALL.equals(intent.getAction())) {
			dismissCallDialog();
			CallController.getInstance().acceptIncomingAudioCall();
		} else if (CallIntentHelper.ACTION_ACCEPT_VIDEO_CALL.equals(intent.getAction())) {
			dismissCallDialog();
			CallController.getInstance().acceptIncomingVideoCall();
		} else if (CallIntentHelper.ACTION_VOICE_CALL.equals(intent.getAction())) {
			showIncomingCallDialog(intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, CallIntentHelper.NO_CURRENT_CALL_ID));
		}
	}

	/** The call dialog of the ringing incoming call: accept, accept with video, or decline it. */
	private void showIncomingCallDialog(int callId) {
		Activity activity = activityRef.get();
		CallController controller = CallController.getInstance();
		Call call = controller != null ? controller.getCall(callId) : null;
		if (activity == null || call == null || call.getState() != 2) {
			return;
		}
		dismissCallDialog();
		View callView = inflateCallView(activity);
		callDialog = buildCallDialog(activity, callView);
		configureCallDialog(call.isVideo(), call.getDisplayName(), call.getDisplayNumber(), callView,
				v -> {
					dismissCallDialog();
					controller.acceptIncomingAudioCall();
				},
				v -> {
					dismissCallDialog();
					controller.acceptIncomingVideoCall();
				},
				v -> {
					dismissCallDialog();
					controller.declineIncomingCall();
				});
		callDialog.show();
	}

	private void dismissCallDialog() {
		if (callDialog != null) {
			callDialog.dismiss();
			callDialog = null;
		}
	}

	/** Opened from a missed call notification: clear the notification and show the call log. */
	public void handleMissedCallIntent(Intent intent) {
		Logger2.debug(TAG, "handleMissedCallIntent " + intent.getAction());
		CallController controller = CallController.getInstance();
		if (controller != null) {
			controller.getAppNotificationManager().clearMissedCallNotifications();
		}
		ActivityCallback callback = getCallback();
		if (callback != null) {
			callback.onShowCallLog();
		}
	}

	private ActivityCallback getCallback() {
		Activity activity = activityRef.get();
		if (activity instanceof ActivityCallback && !activity.isFinishing()) {
			return (ActivityCallback) activity;
		}
		return null;
	}

	/** Tells the activity that the calls changed (the call is the changed one, or null when a call ended). */
	private void notifyCallsChanged(Call call, boolean updated) {
		ActivityCallback callback = getCallback();
		if (callback != null && !paused) {
			callback.onCallStateChanged(call, updated);
		}
	}

	@Override
	public void onIncomingCallTerminated() {
		dismissCallDialog();
		notifyCallsChanged(null, false);
	}

	@Override
	public void onWaitingCallTerminated() {
		notifyCallsChanged(null, false);
	}

	@Override
	public void onCallInfoUpdated(Call call) {
		notifyCallsChanged(call, true);
	}

	@Override
	public void showDialpadTab() {
		ActivityCallback callback = getCallback();
		if (callback != null && !paused) {
			callback.showDialpadTab();
		}
	}

	@Override
	public void showRoomParticipants(Call call) {
		ActivityCallback callback = getCallback();
		if (callback != null && !paused) {
			callback.showRoomParticipants(call);
		}
	}

	@Override
	public void onAnswerCallViaBluetooth() {
		dismissCallDialog();
		CallController.getInstance().acceptIncomingAudioCall();
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		CallController.getInstance().declineIncomingCall();
	}
}
