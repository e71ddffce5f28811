/*
 * Callbacks for a conversation screen: notices that messages or the conversation changed, plus its
 * id.
 */
package app.call.session;

public interface ConversationCallbacks {
  void onMessagesUpdated();
  void onConversationChanged();
  String getConversationId();
}
