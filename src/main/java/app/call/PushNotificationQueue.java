/*
 * Buffers push payloads accepted by onNewPushNotification and drains them one at a time, oldest
 * first, in processNextNotification. Voicemail and ring-splash entries are handled at once, while
 * call entries need SIP online. When SIP is reconnecting or can be started from cached UC
 * configuration, the queue subscribes as a ConnectionListener, and the login or availability
 * callbacks resume draining on a new thread. Each accepted payload resets a two-minute deadline; a
 * callback that finds SIP still offline after it drops every pending entry. A deregistration entry
 * can force logout or push deregistration, and draining stops after it.
 */
package app.call;

import android.content.Context;
import android.text.TextUtils;

import app.config.parser.PushStore;
import app.log.Logger2;
import app.log.Toaster;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.ConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;

import app.ui.res.MiscResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

public class PushNotificationQueue implements ConnectionListener {
    private static final String LOG_TAG;

    /**
     * Kept in arrival order; index 0 is always the next entry to handle.
     */
    private final ArrayList<PushNotification> pendingNotifications;
    /**
     * Wall-clock deadline in ms, set to now plus two minutes whenever a payload is accepted, and
     * -1 before the first one.
     */
    private long expiryTime;

    /**
     * Locks both this object and the list, and calls itself after each consumed entry. Both locks
     * are reentrant, so this recursion on one thread does not block. In the reconnecting and
     * init-from-push branches the head entry is left in place, so the resumed call handles it
     * again.
     */
    private synchronized void processNextNotification() {
        Logger2.debug(LOG_TAG, "[TESTING] processNextNotification size: " + pendingNotifications.size());
        // Runs before the empty check, so every call, including the last recursive one on an empty
        // list, refreshes the network state.
        CallController.getInstance().getSipConnectionManager().refreshNetworkState();
        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) {
                return;
            } else {
                // Peeks instead of removing; each branch below decides whether the entry is
                // consumed.
                PushNotification notification = pendingNotifications.get(0);
                if(notification == null ) {
                    return;
                }

                CallController callCtrl = CallController.getInstance();
                SipConnectionManager connectionManager = callCtrl.getSipConnectionManager();
                Context ctx = callCtrl.getContext();

                Logger2.debug(LOG_TAG, "[TESTING] processNextNotification type: " + notification.getType());

                // Case-insensitive match, unlike the MWI and ring-splash checks below. The cast
                // that follows holds because only DeregNotification uses this type string.
                if(PushNotification.TYPE_DEREGISTER.equalsIgnoreCase(notification.getType())) {
                    pendingNotifications.remove(notification);

                    // deregistered by server
                    String reason = ((DeregNotification) notification).getReason();
                    // Token-limit reason: shows a toast and drops every pending entry. With UC
                    // configuration it forces a logout; without it, it clears restore info and
                    // deregisters push on a separate thread.
                    if(DeregNotification.REASON_DEVICE_TOKEN_LIMIT.equals(reason)) {
                        Toaster.showToast(ctx, ctx.getString(MiscResourceIds.deviceTokenLimitExceeded));
                        pendingNotifications.clear();
                        if(callCtrl.hasUCConfiguration()) {
                            callCtrl.onPNForceLogout();
                        } else {
                            callCtrl.clearRestoreInfo();
                            PushRegistrationKt.deregisterAsync();
                        }
                    } else if(DeregNotification.REASON_REGISTRATION_FAILED.equals(reason)) {
                        if(callCtrl.hasUCConfiguration()) {
                            PushRegistrationKt.forceRefreshAsync();
                        } else {
                            callCtrl.clearRestoreInfo();
                        }
                    }
                } else if (PushNotification.TYPE_MWI.equals(notification.getType())) {
                    // Consumed at once; the count update needs no SIP connection.
                    pendingNotifications.remove(notification);

                    // MWI notification
                    callCtrl.notifyVoiceMailMessageCountChanged(
                            ((MwiNotification)notification).getNewVoicemailCount()
                    );

                    // Voicemail counts need no SIP, so draining moves straight on to the next
                    // entry.
                    processNextNotification();
                } else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
                    pendingNotifications.remove(notification);

                    callCtrl.notifyRingSplash(
                            (RingSplashNotification)notification
                    );

                    // The cast above holds because only RingSplashNotification carries this type.
                    processNextNotification();
                } else {
                    // Entries reaching here are NEW_CALL or UCC; "CallUpd" payloads become
                    // UccNotification, whose type is "UCC". Both need SIP.
                    boolean isCallSipActive = callCtrl.isSipActive();
                    // With SIP disabled, a NEW_CALL head entry is shown as a missed call with its
                    // number and sender. The whole queue is then cleared, including entries behind
                    // it.
                    if(!isCallSipActive) {
                        Logger2.error(LOG_TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
                        if(PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                            String sender = ((NewCallNotification) notification).getSender();
                            callCtrl.showMissedCallsNotification(((NewCallNotification) notification).getCallingNumber(), null, sender);
                        }
                        pendingNotifications.clear();
                    } else {
                        // Only this branch consumes a call entry and recurses; the other branches
                        // leave it at the head for the listener callbacks.
                        if(connectionManager.isSipOnline()) {
                            Logger2.verbose(LOG_TAG, "[reconnectSip] handle notification");
                            pendingNotifications.remove(notification);

                            boolean equals = PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType());
                            if(equals) {
                                callCtrl.getSipCallManager().onPushNotification(
                                        ((NewCallNotification) notification).getData()
                                );
                                callCtrl.onNewCallPushNotification();
                            } else if(PushNotification.TYPE_UCC.equals(notification.getType())) {
                                callCtrl.getSipCallManager().onPushNotification(
                                        ((UccNotification) notification).getData()
                                );
                            }

                            processNextNotification();
                        } else if (connectionManager.isSipReconnecting()) {
                            Logger2.verbose(LOG_TAG, "[reconnectSip] Reconnecting the SIP");
                            connectionManager.addListener(this);
                        } else if(callCtrl.hasUCConfiguration()) {
                            Logger2.verbose(LOG_TAG, "[reconnectSip] initSIPFromPush ");
                            connectionManager.addListener(this);
                            connectionManager.initSipFromPush();
                        } else {
                            Logger2.error(LOG_TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                            pendingNotifications.clear();
                        }

                    }
                }
            }

        }
    }

    /**
     * Drains on a new thread, so the caller does not wait on the queue lock or the controller
     * calls.
     */
    public void startProcessing() {
        new Thread() {
            @Override
            public void run() {
                PushNotificationQueue.this.processNextNotification();
            }
        }.start();
    }

    /**
     * Returns true only when the payload was queued. Example: stored id "abc" and payload
     * registrationId "abc" with type "MWI" queues an MwiNotification. A different or missing
     * registrationId, a blank stored id, or an unknown type returns false with no change.
     */
    public boolean onNewPushNotification(HashMap<String, String> hashMap) {
        boolean added = false;

        Logger2.debug(LOG_TAG, "[TESTING] onNewPushNotification");
        String regId = PushStore.getRegistrationId();
        String newRegId = hashMap.get("registrationId");

        // Payloads for another registration id, or arriving while no id is stored, are ignored.
        if(!TextUtils.isEmpty(regId) && regId.equals(newRegId)) {
            // Exact, case-sensitive comparisons against the type constants, whereas
            // processNextNotification matches some types ignoring case.
            String type = hashMap.get(PushNotification.TYPE_FIELD);

            if(PushNotification.TYPE_NEW_CALL.equals(type)) {
                NewCallNotification notification = new NewCallNotification();
                notification.parseData(hashMap);
                pendingNotifications.add(notification);
                added = true;
            } else if (PushNotification.TYPE_DEREGISTER.equals(type)) {
                DeregNotification notification = new DeregNotification();
                notification.parseData(hashMap);
                pendingNotifications.add(notification);
                added = true;
            } else if(PushNotification.TYPE_CALL_UPDATE.equals(type)) {
                UccNotification notification = new UccNotification();
                notification.parseData(hashMap);
                pendingNotifications.add(notification);
                added = true;
            } else if(PushNotification.TYPE_MWI.equals(type)) {
                MwiNotification notification = new MwiNotification();
                notification.parseData(hashMap);
                pendingNotifications.add(notification);
                added = true;
            } else if(PushNotification.TYPE_RING_SPLASH.equals(type)) {
                RingSplashNotification notification = new RingSplashNotification();
                notification.parseData(hashMap);
                pendingNotifications.add(notification);
                added = true;
            }

            if(added) {
                // 2*60*1000 = 120000 ms. A push at time T sets the deadline to T+120000, and each
                // later accepted push moves it forward again.
                expiryTime = System.currentTimeMillis() + 2*60*1000;
                // Drains synchronously on this thread, but only after controller init; otherwise
                // entries wait for startProcessing or a listener callback.
                if(CallController.getInstance().isInitCompleted()) {
                    processNextNotification();
                }
            }
        }

        return added;
    }

    /**
     * Unsubscribes first, so no further callbacks arrive until processNextNotification subscribes
     * again. It then clears the queue if SIP is still offline and the deadline has passed, and
     * otherwise resumes draining on a new thread.
     */
    @Override
    public void onCallFunctionalityAvailable() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] onCallFunctionalityAvailable");
        SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        connectionManager.removeListener(this);

        // expiryTime -1 always counts as passed. Example: push at T and SIP offline at T+130000
        // clears the queue; at T+60000 draining is retried and may subscribe again.
        if (!connectionManager.isSipOnline() && System.currentTimeMillis() >= expiryTime) {
            Logger2.error(LOG_TAG, "[reconnectSip] reconnect - failed after two minutes - can't connect to server, do nothing");
            pendingNotifications.clear();
        } else {
            new Thread() {
                @Override
                public void run() {
                    PushNotificationQueue.this.processNextNotification();
                }
            }.start();
        }
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }

    @Override
    public void onSipLoginCompleted() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] onSipLoginCompleted");
        // A full login takes the same path as a quick login.
        onSipQuickLoginCompleted();
    }

    /**
     * Logout unsubscribes and clears restore info, but leaves pending entries in the list.
     */
    @Override
    public void onSipLogoutCompleted() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] onSipLogoutCompleted");
        CallController.getInstance().getSipConnectionManager().removeListener(this);
        CallController.getInstance().clearRestoreInfo();
    }

    @Override
    public void onSipQuickLoginCompleted() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] onSipQuickLoginCompleted");
        SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        connectionManager.removeListener(this);

        // Same deadline rule as onCallFunctionalityAvailable: offline past T+120000 empties the
        // queue, otherwise draining resumes on a new thread.
        if (!connectionManager.isSipOnline() && System.currentTimeMillis() >= expiryTime) {
            Logger2.error(LOG_TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
            pendingNotifications.clear();
        } else {
            new Thread() {
                @Override
                public void run() {
                    PushNotificationQueue.this.processNextNotification();
                }
            }.start();
        }
    }

    public PushNotificationQueue() {
        pendingNotifications = new ArrayList<>();
        // -1 makes any callback before the first accepted push treat the deadline as already
        // passed.
        expiryTime = -1;
    }
    
    static {
        LOG_TAG = Logger2.ccTagFor(PushNotificationQueue.class);
    }

}
