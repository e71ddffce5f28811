package com.cisco.uc;

/**
 * Version of the Spark client library (libuc_wrapper).
 */
public class VersionInfo {

    /**
     * @return the version of the library as "major.minor.build"
     */
    public static native String formatVersion();
}
