/*
 * Routes voicemail playback audio between handset, speaker and Bluetooth, and holds a proximity
 * wake lock while playback runs in the foreground on a non-tablet device with no other output
 * active. The constructor sets up Bluetooth only when the device has a default adapter. Every
 * Bluetooth call then goes through the nullable bluetoothManager field, so once resetBluetooth
 * nulls it, those calls do nothing. Handset and speaker switches run on a new thread that first
 * ends the Bluetooth call state, while the Bluetooth route turns the speaker off on the caller's
 * thread. Proximity decisions read the shared AudioPlayer instance and the onForeground flag, and
 * any later handleProximity call cancels a pending delayed check.
 */
package app.voicemail;

import app.bluetooth.BluetoothDeviceManager;
import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothStateReceiver;
import app.log.Logger2;
import app.power.WakeLockManager;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.ucaas.beta.R;

@SuppressWarnings("ALL")
class AudioController {

    protected static final String TAG = AudioController.class.getSimpleName();

    private Context context;
    private boolean onForeground;
    private AudioManager audioManager;

    private BluetoothDeviceManager bluetoothManager;
    private ComponentName mediaButtonComponent;
    private BluetoothStateReceiver receiver;

    private SpeakerphoneListener speakerphoneListener;
    private WakeLockManager proximityWakeLock;
    private ProximityCheckThread proximityCheckThread = null;

    /**
     * Only logs each focus change value; it changes no routing or playback state.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> Logger2.debug(TAG, "[VM] onAudioFocusChange: " + focusChange);

    AudioController(Context context, AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
        this.context = context;
        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
        initBluetooth();
        proximityWakeLock = new WakeLockManager(this.context);
    }

    private boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Setup is skipped when a manager already exists, and a device without a default adapter
     * leaves all Bluetooth fields null. The state receiver is registered both for broadcasts and,
     * by class, as the media button target, and resetBluetooth undoes both.
     */
    private void initBluetooth() {
        Logger2.debug(TAG, "[VM]  Init bluetooth");
        if (bluetoothManager == null) {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                bluetoothManager = new BluetoothDeviceManager(context, audioManager);
                receiver = new BluetoothStateReceiver(bluetoothManager);
                IntentFilter bluetoothFilter = BluetoothStateReceiver.getIntentFilter();
                context.registerReceiver(receiver, bluetoothFilter);
                mediaButtonComponent = new ComponentName(context.getPackageName(), BluetoothStateReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            }
        }
    }

    void addBluetoothListener(BluetoothEventListener listener) {
        if (bluetoothManager != null) {
            bluetoothManager.addListener(listener);
        }
    }

    void removeBluetoothListener(BluetoothEventListener listener) {
        if (bluetoothManager != null) {
            bluetoothManager.removeListener(listener);
        }
    }

