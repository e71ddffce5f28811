/*
 * Plays one voicemail at a time through the shared AudioPlayer singleton and keeps the list rows
 * in step with it. A play click decrypts the stored encrypted file into a temporary file inside an
 * RxJava Observable and passes that path to AudioPlayer. The player's prepared, paused, completed
 * and error callbacks arrive through MediaStatusListener and are each forwarded to the UI thread.
 * While audio plays, progressUpdater refreshes the shared ProgressState and reposts itself every
 * 500 ms, and bindViewHolder reads that state to draw the current row. Audio focus, speakerphone
 * and audio mode are set on play and released on pause, completion, error or focus loss.
 */
package app.voicemail;

import app.auth.crypto.SecureStorage;
import app.log.Logger2;
import app.contacts.SystemNotificationManager;
import app.ui2.ResultCallback;
import app.voicemail.VoiceMailAdapter.ViewHolder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.ucaas.beta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DeviceUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Controls voicemail playback and binds the voicemail list rows.
 **/

public class VoicemailPlayer implements MediaStatusListener, Handler.Callback {

    public static final String TAG = VoicemailPlayer.class.getSimpleName();
    /**
     * Set by each play click. isCurrentItem compares ids against it ignoring case, and
     * clearPlaybackState resets it to null.
     */
    private CallLogRecord currentItem;
    private Context context;
    private AudioManager audioManager;
    /**
     * True while the user drags a seek bar. progressUpdater stops reposting itself while it is
     * set.
     */
    private boolean seeking;
    /**
     * Supplied from outside through setCurrentHolder. It is used for tinting, the speaker icon,
     * pausing, and the simulated click on focus loss.
     */
    private ViewHolder currentHolder;
    private FragmentActivity activity;
    /**
     * A single position shared by all rows: only the row matching currentItem shows it, and the
     * other rows show zero.
     */
    private ProgressState progressState;
    /**
     * Runs the first progress update on a worker thread, and that run then reposts itself through
     * the handler.
     */
    private Thread playbackThread = null;
    /**
     * Bound to the thread that builds this player. handleMessage declines every message, so only
     * posted Runnables do any work.
     */
    private Handler handler;
    private VoiceMailAdapter adapter;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private ResultCallback playStateListener;
    /**
     * Supplies proximity handling and Bluetooth routing, and is assigned after construction
     * through setPlaybackController.
     */
    private AudioController playbackController;
    /**
     * Holds the id of the record last handed to the player, so decryptToFile can reuse an existing
     * decrypted file for that same id.
     */
    private String decryptedPath;


