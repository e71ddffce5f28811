package com.cisco.uc.impl;

/**
 * The Logging sink is static, so setLogging on any instance replaces it for all callers and also
 * hands it to native code.
 */
public class SparkLogging {
    public static final int LevelUnknown = 0; // The priority is "None".
    public static final int LevelTrace = 1; // Trace messages are extremely verbose
    public static final int LevelDetail = 2; // Used for functional testing and fault isolation cases.
    public static final int LevelDebug = 3; // Used for debugging purposes for developers
    public static final int LevelInfo = 4; // Informative messages concerning system status.
    public static final int LevelWarn = 5; // Indicates the possibility for system errors in the future
    public static final int LevelError = 6; // Errors that have occurred but do not affect system stability
    public static final int LevelPrivate = 7; // Deprecated, do not use
    public static final int LevelTest = 8; // Distinguished messages used in test cases

    private static Logging logging;
    private long m_handle;

    public interface Logging {
        void onLog(int level, String tag, String message);
    }

    public static void d(String tag, String msg) {
        // Copied to a local so that a concurrent setLogging(null) between the check and the call
        // cannot cause a NullPointerException.
        Logging current = logging;
        if (current != null) {
            current.onLog(LevelDebug, tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Logging current = logging;
        if (current != null) {
            current.onLog(LevelError, tag, msg);
        }
    }

    /**
     * Passing null stops the Java-side forwarding.
     */
    public void setLogging(Logging logging) {
        SparkLogging.logging = logging;
        setLoggingNative(logging);
    }

    static native public void logMemory();

    private native void setLoggingNative(Logging logging);
}
