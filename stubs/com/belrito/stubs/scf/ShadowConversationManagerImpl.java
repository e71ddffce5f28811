package com.belrito.stubs.scf;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the natives of ConversationManagerImpl (Spark client library): the conversations of the signed-in
 * user in the Webex cloud stand-in, their creation, participants, title, favourite and notification settings,
 * and read marks. Changes are reported to the conversation and message delegates on the library thread.
 */
@Implements(className = "com.cisco.uc.impl.ConversationManagerImpl")
public class ShadowConversationManagerImpl {

    private static final int MESSAGE_TYPE_PARTICIPANT_ADDED = 2;
    private static final int MESSAGE_TYPE_PARTICIPANT_REMOVED = 3;
    private static final int MESSAGE_TYPE_TITLE_UPDATED = 4;

    private static final int NOT_FOUND = 404;
    private static final int BAD_REQUEST = 400;
    private static final int FORBIDDEN = 403;

    WebexSession session;

    @Implementation
    protected void setDelegateNative(
            @ClassName("com.cisco.uc.impl.ConversationManagerImpl$ConversationManagerDelegateImpl") Object delegate) {
        session.conversationDelegate = delegate;
    }

    @Implementation
    protected Conversation[] getListNative() {
        synchronized (session.cloud) {
            List<Conversation> list = new ArrayList<>();
            for (WebexCloud.Conversation conversation : session.ownConversations()) {
                list.add(session.conversation(conversation));
            }
            return list.toArray(new Conversation[0]);
        }
    }

