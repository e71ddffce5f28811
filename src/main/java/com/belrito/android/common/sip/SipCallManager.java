/*
 * Tracks the app's VoIP calls by id in a CallInfoHolder and treats one of them as the current call
 * through currentCallId, which most user operations act on. User actions such as dialing,
 * accepting, holding, transferring, conferencing, video changes and DTMF update the local Call
 * objects and are forwarded to VoIPManager. Engine events come back through package-private
 * methods such as onCallStarted and onCallTerminated, which update Call state and notify the
 * single CallStateListener. Native phone state changes arrive through a TelephonyStateListener
 * registered in the constructor and cause VoIP calls to be held, hung up or rejected. Hold and
 * resume results arrive in HoldResumeFinish callbacks and are applied on newly started threads.
 */
package com.belrito.android.common.sip;

import app.call.session.CallInfoRequester;
import app.call.session.CallRecordingManager;
import app.config.parser.TestNumber;
import app.log.Logger2;
import app.log.Toaster;
import app.permission.PermissionChecker;
import app.ui.res.MiscResourceIds;
import app.util.SipUtils;
import app.util.TextScriptUtils;
import app.xsi.contact.Contact2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SipCallManager {

	/**
	 * Single listener for UI-facing call events; it stays null until setSipEventsListener is
	 * called, so most notifying sites check it for null first.
	 */
	CallStateListener sipEventsListener;
	Context context;

	public static final String TAG = Logger2.ccTagFor(SipCallManager.class);
	
	private VoIPManager voipManager;
	private CallInfoRequester callInfoLoader;

	private CallController callController;

	private VideoViewsAspectRatioListener videoViewsListener;
	
	// holds calls by their ids
	private CallInfoHolder callsHolder = new CallInfoHolder();

	/**
	 * Id of the call treated as current, or -1 for none. getCurrentCall looks this id up in
	 * callsHolder, so an id with no stored call yields null. It is set on dial, on accept and on
	 * conference creation, and it is moved by refreshCurrentCallId when the current call ends.
	 */
	int currentCallId = -1;
	
	private AudioManager audioManager;
	
	/**
	 * Once disableAutoHold sets this flag, nothing here clears it. While it is set, handleOffhook
	 * hangs up the current call instead of holding it.
	 */
	private boolean autoHoldDisabled = false;
	/**
	 * Computed once in the constructor from Build.MODEL and read only by handleIdle.
	 */
	private boolean isProblemDevice;
	
	/**
	 * Registering the inner listener here means native call state changes drive handleRinging,
	 * handleOffhook and handleIdle for the whole life of this instance.
	 */
	public SipCallManager(Context context, 
			CallController callController,
			VoIPManager voipManager,  
			PhoneCallStateHandler phoneCallStateHandler,
			CallInfoRequester callInfoRequester
			) {
		this.context = context;
		this.callController = callController;
		this.callInfoLoader = callInfoRequester;
		this.voipManager = voipManager;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		phoneCallStateHandler.addListener(new TelephonyCallStateListener());
		// Exact string match against Build.MODEL. Any model not in the list leaves the flag false.
		isProblemDevice = Arrays.asList("SM-G870A", "SM-G900A", "SM-G900F", "SM-G900FD", "SM-G900H", 
				"SM-G900P", "SM-G900T", "SM-G900V", "SM-G900W8", "SM-G900S", "SM-G906S", "SM-G900K",
				"SM-G906K", "SM-G900L", "SM-G906L", "SM-G903F").
				contains(Build.MODEL);
	}
	
	/**
	 * Maps the three TelephonyManager call states to their handlers. Any other state value is
	 * ignored, and incomingNumber is not used.
	 */
	private class TelephonyCallStateListener implements TelephonyStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
            	SipCallManager.this.handleRinging();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            	SipCallManager.this.handleOffhook();
            } else if (state == TelephonyManager.CALL_STATE_IDLE){
            	SipCallManager.this.handleIdle();
            }
		}
	}
	
	/**
	 * Returns true as soon as any test number from the UC configuration matches according to
	 * TextScriptUtils.phoneNumbersMatch. It returns false when the configuration has no test
	 * numbers.
	 */
	public boolean isUcConfiguredNumber(String phoneNumber) {
		for(TestNumber testNumber : callController.getUCConfiguration().getTestNumbers()){
			if(TextScriptUtils.phoneNumbersMatch(testNumber.getNumber(), phoneNumber)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Entry point for dialing. With a current call, the new call is not started here: the current
	 * call is held first, and a ResumeCallback carrying every dial parameter plus the current call
	 * is passed as the hold completion listener. Without a current call, the method dials at once
	 * with no old call.
	 */
	public void startOutgoingCallWithTransfer(
			final boolean isVideo, 
			final String remoteContactUri,
			final int transferTalkFirstCallId,
			final boolean isFAC,
			final ArrayList<String> waitingDTMF,
			final boolean isTestCall,
			final String originalNumber
			) {
		
		// The warning is shown before either path runs, so it appears even if the dial later
		// fails.
		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			Toaster.show(this.context, this.context.getString(MiscResourceIds.voipCallWarning));
		}
		Call currentCall = getCurrentCall();
		
		if (currentCall != null) {
			holdCallInternal(new ResumeCallback(
					this, 
					isVideo, 
					remoteContactUri,
					currentCall,
					transferTalkFirstCallId,
					isFAC,
					waitingDTMF,
					isTestCall,
					originalNumber
					));
		} else {
			// A null oldCall sends startOutgoingCallInternal down its first-call branch, which
			// sets the audio mode and resets recording.
			startOutgoingCallInternal(isVideo, remoteContactUri, null, transferTalkFirstCallId, isFAC, waitingDTMF, isTestCall, originalNumber);
		}
		
	}

	public void startOutgoingCall(
			final boolean isVideo, 
			final String remoteContactUri,
			boolean isFAC,
			final ArrayList<String> waitingDTMF,
			boolean isTestCall,
			String originalNumber
			) {
		// A transferTalkFirstCallId of -1 is the value completeTransfer treats as having no linked
		// call.
		startOutgoingCallWithTransfer(isVideo, remoteContactUri, -1, isFAC, waitingDTMF, isTestCall, originalNumber);
	}
	
	/**
	 * Runs under the instance lock. The uri is normalized with SipUtils.toSipUri before it reaches
	 * the engine, and that same normalized form is later used for the caller lookup.
	 */
	synchronized final void startOutgoingCallInternal(
			boolean isVideo, 
			String remoteContactUri,
			Call oldCall,
			int transferTalkFirstCallId,
			boolean isFAC,
			final ArrayList<String> waitingDTMF,
			boolean isTestCall,
			String originalNumber) {
		
		remoteContactUri = SipUtils.toSipUri(remoteContactUri);
		
		IVoIPCall newCall = voipManager.startOutgoingCall(remoteContactUri, isVideo);
		
		// A null result means the engine did not create a call. CallController is told there is no
		// call only when no current call remains, so a call held for this dial keeps the in-call
		// state.
		if (newCall == null) {
			Toaster.show(context, context.getString(MiscResourceIds.outgoingCallFailed));
			if (!hasCurrentCall()) {
				CallController.getInstance().notifyNoCall();
			}
			return;
		}
		
		CallController.getInstance().notifyInCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallRinging();
		}
		
		Contact2 contactInfo = new Contact2();		

		int id = newCall.getCallID();
		// The new id becomes current before the Call is stored. Until the addCall below runs,
		// getCurrentCall returns null.
		currentCallId = id;

		// The Contact2 passed in is still empty at this point; lookupCallerInfo at the end of this
		// method fills it.
		Call call = new Call(id, contactInfo, 1, 
				isVideo, transferTalkFirstCallId, isFAC, waitingDTMF, isTestCall, originalNumber);

		callsHolder.addCall(call);

		// When an old call exists, the listener gets onCallAdded, except for FAC calls, which get
		// no add notification. A first call instead switches the audio mode to in-communication,
		// resets recording and reports onNewOutgoingCall.
		if (oldCall != null) {
			if (!call.isFAC()) {
				if (sipEventsListener != null) {
					sipEventsListener.onCallAdded(oldCall, call);
				}
			}
		} else {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			CallRecordingManager.getInstance().reset();
			
			if (sipEventsListener != null) {
				sipEventsListener.onNewOutgoingCall(call);
			}
		}

		// No PAI name or alternative numbers exist yet for an outgoing call, so both are passed as
		// null.
		lookupCallerInfo(remoteContactUri, null, null, contactInfo, id);
	}
	
	
	/**
	 * Continues only when the call is not on hold and either a native call is active or the call
	 * is not the current one. Example: currentCallId is 5 and an event arrives for call 7, which
	 * is not held, with no native call: call 7 gets Call.holdCall(). An event for call 5 while a
	 * native call is active goes through holdCurrentCall, which uses the engine, and then shows
	 * the toast.
	 */
	private void handleCallHoldUpdated(final int bgCall) {
		// puts a background call that is not on hold back on hold,
		// or puts the current call on hold while a native call is active

		Logger2.debug(TAG, "onCallHoldUpdated#" + bgCall);
		Call call = getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		boolean isNativeCall = CallController.getInstance().isNativeCallInProgress();		
		
		// Put the other way, this returns when the call is held, or when it is the current call
		// and no native call is in progress.
		if (call.isOnHold() || !(isNativeCall || bgCall != currentCallId)) {
			return;
		}
		
		Logger2.debug(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active"); 
		Logger2.debug(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + bgCall); 

		if (bgCall != currentCallId) {
			call.holdCall();
		} else {
			holdCurrentCall();
		}
		
		if (isNativeCall){
			Toaster.show(context, this.context.getString(MiscResourceIds.nativeCallInProgress));
		}
	}
	
	/**
	 * A native call went off-hook. Any waiting VoIP call is rejected first. The current call is
	 * hung up if it is not accepted or handed over, or if restricted mode is on; otherwise it is
	 * held unless it already is. Any ringing call is rejected afterwards, even when there is no
	 * current call.
	 */
	private void handleOffhook() {
		
		if (hasCurrentCall()) {
			if(hasWaitingCall()){
				rejectAndTerminateCall(getWaitingCall());
			}
			Call call = getCurrentCall();
			
			if (call == null 
					|| !call.isAcceptedOrHandover()
					|| autoHoldDisabled) {
				hangupCurrentCall();
			}else{
				// The audio mode drops to normal before the hold. The success path of
				// resumeCurrentCall sets it back to in-communication.
				audioManager.setMode(AudioManager.MODE_NORMAL);
			
				if (!call.isOnHold()) {
					holdCurrentCall();
				}
			}
		}
		
		if (hasRingingCall()) {
			rejectAndTerminateCall(getRingingCall());
		}
	}
	
	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * Error codes 0 and 1 take the success path, 2 takes the failure path, and any other code does
	 * nothing. Each path runs on a new named thread and re-reads the current call at run time, so
	 * a call that ended in the meantime is skipped. On success, a remotely held call only reports
	 * onRemoteHold; otherwise the Call is marked held. On failure, the Call is marked resumed.
	 */
	private void holdCurrentCall() {
		holdCallInternal(new IVoIPCall.HoldResumeFinish() {
			@Override
			public void Complete(int errorCode) {
				
				String threadName;
				
				Runnable runnable;
				
				switch (errorCode) {
				case 0:
				case 1:
					threadName = "ExplicitHoldOperationSuccessThread";
					
					runnable = new Runnable() {
						public void run() {
							Call currentCall = SipCallManager.this.getCurrentCall();
							
							if (currentCall == null) {
								return;
							}
							
							if (currentCall.isRemoteHold()) {
								if (SipCallManager.this.sipEventsListener != null) {
									SipCallManager.this.sipEventsListener.onRemoteHold();
								}
								return;
							}
							
							currentCall.holdCall();
							if (SipCallManager.this.sipEventsListener != null) {
								SipCallManager.this.sipEventsListener.onExecuteCurrentCallHold();
							}
						}
					};
					break;

				case 2:
					threadName = "ExplicitHoldOperationFailedThread";
					
					runnable = new Runnable() {
						public void run() {
							Call currentCall = SipCallManager.this.getCurrentCall();
							
							if (currentCall == null) {
								return;
							}
							
							if (currentCall.isRemoteHold()) {
								if (SipCallManager.this.sipEventsListener != null) {
									SipCallManager.this.sipEventsListener.onRemoteHold();
								}
								return;
							}
							currentCall.resumeCall();
							
							if (SipCallManager.this.sipEventsListener != null) {
								SipCallManager.this.sipEventsListener.onExecuteCurrentCallResume();
							}
						}
					};
					break;

				default:
					return;
				}
				
				Thread thread = new Thread(threadName) {
					public void run() {
						runnable.run();
					}
				};

				thread.start();
			}
		});
	}
	
	/**
	 * Shared by hold, swap, dial-while-in-call and accept-waiting. With no current call, the
	 * listener is never invoked, so swap and accept-waiting do nothing. A remotely held call
	 * completes synchronously on the caller's thread with code 1, which is the success path, and
	 * the engine is not called.
	 */
	private void holdCallInternal(IVoIPCall.HoldResumeFinish operationListener) {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		if (call.isRemoteHold()) {
			// report the hold as already completed
			operationListener.Complete(1);
		} else {
			voipManager.holdCallWithListener(currentCallId, operationListener);
		}
	}
	
	/**
	 * Refused with a toast while a native call is in progress. On success, the audio mode returns
	 * to in-communication before the Call is resumed. On failure, the Call state is left
	 * untouched: either onRemoteHold or onExecuteCurrentCallHold is reported, so the UI shows the
	 * call as still held.
	 */
	final void resumeCurrentCall() {
		
		if (CallController.getInstance().isNativeCallInProgress()) {
			Toaster.show(context, this.context.getString(MiscResourceIds.nativeCallInProgress));
			return;
		}

		IVoIPCall.HoldResumeFinish listener = new IVoIPCall.HoldResumeFinish() {
			@Override
			public void Complete(int errorCode) {
				String threadName;
				Runnable runnable;

				switch (errorCode) {
				case 0:
				case 1:
					threadName = "ExplicitResumeOperationSuccessThread";

					runnable = new Runnable() {
						public void run() {
							
							Call currentCall = SipCallManager.this.getCurrentCall();
							
							if (currentCall == null) {
								return;
							}

							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							
							currentCall.resumeCall();
							
							if (SipCallManager.this.sipEventsListener != null) {
								SipCallManager.this.sipEventsListener.onExecuteCurrentCallResume();
							}
						}
					};
					break;

				case 2:
					threadName = "ExplicitResumeOperationFailedThread";

					runnable = new Runnable() {
						public void run() {
							Call currentCall = 
									SipCallManager.this.getCurrentCall();

							if (currentCall == null) {
								return;
							}

							if (currentCall.isRemoteHold()) {
								if (SipCallManager.this.sipEventsListener != null) {

									SipCallManager.this.sipEventsListener
											.onRemoteHold();
								}
								return;
							}
							if (SipCallManager.this.sipEventsListener != null) {
								SipCallManager.this.sipEventsListener
										.onExecuteCurrentCallHold();
							}
						}
					};
					break;

				default:
					return;
				}
				Thread thread = new Thread(threadName) {
					public void run() {
						runnable.run();
					}
				};
				thread.start();
			}
		};
		
		// The listener is built first, but the engine is asked to resume only when a current call
		// exists.
		Call currentCall = getCurrentCall();
		
		if (currentCall != null) {
			voipManager.resumeCall(currentCallId, listener);
		}
	}
	
	/**
	 * Rejects the call at the engine, drops it locally through endCall, which may move
	 * currentCallId, and reports it to the listener with true. A null call is ignored.
	 */
	private void rejectAndTerminateCall(Call call){
		if(call == null){
			return;
		}
		
		int id = call.getId();
		voipManager.rejectCall(id);
		
		endCall(id);
		
		if(this.sipEventsListener != null){
			this.sipEventsListener.onCallTerminated(true, call);
		}
	}

	/**
	 * Picks resume or hold from the current call's local hold flag. Without a current call it does
	 * nothing.
	 */
	public void toggleHold() {
		Call call = getCurrentCall();

		if (call != null) {
			if(call.isOnHold()){
				resumeCurrentCall();
			}else{
				holdCurrentCall();
			}
		}
	}
	
	/**
	 * Always answers as audio. If the Call was flagged as video, the flag is cleared before the
	 * engine accept, and the id becomes current before that accept.
	 */
	public void acceptIncomingCall(final int callId) {
		Logger2.error(TAG, "[videocall] 2call acceptIncoming " + callId);
		CallController.getInstance().notifyInCall();
		currentCallId = callId;
		
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		
		Call currentCall = getCurrentCall();
		
		if (currentCall != null && currentCall.isVideo()) {
			disableVideo(callId);
		}
		
		voipManager.acceptIncomingAudioCall(callId);
		
		Logger2.error(TAG, "[videocall] 2call after acceptIncoming ");
	}
	
	/**
	 * Unlike acceptIncomingCall, the Call's video flag is left as it is.
	 */
	public void acceptIncomingVideoCall(final int callId) {
		Logger2.debug(TAG, "[videocall] acceptIncomingVideoCall");
		CallController.getInstance().notifyInCall();
		
		currentCallId = callId;
		
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		voipManager.acceptIncomingVideoCall(callId);
	}
	
	public void setSipEventsListener(CallStateListener listener) {
		sipEventsListener = listener;
	}

	/** A call that a native call would auto-hold is ended instead: the calls may not rely on the cellular line. */
	public boolean isRestrictedMode() {
		return autoHoldDisabled;
	}

	public void disableAutoHold() {
		autoHoldDisabled = true;
	}
	
	/**
	 * The call leaves the holder in every branch; an accepted or handed-over call is also marked
	 * terminated first. If it was the current call, currentCallId moves to the first remaining
	 * call, or to -1. Example: with calls [3, 8] and call 3 current, ending 3 makes 8 current.
	 */
	public synchronized void endCall(int callId) {
		Call call = getCall(callId);
		
		if (call != null) {
			if (call.isAcceptedOrHandover()) {
				call.terminateCall();
				
				callsHolder.removeCall(callId);
			} else {
				callsHolder.removeCall(callId);
			}
		} else {
			callsHolder.removeCall(callId);
		}
		
		if (currentCallId == callId) {
			refreshCurrentCallId();
		}
	}
	
	/**
	 * Marks the Call terminated before the engine hangup, so a repeated call returns early on the
	 * isTerminated check. The call stays in the holder; it is removed only through endCall, for
	 * example when onCallTerminated runs.
	 */
	public void hangupCurrentCall() {
		Call call = getCurrentCall();
		
		if (call == null || call.isTerminated()) {
			return;
		}
		
		call.terminateCall();
		voipManager.hangupCall(call.getId());
	}
	
	/**
	 * Same steps as hangupCurrentCall, but for any stored id.
	 */
	public void hangupCall(final int callId) {
		Call call = getCall(callId);
		
		if (call == null || call.isTerminated()) {
			return;
		}
		
		call.terminateCall();
		voipManager.hangupCall(callId);
	}
	
	/**
	 * The local Call flag is changed before the engine request, using the current id.
	 */
	public void muteCurrentCall() {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		call.muteCall();
		
		voipManager.muteCall(currentCallId);
	}

	/**
	 * The call is removed through endCall before it is marked completed elsewhere. It is reported
	 * to the listener with false, whereas onCallRingingElsewhere reports with true.
	 */
	void onCallCompletedElsewhere(final int callId) {
		Logger2.verbose(TAG, "onCallCompletedElsewhere#"); 

		Call call = getCall(callId);
		
		if(call == null){
			return;
		}
	
		endCall(callId);
		
		call.completeElsewhere();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallTerminated(false, call);
		}
		
		Toaster.show(context, this.context.getString(MiscResourceIds.callCompletedElsewhere));
	}
	
	/**
	 * The local video flag is cleared before the engine is asked to remove video.
	 */
	public void removeVideo() {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		disableVideo(call.getId());
		
		voipManager.removeVideo(call.getId());
	}
	
	public void unmuteCurrentCall() {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		call.unmuteCall();
		
		voipManager.unmuteCall(currentCallId);
	}
	
	public void showHandoverUnavailable(){
		Toaster.show(context, this.context.getString(MiscResourceIds.handoverUnavailable));
	}
	
	/**
	 * Refused with a toast if the current call is held. With several calls, a warning toast is
	 * shown but the handover still starts.
	 */
	public void startHandover() {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		if ( call.isOnHold() ){
			Toaster.show(context, this.context.getString(MiscResourceIds.handoverCallOnHold));
			return;
		}
		
		if( hasMultipleCalls() ){
			Toaster.show(context, this.context.getString(MiscResourceIds.handoverMultipleCalls));
		} 
		
		call.startHandover();
		
		if (sipEventsListener != null) {
			sipEventsListener.onStartHandover();
		}
	}
	
	public void onHandoverCompleted(boolean success) {
		if (!success) {
			Toaster.show(context, this.context.getString(MiscResourceIds.handoverFailed));
		}
		
		if (sipEventsListener != null) {
			sipEventsListener.onHandoverCompleted();
		}
	}
	
	/**
	 * The current call is the consultative one. Its own transfer-talk-first id is used if set;
	 * otherwise another call that points back at the current call is searched for. Example:
	 * current call 9 has -1, and call 4 is transfer-talk-first with id 9, so 4 is found, both
	 * calls are marked completed, and the engine gets transferCall(4, 9). If no linked call is
	 * found, nothing happens.
	 */
	public synchronized void completeTransfer() {
		Call currentCall = getCurrentCall();

		if (currentCall == null) {
			return;
		}
		
		int transferTalkFirstId = currentCall.getTransferTalkFirstId();
		
		int consultativeCallId = currentCallId;
		
		if (transferTalkFirstId == -1) {
			// look for the other call whose transfer-talk-first id is the current call
			
			ArrayList<Call> calls = callsHolder.getCallsList();
			
			for (Call call : calls) {
				if (call != null && call.getId() != currentCallId && 
						call.isTransferTalkFirst() && call.getTransferTalkFirstId() == currentCallId) {
					transferTalkFirstId = call.getId();
					break; 
				}
			}
		}
		
		if (transferTalkFirstId != -1) {
			currentCall.transferCompleted();
			
			Call transferTalkFirstCall = getCall(transferTalkFirstId);
			
			if (transferTalkFirstCall != null) {
				transferTalkFirstCall.transferCompleted();
			}

			voipManager.transferCall(transferTalkFirstId, consultativeCallId);
		}
	}

	/**
	 * Only the local flag changes here; callers make the engine request themselves.
	 */
	private synchronized void disableVideo(int callId) {
		Call call = callsHolder.getCall(callId);
		
		if (call != null) {
			call.setVideo(false);
		}
	}

	/**
	 * Refreshes the display information under the lock but notifies the listener outside it. If
	 * the id is no longer stored, for example after a late lookup reply, nothing is reported.
	 */
	private void updateCallInfo(int callId) {
		Call call;
		
		synchronized (this) {
			call = callsHolder.getCall(callId);
			
			if (call == null) {
				return;
			}
			
			call.updateDisplayInformation();
		}
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallInfoGathered(call);
		}
	}
	
	/**
	 * Marks the call remotely held, notifies the listener, and then lets handleCallHoldUpdated
	 * decide whether a local hold is also needed.
	 */
	synchronized void onRemoteHold(final int bgCall) {
		
		Call call = callsHolder.getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		call.remoteHoldCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onRemoteHold();
		}
		
		handleCallHoldUpdated(bgCall);
	}
	
	/**
	 * The call is marked resumed locally. onRemoteResume is reported only for the current call and
	 * only with no native call active. handleCallHoldUpdated can then put a resumed background
	 * call back on hold, so only the current call ends up resumed.
	 */
	synchronized void onRemoteResume(int bgCall) {
		
		Call call = callsHolder.getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		call.resumeCall();
		
		if (sipEventsListener != null && bgCall == currentCallId &&
				!CallController.getInstance().isNativeCallInProgress()) {
			sipEventsListener.onRemoteResume();
		}
		
		handleCallHoldUpdated(bgCall);
	}
	
	/**
	 * A video call that gets updated is treated as downgraded to audio. An audio call gets
	 * onVideoInviteAnswered with false. onCallUpdated itself is reported only for the current
	 * call.
	 */
	void onCallUpdated(final int bgCall) {
		
		Call call = getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		if (call.isVideo()) {
			disableVideo(bgCall);
			
			if (sipEventsListener != null) {
				sipEventsListener.onDowngradedToAudio();
			}
		} else {
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(call, false);
			}
		}
		
		if (sipEventsListener != null && bgCall == currentCallId) {
			sipEventsListener.onCallUpdated(call);
		}
	}
	
	synchronized void onCallStarted(IVoIPCall voIPCall) {
		Call call = getCall(voIPCall.getCallID());
		
		if (call == null) {
			return;
		}
		
		call.startCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallEstablished(call);
		}
	}
	
	/**
	 * Order matters: remote info from the engine's callUri is applied first, then the call is
	 * started and reported. After that, an outgoing video call is checked against whether video
	 * actually started, and any queued DTMF strings are sent.
	 */
	synchronized void onOutgoingCallAccepted(IVoIPCall voIPCall) {
		final int callId = voIPCall.getCallID();
		IUri[] alternativeContacts = voIPCall.callAlternativeUris();
		
		Logger2.verbose(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
		
		Call call = callsHolder.getCall(callId);
		
		if (call == null) {
			return;
		}
		
		boolean isVideo = voIPCall.isStartedVideo();
		
		IUri remoteContactInfo = voIPCall.callUri();
		
		if (remoteContactInfo != null) {
			String userUri = remoteContactInfo.getUserName();
			String name = remoteContactInfo.getDisplayName();

			updateRemoteInfo(callId, userUri, alternativeContacts, name);
		}
		
		call.startCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallEstablished(call);
		}
		
		if (isOutgoingVideoCall(callId)) {
			// The peer answered without video, so the local flag is cleared before the answer is
			// reported with false.
			if (!isVideo) {
				disableVideo(callId);
			}
			
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(call, isVideo);
			}
		}
		
		if (call.hasWaitingDTMFs()) {
			final ArrayList<String> dtmfs = call.getWaitingDTMFs();
			
			// A separate thread is used because sendWaitingDtmfs sleeps between strings.
			Thread thread = new Thread("DialPinsThread") {
				public void run() {
					sendWaitingDtmfs(call, dtmfs);
				}
			};
			
			thread.start();
		}
	}
	
	/***
	 * Sends the waiting DTMF strings, waiting 3 seconds before each one,
	 * as long as the call stays the current call.
	 * 
	 * @param call
	 * @param dtmfs we do not validate numbers in any way
	 */
	private void sendWaitingDtmfs(final Call call, final ArrayList<String> dtmfs) {
		// The wait applies before every string, including the first. Example: for two strings, the
		// first is sent after 3 s and the second after another 3 s. Sending stops as soon as this
		// call is no longer the current call.
		long recommendedWaitingToTotalTimeMillis = 3000;
		
		for(String dtmf : dtmfs){
			try {
				Thread.sleep(recommendedWaitingToTotalTimeMillis);
			} catch (InterruptedException e) {
				//do nothing
			}
			
			if(this.getCurrentCall() == null 
					|| call.getId() != currentCallId){
				return;
			}
			
			int end = dtmf.length();
			
			// Each character goes through sendDtmf, which targets whichever call is current at
			// that moment; the check above has just confirmed that this is the same call.
			for(int i = 0; i < end; i++){
				char chD = dtmf.charAt(i);
				
				sendDtmf(chD);
			}
		}
	}
	
	/**
	 * Clears the pending-participant marks on every other call and marks the conference set-up as
	 * failed on the current call. It then resumes the current call, which does nothing while a
	 * native call is in progress.
	 */
	synchronized void onCreateConferenceFailed() {
		ArrayList<Call> otherCalls = this.getOtherCalls();

		for(Call otherCall : otherCalls){
			otherCall.resetPendingParticipant();
		}
		
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		call.initConferenceFailed();
		
		
		// resume current call
		resumeCurrentCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCreateConferenceFailed();
		}
	}
	
	/**
	 * Re-keys the current Call under the conference: it is removed under its old id before
	 * startConference, then added again, and currentCallId becomes confId. It is also unmuted.
	 */
	synchronized void onConferenceCreated(int confId) {
		Logger2.debug(TAG, "[videocall] onConferenceCreateSuccess()");
		
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		callsHolder.removeCall(call.getId());
		
		call.startConference(confId);
		
		currentCallId = confId;
		
		callsHolder.addCall(call);
		
		call.unmuteCall();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCreateConferenceSuccess();
		}
	}
	
	/**
	 * Pending marks are cleared, and the failed number's contact is removed from the conference
	 * call so that the display no longer lists it.
	 */
	void onAddParticipantFailed(String number) {
		ArrayList<Call> otherCalls = this.getOtherCalls();

		for(Call otherCall : otherCalls){
			otherCall.resetPendingParticipant();
		}
		
		Call call = getConferenceCall();
		
		if (call == null) {
			return;
		}
		
		call.removeRemoteContactInfo(number);
		call.updateDisplayInformation();
		
		if (sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantFailed();
			sipEventsListener.onCallInfoGathered(call);
		}
	}
	
	void onAddParticipantSuccess() {
		Call call = getConferenceCall();
		
		if (call == null) {
			return;
		}
		
		if (sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}	
	}
	
	/**
	 * Reading the field once into a local variable keeps the null check and the use on the same
	 * object, even if clearVideoListener runs in between.
	 */
	void setLocalAspectRatio(float ratio) {
		VideoViewsAspectRatioListener listener = videoViewsListener; 
		
		if(listener != null){
			listener.setLocalVideoViewAspectRatio(ratio);
		}
	}
	
	public void clearVideoListener() {
		videoViewsListener = null;
	}
	
	void setRemoteAspectRatio(float ratio) {
		VideoViewsAspectRatioListener listener = videoViewsListener; 
		
		if(listener != null){
			listener.setRemoteVideoViewAspectRatio(ratio);
		}
	}
	
	public void setVideoViews(RelativeLayout localVideo, RelativeLayout remoteVideo, 
			View.OnClickListener listener) {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		voipManager.setVideoViews(call.getId(), localVideo, remoteVideo, listener);
	}
	
	/**
	 * Besides storing the listener, this clears the engine's video views for the current call.
	 */
	public void setVideoListener(VideoViewsAspectRatioListener listener) {
		videoViewsListener = listener;
		
		Call call = getCurrentCall();
		
		if (call != null) {
			voipManager.clearVideoViews(call.getId());
		}
	}
	
	/**
	 * Remote video start and stop events reach the listener only for the current call.
	 */
	void onRemoteVideoStarted(IVoIPCall voIPCall) {
		int callId = voIPCall.getCallID();
		
		if (currentCallId == callId) {
			VideoViewsAspectRatioListener listener = videoViewsListener;
			
			if (listener != null) {
				listener.onRemoteVideoStarted();
			}
		}
	}
	
	void onRemoteVideoStopped(IVoIPCall voIPCall) {
		int callId = voIPCall.getCallID();
		
		if (currentCallId == callId) {
			VideoViewsAspectRatioListener listener = videoViewsListener;
			
			if (listener != null) {
				listener.onRemoteVideoStopped();
			}
		}
	}
	
	void onOutgoingCallRejected(final int bgCall) {
		Logger2.verbose(TAG, "onOutgoingCallRejected#"); 
		
		Toaster.show(context, context.getString(MiscResourceIds.outgoingCallRejected));
		
		removeRejectedCall(bgCall);
	}
	
	/**
	 * Shared with onOutgoingCallRejected, which adds the toast. The call is reported to the
	 * listener with true.
	 */
	void removeRejectedCall(final int bgCall) {
		Logger2.verbose(TAG, "onOutgoingCallRejected#"); 
		
		Call call = getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		endCall(bgCall);
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallTerminated(true, call);
		}
	}
	
	void onCallRingingElsewhere(final int bgCall) {
		Logger2.verbose(TAG, "onCallRingSplash#"); 
		
		Call call = getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		endCall(bgCall);
		
		call.completeElsewhere();
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallTerminated(true, call);
		}
	}
	
	void onTransferSuccess() {
		Logger2.debug(TAG, "transfer is successful");
		Toaster.show(context, context.getString(MiscResourceIds.transferSuccessful) );
	}
	
	/**
	 * Ignored when there is no current call.
	 */
	void onTransferFailed() {
		if (!hasCurrentCall()) {
			return;
		}
		
		if (sipEventsListener != null) {
			sipEventsListener.onTransferFailed();
		}
	}
	
	/**
	 * Early media matters only for an outgoing call that is not yet accepted; any other call
	 * ignores it.
	 */
	synchronized void onEarlyMediaReceived(int bgCall) {
		Call call = callsHolder.getCall(bgCall);
		
		if (call == null) {
			return;
		}
		
		if (call.isOutgoing() && !call.isAccepted()) {
			call.startEarlyMedia();
			
			if (sipEventsListener != null) {
				sipEventsListener.onEarlyMediaReceived(call);
			}
		}
	}
	
	void onCallQualityChanged(IVoIPCall voIPCall, int qualityOrdinal) {
		int bgCall = voIPCall.getCallID();
		
		if (currentCallId == bgCall) {
			if (sipEventsListener != null) {
				sipEventsListener.onCallQualityChanged(qualityOrdinal);
			}	
		}
	}
	
	/**
	 * The engine ended the call. Unknown ids are ignored; a known call is removed and reported
	 * with false.
	 */
	synchronized void onCallTerminated(final int bgCall) {
		Logger2.verbose(TAG, "[videocall] onCallTerminated " + bgCall); 
		
		Call call = callsHolder.getCall(bgCall);
		if (call == null) {
			return;
		}
		
		endCall(bgCall);
		
		if (sipEventsListener != null) {
			sipEventsListener.onCallTerminated(false, call);
		}
	}
	
	/**
	 * The local video flag is set before the engine is asked to add video.
	 */
	public void upgradeToVideo() {
		Call currentCall = getCurrentCall();
		
		if (currentCall == null) {
			return;
		}
		
		enableVideo(currentCall.getId());
		
		voipManager.addVideo(currentCall.getId());
	}
	
	private synchronized void enableVideo(int callId) {
		Call call = callsHolder.getCall(callId);
		
		if (call != null) {
			call.setVideo(true);
		}
	}
	
	/**
	 * When CallController reports video as unavailable, the invite is rejected at once. Otherwise
	 * the listener is given a VideoUpgradeListener whose accept and decline set the local flag and
	 * answer the engine invite.
	 */
	void askForVideoUpgrade(final int callId) {
		
		Call call = getCall(callId);
		
		if (call == null) {
			return;
		}
		
		if (!CallController.getInstance().isVideoAvailable()) {
			Logger2.verbose(TAG, "reject upgrade to video");
			voipManager.rejectVideoInvite(callId);
		} else {
			if (sipEventsListener != null) {
				sipEventsListener.askForVideoUpgrade(call, new VideoUpgradeListener() {
					
					public void decline() {
						disableVideo(callId);
						voipManager.rejectVideoInvite(callId);
					}
					
					public void accept() {
						enableVideo(callId);
						voipManager.acceptVideoInvite(callId);
					}
				});
			}
		}		
	}
	
	/**
	 * Acts only for the current call. A call already flagged as video reports the invite as
	 * accepted; an audio call is treated as a new upgrade request.
	 */
	void handleVideoInviteAnswered(int callId) {
		Call call = getCall(callId);
		
		if (call == null) {
			return;
		}
		
		if (currentCallId == callId) {
			if (call.isVideo()) {
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, true);
				}
			} else {
				askForVideoUpgrade(callId);
			}
		}
	}
	
	private boolean isOutgoingVideoCall(int callId) {
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	private synchronized boolean isVideoCall(int callId) {
		Call call = callsHolder.getCall(callId);
		
		return call != null && call.isVideo(); 
	}

	private synchronized boolean isOutgoingCall(int callId) {
		Call call = callsHolder.getCall(callId);
		
		return call != null && call.isOutgoing();
	}
	
	/**
	 * With no current id, this falls back to the first stored call, and returns false when there
	 * are no calls.
	 */
	public synchronized boolean isCurrentCallVideo() {
		if (currentCallId == -1) {
			ArrayList<Call> calls = callsHolder.getCallsList();
			
			if (calls.isEmpty()) {
				return false;
			} else {
				return calls.get(0).isVideo();
			}
		}
		
		return isVideoCall(currentCallId);
	}
	
	/**
	 * State 4 is the state onIncomingCall2 gives a call that arrives while another is current;
	 * state 2 is the one it gives a ringing call.
	 */
	public synchronized boolean hasWaitingCall() {
		return hasCallInState(4);
	}
	
	private Call getRingingCall() {
		return getCallByState(2);
	}
	
	private Call getWaitingCall() {
		return getCallByState(4);
	}
	
	public synchronized boolean hasCalls() {
		return !callsHolder.getCallsList().isEmpty();
	}
	
	public synchronized boolean hasRingingCall() {
		return hasCallInState(2);
	}
	
	/**
	 * Linear scan that skips null entries. getCallByState below returns the first match in list
	 * order.
	 */
	private synchronized boolean hasCallInState(int state) {
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		int size = calls.size();
		for (int i = 0; i < size; i++) {
			Call call = calls.get(i);
			
			if (call != null && call.getState() == state) {
				return true;
			}
		}
		return false;
	}
	
	private synchronized Call getCallByState(int state) {
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		int size = calls.size();
		for (int i = 0; i < size; i++) {
			Call call = calls.get(i);
			
			if (call != null && call.getState() == state) {
				return call;
			}
		}
		return null;
	}
	
	/**
	 * The number comes from the user part of the uri. An empty number puts the placeholder text
	 * into both number and name, with no lookup. A FAC number keeps its number and gets no lookup.
	 * Any other number starts an asynchronous request whose callback fills the name fields.
	 */
	private void lookupCallerInfo(String remoteContactUri,	String paiName,
			String[] alternativeNumbers, final Contact2 contactInfo,
			final int bgCall) {

		String number = SipUtils.getUserPart(remoteContactUri);
		
		Logger2.verbose(TAG, "[lookup] extract info for number: " + number);
		
		boolean noNumber = TextUtils.isEmpty(number);
		
		contactInfo.setNumber(number);
		
		if (noNumber) {
			String privateNumberText = context.getString(MiscResourceIds.emptyNumberText);
			
			contactInfo.setNumber(privateNumberText);
			contactInfo.setName(privateNumberText);
			
		} else if (!CallHelper.isFACNumber(number)) {
			callInfoLoader.requestCallInfo(number, paiName, alternativeNumbers,
					new CallInfoUpdateListener() {
				@Override
				public void onCallInfoUpdated(String name, String firstName, String lastName) {
					
					contactInfo.setName(name);
					contactInfo.setFirstName(firstName);
					contactInfo.setLastName(lastName);
					
					updateCallInfo(bgCall);
				}
			});
		}
		
		// Runs in every case, so the listener sees the number at once; a lookup reply triggers
		// another refresh later.
		updateCallInfo(bgCall);
	}
	
	/**
	 * Skipped entirely when the call has a redirecting number. With a user uri, the PAI data and
	 * alternative numbers are stored and a single remote contact is replaced and looked up again.
	 * With only a name, the PAI name is stored and the single contact is looked up again with it.
	 * With neither, nothing changes.
	 */
	void updateRemoteInfo(final int bgCall,
			final String userUri, final IUri[] alternativeContacts, 
			final String name) {
		
		Call call;
		
		synchronized (this) {
			call = callsHolder.getCall(bgCall);
		}
		
		if (call == null) {
			return;
		}
		
		if (!TextUtils.isEmpty(call.getRedirectingNumber())) {
			return;
		}
		
		boolean hasContactUri = !TextUtils.isEmpty(userUri);
		boolean hasName = !TextUtils.isEmpty(name);
		
		if (hasContactUri) {
			call.setPaiName(name);
			call.setPaiNumber(userUri);
			
			call.setAlternativeNumbers(SipUtils.toUserStrings(alternativeContacts));
			
			Contact2 newContact = null;
			
			List<Contact2> list = call.getRemoteContactInfosList();
			
			// Only a call with exactly one contact that has a number gets a fresh Contact2. Calls
			// with several contacts keep them all, and newContact stays null, so no lookup runs.
			if (list.size() == 1) {
				newContact = call.getCallContactInfo();

				if (newContact != null && !TextUtils.isEmpty(newContact.getFormattedNumber())) {
					call.removeRemoteContactInfo(newContact.getFormattedNumber());
					
					newContact = new Contact2();
					call.addRemoteContactInfo(newContact);
				}
			}
			
			call.updateDisplayInformation();
			
			if (sipEventsListener != null) {
				sipEventsListener.onCallUpdated(call);
				sipEventsListener.onCallEstablished(call);
			}
			
			if (newContact != null) {
				lookupCallerInfo(userUri, name, call.getAlternativeNumbers(), newContact, bgCall);
			}
		} else if (hasName) {
			call.setPaiName(name);
			call.updateDisplayInformation();
			
			if (sipEventsListener != null) {
				sipEventsListener.onCallInfoGathered(call);
			}
			
			List<Contact2> list = call.getRemoteContactInfosList();
			
			if (list.size() == 1) {
				Contact2 contactInfo = list.get(0);
				lookupCallerInfo(contactInfo.getFormattedNumber(), name, call.getAlternativeNumbers(), contactInfo, bgCall);
			}
		}
	}
	
	/**
	 * The current call is held first, and the SwapCallback receives the hold result.
	 */
	public void switchToCall(final Call call) {
		holdCallInternal(new SwapCallback(this, call));
	}
	
	public synchronized boolean hasMultipleCalls() {
		return callsHolder.getCallsList().size() > 1;
	}
	
	/**
	 * Same condition as hasMultipleCalls.
	 */
	public synchronized boolean hasAtLeastTwoCalls() {
		return callsHolder.getCallsList().size() >= 2;
	}
	
	public synchronized ArrayList<Call> getCallsList() {
		return callsHolder.getCallsList();
	}
	
	public synchronized Call getCall(int id) {
		return callsHolder.getCall(id);
	}
	
	public synchronized Call getCurrentCall() {
		return callsHolder.getCall(currentCallId);
	}

	public synchronized Call getConferenceCall() {
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		int size = calls.size();
		for (int i = 0; i < size; i++) {
			Call call = calls.get(i);
			
			if (call != null && call.isConference()) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Needs at least two calls and a current call. Every other call is marked as a pending
	 * participant, and its contact is added to the current call. Example: with current call 3 and
	 * others 5 and 7, the engine gets callIds [5, 7].
	 */
	public void startConferenceWithCalls(boolean supportsUvs) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		
		Call currentCall = getCurrentCall();
		
		if (!hasMultipleCalls() || currentCall == null) { 
			return;
		}
		
		ArrayList<Call> otherCalls = getOtherCalls();
		
		int size = otherCalls.size();
		
		int[] callIds = new int[size];
				
		for (int i = 0; i < size; i++) {
			Call otherCall = otherCalls.get(i);
			otherCall.setPendingParticipant();
			callIds[i] = otherCall.getId();
			
			currentCall.addRemoteContactInfo(otherCall.getCallContactInfo());
		}
		
		currentCall.initConference();
		
		voipManager.startConferenceCallWithCalls(currentCallId, callIds, supportsUvs);
	}

	/**
	 * Builds a new list on each call. It returns every stored call when there is no current call.
	 */
	public synchronized ArrayList<Call> getOtherCalls() {
		ArrayList<Call> list = new ArrayList<Call>();

		ArrayList<Call> calls = callsHolder.getCallsList();
		
		Call currentCall = getCurrentCall();
		
		for (Call call : calls) {
			// we exclude current call
			if (currentCall == null || currentCall.getId() != call.getId()) {
				list.add(call);
			}
		}
		
		return list;
	}
	
	/**
	 * Unlike startConferenceWithCalls, no other call is needed: the single uri becomes the
	 * participant, and its user part is added as a contact on the current call.
	 */
	public void startConferenceWithUri(String remoteContactUri, boolean supportsUvs) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		
		Call currentCall = getCurrentCall();
		
		if (currentCall == null) {
			return;
		}
		
		IUri[] participants = new IUri[1];
		participants[0] = voipManager.createUri(SipUtils.toSipUri(remoteContactUri));

		Contact2 newContact = new Contact2();
		newContact.setNumber(SipUtils.getUserPart(remoteContactUri));
		currentCall.addRemoteContactInfo(newContact);
		
		currentCall.initConference();
		
		voipManager.startConferenceCallWithUris(currentCallId, participants, supportsUvs);
	}
	
	/**
	 * True when the current call is transfer-talk-first or any other stored call is.
	 */
	public synchronized boolean hasTransferPending() {
		if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst() ) {
			return true;
		}
		
		if (!hasMultipleCalls()) {
			return false;
		}
		
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		for (Call call : calls) {
			if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst()) {
				return true; 
			}
		}
		
		return false;
	}

	/**
	 * The contact is added and looked up before the engine request. If the request fails,
	 * onAddParticipantFailed removes the contact by number.
	 */
	public void addConferenceParticipant(String phoneNumber) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		
		Call call = getConferenceCall();
		
		if (call == null) {
			return;
		}
		
		Contact2 contactInfo = new Contact2();
		contactInfo.setNumber(SipUtils.getUserPart(phoneNumber));		
		call.addRemoteContactInfo(contactInfo);
		lookupCallerInfo(contactInfo.getFormattedNumber(), null, null, contactInfo, call.getId());

		IUri participant = voipManager.createUri(SipUtils.toSipUri(phoneNumber));
		Logger2.debug(TAG, "Trying to conference: " + participant);
		IUri[] participants = new IUri[1];
		participants[0] = participant;
		voipManager.addParticipantToConferenceWithURI(call.getId(), participants);
	}
	
	/**
	 * Each id must belong to a stored call, because the result of getCall is used directly.
	 * Lookups are keyed to the conference call's id, so their replies refresh the conference
	 * display.
	 */
	public void addConferenceParticipantsById(int[] callIds) {
		Logger2.debug(TAG, "conf: addConfParticipantWithID");
		
		Call call = getConferenceCall();
		
		if (call == null) {
			return;
		}
		
		int callId = call.getId();

		for (int id : callIds) {
			Call bgCall = getCall(id);
			bgCall.setPendingParticipant();
			
			Contact2 contactInfo = bgCall.getCallContactInfo();
			
			lookupCallerInfo(contactInfo.getFormattedNumber(), null, null, contactInfo, callId);
		}
		
		voipManager.addParticipantToConferenceWithID(callId, callIds);
	}

	/**
	 * Falls back to the first call in holder order, or to -1 when the holder is empty.
	 */
	private synchronized void refreshCurrentCallId() {
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		if (calls.isEmpty()) {
			currentCallId = -1;
		} else {
			currentCallId = calls.get(0).getId();
		}
	}

	/**
	 * The transfer target is the first stored call that is not current. Example: with calls [2, 6]
	 * and call 6 current, the engine gets transferCall(2, 6).
	 */
	public synchronized void transferToOtherCall() {
		Call currentCall = getCurrentCall();
		
		if (currentCall == null) {
			return;
		}
		
		int callId = currentCall.getId();
		int transferTalkFirstId = -1;
		
		ArrayList<Call> calls = callsHolder.getCallsList();
		
		int size = calls.size();
		
		for (int i = 0; i < size; i++) {
			Call call = calls.get(i);
			
			if (call != null && call.getId() != currentCallId) {
				transferTalkFirstId = call.getId();
				break;
			}
		}
		
		if (transferTalkFirstId != -1) {
			currentCall.transferCompleted();
			
			Call firstCall = getCall(transferTalkFirstId);
			
			if (firstCall != null) {
				firstCall.transferCompleted();
			}
			
			voipManager.transferCall(transferTalkFirstId, callId);
		}
	}

	/**
	 * The current call is marked completed before the engine transfers it to the given uri.
	 */
	public void transferToUri(String remoteContactUri) {
		Call call = getCurrentCall();
		
		if (call == null) {
			return;
		}
		
		call.transferCompleted();

		voipManager.transferCall(call.getId(), remoteContactUri);
	}
	
	/**
	 * An incoming call with no uri is ignored. While SIP is inactive, the call only shows up as
	 * missed and is not rejected. Otherwise it is rejected and shown as missed when another call
	 * is already ringing or waiting, a native or XSI call is active, two calls exist, or
	 * microphone permission is missing.
	 */
	void onIncomingCall2(final IVoIPCall voIPCall, boolean isVideo) {
		String remoteContactUri;
		String domain;
		String displayName;
		
		IUri remoteContactInfo = voIPCall.callUri();
		IUri[] alternativeContacts = voIPCall.callAlternativeUris();
		
		if (remoteContactInfo == null) {
			Logger2.debug(TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
			return;
		}
		
		int id = voIPCall.getCallID();
		
		Logger2.debug(TAG, "[videocall] onIncomingCall " + id);
		
		displayName = remoteContactInfo.getDisplayName();
		remoteContactUri = remoteContactInfo.getUserName();
		domain = remoteContactInfo.getDomain();
		
		String redirectingNumber = voIPCall.getRedirectingNumber();
		
		if (!CallController.getInstance().isSipActive()) {
			callController.showMissedCallsNotification(remoteContactInfo, alternativeContacts);
			return;
		}
		
		if (hasRingingCall() || hasWaitingCall() || 
				CallController.getInstance().isNativeCallInProgress() || 
				CallController.getInstance().hasXsiCall() || hasAtLeastTwoCalls() || 
				!PermissionChecker.hasMicrophonePermission()) {
			if (!PermissionChecker.hasMicrophonePermission()) {
				String microphoneText = context.getString(MiscResourceIds.microphonePermission);

				Toaster.show(context, String.format(context.getString(MiscResourceIds.missingPermissionFormat), microphoneText ));
			}

			rejectCall(id);
			
			callController.showMissedCallsNotification(remoteContactInfo, alternativeContacts);
			return;
		} 
		
		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			Toaster.show(context, context.getString(MiscResourceIds.voipCallWarning));
		}
	

		Contact2 contactInfo = new Contact2();
		
		Call call;
		
		// With a current call, the new call takes state 4; the lone ringing call instead takes
		// state 2 and resets recording.
		if (hasCurrentCall()) {
			// waiting call
			call = new Call(id, contactInfo, 4, isVideo,
					redirectingNumber);
		} else {
			// ringing call
			call = new Call(id, contactInfo, 2, isVideo,
					redirectingNumber);
			CallRecordingManager.getInstance().reset();
		}
			
		synchronized (this) {
			callsHolder.addCall(call);
		}
		
		call.setPaiName(displayName);
		call.setPaiNumber(remoteContactUri);

		call.updateDisplayInformation();
		
		call.setAlternativeNumbers(SipUtils.toUserStrings(alternativeContacts));
		
		
		// The lookup key is "user@host", or just the user part when no domain is given. An empty
		// user part skips the lookup.
		if (!TextUtils.isEmpty(remoteContactUri)) {		
			if (TextUtils.isEmpty(domain)) {
				domain = remoteContactUri;
			} else {
				domain = remoteContactUri + "@" + domain;
			}
			
			lookupCallerInfo(domain, displayName, call.getAlternativeNumbers(),	contactInfo, id);
		}

		sipEventsListener.onNewIncomingCall(call);
		
		Logger2.logInfo(TAG, "onIncomingCall()#finished");
	}
	
	/**
	 * Holds the current call, and HoldCallback gets the result. With no current call,
	 * holdCallInternal returns early and the waiting call is not accepted.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {
		Logger2.debug(TAG, "[videocall] acceptWaitingCall " + callId);
		holdCallInternal(new HoldCallback(this, isVideo, callId));
	}
	
	/**
	 * Returns null, not an empty array, when there are no calls. It can still return an empty
	 * array when excludeConference drops every call.
	 */
	public int[] getCallIds(boolean excludeConference) {
		ArrayList<Call> calls = getCallsList();
		
		if (calls != null && calls.size() > 0) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			
			for (int i = 0; i < calls.size(); i++) {
				Call call = calls.get(i);

				if (excludeConference && call.isConference()) {
					continue;
				}
				
				ids.add(call.getId());
			}
			
			int[] callIds = new int[ids.size()];
			
			for (int i = 0; i < ids.size(); i++) {
				callIds[i] = ids.get(i);
			}
			
			return callIds;
		}
		
		return null;
	}

	public void onPushNotification(HashMap<String, String> parsedJSONValues) {
		voipManager.onPushNotification(parsedJSONValues);
	}
	
	/**
	 * The engine reject comes first; then the Call is marked terminated and removed through
	 * endCall, which may move currentCallId.
	 */
	public void rejectCall(int callId) {
		Logger2.debug(TAG, "2call rejectCall");
		voipManager.rejectCall(callId);
		
		Call call = getCall(callId);
		
		if (call != null) {
			call.terminateCall();
		}
		
		endCall(callId);
	}
	
	/**
	 * On the listed models, with a VoIP call current, the audio mode is switched to normal and
	 * straight back to in-communication. onMobileCallEnded is reported in every case.
	 */
	private void handleIdle() {
		if (isProblemDevice && getCurrentCall() != null) {
			// switch the audio mode to normal and back to communication on the listed devices
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		
		if (this.sipEventsListener != null) {
			this.sipEventsListener.onMobileCallEnded();
		}
	}
	
	/**
	 * Unlike handleOffhook, an accepted current call is left running; only one that is not yet
	 * accepted is hung up. Current is checked again because rejecting the waiting call runs
	 * endCall, which can change currentCallId.
	 */
	private void handleRinging() {
		if (hasCurrentCall()) {
			if(hasWaitingCall()){
				rejectAndTerminateCall(getWaitingCall());
			}
			
			if (hasCurrentCall()) {
				if (!getCurrentCall().isAcceptedOrHandover()) {
					// a current call that is not accepted yet is ended
					hangupCurrentCall();
				}
			}
		}
		
		if (hasRingingCall()) {
			rejectAndTerminateCall(getRingingCall());
		}
	}

	/**
	 * Sends to the current call under the lock. Without a current call, the digit is dropped.
	 */
	public synchronized void sendDtmf(char dtmf) {
		Call currentCall = getCurrentCall();
		
		if (currentCall == null) {
			return;
		}
		
		int callId = currentCall.getId();
		voipManager.sendDTMF(callId, dtmf);
	}
}
