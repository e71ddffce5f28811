/*
 * Static helpers for converting between SIP or tel addresses and bare numbers, building person
 * names, and checking the device and thread. Address helpers strip one leading sip:, sips: or tel:
 * (case-insensitive), then cut at '@' or ';'. toSipUri and the name-order helpers read the
 * CallController singleton's configuration and fall back quietly when no controller exists.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.config.parser.ServiceSettings2;
import app.xsi.contact.Contact2;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;

/**
 * Helpers for SIP addresses, caller names and the device the calls run on.
 */
public class SipUtils {

    /**
     * Each prefix includes its colon, so "sips:" never matches "sip:".
     */
    private static final String[] SCHEMES = {"sip:", "sips:", "tel:"};

    private static String stripScheme(String uri) {
        for (String scheme : SCHEMES) {
            // Matching ignores case, so "SIP:100" becomes "100". Only the first matching prefix is
            // removed, and only once.
            if (uri.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return uri.substring(scheme.length());
            }
        }
        return uri;
    }

    /** The user part of a SIP or tel URI ("sip:2002@example.com;user=phone" gives "2002"); a plain number is kept. */
    public static String getUserPart(String uri) {
        // Null and empty input are returned as given, so null stays null.
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }
        String user = stripScheme(uri.trim());
        int at = user.indexOf('@');
        if (at >= 0) {
            user = user.substring(0, at);
        }
        // Parameters are cut after the host is dropped, so "tel:+15550100;ext=7" has no '@' and
        // yields "+15550100".
        int params = user.indexOf(';');
        if (params >= 0) {
            user = user.substring(0, params);
        }
        return user;
    }

    /** The address without its scheme and URI parameters ("tel:+123;ext=4" gives "+123"). */
    public static String stripParameters(String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }
        String stripped = stripScheme(address.trim());
        int params = stripped.indexOf(';');
        if (params >= 0) {
            stripped = stripped.substring(0, params);
        }
        return stripped;
    }

    /** A SIP URI for a number or address; a number gets the SIP domain of the config. */
    public static String toSipUri(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String address = number.trim();
        // An address that already has a scheme comes back trimmed but otherwise unchanged, so
        // "tel:123" stays a tel URI.
        for (String scheme : SCHEMES) {
            if (address.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return address;
            }
        }
        if (address.indexOf('@') < 0) {
            CallController controller = CallController.getInstance();
            String domain = controller != null ? controller.getUCConfiguration().getDomain() : null;
            if (!TextUtils.isEmpty(domain)) {
                address = address + "@" + domain;
            }
        }
        return "sip:" + address;
    }

    /**
     * Array positions are kept: a null element gives a null entry, and a null array gives an empty
     * array rather than null.
     */
    public static String[] toUserStrings(IUri[] uris) {
        if (uris == null) {
            return new String[0];
        }
        String[] users = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            users[i] = uris[i] != null ? uris[i].getUserName() : null;
        }
        return users;
    }

    public static boolean isLastNameFirst() {
        CallController controller = CallController.getInstance();
        if (controller == null) {
            return false;
        }
        ServiceSettings2 config = controller.getUCConfiguration();
        // The comparison ignores case and tolerates a null setting. Any value other than "last"
        // means first name first.
        return "last".equalsIgnoreCase(config.getDisplayOrder());
    }

    /**
     * The name to show for a person: first and last name in the configured order, else (when
     * fallbackToDisplayName) the display name.
     */
    public static String formatDisplayName(String displayName, String firstName, String lastName,
                                           boolean lastNameFirst, boolean fallbackToDisplayName) {
        // Empty strings count as missing, just like null.
        boolean hasFirst = !TextUtils.isEmpty(firstName);
        boolean hasLast = !TextUtils.isEmpty(lastName);
        if (hasFirst && hasLast) {
            // With "Ann" and "Lee", this gives "Lee, Ann" when lastNameFirst is true and "Ann Lee"
            // otherwise.
            return lastNameFirst ? lastName + ", " + firstName : firstName + " " + lastName;
        } else if (hasFirst) {
            return firstName;
        } else if (hasLast) {
            return lastName;
        }
        // With no names and no fallback the result is null, which callers must handle.
        return fallbackToDisplayName ? displayName : null;
    }

    public static String getContactDisplayName(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        // Fallback is on, so a contact without first or last name shows contact.getName(), which
        // can itself be null.
        return formatDisplayName(contact.getName(), contact.getFirstName(), contact.getLastName(),
                isLastNameFirst(), true);
    }

    public static int getDimensionPixelOffset2(Context context, int dimenId) {
        // getDimensionPixelOffset truncates the scaled pixel value toward zero, where
        // getDimensionPixelSize would round.
        return context.getResources().getDimensionPixelOffset(dimenId);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies the window token, and flag 0 puts no condition on hiding.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** True on ChromeOS (Android apps on ARC), which has no handset audio. */
    public static boolean isArcDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isMainThread() {
        // A thread without a looper has a null myLooper, so this is true only on the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
