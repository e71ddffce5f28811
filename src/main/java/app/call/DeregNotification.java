/*
 * Push payload for a deregistration sent by the server. parseData copies the "user" and "reason"
 * entries, turning missing or empty values into "", and the queue compares getReason against the
 * two reason constants.
 */
package app.call;

import java.util.HashMap;

public class DeregNotification extends PushNotification {
    private String user;
    private String reason;
    public static String REASON_DEVICE_TOKEN_LIMIT = "DeviceTokenLimitExceeded";
    public static String REASON_REGISTRATION_FAILED = "RegistrationFailed";


    public DeregNotification() {
        super(PushNotification.TYPE_DEREGISTER);
    }

    public void parseData(HashMap<String, String> data) {
        user = getValueOrDefault(data, "user", "");
        reason = getValueOrDefault(data, "reason", "");
    }

    public String getReason() {
        return reason;
    }
}
