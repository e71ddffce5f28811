/*
 * Routes call audio between earpiece, speakerphone and Bluetooth, and holds audio focus, a
 * wired-headset receiver and Bluetooth receivers while calls exist. prepareForCall sets up
 * Bluetooth when hardware is present, then requests focus and registers the headset receiver.
 * release tears these down, but only once SipCallManager reports no calls. Route changes run on
 * new threads because they may block waiting for the Bluetooth service. Each route change ends in
 * switchSpeakerphone, which tells every SpeakerphoneListener the result. Listeners sit in
 * copy-on-write sets, so adding one twice keeps one copy.
 */
package com.belrito.android.common.calls.controller;

import app.bluetooth.BluetoothDeviceManager;
import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothStateReceiver;
import app.log.Logger2;
import app.util.SipUtils;

import com.belrito.android.common.sip.SipCallManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Routes call audio between handset, speaker, wired headset and Bluetooth.
 */
class AudioController implements IAudioController {
    private static final String TAG = Logger2.ccTagFor(AudioController.class);

    /**
     * Registered as the media-button receiver in initBluetooth and unregistered in resetBluetooth.
     */
    private ComponentName remoteControlResponder;
    private AudioManager audioManager;
    /**
     * Each prepareForCall creates and registers a fresh instance; only the latest is kept here for
     * unregistering.
     */
    private WiredHeadsetBroadcastReceiver receiver;
    private SipCallManager sipCallManager;
    private Context context;
    /**
     * Null when there is no Bluetooth hardware or after resetBluetooth; callers check it before
     * use.
     */
    private BluetoothDeviceManager bluetoothManager;
    private BluetoothStateReceiver bluetoothReceiver;
    private Set<SpeakerphoneListener> speakerphoneListenerSet = new CopyOnWriteArraySet<IAudioController.SpeakerphoneListener>();

  public AudioController(Context context, SipCallManager sipCallManager,
      AudioManager audioManager, SpeakerphoneListener sl) {
    this.context = context;
    this.sipCallManager = sipCallManager;
    this.audioManager = audioManager;
    speakerphoneListenerSet.add(sl);
  }

  /**
   * Only logs focus changes; it is used by the pre-API-26 request and abandon calls.
   */
  private AudioManager.OnAudioFocusChangeListener audoiFocuslistator = new AudioManager.OnAudioFocusChangeListener() {

    @Override
    public void onAudioFocusChange(int focusChange) {
      Logger2.debug(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
    }
  };

  /**
   * Abandon the focus of audio.
   */
  private void abandonAudioFocus() {
    if (null != audioManager) {
      int abandonResult = 1;
      // API 26 and above use an AudioFocusRequest with voice-communication attributes; older
      // versions use the listener-based call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        AudioFocusRequest request = new AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(aa)
            .build();
        abandonResult = audioManager.abandonAudioFocusRequest(request);
      } else {
        abandonResult = audioManager.abandonAudioFocus(audoiFocuslistator);
      }
      Logger2.debug(TAG, "[audioFocus] abandonAudioFocus result from request: " + abandonResult);
    }
  }

  /**
   * Register receiver.
   */
  private void registerHeadsetPlugReceiver() {
    receiver = new WiredHeadsetBroadcastReceiver();
    context.registerReceiver(receiver, new IntentFilter(
        AudioManager.ACTION_HEADSET_PLUG));
  }

