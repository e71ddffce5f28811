package com.belrito.call911;

import com.belrito.core.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Verifies the emergency (E911) location of the user with the location service of its configuration.
 * The verification runs in the native library; its events are reported to the listeners.
 */
public class Call911 {

    private static final String TAG = "Call911";

    static {
        try {
            System.loadLibrary("call911");
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to load library", e);
        }
    }

    private final CopyOnWriteArrayList<ICall911EventsListener> m_listeners = new CopyOnWriteArrayList<ICall911EventsListener>();

    public Call911(Call911Configuration config) throws Exception {
        if (config == null) {
            throw new Exception("There is no configuration passed");
        }

        if (!nativeInit(config)) {
            throw new Exception("Failed to initialize Call911");
        }
    }

    /**
     * Loads the native library of the class (called once the core libraries have been loaded).
     */
    public static void debugHelper() {
        Logger.d(TAG, "call911 library loaded");
    }

    public void addEventsListener(ICall911EventsListener listener) {
        m_listeners.addIfAbsent(listener);
    }

    /**
     * Starts the verification of the location
     * @return true if the verification has been started, false otherwise
     */
    public native boolean startVerifyLocation();

    /**
     * Stops a running verification
     * @param reason the reason passed to the location service
     */
    public native void stopVerifyLocation(int reason);

    public void release() {
        m_listeners.clear();
        nativeRelease();
    }

    private native boolean nativeInit(Call911Configuration config);

    private native void nativeRelease();

    // Called by the native library

    private void onRedirectUrl(String redirectUrl) {
        for (ICall911EventsListener listener : m_listeners) {
            listener.onRedirectUrl(redirectUrl);
        }
    }

    private void onWaitingForStatus() {
        for (ICall911EventsListener listener : m_listeners) {
            listener.onWaitingForStatus();
        }
    }

    private void onVerificationSuccessful() {
        for (ICall911EventsListener listener : m_listeners) {
            listener.onVerificationSuccessful();
        }
    }

    private void onVerificationFailed(int error) {
        for (ICall911EventsListener listener : m_listeners) {
            listener.onVerificationFailed(error);
        }
    }
}
