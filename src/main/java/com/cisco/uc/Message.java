package com.cisco.uc;

import java.util.Date;
import java.util.List;

/**
 * A message (activity) of a conversation; its type is one of {@link MessagesManager.MessageTypes}.
 */
public interface Message {

    String getMessageId();

    String getConversationId();

    int getType();

    String getMessageText();

    Contact getContact();

    Contact getExtraContact();

    String getExtraEventDisplayName();

    Date getSentTime();

    List<Attachment> getAttachments();

    boolean getEncrypted();

    boolean getFailed();

    boolean getFlagged();

    boolean getProvisional();
}
