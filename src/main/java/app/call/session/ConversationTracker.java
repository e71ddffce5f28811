/*
 * Tracks one conversation's latest message and read state, and decides whether that message counts
 * as new for notifications.
 */
package app.call.session;

import android.content.Context;

import com.cisco.uc.Conversation;
import com.cisco.uc.Message;

public class ConversationTracker {
  private Conversation conversation;
  private Message lastMessage;
  private String lastReadMessageId;
  private boolean read;

  public ConversationTracker() {
    lastReadMessageId = null;
  }

  public Conversation getConversation() {
    return conversation;
  }

  public Message getLastMessage() {
    return lastMessage;
  }

  /**
   * New means unread, with a last message whose id differs from the last read id and whose sent
   * time is later than the last message time stored in NotificationPrefs.
   */
  public boolean isNewMessage(Context context) {
    return isUnread()
        && lastMessage != null
        && !lastMessage.getMessageId().equals(lastReadMessageId)
        && lastMessage.getSentTime().getTime() > NotificationPrefs.getLastMessageTime(context);
  }

  public boolean isUnread() {
    return !read;
  }

  public void markAsRead() {
    // Requires a last message to be set, because its id is read directly.
    lastReadMessageId = lastMessage.getMessageId();
  }

  public void setConversation(Conversation conversation) {
    this.conversation = conversation;
  }

  public void setLastMessage(Message lastMessage) {
    this.lastMessage = lastMessage;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  void updateLastMessage(Message lastMessage) {
    // If the previous last message was the one marked read and the read flag is set, the new
    // message takes over that read mark before it replaces the old one.
    if (this.lastMessage != null
        && lastMessage != null
        && this.lastMessage.getMessageId().equals(lastReadMessageId)
        && read)
    {
      lastReadMessageId = lastMessage.getMessageId();
    }
    setLastMessage(lastMessage);
  }
}
