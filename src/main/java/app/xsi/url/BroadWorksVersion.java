/*
 * Records which XSI protocol versions a server supports and returns the version string to send for
 * each family of requests. loadFeatures first derives each flag from the server's major and minor
 * version, then lets the per-command version lists raise some of them. Each getter returns the
 * supported version or falls back to 20.0. Before loadFeatures runs, every flag is false, so each
 * getter returns its base value.
 */
package app.xsi.url;

import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.XsiCommand;
import com.belrito.android.xsilibrary.core.XsiVersion;

public class BroadWorksVersion {
    private boolean enterprise21_2Supported = false;
    private boolean supports21_1 = false;
    private boolean supports21_7 = false;
    private boolean enterprise21_5Supported = false;
    private boolean enterprise22_0Supported = false;
    private boolean supports22_5 = false;

    /**
     * Checks from newest to oldest, so the highest supported enterprise version wins; any other
     * directory type always gets 20.0. For example, a 21.3 server gives 21.2 for ENTERPRISE.
     */
    public String getDirectoryVersion(DirectoryType dirType) {
        if (enterprise22_0Supported && DirectoryType.ENTERPRISE == dirType) {
            return "22.0";
        }
        if (enterprise21_5Supported && DirectoryType.ENTERPRISE == dirType) {
            return "21.5";
        }
        if (enterprise21_2Supported && DirectoryType.ENTERPRISE == dirType) {
            return "21.2";
        }
        return "20.0";
    }

    public String getVersion21_1() {
        return supports21_1 ? "21.1" : "20.0";
    }

    public String getProfileVersion() {
        return supports21_7 ? "21.7" : "20.0";
    }

    public String getVoiceMessagingRefreshVersion() {
        return supports22_5 ? "22.5" : "20.0";
    }

    public boolean isEnterprise21_5Supported() {
        return enterprise21_5Supported;
    }

    /**
     * Flags are built in locals and copied to the fields only at the end. For example, version
     * 21.6 turns on enterprise 21.2, enterprise 21.5 and 21.1, but not 21.7 or 22.5. Version 22.0
     * turns on everything except 22.5.
     */
    public void loadFeatures(XsiVersion bwVersion) {
        boolean enterprise22 = bwVersion.getMajor() > 21;
        boolean enterprise215 = bwVersion.getMajor() > 21 || bwVersion.getMajor() == 21 && bwVersion.getMinor() >= 5;
        boolean enterprise212 = bwVersion.getMajor() > 21 || bwVersion.getMajor() == 21 && bwVersion.getMinor() > 1;
        boolean voice21_7 = bwVersion.getMajor() > 21 || bwVersion.getMajor() == 21 && bwVersion.getMinor() > 6;
        boolean supports21_1 = bwVersion.getMajor() > 21 || bwVersion.getMajor() == 21 && bwVersion.getMinor() > 0;
        boolean supports22_5 = bwVersion.getMajor() > 22 || bwVersion.getMajor() == 22 && bwVersion.getMinor() > 4;
        // A command's version list can only turn flags on, never off, and enterprise 22.0 and 21.1
        // come from the version numbers alone. URIs must match exactly, including the %userid%
        // placeholder.
        for (XsiCommand command : bwVersion.getCommands()) {
            if (command.getUri().equals("/v2.0/user/%userid%/directories/enterprise")) {
                for (CommandVersion cVersion : command.getCommandVersions()) {
                    if (cVersion.getValue().equals("21.2")) {
                        enterprise212 = true;
                    }
                    if (cVersion.getValue().equals("21.5")) {
                        enterprise215 = true;
                    }
                }
            }
            if (command.getUri().equals("/v2.0/user/%userid%/profile")) {
                for (CommandVersion cVersion : command.getCommandVersions()) {
                    if (cVersion.getValue().equals("21.7")) {
                        voice21_7 = true;
                    }
                }
            }
            // Skips the scan once 22.5 support is already known from the version number or an
            // earlier command.
            if ((!supports22_5) && command.getUri().equals("/v2.0/user/%userid%/voicemessagingmessages/refresh")) {
                for (CommandVersion cVersion : command.getCommandVersions()) {
                    if (cVersion.getValue().equals("22.5")) {
                        supports22_5 = true;
                    }
                }
            }
        }
        enterprise21_2Supported = enterprise212;
        enterprise21_5Supported = enterprise215;
        enterprise22_0Supported = enterprise22;
        this.supports21_1 = supports21_1;
        supports21_7 = voice21_7;
        this.supports22_5 = supports22_5;
    }

    public String getBaseVersion() {
        return "20.0";
    }

    public String getLegacyVersion(boolean forceVersion20) {
        return forceVersion20 ? "20.0" : "19.0";
    }

    public String getVersion21() {
        return "21.0";
    }

    public String getServerDefaultVersion() {
        return "21.0";
    }

}