    @Implementation
    protected Conversation getConversationByID(String conversationId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            return conversation != null ? session.conversation(conversation) : null;
        }
    }

    @Implementation
    protected void getConversationByContactNative(String contactId, boolean createIfNotExist,
            @ClassName("com.cisco.uc.impl.ConversationManagerImpl$ConversationCreate") Object conversationCreate) {
        session.post(() -> oneToOne(session.cloud.people.get(contactId), createIfNotExist, conversationCreate));
    }

    @Implementation
    protected void getConversationByEmailNative(String email, boolean createIfNotExist,
            @ClassName("com.cisco.uc.impl.ConversationManagerImpl$ConversationCreate") Object conversationCreate) {
        session.post(() -> oneToOne(email != null ? session.cloud.personByEmail(email) : null, createIfNotExist,
                conversationCreate));
    }

    private void oneToOne(WebexCloud.Person person, boolean create, Object callback) {
        String me = session.selfId();
        if (me == null || person == null || person.id.equals(me)) {
            WebexSession.call(callback, "onError", int.class, person == null ? NOT_FOUND : BAD_REQUEST);
            return;
        }
        WebexCloud.Conversation found = null;
        synchronized (session.cloud) {
            for (WebexCloud.Conversation conversation : session.ownConversations()) {
                if (conversation.oneToOne && conversation.participants.contains(person.id)) {
                    found = conversation;
                }
            }
            if (found == null && create) {
                found = create(true, "", Arrays.asList(me, person.id));
            }
        }
        finish(found, found != null && found.messages.isEmpty(), callback);
    }

    @Implementation
    protected void getGroupConversation(String title, String[] inviteIds, boolean fetchIfExist,
            @ClassName("com.cisco.uc.impl.ConversationManagerImpl$ConversationCreate") Object conversationCreate) {
        session.post(() -> {
            String me = session.selfId();
            WebexCloud.Conversation found = null;
            boolean created = false;
            synchronized (session.cloud) {
                List<String> participants = new ArrayList<>();
                participants.add(me);
                for (String id : inviteIds) {
                    if (!session.cloud.people.containsKey(id)) {
                        found = null;
                        participants = null;
                        break;
                    }
                    if (!participants.contains(id)) {
                        participants.add(id);
                    }
                }
                if (me != null && participants != null) {
                    if (fetchIfExist) {
                        for (WebexCloud.Conversation conversation : session.ownConversations()) {
                            if (!conversation.oneToOne && conversation.title.equals(title == null ? "" : title)
                                    && new HashSet<>(conversation.participants).equals(new HashSet<>(participants))) {
                                found = conversation;
                            }
                        }
                    }
                    if (found == null) {
                        found = create(false, title == null ? "" : title, participants);
                        created = true;
                    }
                }
            }
            finish(found, created, conversationCreate);
        });
    }

    private WebexCloud.Conversation create(boolean oneToOne, String title, List<String> participants) {
        WebexCloud.Conversation conversation = new WebexCloud.Conversation(UUID.randomUUID().toString(),
                oneToOne, System.currentTimeMillis());
        conversation.title = title;
        conversation.participants.addAll(participants);
        session.cloud.conversations.put(conversation.id, conversation);
        return conversation;
    }

    private void finish(WebexCloud.Conversation conversation, boolean isNew, Object callback) {
        if (conversation == null) {
            WebexSession.call(callback, "onError", int.class, NOT_FOUND);
            return;
        }
        if (isNew) {
            WebexSession.call(session.conversationDelegate, "onConversationsReceived", String[].class,
                    new String[] {conversation.id});
        }
        WebexSession.call(callback, "onSuccess", String.class, conversation.id);
    }

    @Implementation
    protected long getConversationLastSeenNative(String guid) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(guid);
            Long lastSeen = conversation != null ? conversation.lastSeen.get(session.selfId()) : null;
            return lastSeen != null ? lastSeen : 0;
        }
    }

    @Implementation
    protected boolean markConversationAsRead(String guid) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(guid);
            if (conversation == null) {
                return false;
            }
            if (!conversation.messages.isEmpty()) {
                conversation.lastRead.put(session.selfId(), conversation.messages.get(conversation.messages.size() - 1).id);
            }
            conversation.lastSeen.put(session.selfId(), System.currentTimeMillis());
        }
        session.post(() -> {
            session.unreadCountersChanged();
            session.conversationsChanged(guid);
            WebexSession.call(session.conversationDelegate, "onReadersChanged", String.class, guid);
        });
        return true;
    }

    @Implementation
    protected int getConversationNotificationsSettings(String guid) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(guid);
            Integer setting = conversation != null ? conversation.notifications.get(session.selfId()) : null;
            return setting != null ? setting : getGlobalNotificationsSettings();
        }
    }

    @Implementation
    protected void setConversationNotificationsSettings(String guid, int notifiType) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(guid);
            if (conversation == null) {
                return;
            }
            conversation.notifications.put(session.selfId(), notifiType);
        }
        session.post(() -> session.conversationsChanged(guid));
    }

    @Implementation
    protected int getGlobalNotificationsSettings() {
        WebexCloud.Person me = session.self;
        return me != null ? me.globalNotifications : 0;
    }

    @Implementation
    protected void setGlobalNotificationsSettings(int notifiType) {
        WebexCloud.Person me = session.self;
        if (me != null) {
            me.globalNotifications = notifiType;
        }
    }

    @Implementation
    protected void addParticipant(String conversationId, String participantId,
                                  ConversationManager.GenericCallbackWithError addParticipantCallback) {
        session.post(() -> {
            int status;
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                WebexCloud.Person person = session.cloud.people.get(participantId);
                if (conversation == null || person == null) {
                    status = NOT_FOUND;
                } else if (conversation.oneToOne || conversation.participants.contains(person.id)) {
                    status = BAD_REQUEST;
                } else {
                    conversation.participants.add(person.id);
                    event(conversation, MESSAGE_TYPE_PARTICIPANT_ADDED, person);
                    status = 200;
                }
            }
            if (status == 200) {
                session.conversationsChanged(conversationId);
            }
            addParticipantCallback.onComplete(status == 200, status, status == 200 ? "" : "{\"errorCode\":" + status + "}");
        });
    }

    @Implementation
    protected void removeParticipant(String conversationId, String participantId,
                                     ConversationManager.GenericCallback genericCallback) {
        session.post(() -> {
            boolean removed = false;
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                WebexCloud.Person person = session.cloud.people.get(participantId);
                if (conversation != null && person != null && !conversation.oneToOne
                        && conversation.participants.remove(person.id)) {
                    event(conversation, MESSAGE_TYPE_PARTICIPANT_REMOVED, person);
                    removed = true;
                }
            }
            if (removed) {
                session.conversationsChanged(conversationId);
            }
            genericCallback.onComplete(removed);
        });
    }

    @Implementation
    protected void leaveConversation(String conversationId, ConversationManager.GenericCallbackWithError congvLeftCallback) {
        session.post(() -> {
            boolean left = false;
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                if (conversation != null && !conversation.oneToOne) {
                    WebexCloud.Person me = session.self;
                    conversation.participants.remove(me.id);
                    event(conversation, MESSAGE_TYPE_PARTICIPANT_REMOVED, me);
                    left = true;
                }
            }
            if (left) {
                WebexSession.call(session.conversationDelegate, "onConversationsRemoved", String[].class,
                        new String[] {conversationId}, boolean.class, true);
            }
            congvLeftCallback.onComplete(left, left ? 200 : FORBIDDEN, left ? "" : "{\"errorCode\":" + FORBIDDEN + "}");
        });
    }

    @Implementation
    protected void toggleConversationFavorite(String conversationId, boolean favorite) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            if (conversation == null) {
                return;
            }
            if (favorite) {
                conversation.favoriteOf.add(session.selfId());
            } else {
                conversation.favoriteOf.remove(session.selfId());
            }
        }
        session.post(() -> session.conversationsChanged(conversationId));
    }

    @Implementation
    protected void renameConversation(String conversationId, String name) {
        session.post(() -> {
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                if (conversation == null || conversation.oneToOne || name == null) {
                    return;
                }
                conversation.title = name;
                WebexCloud.Message message = event(conversation, MESSAGE_TYPE_TITLE_UPDATED, null);
                message.extraName = name;
            }
            session.conversationsChanged(conversationId);
        });
    }

    /** Adds an event message (participant added/removed, title changed) by the signed-in user; called under the cloud lock */
    private WebexCloud.Message event(WebexCloud.Conversation conversation, int type, WebexCloud.Person subject) {
        WebexCloud.Message message = new WebexCloud.Message(UUID.randomUUID().toString(), conversation.id, type,
                session.selfId(), System.currentTimeMillis());
        if (subject != null) {
            message.extraId = subject.id;
            message.extraName = subject.displayName;
        }
        conversation.messages.add(message);
        session.post(() -> session.messagesArrived(conversation.id, message.id));
        return message;
    }
}
