package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

/**
 * Body of the request that sends a chat message.
 */
public class SendMessageRequest {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(final Message message) {
        this.message = message;
    }
}
