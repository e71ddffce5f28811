package com.belrito.core;

import android.os.PowerManager;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Expose TP2 and Cisco wrapper api.
 */
public final class TP {
    private static final String TAG = "TP";
    private static final boolean LIBS_LOADED;

    static {
        boolean failed = false;
        do {
            try {
                Log.d(TAG, "Load OpenSSL wrapper");
                System.loadLibrary("ciscosslmodule");
                Log.d(TAG, "Load TP2");
                System.loadLibrary("tp2");
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to load library", ex);
                failed = true;
                break;
            }
        } while (false);
        LIBS_LOADED = !failed;
    }

    /**
     * Passes the certificates of the Android CA store to native code.
     */
    private static void loadCertificates() {
        Log.d(TAG, "Start certificate loading");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate(alias);
                    addCertificate(x509Cert.getEncoded());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Loading certificates exception", e);
        }
        Log.d(TAG, "Finished certificate loading");
    }

    private static native boolean addCertificate(final byte[] bytes);

    /**
     * Specifies FIPS mode status.
     *
     * @param enabling
     *         If <code>true</code> FIPS will be enabled
     * @return <code>true</code> on success, <code>false</code> otherwise
     * @see #isFIPSEnabled()
     */
    public native static boolean enableFIPS(boolean enabling);

    private static native void eventLoop();

    /**
     * Initializes TP2 library.
     *
     * @param wakeLock
     *         Exemplar of {@link PowerManager.WakeLock}.
     *
     * @return <code>true</code> if initialization succeeded, otherwise - failed.
     */
    private static native boolean internalInit(PowerManager.WakeLock wakeLock);

    /**
     * Gets indicator of FIPS mode.
     *
     * @return <code>true</code> if FIPS mode is enabled, otherwise - <code>false</code>
     */
    public native static boolean isFIPSEnabled();

    /**
     * Determines whether TP can be used from java.
     *
     * @return <code>true</code> if TP can be used, <code>false</code> otherwise.
     */
    public native static boolean isInitialised();

    /**
     * Deinitializes TP2 library.
     */
    public native static void uninit();

    /**
     * Initializes TP and starts its event loop thread.
     *
     * @param wakeLock
     *         Exemplar of {@link PowerManager.WakeLock}
     * @return <code>true</code> if TP was successfully initialized, <code>false</code> otherwise
     * @see #uninit()
     */
    public static boolean init(final PowerManager.WakeLock wakeLock) {
        final boolean result = LIBS_LOADED ? internalInit(wakeLock) : false;
        if (result) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    eventLoop();
                }
            }, "TP::EventLoop").start();
        }
        return result;
    }
}
