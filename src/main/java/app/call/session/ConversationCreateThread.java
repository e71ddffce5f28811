/*
 * Runs ChatManager.sendInitialMessage for one new conversation off the calling thread, passing the
 * handler's initial message and delegate.
 */
package app.call.session;

import com.cisco.uc.Conversation;

class ConversationCreateThread extends Thread {
    final ConversationCreateHandler handler;
    final Conversation conversation;

    ConversationCreateThread(ConversationCreateHandler handler, Conversation conversation) {
        this.handler = handler;
        this.conversation = conversation;
    }

    @Override
    public void run() {
        handler.manager.sendInitialMessage(conversation, handler.initialMessage, handler.delegate);
    }
}
