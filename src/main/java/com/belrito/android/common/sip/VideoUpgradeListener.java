package com.belrito.android.common.sip;

/**
 * Upgrade listener for upgrading user call to the video call.
 */
public interface VideoUpgradeListener {
    /**
     * Passed with askForVideoUpgrade; calling one of these answers the request.
     */
    void accept();
    void decline();
}
