/*
 * Raw resource ids of the call tones, usable with Resources.openRawResource or
 * MediaPlayer.create(context, id). They are ids, not paths or URIs.
 */
package app.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Raw sound resources of the call tones.
 */
public final class ToneResources {

    public static final int DEFAULT_RINGTONE = R.raw.default_ringtone;
    public static final int BUSY_TONE = R.raw.busy_tone;
    public static final int OUTGOING_TONE = R.raw.outgoing_tone;
    public static final int WAITING_TONE = R.raw.waiting_tone;
    public static final int HANDOVER_TONE = R.raw.handover_tone;
}
