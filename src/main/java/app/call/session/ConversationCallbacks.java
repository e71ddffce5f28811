package app.call.session;

public interface ConversationCallbacks {
  void onConversationOpened();
  void onConversationClosed();
  String getConversationId();
}
