/*
 * Formats a SIP URI's user part as a phone number using the platform formatter.
 */
package app.log;

import android.telephony.PhoneNumberUtils;

public class UriFormatter {

    public static String formatSipUri(String uri) {
        String result;
        // Splits at the first '@' and keeps the host part verbatim; without an '@', the whole
        // string is formatted.
        int index = uri.indexOf('@');
        if (index > -1) {
            String userLabel = uri.substring(0, index);
            userLabel = PhoneNumberUtils.formatNumber(userLabel);
            result = userLabel + "@" + uri.substring(index + 1);
        } else {
            result = PhoneNumberUtils.formatNumber(uri);
        }
        return result;
    }
}
