package com.belrito.android.common.calls;

import app.log.Logger2;
import app.ui.res.ToneResources;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Used for play some special tones.
 *
 */
public class CallTonePlayer {
  private static final String TAG = CallTonePlayer.class.getSimpleName();

  /**
   * Busy tone.
   */
  public static final int BUSY = 0;
  /**
   * Outgoing tone.
   */
  public static final int OUTGOING = 2;
  /**
   * Waiting tone.
   */
  public static final int WAITING = 3;
  /**
   * Handover tone.
   */
  public static final int HANDOVER = 4;
  /**
   * No tone.
   */
  public static final int NO_TONE = -1;

  /**
   * Media player to play music.
   */
  private MediaPlayer mediaPlayer = null;

  /**
   * The current music handled by media player.
   */
  private int toneType = NO_TONE;

  /**
   * Application context, used to open tone resources.
   */
  private Context context;

  /**
   * Constructor of tone manager.
   *
   * @param ctx Context instance used for opening tone resources.
   */
  public CallTonePlayer(Context ctx) {
    context = ctx;
  }

  /**
   * Returns the user's default ringtone URI as text, falling back to the system default URI.
   * Returns null when neither can be read or its text is empty; lookup exceptions are swallowed.
   */
  public static String getPhoneRingToneStr(final Context context) {
    Uri path = null;
    try {
      path = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    } catch (Exception notUsed) {
      path = null;
    }
    if (path == null) {
      try {
        path = Settings.System.DEFAULT_RINGTONE_URI;
      } catch (Exception notUsed) {
        path = null;
      }
      if (path == null) {
        return null;
      }
    }
    String uriPathToString = path.toString();
    if (TextUtils.isEmpty(uriPathToString)) {
      uriPathToString = null;
    }
    return uriPathToString;
  }

  /**
   * Returns a looping player that is not yet prepared; the caller must prepare, start and release
   * it. The bundled default ringtone is used when there is no ringtone path, on ARC devices, or
   * when the ringtone cannot be set as source.
   */
  public static MediaPlayer getRingToneTypePhone(final Context context) {
    final String path = getPhoneRingToneStr(context);
    final MediaPlayer mediaPlayer = new MediaPlayer();
    final boolean arcDevice = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    if (!TextUtils.isEmpty(path) && arcDevice == false) {
      Uri insertedUri = null;
      insertedUri = Uri.parse(path);
      try {
        mediaPlayer.setDataSource(context, insertedUri);
        mediaPlayer.setLooping(true);
        return mediaPlayer;
      } catch (Exception e) {
        Logger2.debug(TAG, "no ringtone");
      }
    }
    // Runtime exceptions propagate. Other failures are only logged, and the player is then
    // returned without a data source.
    try (AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(ToneResources.DEFAULT_RINGTONE);) {
      mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      mediaPlayer.setLooping(true);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      Logger2.errorWithCause(TAG, "Exception in setDataSourceFromResource", e);
    }
    return mediaPlayer;
  }

  /**
   * Playing tone according to type.
   *
   * @param loop True if repeat, else play once.
   */
  private void playTone(final int type, final boolean loop) {
    // Stops whatever tone is current before this method replaces the player reference.
    stopTone(NO_TONE);
    toneType = type;
    Logger2.debug(TAG, "playTone " + type + " " + this);

    mediaPlayer = new MediaPlayer();
    try {
      // The stream type must be set before prepare() for it to take effect.
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

      // An unknown type sets no source, so prepare() throws and the catch below only logs it.
      setDataSource(type);

      mediaPlayer.setLooping(loop);
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (Exception e) {
      Logger2.errorWithCause(Logger2.ccTagFor(this.getClass()), "", e);
    }
  }

  /**
   * Set data source for media player.
   *
   * @param type Tone type.
   */
  private void setDataSource(final int type) throws IOException {
    switch (type) {
    case BUSY:
      setDataSourceFromResource(mediaPlayer, ToneResources.BUSY_TONE);
      break;
    case OUTGOING:
      setDataSourceFromResource(mediaPlayer, ToneResources.OUTGOING_TONE);
      break;
    case WAITING:
      setDataSourceFromResource(mediaPlayer, ToneResources.WAITING_TONE);
      break;
    case HANDOVER:
      setDataSourceFromResource(mediaPlayer, ToneResources.HANDOVER_TONE);
    }
  }

  /**
   * Set data source for media player.
   *
   * @param resId Raw resource id of the tone.
   */
  private void setDataSourceFromResource(MediaPlayer mp, int resId) throws IOException {
    // Closing the descriptor after setDataSource is fine because the player has already taken the
    // source. IO and runtime errors propagate to playTone.
    try (AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(resId);) {
      mp.setDataSource(fileDescriptor.getFileDescriptor(),
          fileDescriptor.getStartOffset(), fileDescriptor.getLength());
    } catch (RuntimeException | IOException e) {
      throw e;
    } catch (Exception e) {
      Logger2.errorWithCause(TAG, "Exception in setDataSourceFromResource", e);
    }
  }

  /**
   * Play busy tone.
   */
  public void playBusyTone() {
    playTone(BUSY, false);
  }

  /**
   * Play handover tone.
   */
  public void playHandoverTone() {
    playTone(HANDOVER, true);
  }

  /**
   * Play out going tone.
   */
  public void playOutgoingTone() {
    playTone(OUTGOING, true);
  }

  /**
   * Play waiting tone.
   */
  public void playWaitingTone() {
    playTone(WAITING, true);
  }

  /**
   * Stop playing specified tone.
   *
   * @param toneTypeStop Specified tone, or NO_TONE for any tone.
   */
  public void stopTone(int toneTypeStop) {
    Logger2.debug(TAG, "stopTone " + toneTypeStop + " " + this);

    // A specific type stops only when it is the current tone; NO_TONE stops any tone.
    if (toneType != toneTypeStop && NO_TONE != toneTypeStop) {
      return;
    }

    if (mediaPlayer != null) {
      try {
        // Only a player that is both playing and looping is stopped and released. Otherwise the
        // reference is kept.
        if (mediaPlayer.isPlaying() && mediaPlayer.isLooping()) {
          mediaPlayer.stop();
          mediaPlayer.reset();
          mediaPlayer.release();
          mediaPlayer = null;
        }
      } catch (Exception e) {
        Logger2.errorWithCause(TAG, "Exception in stopTone", e);
      }
    }
  }
}
