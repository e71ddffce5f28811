package org.belrito.iris.util;

import app.call.session.AuthTokenParams;
import app.log.Logger2;
import app.auth.crypto.SecureStorage;
import app.contacts.PermissionManager;
import org.belrito.iris.datamodel.CallUser;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a utility file to manage the application preferences.
 *
 */
public class PreferenceUtil {

    /**
     * When false, markEncrypted does nothing, and encryptValue and decryptValue return their input
     * unchanged.
     */
    private static boolean ENCRYPTION_ENABLED = true;

    /**
     * Keys whose values are stored encrypted.
     */
    private static final ArrayList<String> SECURE_KEYS = new ArrayList<>(Arrays.asList(
            "DATABASE_PASSWORD",
            "HUB_TOKEN",
            "UCAAS_TOKEN",
            "RAW_CONFIG_DATA",
            "RAW_UCAAS_CONFIG_DATA",
            "IHS_DEVICE_PASSWORD",
            "PROFILE_DATA",
            "KEY_GCM_TOKEN"
    ));
    /**
     * Keys holding user data.
     */
    private static final ArrayList<String> USER_DATA_KEYS = new ArrayList<>(Arrays.asList(
            "uPhoneNo",
            "KEY_PERSONA_NUMBER",
            "VCARD_LOC",
            "BroadworksPortalNumber",
            "uPhoneNo",
            "MessageReadOffline",
            "KEY_ROOM_CONFIG",
            "MUC_ACTIVE_ROOM_LIST",
            "IHS_DEVICE_URL",
            "IHS_DEVICE_USERNAME",
            "KEY_IHS_DEVICE_NAME",
            "KEY_IHS_DEVICE_LEVEL",
            "CID"));
    /**
     * Log tag.
     */
    private static final String TAG = "PreferenceUtil";
    /**
     * Synchronizing Object.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds the decrypted password returned by getPassword. It is static, so every caller shares
     * it. clearPasswordData, clearCachedPassword and savePassword reset it so the next read goes
     * back to the stored value.
     */
    private static String cashePassword;
    /**
     * AES key bytes derived from the package name.
     */
    private byte[] raw;
    /**
     * App-wide file "IRIS". It holds the session user name, the password slots and the CI
     * credentials, and is always opened in the constructor.
     */
    private SharedPreferences irisPrefs;
    /**
     * Per-user file named "<userName>_IRIS". It stays null until a non-empty user name is known,
     * which is why user accessors check it and fall back to defaults.
     */
    private SharedPreferences userPrefs;
    private static PreferenceUtil instance;
    /**
     * Last value produced by getDeviceId.
     */
    private String clientId;

