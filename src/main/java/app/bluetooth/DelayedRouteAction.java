/*
 * Runs on its own thread once onServiceConnected finds a connected headset. It waits half a
 * second, tries to start SCO routing, then frees the service permit that initHeadset left held.
 */
package app.bluetooth;

import app.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DelayedRouteAction extends Lambda implements Function0 {
    final BluetoothDeviceManager manager;

    public final void runDelayed() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Logger2.debug(BluetoothDeviceManager.access$getTAG$cp(), "[bluetoothDevice] sleep interruption");
        }
        // Called while the setup permit is still held, which stands in for routeAudioToBluetooth's
        // own acquire.
        BluetoothDeviceManager.access$routeAudioToBluetoothIfReady(manager);
        BluetoothDeviceManager.access$releaseServiceSemaphore(manager);
        Logger2.debug(BluetoothDeviceManager.access$getTAG$cp(), "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
    }

    @Override // Function0
    public Object invoke() {
        runDelayed();
        return Unit.INSTANCE;
    }

    DelayedRouteAction(BluetoothDeviceManager bluetoothDeviceManager) {
        super(0);
        this.manager = bluetoothDeviceManager;
    }
}
