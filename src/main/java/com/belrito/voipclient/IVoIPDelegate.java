/*
 * Declares the callback contract of the VoIP client: many small handler interfaces, each extending
 * the empty IBaseHandler marker, plus registerHandler and unregisterHandler. Because registration
 * is typed on the marker, one object can implement several handler interfaces and receive any mix
 * of events. Factory.createDelegate builds a VoIPDelegateImpl bound to a Looper. Several handlers
 * also declare the integer codes their callbacks carry, such as sign-in failure reasons, close
 * reasons, recording modes and signal levels.
 */
package com.belrito.voipclient;

import android.os.Looper;

public interface IVoIPDelegate {

    /**
     * Empty marker type; its only role is to let the register and unregister methods accept every
     * handler interface below.
     */
    public interface IBaseHandler {}

    public static final class Factory {
    	/**
    	 * A null looper falls back to Looper.getMainLooper(), so passing null binds the delegate
    	 * to the main thread's looper.
    	 */
    	public static final IVoIPDelegate createDelegate(Looper looper) {
    		return new VoIPDelegateImpl(looper != null ? looper : Looper.getMainLooper());
    	}
    }
    
    public interface NetworkChangeHandler extends IBaseHandler 
    {

    	public static final int NETWORK_WIFI = 0;
    	public static final int NETWORK_MOBILE = 1;
    	public static final int NETWORK_OTHER = 2;

    	public void onNetworkAvailabilityChanged (int[] networkTypes,
    							String[] networkTypeNames);
    }

    /**
     * Bundles the four sign-in and sign-out callbacks, so one class implementing it must supply
     * onSignIn, onSignInFailed, onSignOut and onForcedSignOut.
     */
    public interface AllSignInOutHandler extends SignInHandler, SignInFailedHandler, SignOutHandler, ForcedSignOutHandler{}

    public interface ConnectivityChangedHandler extends IBaseHandler {

        void onConnectivityChanged(IVoIPClient voipClient, boolean connected);

    }	

    public interface ForcedSignOutHandler extends IBaseHandler {

        /**
         * Values 0 and 1 for the reason argument of onForcedSignOut.
         */
        public static final int REASON_FORCED_LOGOUT = 0;
        public static final int RESON_FORCED_PN_DEREGISTRATION = 1;

        void onForcedSignOut(IVoIPClient theVoIPClient, int reason);

    }

    public interface SignInFailedHandler extends IBaseHandler {

    	/**
    	 * Reason codes 0 to 5 for the reason argument of onSignInFailed.
    	 */
    	public static final int UNKNOWN = 0;
    	public static final int OUT_OF_MEMORY = 1;
    	public static final int NO_SIP_HOST = 2;
    	public static final int NULL_CREDENTIALS = 3;
    	public static final int USER_NOT_FOUND = 4;
    	public static final int SIGN_IN_ABORTED = 5;

        void onSignInFailed(IVoIPClient voipClient, int reason);

    }

    public interface SignInHandler extends IBaseHandler {

        void onSignIn(IVoIPClient voipClient);

    }

    public interface SignOutHandler extends IBaseHandler {

        void onSignOut(IVoIPClient voipClient);

    }

    public interface RingHandler extends IBaseHandler {

        void onStartRing(IVoIPClient voipClient);

        void onStopRing(IVoIPClient voipClient);

    }

    public interface RingBackHandler extends IBaseHandler {

        void onStartRingBack(IVoIPClient voipClient);

        void onStopRingBack(IVoIPClient voipClient);

    }

    public interface CallReceivedHandler extends IBaseHandler {

        void onCallReceived(IVoIPCall voipCall, final boolean isEarlyMedia);

    }

    public interface CallStartedHandler extends IBaseHandler {

        void onCallStarted(IVoIPCall voipCall);

        void onIncomingCallAccepted(IVoIPCall voipCall);

        void onOutgoingCallAccepted(IVoIPCall voipCall);

    }

    // Explanation of the reason parameter
    // 		0 - reason not available
    //		1 - Call has been terminated - regular errors
    //		2 - Outgoing call has been rejected
    //		3 - Outgoing call has been busy here
    // 		4 - Call has been disconnected as completed elsewhere
    //		5 - Call has been answered by Ring Splash feature
    // 		6 - Handover


    public interface CallClosedHandler extends IBaseHandler {
    	
    	/**
    	 * Close reasons 0 to 6 for onCallClosed. The numbering matches IVoIPCall's
    	 * BS_REASON_UNKNOWN, BS_REASON_TERMINATED, BS_REASON_OUTGOING_CALL_REJECTED and
    	 * BS_REASON_OUTGOING_CALL_BUSY_HERE through BS_REASON_HANDOVER, so values from either set
    	 * compare equal.
    	 */
    	public static final int REASON_UNKNOWN                    = 0;
    	public static final int REASON_TERMINATED                 = 1;
    	public static final int REASON_OUTGOING_CALL_REJECTED     = 2;
    	public static final int REASON_OUTGOING_CALL_BUSY_HERE    = 3;
    	public static final int REASON_COMPLETED_ELSEWHERE        = 4;
    	public static final int REASON_RING_SPLASH                = 5;
    	public static final int REASON_HANDOVER                   = 6;

        void onCallClosed(IVoIPCall voipCall, int reason);

    }

    public interface EarlyMediaHandler extends IBaseHandler {

        void onEarlyMediaReceived(IVoIPCall voipCall);

    }

    public interface CallInfoUpdatedHandler extends IBaseHandler {

        void onCallInfoUpdated(IVoIPCall voipCall, String field, String originalValue, String correctedValue);

    }

    public interface BWKSRemotePartyInfoHandler extends IBaseHandler {