    /**
     * Get the instance of this class.
     *
     * @return {@link PreferenceUtil}
     */
    public static PreferenceUtil getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building an instance.
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new PreferenceUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor used for singleton support.
     */
    private PreferenceUtil() {
        // Get the package name
        String packageName = Utils.getContext().getPackageName();
        // The AES key is the first 16 bytes of the package name in the default charset. A 20-byte
        // name keeps bytes 0 to 15. A name shorter than 16 bytes makes the copy throw, and that
        // error is only logged.
        byte[] bytes = packageName.getBytes();
        try {
            raw = new byte[16];
            System.arraycopy(bytes, 0, raw, 0, raw.length);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        // The shared file must be open and marked before uName is read from it. The user's file
        // can only be picked once that name is known.
        irisPrefs = Utils.getContext().getSharedPreferences("IRIS", Context.MODE_PRIVATE);
        markEncrypted(irisPrefs);
        String uName = irisPrefs.getString("uName", null);
        switchUserPrefs(uName);
    }

    /**
     * A file without IS_ENCRYPTED set to true is cleared completely before the flag is written.
     * Entries stored before the flag existed are therefore dropped once, and later calls change
     * nothing. commit is synchronous, so the file is already empty when the caller reads it.
     */
    public static void markEncrypted(SharedPreferences preferences) {
        if (ENCRYPTION_ENABLED) {
            boolean isEncrypted = preferences.getBoolean("IS_ENCRYPTED", false);
            if (!isEncrypted) {
                preferences.edit().clear().putBoolean("IS_ENCRYPTED", true).commit();
            }
        }
    }

    /**
     * Get the user's password.
     * This is either saved in plain text in phone prefs or stored encrypted.
     * If the password is in plain text and the permission is granted, the password is stored encrypted.
     *
     * @return User's password
     */
    public static synchronized String getPassword() {
        // Once a password has been decrypted it is served from memory. That includes an empty
        // string, which is cached too; null is not.
        if (null != cashePassword) {
            return cashePassword;
        }

        // TuPwd is the plain-text slot used while READ_PHONE_STATE is not granted. uPwd is the
        // encrypted slot.
        String password = getInstance().irisPrefs.getString("TuPwd", null);
        boolean permission = PermissionManager.isPermissionGranted(Utils.getContext(), Manifest.permission.READ_PHONE_STATE);

        if (permission && !TextUtils.isEmpty(password)) {
            // Permission granted and a plain-text password exists.
            // Save the password securely and delete the plain-text version.
            getInstance().savePassword(password);
            getInstance().irisPrefs.edit().remove("TuPwd").commit();
            return password;
        }
        // Without the permission the plain value is returned directly and is not cached.
        if (!permission) {
            return getInstance().irisPrefs.getString("TuPwd", null);
        }

        // Permissions granted, fetch key and decrypt to return password.
        password = getInstance().irisPrefs.getString("uPwd", null);
        if (password != null) {
            try {
                // Serial-based decryption is tried first. RSA is used only if it throws.
                password = SecureStorage.decryptWithSerial(Utils.getContext(), getUserName(), password);
            } catch (Exception e) {
                password = SecureStorage.decryptWithRsa(getUserName(), password);
            }
            // An empty result means the password cannot be recovered, so all app data is wiped
            // through ActivityManager.
            if (TextUtils.isEmpty(password)) {
                Logger2.debug(TAG, "Unable to decrypt the password, no way to recover the password!");
                ActivityManager activityManager = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.clearApplicationUserData();
            }
            cashePassword = password;
            return password;
        }

        // Password not present
        return null;
    }

    /**
     * Get the value for a given Sring base on key.
     *
     * @param key          String
     * @param defaultValue String
     * @return String
     */
    public static String getStringPref(String key, String defaultValue) {
        return getInstance().irisPrefs.getString(key, defaultValue);
    }

    public static Long getTokenExpiration() {
        // Returns -1 when no expiration has been saved.
        return getInstance().irisPrefs.getLong("uTokenExpiration", -1);
    }

    /**
     * Get the list of all the key values which is for unread count.
     *
     * @return List
     */
    public static ArrayList<String> getUnreadCountKeys() {

        // Returns null when no user file is open, which differs from an empty list when the file
        // has no matching keys.
        if (getInstance().userPrefs == null) {
            return null;
        }
        Set<String> keys = getInstance().userPrefs.getAll().keySet();
        ArrayList<String> keyStrings = null;
        if (null != keys) {
            keyStrings = new ArrayList<>();
            for (String key : keys) {
                // This is a prefix match, so any key that starts with this text is included
                // whatever follows it.
                if (key.startsWith("notification_unread_count")) {
                    keyStrings.add(key);
                }
            }
        }
        return keyStrings;
    }

    /**
     * Get an integer user preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */

    public static int getUserInt(String key, int defaultValue) {

        if (null == getInstance().userPrefs) {
            return defaultValue;
        }
        return getInstance().userPrefs.getInt(key, defaultValue);
    }

    /**
     * Get a long user preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static long getUserLong(String key, long defaultValue) {

        if (getInstance().userPrefs == null) {
            return defaultValue;
        }
        return getInstance().userPrefs.getLong(key, defaultValue);
    }

    /**
     * Get a string user preference value.
     * <p>
     * For secure keys, return the decrypted value.
     *
     * @param key     The preference key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static String getUserString(String key, String defaultValue) {

        if (getInstance().userPrefs == null) {
            return defaultValue;
        }

        // Stored values are read raw here. Secure keys are decrypted below before the result is
        // returned.
        String value = getInstance().userPrefs.getString(key, null);
        if (null != value) {
            // Blank or whitespace-only secure values are returned without decryption. The same
            // rule applies on write in putUserString.
            if (SECURE_KEYS.contains(key) && (value.trim().length() > 0)) {
                // The value is secure and must be decrypted.
                String payload = value;
                // If the serial based decryption fails, fall back to RSA and then to the package AES key.
                try {
                    value = SecureStorage.decryptWithSerial(Utils.getContext(), getUserName(), payload);
                } catch (Exception e) {
                    // The RSA and package-key fallbacks run only when serial decryption throws. An
                    // empty result from the serial step falls through and yields defaultValue.
                    value = SecureStorage.decryptWithRsa(getUserName(), payload);
                    if (TextUtils.isEmpty(value)) {
                        // decryptValue returns its input when it fails, so a value that none of
                        // the three methods can read comes back as stored.
                        value = getInstance().decryptValue(payload);
                    }
                }
            }

            // An empty result, whether stored empty or decrypted to empty, is reported as
            // defaultValue.
            if (!TextUtils.isEmpty(value)) {
                return value;
            } else {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Get a boolean user preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static boolean getUserBoolean(String key, boolean defaultValue) {

        if (getInstance().userPrefs == null) {
            return defaultValue;
        }
        return getInstance().userPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Gets the session username.
     *
     * @return The session username, or empty string if none is active.
     */
    public static String getUserName() {
        // Returns "" rather than null when no session exists. switchUserPrefs ignores "", so the
        // current user file stays in place.
        return getInstance().irisPrefs.getString("uName", "");
    }

    /**
     * Check if a preference has been set for a key.
     *
     * @param key Key to look up
     * @return True if the key exists
     */

    public static boolean hasUserKey(String key) {
        if (null != getInstance().userPrefs) {
            return getInstance().userPrefs.contains(key);
        }
        return false;
    }

    /**
     * Get an integer preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static int getIntPref(String key, int defaultValue) {
        return getInstance().irisPrefs.getInt(key, defaultValue);
    }

    /**
     * Get a long preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static long getLongPref(String key, long defaultValue) {
        return getInstance().irisPrefs.getLong(key, defaultValue);
    }

    /**
     * Get a boolean preference value.
     *
     * @param key     Key to look up
     * @param defaultValue Default value
     * @return Value associated with key if found otherwise default
     */
    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return getInstance().irisPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Same lookup as getBooleanPref.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return getInstance().irisPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Remove a user preference value.
     *
     * @param key Key to remove
     */
    public static void removeUserPref(String key) {

        if (null != getInstance().userPrefs) {
            getInstance().userPrefs.edit().remove(key).commit();
        }
    }

    /**
     * Saves a presence list as JSON to the user's preferences.
     *
     * @param key      The Preferences Key for the list.
     * @param presence The list to store.
     */
    public static void putPresenceList(String key, ArrayList<CallUser> presence) {

        if (null != getInstance().userPrefs) {
            Gson presenceGson = new Gson();
            String jsonString = presenceGson.toJson(presence);
            // Written with apply, which is asynchronous, unlike the other setters here that use
            // commit.
            getInstance().userPrefs.edit().putString(key, jsonString).apply();
        }
    }

    /**
     * Reads a presence list stored as JSON in the user's preferences.
     *
     * @param key The Preferences Key for the list.
     * @return The stored list, or null if none is stored.
     */
    public static ArrayList<CallUser> getPresenceList(String key) {
        // The empty list is never returned. Both "no user file" and "nothing stored" give null.
        ArrayList<CallUser> presenceList = new ArrayList<>();
        if (null != getInstance().userPrefs) {
            String jsonString = getInstance().userPrefs.getString(key, null);
            if (jsonString != null) {
                presenceList = new Gson().fromJson(jsonString, new TypeToken<ArrayList<CallUser>>() {}.getType());
                return presenceList;
            }
        }
        return null;
    }

    /**
     * Set the default dark appearance mode if user has not selected any.
     */
    public static void syncDarkModePref() {
        // An appearance mode of 0 means the user made no choice. Only then does the stored
        // dark-mode flag follow the system.
        if (PreferenceUtil.getIntPref("key_appearance_mode", 0) == 0) {
            boolean mode = false;
            // Only a night-mode value of 2 maps to dark. Any other value maps to light.
            if (Utils.getNightModeValue(Utils.getContext()) == 2) {
                mode = true;
            }

            // The flag is also written when the key is absent. On first run, false is therefore
            // stored explicitly even though it equals the default.
            if (getBooleanPref("key_dark_mode",
                    false) != (mode)
                    || !getInstance().irisPrefs.contains("key_dark_mode")) {
                Logger2.debug(TAG, "[DarkMode] Set device system pref value");
                putBooleanPref("key_dark_mode", mode);
            }

        }
    }

    public static void putIntPref(String key, int value) {
        getInstance().irisPrefs.edit().putInt(key, value).commit();
    }

    /**
     * Save a long preference value.
     *
     * @param key   Key to store
     * @param value Value to store
     */
    public static void putLongPref(String key, long value) {
        getInstance().irisPrefs.edit().putLong(key, value).commit();
    }

    /**
     * Save a string preference value.
     *
     * @param key   Key to store
     * @param value Value to store
     */
    public static void putStringPref(String key, String value) {
        getInstance().irisPrefs.edit().putString(key, value).commit();
    }

    /**
     * Save a boolean preference value.
     *
     * @param key   Key to store
     * @param value Value to store
     */
    public static void putBooleanPref(String key, boolean value) {
        getInstance().irisPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Same write as putBooleanPref.
     */
    public static void setBooleanPref(String key, boolean value) {
        getInstance().irisPrefs
                .edit()
                .putBoolean(key, value)
                .commit();
    }

    /**
     * Removes multiple preference values.
     *
     * @param userPrefList The list of preferences to remove
     */
    public static void removeUserPrefs(List<String> userPrefList) {
        // All removals go into one editor and a single commit. A null list is ignored.
        if (null != userPrefList) {
            Editor editor = getInstance().userPrefs.edit();

            for (String key : userPrefList) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * Decrypts a value encrypted with the AES key derived from the package name.
     *
     * @return Decrypted value, or the given value if decryption is disabled or fails
     */
    private String decryptValue(String value) {
        // Decrypts Base64 text with the package-derived key. Any failure is logged, and the input
        // is returned unchanged.
        if (!ENCRYPTION_ENABLED) {
            return value;
        }

        try {
            // Create key spec based of the package name
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // Generate the cipher
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(android.util.Base64.decode(value, android.util.Base64.DEFAULT));
            // The bytes are decoded with the platform default charset, which matches the getBytes
            // call in encryptValue.
            value = new String(decrypted, 0, decrypted.length);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
            return value;
        }
        return value;
    }

    /**
     * Clear the password data because a failure occurred while using it.
     */
    public void clearPasswordData() {
        // The XSI root and action path are removed together with the encrypted password, using
        // three separate commits.
        getInstance().irisPrefs
                .edit()
                .remove("uPwd")
                .commit();
        getInstance().irisPrefs
                .edit()
                .remove("KEY_CONFIG_XSI_ROOT")
                .commit();
        getInstance().irisPrefs
                .edit()
                .remove("KEY_CONFIG_XSI_ACTION_PATH")
                .commit();
        // Resetting the cache makes the next getPassword call read the prefs again.
        cashePassword = null;
    }

    /**
     * Removes the key value.
     *
     * @param key
     */
    public static void removeIrisPref(String key) {
        getInstance().irisPrefs
                .edit()
                .remove(key)
                .commit();
    }

    /**
     * Store an integer in the user's preference file.
     *
     * @param key   The key to store the value in.
     * @param value The value to store for key.
     */
    public static void putUserInt(String key, int value) {

        if (null != getInstance().userPrefs) {
            getInstance().userPrefs.edit().putInt(key, value).commit();
        }
    }

    /**
     * Remove an item by name.
     *
     * @param key Key to remove
     */
    public static void removeUserValue(String key) {
        if (null != getInstance().userPrefs) {
            getInstance().userPrefs
                    .edit()
                    .remove(key)
                    .commit();
        }
    }

    /**
     * Deletes all user preferences.
     */
    public static void deleteUserPreferences() {
        Logger2.debug(TAG, "Delete User Preferences");
        if (null != getInstance().userPrefs) {
            getInstance().userPrefs
                    .edit()
                    .clear()
                    .commit();
        }
        // Password data lives in the shared file, so it is cleared even when no user file is open.
        getInstance().clearPasswordData();
    }

    public static void putUserLong(String key, long value) {

        if (null != getInstance().userPrefs) {
            getInstance().userPrefs.edit().putLong(key, value).commit();
        }
    }

    public static void putUserString(String key, String value) {
        if (getInstance().userPrefs == null) {
            return;
        }

        // A null value removes the key, so getUserString then returns its default.
        if (null == value) {
            //Remove from preferences
            removeUserPref(key);
        } else {
            String secValue = null;

            // Secure keys are stored encrypted.
            if (SECURE_KEYS.contains(key) && value.trim().length() > 0) {
                // The current user name is passed to encryption, and getUserString passes
                // getUserName() when decrypting.
                secValue = SecureStorage.encryptWithAes(Utils.getContext(), getUserName(), value);
                if (TextUtils.isEmpty(secValue)) {
                    secValue = SecureStorage.encryptWithRsa(Utils.getContext(), getUserName(), value);
                }
            }
            if (TextUtils.isEmpty(secValue)) {
                secValue = value;
            }

            getInstance().userPrefs
                    .edit()
                    .putString(key, secValue)
                    .commit();
        }
    }

    /**
     * Encrypts a value with the AES key derived from the package name.
     *
     * @param value
     */
    private String encryptValue(String value) {
        // Returns the input unchanged when encryption is disabled or any cipher step fails.
        if (!ENCRYPTION_ENABLED) {
            return value;
        }
        try {
            // Create key spec based of the package name
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // Generate the cipher
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(value.getBytes());
            return android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
            return value;
        }
    }

    public static void putUserBoolean(String key, boolean value) {
        if (null != getInstance().userPrefs) {
            getInstance().userPrefs.edit().putBoolean(key, value).commit();
        }
    }

    public static long getLastContactSync() {
        if (null != getInstance().userPrefs) {
            // 0 means never synced. startSync treats a zero enterprise sync time the same way.
            return getInstance().userPrefs.getLong("KEY_LAST_CONTACT_SYNC", 0);
        } else {
            return 0;
        }
    }

    public static long getLastMhSync() {
        if (null != getInstance().userPrefs) {
            return getInstance().userPrefs.getLong("KEY_LAST_MH_SYNC", 0);
        }
        return 0;
    }

    public static long getEnterpriseContactSyncTime() {
        if (null != getInstance().userPrefs) {
            // The key is spelled "Conatct". It must match the writers in
            // SyncDirectorySavedContacts.
            return getInstance().userPrefs.getLong("savedEnterpriseConatctSyncTime", 0);
        }
        return 0;
    }

    public static long getVisualVoicemailRefreshTime() {
        if (null != getInstance().userPrefs) {
            return getInstance().userPrefs.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", 0);
        }
        return 0;
    }

    /**
     * Encrypt a token value.
     *
     * @param value String
     * @return String
     */
    private String encryptSecret(String value) {
        // Without READ_PHONE_STATE the value is returned as plain text. With the permission, the
        // order is AES, then RSA, then the package-derived key.
        String secureValue = null;
        if (PermissionManager.isPermissionGranted(Utils.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            secureValue = SecureStorage.encryptWithAes(Utils.getContext(), getUserName(), value);


            if (TextUtils.isEmpty(secureValue)) {
                secureValue = SecureStorage.encryptWithRsa(Utils.getContext(), getUserName(), value);
            }
            if (TextUtils.isEmpty(secureValue)) {
                secureValue = encryptValue(value);
            }
            return secureValue;
        }

        return value;
    }

    // Return the user's phone number.
    public static String getPhoneNumber(String defaultValue) {
        String phoneNumber = getUserString("uPhoneNo", defaultValue);
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Separators are stripped, so for example "555-0100" becomes "5550100".
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        }
        return phoneNumber;
    }

    public String getCiRefreshToken() {
        String refreshToken = irisPrefs.getString("ci_refresh_token", null);
        refreshToken = decryptStoredToken(refreshToken);
        return refreshToken;
    }

    public String getCiUrl() {
        return irisPrefs.getString("ci_url", null);
    }

    public String getScfEmail() {
        return irisPrefs.getString("key_scf_email", null);
    }

    public boolean isScfConfigured() {
        return irisPrefs.getBoolean("scf_configured", false);
    }

    /**
     * Sets the SCF email address.
     *
     * @param scfEmail The email address
     */
    public void setScfEmail(String scfEmail) {
        Editor editor = irisPrefs.edit();
        editor.putString("key_scf_email", scfEmail);
        editor.commit();
    }

    public boolean isScfPresenceEnabled() {
        return irisPrefs.getBoolean("key_scf_presence_enabled", false);
    }

    public void setScfPresenceEnabled(boolean scfPresenceEnabled) {
        Editor editor = irisPrefs.edit();
        editor.putBoolean("key_scf_presence_enabled", scfPresenceEnabled);
        editor.commit();
    }

    public long getPasswordDialogTime(String userName) {
        // The key is per user name and spelled "Dailog". Renaming it would orphan stored times.
        return getInstance().irisPrefs.getLong(userName + "_lastPasswdDailogDisplay", 0);
    }

    public void setPasswordDialogTime(String userName, long dialogDisplayTime) {
        getInstance().irisPrefs
                .edit()
                .putLong(userName + "_lastPasswdDailogDisplay", dialogDisplayTime)
                .commit();
    }

    public void setScfConfigured(boolean isScfConfigured) {
        Editor editor = irisPrefs.edit();
        editor.putBoolean("scf_configured", isScfConfigured);
        editor.commit();
    }

    /**
     * Clears the stored user name, CI credentials and SCF configuration flag.
     *
     */
    public void clearSession() {
        Editor editor = irisPrefs.edit();
        // These values are blanked rather than removed. The user file is not switched, so
        // userPrefs still points at the previous user's file.
        editor.putString("uName", "");
        editor.putString("ci_client_id", "");
        editor.putString("ci_client_secret", "");
        editor.putString("ci_refresh_token", "");
        editor.putString("ci_url", "");
        editor.putBoolean("scf_configured", false);
        editor.commit();
    }

    public void saveCredentials(String userName, String password, int tokenType, long tokenExpiration,
            String ssoIdpName) {
        Editor editor = irisPrefs.edit();
        // uName is committed before savePassword because encryption reads the user name back
        // through getUserName.
        editor.putString("uName", userName);
        editor.putInt("uTokenType", tokenType);
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.putString("uSsoIdpName", ssoIdpName);
        editor.commit();
        getInstance().savePassword(password);
        cashePassword = null;
        // The user file is switched before the GCM token is removed, so the removal hits the new
        // user's file.
        switchUserPrefs(userName);
        //Remove token as new session is set
        removeUserPref("KEY_GCM_TOKEN");
    }

    public void saveTokens(AuthTokenParams tokenParams) {

        // The token subject becomes the user name only when none is stored. An existing session
        // name is kept.
        if (TextUtils.isEmpty(getUserName())) {
            Editor editor = irisPrefs.edit();
            editor.putString("uName", tokenParams.getSubject());
            editor.commit();
        }
        Editor editor = irisPrefs.edit();
        // The secrets are encrypted after uName is settled, because encryptSecret passes
        // getUserName(). ci_url is stored plain.
        editor.putString("ci_client_id", encryptSecret(tokenParams.getClientId()));
        editor.putString("ci_client_secret", encryptSecret(tokenParams.getClientSecret()));
        editor.putString("ci_refresh_token", encryptSecret(tokenParams.getCiRefreshToken()));
        editor.putString("ci_url", tokenParams.getCiUrl());
        editor.commit();
        switchUserPrefs(getUserName());
        //Remove token as new session is set
        PreferenceUtil.removeUserPref("KEY_GCM_TOKEN");
    }

    public void saveTokenExpiration(String password, long tokenExpiration) {
        Editor editor = irisPrefs.edit();
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.commit();
        getInstance().savePassword(password);
    }

    /**
     * Only one slot is written: uPwd when the permission is granted, otherwise TuPwd. The other
     * slot is left as it was. getPassword moves TuPwd into uPwd later.
     */
    public void savePassword(String password) {
        if (PermissionManager.isPermissionGranted(Utils.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            // Permissions granted - save password encrypted.
            String securePassword = SecureStorage.encryptWithAes(
                    Utils.getContext(),
                    getUserName(),
                    password);

            if (TextUtils.isEmpty(securePassword)) {
                securePassword = SecureStorage.encryptWithRsa(
                        Utils.getContext(),
                        getUserName(),
                        password);
            }
            getInstance().irisPrefs
                    .edit()
                    .putString("uPwd", securePassword)
                    .commit();
        } else {
            // Permissions not granted - save password in plain text in app prefs.
            getInstance().irisPrefs
                    .edit()
                    .putString("TuPwd", password)
                    .commit();
        }
        // Clears the cached password so the next getPassword call returns the new one.
        clearCachedPassword();
    }

    public void switchUserPrefs(String userName) {

        // An empty name keeps the current user file, which may still be null.
        if (!TextUtils.isEmpty(userName)) {
            String userPrefFile = userName + "_IRIS";

            // setup the sharedPreference so all the persistence is user based
            userPrefs = Utils.getContext().getSharedPreferences(userPrefFile, Context.MODE_PRIVATE);
            // On first open of a user's file, markEncrypted empties it and sets the flag.
            markEncrypted(userPrefs);
        }
    }

    public String getDeviceId(String userName) {

        // The ID is cached under CID in the user file. With no user file, nothing is stored and
        // the ID is rebuilt on every call.
        clientId = getUserString("CID", null);
        if (null == clientId) {
            String androidId = Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // The input is the Android ID twice, then "|", the package name, "|" and the user
            // name. For example, "abc", "p.q" and "u" give "abcabc|p.q|u".
            String deviceUniqueId = androidId + androidId + "|";
            deviceUniqueId = deviceUniqueId
                    + (Utils.getContext().getPackageName() + "|")
                    + userName;

            MessageDigest clientDigest = null;
            String digestString = null;
            try {
                // generate the hex digest
                clientDigest = MessageDigest.getInstance("SHA-1");

                // The byte count passed is the string's char count, so it covers the whole array
                // only when every char encodes to one byte.
                clientDigest.update(deviceUniqueId.getBytes(), 0, deviceUniqueId.length());

                byte digestArray[] = clientDigest.digest();
                digestString = Utils.bytesToHex(digestArray);
            } catch (NoSuchAlgorithmException e) {
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }
            if (null == digestString) {
                // When SHA-1 is unavailable a random UUID is used. It only stays stable once
                // stored under CID.
                UUID uuid = UUID.randomUUID();
                digestString = uuid.toString();
            }
            clientId = "Iris-android-" + digestString;

            PreferenceUtil.putUserString("CID", clientId);
        }

        return clientId;
    }

    public String getCiClientId() {
        String clientId = irisPrefs.getString("ci_client_id", null);
        clientId = decryptStoredToken(clientId);
        return clientId;
    }

    public String getCiClientSecret() {
        String clientSectet = irisPrefs.getString("ci_client_secret", null);
        clientSectet = decryptStoredToken(clientSectet);
        return clientSectet;
    }

    /**
     * Null is returned as null. Otherwise decryption tries serial, then RSA, then the
     * package-derived key, and the later steps run only after the serial step throws.
     */
    private String decryptStoredToken(String token) {
        String decryptToken = token;
        if (token != null) {
            try {
                decryptToken = SecureStorage.decryptWithSerial(Utils.getContext(), getUserName(), token);
            } catch (Exception e) {
                decryptToken = SecureStorage.decryptWithRsa(getUserName(), token);
                if (TextUtils.isEmpty(decryptToken)) {
                    decryptToken = getInstance().decryptValue(token);
                    if (!TextUtils.isEmpty(decryptToken)) {
                        getInstance().savePassword(decryptToken);
                    }
                }
            }
        }
        return decryptToken;
    }

    public void clearCachedPassword() {
        cashePassword = null;
    }

    /**
     * Drops the Webex (CI) credentials when the SCF session ends.
     */
    public void clearCiCredentials() {
        // Removes the CI keys, whereas clearSession writes empty strings to them.
        irisPrefs.edit()
                .remove("ci_client_id")
                .remove("ci_client_secret")
                .remove("ci_refresh_token")
                .remove("ci_url")
                .commit();
    }

    /**
     * Writes pending preference changes to disk (before the app goes to the background).
     */
    public static void flush() {
        // Commits an empty edit on the shared file, and on the user file only if one is open.
        getInstance().irisPrefs.edit().commit();
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().commit();
        }
    }
}
