/*
 * Plays one voicemail recording at a time through a single static MediaPlayer and reports state to
 * one MediaStatusListener per play request. play tears down any current player under the class
 * lock, then starts a thread that builds and prepares a new one under the same lock, so player
 * setups run one after another. The URL prefix picks the source: an app resource, an HTTP stream
 * prepared asynchronously, or a local file with a decode-and-retry fallback. Completion releases
 * the player and drops the listener, after which getInstance hands out a new object.
 */
package app.voicemail;

import app.log.Logger2;
import app.voicemail.VoiceMailAdapter.ViewHolder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.util.PCMDecoder;

public class AudioPlayer {

    /**
     * Static and shared by every instance; getInstance checks it against null to decide whether to
     * make a new instance.
     */
    private static MediaPlayer mediaPlayer;

    private MediaStatusListener listener = null;

    /**
     * True only between pause and the next resume, stop, error or completion; play does not touch
     * it.
     */
    private boolean paused = false;

    private static AudioPlayer instance;

    /**
     * Returns the existing instance only while a player exists. Each call with no player replaces
     * it with a new object whose listener is null and paused is false, so fetches before play and
     * after completion can yield different objects.
     */
    public static AudioPlayer getInstance() {
        if (mediaPlayer == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Both getters return 0 when no player exists, for example after release or before the
     * playback thread has created a player.
     */
    int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    boolean isPaused() {
        return paused;
    }

    boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    /**
     * Does nothing unless the player is actually playing, so pausing twice notifies the listener
     * once.
     */
    void pause(final ViewHolder viewHolder) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPaused(viewHolder);
            }
        }
    }

    /**
     * A null URL returns before anything is torn down, so current playback continues. The listener
     * is replaced before the thread starts so callbacks from the new player reach it. Setup errors
     * are reported through that listener rather than thrown.
     */
    void play(final Context context, final String audioUrl, final MediaStatusListener mediaStatusListner,
              final ViewHolder viewHolder) {

        if (audioUrl == null) {
            Logger2.debug("AudioPlayer", "Audio is not played, Url is null");
            return;
        }

        synchronized (AudioPlayer.class) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        this.listener = mediaStatusListner;

        // Setup leaves the caller's thread, so play returns before the new player exists.
        Thread voicemailPlaybackThread = new Thread(() -> startPlaybackLocked(viewHolder, audioUrl, context));
        voicemailPlaybackThread.start();

    }


    /**
     * Drops the listener first so no callback runs for the stopped player, then stops and frees
     * the player under the class lock.
     */
    void release() {
        if (listener != null) {
            Logger2.debug("AudioPlayer", "releasePlayer");
            listener = null;
        }
        synchronized (AudioPlayer.class) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    void seekTo(int mSecond) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(mSecond);
        }
    }

    void resume() {
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.start();
        }
    }

    void stop() {
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.stop();
        }
    }

    private void startPlaybackLocked(final ViewHolder viewHolder, final String audioUrl, final Context context) {
        synchronized (AudioPlayer.class) {
            startPlayback(viewHolder, audioUrl, context);
        }
    }

    /**
     * A player made by an earlier playback thread after play's teardown is released here before
     * the new one is created.
     */
    private void startPlayback(final ViewHolder viewHolder, final String audioUrl, final Context context) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {

            // Register a listener for the prepared event
            mediaPlayer.setOnPreparedListener(mp -> onPrepared(viewHolder, audioUrl, mp));
            // Resource URIs are prepared synchronously and started in this method; the other
            // branches do not call start here.
            if (audioUrl.startsWith("android.resource:")) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(context, Uri.parse(audioUrl));
                try {
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
                    listener.onError(viewHolder, null);
                }

                mediaPlayer.start();
            } else if (audioUrl.startsWith("http")) {
                mediaPlayer.reset();
                Uri uri = Uri.parse(audioUrl);
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                mediaPlayer.setDataSource(context.getApplicationContext(), uri, headers);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.prepareAsync();
            } else {
                // Local file: if it cannot be read, decode it with PCMDecoder and try again
                try {
                    // An IOException on the first attempt runs PCMDecoder on the same path, then
                    // resets the player, which clears its data source, and prepares again. A
                    // failure in that retry is reported once through onError.
                    prepareFromFile(audioUrl);
                } catch (IOException e) {
                    try {
                        PCMDecoder decoder = new PCMDecoder();
                        decoder.decodeFile(audioUrl, null, null);
                        mediaPlayer.reset();
                        prepareFromFile(audioUrl);
                    } catch (Exception decodeException) {
                        Logger2.errorWithCause("AudioPlayer", decodeException.getMessage(), decodeException);
                        listener.onError(viewHolder, null);
                    }
                } catch (Exception e) {
                    Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
                    listener.onError(viewHolder, null);
                }
            }

            // The completion and error listeners are set only when no exception left the branch
            // above.
            mediaPlayer.setOnCompletionListener(mp -> onCompletion(viewHolder, mp));
            // Register a listener for error event
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onError(viewHolder, mp, what, extra));
        } catch (IllegalArgumentException e) {
            if (listener != null) {
                listener.onError(viewHolder, null);
            }
            Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onError(viewHolder, null);
            }
            Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onError(viewHolder, null);
            }
            Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
        } catch (IOException e) {
            if (listener != null) {
                Logger2.debug("AudioPlayer", "4");
                listener.onError(viewHolder, null);
            }
            Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
        } catch (Exception e) {
            if (listener != null) {
                Logger2.debug("AudioPlayer", "5");
                listener.onError(viewHolder, null);
            }
            Logger2.errorWithCause("AudioPlayer", e.getMessage(), e);
        }
    }

    /**
     * Closing the stream right after prepare is allowed, because MediaPlayer lets the caller close
     * the descriptor once setDataSource returns.
     */
    private void prepareFromFile(String audioUrl) throws Exception {
        File toPlay = new File(audioUrl);
        try (FileInputStream inputStream = new FileInputStream(toPlay)) {
            mediaPlayer.setDataSource(inputStream.getFD());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            Logger2.debug("AudioPlayer", "mPlayer calling prepare ");
            mediaPlayer.prepare();
        }
    }

    /**
     * Track info is checked only when a listener is set. If tracks are listed but none is audio,
     * onError receives the URL and onPrepared is skipped; this is the only case where that URL is
     * non-null. A null track list counts as valid.
     */
    private void onPrepared(final ViewHolder viewHolder, final String audioUrl,
                            MediaPlayer mp) {
        if (listener != null) {
            if (mediaPlayer.getTrackInfo() != null) {
                TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
                boolean hasAudioTrack = false;
                for (TrackInfo track : trackInfo) {
                    if (track != null && track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        hasAudioTrack = true;
                    }
                }
                if (!hasAudioTrack) {
                    Logger2.debug("AudioPlayer", "audio track not found");
                    listener.onError(viewHolder, audioUrl);
                    return;
                }
            }

            listener.onPrepared(viewHolder);
        }
        Logger2.debug("AudioPlayer", "MEDIA PREAPRED LISTER");
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    private boolean onError(final ViewHolder viewHolder, MediaPlayer mp, int what, int extra) {
        paused = false;
        listener.onError(viewHolder, null);
        return true;
    }

    /**
     * Notifies the listener, then calls release, which nulls the static player so the next
     * getInstance creates a new AudioPlayer.
     */
    private void onCompletion(final ViewHolder viewHolder, MediaPlayer mp) {
        Logger2.debug("AudioPlayer", "AUDIO PLAYING COMPLETED");
        if (listener != null) {
            Logger2.debug("AudioPlayer", "onCompletion");
            paused = false;
            if (listener != null) {
                listener.onCompleted(viewHolder);
            }
        }
        release();
    }

}