    /**
     * The manager is released and nulled first so the Bluetooth helpers stop using it, then the
     * audio mode goes back to MODE_NORMAL. The two unregister steps sit in separate try blocks so
     * a failure in the first still lets the broadcast receiver be unregistered. Nothing here calls
     * initBluetooth again.
     */
    void resetBluetooth() {
        Logger2.debug(TAG, "[VM] rest bluetooth");
        if (bluetoothManager == null) {
            return;
        }
        bluetoothManager.release();
        bluetoothManager = null;

        try {
            Logger2.debug(TAG, "[VM] resetBluetooth audio manager mode: " + audioManager.getMode());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Logger2.debug(TAG, "[VM] resetBluetooth audio changed manager mode: " + audioManager.getMode());
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "[VM] BT", e);
        }

        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "[VM] BT", e);
        }
    }


    /**
     * Turns the speaker off and notifies the listener on the caller's thread before telling the
     * manager a call started.
     */
    void routeAudioToBluetooth() {
        Logger2.debug(TAG, "[VM] audioThroughBluetooth ");
        switchSpeakerphone(false);
        if (bluetoothManager != null) {
            bluetoothManager.onMobileCallStarted();
        }
    }

    /**
     * The switch runs on a new thread because SpeakerSwitchThread ends the Bluetooth call state
     * and waits for the service connection before changing the speaker.
     */
    void routeAudioToHandset() {
        Logger2.debug(TAG, "[VM] audioThroughHandset ");
        SpeakerSwitchThread speakerPhoneThread = new SpeakerSwitchThread(false);
        speakerPhoneThread.start();
    }

    void routeAudioToSpeaker() {
        Logger2.debug(TAG, "[VM] audioThroughSpeaker ");
        SpeakerSwitchThread speakerPhoneThread = new SpeakerSwitchThread(true);
        speakerPhoneThread.start();
    }

    /**
     * Returns early, leaving the lock as it is, when the call controller reports the screen off.
     * Otherwise it cancels any pending delayed check and acquires the lock only if the player is
     * playing, onForeground is true, the device is not a tablet, and none of speakerphone, an
     * available Bluetooth device, a wired headset or Bluetooth audio is active. Any other case
     * releases the lock. Example: speaker on while playing in the foreground makes bluetoothOff
     * false, so the lock is released.
     */
    void handleProximity() {
        Logger2.debug(TAG, "[VM] handleProximity");

        if ((CallController.getInstance() != null) && CallController.getInstance().isScreenOff()) {
            Logger2.debug(TAG, "[VM] screen is off");
            return;
        }

        cancelProximityCheck();
        boolean isSpeakerphoneOff = !isSpeakerphoneOn() && !isBluetoothConnected() && !audioManager.isWiredHeadsetOn();
        boolean bluetoothOff = isSpeakerphoneOff && !isBluetoothAudioActive();
        if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying() && onForeground
                && !context.getResources().getBoolean(R.bool.isTablet) && bluetoothOff) {
            Logger2.debug(TAG, "[VM] acquireProximityWakeLock");
            proximityWakeLock.acquireProximityWakeLock2();
        } else {
            Logger2.debug(TAG, "[VM] releaseProximityWakeLock");
            proximityWakeLock.releaseProximityWakeLock2();
        }
    }

    /**
     * Re-evaluates the lock at once, which also cancels a pending delayed check.
     */
    void setOnForeground(boolean isOnForeground) {
        this.onForeground = isOnForeground;
        handleProximity();
    }

    boolean isBluetoothConnected() {
        return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
    }

    boolean isBluetoothAudioActive() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    /**
     * Matches one fixed model string; SpeakerSwitchThread uses it to force the speaker on for that
     * model.
     */
    boolean isLenovoTablet() {
        return Build.MODEL.equals("Lenovo TB3-X70L");
    }

    /**
     * Calls AudioManager only when the requested state differs, but always notifies the listener
     * with the requested value. That notification can arrive on a SpeakerSwitchThread rather than
     * the caller's thread.
     */
    void switchSpeakerphone(boolean isOn) {
        if (isOn != isSpeakerphoneOn()) {
            Logger2.debug(TAG, "[VM] switchSpeakerphone " + isOn);
            setSpeakerphone(isOn);
        }
        if (speakerphoneListener != null) {
            speakerphoneListener.onSpeakerPhoneSwitched(isOn);
        }
    }

    private void setSpeakerphone(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    private void cancelProximityCheck() {
        if (proximityCheckThread != null) {
            proximityCheckThread.cancel();
            proximityCheckThread = null;
        }
    }

    /**
     * Clearing onForeground first means the delayed handleProximity releases the lock, unless
     * setOnForeground(true) arrives within the one-second delay and cancels the thread.
     */
    void startProximityCheck() {
        onForeground = false;
        cancelProximityCheck();
        proximityCheckThread = new ProximityCheckThread();
        proximityCheckThread.start();
    }

    public interface SpeakerphoneListener {
        void onSpeakerPhoneSwitched(final boolean on);
    }

    private class SpeakerSwitchThread extends Thread {

        private boolean speakerOn;

        SpeakerSwitchThread(boolean speakerOn) {
            // The fixed-model check turns a handset request into a speaker request on that device.
            this.speakerOn = speakerOn || isLenovoTablet();
        }

        @Override
        public void run() {
            if (bluetoothManager != null) {
                bluetoothManager.onMobileCallEnded();
                bluetoothManager.waitForServiceConnection();
            }
            switchSpeakerphone(speakerOn);
        }
    }

    private class ProximityCheckThread extends Thread {

        /**
         * Set from another thread and read once after the sleep, so a cancel that lands after that
         * read does not stop the check.
         */
        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early, and the check still runs unless cancelled.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Don't care.
            }
            if (!cancelled) {
                handleProximity();
            }
        }
    }
}
