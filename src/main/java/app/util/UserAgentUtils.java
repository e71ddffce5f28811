package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.log.AppVersion;

import com.belrito.ucaas.beta.R;

/**
 * How the app names itself to the servers (SIP and XSI user agent, XMPP resource) and the sound of its
 * notifications.
 */
public class UserAgentUtils {

    public static String getUserAgent(Context context) {
        return context.getString(R.string.app_name) + "/" + AppVersion.getVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static String getXmppResource(Context context) {
        return context.getString(R.string.app_name).replace(' ', '_') + "_Android_" + Build.MODEL.replace(' ', '_');
    }

    /** The notification sound of the app. */
    public static Uri getAppIconUri(Context context) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                + R.raw.system_notification);
    }
}
