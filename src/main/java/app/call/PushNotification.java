/*
 * Base for the parsed push payloads: each subclass fixes its type string in the constructor, and
 * the queue dispatches on getType. getValueOrDefault treats an absent key and an empty string
 * alike, returning the default for both.
 */
package app.call;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class PushNotification {
    public static String TYPE_NEW_CALL = "NewCall";

    public static String TYPE_MWI = "MWI";

    public static String TYPE_RING_SPLASH = "RngSplsh";

    public static String TYPE_CALL_UPDATE = "CallUpd";

    public static String TYPE_DEREGISTER = "Dereg";
    public static String TYPE_UCC = "UCC";
    /**
     * Key of the payload entry whose value selects the subclass in
     * PushNotificationQueue.onNewPushNotification.
     */
    protected static String TYPE_FIELD = "type";
    private String type;

    public String getType() {
        return type;
    }

    public String getValueOrDefault(HashMap<String, String> hashMap, String key, String defaultValue) {
        String value = hashMap.get(key);
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }

    public PushNotification(String type) {
        this.type = type;
    }
}
