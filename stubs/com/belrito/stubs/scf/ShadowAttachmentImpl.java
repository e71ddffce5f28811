package com.belrito.stubs.scf;

import com.cisco.uc.impl.AttachmentImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of AttachmentImpl (Spark client library): reads an attachment of a message of the
 * Webex cloud stand-in.
 */
@Implements(AttachmentImpl.class)
public class ShadowAttachmentImpl {

    WebexCloud.Attachment model;

    @Implementation
    protected String getDisplayNameNative() {
        return model.name;
    }

    @Implementation
    protected long getFileSizeNative() {
        return model.size;
    }

    @Implementation
    protected String getFileUrlNative() {
        return model.url;
    }

    @Implementation
    protected int getTypeNative() {
        return model.type;
    }
}
