/*
 * Java front for a native client library. The constructor runs the native init, which must succeed
 * before anything else, then enables the messages delegate, registers a connectivity receiver and
 * passes a multicast delegate to the native side. Connectivity broadcasts go through
 * updateNetworkState, which reports availability changes to native code. Push data maps are
 * rebuilt into one JSON string by buildNotificationPayload, and only payloads whose activity
 * object type is "comment" are forwarded to native processing. terminate unregisters the receiver
 * and releases the native side through finalize and uninit.
 */
package com.cisco.uc.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.cisco.uc.Authenticator;
import com.cisco.uc.ContactManager;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SparkClient;
import com.wx.scf.PlatformUtils;
import com.wx.scf.PlatformUtilsCallback;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SparkClientImpl implements SparkClient {
    private static final String TAG = "SparkClientImpl";

    private ContactManager contactManager;
    private ConversationManager conversationManager;
    private ImageManager imageManager;
    private MessagesManager messagesManager;
    private PresenceManager presenceManager;
    private Authenticator authenticator;

    private long m_handle;
    /**
     * Together with m_hasInternet this is the last reported network state; a connected network
     * never yields "", because getNetworkID always includes a ':'.
     */
    private String m_networkID = "";
    /**
     * Starts true, so the first detected change always sends a "false" to native code before any
     * "true".
     */
    private boolean m_hasInternet = true;
    private Context m_context;
    private ConnectivityManager m_connectivityManager;
    /**
     * Created with the instance but only registered in the constructor, after native init has
     * succeeded.
     */
    private BroadcastReceiver m_receiver = new SparkClientBroadcastReceiver();

    private SparkClientDelegateImpl m_delegate;
    private PlatformUtils platformUtils;

    private static final String NOTIFICATION_HEADER_KEY = "h";
    private static final String NOTIFICATION_MSG_DATA_KEY_ANDROID = "d";
    private static final String NOTIFICATION_MSG_URL_KEY_ANDROID = "u";
    private static final String NOTIFICATION_CALL_LOCUS_URL_KEY = "locusUrl";
    private static final String NOTIFICATION_MSG_ACTIVITY_KEY = "activity";
    private static final String NOTIFICATION_ALERT_TYPE = "alertType";
    private static final String ALERT_TYPE_FULL = "full";
    private static final String NOTIFICATION_MSG_URL_KEY = "activityUrl";
    private static final String NOTIFICATION_MSG_DATA_KEY = "data";
    private static final String NOTIFICATION_ID = "notificationId";
    /**
     * The 'Z' is a literal character, so the output is only correct because the constructor sets
     * the formatter to UTC.
     */
    private SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Order matters: native init must return true before enableDelegate is called, and a false
     * result aborts construction with an Exception, so the receiver is never registered for a
     * failed client.
     */
    public SparkClientImpl(Context context, Authenticator auth, SparkClientContext sparkClientContext) throws Exception {
        m_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        m_delegate = new SparkClientDelegateImpl();

        platformUtils = new PlatformUtils(context);
        if (!init(auth, sparkClientContext, platformUtils)) {
            throw new Exception("Unable to initialize SparkClientImpl");
        }
        messagesManager.enableDelegate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        m_context = context;
        m_context.registerReceiver(m_receiver, filter);

        setDelegateNative(m_delegate);
    }

    /**
     * Rebuilds the push map as JSON in which the raw 'd', 'h' and 'data' values are embedded as
     * JSON text rather than quoted strings. Unique tokens are stored as string values, and after
     * toString each quoted token is replaced by the raw value. Example:
     * d={"object":{"objectType":"comment"}}, h={"k":1}, id "n1" gives
     * {"data":{"activity":{"object":{"objectType":"comment"}}},"h":{"k":1},"alertType":"full","notificationId":"n1"},
     * with key order left to JSONObject.
     */
    private String buildNotificationPayload(Map<String, String> notification, String notificationID)
            throws Exception {
        // Used unchanged, apart from the added notificationId and any 'data' token, when none of
        // 'd', 'u' or 'locusUrl' is present.
        JSONObject notificationJson = new JSONObject(notification);

        // raw values that replace the placeholders in the final string
        String data = "";
        String headers = "";
        String dataLarge = "";

        // Each token is inserted only when its source key exists, so a token is never replaced by
        // an unset empty string. If a raw value is not valid JSON text, the returned string is not
        // valid JSON either.
        String tempData = "DATA_6f381150-ba1a-4569-85e0-3a28991b2c27_DATA";
        String tempHeaders = "H_15d6e354-ac8e-4d1d-94dc-0044ca262afd_H";
        String tempActivityURLData = "D_c61ef87e-53ae-484a-b12a-0ef1767205dd_D";

        // Extract Notification
        for (Map.Entry<String, String> entry : notification.entrySet()) {

            String key = entry.getKey();
            switch (key) {
            case NOTIFICATION_MSG_DATA_KEY:
                dataLarge = entry.getValue();
                break;
            case NOTIFICATION_MSG_DATA_KEY_ANDROID:
                data = entry.getValue();
                break;
            case NOTIFICATION_HEADER_KEY:
                headers = entry.getValue();
                break;
            default:
                break;
            }
        }

        // Places the raw 'd' value at data.activity, which is the path handlePushNotification
        // later reads.
        if (notification.containsKey(NOTIFICATION_MSG_DATA_KEY_ANDROID)) { // 'd':...

            JSONObject dataObject = new JSONObject();
            JSONObject activityObject = new JSONObject();
            activityObject.put(NOTIFICATION_MSG_ACTIVITY_KEY, tempActivityURLData);
            dataObject.put(NOTIFICATION_MSG_DATA_KEY, activityObject);

            if (notification.containsKey(NOTIFICATION_HEADER_KEY)) {
                dataObject.put(NOTIFICATION_HEADER_KEY, tempHeaders);
            }

            dataObject.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);
            notificationJson = dataObject;

        }

        // Builds a new object, so the payload keeps only activityUrl, the optional header and
        // alertType.
        if (notification.containsKey(NOTIFICATION_MSG_URL_KEY_ANDROID)) { // 'u':...

            JSONObject dataObject = new JSONObject();
            dataObject.put(NOTIFICATION_MSG_URL_KEY, notificationJson.getString(NOTIFICATION_MSG_URL_KEY_ANDROID));

            if (notification.containsKey(NOTIFICATION_HEADER_KEY)) {
                dataObject.put(NOTIFICATION_HEADER_KEY, tempHeaders);
            }

            dataObject.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);
            notificationJson = dataObject;
        }

        if (notification.containsKey(NOTIFICATION_CALL_LOCUS_URL_KEY)) { // 'locusUrl':...
            JSONObject dataObject = new JSONObject();
            dataObject.put(NOTIFICATION_CALL_LOCUS_URL_KEY, notificationJson.getString(NOTIFICATION_CALL_LOCUS_URL_KEY));
            dataObject.put(NOTIFICATION_ALERT_TYPE, ALERT_TYPE_FULL);
            notificationJson = dataObject;
        }

        // Writes into whichever object the earlier branches left, either the full original map or
        // a rebuilt object.
        if (notification.containsKey(NOTIFICATION_MSG_DATA_KEY)) { // 'data':...

            notificationJson.put(NOTIFICATION_MSG_DATA_KEY, tempData);
            // check now for Header, Data
            if (notification.containsKey(NOTIFICATION_HEADER_KEY)) {
                notificationJson.put(NOTIFICATION_HEADER_KEY, tempHeaders);
            }
        }

        // Added last so that it is present in every shape of payload.
        notificationJson.put(NOTIFICATION_ID, notificationID);

        // Replace Data
        String notificationString = notificationJson.toString().replace("\"" + tempActivityURLData + "\"", data)
                .replace("\"" + tempHeaders + "\"", headers).replace("\"" + tempData + "\"", dataLarge);

        return notificationString;
    }

    /**
     * Returns "TYPE:extra" for a connected network and "" otherwise. A null extra info becomes the
     * text "null" through string concatenation, for example "WIFI:null".
     */
    private String getNetworkID() {
        NetworkInfo info = m_connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.getTypeName() + ":" + info.getExtraInfo();
        }
        return "";
    }

    private native void internetAvailabilityChanged(boolean isAvailable);

    /**
     * Compares the current network ID and connected flag with the stored ones and reports a change
     * if either one differs. This covers both a switch between networks and a drop or return of
     * the same network.
     */
    private void updateNetworkState() {
        NetworkInfo info = m_connectivityManager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();

        String networkID = getNetworkID();
        boolean networkIDChanged = false;
        if (!networkID.equals(m_networkID) || isConnected != m_hasInternet) {
            networkIDChanged = true;
        }
        Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected + ", previousNetworkConnectedState: "
                + m_hasInternet + ", networkID: " + networkID + ", previousNetworkID: " + m_networkID);
        if (networkIDChanged) {
            Log.v(TAG, "[reconnect] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
            // When the previous state was up, native code always sees a disconnect first.
            // Switching WIFI to MOBILE sends false then true; losing the network sends only false.
            if (m_hasInternet) { // disconnect before processing the new connected event
                internetAvailabilityChanged(false);
            }
            if (isConnected) {
                internetAvailabilityChanged(true);
            }
            // Stored only after native code has been notified, so a broadcast that repeats the
            // same state sends nothing.
            m_hasInternet = isConnected;
            m_networkID = networkID;
        }
    }

    @Override
    protected void finalize() {
        // Also called directly by terminate, so native teardown happens there and not only on
        // garbage collection.
        uninit();
    }

    private native void setDelegateNative(SparkClientDelegateImpl delegate);

    private native boolean uninit();

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public ContactManager getContactManager() {
        return contactManager;
    }

    @Override
    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    @Override
    public ImageManager getImageManager() {
        return imageManager;
    }

    @Override
    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    @Override
    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    @Override
    public native boolean checkIsUserDBCorrupt();

    @Override
    public native SearchHelper createSearchHelper();

    @Override
    public native void handlePowerEvent(int eventId);

    @Override
    public native boolean isLoggedIn();

    @Override
    public native boolean isLoggingIn();

    @Override
    public native boolean isMercuryConnected();

    /**
     * Walks data.activity.object.objectType in the rebuilt payload. A missing key or invalid JSON
     * throws JSONException, which is logged, and the method returns false. A payload with no 'd'
     * or 'data' entry has no data object and ends the same way.
     */
    @Override
    public boolean handlePushNotification(Map<String, String> data, String notificationId) {
        boolean isMatch = false;
        try {
            String pnsString = buildNotificationPayload(data, notificationId);
            JSONObject pnsJSON = new JSONObject(pnsString);
            JSONObject dataJSON = pnsJSON.getJSONObject("data");
            JSONObject actJSON = dataJSON.getJSONObject("activity");
            String strObjectType = actJSON.getJSONObject("object").getString("objectType");

            // Only "comment" activities reach native processing. Other types are parsed but return
            // false.
            if (strObjectType != null && strObjectType.equals("comment")) {
                isMatch = true;
                processPushNotification(pnsString);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing push payload", e);
        }

        return isMatch;
    }

    @Override
    public native void registerPushNotificationToken(String token);

    @Override
    public void registerDelegate(SparkClientDelegate delegate, Looper thread) {
        m_delegate.register(delegate, thread);
    }

    @Override
    public native void removeUserDatabase();

    private native void processPushNotification(String payload);

    private native boolean init(Authenticator auth, SparkClientContext sparkClientContext,
            PlatformUtilsCallback platformUtilsCallback);

    /**
     * Always returns true; the real initialization is the native init run by the constructor.
     */
    @Override
    public boolean init() {
        return true;
    }

    /**
     * An inner (non-static) class so it can call updateNetworkState on the enclosing client.
     * Broadcasts with any other action are ignored.
     */
    class SparkClientBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNetworkState();
            }
        }
    }

    /**
     * Each method wraps one SparkClientDelegate callback in a Notification and hands it to the
     * inherited notify, which applies it to registered targets. Parameters are final so the
     * anonymous classes can capture them.
     */
    static class SparkClientDelegateImpl extends MultiCastDelegate<SparkClient.SparkClientDelegate> {
        public SparkClientDelegateImpl() {
        }

        void onInitializationFailed(final int error) {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onInitializationFailed(error);
                }
            });
        }

        void onNetworkStatusChanged(final int status) {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onNetworkStatusChanged(status);
                }
            });
        }

        void onReAuthRequired() {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onReAuthRequired();
                }
            });
        }

        /**
         * Passes all five identifiers to each target unchanged and in the same order.
         */
        void onReceivedMessage(final String localID, final String bubbleID, final String spaceID,
                final String userId, final String event) {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onReceivedMessage(localID, bubbleID, spaceID, userId, event);
                }
            });
        }

        void onSignedIn() {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onSignedIn();
                }
            });
        }

        void onSignedOut() {
            notify(new Notification<SparkClient.SparkClientDelegate>() {
                @Override
                public void notify(SparkClient.SparkClientDelegate target) {
                    target.onSignedOut();
                }
            });
        }
    }

    /**
     * The receiver is unregistered before native teardown, so no connectivity change can reach
     * native code after uninit. Setting m_context to null keeps a second call from unregistering
     * again, which Android rejects with IllegalArgumentException.
     */
    @Override
    public void terminate() {
        if (m_context != null) {
            m_context.unregisterReceiver(m_receiver);
            m_context = null;
        }
        m_receiver = null;

        authenticator = null;

        // Runs the native uninit now instead of waiting for garbage collection.
        finalize();
    }

    @Override
    public void unregisterDelegate(SparkClientDelegate delegate) {
        m_delegate.unregister(delegate);
    }
}
