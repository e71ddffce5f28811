/*
 * Reads and writes five push and call option values in the shared preferences held by
 * CallController's preference manager, the same preferences DualPersonaHelper uses. Each call
 * looks the preferences up again through CallController.getInstance(), so nothing is cached here.
 * Setters use apply(), which updates the in-memory values at once and writes to disk in the
 * background.
 */
package app.config.parser;

import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Stored push and call option state: the push registration id and its time, the chosen outgoing call option,
 * the E911 redirect URL and whether the one-time E911 location update is still pending.
 */
public class PushStore {

    private static final String KEY_REGISTRATION_ID = "push_registration_id";
    private static final String KEY_REGISTRATION_TIME = "push_registration_time";
    private static final String KEY_OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String KEY_REDIRECT_URL = "e911_redirect_url";
    private static final String KEY_ONE_TIME_UPDATE_PENDING = "e911_one_time_update_pending";

    private static SharedPreferences prefs() {
        return CallController.getInstance().getPreferenceManager().getPreferences();
    }

    public static String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public static void setRegistrationId(String registrationId) {
        prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    /**
     * 0 means no registration time has been stored.
     */
    public static long getRegistrationTime() {
        return prefs().getLong(KEY_REGISTRATION_TIME, 0L);
    }

    public static void setRegistrationTime(long time) {
        prefs().edit().putLong(KEY_REGISTRATION_TIME, time).apply();
    }

    /**
     * -1 is returned until an option has been saved.
     */
    public static int getOutgoingCallOption() {
        return prefs().getInt(KEY_OUTGOING_CALL_OPTION, -1);
    }

    public static void setOutgoingCallOption(int option) {
        prefs().edit().putInt(KEY_OUTGOING_CALL_OPTION, option).apply();
    }

    public static String getRedirectUrl() {
        return prefs().getString(KEY_REDIRECT_URL, null);
    }

    public static void saveRedirectUrl(String redirectUrl) {
        prefs().edit().putString(KEY_REDIRECT_URL, redirectUrl).apply();
    }

    /**
     * Defaults to true, so a fresh install reports the update as pending until
     * setOneTimeUpdatePending(false) has been stored.
     */
    public static boolean isOneTimeUpdatePending() {
        return prefs().getBoolean(KEY_ONE_TIME_UPDATE_PENDING, true);
    }

    public static void setOneTimeUpdatePending(boolean pending) {
        prefs().edit().putBoolean(KEY_ONE_TIME_UPDATE_PENDING, pending).apply();
    }
}
