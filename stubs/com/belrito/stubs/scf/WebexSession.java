package com.belrito.stubs.scf;

import com.cisco.uc.Contact;
import com.cisco.uc.impl.AttachmentImpl;
import com.cisco.uc.impl.ConversationImpl;
import com.cisco.uc.impl.MessageImpl;
import com.cisco.uc.impl.PresenceImpl;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The state that the stand-in of the Spark client library keeps for one client (SparkClientImpl): who is signed in,
 * the delegates the Java side registered, the message lists frozen for the UI, presence watches and searches.
 * Events are delivered on the library's own thread, as the native library does.
 */
final class WebexSession {

    static final int NETWORK_LOST = 0;
    static final int NETWORK_RESTORED = 1;
    static final int MERCURY_CONNECTION_LOST = 5;
    static final int MERCURY_CONNECTION_RESTORED = 7;

    final WebexCloud cloud = WebexCloud.get();
    final String dbPath;
    private final ExecutorService libraryThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "uc_wrapper");
        t.setDaemon(true);
        return t;
    });

    volatile WebexCloud.Person self;
    boolean mercuryConnected;

    Object sparkDelegate;          // SparkClientImpl.SparkClientDelegateImpl
    Object conversationDelegate;   // ConversationManagerImpl.ConversationManagerDelegateImpl
    Object messagesDelegate;       // MessagesManagerImpl.MessagesManagerDelegateImpl
    Object imageDelegate;          // ImageManagerImpl.ImageManagerDelegateImpl

    /** conversation id -> (message id, version) of the message list last frozen for the UI */
    final Map<String, List<String[]>> frozen = new HashMap<>();
    /** subscription id -> [watched contact ids, PresenceManagerImpl.PresenceNotificationImpl] */
    final Map<String, Object[]> presenceWatches = new HashMap<>();

    WebexSession(String dbPath) {
        this.dbPath = dbPath;
    }

    void post(Runnable runnable) {
        libraryThread.execute(runnable);
    }

    void close() {
        libraryThread.shutdownNow();
    }

    String selfId() {
        WebexCloud.Person person = self;
        return person != null ? person.id : null;
    }

    // Model to the objects of the Java side

    Contact contact(String personId) {
        WebexCloud.Person person = cloud.people.get(personId);
        if (person == null) {
            return null;
        }
        WebexCloud.Person me = self;
        boolean external = me != null && !person.domain().equalsIgnoreCase(me.domain());
        return new Contact(person.id, person.email, person.displayName, external);
    }

    Contact[] contacts(List<String> personIds) {
        List<Contact> contacts = new ArrayList<>();
        for (String id : personIds) {
            Contact contact = contact(id);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts.toArray(new Contact[0]);
    }

    ConversationImpl conversation(WebexCloud.Conversation model) {
        ConversationImpl conversation = new ConversationImpl();
        ShadowConversationImpl shadow = Shadow.extract(conversation);
        shadow.session = this;
        shadow.model = model;
        return conversation;
    }

    MessageImpl message(WebexCloud.Message model) {
        MessageImpl message = new MessageImpl();
        ShadowMessageImpl shadow = Shadow.extract(message);
        shadow.session = this;
        shadow.model = model;
        return message;
    }

    AttachmentImpl attachment(WebexCloud.Attachment model) {
        AttachmentImpl attachment = new AttachmentImpl();
        ShadowAttachmentImpl shadow = Shadow.extract(attachment);
        shadow.model = model;
        return attachment;
    }

    PresenceImpl presence(WebexCloud.Person person) {
        PresenceImpl presence = new PresenceImpl();
        ShadowPresenceImpl shadow = Shadow.extract(presence);
        shadow.contactId = person.id;
        long now = System.currentTimeMillis();
        boolean expired = person.presenceExpires != 0 && person.presenceExpires <= now;
        shadow.state = expired ? ShadowPresenceManagerImpl.PRESENCE_STATE_ACTIVE : person.presenceState;
        shadow.expiresTime = expired ? 0 : person.presenceExpires;
        shadow.lastActiveTime = person.lastActive;
        return presence;
    }

    /** @return the conversation if the signed-in user takes part in it */
    WebexCloud.Conversation ownConversation(String conversationId) {
        WebexCloud.Conversation conversation = conversationId != null ? cloud.conversations.get(conversationId) : null;
        String me = selfId();
        return conversation != null && me != null && conversation.participants.contains(me) ? conversation : null;
    }

    List<WebexCloud.Conversation> ownConversations() {
        List<WebexCloud.Conversation> list = new ArrayList<>();
        String me = selfId();
        if (me != null) {
            for (WebexCloud.Conversation conversation : cloud.conversations.values()) {
                if (conversation.participants.contains(me)) {
                    list.add(conversation);
                }
            }
        }
        return list;
    }

    // Events to the Java side (the delegate objects are private classes of com.cisco.uc.impl)

    static void call(Object target, String method, Object... typesAndValues) {
        if (target == null) {
            return;
        }
        ClassParameter<?>[] parameters = new ClassParameter<?>[typesAndValues.length / 2];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = rawParameter((Class<?>) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        }
        ReflectionHelpers.callInstanceMethod(target, method, parameters);
    }

    @SuppressWarnings("unchecked")
    private static <T> ClassParameter<T> rawParameter(Class<T> type, Object value) {
        return ClassParameter.from(type, (T) value);
    }

    void conversationsChanged(String... conversationIds) {
        call(conversationDelegate, "onConversationsChanged", String[].class, conversationIds);
    }

    void unreadCountersChanged() {
        call(conversationDelegate, "onUnreadCountersChanged");
    }

    void messagesArrived(String conversationId, String... messageIds) {
        call(messagesDelegate, "onMessagesArrived", String.class, conversationId, String[].class, messageIds);
    }

    void messagesChanged(String conversationId, String... messageIds) {
        call(messagesDelegate, "onMessagesChanged", String.class, conversationId, String[].class, messageIds);
    }

    void networkStatusChanged(int status) {
        call(sparkDelegate, "onNetworkStatusChanged", int.class, status);
    }

    /** Starts the session of the person (on the library thread), before the sign-in result is reported */
    void signIn(WebexCloud.Person person) {
        self = person;
        synchronized (cloud) {
            cloud.storedSessions.put(dbPath, person.id);
            person.lastActive = System.currentTimeMillis();
        }
        mercuryConnected = true;
    }

    /** After the sign-in result: the client delegate, the event channel, then the synced lists */
    void signedIn() {
        call(sparkDelegate, "onSignedIn");
        networkStatusChanged(MERCURY_CONNECTION_RESTORED);
        List<String> ids = new ArrayList<>();
        synchronized (cloud) {
            for (WebexCloud.Conversation conversation : ownConversations()) {
                ids.add(conversation.id);
            }
        }
        String[] conversationIds = ids.toArray(new String[0]);
        call(conversationDelegate, "onConversationsReceived", String[].class, conversationIds);
        call(messagesDelegate, "onConversationsArrived", String[].class, conversationIds);
    }

    void signedOut() {
        self = null;
        mercuryConnected = false;
        synchronized (cloud) {
            cloud.storedSessions.remove(dbPath);
        }
        synchronized (this) {
            frozen.clear();
            presenceWatches.clear();
        }
        call(sparkDelegate, "onSignedOut");
    }
}
