package com.belrito.stubs.core;

import android.os.PowerManager;

import com.belrito.core.TP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the native side of TP (libtp2 and the Cisco SSL module): keeps whether the library
 * is initialised and runs an event loop that lasts until uninit.
 */
@Implements(TP.class)
public class ShadowTP {
    private static volatile boolean initialised;
    private static volatile CountDownLatch loopEnd = new CountDownLatch(1);

    @Implementation
    protected static boolean internalInit(PowerManager.WakeLock wakeLock) {
        loopEnd = new CountDownLatch(1);
        initialised = true;
        return true;
    }

    @Implementation
    protected static void eventLoop() {
        try {
            loopEnd.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static boolean isInitialised() {
        return initialised;
    }

    @Implementation
    protected static void uninit() {
        initialised = false;
        loopEnd.countDown();
    }
}
