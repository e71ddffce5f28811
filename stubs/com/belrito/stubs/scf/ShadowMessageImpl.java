package com.belrito.stubs.scf;

import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.impl.MessageImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of MessageImpl (Spark client library): reads a message of the Webex cloud stand-in.
 */
@Implements(MessageImpl.class)
public class ShadowMessageImpl {

    WebexSession session;
    WebexCloud.Message model;

    @Implementation
    protected String getMessageIdNative() {
        synchronized (session.cloud) {
            return model.id;
        }
    }

    @Implementation
    protected String getConversationIdNative() {
        return model.conversationId;
    }

    @Implementation
    protected int getTypeNative() {
        synchronized (session.cloud) {
            return ShadowMessagesManagerImpl.messageType(model);
        }
    }

    @Implementation
    protected String getMessageTextNative() {
        synchronized (session.cloud) {
            return model.deleted ? null : model.text;
        }
    }

    @Implementation
    protected Contact getContactNative() {
        synchronized (session.cloud) {
            return session.contact(model.senderId);
        }
    }

    @Implementation
    protected Contact getExtraContactNative() {
        synchronized (session.cloud) {
            return model.extraId != null ? session.contact(model.extraId) : null;
        }
    }

    @Implementation
    protected String getExtraEventDisplayNameNative() {
        return model.extraName;
    }

    @Implementation
    protected long getSentTimeNative() {
        return model.sentTime;
    }

    @Implementation
    protected Attachment[] getAttachmentsNative() {
        synchronized (session.cloud) {
            if (model.attachments.isEmpty() || model.deleted) {
                return null;
            }
            Attachment[] attachments = new Attachment[model.attachments.size()];
            for (int i = 0; i < attachments.length; i++) {
                attachments[i] = session.attachment(model.attachments.get(i));
            }
            return attachments;
        }
    }

    @Implementation
    protected boolean getFlaggedNative() {
        synchronized (session.cloud) {
            return model.flaggedBy.contains(session.selfId());
        }
    }
}
