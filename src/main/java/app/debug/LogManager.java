/*
 * Configures local, file and remote logging from a resource switch and a user preference, sends
 * log archives by email, and turns on crash reporting. getOrCreate creates a single instance
 * holding the application context; getInstance returns null until then. configureLogging is the
 * central step: setLoggingEnabled stores the preference and calls it, and sendLogs calls it when
 * storage permission was just obtained. It ends by updating remote logging and refreshing the HTTP
 * client. sendLogsWithPermissions is the entry point for sending, and it requests storage
 * permission before sendLogs runs.
 */
package app.debug;

import app.log.CrashHandler;
import app.log.Logger2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.contacts.PermissionManager;

import com.belrito.ucaas.beta.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

import org.belrito.iris.util.DeviceUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class LogManager {
    private static LogManager instance;
    private static final Object instanceLock = new Object();
    /**
     * Holds the application context so the singleton does not keep an activity alive.
     */
    private Context appContext;

    private LogManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Uses double-checked locking. The unsynchronized test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from both constructing
     * it. The context from the first call is kept; later arguments are ignored.
     */
    public static LogManager getOrCreate(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new LogManager(context);
                }
            }
        }
        return instance;
    }

	/**
	 * Picks the most recently modified file in the log directory whose name ends in .zip in any
	 * letter case. Returns null when the directory lists nothing or cannot be listed.
	 */
	private File findLatestLogZip() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String fileName) {
				return fileName.toLowerCase().endsWith(".zip");
			}
		};
		File logFiles[] = Logger2.getLogDirectory().listFiles(filter);
		if ( logFiles == null || logFiles.length == 0 ){
			return null;
		}
		File fileItem = logFiles[0];
		for (int k = 1; k < logFiles.length; k++) {
			if (fileItem.lastModified() < logFiles[k].lastModified()) {
				fileItem = logFiles[k];
			}
		}
		return fileItem;
	}

    private void sendLogs(final Activity activity, final boolean enableLoggingAfterGranted) {
        // Locking on the activity stops two sends from the same activity from interleaving.
        synchronized (activity) {
			// When permission was only just granted, file logging may not be set up yet, so it is
			// configured first.
			if (enableLoggingAfterGranted) {
				configureLogging();
				Logger2.debug("DebugUtil", "Permission is granted for external storage \n Start logging");
			}
            Logger2.debug("DebugUtil", "send logs");
            // Flushing first puts buffered lines into the archive.
            Logger2.flushFileLog();
            String deviceInfo = null;
            String applicationInfo = null;
            Uri logUri = null;
            try {
                deviceInfo = Utils.buildDeviceLogHeader(activity);
                applicationInfo = Utils.buildDebugInfo(activity);
                Context appContext = activity.getApplicationContext();
                PackageManager pm = appContext.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
                File sendZip = Logger2.getLogsArchive();
                Uri startDir = FileProvider.getUriForFile(appContext, DeviceUtils.getFileProviderAuthority(appContext), sendZip);
                // Recipients come from the log_to_list string array resource.
                String[] sendTo = activity.getResources().getStringArray(R.array.log_to_list);
                Utils.sendZipByEmail(activity, deviceInfo, applicationInfo, sendTo, startDir);
            } catch (FileNotFoundException ex) {
				File logFile = findLatestLogZip();
				if (logFile != null) {
					String filePath = logFile.getAbsolutePath();
					File sendFile = new File(filePath.replace("file://", ""));
					Uri startDir = FileProvider.getUriForFile(appContext,
							DeviceUtils.getFileProviderAuthority(appContext),
							sendFile);
					String[] sendTo = activity.getResources().getStringArray(R.array.log_to_list);
					Utils.sendZipByEmail(activity, deviceInfo, applicationInfo, sendTo, startDir);
				} else {
					Logger2.debug("DebugUtil", "There is no log file to attach");
					String[] sendTo = activity.getResources().getStringArray(R.array.log_to_list);
					Utils.sendZipByEmail(activity, deviceInfo, applicationInfo, sendTo, logUri);
				}
            } catch (Exception e) {
                Logger2.error("DebugUtil", e.getMessage(), e);
			}
        }
    }

    /**
     * Used when the enable_logging preference has never been set.
     */
    public static boolean loggingDefault = false;

    /**
     * Passes the flag as both logging arguments, along with the internal version string. Failures
     * are logged, not thrown.
     */
    public void setRemoteLogging(boolean enable) {
		try {
            CallingModuleManager.getInstance()
					.setLogging(enable, enable, appContext.getString(R.string.internal_app_version));
		} catch (Exception e) {
            Logger2.error("DebugUtil", e.getMessage(), e);
		}
    }

    public void setLoggingEnabled(boolean enabled) {
        PreferenceUtil.putBooleanPref("enable_logging", enabled);
        configureLogging();
    }

    public void configureLogging() {
        // The disable_logging resource overrides the user preference: when it is set, logcat and
        // file logging are switched off whatever the preference says.
        boolean disableGlobalLogging = appContext.getResources().getBoolean(R.bool.disable_logging);

		if (!disableGlobalLogging) {
			try {
				Logger2.enableLogcat();
				// The version label has the form "versionName (internal version)", for example
				// "2.1 (4512)".
				String version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName + " (" + appContext.getString(R.string.internal_app_version) + ")";
				Logger2.init(appContext.getString(appContext.getApplicationInfo().labelRes), version, "", appContext.getExternalFilesDir(null));
				Logger2.enableFileLog();
				// Only fragment-manager debug logging follows the user preference; logcat and file
				// logging stay on whenever the resource allows them.
				FragmentManager.enableDebugLogging(PreferenceUtil.getBooleanPref("enable_logging", loggingDefault));
			} catch (Exception e) {
				Log.e("DebugUtil", e.getMessage(), e);
			}
		} else {
			Logger2.disableLogcat();
			Logger2.disableFileLog();
		}
		// Remote logging follows the resource switch alone, not the preference.
		setRemoteLogging(!disableGlobalLogging);

        // Runs on every reconfiguration, whichever branch was taken.
        HttpManager.getInstance().refreshHttpClient();
    }

    /**
     * Checks the resource switch first, then the preference, which defaults to loggingDefault.
     */
    public boolean isLoggingEnabled() {
        boolean disableLoggingGlobally = appContext.getResources().getBoolean(R.bool.disable_logging);
        if (disableLoggingGlobally) {
            return false;
        }
        return PreferenceUtil.getBooleanPref("enable_logging", loggingDefault);
    }

    public void sendLogsWithPermissions(Activity activity) {
        // True if either storage permission is missing, so that sendLogs configures logging once
        // the request completes.
        boolean enableLoggingAfterGranted = (!PermissionManager.isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
				!PermissionManager.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (enableLoggingAfterGranted) {
            Logger2.debug("DebugUtil", "Permission not granted for external storage");
        }
        PermissionManager.requestStoragePermissionStrict(activity, () -> sendLogs(activity, enableLoggingAfterGranted), null);
    }

    /**
     * Crash reporting needs both the ENABLE_CRASHLYTICS resource and the crash_reporting
     * preference, which defaults to true. Local saving follows the same result. This method only
     * ever switches Crashlytics collection on, never off.
     */
    public void initCrashReporting(Context context, boolean isLoggedIn) {
		boolean crashlytics = context.getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);
		boolean crashExceptionsEnable;
		if (crashlytics) {
			crashExceptionsEnable = PreferenceUtil.getBooleanPref("crash_reporting", true);
		} else {
			crashExceptionsEnable = false;
		}

		Logger2.debug("DebugUtil", "==========>" + "false:" + crashExceptionsEnable);
		CrashHandler.getInstance().setSaveLocally(crashExceptionsEnable);

		if (crashExceptionsEnable) {
			Logger2.debug("DebugUtil", "Initialize Crashlytics");
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		}
    }
}
