package com.belrito.stubs.scf;

import com.cisco.uc.VersionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the version native of the Spark client library: names the stand-in.
 */
@Implements(VersionInfo.class)
public class ShadowVersionInfo {

    @Implementation
    protected static String formatVersion() {
        return "uc_wrapper stand-in (stubs/com/belrito/stubs/scf)";
    }
}
