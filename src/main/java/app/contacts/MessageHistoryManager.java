/*
 * Keeps the user's chat messages in the application's database and tells observers when they
 * change. Messages from the gateway's change log come in through storeMessages, which fills in a
 * missing read state and posts a notification for each new unread message. Outgoing messages pass
 * through prepareMessage before they are saved. Read state changes per conversation in
 * updateWindowState, which also reports the read ids to the gateway, or offline in
 * saveOfflineReads, which keeps a merged list in the user's preferences. Methods that use the
 * database fetch it on each call and do nothing, or return an empty result, when there is none.
 */
package app.contacts;

import app.directory.HttpManager;
import app.log.Logger2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.ucaas.beta.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.text.emoji.EmojiReplacer;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * The chat message history of the user: the messages received from and sent through the UMS gateway, kept in the
 * user's database, their read state, and the conversations they form.
 */
public class MessageHistoryManager {

    private static final String TAG = "MessageHistoryManager";

    /**
     * Single shared instance, created lazily by getInstance and dropped by resetInstance; both are
     * synchronized on the class.
     */
    private static MessageHistoryManager instance;

    private final Context context;

    private MessageHistoryManager(Context context) {
        this.context = context;
    }

    /**
     * The first call builds the instance from Utils.getContext(). Later calls return that instance
     * unchanged, even if its context was null, until resetInstance clears it.
     */
    public static synchronized MessageHistoryManager getInstance() {
        if (instance == null) {
            instance = new MessageHistoryManager(Utils.getContext());
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    private DatabaseManager getDatabase() {
        // Null when the manager was built without a context; every caller treats that as having no
        // database.
        return context != null ? ((IrisApp) context.getApplicationContext()).getDatabase() : null;
    }

    private void notifyMessagesChanged() {
        DatabaseManager database = getDatabase();
        if (database != null) {
            // Raised after sendMessage, saveMessage, read-state changes and deletion, on the URI
            // taken from the messageupdate string resource; storeMessages does not raise it.
            database.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
        }
    }

    public void registerObserver(String key, ContentObserver observer) {
        DatabaseManager database = getDatabase();
        if (database != null) {
            database.registerObserverByKey(key, observer);
        }
    }

    public void unregisterObserver(String key) {
        DatabaseManager database = getDatabase();
        if (database != null) {
            database.unregisterObserverByKey(key);
        }
    }

    // ------------------------------------------------------------------------------ storing

    /**
     * Stores the messages of the server's change log; received messages not yet seen are unread.
     */
    public void storeMessages(List<Message> messages) {
        DatabaseManager database = getDatabase();
        if (database == null || messages == null) {
            return;
        }
        for (Message message : messages) {
            // Messages without an id are skipped, because the id is what finds an existing stored
            // copy.
            if (message == null || TextUtils.isEmpty(message.getMsgId())) {
                continue;
            }
            MessageBean bean = new MessageBean(message);
            MessageBean stored = database.getMessageById(message.getMsgId());
            // A status sent by the gateway is kept as it is. Only a missing status is filled in,
            // and the stored copy comes first, so an earlier read is not undone.
            if (message.getMsgStatus() == null) {
                if (stored != null && stored.getMsgStatus() != null) {
                    bean.setMsgStatus(stored.getMsgStatus());
                } else {
                    // Example: a new message with no status, isSender false and isRead false
                    // becomes unread; if either flag is true it becomes read.
                    boolean sentByMe = Boolean.TRUE.equals(message.isSender()) || message.isRead();
                    bean.setMsgStatus(sentByMe ? Message.STATE_READ : Message.STATE_UNREAD);
                }
            }
            // A message counts as new only if it was not stored before, is still unread and
            // belongs to a conversation, so a message delivered again by the change log notifies
            // only once.
            boolean fresh = stored == null && Message.STATE_UNREAD == bean.getMsgStatus() && !TextUtils.isEmpty(bean.getWindowId());
            // The count from updateThreadNotification is taken before the message is saved. It
            // becomes the notification's number and the chat head's unread count.
            int count = fresh ? ((IrisApp) context.getApplicationContext()).updateThreadNotification(bean.getWindowId(), 0, 5001) : 0;
            database.saveMessage(bean);
            if (fresh) {
                notifyNewMessage(bean, count);
            }
        }
        // The logged size also counts the null or id-less entries that were skipped.
        Logger2.debug(TAG, "Stored " + messages.size() + " messages");
    }

    /**
     * Posts the notification of a new message (tagged with its conversation, id 5001): it opens the conversation, and
     * its reply (RemoteInput KEY_REPLY) goes to NotificationReplyService. The unread badge and the chat head follow.
     */
    private void notifyNewMessage(MessageBean bean, int count) {
        IrisApp app = (IrisApp) context.getApplicationContext();
        String threadId = bean.getWindowId();
        // The title is the contact's display name when the sender is a known contact, and the raw
        // sender id otherwise.
        Contact2 contact = ContactsManager.getInstance().getContactByImpId(bean.getFrom());
        String from = contact != null ? Utils.getContactDisplayNameSimple(contact) : bean.getFrom();
        // A random request code keeps this notification's pending intents apart from earlier ones.
        // With a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of intents still held
        // by older notifications.
        int requestCode = new SecureRandom().nextInt();

        Intent open = new Intent(context, HomeScreenActivity.class);
        open.putExtra("threadId", threadId);
        open.putExtra("launch-type", bean.getType());
        open.putExtra("launch-action", "message");
        Intent reply = new Intent(context, NotificationReplyService.class);
        reply.putExtra("msgId", bean.getMsgId());
        reply.putExtra("threadId", threadId);
        reply.putExtra("sender", bean.getFrom());
        // The reply intent must be mutable so the system can add the typed text under KEY_REPLY;
        // the intent that opens the conversation stays immutable.
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0, context.getString(R.string.reply_to, from),
                PendingIntent.getService(context, requestCode, reply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(new RemoteInput.Builder("KEY_REPLY").setLabel(context.getString(R.string.reply_to, from)).build())
                .build();
        Notification notification = new NotificationCompat.Builder(context, "CHAT_NOTIFICATIONS_SOUND")
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground))
                .setContentTitle(from)
                .setContentText(EmojiReplacer.replaceEmoticons(bean.getBody()))
                .setContentIntent(PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(replyAction)
                .setNumber(count)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .build();
        // The tag plus id 5001 gives one notification per conversation, so a newer message in the
        // same window replaces the older one.
        app.getNotificationManager().notify(threadId, 5001, notification);
        app.refreshBadge();

        // The chat head starts only when the user turned it on, overlays may be drawn and the home
        // screen is not in view.
        if (PreferenceUtil.getBooleanPref("IS_HEADSUP", false) && PermissionManager.canDrawOverlays(context) && !app.isHomeScreenVisible()) {
            Intent head = new Intent(context, IMHeadService.class);
            head.putExtra("msgId", bean.getMsgId());
            head.putExtra("body", bean.getBody());
            head.putExtra("sender", bean.getFrom());
            head.putExtra("threadId", threadId);
            head.putExtra("unreadcount", count);
            context.startService(head);
        }
    }

    /**
     * Stores a message being sent, or its state once the gateway answered.
     */
    public void sendMessage(Message message, String originalFrom) {
        DatabaseManager database = getDatabase();
        if (database == null || message == null) {
            return;
        }
        // After the bean is built from the gateway message, the steps are the same as in
        // saveMessage.
        MessageBean bean = new MessageBean(message);
        // A non-empty originalFrom replaces the sender carried by the gateway message.
        if (!TextUtils.isEmpty(originalFrom)) {
            bean.setFrom(originalFrom);
        }
        prepareMessage(bean);
        database.saveMessage(bean);
        notifyMessagesChanged();
    }

    public void saveMessage(MessageBean bean) {
        DatabaseManager database = getDatabase();
        if (database == null || bean == null) {
            return;
        }
        prepareMessage(bean);
        database.saveMessage(bean);
        notifyMessagesChanged();
    }

    /**
     * Opens (or brings up) the conversation that the message belongs to.
     */
    public void updateConversation(MessageBean bean) {
        saveMessage(bean);
    }

    /**
     * Completes a message built for a new conversation: its conversation (window) id, the other party of a 1:1 chat
     * (its participant, as the gateway gives it), creation time, id and (own, read) state.
     */
    public void prepareMessage(MessageBean bean) {
        // Each field is filled only when it is missing, so running this again on a prepared bean
        // changes nothing.
        if (bean == null) {
            return;
        }
        if (TextUtils.isEmpty(bean.getWindowId()) && !TextUtils.isEmpty(bean.getTo())) {
            bean.setWindowId(bean.getTo().toLowerCase());
        }
        if (TextUtils.isEmpty(bean.getParticipant()) && Message.CHAT_TYPE_CHAT.equalsIgnoreCase(bean.getType())) {
            // Only 1:1 chats get the recipient as participant; other types keep the participant
            // empty.
            bean.setParticipant(bean.getTo());
        }
        if (bean.getCreatedTs() == null) {
            bean.setCreatedTs(System.currentTimeMillis());
        }
        if (TextUtils.isEmpty(bean.getMsgId())) {
            // A random UUID gives a locally built message an id to save it under.
            bean.setMsgId(UUID.randomUUID().toString());
        }
        if (bean.getMsgStatus() == null) {
            // Messages prepared here are the user's own, so a missing status means read and they
            // add nothing to unread counts.
            bean.setMsgStatus(Message.STATE_READ);
        }
    }

    // ------------------------------------------------------------------------------ reading

    public MessageBean getMessage(String msgId) {
        DatabaseManager database = getDatabase();
        return database != null ? database.getMessageById(msgId) : null;
    }

    /**
     * The conversations: the newest message of each, newest first.
     */
    public List<MessageBean> getAllMessages() {
        DatabaseManager database = getDatabase();
        // Returns an empty list, not null, when there is no database.
        return database != null ? database.getLastMessages() : new ArrayList<MessageBean>();
    }

    public List<MessageBean> getMessages() {
        return getAllMessages();
    }

    public ArrayList<MessageBean> getMessagesByConversation(String conversationId) {
        DatabaseManager database = getDatabase();
        if (database == null || TextUtils.isEmpty(conversationId)) {
            return new ArrayList<>();
        }
        // Integer.MAX_VALUE as the limit reads the whole thread.
        ArrayList<MessageBean> messages = database.getThreadMessages(conversationId, Integer.MAX_VALUE, null);
        // oldest first, as the thread is shown
        ArrayList<MessageBean> thread = new ArrayList<>();
        // Example: [c, b, a] from the database becomes [a, b, c].
        for (int i = messages.size() - 1; i >= 0; i--) {
            thread.add(messages.get(i));
        }
        return thread;
    }

    public List<MUCInfo> getMucInfoList(String conversationId) {
        DatabaseManager database = getDatabase();
        return database != null && !TextUtils.isEmpty(conversationId) ? database.getMucInfosByRoom(conversationId) : new ArrayList<MUCInfo>();
    }

    /**
     * The conversations (newest matching message of each) whose messages contain the keyword.
     */
    public ArrayList<MessageBean> searchMessages(String keyword, List<String> targets) {
        DatabaseManager database = getDatabase();
        ArrayList<MessageBean> result = new ArrayList<>();
        if (database == null || TextUtils.isEmpty(keyword)) {
            return result;
        }
        // Insertion order keeps the windows in the order the search first returned them, and
        // replacing an entry keeps its place.
        Map<String, MessageBean> byWindow = new LinkedHashMap<>();
        for (MessageBean message : database.searchMessages(keyword)) {
            MessageBean newest = byWindow.get(message.getWindowId());
            // A later match replaces the kept one only when both have timestamps and the later
            // match is newer. Example: hits at 100 and then 300 in one window keep the one at 300.
            // A hit without a timestamp never replaces another, and it is never replaced once
            // kept.
            if (newest == null || (message.getCreatedTs() != null && newest.getCreatedTs() != null
                    && message.getCreatedTs() > newest.getCreatedTs())) {
                byWindow.put(message.getWindowId(), message);
            }
        }
        result.addAll(byWindow.values());
        return result;
    }

    /**
     * The newest message of each of the rooms' conversations.
     */
    public List<MessageBean> getMessagesByRooms(List<String> rooms) {
        List<MessageBean> result = new ArrayList<>();
        DatabaseManager database = getDatabase();
        if (database == null || rooms == null) {
            return result;
        }
        for (String room : rooms) {
            // A limit of 1 fetches only the first message of the thread, taken as its newest.
            // Rooms with no messages are left out.
            ArrayList<MessageBean> newest = database.getThreadMessages(room, 1, null);
            if (!newest.isEmpty()) {
                result.add(newest.get(0));
            }
        }
        return result;
    }

    public int getConversationMessageCount(String windowId) {
        return getMessageCount(windowId);
    }

    public int getMessageCount(String windowId) {
        DatabaseManager database = getDatabase();
        // Counts by loading the whole thread; returns 0 for an empty id.
        return database != null && !TextUtils.isEmpty(windowId) ? database.getThreadMessages(windowId, Integer.MAX_VALUE, null).size() : 0;
    }

    public int getUnreadCount(String windowId) {
        DatabaseManager database = getDatabase();
        return database != null && !TextUtils.isEmpty(windowId) ? database.getUnreadCountForConversation(windowId) : 0;
    }

    public int getUnreadMessageCount() {
        DatabaseManager database = getDatabase();
        return database != null ? database.getTotalUnreadCount() : 0;
    }

    public int getTotalMessageCount() {
        return getUnreadMessageCount();
    }

    // ------------------------------------------------------------------------------ read state

    public void updateMessageStatus(String windowId, int status) {
        updateWindowState(windowId, status);
    }

    /**
     * Gives the unread messages of the conversation the status (2: read) and tells the gateway which were read.
     */
    public void updateWindowState(String windowId, int status) {
        DatabaseManager database = getDatabase();
        if (database == null || TextUtils.isEmpty(windowId)) {
            return;
        }
        ArrayList<MessageListRequest.MessageId> readIds = new ArrayList<>();
        for (MessageBean message : database.getThreadMessages(windowId, Integer.MAX_VALUE, null)) {
            // Only unread messages change, so read ones are neither rewritten nor reported again.
            if (message.isMsgUnread()) {
                message.setMsgStatus(status);
                // The read flag follows the status and is true only for the read state.
                message.setRead(status == Message.STATE_READ);
                database.saveMessage(message);
                readIds.add(new MessageListRequest.MessageId(message.getMsgId()));
            }
        }
        // With no unread messages there is no change notice, no badge refresh and no gateway call.
        if (readIds.isEmpty()) {
            return;
        }
        notifyMessagesChanged();
        ((IrisApp) context.getApplicationContext()).refreshBadge();
        // The gateway hears only about reads; any other status stays local.
        if (status == Message.STATE_READ) {
            MessageListRequest request = new MessageListRequest();
            // The request names the conversation as from and lists every message that changed.
            request.setFrom(windowId);
            request.setMessages(readIds);
            HttpManager.getInstance().markMessagesRead(request);
        }
    }

    /**
     * Marks the messages read here while offline and keeps the read list for the gateway.
     */
    public void saveOfflineReads(MessageListRequest request) {
        DatabaseManager database = getDatabase();
        // A missing database does not stop this method: the read list is still saved, and only the
        // local marking is skipped.
        if (request == null || request.getMessages() == null) {
            return;
        }
        Gson gson = new Gson();
        MessageListRequest pending = null;
        // Earlier offline reads are kept as JSON under MessageReadOffline in the user's
        // preferences.
        String stored = PreferenceUtil.getUserString("MessageReadOffline", null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                pending = gson.fromJson(stored, MessageListRequest.class);
            } catch (Exception e) {
                // If the stored list cannot be read, the error is logged and the list is replaced
                // by one built from this request alone.
                Logger2.errorWithCause(TAG, "Stored offline reads unreadable", e);
            }
        }
        List<MessageListRequest.MessageId> ids = new ArrayList<>();
        // Stored ids come first, then the new ones. The set drops duplicates, so an id read twice
        // is kept once.
        Set<String> known = new HashSet<>();
        if (pending != null && pending.getMessages() != null) {
            for (MessageListRequest.MessageId id : pending.getMessages()) {
                if (known.add(id.getMsgId())) {
                    ids.add(id);
                }
            }
        }
        for (MessageListRequest.MessageId id : request.getMessages()) {
            if (known.add(id.getMsgId())) {
                ids.add(id);
            }
            if (database != null) {
                database.markMessageRead(id.getMsgId());
            }
        }
        MessageListRequest merged = new MessageListRequest();
        // When the stored list and this request name different conversations, the merged list is
        // marked from all. Example: stored from a and request from b gives all, stored a and
        // request a keeps a, and with nothing stored the request's value is used.
        merged.setFrom(pending != null && !TextUtils.equals(pending.getFrom(), request.getFrom()) ? "all" : request.getFrom());
        merged.setMessages(ids);
        PreferenceUtil.putUserString("MessageReadOffline", gson.toJson(merged));
        notifyMessagesChanged();
    }

    public boolean deleteWindow(String windowId) {
        DatabaseManager database = getDatabase();
        if (database == null || TextUtils.isEmpty(windowId)) {
            return false;
        }
        // Observers are told only when deleting the thread reports success.
        boolean deleted = database.deleteThread(windowId);
        if (deleted) {
            notifyMessagesChanged();
        }
        return deleted;
    }
}
