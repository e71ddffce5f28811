/*
 * Static helpers for voicemail playback: three routing entry points reset the audio mode and a
 * shared voice-mail flag before delegating to AudioController. The remaining helpers format
 * millisecond durations and compute a progress percentage.
 */
package app.voicemail;

import app.log.Logger2;

import android.media.AudioManager;

class AudioUtils {
    /**
     * Process-wide; set true only by the speaker route and false by the other two.
     */
    private static boolean voiceMailMode = false;

    /**
     * Each route switches the mode to MODE_NORMAL and then MODE_IN_COMMUNICATION before changing
     * the output.
     */
    static void routeThroughBluetooth(AudioManager audioManager, AudioController audioController) {
        Logger2.debug("[VM]", "audioThroughBluetooth");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVoiceMailMode(false);
        audioController.routeAudioToBluetooth();
    }

    static void routeThroughHandset(AudioManager audioManager, AudioController audioController) {
        Logger2.debug("[VM]", "audioThroughHandset");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVoiceMailMode(false);
        audioController.routeAudioToHandset();
    }

    static void routeThroughSpeaker(AudioManager audioManager, AudioController audioController) {
        Logger2.debug("[VM]", "audioThroughSpeaker");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setVoiceMailMode(true);
        audioController.routeAudioToSpeaker();
    }

    /**
     * Hours appear only when non-zero, and minutes are not zero-padded, while seconds always take
     * two digits. Example: 3725000 ms gives 62 minutes, then hours 1 and minutes 2, with seconds
     * 5, so "1:2:05"; 65000 ms gives "1:05".
     */
    static String formatDuration(final long timestamp) {

        int minutes = (int) (timestamp / (60 * 1000));
        int hours = minutes / 60;
        minutes = minutes % 60;
        int second = (int) (timestamp / 1000) % 60;

        String formattedDate = "";
        formattedDate += hours > 0 ? hours + ":" : "";

        if (minutes < 10) {
            formattedDate += minutes + ":";
        } else {
            formattedDate += minutes + ":";
        }

        if (second < 10) {
            formattedDate += "0" + second;
        } else {
            formattedDate += second;
        }
        return formattedDate;
    }

    /**
     * Both values are truncated to whole seconds before dividing, so 30500 of 120000 ms gives
     * 30/120, which is 25. A total under 1000 ms makes the divisor zero, and the cast then yields
     * 0 for a zero current value or Integer.MAX_VALUE otherwise.
     */
    static int percentage(final long currentTimestamp, final long total) {
        int current = (int) (currentTimestamp / 1000);
        int totalSeconds = (int) (total / 1000);
        return (int) ((double) current / (double) totalSeconds * 100);
    }

    static boolean isVoiceMailMode() {
        return voiceMailMode;
    }

    static void setVoiceMailMode(boolean mode) {
        voiceMailMode = mode;
    }
}
