package com.belrito.stubs.scf;

import com.cisco.uc.Contact;
import com.cisco.uc.impl.ConversationImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of ConversationImpl (Spark client library): reads a conversation of the Webex cloud
 * stand-in as the signed-in user sees it (read state, favourite, notification setting).
 */
@Implements(ConversationImpl.class)
public class ShadowConversationImpl {

    WebexSession session;
    WebexCloud.Conversation model;

    private String me() {
        return session.selfId();
    }

    @Implementation
    protected Contact[] getContactListNative() {
        synchronized (session.cloud) {
            return session.contacts(model.participants);
        }
    }

    @Implementation
    protected Contact[] getModeratorListNative() {
        // the stand-in has no moderated conversations
        return new Contact[0];
    }

    @Implementation
    protected String getConversationIdNative() {
        return model.id;
    }

    @Implementation
    protected String getTitleNative() {
        synchronized (session.cloud) {
            return model.title;
        }
    }

    @Implementation
    protected boolean getIsFavoriteNative() {
        synchronized (session.cloud) {
            return model.favoriteOf.contains(me());
        }
    }

    @Implementation
    protected boolean getIsReadNative() {
        synchronized (session.cloud) {
            return model.isReadBy(me());
        }
    }

    @Implementation
    protected long getLastReadableActivityDateNative() {
        synchronized (session.cloud) {
            return model.messages.isEmpty() ? model.created : model.messages.get(model.messages.size() - 1).sentTime;
        }
    }

    @Implementation
    protected boolean getOneToOneNative() {
        return model.oneToOne;
    }
}
