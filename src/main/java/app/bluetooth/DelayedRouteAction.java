package app.bluetooth;

import app.log.Logger2;

import e.a0.d.m;
import e.t;

final class DelayedRouteAction extends m implements e.a0.c.a_2 {
    final BluetoothDeviceManager manager;

    public final void runDelayed() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Logger2.debug(BluetoothDeviceManager.access$getTAG$cp(), "[bluetoothDevice] sleep interruption");
        }
        BluetoothDeviceManager.access$routeAudioToBluetoothIfReady(manager);
        BluetoothDeviceManager.access$releaseServiceSemaphore(manager);
        Logger2.debug(BluetoothDeviceManager.access$getTAG$cp(), "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
    }

    @Override // e.a0.c.a_2
    public Object b() {
        runDelayed();
        return t.a;
    }

    DelayedRouteAction(BluetoothDeviceManager bluetoothDeviceManager) {
        super(0);
        this.manager = bluetoothDeviceManager;
    }
}
