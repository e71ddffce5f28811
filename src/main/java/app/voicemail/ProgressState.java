/*
 * Mutable holder for a progress percentage and a seek-time label, starting at 0 and "00:00", with
 * setters that store values unchecked.
 */
package app.voicemail;

class ProgressState {
    private int progress = 0;
    private String seekTime = "00:00";

    ProgressState() {
    }

    int getProgress() {
        return progress;
    }

    String getSeekTime() {
        return seekTime;
    }

    void setProgress(final int progressPercentage) {
        this.progress = progressPercentage;
    }

    void setSeekTime(final String seekTime) {
        this.seekTime = seekTime;
    }
}
