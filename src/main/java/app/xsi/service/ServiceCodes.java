package app.xsi.service;

import java.util.HashMap;

/**
 * An utility that provides functions to map individual service code to its corresponding service name or vice versa.
 */
public class ServiceCodes {

    /**
     * A map between the service name and its corresponding service code.
     */
    static final HashMap<String, Integer> SERVICE_CODES = new HashMap<String, Integer>() {
        {
            // Do Not Disturb
            put("Do Not Disturb", 200);

            // Call Forwarding Always
            put("Call Forwarding Always", 201);

            // Call Forwarding No Answer
            put("Call Forwarding No Answer", 202);

            // Call Forwarding Busy
            put("Call Forwarding Busy", 203);

            // Call Forwarding Not Reachable
            put("Call Forwarding Not Reachable", 204);

            // Remote Office
            put("Remote Office", 205);

            // Calling Line ID Delivery Blocking
            put("Calling Line ID Delivery Blocking", 206);

            // BroadWorks Anywhere
            put("BroadWorks Anywhere", 207);

            // BroadWorks Mobility
            put("BroadWorks Mobility", 208);

            // Simultaneous Ring Personal
            put("Simultaneous Ring Personal", 211);

            // Call Waiting
            put("Call Waiting", 212);

            // Third-Party Voice Mail Support
            put("Third-Party Voice Mail Support", 215);

            // Voice Messaging User
            put("Voice Messaging User", 214);

            // Call Recording
            put("Call Recording", 219);

            // Client License 19
            put("Client License 19", 210);

            // Sequential Ring
            put("Sequential Ring", 213);

            // Call Center
            Integer codeForAllServiceForCallCenter = 216;

            // Call Center - Basic
            put("Call Center - Basic", codeForAllServiceForCallCenter);

            // Call Center - Standard
            put("Call Center - Standard", codeForAllServiceForCallCenter);

            // Call Center - Premium
            put("Call Center - Premium", codeForAllServiceForCallCenter);

            // Basic Call Logs
            put("Basic Call Logs", 217);

            // Enhanced Call Logs
            put("Enhanced Call Logs", 218);

            // Personal Assistant
            put("Personal Assistant", 222);

        }
    };

    /**
     * Gets the integer code of a service.
     * 
     * @param service
     *            The name of the service.
     * @return The code of the service.
     */
    public static Integer getServiceCode(String service) {
        // Returns null for a name that is not in the map, including a different spelling or case,
        // and unboxing that null into an int throws. Basic, Standard and Premium Call Center all
        // map to 216, so the map cannot be inverted to a single name.
        return SERVICE_CODES.get(service);
    }

    /**
     * Gets the name of a service from its service code.
     * 
     * @param serviceType
     *            The type of the service.
     * @return The name of the service.
     */
    public static String getServiceName(int serviceType) {

        // These names are not the map's keys: "Do Not Disturb" maps to 200, but 200 gives
        // "DoNotDisturb". Codes 220 and 221 appear only here. Mapped codes such as 207, 208, 210
        // to 213 and 216 to 219 fall through to "Unknown".
        if (serviceType == 200) {
            return "DoNotDisturb";
        } else if (serviceType == 201) {
            return "CallForwardingAlways";
        } else if (serviceType == 202) {
            return "CallForwardingNoAnswer";
        } else if (serviceType == 203) {
            return "CallForwardingBusy";
        } else if (serviceType == 204) {
            return "CallForwardingNotReachable";
        } else if (serviceType == 205) {
            return "RemoteOffice";
        } else if (serviceType == 206) {
            return "CallingLineIDDeliveryBlocking";
        } else if (serviceType == 214) {
            return "VoiceMessaging";
        } else if (serviceType == 220) {
            return "Greetings";
        } else if (serviceType == 221) {
            return "VoiceMessagingMessages";
        } else if (serviceType == 215) {
            return "ThirdpartyVoiceMailSupport";
        } else if (serviceType == 222) {
            // This name is all lowercase, unlike the others.
            return "personalassistant";
        } else {
            // Any unlisted code, including a negative one, returns this rather than null.
            return "Unknown";
        }
    }
}
