package com.belrito.stubs.scf;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the natives of MessagesManagerImpl (Spark client library): the messages of the conversations in the
 * Webex cloud stand-in. Posting adds a provisional message, which the cloud then accepts under its own id; the UI
 * reads a frozen copy of each message list, and freezeAndDifference/freezeAndUpdate/freezeAndUpdateId move that copy
 * to the live list and tell what arrived or changed, as the library does. Attachments are kept with their bytes
 * and can be downloaded to a file.
 */
@Implements(className = "com.cisco.uc.impl.MessagesManagerImpl")
public class ShadowMessagesManagerImpl {

    private static final int MESSAGE_TYPE_TOMBSTONE = 15;
    private static final int ATTACHMENT_IMAGE = 1;
    private static final int ATTACHMENT_GIPHY = 5;
    private static final int FETCH_SUCCESS = 0;
    private static final int FETCH_INVALID_STATE = 101;
    private static final int DOWNLOAD_NOT_FOUND = 404;

    WebexSession session;

    @Implementation
    protected void setDelegateNative(
            @ClassName("com.cisco.uc.impl.MessagesManagerImpl$MessagesManagerDelegateImpl") Object delegate) {
        session.messagesDelegate = delegate;
    }

    // The frozen copy of a message list: entries of (message id, version)

    private List<String[]> live(WebexCloud.Conversation conversation) {
        List<String[]> list = new ArrayList<>();
        for (WebexCloud.Message message : conversation.messages) {
            list.add(new String[] {message.localId != null ? message.localId : message.id, String.valueOf(message.version)});
        }
        return list;
    }

    private List<String[]> frozen(WebexCloud.Conversation conversation) {
        synchronized (session) {
            List<String[]> list = session.frozen.get(conversation.id);
            if (list == null) {
                list = live(conversation);
                session.frozen.put(conversation.id, list);
            }
            return list;
        }
    }

    private static int indexOf(List<String[]> list, String messageId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    protected int[][] freezeAndDifference(String conversationId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            if (conversation == null) {
                return null;
            }
            List<String[]> now = live(conversation);
            List<String[]> before;
            synchronized (session) {
                before = session.frozen.put(conversationId, now);
            }
            if (before == null) {
                return null;
            }
            List<Integer> arrived = new ArrayList<>();
            List<Integer> updated = new ArrayList<>();
            int kept = 0;
            for (int i = 0; i < now.size(); i++) {
                int old = indexOf(before, now.get(i)[0]);
                if (old < 0) {
                    arrived.add(i);
                } else {
                    if (old != kept++) {
                        return null;
                    }
                    if (!before.get(old)[1].equals(now.get(i)[1])) {
                        updated.add(i);
                    }
                }
            }
            if (kept != before.size()) {
                return null;    // messages went away: everything is invalid
            }
            return new int[][] {toArray(arrived), toArray(updated)};
        }
    }

