package com.belrito.stubs.scf;

import com.cisco.uc.Authenticator;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.impl.SparkClientContext;
import com.cisco.uc.impl.SparkClientImpl;
import com.wx.scf.PlatformUtilsCallback;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native side of SparkClientImpl (libuc_wrapper, the Cisco Spark client framework): init creates
 * the managers over a session of the Webex cloud stand-in (WebexCloud) and gives it the Authenticator; power and
 * network events change the Mercury (event channel) connection; a push notification carrying a posted comment
 * brings the message into its conversation.
 */
@Implements(SparkClientImpl.class)
public class ShadowSparkClientImpl {

    private static final String IMPL = "com.cisco.uc.impl.";

    @RealObject
    private SparkClientImpl realClient;

    WebexSession session;

    @Resetter
    public static void reset() {
        WebexCloud.reset();
    }

    @Implementation
    protected boolean init(Authenticator auth, SparkClientContext sparkClientContext,
                           PlatformUtilsCallback platformUtilsCallback) {
        if (auth == null || sparkClientContext == null || sparkClientContext.clientId == null
                || sparkClientContext.clientSecret == null) {
            return false;
        }
        session = new WebexSession(sparkClientContext.dbPath);
        ShadowAuthenticator authenticator = Shadow.extract(auth);
        authenticator.session = session;

        Object contactManager = manager("ContactManagerImpl");
        Object conversationManager = manager("ConversationManagerImpl");
        Object messagesManager = manager("MessagesManagerImpl");
        Object imageManager = manager("ImageManagerImpl");
        Object presenceManager = manager("PresenceManagerImpl");
        ReflectionHelpers.setField(messagesManager, "conversationManager", conversationManager);
        ReflectionHelpers.setField(imageManager, "contactManager", contactManager);
        ReflectionHelpers.setField(imageManager, "conversationManager", conversationManager);

        ReflectionHelpers.setField(realClient, "authenticator", auth);
        ReflectionHelpers.setField(realClient, "contactManager", contactManager);
        ReflectionHelpers.setField(realClient, "conversationManager", conversationManager);
        ReflectionHelpers.setField(realClient, "messagesManager", messagesManager);
        ReflectionHelpers.setField(realClient, "imageManager", imageManager);
        ReflectionHelpers.setField(realClient, "presenceManager", presenceManager);
        return true;
    }

    private Object manager(String className) {
        try {
            Object manager = ReflectionHelpers.callConstructor(Class.forName(IMPL + className, true,
                    SparkClientImpl.class.getClassLoader()));
            ReflectionHelpers.setField(Shadow.extract(manager), "session", session);
            return manager;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void setDelegateNative(@ClassName(IMPL + "SparkClientImpl$SparkClientDelegateImpl") Object delegate) {
        session.sparkDelegate = delegate;
    }

    @Implementation
    protected boolean uninit() {
        if (session != null) {
            session.close();
        }
        return true;
    }

    @Implementation
    protected SearchHelper createSearchHelper() {
        SearchHelper helper = new SearchHelper();
        ShadowSearchHelper shadow = Shadow.extract(helper);
        shadow.session = session;
        return helper;
    }

    @Implementation
    protected void handlePowerEvent(int eventId) {
        // ABOUT_TO_SLEEP drops the event channel, RESUMED_FROM_SLEEP brings it back
        mercury(eventId == 1);
    }

    @Implementation
    protected void internetAvailabilityChanged(boolean isAvailable) {
        session.post(() -> session.networkStatusChanged(isAvailable ? WebexSession.NETWORK_RESTORED : WebexSession.NETWORK_LOST));
        mercury(isAvailable);
    }

    private void mercury(boolean connected) {
        session.post(() -> {
            if (session.self != null && session.mercuryConnected != connected) {
                session.mercuryConnected = connected;
                session.networkStatusChanged(connected ? WebexSession.MERCURY_CONNECTION_RESTORED
                        : WebexSession.MERCURY_CONNECTION_LOST);
            }
        });
    }

    /**
     * A push of a posted comment: {"data":{"activity":{"id","verb":"post","actor":{"id"},
     * "object":{"objectType":"comment","displayName":text},"target":{"id":conversation id}}}}
     */
    @Implementation
    protected void processPushNotification(String payload) {
        session.post(() -> {
            try {
                JSONObject activity = new JSONObject(payload).getJSONObject("data").getJSONObject("activity");
                String conversationId = activity.getJSONObject("target").getString("id");
                String senderId = activity.getJSONObject("actor").getString("id");
                String text = activity.getJSONObject("object").getString("displayName");
                String activityId = activity.optString("id", java.util.UUID.randomUUID().toString());
                WebexCloud.Message message;
                synchronized (session.cloud) {
                    WebexCloud.Conversation conversation = session.cloud.conversations.get(conversationId);
                    if (conversation == null || !conversation.participants.contains(senderId)
                            || conversation.message(activityId) != null) {
                        return;
                    }
                    message = new WebexCloud.Message(activityId, conversationId, WebexCloud.MESSAGE_TYPE_NORMAL,
                            senderId, System.currentTimeMillis());
                    message.text = text;
                    conversation.messages.add(message);
                    conversation.lastRead.put(senderId, message.id);
                }
                if (session.ownConversation(conversationId) != null) {
                    session.messagesArrived(conversationId, message.id);
                    session.conversationsChanged(conversationId);
                    session.unreadCountersChanged();
                    WebexSession.call(session.sparkDelegate, "onReceivedMessage", String.class, message.id,
                            String.class, session.selfId(), String.class, text, String.class, "comment",
                            String.class, senderId);
                }
            } catch (Exception e) {
                android.util.Log.e("uc_wrapper", "Unreadable push payload", e);
            }
        });
    }
}
