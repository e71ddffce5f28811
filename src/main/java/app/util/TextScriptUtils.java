package app.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Text helpers: blank checks, phone number comparison and the parts of a Jabber id.
 */
public class TextScriptUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True when both are given and are the same phone number (ignoring formatting). */
    public static boolean phoneNumbersMatch(String first, String second) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
            return false;
        }
        return first.equals(second) || PhoneNumberUtils.compare(first, second);
    }

    /** The node (user) of "node@domain", or "" when there is no '@'. */
    public static String getJidNode(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : "";
    }

    /** The domain of "node@domain", or the whole text when there is no '@'. */
    public static String getJidDomain(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(at + 1) : jid;
    }
}
