/*
 * Callback with a single method that runs some action when invoked.
 */
package app.call.session;

public interface ActionListener {
  void onAction();
}
