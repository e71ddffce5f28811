/*
 * Wraps a conversation-creation callback. On success it registers the conversation in the
 * ChatManager's chatBeans map, then either sends an initial message on a new thread or notifies
 * the wrapped delegate and the manager at once. Errors are passed straight to the delegate.
 */
package app.call.session;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

class ConversationCreateHandler implements ConversationManager.ConversationCreate {
    final ChatManager manager;
    final String initialMessage;
    final ConversationManager.ConversationCreate delegate;

    ConversationCreateHandler(ChatManager manager, final String initialMessage, ConversationManager.ConversationCreate delegate) {
        this.manager = manager;
        this.initialMessage = initialMessage;
        this.delegate = delegate;
    }

    @Override
    public void onError(int i) {
        delegate.onError(i);
    }

    @Override
    public void onSuccess(Conversation conversation) {
        ConversationTracker conversationTracker;
        // Locking chatBeans makes the lookup and insert one step, so an existing tracker for this
        // conversation id is reused and given the new Conversation instead of being replaced.
        synchronized (manager.chatBeans) {
            conversationTracker = manager.chatBeans.get(conversation.getConversationId());
            if (conversationTracker == null) {
                conversationTracker = new ConversationTracker();
            }
            conversationTracker.setConversation(conversation);
            manager.chatBeans.put(conversation.getConversationId(), conversationTracker);
        }
        // With an initial message, the delegate is handed to sendInitialMessage on another thread
        // instead of being called here.
        if (null != initialMessage) {
            ConversationCreateThread conversationCreateThread = new ConversationCreateThread(this, conversation);
            conversationCreateThread.start();
        } else {
            delegate.onSuccess(conversation);
            manager.notifyChanged();
        }
    }

}
