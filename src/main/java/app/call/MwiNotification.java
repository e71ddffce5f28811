/*
 * Message-waiting push payload. parseData reads the user and four voicemail counters from the map,
 * and the queue forwards only getNewVoicemailCount to the call controller. Counters that are
 * missing or empty default to 0.
 */
package app.call;

import java.util.HashMap;

public class MwiNotification extends PushNotification {
    static String FIELD_USER = "user";
    private String user;

    static String FIELD_NEW_VM_COUNT = "newVM";
    private int newVoicemailCount;
    static String FIELD_OLD_VM_COUNT = "oldVM";
    private int oldVoicemailCount;

    static String FIELD_NEW_URGENT_VM_COUNT = "newUrgentVM";
    private int newUrgentCount;
    static String FIELD_OLD_URGENT_VM_COUNT = "oldUrgentVM";
    private int oldUrgentCount;

    public MwiNotification(){
        super(PushNotification.TYPE_MWI);
    }

    public void parseData(HashMap<String, String> data) {
        user = getValueOrDefault(data, FIELD_USER, "");

        // Integer.parseInt throws NumberFormatException for a value that is present but not
        // numeric, such as "3a". That exception leaves parseData and reaches its caller.
        newVoicemailCount = Integer.parseInt(getValueOrDefault(data, FIELD_NEW_VM_COUNT, "0"));
        oldVoicemailCount = Integer.parseInt(getValueOrDefault(data, FIELD_OLD_VM_COUNT, "0"));

        newUrgentCount = Integer.parseInt(getValueOrDefault(data, FIELD_NEW_URGENT_VM_COUNT, "0"));
        oldUrgentCount = Integer.parseInt(getValueOrDefault(data, FIELD_OLD_URGENT_VM_COUNT, "0"));
    }

    public int getNewVoicemailCount() {
        return newVoicemailCount;
    }
}