        void onBWKSRemotePartyInfo(IVoIPCall voipCall, String name, String number);

    }

    public interface MissedCallHandler extends IBaseHandler {

        void onMissedCall(IUri caller);

    }

    public interface VideoRatioChangedHandler extends IBaseHandler {

        void onVideoRatioChanged(IVoIPCall voipCall, final boolean isLocalVideo, final float newRatio);

    }

    public interface UpgradeToVideoRequestedHandler extends IBaseHandler {

        void onUpgradeToVideoRequested(IVoIPCall voipCall);

    }

    public interface UpgradedToVideoHandler extends IBaseHandler {

        void onUpgradedToVideo(IVoIPCall voipCall);

    }

    public interface DowngradedToAudioHandler extends IBaseHandler {

        void onDowngradedToAudio(IVoIPCall voipCall);

    }

    public interface CallHoldStatusHandler extends IBaseHandler {

        /**
         * This is separate from BSVoIPCall's package-private onCallHoldStatus, which only
         * completes that call's queued HoldResumeFinish callbacks.
         */
        void onCallHoldStatus(IVoIPCall voipCall, boolean isHeld);

    }

    public interface CallResumeStatusHandler extends IBaseHandler {

        /**
         * Likewise separate from BSVoIPCall's onCallResumeStatus and its queued callbacks.
         */
        void onCallResumeStatus(IVoIPCall voipCall, boolean isResumed);

    }

    public interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler {

        void onCallHasBeenHeldByTheOtherSide(IVoIPCall voipCall);

    }

    public interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler {

        void onCallHasBeenResumedByTheOtherSide(IVoIPCall voipCall);

    }

    public interface SecurityClassificationIndicationFailedHandler extends IBaseHandler {

        void onSecurityClassificationIndicationFailed();

    }

    public interface SecurityClassificationUpdatedHandler extends IBaseHandler {

        void onSecurityClassificationUpdated();

    }

    public interface SecurityClassificationDisabledHandler extends IBaseHandler {

        void onSecurityClassificationDisabled();

    }

    public interface InCallSecurityClassificationChangedHandler extends IBaseHandler {

        void onInCallSecurityClassificationChanged(IVoIPCall voipCall);

    }

    public interface CallRecordingModeChangedHandler extends IBaseHandler {
        
    	/**
    	 * Recording mode codes 0 to 4 for the recordingMode argument of
    	 * onCallRecordingModeChanged.
    	 */
    	public static final int BS_CALL_RECORDING_MODE_NEVER              = 0;
    	public static final int BS_CALL_RECORDING_MODE_ALWAYS             = 1;
    	public static final int BS_CALL_RECORDING_MODE_ALWAYS_CONTROLS    = 2;
    	public static final int BS_CALL_RECORDING_MODE_ON_DEMAND          = 3;
    	public static final int BS_CALL_RECORDING_MODE_ON_DEMAND_USER_START   = 4;
    	
        /**
         * Unlike most call-related handlers, this one receives no call object, only the mode
         * value.
         */
        void onCallRecordingModeChanged(int recordingMode);

    }
    
    public interface InCallRecordingStateChangedHandler extends IBaseHandler {

        void onInCallRecordingStateChanged(IVoIPCall voipCall);

    }

    public interface RingSplashHandler extends IBaseHandler {

        void onRingSplashReceived(IVoIPClient voipClient, RingSplashInfo ringSplashInfo);

    }

    public interface MessageWaitingIndicationHandler extends IBaseHandler {

        void onMessageWaitingIndication(IVoIPClient voipClient, int messageClass, MWIMessagesInfo mwiInfo);

    }

    public interface CallHandoverHandler extends IBaseHandler {

        void onCallHandoverStarted(IVoIPClient voipClient);

        void onCallHandoverCompleted(IVoIPClient voipClient, boolean success);

        void onCallHandoverTerminated(IVoIPClient voipClient);

    }

    public interface UpdatePushRegistrationHandler extends IBaseHandler {

        void onUpdatePushRegistration(IVoIPClient voipClient);

    }

    public interface ConferenceHandler extends IBaseHandler {

        void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall conferenceCall, IUri participant);

        // participants available through conferenceCall.getConferenceParticipants()
        void onConferenceCallHasBeenCreated(IVoIPConferenceCall conferenceCall);

        void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall conferenceCall, IUri participant);

        void onConferenceCallHasFailed(IVoIPConferenceCall conferenceCall);

    }

    public interface TransferHandler extends IBaseHandler {

        void onVoipCallHasBeenTransferred(IVoIPCall call);

        void onVoipCallHasNotBeenTransferred(IVoIPCall call);

    }

    public interface IncomingVideoStreamHandler extends IBaseHandler {

        public void onIncomingVideoStreamStarted(IVoIPCall call);

        public void onIncomingVideoStreamStopped(IVoIPCall call);

    }
        
    // Handler for debugging information
    public interface DebugHandler extends IBaseHandler {

        /**
         * Signal levels rise with quality, SIGNAL_BAD 0, SIGNAL_MIDLE 1 and SIGNAL_GOOD 2, so
         * levels can be compared numerically, e.g. level >= SIGNAL_MIDLE.
         */
        public static final int SIGNAL_GOOD = 2;
        public static final int SIGNAL_MIDLE = 1;
        public static final int SIGNAL_BAD = 0;

    	public void onSignalLevelChanged(IVoIPCall call, int level);
        public void onVideoCallDebugTextChanged(final String text);

    }

    /**
     * Typed on the marker, so any handler interface can be passed, or one object implementing
     * several.
     */
    public boolean registerHandler(IBaseHandler handler);

    /**
     * Counterpart of registerHandler, with the same marker-typed parameter.
     */
    public boolean unregisterHandler(IBaseHandler handler);

}
