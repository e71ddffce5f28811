package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.Date;

/**
 * Call control API. Most operations only start an asynchronous action, and true means "started" or
 * "already in that state", not "finished".
 */
public interface IVoIPCall
{

    // Status
    public static final int BS_STATUS_SUCCESS              = 0;
    /**
     * Status values passed to HoldResumeFinish.Complete. ALREADY_DONE means the call was already
     * in the requested hold state, so no request was sent.
     */
    public static final int BS_STATUS_SUCCESS_ALREADY_DONE = 1;
    public static final int BS_STATUS_FAILED               = 2;
    
    // CLCallAcceptType
    public static final int BS_CALL_ACCEPT_AUDIO_ONLY  = 0;
    /**
     * Values for acceptCall's audioOnly argument.
     */
    public static final int BS_CALL_ACCEPT_AS_REQUESTED = 1;

    // CLCallType
    public static final int BS_CALL_TYPE_INVALID  = -1;
    public static final int BS_CALL_TYPE_AUDIO     = 0;
    public static final int BS_CALL_TYPE_VIDEO     = 1;
    
    // CLCallState
    public static final int BS_CALL_STATE_INVALID             = -1;
    public static final int BS_CALL_STATE_CLOSED             = 0;
    public static final int BS_CALL_STATE_REQUESTING         = 1;
    public static final int BS_CALL_STATE_WAITING_FOR_THEM     = 2;
    public static final int BS_CALL_STATE_WAITING_FOR_US     = 3;
    public static final int BS_CALL_STATE_RESPONDING         = 4;
    public static final int BS_CALL_STATE_OPEN               = 5;
    /**
     * holdCall and resumeCall branch on ON_HOLD, PUTTING_ON_HOLD and RELEASING_HOLD. A hold
     * requested during RELEASING_HOLD fails, and so does a resume during PUTTING_ON_HOLD.
     */
    public static final int BS_CALL_STATE_ON_HOLD             = 6;
    public static final int BS_CALL_STATE_PUTTING_ON_HOLD     = 7;
    public static final int BS_CALL_STATE_RELEASING_HOLD      = 8;
    public static final int BS_CALL_STATE_UPDATING_VIDEO      = 9;
    public static final int BS_CALL_STATE_ON_HOLD_BY_PEER    = 10;

    // CLCameraRotation
    public static final int BS_CAMERA_ROTATION_0        = 0;    // Normal
    /**
     * These are indices 0 to 3 for rotateCamera, not degree values. For example, 90 degrees is
     * passed as 1.
     */
    public static final int BS_CAMERA_ROTATION_90       = 1;    // 90 deg
    public static final int BS_CAMERA_ROTATION_180      = 2;    // 180 deg
    public static final int BS_CAMERA_ROTATION_270      = 3;    // 270 deg

    // Rejection reason
    public static final int BS_REASON_USE_CONFIG                 = 0;
    public static final int BS_REASON_TERMINATE                  = 1;
    public static final int BS_REASON_DECLINE                    = 2;
    public static final int BS_REASON_OUTGOING_CALL_BUSY_HERE    = 3;
    public static final int BS_REASON_COMPLETED_ELSEWHERE        = 4;
    public static final int BS_REASON_RING_SPLASH                = 5;
    public static final int BS_REASON_HANDOVER                   = 6;

    // Alternative names of the same values for the onCallClosed callback's reason parameter
    public static final int BS_REASON_UNKNOWN                    = 0;
    /**
     * Same ints as BS_REASON_USE_CONFIG, TERMINATE and DECLINE, and as CallClosedHandler.REASON_*
     * 0 to 2. Either name set matches the onCallClosed reason.
     */
    public static final int BS_REASON_TERMINATED                 = 1; // Regular disconnect - one side terminated the call
    public static final int BS_REASON_OUTGOING_CALL_REJECTED     = 2; // Outgoing call has been rejected by other side

    /**
     * Values returned by getCallRecordingState().
     */
    public static final int BS_CALL_RECORDING_STATE_NONE         = 0; // Call recording disabled
    public static final int BS_CALL_RECORDING_STATE_ERROR        = 1; // Error in call recording
    public static final int BS_CALL_RECORDING_STATE_STOPPED      = 2; // Call recording stopped
    public static final int BS_CALL_RECORDING_STATE_STARTED      = 3; // Call recording started
    public static final int BS_CALL_RECORDING_STATE_PAUSED       = 4; // Call recording paused

    /**
     * Marker value for "no call".
     */
    public static final int INVALID_CALL_ID                      = -1;

    /**
     * Completion callback for holdCall and resumeCall. It receives one BS_STATUS_* value. An
     * instance already queued is not queued again, so it runs once per completion.
     */
    public interface HoldResumeFinish
    {
        /**
         * May run on the client handler thread, not on the caller's thread.
         */
        void Complete(int status);
    }

    /**
     * Gets unique identifier of the call
     * @return unique identifier of the call
     */
    public int getCallID();

    /**
     * The call only keeps these references, and the getters return what was last set, or null.
     */
    void                    setRemoteViewHolder(RelativeLayout remoteViewHolder);
    RelativeLayout          getRemoteViewHolder();

    void                    setLocalViewHolder(RelativeLayout localViewHolder);
    RelativeLayout          getLocalViewHolder();

    /**
     * Listener and zoom flag are only stored here. Applying them to the view is up to whoever
     * reads them.
     */
    void                    setRemoteViewClickListener(View.OnClickListener eventListener);
    View.OnClickListener    getRemoteViewClickListener();
    void            		setRemoteViewZoomEnabled(boolean isEnabled);
    boolean         		isRemoteViewZoomEnabled();

