package com.belrito.stubs.scf;

import com.cisco.uc.impl.PresenceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of PresenceImpl (Spark client library): the presence of a person of the Webex cloud
 * stand-in at the time it was read.
 */
@Implements(PresenceImpl.class)
public class ShadowPresenceImpl {

    String contactId;
    int state;
    long expiresTime;
    long lastActiveTime;

    @Implementation
    protected String getContactIdNative() {
        return contactId;
    }

    @Implementation
    protected int getPresenceStateNative() {
        return state;
    }

    @Implementation
    protected long getExpiresTimeNative() {
        return expiresTime;
    }

    @Implementation
    protected long getLastActiveTimeNative() {
        return lastActiveTime;
    }
}
