/*
 * Reads the running package's version name from the package manager. If the lookup fails, it logs
 * the error and returns a fixed fallback.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    
    public static String getVersionName(Context context) {
        String versionName;
        PackageManager manager = context.getPackageManager();
        
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.errorWithCause(Logger2.ccTagFor(AppVersion.class), "", e);
            // A lookup failure falls back to this constant instead of propagating the exception.
            versionName = "1.0";
        }

        return versionName;
    }
}