    float                   getLocalRatio();

    float                   getRemoteRatio();

    /** Terminates previously established call
     * @return True if successfully started call terminating process, false if error occurred */  
    boolean endCall();

    
    /** Send DTMF user interface event to the server.
     * @param symbol the DTMF symbol
     * @return True if able to start DTMF event, false if error occurred 
     *  */
    boolean sendDtmfSymbol(char symbol);
    
    /** Rejects the call with the BS_REASON_USE_CONFIG reason
     * @return True if successfully started call terminating process, false if error occurred
     * */ 
    boolean rejectCall();

    /**
     * Terminates previously established call on some reason
     * @param reason The disconnect reason to be passed to the network server
     *
     * @return True if successfully started call terminating process, false if error occurred
     */
    boolean rejectCallWithReason(int reason);
    
    /**
     * Accepts previously established call
     *
     * @param audioOnly BS_CALL_ACCEPT_AUDIO_ONLY or BS_CALL_ACCEPT_AS_REQUESTED
     *
     * @return True if successfully started process of accepting, false otherwise
     */
    boolean acceptCall(int audioOnly);

    /**
     * Mute audio microphone if not muted already
     * @return True if operation was successful or already done, false otherwise
     */
    boolean muteAudio();

    boolean isMutedAudio();
    boolean isMutedVideo();

    /**
     * Unmute audio microphone if not unmuted already
     * @return True if operation was successful or already done, false otherwise
     */
    boolean unmuteAudio();

    /**
     * Mute video camera if not muted already
     * @return True if operation was successful or already done, false otherwise
     */
    boolean muteVideo();

    /**
     * Unmute video camera if not unmuted already
     * @return True if operation was successful or already done, false otherwise
     */
    boolean unmuteVideo();

    /**
     * Get the Call object state
     *
     * @return State of the object (see BS_... defines above)
     */
    int getCallState();

    /**
     * Get the valid status of the call
     *
     * @return true if the call is valid, false otherwise
     */
    boolean isValid();

    /**
     * Get the direction of the call
     *
     * @return true if the call is outgoing, false otherwise
     */
    boolean isOutgoingCall();

    /**
     * Get the video status of the call
     *
     * @return true if the call has started video
     */
    boolean isStartedVideo();

    /**
     * Get the type of the call
     *
     * @return Type of object (see BS_... defines above)
     */
    int getCallType();
    
    /**
     * Get the call uri
     *
     * @return call URI
     */
    IUri callUri();

    /**
     * Check if the call is on hold
     * @return true if the call is on hold, false otherwise
     */
    boolean isHeld();

    /**
     * Check if the call has been put on hold by the remote side
     * @return true if the call is held by the remote side, false otherwise
     */
    boolean isHeldByTheRemote();

    /**
     * Renderer hold is separate from call hold. isHeld() reflects the call, these reflect local or
     * remote video rendering.
     */
    boolean isHeldLocalRenderer();

    boolean isHeldRemoteRenderer();

    boolean unholdLocalRenderer();
    boolean holdLocalRenderer();

    boolean unholdRemoteRenderer();
    boolean holdRemoteRenderer();

    /**
     * Get alternative URIs
     *
     */
    IUri[] callAlternativeUris();

    /**
     * Start camera rotation
     *
     * @param degrees the rotation (see BS_CAMERA_ROTATION_... defines above)
     * @return True if rotation started successfully, false otherwise
     */
    boolean rotateCamera(int degrees);

    /**
     * Return the URI of the redirecting party if one was specified in the SIP invite message for the call, while the call object is in
     * BS_CALL_STATE_WAITING_FOR_US state.
     * @return the URI of the redirecting party if one was specified in the SIP invite message for the call, null otherwise
     */
    String getRedirectingNumber();

    /**
     * Return call security level 
     * @return string value of security level or null if not set
     */
    String getSecurityLevel();

    /**
     * Rotates the video camera input from front to back and vice versa
     * @return true if the video camera rotation has been started successfully, false if error occurred
     */
    boolean swapCamera();

    /**
     * Puts call on hold
     *
     * @return true if the operation has been started or is already done, false otherwise
     */
    boolean holdCall(HoldResumeFinish completionBlock);

    /**
     * Resumes call from hold.
     *
     * @return true if the operation has been started or is already done, false otherwise
     */
    boolean resumeCall(HoldResumeFinish completionBlock);

    /**
     * Updates call with more media data
     * @return true if request for upgrading the call has been initiated successfully, false if error occurred
     */
    boolean upgradeCallToVideo();

    /**
     * Updates call with less media data
     * @return true if request for downgrading the call has been initiated successfully, false if error occurred
     */
    boolean downgradeCallToAudio();

    /* Transfers call to the call instance */
    boolean transferCallToCall(IVoIPCall callB);

    /**
     * Transfers call to the remote party with the given uri
     * @param uri of the remote party to transfer the call
     * @return True if has been initiated transfer to the party with the given uri, false otherwise
     */
    boolean transferCallToUri(IUri uri);

    /*
     * Call recording primitives
     */
    /* Get the call recording mode */
    int getCallRecordingMode();

    /* Start call recording */
    boolean startCallRecording();

    /* Stop call recording */
    boolean stopCallRecording();

    /* Pause call recording */
    boolean pauseCallRecording();

    /* Resume call recording */
    boolean resumeCallRecording();

    /* Get the call recording state */
    int getCallRecordingState();

    /**
     * Get the call duration
     *
     * @return duration of the call
     */
    long getCallDuration();

    /**
     * @return start time of the call, or null if not available
     */
    Date getCallStartTime();

}
