/*
 * Keeps the app's call history. It asks the call settings layer to refresh a call-log feature,
 * writes the returned records into the app database on a worker thread, reads them back for
 * display, and caches caller details by phone number. requestCallLogs stores the feature object it
 * asked for in requestedFeature, so a later saveCallLogsAsync reads that same object. Both signal
 * observers through URIs dispatched by CallSettingsManager. A single instance is built lazily from
 * the app context.
 */
package app.contacts;

import app.log.Logger2;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.CallLogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class CallHistoryManager {

    private static CallHistoryManager instance = null;
    private Context context;

    /**
     * Caller details keyed by number. For values that Utils.isPhoneNumber accepts, findCallerInfo
     * strips separators before the lookup, so for example 555-123-4567 is looked up as 5551234567;
     * entries are found only when stored under that form.
     */
    private HashMap<String, CallerInfo> callerInfoByNumber = new HashMap<String, CallerInfo>();
    /**
     * Stays -1 until the first request is sent, then holds the wall-clock time of the last request
     * for the one-minute throttle.
     */
    private long lastSyncTime = -1;
    /** the feature data the last request fills (the features may be made again while it runs) */
    private CallSettingsManager.FeatureData requestedFeature;


    /**
     * Built on first use. After clearInstance the next call creates a fresh instance, which starts
     * with an empty caller cache and a lastSyncTime of -1.
     */
    public static CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager(Utils.getContext());
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private CallHistoryManager(Context context) {
        this.context = context;
    }

    public void deleteCallLogFile() {
        File file = getCallLogFile();
        if (file.exists()) {
            Logger2.debug("CallHistoryManager", "delete call log file");
            file.delete();
        }
    }

    /**
     * Returns null when there is no context, no database or no rows, so callers must treat null as
     * empty. The caller cache is cleared only when rows come back, so names and images are looked
     * up again for the fresh list.
     */
    public List<CallLogEntry> getCallLogs() {
        if (context == null) {
            return null;
        }
        IrisApp app = (IrisApp) context.getApplicationContext();
        DatabaseManager db = app.getDatabase();
        List<CallLogEntry> callLogList = null;
        if (db != null) {
            callLogList = db.getCallLogs();
            if (callLogList != null && callLogList.size() > 0) {
                callerInfoByNumber.clear();
                return callLogList;
            }
        }
        return null;
    }

    /**
     * Sends a request unless one is pending or the last one was under a minute ago. force skips
     * the time check but not the pending check. For example, a call 30 seconds after the last sync
     * is skipped without force and sent with it.
     */
    public void requestCallLogs(boolean force) {
        boolean triggeredFeatureUpdate = false;
        CallSettingsManager.FeatureData featureInfo = findCallLogFeature();
        if (featureInfo != null) {
            // A status of 1 is taken as a request still in flight, so nothing new is sent, even
            // when force is set.
            if (featureInfo.getStatus().get() == 1L) {
                Logger2.debug("CallHistoryManager", "Call log data request is pending");
            } else if (lastSyncTime == -1 || (System.currentTimeMillis() - lastSyncTime) >= 60000 /* more than a minute? */ || force) {
                lastSyncTime = System.currentTimeMillis();
                Logger2.debug("CallHistoryManager", "Requesting for Call log data");
                triggeredFeatureUpdate = true;
                // The same object is reset, remembered in requestedFeature and then passed on, so
                // saveCallLogsAsync reads the data that this request fills.
                featureInfo.reset();
                requestedFeature = featureInfo;
                CallSettingsManager.getInstance().requestFeatureUpdate(featureInfo);
            } else {
                Logger2.debug("CallHistoryManager", "Call log last sync time is less than minute");
            }
        } else {
            Logger2.debug("CallHistoryManager", "CallLog feature data is null");
        }
        // Whenever no update was started, dismissprogress is dispatched so that observers can
        // close their progress display at once.
        if (triggeredFeatureUpdate == false) {
            Uri updateUri = Uri.parse("observer:dismissprogress");
            CallSettingsManager.getInstance().dispatchChange(false, updateUri);
        }
    }

    /**
     * Tries feature 218 first and falls back to 217. A feature counts only when it is present and
     * supported; otherwise this returns null.
     */
    private CallSettingsManager.FeatureData findCallLogFeature() {
        CallSettingsManager.FeatureData callLogsFeature = CallSettingsManager.getInstance()
           .getFeatureInfo(218);
        if (callLogsFeature != null && callLogsFeature.isSupported()) {
            return callLogsFeature;
        }
        callLogsFeature = CallSettingsManager.getInstance().getFeatureInfo
           (217);
        if (callLogsFeature != null && callLogsFeature.isSupported()) {
            return callLogsFeature;
        } else {
            return null;
        }
    }

    /**
     * With no stored VCARD_LOC value, the null parent makes this the bare relative path call_logs.
     */
    private File getCallLogFile() {
        String vcardLocation = PreferenceUtil.getUserString("VCARD_LOC", null);
        return new File(vcardLocation, "call_logs");
    }

    /**
     * Starts a new thread on each call. Data is read only from a ready feature, and the one from
     * the last request is preferred. A non-empty list is saved, an empty list deletes all stored
     * logs, and a null result leaves the database as it is. The calllogs_update/write change is
     * dispatched in every case, even when nothing was written.
     */
    public void saveCallLogsAsync() {
        if (context == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallLogs result = null;
                CallSettingsManager.FeatureData featureInfo = requestedFeature != null ? requestedFeature : findCallLogFeature();
                if (featureInfo != null && featureInfo.isReady()) {
                    result = (CallLogs) featureInfo.getData();
                }

                if (result != null && result.getCallLogs() != null) {
                    ArrayList<CallLogRecord> callLogList = result.getCallLogs();
                    if (callLogList != null) {
                        IrisApp app = (IrisApp) context.getApplicationContext();
                        DatabaseManager db = app.getDatabase();
                        if (db != null) {
                            if (callLogList.size() > 0) {
                                db.saveCallLogs(callLogList);
                            } else {
                                db.deleteAllCallLogs();
                            }
                        }
                    }
                }

                Uri updateUri = Uri.parse("observer:calllogs_update/write");
                CallSettingsManager.getInstance().dispatchChange(false, updateUri);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public boolean hasCallerInfo(String number) {
        return callerInfoByNumber.containsKey(number);
    }

    public void putCallerInfo(String phoneNumber, String name, String imageUri, String displayLetter) {
        callerInfoByNumber.put(phoneNumber, new CallerInfo(name, imageUri, displayLetter));
    }

    /**
     * Display values that are not phone numbers are looked up exactly as they are.
     */
    public CallerInfo findCallerInfo(CallLogEntry logEntry) {
        String number = logEntry.getDisplayNumber();
        if (Utils.isPhoneNumber(number)) {
            number = PhoneNumberUtils.stripSeparators(number);
        }
        return callerInfoByNumber.get(number);
    }

    public class CallerInfo {
        private String name;
        private String imageUri;
        private String displayLetter;

        public CallerInfo(String name, String imageUri, String displayLetter) {
            this.name = name;
            this.imageUri = imageUri;
            this.displayLetter = displayLetter;
        }

        public String getDisplayLetter() {
            return displayLetter;
        }

        public String getImageUri() {
            return imageUri;
        }

        public String getName() {
            return name;
        }
    }

}
