package com.belrito.stubs.scf;

import com.cisco.uc.Contact;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of ContactManagerImpl (Spark client library): the people of the Webex cloud stand-in.
 */
@Implements(className = "com.cisco.uc.impl.ContactManagerImpl")
public class ShadowContactManagerImpl {

    WebexSession session;

    @Implementation
    protected Contact getContactByIDNative(String guid) {
        synchronized (session.cloud) {
            return guid != null ? session.contact(guid) : null;
        }
    }

    @Implementation
    protected Contact getSelfContactNative() {
        String me = session.selfId();
        synchronized (session.cloud) {
            return me != null ? session.contact(me) : null;
        }
    }
}
