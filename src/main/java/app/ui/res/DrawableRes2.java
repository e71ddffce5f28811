/*
 * Drawable resource ids of the call screen, resolved with ContextCompat.getDrawable or set
 * directly as an image resource.
 */
package app.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Drawables of the call screen and call notifications.
 */
public final class DrawableRes2 {

    /**
     * This is the same resource as ChatColors.navigationIcon.
     */
    public static final int navigationIcon = R.drawable.navigation_icon;
    /**
     * The quality levels are three separate fields, not an array. Code mapping a level to an icon
     * must therefore switch on it explicitly and handle any value outside 0 to 2 itself.
     */
    public static final int qualityIcon0 = R.drawable.quality_icon0;
    public static final int qualityIcon1 = R.drawable.quality_icon1;
    public static final int qualityIcon2 = R.drawable.quality_icon2;
    public static final int speakerIcon = R.drawable.speaker_icon;
    public static final int handsetIcon = R.drawable.handset_icon;
    public static final int bluetoothIcon = R.drawable.bluetooth_icon;
    public static final int bluetoothAudioIcon = R.drawable.bluetooth_audio_icon;
    public static final int speakerAudioIcon = R.drawable.speaker_audio_icon;
    public static final int downgradeVideoIcon = R.drawable.downgrade_video_icon;
    public static final int upgradeVideoIcon = R.drawable.upgrade_video_icon;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int resumeIcon = R.drawable.resume_icon;
    public static final int startRecordingIcon = R.drawable.start_recording_icon;
    public static final int stopRecordingIcon = R.drawable.stop_recording_icon;
    public static final int voicemailIcon = R.drawable.voicemail_icon;
    public static final int callIcon = R.drawable.call_icon;
}
