/*
 * Pair of callbacks, notified when something starts and when it stops.
 */
package app.call.session;

public interface LifecycleListener {
  void onStart();
  void onStop();
}
