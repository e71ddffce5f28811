/*
 * Relays VoIP engine events to a set of registered listener objects and moves each notification
 * onto the thread of the Looper given at construction. Each notify method captures its arguments,
 * posts one Runnable to the shared Handler and returns at once, so the caller never waits for
 * listeners. When the Runnable runs, it walks the listener list and calls the matching callback on
 * each listener that implements the right handler interface; all but one method also write begin
 * and end log lines around the loop. The listener list is the only mutable state the methods
 * share, and registerHandler and unregisterHandler may change it from any thread, even while a
 * dispatch is running. Because every event goes through the same Handler, events posted from one
 * thread reach listeners in the order they were posted.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.core.Logger;
import com.belrito.core.ObfuscateStrings;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registration comes through the public IVoIPDelegate methods, while the notify methods are
 * package-private, so only code in this package can raise events. Listeners are stored as
 * IBaseHandler and filtered per event with instanceof, so one object that implements several
 * handler interfaces needs only one registration to receive every kind of event it supports.
 */
class VoIPDelegateImpl implements IVoIPDelegate {

    /**
     * Tag for every begin and end line that the dispatch Runnables log.
     */
    private static final String TAG = "BSVoIPDelegate";

    /**
     * Copy-on-write list: each for-each loop below iterates a snapshot taken when that loop
     * starts. A listener can therefore register or unregister itself or another listener from
     * inside a callback without a ConcurrentModificationException, and the change applies from the
     * next dispatch on. Each write copies the backing array, which suits a list that is read on
     * every event and changed rarely.
     */
    private CopyOnWriteArrayList<IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IBaseHandler>();
    /**
     * Assigned only in the constructor, so every posted Runnable, and therefore every listener
     * callback, runs on the thread of the constructor's Looper, one at a time.
     */
    private Handler m_handler;

    /**
     * The Looper chosen here sets the dispatch thread for the object's whole lifetime; once that
     * Looper has quit, Handler.post no longer runs anything, so later events reach no listener.
     */
    VoIPDelegateImpl(Looper looper) {

        this.m_handler = new Handler(looper);
    }

    /**
     * A listener already in the list, matched by equals, is not added again, so it receives each
     * event once; in that case true is still returned, the same as for a new add. Because the
     * snapshot is taken when a Runnable runs, a listener added now also receives events that were
     * posted earlier but have not been dispatched yet.
     */
    @Override
    public boolean registerHandler(IBaseHandler delegate) {

        if (m_delegateList.contains(delegate) == false) {
            return m_delegateList.add(delegate);
        }

        return true;
    }

    /**
     * Returns true only if the listener was found and removed, and false if it was never
     * registered or was already removed. Events posted before removal whose loop has not started
     * yet are no longer delivered to the removed listener.
     */
    @Override
    public boolean unregisterHandler(IBaseHandler delegate) {

        return m_delegateList.remove(delegate);
    }



    /**
     * Both arrays are captured by reference, not copied, so listeners see them as they are when
     * the Runnable runs. They receive the original arrays, and the joined string exists only for
     * the log line.
     */
    void notifyNetworkAvailabilityChanged(final int[] networkTypes, final String[] networkIDs) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                String networkIDsAsStr = null;

                // A null or zero-length ID array leaves networkIDsAsStr null; otherwise the IDs
                // are joined with commas, e.g. {"wlan0","rmnet0"} becomes "wlan0,rmnet0".
                if (networkIDs != null && networkIDs.length > 0) {
                    networkIDsAsStr = TextUtils.join(",", networkIDs);
                }

                // Only the value returned by networkName goes into the log; the joined IDs are not
                // logged directly in this method.
                String networkNames = ObfuscateStrings.networkName(networkIDsAsStr);

                Logger.d(TAG, "onNetworkAvailabilityChanged(networkIDs=" + networkNames + ") begin");

