package com.belrito.backtrace;

/**
 * Java side of the native crash handler: writes a backtrace of a crash in the native libraries of the
 * application to the log directory. Under Robolectric there is no native code to crash; this class is
 * instrumented and its native does nothing (see README, "Stand-ins").
 */
public class NativeCrashHandler {

    /**
     * Configures the crash handler
     * @param loggingEnabled whether crashes are logged
     * @param writeToFile whether the backtrace is written to a file in logDirectory
     * @param logDirectory the directory of the log files
     * @param applicationVersion the version written with the backtrace
     * @param nativeLibraryDir the directory of the native libraries, for symbolication
     */
    public static native void configure(boolean loggingEnabled, boolean writeToFile, String logDirectory,
                                        String applicationVersion, String nativeLibraryDir);
}