    /**
     * Keeps the application context for strings and system services, and the activity for dialogs,
     * window flags and posting to the UI thread.
     */
    VoicemailPlayer(Context applicationContext,
                    VoiceMailAdapter adapter,
                    FragmentActivity activity,
                    View.OnClickListener clickListener,
                    View.OnLongClickListener longClickListener,
                    ResultCallback playStateListener) {
        Logger2.debug(TAG, "[VM] new instance created");
        this.activity = activity;
        this.context = applicationContext;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playStateListener = playStateListener;
        progressState = new ProgressState();
        handler = new Handler(this);
        audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Clears playback and drops audio focus first. With a path, it offers to open the file in
     * another app through a confirm dialog; with an empty path, it raises a system notification
     * instead.
     */
    private void showPlaybackError(final String mAudioUrl) {
        clearPlaybackOnUiThread();
        releaseAudioFocus();
        if (!TextUtils.isEmpty(mAudioUrl)) {
            Utils.showConfirmDialog(activity,
                    context.getString(R.string.unable_to_play_voicemail),
                    context.getString(R.string.play_voicemail_other_app),
                    context.getString(R.string.ok),
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                openVoicemailExternally(mAudioUrl);
                            }
                        }
                    });
        } else {
            Notification2 errorNotification = new Notification2(
                    1013,
                    context.getString(R.string.unable_to_play_voicemail),
                    System.currentTimeMillis());
            SystemNotificationManager.getInstance().raise(errorNotification);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(playbackController != null) {
            playbackController.handleProximity();
        }
    }

    /**
     * Drops focus and stops progress updates but keeps currentItem and the progress, so a later
     * resume continues from the same point.
     */
    private void pausePlayback(final ViewHolder mHolder) {
        releaseAudioFocus();
        handler.removeCallbacks(progressUpdater);
        if (mHolder != null) {
            mHolder.getPlayPauseButton().setSelected(false);
        }
        if(playbackController != null) {
            playbackController.handleProximity();
        }
    }

    /**
     * Runs once the player is ready: it starts progress updates, resumes the audio, and passes an
     * unviewed record to playStateListener.
     */
    private void startPlayback(final ViewHolder mHolder) {
        /* check for null in activity */
        if (activity == null) return;
        Logger2.verbose(TAG, "[VM] onMediaReadyListner");
        playbackThread = new Thread(progressUpdater);
        playbackThread.start();
        AudioPlayer.getInstance().resume();
        if (playStateListener != null) {
            CallLogRecord item = mHolder.getCallLogInfo();
            if (item != null && !item.isViewed()) {
                playStateListener.onResult(item);
            }
        }
        if(playbackController != null) {
            playbackController.handleProximity();
        }
    }

    /**
     * Reached only through resetAudioOnUiThread. It clears voicemail mode, which onPlayClicked
     * reads to choose speakerphone and routing, and it abandons focus.
     */
    private void resetAudioAfterPlayback() {
        adapter.notifyDataSetChanged();
        AudioUtils.setVoiceMailMode(false);
        // new Handler() binds to the current thread's looper, and this method runs on the UI
        // thread, so the clear one second later also runs there.
        new Handler().postDelayed(() -> clearPlaybackOnUiThread(), 1000);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && audioManager == null) {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        tintSecondaryText();

    }

    /**
     * A full reset: it forgets the current item, zeroes progress and time, stops updates and
     * releases the shared player, so the next play click decrypts and prepares from scratch.
     */
    private void clearPlaybackState() {
        currentItem = null;
        progressState.setProgress(0);
        progressState.setSeekTime("0:00");
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(progressUpdater);
        AudioPlayer.getInstance().release();
        tintSecondaryText();
    }

    /**
     * A disabled speaker icon on the current row is drawn at half opacity, while the list
     * refreshes either way.
     */
    private void setPlayEnabled(final boolean value) {
        if (currentHolder != null) {
            currentHolder.getSpeakerIcon().setEnabled(value);
            float alpha = (float) (value ? 1 : 0.5);
            currentHolder.getSpeakerIcon().setAlpha(alpha);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Records the item id as decryptedPath before playing. An empty path, meaning no decrypted
     * file, skips playback without any error.
     */
    private void playDecryptedFile(final ViewHolder mHolder, final String mPath) throws Exception {
        if (!TextUtils.isEmpty(mPath)) {
            decryptedPath = currentItem.getId();
            AudioPlayer.getInstance().play(context, mPath, this, mHolder);
        }
    }

    /**
     * A content URI takes its type from the ContentResolver. A file path is wrapped in a
     * FileProvider URI and typed by its extension, lowercased first, so ".MP3" is looked up as
     * "mp3". The read-permission flag lets the receiving app open the provider URI.
     */
    private void openVoicemailExternally(String audioUrl) {
        Uri uri = Uri.parse(audioUrl);
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final ContentResolver contentResolver = context.getContentResolver();
            mimeType = contentResolver.getType(uri);
        } else {
            File externalFile = new File(audioUrl);
            uri = FileProvider.getUriForFile(context,
                    DeviceUtils.getFileProviderAuthority(context),
                    externalFile);
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(externalFile).toString());
            if (!TextUtils.isEmpty(fileExtension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.startIntentSafely(intent);
    }

    /**
     * Fetches the AudioManager lazily, then abandons focus and sets the mode back to normal.
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && audioManager == null) {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }


    /**
     * Applies the secondary colour to the current row's play button and elapsed time, the look
     * used when not playing.
     */
    private void tintSecondaryText() {
        if (getCurrentHolder() != null) Utils.
                tintImageView(getCurrentHolder().getPlayPauseButton(), R.color.SecondaryContentText);
        if (getCurrentHolder() != null) getCurrentHolder().getStartDuration().
                setTextColor(DynamicBranding.getBrandedColor(context, R.color.SecondaryContentText));
    }

    /**
     * Applies the primary button colour to the same two views, the look used while playing.
     */
    private void tintPrimaryText() {
        if (getCurrentHolder() != null) Utils.
                tintImageView(getCurrentHolder().getPlayPauseButton(), R.color.PrimaryButton);
        if (getCurrentHolder() != null) getCurrentHolder().getStartDuration().
                setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryButton));
    }

    /**
     * No scheduler is given, so the subscribe call in onPlayClicked runs the decryption at once on
     * the calling thread.
     */
    private Observable<String> decryptVoicemail(String muri) {
        return Observable.create(subscriber -> decryptToFile(muri, subscriber));
    }

    /**
     * Returns false whenever either side is null.
     */
    private boolean isCurrentItem(CallLogRecord info) {
        return (currentItem != null && info != null &&
                info.getId().equalsIgnoreCase(currentItem.getId()));
    }

    private boolean isWiredHeadsetConnected() {
        if (audioManager != null) {
            return audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Decrypt an encrypted file to internal storage for playing
     */

    private void decryptToFile(String uri, ObservableEmitter subscriber) throws Exception {
        // The temporary path depends only on the current record's id and type. A file left from an
        // earlier decryption is reused when decryptedPath still names this record and the file
        // exists.
        File byteFile = new File(Utils.getVoicemailPath(currentItem.getId(), currentItem.getType()));
        if (!TextUtils.isEmpty(decryptedPath) && decryptedPath.equals(currentItem.getId())
                && byteFile.exists()) {
            Logger2.debug(TAG, "[VM] Decrypted VM exist for " + decryptedPath);
        } else {
            Utils.deleteTempVoicemail();/* clear earlier record */
            if (!TextUtils.isEmpty(uri)) {
                Logger2.debug(TAG, "[VM] Decrypt VM file");
                FileOutputStream fileOutputStream = null;
                try {
                    File filetoDecrypt = new File(uri);
                    if (filetoDecrypt.exists()) {
                        /* convert free storage to kilobytes */
                        long storageInKb = Utils.getFreeStorageKb();
                        /* convert size of decrypt file to  kilobyte  for checking storage */
                        if (((filetoDecrypt.length() / 1024) < storageInKb)) {
                            // Reached only when the encrypted size in whole kilobytes is below the
                            // free space. For example, a 2,048,000-byte file counts as 2000 KB and
                            // needs more than 2000 KB free.
                            boolean isFileCreated = byteFile.createNewFile();
                            if (isFileCreated) {
                                Logger2.debug(TAG, "[VM] Voicemail temp file created");
                            }
                            fileOutputStream = new FileOutputStream(byteFile, false);
                            SecureStorage.decryptStream(context,
                                    PreferenceUtil.getUserName(),
                                    new FileInputStream(filetoDecrypt),
                                    fileOutputStream);
                        } else {
                           // Nothing is written when space runs short, so if no temporary file
                           // exists the empty path is emitted below.
                           Logger2.debug(TAG, "[VM] Internal storage is full, unable to store VM");

                        }
                    } else {
                        Logger2.debug(TAG, "[VM] Downloaded VM file not found");
                    }
                } catch (Exception ex) {
                    // A failed decryption deletes the partial temporary file and closes the stream
                    // before the error is signalled.
                    byteFile.delete();
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException iOex) {
                            Logger2.errorWithCause(TAG, "[VM] Error in close FileInputStream", iOex);
                        }
                    }

                    subscriber.onError(ex);

                }
            }
        }
        // Emits the absolute path when the temporary file exists and an empty string otherwise,
        // and playDecryptedFile treats the empty string as nothing to play.
        if (byteFile.exists()) {
            subscriber.onNext(byteFile.getAbsolutePath());
        } else {
            subscriber.onNext("");
        }
        subscriber.onComplete();
    }

    /**
     * Shows a full bar for one second before the delayed clear resets it to zero and releases the
     * player.
     */
    private void handleMediaComplete() {
        progressState.setProgress(100);
        adapter.notifyDataSetChanged();
        new android.os.Handler().postDelayed(() -> clearPlaybackOnUiThread(), 1000);
        releaseAudioFocus();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(playbackController != null) {
            playbackController.handleProximity();
        }
    }

    /**
     * Does nothing once the activity reference is null.
     */
    void resetAudioOnUiThread()
    {
        if (activity == null) return;
        activity.runOnUiThread(VoicemailPlayer.this::resetAudioAfterPlayback);
    }

    void clearPlaybackOnUiThread() {
        if (activity == null) return;
        activity.runOnUiThread(VoicemailPlayer.this::clearPlaybackState);
    }

    void setEnabledOnUiThread(boolean enabled)  {
        activity.runOnUiThread(() -> setPlayEnabled(enabled));
    }

    /* pause the voicemail that plays (the screen goes away) */
    void pausePlayback() {
        // Does nothing unless the player is actively playing.
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().pause(currentHolder);
        }
    }

    /* go on with a paused voicemail */
    void resumePlayback() {
        if (AudioPlayer.getInstance().isPaused()) {
            // Restarts the progress updates together with the audio.
            AudioPlayer.getInstance().resume();
            handler.post(progressUpdater);
        }
    }

    void setPlaybackController(AudioController controller) {
        playbackController = controller;
    }

    void setCurrentHolder(ViewHolder currentHolder) {
        this.currentHolder = currentHolder;
    }

    /* refresh the voice mail list items */
    void refreshList() {
        adapter.notifyDataSetChanged();
    }


    /**
     * The clicked view carries its ViewHolder as a tag, set in bindViewHolder, and its selected
     * state acts as the toggle: unselected starts or resumes, selected pauses. Audio is routed to
     * Bluetooth or the handset first, unless a wired headset is connected or voicemail mode is on.
     */
    void onPlayClicked(View view) {
        final ViewHolder mHolder = (ViewHolder) view.getTag();
        // Must be computed before currentItem is overwritten; otherwise every click would match
        // the item just stored.
        final boolean sameItem = isCurrentItem(mHolder.getCallLogInfo());
        currentItem = mHolder.getCallLogInfo();

        if (!isWiredHeadsetConnected() && !AudioUtils.isVoiceMailMode()) {
            if(playbackController.isBluetoothAudioActive()) {
                AudioUtils.routeThroughBluetooth(audioManager, playbackController);
            } else {
                AudioUtils.routeThroughHandset(audioManager, playbackController);
            }
        }
        if (!view.isSelected()) {
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(true);

            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setSpeakerphoneOn(AudioUtils.isVoiceMailMode());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Only a paused player on the same record resumes in place. Any other case decrypts
            // the record's file and starts a new playback, so switching rows starts the new
            // message from the beginning.
            if (sameItem && AudioPlayer.getInstance().isPaused()) {
                AudioPlayer.getInstance().resume();
                handler.post(progressUpdater);
                if(playbackController != null) {
                    playbackController.handleProximity();
                }
            } else {

                // Decryption runs synchronously, then playDecryptedFile calls AudioPlayer.play,
                // whose onPrepared callback later starts the audio through startPlayback.
                decryptVoicemail(Utils.getVoicemailFilePath(context, currentItem.getId(), currentItem.getType()))
                        .subscribe(result -> playDecryptedFile(mHolder, result),
                                error -> Logger2.errorWithCause(TAG, "Error in decrypt VM file", error));
                Logger2.debug(TAG, "[VM] voicemailPlaying:" + currentItem.getId());
            }

            tintPrimaryText();

        } else {

            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(false);
            // currentItem stays set, so the next click on this row takes the resume branch instead
            // of decrypting again.
            AudioPlayer.getInstance().pause(mHolder);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            tintSecondaryText();

        }

    }

    /**
     * The row matching currentItem shows the shared progress and time, and its play button is
     * selected while playing; every other row shows zero. The shared time text is reset only when
     * nothing is playing or paused.
     */
    void bindViewHolder(ViewHolder holder) {
        final CallLogRecord callInfo = holder.getCallLogInfo();
        if (isCurrentItem(callInfo)) {
            if (AudioPlayer.getInstance().isPlaying()) {
                holder.getPlayPauseButton().setSelected(true);
            } else {
                holder.getPlayPauseButton().setSelected(false);
            }
            adapter.setSeekbarTime(progressState.getSeekTime());
            holder.getSeekBar().setProgress(progressState.getProgress());
        } else {
            holder.getSeekBar().setProgress(0);
            boolean isMediaPause = AudioPlayer.getInstance().isPaused();
            if (!AudioPlayer.getInstance().isPlaying() && !isMediaPause) {
                adapter.setSeekbarTime("0:00");
            }
            holder.getPlayPauseButton().setSelected(false);
        }
        // A current row whose player is neither playing nor paused is still drawn selected. This
        // covers the time before playback starts and the second between completion and the delayed
        // clear.
        if (isCurrentItem(callInfo) && !(AudioPlayer.getInstance().isPlaying()) &&
                !(AudioPlayer.getInstance().isPaused())) {
            holder.getPlayPauseButton().setSelected(true);
        }

        if (callInfo != null) {
            if (callInfo.isViewed()) {
                // The label offers the opposite state: viewed records offer mark-new and unviewed
                // ones offer mark-read.
                holder.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_new));
            } else {
                holder.getMarkNewText().setText(context.getString(R.string.voicemail_action_button_mark_read));
            }
        }
        holder.getPlayPauseButton().setOnClickListener(clickListener);
        Utils.tintDrawableWith(holder.getSeekBar().getProgressDrawable(), R.color.PrimaryButton);
        holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping updates while the user drags keeps progressUpdater from moving the
                // thumb under the finger.
                seeking = true;
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                handler.post(progressUpdater);
                if (AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused()) {
                    progressState.setProgress(seekBar.getProgress());
                    if (AudioPlayer.getInstance().getDuration() != 0) {
                        // Progress is a percentage: with a duration of 60,000 and the bar at 25,
                        // the player seeks to 15,000 and resumes. A zero duration skips both the
                        // seek and the resume.
                        AudioPlayer.getInstance().seekTo((AudioPlayer.getInstance().getDuration() * seekBar.getProgress()) / 100);
                        AudioPlayer.getInstance().resume();
                    }
                } else {
                    // Releasing a bar while nothing is loaded just clears the playback state.
                    clearPlaybackOnUiThread();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        /* enable callback disable  for invalid data */
        if (!(adapter.findContact(callInfo) == null) || adapter.isValidNumber(callInfo)) {
            // The callback action stays active only when the record matches a contact or has a
            // valid number. Otherwise its listeners are removed and it is drawn at 20% opacity.
            holder.getCallbackLayout().setOnClickListener(clickListener);
            holder.getCallbackLayout().setOnLongClickListener(longClickListener);
            holder.getCallbackLayout().setAlpha(1);
        } else {
            holder.getCallbackLayout().setOnClickListener(null);
            holder.getCallbackLayout().setOnLongClickListener(null);
            holder.getCallbackLayout().setAlpha((float) 0.2);
        }

        // Each clickable part carries the holder as its tag, so the shared click listeners can
        // find their row.
        holder.getCallbackLayout().setTag(holder);
        holder.getDeleteLayout().setTag(holder);
        holder.getDeleteLayout().setOnClickListener(clickListener);
        holder.getMarkNewLayout().setOnClickListener(clickListener);
        holder.getMarkNewLayout().setTag(holder);
        holder.getPlayPauseButton().setTag(holder);
        holder.getSpeakerLayout().setOnClickListener(clickListener);
        holder.getSpeakerLayout().setTag(holder);
    }

    boolean isSpeakerphoneOn() {
        if (audioManager != null) {
            return audioManager.isSpeakerphoneOn();
        }
        return false;
    }

    @Override
    public void onError(final ViewHolder mHolder, String mAudioUrl) {
        Logger2.debug(TAG, "[VM] Media Error");
        if (activity == null) return;
        activity.runOnUiThread(() -> showPlaybackError(mAudioUrl));
    }

    @Override
    public void onPrepared(final ViewHolder mHolder) {
        Logger2.debug(TAG, "[VM] Media Ready");
        if (activity == null) return;
        activity.runOnUiThread(() -> startPlayback(mHolder));
    }

    @Override
    public void onPaused(final ViewHolder mHolder) {
        Logger2.debug(TAG, "[VM] Media Paused");
        activity.runOnUiThread(() -> pausePlayback(mHolder));
    }

    @Override
    public void onCompleted(final ViewHolder mHolder) {
        Logger2.debug(TAG, "[VM] Media Complete");
        if (activity == null) return;
        activity.runOnUiThread(() -> handleMediaComplete());
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Only permanent focus loss is handled, and transient losses are ignored. The listener
     * abandons focus, resets the mode and simulates a click on the current row's play button.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (currentHolder != null) {
                    currentHolder.getPlayPauseButton().performClick();
                }
            }
        }
    };

    /**
     * Reads the position on every run and the duration only while the player is playing or paused;
     * otherwise the duration stays 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long mCurrentPosition = AudioPlayer.getInstance().getCurrentPosition();
            int mDuration = 0;
            if (AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused()) {
                mDuration = AudioPlayer.getInstance().getDuration();
            }
            if (mDuration != 0) {
                AudioUtils.formatDuration(mDuration);
            }
            // With no current item, or once the position passes the record's stored duration, the
            // bar shows 1 and the time shows 0:00. Otherwise the percentage comes from
            // AudioUtils.percentage of position against duration.
            if (currentItem == null || mCurrentPosition > currentItem.getDuration()) {
                progressState.setProgress(1);
                progressState.setSeekTime("0:00");
            } else {
                String seekTime = AudioUtils.formatDuration(mCurrentPosition);
                progressState.setSeekTime(seekTime);
                int percentage = AudioUtils.percentage(mCurrentPosition, mDuration);
                progressState.setProgress(percentage);
            }
            adapter.setSeekbarTime(progressState.getSeekTime());
            // The repost happens only while not seeking, and onStopTrackingTouch posts it again.
            // The list refresh is sent to the UI thread because the first run happens on
            // playbackThread.
            if (!seeking) {
                handler.postDelayed(this, 500);
                if (activity != null) {
                    activity.runOnUiThread(() -> notifyAdapter());
                }
            }
        }
        private void notifyAdapter() {

            adapter.notifyDataSetChanged();
        }
    };


    ViewHolder getCurrentHolder() {
        return currentHolder;
    }
}
