/*
 * Holds call recording state and the recording mode for the whole process, created lazily by
 * getInstance. Start, stop, pause and resume requests go straight to the call controller. The
 * outcome comes back through the onRecording callbacks, which update the active and paused flags
 * and then notify the one registered state listener. The mode is kept as one of five name strings,
 * set either by number or by name, and isRecordingAllowed combines it with the controller's
 * configuration.
 */
package app.call.session;

import app.config.parser.ServiceSettings2;
import app.log.Logger2;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

public class CallRecordingManager {
  private static CallRecordingManager instance;
  private static final String TAG = Logger2.ccTagFor(CallRecordingManager.class);

  private boolean active;
  private RecordingStateListener listener;
  private boolean paused;
  /**
   * Defaults to never, so recording is disallowed until a mode is set.
   */
  private String mode = "never";

  private CallRecordingManager() {
    listener = null;
    active = false;
    paused = false;
    Logger2.print(TAG, "CallRecordingManager()#");
  }

  public static CallRecordingManager getInstance() {
    if (instance == null) {
      instance = new CallRecordingManager();
    }
    return instance;
  }

  public String getMode() {
    return mode;
  }

  public void reset() {
    active = false;
    paused = false;
  }

  /**
   * Allowed only when the controller has a configuration, that configuration enables call
   * recording, and the mode is anything other than never.
   */
  public boolean isRecordingAllowed() {
    ServiceSettings2 config = CallController.getInstance().getUCConfiguration();
    return config != null && config.isCallsRecordingEnabled() && !"never".equals(mode);
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isRecordingActive() {
    return active;
  }

  /**
   * Maps 0 to 4 onto the five mode names in order; any other number leaves the current mode
   * unchanged.
   */
  public void setMode(int mode) {
    switch (mode) {
      case 0:
        this.mode = "never";
        return;
      case 1:
        this.mode = "always";
        return;
      case 2:
        this.mode = "always-pause-resume";
        return;
      case 3:
        this.mode = "on-demand";
        return;
      case 4:
        this.mode = "on-demand-user-start";
        return;
    }
  }

  public void onRecordingPause() {
    Logger2.debug(TAG, "[callRecording] onRecordingPause");
    RecordingStateListener listener = this.listener;
    // A pause still counts as an active recording, so isRecordingActive stays true while isPaused
    // is true.
    active = true;
    paused = true;
    if (listener != null) {
      listener.onRecordingStateChanged();
    }
  }

  public void onRecordingStarted() {
    Logger2.debug(TAG, "[callRecording] onRecordingStarted");
    active = true;
    paused = false;
    RecordingStateListener listener = this.listener;
    if (listener != null) {
      listener.onRecordingStateChanged();
    }
  }

  public void onRecordingStopped() {
    Logger2.debug(TAG, "[callRecording] onRecordingStopped");
    // Both flags are cleared before the listener is notified, so it sees an inactive, unpaused
    // recording.
    reset();
    RecordingStateListener listener = this.listener;
    if (listener != null) {
      listener.onRecordingStateChanged();
    }
  }

  /**
   * Only forwards the request; the paused flag changes later, when the controller calls
   * onRecordingPause.
   */
  public void pauseRecording() {
    Logger2.debug(TAG, "[callRecording] pauseRecording");
    CallController.getInstance().pauseCallRecording();
  }

  public void resumeRecording() {
    Logger2.debug(TAG, "[callRecording] resumeRecording");
    CallController.getInstance().resumeCallRecording();
  }

  /**
   * Holds a single listener; a later call replaces it, and null stops notifications.
   */
  public void setStateListener(RecordingStateListener listener) {
    this.listener = listener;
  }

  public void setModeByName(String mode) {
    // Matching ignores case; null or empty means never, and an unknown name leaves the mode
    // unchanged.
    if (TextUtils.isEmpty(mode) || mode.equalsIgnoreCase("never")) {
      this.mode = "never";
    } else if (mode.equalsIgnoreCase("always")) {
      this.mode = "always";
    } else if (mode.equalsIgnoreCase("always-pause-resume")) {
      this.mode = "always-pause-resume";
    } else if (mode.equalsIgnoreCase("on-demand")) {
      this.mode = "on-demand";
    } else if (mode.equalsIgnoreCase("on-demand-user-start")) {
      this.mode = "on-demand-user-start";
    }
  }

  public void startRecording() {
    Logger2.debug(TAG, "[callRecording] startRecording");
    CallController.getInstance().startCallRecording();
  }

  public void stopRecording() {
    Logger2.debug(TAG, "[callRecording] stopRecording");
    CallController.getInstance().stopCallRecording();
  }
}
