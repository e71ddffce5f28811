/*
 * Persists and recovers what is needed to restore a login session. storeRestoreInfo writes the XSI
 * root, action path, user, encrypted password, token type and remember flag to default shared
 * preferences, and writes the encrypted UC config and the sealed call settings to private per-user
 * files. hasRestoreInfo checks that the key entries exist, and restoreInfo decrypts them back into
 * the live preferences and the static password. clearRestoreInfo blanks the entries and deletes
 * the files. The remaining members are preference getters and setters that fall back to
 * PreferenceUtil or the current UC configuration.
 */
package org.belrito.iris.util;

import app.auth.crypto.SecureStorage;
import app.config.parser.DualPersonaHelper;
import app.log.Logger2;
import app.xsi.service.XsiClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;

public class RestoreInfoStore extends DualPersonaHelper {
    /**
     * Held only in memory; restoreInfo sets it to the recovered password, which may be null.
     */
    private static String password;

    /**
     * True only when restore_url, restore_user and restore_pass are all non-empty; after
     * clearRestoreInfo writes empty strings to them, this returns false.
     */
    public static boolean hasRestoreInfo()
    {
        Logger2.debug("RESTORE","checking restoreInfo");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return  !TextUtils.isEmpty(defaultSharedPreferences.getString("restore_url",""))&&
                !TextUtils.isEmpty(defaultSharedPreferences.getString("restore_user",""))&&
                !TextUtils.isEmpty(defaultSharedPreferences.getString("restore_pass", ""));
    }

    /**
     * The reachability check runs first, so an unreachable URL changes no live preference and
     * returns false. A reachable URL with no recoverable password still writes the URL, user,
     * action path and token type, then returns false.
     */
    public static boolean restoreInfo()
    {
        Logger2.debug("RESTORE","restoring restoreInfo");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentUsername = defaultSharedPreferences.getString("restore_user", "");
        // The user name is stored in clear and is the key for every decryption in this method.
        String decryptedXsiURL = app.auth.crypto.SecureStorage.decryptWithRsa(currentUsername, defaultSharedPreferences.getString("restore_url", ""));
        if(XsiClient.isReachableUrl(decryptedXsiURL)) {
            setXsiUrl(decryptedXsiURL);
            setLastLoggedInUser(currentUsername);
            setXsiActionsPath(SecureStorage.decryptWithRsa(currentUsername, defaultSharedPreferences.getString("restore_action_path", "")));
            String pass = null;
            // Serial-based decryption is tried first, and any exception it throws is swallowed. An
            // empty result then falls back to RSA decryption below.
            try {
                pass = SecureStorage.decryptWithSerial(context, currentUsername, defaultSharedPreferences.getString("restore_pass", ""));
            } catch (Exception e) {
            }
            if(TextUtils.isEmpty(pass)) {
                pass = SecureStorage.decryptWithRsa(currentUsername, defaultSharedPreferences.getString("restore_pass", ""));
            }
            setPassword(pass);
            saveLastTokenType(defaultSharedPreferences.getInt("restore_token_type",-1));
            return !TextUtils.isEmpty(pass);
        }
        return false;
    }

    private static void saveLastTokenType(int type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_token_type", type).apply();
    }

    public static void setPassword(String pass) {
        password = pass;
    }

    /**
     * Like the other setters here, apply() updates the in-memory preferences at once and writes to
     * disk in the background, so later reads in this process see the new value.
     */
    public static void setLastLoggedInUser(String user){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_logged_in_user", user).apply();
    }

    public static void setDisplayNameOrder(String displayNameOrder){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("display_name_order", displayNameOrder).apply();
    }

    public static void setScaIncomingLinePort(String linePort){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_incoming_line_port", linePort).apply();
    }

    public static void setScaOutgoingLinePort(String linePort){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_outgoing_line_port", linePort).apply();
    }

    public static void setShortName(String name){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("short_name", name).apply();
    }

    public static void setXsiActionsPath(String xsiActionsPath){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_actions_path", xsiActionsPath).apply();
    }

    public static void setXsiUrl(String xsiURL){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_url", xsiURL).apply();
    }

    public static boolean isRememberPassword(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_password", false);
    }

