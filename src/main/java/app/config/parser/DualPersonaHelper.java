package app.config.parser;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;

import java.util.UUID;

/**
 * Stored calling identity and device state: the dual persona "call from" option (0 business, 1 personal,
 * 2 hidden number, 3 ask), the own phone number, VoIP over cellular, the unique id of this installation
 * for the VoIP client, and the logging switches.
 */
public class DualPersonaHelper {

    private static final String KEY_CALL_OPTION = "dual_persona_call_option";
    private static final String KEY_OWN_PHONE_NUMBER = "own_phone_number";
    private static final String KEY_VOIP_OVER_CELLULAR = "voip_over_cellular";
    private static final String KEY_INSTANCE_ID = "voip_instance_id";
    private static final String KEY_LOGGING = "logging_enabled";
    private static final String KEY_FILE_LOGGING = "file_logging_enabled";
    private static final String KEY_WRITING = "log_writing_enabled";
    private static final String KEY_NATIVE_LOGGING = "native_logging_enabled";
    private static final String KEY_VERBOSE_LOGGING = "verbose_logging";

    /** The application context for the stores built on this one (set when the app starts) and their log tag. */
    protected static Context context;
    protected static String logTag = "DualPersonaHelper";

    public static void setContext(Context appContext) {
        context = appContext;
    }

    private static SharedPreferences prefs() {
        return CallController.getInstance().getPreferenceManager().getPreferences();
    }

    public static int getDualPersonaOption() {
        return prefs().getInt(KEY_CALL_OPTION, 0);
    }

    public static void setDualPersonaCallOption(int callOption) {
        prefs().edit().putInt(KEY_CALL_OPTION, callOption).apply();
    }

    /** True when a "call from" option has been received for this user. */
    public static boolean isDualPersonaEnabled() {
        return prefs().contains(KEY_CALL_OPTION);
    }

    /** True when calls go out with the business (calling) identity. */
    public static boolean isCallingPersonaActive() {
        return getDualPersonaOption() != 1;
    }

    public static String getStoredOwnPhoneNumber() {
        return prefs().getString(KEY_OWN_PHONE_NUMBER, null);
    }

    public static void setStoredOwnPhoneNumber(String ownPhoneNumber) {
        prefs().edit().putString(KEY_OWN_PHONE_NUMBER, ownPhoneNumber).apply();
    }

    public static boolean isVoipOverCellularEnabled() {
        return prefs().getBoolean(KEY_VOIP_OVER_CELLULAR, true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_VOIP_OVER_CELLULAR, enabled).apply();
    }

    /** True when the config turns VoIP mode on. */
    public static boolean isVoipEnabled() {
        ServiceSettings2 config = CallController.getInstance().getUCConfiguration();
        return config != null && config.isVoipModeEnabled();
    }

    /** The unique id of this installation, given to the VoIP client. */
    public static String getPersonaMode() {
        String id = prefs().getString(KEY_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_INSTANCE_ID, id).apply();
        }
        return id;
    }

    public static boolean isLoggingEnabled() {
        return prefs().getBoolean(KEY_LOGGING, true);
    }

    public static void setLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_LOGGING, enabled).apply();
    }

    public static void setFileLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_FILE_LOGGING, enabled).apply();
    }

    public static boolean isWritingEnabled() {
        return prefs().getBoolean(KEY_WRITING, true);
    }

    public static void setWritingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_WRITING, enabled).apply();
    }

    public static void setNativeLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_NATIVE_LOGGING, enabled).apply();
    }

    public static void setVerboseLogging(boolean enabled) {
        prefs().edit().putBoolean(KEY_VERBOSE_LOGGING, enabled).apply();
    }
}
