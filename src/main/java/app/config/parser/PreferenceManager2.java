package app.config.parser;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences of the calling module (push registration, call options, persona, logging), kept by
 * {@link com.belrito.android.common.calls.controller.CallController} and read through {@link PushStore} and
 * {@link DualPersonaHelper}.
 */
public class PreferenceManager2 {

    private static final String PREFS_NAME = "calling_module_prefs";

    private final SharedPreferences preferences;

    public PreferenceManager2(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
