/*
 * Call-update push payload kept as the raw map. The queue forwards getData to the SIP call manager
 * once SIP is online.
 */
package app.call;

import java.util.HashMap;

public class UccNotification extends PushNotification {
    private HashMap<String, String> data;
    public UccNotification() {
        super(PushNotification.TYPE_UCC);
    }

    public void parseData(HashMap<String, String> data) {
        this.data = data;
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
