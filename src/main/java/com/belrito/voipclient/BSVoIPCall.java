/*
 * Java side of one VoIP call. Most operations are native methods, while the class keeps the call
 * ID, video ratios, view holders, a click listener, a zoom flag and a queue of hold/resume
 * completion callbacks. holdCall and resumeCall read the current call state and answer at once
 * when the request conflicts, is already under way or is already done; otherwise they start the
 * native operation. The outcome later reaches onCallHoldStatus or onCallResumeStatus, which post
 * to the client handler and complete and clear every queued callback under this object's monitor.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BSVoIPCall implements IVoIPCall {

    private static final String TAG = "BSVoIPCall";

    /**
     * Read only by isValid, where zero means the call is not valid; the Java code here never
     * writes it.
     */
    private long                    m_handle;

    private int                     m_callID;
    /**
     * Pending callbacks for hold and for resume share this one list. It is guarded by this
     * object's monitor and is always emptied as a whole when callbacks are completed.
     */
    private List<HoldResumeFinish>  m_holdResumeCompletionBlockArr = new ArrayList<HoldResumeFinish>() ;

    /**
     * Both ratios stay 1.0 until setLocalRatio or setRemoteRatio is called.
     */
    private float                   m_localRatio = 1.0f;
    private float                   m_remoteRatio = 1.0f;

    private RelativeLayout          m_remoteViewHolder;
    private RelativeLayout          m_localViewHolder;

    private View.OnClickListener    remoteViewClickListener;
    private boolean                 isRemoteViewZoomEnabled;

    
    public BSVoIPCall(int callID)
    {
        this.m_callID = callID;
    }
    
    @Override
    public native boolean acceptCall(int audioOnly);

    @Override
    public native IUri[] callAlternativeUris();

    @Override
    public native IUri callUri();

    @Override
    public native boolean downgradeCallToAudio();

    @Override
    public native boolean endCall();

    @Override
    public native long getCallDuration();

    @Override
    public int getCallID() {
        return this.m_callID;
    }

    /**
     * Start time in whole seconds since the Unix epoch, with zero treated as no start time.
     */
    private native long getCallStartTimeAsSecsFromEpoch();
    
    @Override
    public Date getCallStartTime() {
        // Converts seconds to the milliseconds Date expects, e.g. 90 becomes new Date(90000); zero
        // yields null rather than the epoch itself.
        long date = getCallStartTimeAsSecsFromEpoch();
        return date != 0 ? new Date(date * 1000) : null;
    }

    @Override
    public native int getCallState();

    @Override
    public native int getCallType();

    @Override
    public float getLocalRatio() {
        return this.m_localRatio;
    }

    @Override
    public RelativeLayout getLocalViewHolder() {
        return this.m_localViewHolder;
    }

    @Override
    public native String getRedirectingNumber();

    @Override
    public float getRemoteRatio() {
        return this.m_remoteRatio;
    }

    @Override
    public View.OnClickListener getRemoteViewClickListener() {
        return this.remoteViewClickListener;
    }

    @Override
    public RelativeLayout getRemoteViewHolder() {
        return this.m_remoteViewHolder;
    }

    @Override
    public native String getSecurityLevel();

    /**
     * Synchronized so the state check, queueing and immediate completion cannot interleave with
     * another hold or resume request, or with the posted status runnables, which lock the same
     * object. Returns false on a conflicting state or a failed native request, and true otherwise.
     */
    @Override
    public synchronized boolean holdCall(HoldResumeFinish completionBlock) {

        int callState = getCallState();

        // A resume is in flight, so the hold is refused: the callback gets BS_STATUS_FAILED
        // synchronously on the caller's thread and is never queued.
        boolean callIsInvalidForHold = (callState == BS_CALL_STATE_RELEASING_HOLD);
        if (callIsInvalidForHold) {
            if (completionBlock != null) {
                completionBlock.Complete(BS_STATUS_FAILED);
            }
            return false;
        }

        // List.contains skips duplicates, so the same callback passed twice is completed once per
        // drain; a null callback is not tracked.
        if (completionBlock != null && !m_holdResumeCompletionBlockArr.contains(completionBlock))
        {
            m_holdResumeCompletionBlockArr.add(completionBlock);
        }

        // A hold is already in progress, so no second native request is sent and the queued
        // callback is left for the next status report.
        boolean callIsAboutToBeHeld = (callState == BS_CALL_STATE_PUTTING_ON_HOLD);
        if (callIsAboutToBeHeld) {
            return true;
        }

        boolean callIsHeld = (callState == BS_CALL_STATE_ON_HOLD);
        // Already held: every queued callback, including ones left from earlier requests, gets
        // BS_STATUS_SUCCESS_ALREADY_DONE (1) right away, and the list is cleared.
        if (callIsHeld) {
            for (HoldResumeFinish latestCompletionBlock : m_holdResumeCompletionBlockArr) {
                latestCompletionBlock.Complete(BS_STATUS_SUCCESS_ALREADY_DONE);
            }
            m_holdResumeCompletionBlockArr.clear();

            return true;
        }

        // Any other state, e.g. BS_CALL_STATE_OPEN (5), starts the native hold; the callback stays
        // queued until a status report drains the list.
        if (!holdCallNative()) {
            return false;
        }

        return true;
    }

    private native boolean holdCallNative();

    @Override
    public native boolean holdLocalRenderer();

    @Override
    public native boolean holdRemoteRenderer();

    @Override
    public native boolean isHeld();

    @Override
    public native boolean isHeldByTheRemote();

    @Override
    public native boolean isHeldLocalRenderer();

    @Override
    public native boolean isHeldRemoteRenderer();

    @Override
    public boolean isRemoteViewZoomEnabled() {
        return isRemoteViewZoomEnabled;
    }

    @Override
    public boolean isValid() {
        return m_handle != 0;
    }

    @Override
    public native boolean isOutgoingCall();

    @Override
    public native boolean isStartedVideo();

    @Override
    public native boolean isMutedAudio();

    @Override
    public native boolean isMutedVideo();

    /**
     * Maps success to BS_STATUS_SUCCESS (0) and failure to BS_STATUS_FAILED (2) for all queued
     * callbacks. The work is posted to BSVoIPClient's handler, so callbacks run on that handler's
     * thread, not the caller's.
     */
    void onCallHoldStatus(final boolean success) {
        BSVoIPClient.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (BSVoIPCall.this) {
                    for (HoldResumeFinish currentCompletionBlock : m_holdResumeCompletionBlockArr) {
                        currentCompletionBlock.Complete(success ? BS_STATUS_SUCCESS : BS_STATUS_FAILED);
                    }
                    m_holdResumeCompletionBlockArr.clear();
                }

            }
        });
    }

    /**
     * Drains the list the same way as onCallHoldStatus. Because hold and resume share one list, a
     * resume report also completes callbacks still queued by holdCall.
     */
    void onCallResumeStatus(final boolean success) {
        BSVoIPClient.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (BSVoIPCall.this) {
                    for (HoldResumeFinish currentCompletionBlock : m_holdResumeCompletionBlockArr) {
                        currentCompletionBlock.Complete(success ? BS_STATUS_SUCCESS : BS_STATUS_FAILED);
                    }
                    m_holdResumeCompletionBlockArr.clear();
                }

            }
        });
    }

    @Override
    public native boolean muteAudio();

    @Override
    public native boolean muteVideo();

    @Override
    public native boolean pauseCallRecording();

    private native boolean resumeCallNative();

    @Override
    public boolean rejectCall() {
        return rejectCallWithReason(BS_REASON_USE_CONFIG);
    }

    @Override
    public native boolean rejectCallWithReason(int reason);

    /**
     * Mirror of holdCall with the transitional states swapped: PUTTING_ON_HOLD is refused,
     * RELEASING_HOLD is waited on, and only ON_HOLD starts the native resume.
     */
    @Override
    public synchronized boolean resumeCall(HoldResumeFinish completionBlock) {

        int callState = getCallState();

        boolean callIsInvalidForResume = (callState == BS_CALL_STATE_PUTTING_ON_HOLD);
        if (callIsInvalidForResume) {
            if (completionBlock != null) {
                completionBlock.Complete(BS_STATUS_FAILED);
            }
            return false;
        }

        if (completionBlock != null && !m_holdResumeCompletionBlockArr.contains(completionBlock))
        {
            m_holdResumeCompletionBlockArr.add(completionBlock);
        }

        boolean callIsAboutToBeResumed = (callState == BS_CALL_STATE_RELEASING_HOLD);
        if (callIsAboutToBeResumed) {
            return true;
        }

        // Every state other than the three hold states counts as already resumed, e.g. OPEN (5),
        // ON_HOLD_BY_PEER (10) or CLOSED (0). In those states all queued callbacks get
        // BS_STATUS_SUCCESS_ALREADY_DONE.
        boolean callIsNotHeld = (callState != BS_CALL_STATE_ON_HOLD);
        if (callIsNotHeld) {
            for (HoldResumeFinish latestCompletionBlock : m_holdResumeCompletionBlockArr) {
                latestCompletionBlock.Complete(BS_STATUS_SUCCESS_ALREADY_DONE);
            }
            m_holdResumeCompletionBlockArr.clear();

            return true;
        }

        if (!resumeCallNative()) {
            return false;
        }

        return true;
    }

    @Override
    public native boolean resumeCallRecording();

    @Override
    public native boolean rotateCamera(int degrees);

    @Override
    public native boolean sendDtmfSymbol(char symbol);

    /* Start call recording */
    @Override
    public native boolean startCallRecording();

    /* Stop call recording */
    @Override
    public native boolean stopCallRecording();

    @Override
    public native boolean swapCamera();

    @Override
    public native boolean transferCallToCall(IVoIPCall callB);

    @Override
    public native boolean transferCallToUri(IUri uri);

    @Override
    public native boolean unholdLocalRenderer();

    @Override
    public native boolean unholdRemoteRenderer();

    @Override
    public native boolean unmuteAudio();

    @Override
    public native boolean unmuteVideo();

    @Override
    public native boolean upgradeCallToVideo();

    @Override
    public native int getCallRecordingMode();

    @Override
    public native int getCallRecordingState();

    public native void refreshCapturer();

    
    /**
     * The ratio setters are not part of IVoIPCall, so calling them needs a BSVoIPCall reference;
     * any float is accepted.
     */
    public void setLocalRatio(float ratio) {
        this.m_localRatio = ratio;
    }

    @Override
    public void setLocalViewHolder(RelativeLayout localViewHolder) {
        this.m_localViewHolder = localViewHolder;
    }

    public void setRemoteRatio(float ratio) {
        this.m_remoteRatio = ratio;
    }
    
    @Override
    public void setRemoteViewClickListener(View.OnClickListener eventListener) {
        this.remoteViewClickListener = eventListener;
    }

    @Override
    public void setRemoteViewHolder(RelativeLayout remoteViewHolder) {
        this.m_remoteViewHolder = remoteViewHolder;
    }

    @Override
    public void setRemoteViewZoomEnabled(boolean isEnabled) {
        isRemoteViewZoomEnabled = isEnabled;
    }
}