    /**
     * Returns without writing when the settings are null or no uName preference is set. The file
     * name is the user name followed by callsettings.data, so user u1 gives u1callsettings.data.
     */
    public static void storeCallSettings(CallSettingsData settingsData){
        String userName = PreferenceUtil.getStringPref("uName", null);


        if(settingsData ==null||TextUtils.isEmpty(userName))
            return;

        FileOutputStream fs = null;
        try {
            fs = context.openFileOutput(userName + "callsettings.data", Context.MODE_PRIVATE);
            // The object is sealed with the user name as its key, so getStoredCallSettings must
            // read it under the same uName.
            SecureStorage.writeSealedObject(context, userName,settingsData, fs);
            fs.flush();
            fs.close();
        } catch (Exception e) {
            Logger2.errorWithCause(logTag,"",e);
        }
    }

    /**
     * Snapshots the current CallController session. The URL, action path and PN FAC are
     * RSA-encrypted and the password is AES-encrypted, all keyed by the current user name, which
     * is stored in clear as restore_user.
     */
    public static void storeRestoreInfo(String configXml, CallSettingsData callSettings) {
        Logger2.debug("RESTORE","storing restoreInfo");
        String currentUsername = CallController.getInstance().getCurrentUsername();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("restore_url", SecureStorage.encryptWithRsa(context, currentUsername, getServerXsiRoot()));
        editor.putString("restore_action_path", SecureStorage.encryptWithRsa(context, currentUsername, getXsiActionPath()));
        editor.putString("restore_user", currentUsername);
        editor.putString("restore_pass", SecureStorage.encryptWithAes(context, currentUsername, CallController.getInstance().getCurrentPassword()));
        editor.putInt("restore_token_type",CallController.getInstance().getTokenType());
        editor.putBoolean("restore_remeber_pass",isRememberPassword());
        String restorePN = CallController.getInstance().getFacPNRetrieve();
        // The PN FAC entry is written only when one exists; otherwise any earlier value stays
        // until clearRestoreInfo blanks it.
        if(!TextUtils.isEmpty(restorePN))
            editor.putString("key_restore_pn_fac", SecureStorage.encryptWithRsa(context,currentUsername,restorePN));

        editor.apply();

        // A null or empty configXml leaves any earlier config file in place. Otherwise the
        // AES-encrypted text is written as UTF-8 to the user name followed by config.xml.
        if(!TextUtils.isEmpty(configXml)) {
            configXml = app.auth.crypto.SecureStorage.encryptWithAes(context, currentUsername, configXml);
            FileOutputStream fs = null;
            try {
                fs = context.openFileOutput(currentUsername + "config.xml", Context.MODE_PRIVATE);
                fs.write(configXml.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Logger2.errorWithCause(logTag,"",e);
            }
            finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (Exception e) {
                        Logger2.errorWithCause(logTag, "Cannot close config file input stream", e);
                    }
                }
            }
        }
        // This file is named from the uName preference, not from CallController's user, and
        // clearRestoreInfo deletes restore_user plus callsettings.data. The file is therefore
        // removed only when those two names are equal.
        storeCallSettings(callSettings);
    }

    /**
     * Overwrites the restore entries with empty strings, -1 and false rather than removing them.
     * The file prefix is read before apply blanks restore_user, which keeps the deletes from using
     * an empty prefix. A missing file makes deleteFile return false, which is only logged.
     */
    public static void clearRestoreInfo() {
        Logger2.debug("RESTORE","clearing restoreInfo");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fileName = defaultSharedPreferences.getString("restore_user", "");
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString("restore_url", "");
        editor.putString("restore_action_path", "");
        editor.putString("restore_user", "");
        editor.putString("restore_pass", "");
        editor.putString("key_restore_pn_fac", "");
        editor.putInt("restore_token_type",-1);
        editor.putBoolean("restore_remeber_pass",false);
        editor.apply();
        boolean deleted = context.deleteFile(fileName + "config.xml");
        Logger2.debug(logTag, "Config file deleted: " + deleted);
        deleted = context.deleteFile(fileName + "callsettings.data");
        Logger2.debug(logTag, "Callsettings file deleted: " + deleted);
    }

    /**
     * Falls back to the UC configuration's display order when display_name_order was never stored
     * or is empty.
     */
    public static String getDisplayNameOrder(){
        String nameFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("display_name_order", "");
        if(TextUtils.isEmpty(nameFormat)) {
            nameFormat = CallController.getInstance().getUCConfiguration().getDisplayOrder();
        }
        return nameFormat;
    }

    public static String getOwnLinePort(){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("own_line_port", "");
    }

    public static String getScaIncomingLinePort(){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_incoming_line_port", "");
    }

    public static String getScaOutgoingLinePort(){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_outgoing_line_port", "");
    }

    /**
     * Prefers the config-supplied XSI root over the uServerAdd preference. When neither is set it
     * returns an empty string, never null.
     */
    public static String getServerXsiRoot(){
        String configXsiRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ROOT", null);
        String xsIRoot = PreferenceUtil.getStringPref("uServerAdd", null);
        if(!TextUtils.isEmpty(configXsiRoot))
            return configXsiRoot;
        else if(!TextUtils.isEmpty(xsIRoot))
            return xsIRoot;
        return  "";
    }

    public static String getShortName(){
        String shortname = PreferenceManager.getDefaultSharedPreferences(context).getString("short_name", "");
        if(TextUtils.isEmpty(shortname)) {
            shortname = CallController.getInstance().getUCConfiguration().getNameFormat();
        }
        return shortname;
    }

    /**
     * Unseals the uName user's call settings with the given salt. A non-empty salt plus a
     * successful read re-stores the settings through storeCallSettings. A StreamCorruptedException
     * under a salt other than the device serial retries once with the serial, and the equality
     * check stops a further retry. Any other failure returns null; a null salt skips the re-store.
     */
    public static CallSettingsData getStoredCallSettings(String salt){
        Logger2.debug("RESTORE","getStoredCallSettings");
        String userName = PreferenceUtil.getStringPref("uName",null);

        try {
            FileInputStream fs =context.openFileInput(userName+"callsettings.data");
            CallSettingsData callSettings =(CallSettingsData) SecureStorage.readSealedObject(context,userName,fs,salt);
            fs.close();
            if(!TextUtils.isEmpty(salt))
                storeCallSettings(callSettings);
            return callSettings;
        } catch (Exception e) {
            Logger2.errorWithCause(logTag,"",e);
            if(e instanceof StreamCorruptedException && !TextUtils.equals(salt, SecureStorage.getDeviceSerial())){
                return getStoredCallSettings(SecureStorage.getDeviceSerial());
            }
            return null;
        }
    }


    /**
     * Reads the whole config file for restore_user in 16 KB chunks, then decrypts it with the
     * serial-based method keyed by that user. Any read or decrypt failure is logged and returns
     * null.
     */
    public static String getStoredUcConfig() {
        Logger2.debug("RESTORE","getStoredUCConfig");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fileName = defaultSharedPreferences.getString("restore_user", "");
        FileInputStream fis = null;
        StringBuilder ucConfigXML = new StringBuilder();
        try {
            fis = context.openFileInput(fileName + "config.xml");
            byte[] inputBytes = new byte[16384]; // 16K
            int bytesRead;

            while ((bytesRead = fis.read(inputBytes)) != -1) {
                ucConfigXML.append(new String(inputBytes, 0, bytesRead, StandardCharsets.UTF_8));
            }
            fis.close();
            return app.auth.crypto.SecureStorage.decryptWithSerial(context, fileName, ucConfigXML.toString());
        } catch (Exception e) {
            Logger2.errorWithCause(logTag,"",e);
            if(fis!=null){
                try {
                    fis.close();
                } catch (Exception e1){
                    Logger2.errorWithCause(logTag,"Cannot close FileInputStream",e1);
                }
            }
            return null;
        }
    }

    /**
     * Uses the same precedence as getServerXsiRoot: the config action path, then uAction, then an
     * empty string.
     */
    public static String getXsiActionPath(){
         String xisActionPath =PreferenceUtil.getStringPref( "KEY_CONFIG_XSI_ACTION_PATH", null);
         String uAction = PreferenceUtil.getStringPref( "uAction", null);
         if(!TextUtils.isEmpty(xisActionPath))
            return xisActionPath;
         else if(!TextUtils.isEmpty(uAction))
             return uAction;
         return "";
    }
}
