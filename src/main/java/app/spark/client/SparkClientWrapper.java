/*
 * Wraps one SparkClientImpl instance and passes calls through to its conversation, message, image,
 * presence, contact and authenticator managers, plus push and power handling. connect must run
 * first, because it creates the instance. Only isAuthorized2, isClientCreated, updatePowerState,
 * setSparkClientDelegate and getSelfEmail check for a missing client. The two sign-in methods turn
 * any thrown exception into complete(false). Every other method uses the client directly. The
 * class also holds the last power state it sent and a log sink: connect replaces the sink with an
 * error forwarder, and deauthorization replaces it with one that does nothing.
 */
package app.spark.client;

import app.log.Logger2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.cisco.uc.Authenticator;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.VersionInfo;
import com.cisco.uc.impl.SparkClientContext;
import com.cisco.uc.impl.SparkClientImpl;
import com.cisco.uc.impl.SparkLogging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SparkClientWrapper {

    /**
     * Created on first use by getSearchHelper and then reused. A later connect that replaces the
     * client does not reset it.
     */
    private SearchHelper searchHelper;
    private SparkClientImpl client = null;
    /**
     * Last power state sent to the client. It starts at 1, the same value connect sends, so
     * updatePowerState(1) right after connect sends nothing.
     */
    private int powerState = 1;
    /**
     * Log sink shared by connect and handleDeauthorized. Each setLogging call replaces the
     * callback set before it.
     */
    private SparkLogging logging = new SparkLogging();

    /**
     * The first call needs a created client. Later calls return the cached helper without touching
     * the client.
     */
    public SearchHelper getSearchHelper() {
        if (searchHelper == null) {
            searchHelper = client.createSearchHelper();
        }
        return searchHelper;
    }

    /**
     * A call is forwarded only when it changes the stored state. Example: with the state at 1,
     * updatePowerState(1) does nothing and updatePowerState(0) sends 0. Before connect, the call
     * is ignored and the stored value is not updated.
     */
    public void updatePowerState(int powerState) {
        if ((client != null) && (this.powerState != powerState)) {
            this.powerState = powerState;
            client.handlePowerEvent(powerState);
        }
    }

    /**
     * Runs as the deauthorize callback. It replaces the error-forwarding sink that connect
     * installed with one that drops every message, then logs the result.
     */
    private void handleDeauthorized(boolean result) {
        logging.setLogging((level, tag, message) -> {

        });
        Logger2.debug("deauthorize", "onDeauthorized " + result);
    }

    public boolean handlePushNotification(HashMap<String, String> extra, String channel) {
        return client.handlePushNotification(extra, channel);
    }

    /**
     * If construction throws, the error is logged and client stays null. Later calls that use the
     * client directly then throw NullPointerException, and isClientCreated reports false.
     */
    public void connect(Context context, SparkClientContext sparkClientContext) {
        try {
            client = new SparkClientImpl(context, new Authenticator(), sparkClientContext);
        } catch (Exception e) {
            Logger2.error("SCFApplication", "Error: " + e.toString());
            client = null;
        }

        Logger2.debug("SCFApplication", "Version: " + VersionInfo.formatVersion());

        // Only Log.ERROR priority messages reach Logger2. The callback ignores all other levels.
        logging.setLogging((priority, tag, message) -> {
            if (priority == Log.ERROR) {
                Logger2.error(tag, message);
            }
        });

        // Sends the initial power state 1, matching the starting value of powerState. That lets
        // updatePowerState detect changes from this baseline.
        if (client != null) {
            client.handlePowerEvent(1);
        }
    }

    /**
     * Short-circuits to false when connect failed or has not run, instead of throwing.
     */
    public boolean isAuthorized2() {
        return client != null && client.getAuthenticator().isAuthorized();
    }

    public boolean isClientCreated() {
        return client != null;
    }

    /**
     * Passes false as the second argument. getAvatarRefreshed differs only in passing true.
     */
    public Image getAvatar2(String contactId) {
        return client.getImageManager().getAvatar(contactId, false);
    }

    public void markConversationRead(String conversationId) {
        client.getConversationManager().markConversationAsRead(conversationId);
    }

    public void registerPushToken(String token) {
        Logger2.debug("registerPushNotificationToken", "start");
        client.registerPushNotificationToken(token);
        Logger2.debug("registerPushNotificationToken", "end");
    }

    public void removeParticipant2(String conversationId, String participantId, ConversationManager.GenericCallback callback) {
        client.getConversationManager().removeParticipant(conversationId, participantId, callback);
    }

    public void renameConversation2(String conversationId, String title) {
        client.getConversationManager().renameConversation(conversationId, title);
    }

    public void sendMessage(String conversationId, String text, SendFile[] attachments, MessagesManager.SendMessageComplete complete) {
        client.getMessagesManager().postMessageToConversation(conversationId, text, attachments, complete);
    }

    /**
     * When no client exists, the delegate is silently not registered. A later connect does not
     * register it either.
     */
    public void setSparkClientDelegate(SparkClient.SparkClientDelegate delegate) {
        if (client != null) {
            client.registerDelegate(delegate, null);
        }
    }

    /**
     * Passes the main thread's Looper along with the delegate. The image and message delegate
     * setters do the same.
     */
    public void setConversationDelegate(ConversationManager.ConversationManagerDelegate delegate) {
        client.getConversationManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void setConversationNotifications(String conversationId, int settings) {
        client.getConversationManager().setConversationNotificationsSettings(conversationId, settings);
    }

    public void setMessagesDelegate(MessagesManager.MessagesManagerDelegate delegate) {
        client.getMessagesManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void setGlobalNotifications(int settings) {
        client.getConversationManager().setGlobalNotificationsSettings(settings);
    }

    public void setImageDelegate(ImageManager.ImageManagerDelegate imageManagerDelegate) {
        client.getImageManager().setDelegate(imageManagerDelegate, Looper.getMainLooper());
    }

    public void setPresence2(int state, int ttl, Date startTime, PresenceManager.SetPresenceCallback callback) {
        client.getPresenceManager().setPresence(state, ttl, startTime, callback);
    }

    /**
     * Pass the returned string to stopWatchingPresence later to end this watch.
     */
    public String startWatchingPresence(List<String> contactIds, PresenceManager.PresenceNotification listener) {
        return client.getPresenceManager().startWatching(contactIds, listener);
    }

    public void stopWatchingPresence(String watcherId) {
        client.getPresenceManager().stopWatching(watcherId);
    }

    public void addParticipant2(String conversationId, String participantId, ConversationManager.GenericCallbackWithError callback) {
        client.getConversationManager().addParticipant(conversationId, participantId, callback);
    }

    /**
     * Reads the current flag and sends its inverse. Example: a conversation marked favorite sends
     * false. This depends on isConversationFavorite finding the conversation.
     */
    public void toggleConversationFavorite2(String conversationId) {
        boolean isFavorite = isConversationFavorite(conversationId);
        client.getConversationManager().toggleConversationFavorite(conversationId, !isFavorite);
    }

    /**
     * An exception thrown synchronously, including one from a missing client, is reported through
     * complete(false). The caller's callback therefore still fires.
     */
    public void authorizeWithRefreshToken2(String token, String email, Authenticator.Complete complete) {
        try {
            client.getAuthenticator().authorizeWithRefreshToken(token, email, complete);
        } catch (Exception e) {
            complete.complete(false);
        }
    }

    public void toggleMessageFlag2(String conversationId, String messageId) {
        client.getMessagesManager().toggleMessageFlag(conversationId, messageId);
    }

    public void getGroupConversation2(String title, String[] contactIds, boolean createIfNotExists, ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getGroupConversation(title, contactIds, createIfNotExists, callback);
    }

    public void tryFastSignIn2(Authenticator.Complete complete) {
        try {
            client.getAuthenticator().tryFastSignIn(complete);
        } catch (Exception e) {
            complete.complete(false);
        }
    }

    /**
     * The result arrives through the callback and goes to handleDeauthorized, which silences the
     * log sink.
     */
    public void deauthorize2() {
        client.getAuthenticator().deauthorize((returnValue) -> {
            handleDeauthorized(returnValue);
        });
    }

    public Image getAvatarRefreshed(String contactId) {
        return client.getImageManager().getAvatar(contactId, true);
    }

    /**
     * The completion callback is empty, so the caller gets no success or failure signal.
     */
    public void leaveConversation2(String conversationId) {
        client.getConversationManager().leaveConversation(conversationId, (success, response, responseBody) -> {

        });
    }

    public void uploadAvatar2(Bitmap avatar, ImageManager.UploadAvatarProgress progress) {
        client.getImageManager().uploadAvatar(avatar, progress);
    }

    public void deleteMessage2(String messageId) {
        client.getMessagesManager().deleteMessage(messageId);
    }

    public void downloadAttachment2(String conversationId, String messageId, int attachmentIndex, String downloadFolder) {
        client.getMessagesManager().downloadAttachment(conversationId, messageId, attachmentIndex, downloadFolder);
    }

    public void fetchOlderMessages(String conversationId) {
        client.getMessagesManager().fetchMoreOldMessages(conversationId);
    }

    public Contact getContact(String participant) {
        return client.getContactManager().getContactById(participant);
    }

    public Image getConversationAvatar2(String conversationID) {
        return client.getImageManager().getConversationAvatar(conversationID);
    }

    public void getConversationByContact2(String contactId, boolean createIfNotExists, ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getConversationByContact(contactId, createIfNotExists, callback);
    }

    public void getConversationByEmail2(String email, boolean createIfNotExists, ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getConversationByEmail(email, createIfNotExists, callback);
    }

    public Conversation getConversationById(String conversationId) {
        return client.getConversationManager().getConversationByID(conversationId);
    }

    /**
     * If getConversationById returns null for an unknown id, getIsFavorite throws
     * NullPointerException.
     */
    public boolean isConversationFavorite(String conversationId) {
        Conversation conversation = getConversationById(conversationId);
        return conversation.getIsFavorite();
    }

    public Date getConversationLastSeen2(String conversationId) {
        return client.getConversationManager().getConversationLastSeen(conversationId);
    }

    public Conversation[] getConversations() {
        return client.getConversationManager().getList();
    }

    public int getConversationNotifications(String conversationId) {
        return client.getConversationManager().getConversationNotificationsSettings(conversationId);
    }

    public int getGlobalNotifications() {
        return client.getConversationManager().getGlobalNotificationsSettings();
    }

    public Message getLastMessage2(String conversationId) {
        return client.getMessagesManager().getLastMessage(conversationId);
    }

    public Message getMessageAt2(String conversationId, int position) {
        return client.getMessagesManager().getMessageAt(conversationId, position);
    }

    public Image getAttachmentImage(String conversationId, String messageId, int index) {
        return client.getImageManager().getMessageAttachmentThumbnail(conversationId, messageId, index);
    }

    public int getMessagesCount2(String conversationId) {
        return client.getMessagesManager().getMessagesCount(conversationId);
    }

    /**
     * Returns "" instead of throwing when the client, its contact manager or the self contact is
     * missing.
     */
    public String getSelfEmail() {
        if ((client == null) || (client.getContactManager() == null)) {
            return "";
        }
        Contact me = client.getContactManager().getSelfContact();
        if (me != null) {
            return me.getEmail();
        }
        return "";
    }

    /**
     * Unlike getSelfEmail, this requires a created client. It returns "" only when the self
     * contact is null.
     */
    public String getSelfContactId() {
        Contact me = client.getContactManager().getSelfContact();
        if (me != null) {
            return me.getContactId();
        }
        return "";
    }

    public Presence getCachedPresence2(String contactId) {
        return client.getPresenceManager().getCachedPresence(contactId);
    }

    public Message getRealTimeMessage2(String convId, String
            messageId) {
        return client.getMessagesManager().getRealTimeMessage(convId, messageId);
    }
}
