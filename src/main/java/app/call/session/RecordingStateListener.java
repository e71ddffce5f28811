/*
 * Notified by CallRecordingManager whenever recording starts, pauses or stops.
 */
package app.call.session;

public interface RecordingStateListener {
  void onRecordingStateChanged();
}
