/*
 * Single callback invoked to ask the receiver to refresh.
 */
package app.call.session;

public interface RefreshCallback {
  void onRefresh();
}
