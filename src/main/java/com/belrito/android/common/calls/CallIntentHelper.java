/*
 * Builds Intents aimed at the activity class given at construction, each with one of this class's
 * action strings and, for per-call actions, the call id under EXTRA_CALL_ID. The create methods
 * only build and return the Intent, while the send methods build one and start it at once with the
 * stored context. Every Intent starts from IntentFactory.newReceiverIntent, so the rest of its
 * setup is decided there.
 */
package com.belrito.android.common.calls;

import app.theme.IntentFactory;

import android.content.Context;
import android.content.Intent;

/**
 * Class helps to work with calls activities and create necessary {@link Intent}
 * 
 */
public class CallIntentHelper {
	public static final String ACTION_VOICE_CALL = "action_voice_call";
	public static final String ACTION_VOICE_CALL_UPDATE = "action_voice_call_update";
	public static final String ACTION_VOICE_CALL_SELECTED = "action_voice_call_selected";
	public static final String ACTION_XSI_CALL = "action_xsi_call";
	public static final String ACTION_ACCEPT_AUDIO_CALL = "action_accept_audio_call";
	public static final String ACTION_ACCEPT_VIDEO_CALL = "action_accept_video_call";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final int NO_CURRENT_CALL_ID = -1;

	private Context context;
	private Class<?> activity;

	/**
	 * Create a new instance, which creates needed {@link Intent}s, based on
	 * context and custom activity
	 * 
	 */
	public CallIntentHelper(Context context, Class<?> activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * The selected action gets no call id here; sendCallSelectedIntent adds EXTRA_CALL_ID after
	 * building it.
	 */
	private Intent createVoipCallSelectedIntent() {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_VOICE_CALL_SELECTED);
		return intent;
	}

	public Intent createAcceptAudioCallIntent() {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_ACCEPT_AUDIO_CALL);
		return intent;
	}

	public Intent createAcceptVideoCallIntent() {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_ACCEPT_VIDEO_CALL);
		return intent;
	}

	/**
	 * The id is stored as an int extra, so a receiver reads it with getIntExtra; for example,
	 * callId 3 gives action action_voice_call with EXTRA_CALL_ID set to 3.
	 */
	public Intent createVoipCallIntent(int callId) {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_VOICE_CALL);
		intent.putExtra(EXTRA_CALL_ID, callId);
		return intent;
	}

	public Intent createVoipCallUpdateIntent(int callId) {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_VOICE_CALL_UPDATE);
		intent.putExtra(EXTRA_CALL_ID, callId);
		return intent;
	}

	public Intent createXsiCallIntent() {
		Intent intent = IntentFactory.newReceiverIntent(context, activity);
		intent.setAction(ACTION_XSI_CALL);
		return intent;
	}

	/**
	 * Builds the same Intent as createVoipCallIntent and starts it right away through the stored
	 * context.
	 */
	public void sendCallIntent(int callId) {
		Intent intent = createVoipCallIntent(callId);
		context.startActivity(intent);
	}

	public void sendCallSelectedIntent(int callId) {
		Intent intent = createVoipCallSelectedIntent();
		intent.putExtra(EXTRA_CALL_ID, callId);
		context.startActivity(intent);
	}

	public void sendUpdateCallIntent(int callId) {
		Intent intent = createVoipCallUpdateIntent(callId);
		context.startActivity(intent);
	}

	/**
	 * Unlike the other send methods, this one puts no call id on the Intent.
	 */
	public void sendXsiCallIntent() {
		context.startActivity(createXsiCallIntent());
	}

}
