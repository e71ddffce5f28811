/*
 * Contract for the conversation screen: starting calls, setting toolbar titles and menu check
 * states, reporting the selected tab and showing messages.
 */
package app.call.session;

import androidx.appcompat.widget.Toolbar;

public interface ConversationView {
  void startCall(String callee, String mediaType, String calleeName, boolean isPromptDTMFVisible);

  void setTitle(String subject);
  void setSubtitle(String subject);
  int getSelectedTab();
  void setItemChecked(String mediaType, boolean visible);
  Toolbar getToolbar();
  void showMessage(int what, String tag, String data);
}
