/*
 * Contract for the messaging screen: loading indicators, avatar loading, caching and binding,
 * unread counts, contact lookup, search results, display names, refresh and a re-authentication
 * hook.
 */
package app.call.session;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cisco.uc.SearchResult;

public interface MessagingView {
  void showLoading();
  void hideLoading();
  Bitmap loadAvatar(String mAddress);
  Bitmap getConversationAvatar(String conversationId);
  void clearMessages();
  void cacheAvatar(String photoPath, Bitmap photo);
  String getCurrentUser();
  boolean isActive();
  boolean isVisible();
  /**
   * Binds a photo or placeholder text to the image view for one address.
   */
  void bindAvatar(ImageView img, String photoPath, Bitmap photo, String mAddress, String placeholderText,
      boolean isGroup);
  void setUnreadCount(int count);
  CallFeatureFlags findContact(String name, String photoId);
  void showSearchResults(String basic, SearchResult[] epics);
  String resolveDisplayName(String smsAddress, String defaultName);
  void refresh();
  void onReAuthRequired();
}
