/*
 * Turns three system broadcasts into calls on one BluetoothEventListener: headset connection
 * changes, SCO audio state updates and presses of the headset's call button. The filter from
 * getIntentFilter has to be used at registration for all three to arrive. The receiver keeps no
 * state of its own.
 */
package app.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.log.Logger2;

/**
 * Passes the Bluetooth headset broadcasts (headset connected or not, SCO audio state, call button of the headset)
 * to a {@link BluetoothEventListener}.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = Logger2.ccTagFor(BluetoothStateReceiver.class);

    private final BluetoothEventListener listener;

    public BluetoothStateReceiver(BluetoothEventListener listener) {
        this.listener = listener;
    }

    /**
     * Lists exactly the three actions onReceive tells apart; an action added here without a branch
     * below would only be logged.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.debug(TAG, "onReceive " + action);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as disconnected, so such a broadcast reports a disconnect; the
            // in-between states (connecting, disconnecting) reach neither listener method.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                listener.onBluetoothHeadsetConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onBluetoothHeadsetDisconnected();
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing state extra is passed on as SCO_AUDIO_STATE_ERROR; the AudioManager value
            // otherwise reaches the listener unchanged.
            listener.onAudioStateChanged(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_ERROR));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the release of the hook or play/pause key counts, so one press gives one call,
            // not one for key down and one for key up.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP
                    && (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                // The hold time is the gap between key down and key up in milliseconds; a down at
                // 5000 and an up at 6200 give 1200, over 1000, so it is a long press.
                if (event.getEventTime() - event.getDownTime() > 1000) {
                    listener.onBluetoothCallButtonLongPressed();
                } else {
                    listener.onBluetoothCallButtonPressed();
                }
            }
        }
    }
}
