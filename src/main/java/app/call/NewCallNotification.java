/*
 * Incoming-call push payload. parseData extracts the sender and calling number, defaulting each to
 * "", and keeps the whole map so the queue can hand it to the SIP call manager once SIP is online.
 */
package app.call;

import java.util.HashMap;

public class NewCallNotification extends PushNotification {
    static String FIELD_SENDER = "sender";
    private String sender;
    static String FIELD_CALLING_NUMBER = "callingNumber";
    private String callingNumber;
    private HashMap<String, String> data;
    
    public NewCallNotification() {
        super(PushNotification.TYPE_NEW_CALL);
    }

    public void parseData(HashMap<String, String> data) {
        sender = getValueOrDefault(data, FIELD_SENDER, "");
        callingNumber = getValueOrDefault(data, FIELD_CALLING_NUMBER, "");
        // The map reference itself is stored, so later changes made by the caller are visible
        // through getData.
        this.data = data; 
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public String getSender() {
        return sender;
    }
}
