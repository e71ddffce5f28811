/*
 * Tracks whether a Bluetooth headset is connected and moves call audio between the headset's SCO
 * link and the device, passing headset events on to registered listeners. Setup starts in
 * initHeadset, which asks the adapter for a headset profile proxy; HeadsetServiceListener answers
 * on another thread, and DelayedRouteAction then tries to route audio to the headset. Two
 * one-permit semaphores order this work. serviceSemaphore is held while the profile is being set
 * up, while a ringtone plays and during each routing request. routeSemaphore is held from an SCO
 * start or stop request until onAudioStateChanged reports a final state or ControlThread gives up
 * after 15 seconds.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import app.log.Logger2;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * Implements the same listener interface it broadcasts, so callers feed it headset, button and
 * audio-state events, which it acts on and then passes on to its own listeners.
 */
public final class BluetoothDeviceManager implements BluetoothEventListener {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = Logger2.ccTagFor(BluetoothDeviceManager.class);
    private final BluetoothAdapter bluetoothAdapter;
    private Context context;
    /**
     * Route state: 0 off Bluetooth, 1 audio on the SCO link, 2 SCO start requested, 4 SCO stop
     * requested; volatile because ControlThread, profile callbacks and callers read it from
     * different threads.
     */
    private volatile int audioRouteState;
    /**
     * Copy-on-write set, so listeners can be added or removed while a broadcast loop iterates;
     * adding the same listener twice keeps one entry. release swaps it for an empty set.
     */
    private Set<BluetoothEventListener> listeners;
    private AudioManager audioManager;
    /**
     * Headset profile proxy stored by onServiceConnected; closed and cleared by resetHeadset.
     */
    private BluetoothHeadset headset;
    private HeadsetServiceListener profileListener;
    /**
     * True only after onServiceConnected found a connected device; it gates routing to Bluetooth
     * and turns repeated connect or disconnect reports into log-only calls.
     */
    private boolean headsetConnected;
    /**
     * Set by onMobileCallStarted and when a headset is found, cleared by onMobileCallStopped;
     * onMobileCallEnded acts only while it is true.
     */
    private volatile boolean mobileCallActive;
    private final Semaphore serviceSemaphore;
    private final Semaphore routeSemaphore;
    /**
     * Latest timeout thread; startControlThread cancels the previous one before replacing it.
     */
    private ControlThread controlThread;

    /**
     * Construction already starts headset setup, so the service permit may be taken when the
     * constructor returns; the adapter lookup throws if getDefaultAdapter returns null.
     */
    public BluetoothDeviceManager(Context context, AudioManager audioManager) {
        this.context = context;
        this.audioManager = audioManager;
        serviceSemaphore = new Semaphore(1);
        routeSemaphore = new Semaphore(1);
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Intrinsics.checkNotNullExpressionValue(defaultAdapter, "getDefaultAdapter()");
        bluetoothAdapter = defaultAdapter;
        listeners = new CopyOnWriteArraySet();
        initHeadset();
    }

