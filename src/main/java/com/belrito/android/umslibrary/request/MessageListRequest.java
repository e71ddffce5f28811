package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO class used to set the body of requests that carry a list of read
 * message IDs
 * 
 * 
 */

public class MessageListRequest {

    @SerializedName("from")
    private String from;

    /**
     * The list is sent under "readMessages", and each MessageId becomes {"msgid": ...}.
     * setMessages keeps the caller's list reference, so later edits to that list show in the body.
     */
    @SerializedName("readMessages")
    private List<MessageId> messages;

    public String getFrom() {
        return from;
    }

    public List<MessageId> getMessages() {
        return messages;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public void setMessages(final List<MessageId> messages) {
        this.messages = messages;
    }

    /**
     * Inner class that represents a message ID
     */
    public static class MessageId {

        @SerializedName("msgid")
        private String msgId;

        public MessageId(final String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(final String msgId) {
            this.msgId = msgId;
        }
    }

}