  private void requestAudioFocus() {
    int requestResult;
    // Same version split as abandonAudioFocus, asking for transient focus on the voice-call
    // stream.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      AudioAttributes aa = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      AudioFocusRequest request =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
              .setAudioAttributes(aa).build();
      requestResult = this.audioManager.requestAudioFocus(request);
    } else {
      requestResult = this.audioManager.requestAudioFocus(audoiFocuslistator,
          AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
    // The result is only logged; call setup goes on whether or not focus was granted.
    Logger2.debug(TAG, "[audioFocus] requestAudioFocus result from request: " + requestResult);
  }

  private void resetAudioManager() {
    if (audioManager != null) {
      // Turns the speaker off and notifies every listener with false.
      switchSpeakerphone(false);
    }
  }

  private void resetBluetooth() {
    if (bluetoothManager == null) {
      return;
    }
    // The field is cleared first, so the availability checks report false from here on.
    bluetoothManager.release();
    bluetoothManager = null;
    try {
      Logger2.debug(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
      audioManager.setMode(AudioManager.MODE_NORMAL);
      Logger2.debug(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
      audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
    } catch (Exception e) {
      Logger2.errorWithCause(TAG, "BT", e);
    }
    // A separate try, so the receiver is still unregistered when the audio manager calls above
    // throw.
    try {
      context.unregisterReceiver(bluetoothReceiver);
    } catch (Exception e) {
      Logger2.errorWithCause(TAG, "BT", e);
    }
  }

  /**
   * Does nothing without Bluetooth, so on devices with no Bluetooth hardware the listener given to
   * prepareForCall is dropped.
   */
  private void setBluetoothListener(BluetoothEventListener bluetoothListener) {
    if (bluetoothManager != null) {
      bluetoothManager.addListener(bluetoothListener);
    }
  }

  private void setSpeakerOn(boolean b) {
    audioManager.setSpeakerphoneOn(b);
  }

  /**
   * Unregister receiver.
   */
  private void unregisterHeadsetPlugReceiver() {
    // Exceptions are ignored, for example when release runs twice; the field is not cleared, so a
    // later release tries again.
    if (null != receiver) {
      try {
        context.unregisterReceiver(receiver);
      } catch (Exception e) {
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void audioThroughBluetooth() {
      Logger2.debug(TAG, "[bluetoothDevice] audioThroughBluetooth ");
      // Returns at once; the route is applied later on the new thread, which may block waiting for
      // the service connection.
      new RouteAudioToBTThread().start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void audioThroughHandset() {
      Logger2.debug(TAG, "[bluetoothDevice] audioThroughHandset ");
      // Passing false may still end in speaker on; see RouteAudioToDeviceThread.
      new RouteAudioToDeviceThread(false).start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void audioThroughSpeaker() {
      Logger2.debug(TAG, "[bluetoothDevice] audioThroughSpeaker ");
      new RouteAudioToDeviceThread(true).start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getSpeakerOn() {
    return audioManager.isSpeakerphoneOn();
  }

  public void initBluetooth() {
    CallController callController = CallController.getInstance();
    // The null check means Bluetooth is set up at most once until resetBluetooth clears it, even
    // across repeated prepareForCall calls.
    if (bluetoothManager == null && callController.hasBluetoothHardware()) {
      bluetoothManager = new BluetoothDeviceManager(context, audioManager);
      bluetoothReceiver = new BluetoothStateReceiver(bluetoothManager);
      IntentFilter intentFilter = BluetoothStateReceiver.getIntentFilter();
      context.registerReceiver(bluetoothReceiver, intentFilter);
      remoteControlResponder =
          new ComponentName(callController.getContext().getPackageName(),
              BluetoothStateReceiver.class.getName());
      audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAudioThroughBluetooth() {
    return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBluetoothDeviceAvailable() {
    return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
  }

  public boolean isHandsetDisabledModel() {
    // For a fixed model string or an ARC device, a handset route is turned into a speaker route.
    return android.os.Build.MODEL.equals("Lenovo TB3-X70L") || SipUtils.isArcDevice(context);
  }

  public boolean isWaitingForAudioRouteChange() {
    return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
  }

  public void notifyBluetoothRingtoneStarted() {
    if (bluetoothManager != null) {
      bluetoothManager.notifyRingtoneStarted();
    }
  }

  public void notifyBluetoothRingtoneStopped() {
    if (bluetoothManager != null) {
      bluetoothManager.notifyRingtoneStopped();
    }
  }

  public void onMobileCallEnded() {
    // Re-applies the current speaker state: AudioManager is left alone, but listeners are told the
    // current value.
    switchSpeakerphone(audioManager.isSpeakerphoneOn());
    if (bluetoothManager != null) {
      // The Bluetooth notice is sent about one second later. The field is checked again after the
      // sleep because release may have cleared it meanwhile.
      new Thread() {
        @Override
        public void run() {
          try {
            sleep(1000);
          } catch (InterruptedException e) {}
          if (bluetoothManager != null) {
            bluetoothManager.onMobileCallEnded();
          }
        }
      }.start();
    }
  }

  /**
   * initBluetooth must come before setBluetoothListener, or the listener would be dropped because
   * the manager is still null.
   */
  public void prepareForCall(BluetoothEventListener bluetoothEventsListener) {
    initBluetooth();
    setBluetoothListener(bluetoothEventsListener);
    requestAudioFocus();
    registerHeadsetPlugReceiver();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareForCall(SpeakerphoneListener sl, BluetoothEventListener bluetoothEventsListener) {
    this.speakerphoneListenerSet.add(sl);
    prepareForCall(bluetoothEventsListener);
  }

  /**
   * Releases audio resources unless calls are still active.
   */
  public void release() {
    // While any SIP call remains, shared resources stay in place; only the per-caller removals in
    // the two-argument release take effect.
    if (sipCallManager.hasCalls()) {
      return;
    }
    resetBluetooth();
    abandonAudioFocus();
    resetAudioManager();
    unregisterHeadsetPlugReceiver();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void release(SpeakerphoneListener speakerphoneListener, BluetoothEventListener bluetoothEventsListener) {
    // Listener removal happens even when release() then returns early because calls remain.
    this.speakerphoneListenerSet.remove(speakerphoneListener);
    if (bluetoothManager != null) {
      bluetoothManager.removeListener(bluetoothEventsListener);
    }
    release();
  }

  /**
   * Switches the speakerphone and notifies all speakerphone listeners.
   */
  public void switchSpeakerphone(boolean speakerOn) {
      // AudioManager is touched only on a change, but listeners are always notified. For example,
      // with the speaker already on, switchSpeakerphone(true) makes no AudioManager call yet still
      // sends true to each listener.
      if (speakerOn != getSpeakerOn()) {
        Logger2.debug(TAG, "[bluetoothDevice] switchSpeakerphone " + speakerOn);
        setSpeakerOn(speakerOn);
      }
      for (SpeakerphoneListener sl : speakerphoneListenerSet) {
          sl.onSpeakerPhoneSwitched(speakerOn);
      }
  }

  public void tuneAudioForVideoCall() {
    if (bluetoothManager != null) {
      // Blocks until the Bluetooth service connects, so the availability checks below see the
      // connected state.
      bluetoothManager.waitForServiceConnection();
    }
    // Falls back to wired or speaker when no Bluetooth device is available, or when one is
    // available but its audio is neither routed nor pending. For example, a paired device with
    // idle audio and no headset leads to the speaker.
    if (!isBluetoothDeviceAvailable() || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
      Logger2.debug(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
      // With a wired headset the handset route turns the speaker off, so audio reaches the
      // headset.
      if (audioManager.isWiredHeadsetOn()) {
        audioThroughHandset();
      } else {
        audioThroughSpeaker();
      }
    }
  }

  /**
   * Broadcast for headset on/off event.
   */
  public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Logger2.debug(TAG, "[bluetoothDevice] wiredheadset broadcast");
      String action = intent.getAction();
      if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
        // 1 or 2 counts as plugged; any other value, including a missing extra read as 0, counts
        // as unplugged.
        int state = intent.getExtras().getInt("state");
        if (1 == state || 2 == state) {
          Logger2.verbose(
              TAG,
              "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
          for (SpeakerphoneListener sl : speakerphoneListenerSet) {
            sl.onHeadSetStateChange(true);
          }
        } else {
          Logger2.verbose(
              TAG,
              "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
          for (SpeakerphoneListener sl : speakerphoneListenerSet) {
            sl.onHeadSetStateChange(false);
          }
        }
      }
    }

  }

  private class RouteAudioToBTThread extends Thread {
      @Override
      public void run() {
        if (null != bluetoothManager) {
          // The null check repeats before each step because release on another thread may clear
          // the field between them.
          bluetoothManager.onMobileCallStarted();
        }
        if (null != bluetoothManager) {
          bluetoothManager.waitForServiceConnection();
        }
        // The speaker is turned off so it does not override the Bluetooth route.
        switchSpeakerphone(false);
      }
  }

  private class RouteAudioToDeviceThread extends Thread {
      private boolean switchSpeakerOn;

      public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
        // Decided once at construction: on a handset-disabled model a handset request becomes
        // true, meaning speaker.
        this.switchSpeakerOn = switchSpeakerOn || isHandsetDisabledModel();
      }

      @Override
      public void run() {
        if (null != bluetoothManager) {
          bluetoothManager.onMobileCallStopped();
        }
        if (null != bluetoothManager) {
          bluetoothManager.waitForServiceConnection();
        }
        // Runs after any Bluetooth wait, so listeners hear of the speaker change only once
        // Bluetooth has been told that the mobile call stopped.
        switchSpeakerphone(switchSpeakerOn);
      }
  }
}