    /**
     * Moves audio off the headset only when the route is 1: it marks 4, stops SCO and starts the
     * 15 s timeout, leaving the route permit held until onAudioStateChanged reports the result. In
     * any other state it just takes and returns the service permit, which still makes it wait for
     * a pending setup or ringtone.
     */
    private void routeAudioToDevice() {
        try {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            // An interruption is only logged; the method carries on either way.
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice serviceSemaphore acquire interrupted");
        }
        Logger2.debug(TAG, "[bluetoothDevice] routeAudioToDevice");
        if (audioRouteState == 1) {
            Logger2.debug(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            try {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get routeSemaphore");
                routeSemaphore.acquire();
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice routeSemaphore acquire interrupted");
            }
            // State 4 keeps isWaitingForAudioRouteChange true until the system reports SCO
            // disconnected or the timeout fires.
            audioRouteState = 4;
            AudioManager audioManager = this.audioManager;
            if (audioManager != null) {
                audioManager.stopBluetoothSco();
            }
            AudioManager audioManager2 = this.audioManager;
            if (audioManager2 != null) {
                audioManager2.setBluetoothScoOn(false);
            }
            startControlThread();
        }
        releaseServiceSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice release serviceSemaphore");
    }

    private void startControlThread() {
        cancelControlThread();
        ControlThread controlThread = new ControlThread();
        this.controlThread = controlThread;
        if (controlThread != null) {
            controlThread.start();
        }
    }

    /**
     * Only sets the thread's flag; a cancelled thread still sleeps out its 15 s and then exits
     * without acting.
     */
    private void cancelControlThread() {
        ControlThread controlThread = this.controlThread;
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    // Accessors used by the helper classes of this manager.
    public static final AudioManager access$getAudioManager$p(BluetoothDeviceManager manager) {
        return manager.audioManager;
    }

    public static final int access$getAudioRouteState$p(BluetoothDeviceManager manager) {
        return manager.audioRouteState;
    }

    public static final String access$getTAG$cp() {
        return TAG;
    }

    public static final Set access$getListeners$p(BluetoothDeviceManager manager) {
        return manager.listeners;
    }

    /**
     * Goes through the same availablePermits check, so extra calls from helper threads do not add
     * permits.
     */
    public static final void access$releaseServiceSemaphore(BluetoothDeviceManager manager) {
        manager.releaseServiceSemaphore();
    }

    public static final void access$routeAudioToBluetoothIfReady(BluetoothDeviceManager manager) {
        manager.routeAudioToBluetoothIfReady();
    }

    public static final void access$setHeadset$p(BluetoothDeviceManager manager, BluetoothHeadset headset) {
        manager.headset = headset;
    }

    public static final void access$setHeadsetConnected$p(BluetoothDeviceManager manager, boolean headsetConnected) {
        manager.headsetConnected = headsetConnected;
    }

    public static final void access$setMobileCallActive$p(BluetoothDeviceManager manager, boolean mobileCallActive) {
        manager.mobileCallActive = mobileCallActive;
    }

    /**
     * Takes the service permit and requests the headset profile proxy (profile 1). On success the
     * permit stays held and is returned from another thread: by DelayedRouteAction, by the
     * no-headset or disconnect callback, or by the 3 s check if no callback came. If the request
     * fails the permit is freed here; with the adapter off no permit is taken.
     */
    @TargetApi(11)
    private void initHeadset() {
        if (this.bluetoothAdapter.isEnabled()) {
            Logger2.debug(TAG, "[bluetoothDevice] initHeadset");
            try {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                serviceSemaphore.acquire();
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset serviceSemaphore acquire interrupted");
            }
            HeadsetServiceListener headsetServiceListener = new HeadsetServiceListener();
            this.profileListener = headsetServiceListener;
            if (this.bluetoothAdapter.getProfileProxy(this.context, headsetServiceListener, 1)) {
                HeadsetServiceListener headsetServiceListener2 = this.profileListener;
                if (headsetServiceListener2 != null) {
                    // Covers the case where no proxy callback arrives; the method returns with the
                    // permit still held.
                    headsetServiceListener2.scheduleDisconnectCheck();
                    return;
                }
                return;
            }
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy error");
            return;
        }
        onBluetoothHeadsetDisconnected();
    }

    /**
     * Releases only when no permit is free, so a repeated call or one without a matching acquire
     * does not push the count past one; example: count 0 becomes 1, and a second call sees 1 and
     * does nothing.
     */
    private void releaseRouteSemaphore() {
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    /**
     * Same one-permit cap as releaseRouteSemaphore, which lets several code paths free the permit
     * without tracking which thread took it.
     */
    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    /**
     * Tears down the headset. Marking the profile ready keeps a pending 3 s check from reporting a
     * second disconnect, the proxy is closed, and both permits are freed before routeAudioToDevice
     * so that call does not block on them. The route is then forced to 0 and listeners are told of
     * the disconnect.
     */
    @TargetApi(11)
    private void resetHeadset() {
        Logger2.debug(TAG, "[bluetoothDevice] resetHeadset");
        HeadsetServiceListener headsetServiceListener = this.profileListener;
        if (headsetServiceListener != null) {
            headsetServiceListener.markProfileReady();
        }
        this.headsetConnected = false;
        this.bluetoothAdapter.closeProfileProxy(1, this.headset);
        this.headset = null;
        releaseServiceSemaphore();
        releaseRouteSemaphore();
        routeAudioToDevice();
        // Overwrites the 4 that routeAudioToDevice may have set, so the timeout thread it started
        // sees no pending change.
        this.audioRouteState = 0;
        for (BluetoothEventListener bluetoothEventListener : this.listeners) {
            bluetoothEventListener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * Runs the readiness check while holding the service permit, so it waits for a profile setup,
     * ringtone or other routing request that holds the permit.
     */
    private void routeAudioToBluetooth() {
        try {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth serviceSemaphore acquire interrupted");
        }
        routeAudioToBluetoothIfReady();
        releaseServiceSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Takes no service permit itself; its callers hold one (routeAudioToBluetooth, or
     * DelayedRouteAction while the setup permit is still out). Starts SCO only when a headset is
     * connected, the AudioManager is present, SCO is usable off call and the route is 0; with the
     * route at 1 or 2, for example, it does nothing.
     */
    private void routeAudioToBluetoothIfReady() {
        Logger2.debug(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + this.headsetConnected + " isBluetoothScoAvailableOffCall: " + ((this.audioManager == null || true != this.audioManager.isBluetoothScoAvailableOffCall()) ? false : true) + " connectionState: " + this.audioRouteState);
        AudioManager audioManager = this.audioManager;
        if (this.headsetConnected && audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && this.audioRouteState == 0) {
            Logger2.debug(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            try {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless get routeSemaphore");
                // This permit stays held until onAudioStateChanged sees 1, 0 or -1, or until
                // ControlThread times out.
                routeSemaphore.acquire();
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless routeSemaphore acquire interrupted");
            }
            // State 2 marks a pending SCO start for isWaitingForAudioRouteChange and
            // ControlThread.
            this.audioRouteState = 2;
            AudioManager audioManager2 = this.audioManager;
            if (audioManager2 != null) {
                audioManager2.setBluetoothScoOn(true);
            }
            AudioManager audioManager3 = this.audioManager;
            if (audioManager3 != null) {
                audioManager3.startBluetoothSco();
            }
            startControlThread();
        }
    }

    /**
     * Blocks until the service permit is free, then until no SCO change holds the route permit,
     * handing each permit back at once; it holds neither on return.
     */
    public final void waitForServiceConnection() {
        try {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection serviceSemaphore acquire interrupted");
        }
        releaseServiceSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");
        try {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection routeSemaphore acquire interrupted");
        }
        releaseRouteSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    public final void addListener(BluetoothEventListener bluetoothEventListener) {
        Intrinsics.checkNotNullParameter(bluetoothEventListener, "listener");
        this.listeners.add(bluetoothEventListener);
    }

    /**
     * True only for state 1; the pending states 2 and 4 do not count as on Bluetooth yet.
     */
    public final boolean isAudioThroughBluetooth() {
        Logger2.debug(TAG, Intrinsics.stringPlus("[bluetoothDevice] isAudioThroughBluetooth ", Boolean.valueOf(this.audioRouteState == 1)));
        return this.audioRouteState == 1;
    }

    public final boolean isBluetoothDeviceAvailable() {
        Logger2.debug(TAG, Intrinsics.stringPlus("[bluetoothDevice] isBluetoothDeviceAvailable ", Boolean.valueOf(this.headsetConnected)));
        return this.headsetConnected;
    }

    /**
     * True for both pending states, 2 and 4; states 0 and 1 are settled.
     */
    public final boolean isWaitingForAudioRouteChange() {
        boolean waiting = true;
        if (this.audioRouteState != 2 && this.audioRouteState != 4) {
            waiting = false;
        }
        Logger2.debug(TAG, Intrinsics.stringPlus("[bluetoothDevice] isWaitingForAudioRouteChange ", Boolean.valueOf(waiting)));
        return waiting;
    }

    /**
     * Does nothing unless mobileCallActive is set; otherwise it forces the route to 0 so the state
     * check in routeAudioToBluetoothIfReady can pass.
     */
    public final void onMobileCallEnded() {
        Logger2.debug(TAG, "[bluetoothDevice] mobileCallEnded");
        if (this.mobileCallActive) {
            Logger2.debug(TAG, "[bluetoothDevice] mobileCallEnded in if");
            this.audioRouteState = 0;
            routeAudioToBluetooth();
        }
    }

    @Override
    public synchronized void onAudioStateChanged(int state) {
        Logger2.debug(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + state + " our connectionState " + this.audioRouteState);
        boolean usingBluetoothRoute = true;
        boolean connected = state == 1;
        boolean disconnected = state == 0 || state == -1;
        this.audioRouteState = state;
        if (connected) {
            cancelControlThread();
            this.audioRouteState = 1;
            for (BluetoothEventListener bluetoothEventListener : this.listeners) {
                bluetoothEventListener.onAudioStateChanged(state);
            }
            releaseRouteSemaphore();
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (disconnected) {
            cancelControlThread();
            this.audioRouteState = 0;
            for (BluetoothEventListener bluetoothEventListener2 : this.listeners) {
                bluetoothEventListener2.onAudioStateChanged(state);
            }
            releaseRouteSemaphore();
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }
        String str = TAG;
        if (this.audioRouteState != 1) {
            usingBluetoothRoute = false;
        }
        Logger2.debug(str, Intrinsics.stringPlus("[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: ", Boolean.valueOf(usingBluetoothRoute)));
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        for (BluetoothEventListener bluetoothEventListener : this.listeners) {
            bluetoothEventListener.onBluetoothCallButtonLongPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        for (BluetoothEventListener bluetoothEventListener : this.listeners) {
            bluetoothEventListener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Logger2.debug(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        if (this.headsetConnected) {
            Logger2.debug(TAG, "[bluetoothDevice] already connected");
        } else {
            initHeadset();
        }
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Logger2.debug(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        if (!this.headsetConnected) {
            Logger2.debug(TAG, "[bluetoothDevice] already disconnected");
        } else {
            resetHeadset();
        }
    }

    /**
     * Holds the service permit until notifyRingtoneStopped, so routing requests and
     * waitForServiceConnection block while the ringtone plays; it also waits for a setup already
     * holding the permit.
     */
    public final void notifyRingtoneStarted() {
        try {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted serviceSemaphore acquire interrupted");
        }
    }

    /**
     * Frees the service permit no matter who took it; a call made when the permit is already free
     * changes nothing.
     */
    public final void notifyRingtoneStopped() {
        releaseServiceSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    /**
     * Swapping in an empty listener set first means the disconnect notice from resetHeadset
     * reaches no old listener. Nulling audioManager after the reset makes a still-running
     * ControlThread skip its SCO calls and a later onServiceConnected take the no-headset path.
     * Both permits are freed last so blocked callers return.
     */
    public final void release() {
        this.context = null;
        this.listeners = new CopyOnWriteArraySet();
        resetHeadset();
        cancelControlThread();
        this.audioManager = null;
        releaseServiceSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        releaseRouteSemaphore();
        Logger2.debug(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }

    public final void removeListener(BluetoothEventListener bluetoothEventListener) {
        Intrinsics.checkNotNullParameter(bluetoothEventListener, "listener");
        this.listeners.remove(bluetoothEventListener);
    }

    public final void onMobileCallStarted() {
        this.mobileCallActive = true;
        routeAudioToBluetooth();
    }

    /**
     * Clearing the flag makes a later onMobileCallEnded a no-op; audio then leaves the headset if
     * it is on it.
     */
    public final void onMobileCallStopped() {
        this.mobileCallActive = false;
        routeAudioToDevice();
    }

    /**
     * Holds no members; only the static instance is created.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Receives the headset profile proxy callbacks. profileReady turns true on either callback or
     * on reset, and this is how the 3 s check knows the proxy answered.
     */
    final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        private boolean profileReady;

        public final boolean isProfileReady() {
            return this.profileReady;
        }

        /**
         * Starts a thread that sleeps 3 s. If neither callback has arrived by then, the headset is
         * treated as disconnected and the service permit held since initHeadset is freed, so
         * waiters do not stay blocked.
         */
        public final void scheduleDisconnectCheck() {
            final BluetoothDeviceManager bluetoothDeviceManager = BluetoothDeviceManager.this;
            class DisconnectCheckAction extends Lambda implements Function0 {
                public final void runDelayed() {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        Logger2.debug(TAG, "[bluetoothDevice] sleep interruption");
                    }
                    if (!isProfileReady()) {
                        bluetoothDeviceManager.onBluetoothHeadsetDisconnected();
                        access$releaseServiceSemaphore(bluetoothDeviceManager);
                    }
                }

                @Override // Function0
                public Object invoke() {
                    runDelayed();
                    return Unit.INSTANCE;
                }

                DisconnectCheckAction() {
                    super(0);
                }
            }
            // Kotlin thread(): start now, not a daemon, no class loader or name; a priority of -1
            // leaves the default.
            ThreadsKt.thread(true, false, null, null, -1, new DisconnectCheckAction());
        }

        public final void markProfileReady() {
            this.profileReady = true;
        }

        @Override // android.bluetooth.BluetoothProfile.ServiceListener
        @TargetApi(11)
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Intrinsics.checkNotNullParameter(proxy, "proxy");
            this.profileReady = true;
            boolean hasHeadset = false;
            if (profile == 1) {
                BluetoothDeviceManager.this.headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                if (BluetoothDeviceManager.this.audioManager != null) {
                    Intrinsics.checkNotNullExpressionValue(connectedDevices, "devices");
                    if (!connectedDevices.isEmpty()) {
                        BluetoothDevice connectedDevice = null;
                        for (BluetoothDevice device : connectedDevices) {
                            int connectionState = proxy.getConnectionState(device);
                            Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName() + " deviceConnectionState " + connectionState);
                            if (connectionState == 2) {
                                connectedDevice = device;
                                break;
                            }
                        }
                        hasHeadset = connectedDevice != null;
                    }
                }
            }
            if (hasHeadset) {
                Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has headset");
                BluetoothDeviceManager.this.headsetConnected = true;
                // Setting this flag lets a later onMobileCallEnded route audio back to the
                // headset.
                BluetoothDeviceManager.this.mobileCallActive = true;
                for (BluetoothEventListener bluetoothEventListener : BluetoothDeviceManager.this.listeners) {
                    bluetoothEventListener.onBluetoothHeadsetConnected();
                }
                // The service permit is not freed on this path; DelayedRouteAction frees it after
                // its route attempt.
                ThreadsKt.thread(true, false, null, null, -1, new DelayedRouteAction(BluetoothDeviceManager.this));
            } else {
                Logger2.debug(TAG, "[bluetoothDevice] initHeadset: has no headset");
                BluetoothDeviceManager.this.onBluetoothHeadsetDisconnected();
                access$releaseServiceSemaphore(BluetoothDeviceManager.this);
                Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @Override // android.bluetooth.BluetoothProfile.ServiceListener
        @TargetApi(11)
        public void onServiceDisconnected(int profile) {
            this.profileReady = true;
            BluetoothDeviceManager.this.onBluetoothHeadsetDisconnected();
            access$releaseServiceSemaphore(BluetoothDeviceManager.this);
            Logger2.debug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }
    }

    /**
     * Timeout for a pending route change, started by each SCO start or stop request.
     */
    private final class ControlThread extends Thread {
        private boolean cancelled;

        public final void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "[bluetoothDevice] sleep interruption");
            }
            if (!this.cancelled && isWaitingForAudioRouteChange()) {
                Logger2.debug(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                if (audioRouteState == 2) {
                    AudioManager audioManager = BluetoothDeviceManager.this.audioManager;
                    if (audioManager != null) {
                        audioManager.stopBluetoothSco();
                    }
                    AudioManager audioManager2 = BluetoothDeviceManager.this.audioManager;
                    if (audioManager2 != null) {
                        audioManager2.setBluetoothScoOn(false);
                    }
                }
                onAudioStateChanged(0);
            }
        }
    }
}