                // Neither array is checked for null here, and the dispatch does not depend on
                // them, so listeners can receive null arrays or arrays of different lengths. If
                // any listener throws, the exception leaves run on the dispatch thread, the later
                // listeners in the snapshot are skipped for this event and the end line is not
                // logged.
                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof NetworkChangeHandler) {

                        ((NetworkChangeHandler)i).onNetworkAvailabilityChanged(networkTypes, networkIDs);
                    }
                }

                Logger.d(TAG, "onNetworkAvailabilityChanged end");
            }
        });
    }

    /**
     * A null call stops the dispatch but both log lines are still written; userId and displayName
     * may be null and are forwarded unchanged.
     */
    void onBWKSRemotePartyInfo(final IVoIPCall call, final String userId, final String displayName) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                // The ternaries keep getCallID from being called on a null call; for the String
                // arguments they print the same text that concatenating null would.
                Logger.d(TAG, "onBWKSRemotePartyInfo(callid=" + (call != null ? call.getCallID() : "null") + "," +
                        "userId=" + (userId != null ? userId : "null") + "," +
                        "displayName=" + (displayName != null ? displayName : "null") + ") begin");

                // Only the call gates dispatch; the two strings are not checked.
                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof BWKSRemotePartyInfoHandler) {

                            ((BWKSRemotePartyInfoHandler)i).onBWKSRemotePartyInfo(call, userId, displayName);
                        }
                    }
                }

                Logger.d(TAG, "onBWKSRemotePartyInfo end");

            }
        });
    }

    /**
     * The int result is forwarded untouched to onCallClosed, and the log prints the same value.
     * With a null call, the begin and end lines appear but no listener is called.
     */
    void onCallClosed(final IVoIPCall call, final int result) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                // Logged before the null check, so a closed event for a null call still leaves a
                // trace in the log.
                Logger.d(TAG, "onCallClosed(callid=" + (call != null ? call.getCallID() : "null") + ",reason=" + result + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallClosedHandler) {

                            ((CallClosedHandler)i).onCallClosed(call, result);
                        }
                    }
                }

                Logger.d(TAG, "onCallClosed end");

            }
        });
    }

    /**
     * Handover events carry the client rather than a call and are dispatched even when client is
     * null. The started, completed and terminated events all target CallHandoverHandler, so one
     * implementation must handle all three.
     */
    void onCallHandoverCompleted(final IVoIPClient client, final boolean success) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallHandoverCompleted(success=" + success + ") begin");

                // success is forwarded as received, so listeners handle both outcomes through the
                // same onCallHandoverCompleted callback.
                for (IBaseHandler i : m_delegateList) {
                    if (i instanceof CallHandoverHandler) {
                        ((CallHandoverHandler) i).onCallHandoverCompleted(client, success);
                    }
                }
                Logger.d(TAG, "onCallHandoverCompleted end");
            }
        });
    }

    /**
     * Same path as the completed event, except that no outcome flag is passed; a null client is
     * passed through to listeners.
     */
    void onCallHandoverStarted(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallHandoverStarted begin");

                for (IBaseHandler i : m_delegateList) {
                    if (i instanceof CallHandoverHandler) {
                        ((CallHandoverHandler) i).onCallHandoverStarted(client);
                    }
                }

                Logger.d(TAG, "onCallHandoverStarted end");
            }
        });
    }

    /**
     * Third handover callback on the same interface; like the other two, it does not gate on the
     * client.
     */
    void onCallHandoverTerminated(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallHandoverTerminated begin");

                for (IBaseHandler i : m_delegateList) {
                    if (i instanceof CallHandoverHandler) {
                        ((CallHandoverHandler) i).onCallHandoverTerminated(client);
                    }
                }

                Logger.d(TAG, "onCallHandoverTerminated end");
            }
        });
    }

        /**
         * Dispatched only for a non-null call, to listeners of
         * CallHasBeenHeldByTheOtherSideHandler.
         */
        void onCallHasBeenHeldByTheOtherSide(final IVoIPCall call) {

            m_handler.post(new Runnable() {

                @Override
                public void run() {

                    Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide(callid=" + (call != null ? call.getCallID() : "null") + ") begin");

                    if (call != null) {

                        for (IBaseHandler i : m_delegateList) {

                            if (i instanceof CallHasBeenHeldByTheOtherSideHandler) {

                                ((CallHasBeenHeldByTheOtherSideHandler)i).onCallHasBeenHeldByTheOtherSide(call);
                            }
                        }
                    }

                    Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide end");
                }
            });

    }

    /**
     * Counterpart of the held-by-other-side event, on its own interface, so a listener can
     * subscribe to resume without subscribing to hold.
     */
    void onCallHasBeenResumedByTheOtherSide(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide(callid=" + (call != null ? call.getCallID() : "null") + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallHasBeenResumedByTheOtherSideHandler) {

                            ((CallHasBeenResumedByTheOtherSideHandler)i).onCallHasBeenResumedByTheOtherSide(call);
                        }
                    }
                }

                Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide end");

            }
        });
    }

    /**
     * The hold outcome flag is forwarded unchanged, so success and failure both arrive through
     * onCallHoldStatus; a null call stops the dispatch.
     */
    void onCallHoldStatus(final IVoIPCall call, final boolean successful) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.d(TAG, "onCallHoldStatus(callid=" + (call != null ? call.getCallID() : "null") +
                        "isSuccessful=" + successful + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallHoldStatusHandler) {

                            ((CallHoldStatusHandler)i).onCallHoldStatus(call, successful);
                        }
                    }
                }

                Logger.d(TAG, "onCallHoldStatus end");

            }
        });

    }

    /**
     * The three strings are forwarded in parameter order (localName, displayName, reason), and any
     * of them may be null; only a null call stops the dispatch.
     */
    void onCallInfoUpdated(final IVoIPCall call, final String localName, final String displayName, final String reason) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallInfoUpdated(callid=" + (call != null ? call.getCallID() : "null") + "," +
                        "newName=" + (localName != null ? localName : "null") + "," +
                        "newDisplayName=" + (displayName != null ? displayName : "null") + "," +
                        "domain=" + (reason != null ? reason : "null") + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallInfoUpdatedHandler) {

                            ((CallInfoUpdatedHandler)i).onCallInfoUpdated(call, localName, displayName, reason);
                        }
                    }
                }

                Logger.d(TAG, "onCallInfoUpdated end");

            }
        });

    }

    /**
     * The boolean is passed to onCallReceived exactly as received, and the log line prints that
     * same value.
     */
    void onCallReceived(final IVoIPCall call, final boolean isAudio) {
        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallReceived(callid=" + ((call != null) ? call.getCallID() : "null") + ",isVideo=" + isAudio + ") begin");

                // No listener is told about an incoming call whose object is null; the log still
                // records the event.
                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallReceivedHandler) {

                            ((CallReceivedHandler)i).onCallReceived(call, isAudio);
                        }
                    }
                }

                Logger.d(TAG, "onCallReceived end");

            }
        });
    }

    /**
     * There is no call or client to check, so every CallRecordingModeChangedHandler receives the
     * status int; listeners implement onCallRecordingModeChanged, not a method named after this
     * event.
     */
    void onCallRecordingModeChangedReceived(final int status) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallRecordingModeChangedReceived(mode=" + status + ") begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof CallRecordingModeChangedHandler) {

                        ((CallRecordingModeChangedHandler) i).onCallRecordingModeChanged(status);
                    }
                }

                Logger.d(TAG, "onCallRecordingModeChangedReceived end");
            }
        });
    }

    /**
     * Mirrors onCallHoldStatus on its own interface: the outcome flag is forwarded, and a null
     * call skips the loop.
     */
    void onCallResumeStatus(final IVoIPCall call, final boolean successful) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallResumeStatus(callid=" + (call != null ? call.getCallID() : "null") +
                        "isSuccessful=" + successful + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallResumeStatusHandler) {

                            ((CallResumeStatusHandler)i).onCallResumeStatus(call, successful);
                        }
                    }
                }

                Logger.d(TAG, "onCallResumeStatus end");
            }
        });
    }

    /**
     * Listeners of CallStartedHandler get onCallStarted here; the same interface also receives the
     * incoming and outgoing acceptance events below.
     */
    void onCallStarted(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onCallStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallStartedHandler) {

                            ((CallStartedHandler)i).onCallStarted(call);
                        }
                    }
                }

                Logger.d(TAG, "onCallStarted end");

            }
        });
    }

    /**
     * Listeners implement ConnectivityChangedHandler.onConnectivityChanged for this event; they
     * receive the client plus an availability flag that is computed here.
     */
    void onCallsAvailabilityChanged(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                // The flag is read inside run, on the dispatch thread, so listeners get
                // availability as it is when the event is dispatched, not when it was posted. If
                // two events are posted back to back, both deliver the state read at their own run
                // time. A null client yields false and is still passed to listeners.
                boolean available = false;

                if (client != null) {
                    available = client.callsAvailable();
                }

                Logger.d(TAG, "onCallsAvailabilityChanged begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof ConnectivityChangedHandler) {

                        ((ConnectivityChangedHandler)i).onConnectivityChanged(client, available);
                    }
                }

                Logger.d(TAG, "onCallsAvailabilityChanged end");

            }
        });
    }

    /**
     * Creation and failure of a conference, and the participant add results below, all go to
     * ConferenceHandler, so one listener sees the whole conference lifecycle.
     */
    void onConferenceCallHasBeenCreated(final IVoIPConferenceCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onConferenceCallHasBeenCreated(callid=" + (call != null ? call.getCallID() : "null") + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof ConferenceHandler) {

                            ((ConferenceHandler)i).onConferenceCallHasBeenCreated(call);
                        }
                    }
                }

                Logger.d(TAG, "onConferenceCallHasBeenCreated end");

            }
        });

    }

    /**
     * Same gate as creation: a null conference call is logged but not dispatched.
     */
    void onConferenceCallHasFailed(final IVoIPConferenceCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onConferenceCallHasFailed(callid=" + (call != null ? call.getCallID() : "null") + ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof ConferenceHandler) {

                            ((ConferenceHandler)i).onConferenceCallHasFailed(call);
                        }
                    }
                }

                Logger.d(TAG, "onConferenceCallHasFailed end");

            }
        });

    }

    /**
     * Both the call and the participant URI must be non-null; if either is null, nothing is
     * dispatched, although getUriString is still guarded for the log.
     */
    void onConferenceCallParticipantHasBeenAdded(final IVoIPConferenceCall call, final IUri uri) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded(callid=" + (call != null ? call.getCallID() : "null") +
                        ",uri=" +
                        (uri != null ? uri.getUriString() : "null") +
                        ") begin");

                // A single null check covers both values, so listeners can rely on neither
                // argument being null.
                if (call != null && uri != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof ConferenceHandler) {

                            ((ConferenceHandler)i).onConferenceCallParticipantHasBeenAdded(call, uri);
                        }
                    }
                }

                Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded end");

            }
        });

    }

    /**
     * Failure counterpart of the participant-added event, with the same requirement that both call
     * and URI are non-null.
     */
    void onConferenceCallParticipantHasFailedToBeAdded(final IVoIPConferenceCall call, final IUri uri) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ",uri=" +
                        (uri != null ? uri.getUriString() : "null") +
                        ") begin");

                if (call != null && uri != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof ConferenceHandler) {

                            ((ConferenceHandler)i).onConferenceCallParticipantHasFailedToBeAdded(call, uri);
                        }
                    }
                }

                Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded end");

            }
        });

    }

    /**
     * Dispatched only for a non-null call, to listeners of DowngradedToAudioHandler.
     */
    void onDowngradedToAudio(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onDowngradedToAudio(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof DowngradedToAudioHandler) {

                            ((DowngradedToAudioHandler)i).onDowngradedToAudio(call);
                        }
                    }
                }

                Logger.d(TAG, "onDowngradedToAudio end");

            }
        });

    }

    /**
     * A non-null call reaches each EarlyMediaHandler through onEarlyMediaReceived.
     */
    void onEarlyMediaReceived(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {


                Logger.d(TAG, "voipCallHasNotBeenTransferred(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof EarlyMediaHandler) {

                            ((EarlyMediaHandler)i).onEarlyMediaReceived(call);
                        }
                    }
                }

                Logger.d(TAG, "voipCallHasNotBeenTransferred end");

            }
        });

    }

    /**
     * Dispatched even with a null client; the int reason code is forwarded unchanged and printed
     * in the begin line.
     */
    void onForcedSignOut(final IVoIPClient client, final int reason) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onForcedSignOut(reason=" + reason + ") begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof ForcedSignOutHandler) {

                        ((ForcedSignOutHandler)i).onForcedSignOut(client, reason);
                    }
                }

                Logger.d(TAG, "onForcedSignOut end");

            }
        });
    }

    /**
     * Carries only the call, so listeners read the new recording state from the call object
     * itself.
     */
    void onInCallRecordingStateChanged(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onInCallRecordingStateChanged(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof InCallRecordingStateChangedHandler) {

                            ((InCallRecordingStateChangedHandler)i).onInCallRecordingStateChanged(call);
                        }
                    }
                }

                Logger.d(TAG, "onInCallRecordingStateChanged end");

            }
        });

    }

    /**
     * Like the recording-state event, only the call is passed, and a null call stops the dispatch.
     */
    void onInCallSecurityClassificationChanged(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onInCallSecurityClassificationChanged(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof InCallSecurityClassificationChangedHandler) {

                            ((InCallSecurityClassificationChangedHandler)i).onInCallSecurityClassificationChanged(call);
                        }
                    }
                }

                Logger.d(TAG, "onInCallSecurityClassificationChanged end");

            }
        });

    }

    /**
     * Goes to CallStartedHandler, the same interface as onCallStarted and onOutgoingCallAccepted,
     * so listeners tell the cases apart only by which callback fires.
     */
    void onIncomingCallAccepted(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onIncomingCallAccepted(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallStartedHandler) {

                            ((CallStartedHandler)i).onIncomingCallAccepted(call);
                        }
                    }
                }

                Logger.d(TAG, "onIncomingCallAccepted end");

            }
        });
    }

    /**
     * Start and stop of the incoming video stream share IncomingVideoStreamHandler.
     */
    void onIncomingVideoStreamStarted(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onIncomingVideoStreamStarted(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof IncomingVideoStreamHandler) {

                            ((IncomingVideoStreamHandler)i).onIncomingVideoStreamStarted(call);
                        }
                    }
                }

                Logger.d(TAG, "onIncomingVideoStreamStarted end");

            }
        });
    }

    /**
     * Stop counterpart that calls onIncomingVideoStreamStopped; it uses the same null-call gate as
     * the start event.
     */
    void onIncomingVideoStreamStopped(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onIncomingVideoStreamStarted(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof IncomingVideoStreamHandler) {

                            ((IncomingVideoStreamHandler)i).onIncomingVideoStreamStopped(call);
                        }
                    }
                }

                Logger.d(TAG, "onIncomingVideoStreamStarted end");
            }
        });
    }

    /**
     * The lineNumber is forwarded separately, while the four counters are bundled into one object
     * for listeners. The client is not checked for null.
     */
    void onMessageWaitingIndicationReceived(final IVoIPClient client, final int lineNumber, final int newMessages,
            final int oldMessages, final int newUrgentMessages, final int oldUrgentMessages) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                // Built inside run, so one MWIMessagesInfo per event is shared by all listeners.
                // The arguments are passed in parameter order, e.g. counts (2, 5, 1, 0) give new
                // 2, old 5, new urgent 1, old urgent 0.
                MWIMessagesInfo mwiMessagesInfo = new MWIMessagesInfo(newMessages, oldMessages, newUrgentMessages, oldUrgentMessages);

                Logger.d(TAG, "onMessageWaitingIndicationReceived(type=" + lineNumber +
                        ",newMessages=" + newMessages +
                        ",oldMessages=" + oldMessages +
                        ",newUrgentMessages=" + newUrgentMessages +
                        ",oldUrgentMessages=" + oldUrgentMessages +
                        ") " +
                        " begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof MessageWaitingIndicationHandler) {

                        ((MessageWaitingIndicationHandler)i).onMessageWaitingIndication(client, lineNumber, mwiMessagesInfo);
                    }
                }

                Logger.d(TAG, "onMessageWaitingIndicationReceived end");

            }
        });

    }

    /**
     * Keyed by the other party's URI rather than a call object; a null URI stops the dispatch but
     * is logged as "null".
     */
    void onMissedCall(final IUri participant) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onMissedCall(uri=" + (participant != null ? participant.getUriString() : "null") + ") begin");

                if (participant != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof MissedCallHandler) {

                            ((MissedCallHandler)i).onMissedCall(participant);
                        }
                    }
                }

                Logger.d(TAG, "onMissedCall end");

            }
        });

    }

    /**
     * Third CallStartedHandler event, for the outgoing direction; a null call is not dispatched.
     */
    void onOutgoingCallAccepted(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onOutgoingCallAccepted(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof CallStartedHandler) {

                            ((CallStartedHandler)i).onOutgoingCallAccepted(call);
                        }
                    }
                }

                Logger.d(TAG, "onOutgoingCallAccepted end");

            }
        });

    }

    /**
     * The five values are combined into one RingSplashInfo on the caller's thread before posting.
     * That is why privacyEnabled does not need to be final: only the info object and the other
     * final parameters are captured.
     */
    void onRingSplashReceived(final IVoIPClient client, final String domain, boolean privacyEnabled,
                              final String alertInfo, final String pAssertedIdentity, final IUri callingNumber) {

        final RingSplashInfo info = new RingSplashInfo(domain, privacyEnabled, alertInfo, pAssertedIdentity, callingNumber);

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                // Only domain and alertInfo appear in the log; the identity and calling number
                // travel only inside info.
                Logger.d(TAG, "onRingSplashReceived(user=" + domain + ",from=" + alertInfo + ") begin");

                // There is no null check on client or info contents, so every RingSplashHandler
                // receives the event.
                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof RingSplashHandler) {

                        ((RingSplashHandler)i).onRingSplashReceived(client, info);
                    }
                }

                Logger.d(TAG, "onRingSplashReceived end");

            }
        });

    }

    /**
     * Takes no arguments, so nothing can block the dispatch; every
     * SecurityClassificationDisabledHandler is notified.
     */
    void onSecurityClassificationDisabled() {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSecurityClassificationDisabled begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SecurityClassificationDisabledHandler) {

                        ((SecurityClassificationDisabledHandler)i).onSecurityClassificationDisabled();
                    }
                }

                Logger.d(TAG, "onSecurityClassificationDisabled end");

            }
        });

    }

    /**
     * Takes no arguments and dispatches to each SecurityClassificationIndicationFailedHandler
     * without any condition.
     */
    void onSecurityClassificationIndicationFailed() {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSecurityClassificationIndicationFailed begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SecurityClassificationIndicationFailedHandler) {

                        ((SecurityClassificationIndicationFailedHandler)i).onSecurityClassificationIndicationFailed();
                    }
                }

                Logger.d(TAG, "onSecurityClassificationIndicationFailed end");

            }
        });

    }

    /**
     * Takes no arguments; the listeners get no payload and must query the current classification
     * themselves.
     */
    void onSecurityClassificationUpdated() {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSecurityClassificationUpdated begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SecurityClassificationUpdatedHandler) {

                        ((SecurityClassificationUpdatedHandler)i).onSecurityClassificationUpdated();
                    }
                }

                Logger.d(TAG, "onSecurityClassificationUpdated end");

            }
        });

    }

    /**
     * The client is passed through even if null; each SignInHandler receives onSignIn.
     */
    void onSignIn(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSignIn begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SignInHandler) {

                        ((SignInHandler)i).onSignIn(client);
                    }
                }

                Logger.d(TAG, "onSignIn end");

            }
        });

    }

    /**
     * The int reason is forwarded but left out of the log lines, so only listeners see the failure
     * code.
     */
    void onSignInFailed(final IVoIPClient client, final int reason) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSignInFailed begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SignInFailedHandler) {

                        ((SignInFailedHandler)i).onSignInFailed(client, reason);
                    }
                }

                Logger.d(TAG, "onSignInFailed end");

            }
        });

    }

    /**
     * Same pattern as sign-in: no null check, and each SignOutHandler receives the client.
     */
    void onSignOut(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSignOut begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof SignOutHandler) {

                        ((SignOutHandler)i).onSignOut(client);
                    }
                }

                Logger.d(TAG, "onSignOut end");

            }
        });

    }

    /**
     * Routed to DebugHandler, which also receives onVideoCallDebugTextChanged; a null call stops
     * the dispatch, and the level int is forwarded unchanged.
     */
    void onSignalLevelChanged(final IVoIPCall call, final int signalLevel) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onSignalLevelChanged(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ",level=" + signalLevel +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof DebugHandler) {

                            ((DebugHandler)i).onSignalLevelChanged(call, signalLevel);
                        }
                    }
                }

                Logger.d(TAG, "onSignalLevelChanged end");

            }
        });

    }

    /**
     * Start and stop of the ring share RingHandler; events posted from one thread keep their
     * order, so a start posted before a stop reaches listeners first.
     */
    void onStartRing(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onStartRing begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof RingHandler) {

                        ((RingHandler)i).onStartRing(client);
                    }
                }

                Logger.d(TAG, "onStartRing end");

            }
        });

    }

    /**
     * Ringback start and stop use RingBackHandler, which is separate from RingHandler, so the two
     * tones can be handled by different listeners.
     */
    void onStartRingBack(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onStartRingBack begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof RingBackHandler) {

                        ((RingBackHandler)i).onStartRingBack(client);
                    }
                }

                Logger.d(TAG, "onStartRingBack end");

            }
        });

    }

    /**
     * Stop counterpart on RingHandler; the client is passed through without a null check.
     */
    void onStopRing(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onStopRing begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof RingHandler) {

                        ((RingHandler)i).onStopRing(client);
                    }
                }

                Logger.d(TAG, "onStopRing end");

            }
        });

    }

    /**
     * Stop counterpart on RingBackHandler, following the same unconditional dispatch.
     */
    void onStopRingBack(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onStopRingBack begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof RingBackHandler) {

                        ((RingBackHandler)i).onStopRingBack(client);
                    }
                }

                Logger.d(TAG, "onStopRingBack end");

            }
        });

    }

    /**
     * Carries only the client, unchecked; each UpdatePushRegistrationHandler receives it.
     */
    void onUpdatePushRegistration(final IVoIPClient client) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onUpdatePushRegistration begin");

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof UpdatePushRegistrationHandler) {

                        ((UpdatePushRegistrationHandler)i).onUpdatePushRegistration(client);
                    }
                }

                Logger.d(TAG, "onUpdatePushRegistration end");

            }
        });
    }

    /**
     * A non-null call reaches each UpgradeToVideoRequestedHandler; the request and its result go
     * to two separate interfaces.
     */
    void onUpgradeToVideoRequested(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onUpgradeToVideoRequested(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof UpgradeToVideoRequestedHandler) {

                            ((UpgradeToVideoRequestedHandler)i).onUpgradeToVideoRequested(call);
                        }
                    }
                }

                Logger.d(TAG, "onUpgradeToVideoRequested end");

            }
        });

    }

    /**
     * Completion counterpart of the upgrade request, with the same null-call gate.
     */
    void onUpgradedToVideo(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onUpgradedToVideo(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof UpgradedToVideoHandler) {

                            ((UpgradedToVideoHandler)i).onUpgradedToVideo(call);
                        }
                    }
                }

                Logger.d(TAG, "onUpgradedToVideo end");

            }
        });

    }

    /**
     * The only dispatch with no begin or end log and no null check, so text may be null when it
     * reaches DebugHandler listeners.
     */
    void onVideoCallDebugTextChanged(final String text) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                for (IBaseHandler i : m_delegateList) {

                    if (i instanceof DebugHandler) {

                        ((DebugHandler)i).onVideoCallDebugTextChanged(text);
                    }
                }
            }
        });

    }

    /**
     * Both the isLocal flag and the float ratio are forwarded unchanged, and both are printed in
     * the begin line; a null call stops the dispatch.
     */
    void onVideoRatioChanged(final IVoIPCall call, final boolean isLocal, final float videoRatio) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "onVideoRatioChanged(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ",isLocal=" + isLocal +
                        ",ratio=" + videoRatio +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof VideoRatioChangedHandler) {

                            ((VideoRatioChangedHandler)i).onVideoRatioChanged(call, isLocal, videoRatio);
                        }
                    }
                }

                Logger.d(TAG, "onVideoRatioChanged end");

            }
        });

    }




    /**
     * Success and failure of a transfer go to the same TransferHandler under two callbacks; a null
     * call is logged but not dispatched.
     */
    void voipCallHasBeenTransferred(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "voipCallHasBeenTransferred(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof TransferHandler) {

                            ((TransferHandler)i).onVoipCallHasBeenTransferred(call);
                        }
                    }
                }

                Logger.d(TAG, "voipCallHasBeenTransferred end");

            }
        });

    }

    /**
     * Failure counterpart that calls onVoipCallHasNotBeenTransferred, using the same non-null call
     * requirement.
     */
    void voipCallHasNotBeenTransferred(final IVoIPCall call) {

        m_handler.post(new Runnable() {

            @Override
            public void run() {

                Logger.d(TAG, "voipCallHasNotBeenTransferred(callid=" +
                        (call != null ? call.getCallID() : "null") +
                        ") begin");

                if (call != null) {

                    for (IBaseHandler i : m_delegateList) {

                        if (i instanceof TransferHandler) {

                            ((TransferHandler)i).onVoipCallHasNotBeenTransferred(call);
                        }
                    }
                }

                Logger.d(TAG, "voipCallHasNotBeenTransferred end");

            }
        });

    }
}
