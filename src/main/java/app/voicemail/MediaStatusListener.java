/*
 * Callbacks from AudioPlayer, each carrying the row's ViewHolder; onError gets the URL only when
 * no audio track exists.
 */
package app.voicemail;

import app.voicemail.VoiceMailAdapter.ViewHolder;

public interface MediaStatusListener {

    void onPaused(final ViewHolder viewHolder);

    void onCompleted(final ViewHolder viewHolder);

    void onPrepared(final ViewHolder viewHolder);

    void onError(final ViewHolder viewHolder, final String exceptionOccured);
}
