package com.belrito.stubs.call911;

import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native side of Call911 (the E911 location library and the location service it talks to).
 * A verification answers, on the library's own thread, with the URL the Call911 is configured with as the
 * page where the user enters the location, then waits for the location status. No location service
 * confirms a location here, so a verification that is not stopped fails when its expiration timeout
 * (seconds) is over.
 */
@Implements(Call911.class)
public class ShadowCall911 {

    /** Error code reported when the location status did not arrive before the expiration timeout */
    private static final int ERROR_TIMEOUT = 1;

    @RealObject
    private Call911 realCall911;

    private Call911Configuration config;
    private ScheduledExecutorService libraryThread;
    private ScheduledFuture<?> expiry;

    @Implementation
    protected boolean nativeInit(Call911Configuration config) {
        this.config = config;
        libraryThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Call911");
            t.setDaemon(true);
            return t;
        });
        return true;
    }

    @Implementation
    protected synchronized boolean startVerifyLocation() {
        String url = config.getSessionRequestURL();
        if (libraryThread == null || url == null || url.trim().isEmpty() || expiry != null) {
            return false;
        }
        int timeout = config.getExpirationTimeout();
        libraryThread.execute(() -> {
            notifyListeners("onRedirectUrl", url);
            notifyListeners("onWaitingForStatus", null);
        });
        if (timeout > 0) {
            expiry = libraryThread.schedule(() -> {
                synchronized (ShadowCall911.this) {
                    expiry = null;
                }
                notifyListeners("onVerificationFailed", ERROR_TIMEOUT);
            }, timeout, TimeUnit.SECONDS);
        }
        return true;
    }

    @Implementation
    protected synchronized void stopVerifyLocation(int reason) {
        if (expiry != null) {
            expiry.cancel(false);
            expiry = null;
        }
    }

    @Implementation
    protected synchronized void nativeRelease() {
        stopVerifyLocation(0);
        if (libraryThread != null) {
            libraryThread.shutdownNow();
            libraryThread = null;
        }
    }

    private void notifyListeners(String event, Object argument) {
        if (argument instanceof String) {
            ReflectionHelpers.callInstanceMethod(realCall911, event, ClassParameter.from(String.class, argument));
        } else if (argument instanceof Integer) {
            ReflectionHelpers.callInstanceMethod(realCall911, event, ClassParameter.from(int.class, argument));
        } else {
            ReflectionHelpers.callInstanceMethod(realCall911, event);
        }
    }
}
