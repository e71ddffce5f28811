package com.belrito.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * Exposes native api for Logging library.
 */
public class Logger {
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;
    private static final String TAG = "Logger";

    // Start - Initialize logging
    static {
        try {
            System.loadLibrary("UCLoggerCore");
        } catch (Exception | UnsatisfiedLinkError ex) {
            Log.e(TAG, "Failed to load library", ex);
        }
    }

    // Start - Java
    private static final ArrayList<LogAdapter> ADAPTERS = new ArrayList<>();

    /**
     * Adds specified adapter to a unique list.
     *
     * @param adapter
     *         Adapter to be added.
     */
    public static void addAdapter(LogAdapter adapter) {
        synchronized (ADAPTERS) {
            if (!ADAPTERS.contains(adapter)) {
                ADAPTERS.add(adapter);
                if (ADAPTERS.size() == 1) {
                    attachJavaLog(true);
                }
            }
        }
    }

    /**
     * Logs text as debug.
     *
     * @param text
     *         Text for logging.
     */
    public static void d(String tag, String text) {
        onJavaLog(Logger.DEBUG, tag, text);
    }

    /**
     * Logs the error text.
     *
     * @param text
     *         Text to be logged.
     */
    public static void e(String tag, String text) {
        onJavaLog(Logger.ERROR, tag, text);
    }

    /**
     * Logs text as info.
     *
     * @param text
     *         Text for logging.
     */
    public static void i(String tag, String text) {
        onJavaLog(Logger.INFO, tag, text);
    }

    /**
     * Message for logging from java.
     *
     * @param level
     *         Level of logging.
     * @param tag
     *         Tag for message.
     * @param text
     *         Text for logging.
     */
    private static void onJavaLog(int level, String tag, String text) {
        synchronized (ADAPTERS) {
            if (!ADAPTERS.isEmpty()) {
                for (LogAdapter adapter : ADAPTERS) {
                    adapter.onLog(level, tag, text);
                }
            }
        }
    }

    /**
     * Removes specified adapter.
     *
     * @param adapter
     *         Adapter for remove.
     * @see #addAdapter(LogAdapter)
     */
    public static void removeAdapter(LogAdapter adapter) {
        synchronized (ADAPTERS) {
            if (ADAPTERS.remove(adapter) && ADAPTERS.isEmpty()) {
                attachJavaLog(false);
            }
        }
    }

    /**
     * Logs text as verbose.
     *
     * @param text
     *         Text for logging.
     */
    public static void v(String tag, String text) {
        onJavaLog(Logger.VERBOSE, tag, text);
    }

    /**
     * Logs text as warning.
     *
     * @param text
     *         Text for logging.
     */
    public static void w(String tag, String text) {
        onJavaLog(Logger.WARN, tag, text);
    }
    // End - Java

    // Start - Native
    private static native void attachJavaLog(boolean attach);

    /**
     * Initializes native logging.
     */
    public static native void initLogging();

    /**
     * Terminates native logging.
     */
    public static native void terminateLogging();
    // End - Native

    /**
     * Logs exceptions.
     *
     * @param formatString
     *         Text to be logged.
     * @param e
     *         Exception appended to the text.
     */
    public static void e(String tag, String formatString, Throwable e) {
        onJavaLog(Logger.ERROR, tag, formatString + " -> " + e.toString());
    }


    // Start - Nested Types
    // Start - Interface
    /**
     * Interface for logging.
     */
    public interface LogAdapter {
        /**
         * Receives logged messages.
         *
         * @param level
         *         Logging level.
         * @param tag
         *         Tag of message.
         * @param text
         *         The text for logging.
         */
        void onLog(int level, String tag, String text);
    }
    // End - Interface
    // End - Nested Types
}
