/*
 * Callbacks for headset connect and disconnect, audio route state changes and call button presses.
 */
package app.bluetooth;

public interface BluetoothEventListener {

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    void onAudioStateChanged(int state);

    void onBluetoothCallButtonPressed();

    void onBluetoothCallButtonLongPressed();
}
