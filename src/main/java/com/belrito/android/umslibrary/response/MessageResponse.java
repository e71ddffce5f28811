/*
 * Adds a list of Message objects to UMSResponse. The setter stores the given list reference
 * without copying it.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.List;

public class MessageResponse extends UMSResponse {

	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messageBeans) {
		this.messages = messageBeans;
	}
}
