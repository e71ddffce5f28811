/*
 * Ring-splash push payload. parseData reads user, sender, asserted identity, privacy and calling
 * number from the map, defaulting missing or empty entries. The queue passes the whole object to
 * the call controller's notifyRingSplash.
 */
package app.call;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

import app.ui.res.MiscResourceIds;
import app.util.SipUtils;

import java.util.HashMap;

public class RingSplashNotification extends PushNotification {
    final static String FIELD_USER = "user";
    private String user;
    final static String FIELD_PASSERTED_IDENTITY = "passertedIdentity";
    private String assertedIdentity;
    final static String FIELD_PRIVACY = "privacy";
    private boolean privacy;
    final static String FIELD_CALLING_NUMBER = "callingNumber";
    private String callingNumber;
    final static String FIELD_SENDER = "sender";
    private String sender;

    public RingSplashNotification () {
       super(PushNotification.TYPE_RING_SPLASH);
    }

    public void parseData(HashMap<String, String> data) {
        user = getValueOrDefault(data, FIELD_USER, "");
        sender = getValueOrDefault(data, FIELD_SENDER, "");
        assertedIdentity = getValueOrDefault(data, FIELD_PASSERTED_IDENTITY, "");
        // Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or "1" give
        // false.
        privacy = Boolean.parseBoolean(getValueOrDefault(data, FIELD_PRIVACY, "false"));

        callingNumber = getValueOrDefault(data, FIELD_CALLING_NUMBER, "");
        // A missing or empty number becomes the localized no-caller-ID label from the controller's
        // context; otherwise only SipUtils.getUserPart of the value is kept. Parsing therefore
        // needs CallController to supply a context.
        if(TextUtils.isEmpty(callingNumber)) {
            Context ctx = CallController.getInstance().getContext();
            callingNumber = ctx.getString(MiscResourceIds.noCallerIdLabel);
        } else {
            callingNumber = SipUtils.getUserPart(callingNumber);
        }
    }
}