    private static int[] toArray(List<Integer> list) {
        if (list.isEmpty()) {
            return null;
        }
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    @Implementation
    protected boolean freezeAndUpdate(String conversationId, String[] changedMessagesIds) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            if (conversation == null) {
                return false;
            }
            List<String[]> now = live(conversation);
            List<String[]> before = frozen(conversation);
            if (now.size() != before.size()) {
                return false;
            }
            for (int i = 0; i < now.size(); i++) {
                if (!now.get(i)[0].equals(before.get(i)[0])) {
                    return false;
                }
            }
            synchronized (session) {
                session.frozen.put(conversationId, now);
            }
            return true;
        }
    }

    @Implementation
    protected boolean freezeAndUpdateId(String conversationId, String messageId, String oldMessageId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            WebexCloud.Message message = conversation != null ? conversation.message(messageId) : null;
            if (message == null) {
                return false;
            }
            if (oldMessageId.equals(message.localId)) {
                message.localId = null;
            }
            List<String[]> list = frozen(conversation);
            int index = indexOf(list, oldMessageId);
            if (index < 0) {
                return false;
            }
            list.set(index, new String[] {messageId, String.valueOf(message.version)});
            return true;
        }
    }

    @Implementation
    protected int getMessagePosition(String conversationId, String messageId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            return conversation != null ? indexOf(frozen(conversation), messageId) : -1;
        }
    }

    @Implementation
    protected int getMessagesCount(String conversationId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            return conversation != null ? frozen(conversation).size() : 0;
        }
    }

    @Implementation
    protected Message getMessageAtNative1(String conversationId, int index) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            if (conversation == null) {
                return null;
            }
            List<String[]> list = frozen(conversation);
            WebexCloud.Message message = index >= 0 && index < list.size() ? conversation.message(list.get(index)[0]) : null;
            return message != null ? session.message(message) : null;
        }
    }

    @Implementation
    protected Message getLastMessage(String conversationId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            if (conversation == null || conversation.messages.isEmpty()) {
                return null;
            }
            return session.message(conversation.messages.get(conversation.messages.size() - 1));
        }
    }

    @Implementation
    protected Message getRealTimeMessage(String conversationId, String messageId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            WebexCloud.Message message = conversation != null ? conversation.message(messageId) : null;
            return message != null ? session.message(message) : null;
        }
    }

    @Implementation
    protected int fetchMoreOldMessages(String conversationId) {
        // every message of the stand-in is already local: there is nothing older to fetch
        return session.ownConversation(conversationId) != null ? FETCH_SUCCESS : FETCH_INVALID_STATE;
    }

    @Implementation
    protected void postMessageToConversation(String conversationId, String text, SendFile[] sendFiles,
                                             MessagesManager.SendMessageComplete sendMsgComplete) {
        session.post(() -> {
            WebexCloud.Message message;
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                if (conversation == null) {
                    sendMsgComplete.onFailed(MessagesManager.SendMessageComplete.SendMessageFailedUnknownConversation);
                    return;
                }
                message = new WebexCloud.Message("local-" + UUID.randomUUID(), conversationId,
                        WebexCloud.MESSAGE_TYPE_NORMAL, session.selfId(), System.currentTimeMillis());
                message.text = text;
                for (SendFile file : sendFiles != null ? sendFiles : new SendFile[0]) {
                    WebexCloud.Attachment attachment = attachment(file);
                    if (attachment == null) {
                        sendMsgComplete.onFailed(MessagesManager.SendMessageComplete.SendMessageFailedNoFileData);
                        return;
                    }
                    message.attachments.add(attachment);
                }
                if ((text == null || text.trim().isEmpty()) && message.attachments.isEmpty()) {
                    sendMsgComplete.onFailed(MessagesManager.SendMessageComplete.SendMessageFailedEmptyMessage);
                    return;
                }
                conversation.messages.add(message);
            }
            String localId = message.id;
            session.messagesArrived(conversationId, localId);
            for (int i = 0; i < message.attachments.size(); i++) {
                WebexSession.call(session.messagesDelegate, "onUploadProgress", String.class, conversationId,
                        String.class, localId, int.class, i, int.class, 100);
            }

            // the cloud accepts the message under its own id
            synchronized (session.cloud) {
                message.localId = localId;
                message.id = UUID.randomUUID().toString();
                message.version++;
                WebexCloud.Conversation conversation = session.cloud.conversations.get(conversationId);
                conversation.lastRead.put(session.selfId(), message.id);
                conversation.lastSeen.put(session.selfId(), System.currentTimeMillis());
            }
            WebexSession.call(session.messagesDelegate, "onMessageIdChanged", String.class, conversationId,
                    String.class, message.id, String.class, localId);
            sendMsgComplete.onSuccess(message.id);
            session.conversationsChanged(conversationId);
        });
    }

    private static WebexCloud.Attachment attachment(SendFile file) {
        WebexCloud.Attachment attachment = new WebexCloud.Attachment();
        attachment.name = file.getFileName();
        int giphySize = ReflectionHelpers.callInstanceMethod(file, "getGiphySize");
        byte[] image = ReflectionHelpers.callInstanceMethod(file, "getByteArray");
        if (giphySize >= 0) {
            attachment.type = ATTACHMENT_GIPHY;
            attachment.url = file.getFileUrl();
            attachment.size = giphySize;
        } else if (image != null) {
            attachment.type = ATTACHMENT_IMAGE;
            attachment.data = image;
            attachment.thumbnail = ReflectionHelpers.callInstanceMethod(file, "getThumbnailByteArray");
            attachment.size = image.length;
        } else {
            File local = new File(file.getFileName());
            if (!local.isFile()) {
                return null;
            }
            try {
                attachment.data = Files.readAllBytes(local.toPath());
            } catch (Exception e) {
                return null;
            }
            attachment.name = local.getName();
            attachment.size = attachment.data.length;
        }
        return attachment;
    }

    @Implementation
    protected void toggleMessageFlag(String conversationId, String messageId) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            WebexCloud.Message message = conversation != null ? conversation.message(messageId) : null;
            if (message == null) {
                return;
            }
            if (!message.flaggedBy.remove(session.selfId())) {
                message.flaggedBy.add(session.selfId());
            }
            message.version++;
        }
        session.post(() -> session.messagesChanged(conversationId, messageId));
    }

    @Implementation
    protected void deleteMessage(String messageId) {
        String conversationId = null;
        synchronized (session.cloud) {
            for (WebexCloud.Conversation conversation : session.ownConversations()) {
                WebexCloud.Message message = conversation.message(messageId);
                if (message != null && message.senderId.equals(session.selfId()) && !message.deleted) {
                    message.deleted = true;
                    message.version++;
                    conversationId = conversation.id;
                }
            }
        }
        if (conversationId != null) {
            String changed = conversationId;
            session.post(() -> {
                session.messagesChanged(changed, messageId);
                session.conversationsChanged(changed);
            });
        }
    }

    @Implementation
    protected void downloadAttachment(String conversationId, String messageId, int attachmentIndex, String fileName) {
        session.post(() -> {
            WebexCloud.Attachment attachment = null;
            synchronized (session.cloud) {
                WebexCloud.Conversation conversation = session.ownConversation(conversationId);
                WebexCloud.Message message = conversation != null ? conversation.message(messageId) : null;
                if (message != null && attachmentIndex >= 0 && attachmentIndex < message.attachments.size()) {
                    attachment = message.attachments.get(attachmentIndex);
                }
            }
            if (attachment == null || attachment.data == null) {
                WebexSession.call(session.messagesDelegate, "onDownloadFailed", String.class, conversationId,
                        String.class, messageId, int.class, attachmentIndex, int.class, DOWNLOAD_NOT_FOUND);
                return;
            }
            File target = new File(fileName);
            if (target.isDirectory() || fileName.endsWith(File.separator)) {
                target = new File(target, attachment.name);
            }
            try {
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(attachment.data);
                }
            } catch (Exception e) {
                WebexSession.call(session.messagesDelegate, "onDownloadFailed", String.class, conversationId,
                        String.class, messageId, int.class, attachmentIndex, int.class, 500);
                return;
            }
            WebexSession.call(session.messagesDelegate, "onDownloadProgress", String.class, conversationId,
                    String.class, messageId, int.class, attachmentIndex, int.class, 100);
            WebexSession.call(session.messagesDelegate, "onDownloadComplete", String.class, conversationId,
                    String.class, messageId, int.class, attachmentIndex, String.class, target.getAbsolutePath());
        });
    }

    static int messageType(WebexCloud.Message message) {
        return message.deleted ? MESSAGE_TYPE_TOMBSTONE : message.type;
    }
}
