package com.belrito.core;

/**
 * Native backtrace support of the UC core libraries: installs the handlers that collect the backtrace of a
 * native crash. Under Robolectric there is no native code to crash; this class is instrumented and its
 * native does nothing (see README, "Stand-ins").
 */
public class BacktraceCore {

    /**
     * Installs the native crash handlers; called once native logging is initialized.
     */
    public static native void Init();
}
