/*
 * Implements the VoIP client's byte storage on top of the preferences held by the CallController
 * singleton, so that controller must exist before either method runs. Bytes are kept as
 * single-line Base64 strings under prefix + key. Storing null deletes the entry, and a missing
 * entry reads back as null.
 */
package app.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IExternalStorage;

/**
 * Storage for the VoIP client's own data, kept in the calling module preferences under a key prefix.
 */
public class PreferenceExternalStorage implements IExternalStorage {

    private final String prefix;

    public PreferenceExternalStorage(String prefix) {
        this.prefix = prefix;
    }

    private SharedPreferences prefs() {
        return CallController.getInstance().getPreferenceManager().getPreferences();
    }

    @Override
    public boolean storeData(String key, byte[] data) {
        SharedPreferences.Editor editor = prefs().edit();
        if (data == null) {
            editor.remove(prefix + key);
        } else {
            editor.putString(prefix + key, Base64.encodeToString(data, Base64.NO_WRAP));
        }
        // commit() writes synchronously, and its success flag becomes the result of storeData.
        return editor.commit();
    }

    @Override
    public byte[] restoreData(String key) {
        String value = prefs().getString(prefix + key, null);
        return value != null ? Base64.decode(value, Base64.NO_WRAP) : null;
    }
}
