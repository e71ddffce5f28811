/*
 * Keeps a cache of server-side call features, each a FeatureData entry keyed by a numeric id,
 * refreshes those entries on background tasks, and from them works out which outgoing call options
 * (call through, callback, native, VoIP) are offered. A refresh runs executeFeatureUpdate, then
 * FeatureUpdateTask, then the request manager, and on success a delayed main-thread step marks the
 * entry ready, updates CallSettings and updateCallOptions, and notifies ContentObservers through
 * URI tokens. The cached features, the three option flags and the in-flight counter are shared
 * singleton state, so initFeatures must fill the map before any lookup, refresh or option
 * calculation finds an entry. At logout a background thread checks whether the own number's
 * anywhere, mobility and forwarding features are off, and hands the findings to a dialog runnable
 * on the UI thread.
 */
package app.contacts;

import app.call.CallFeatureSync;
import app.call.impl.CallingModuleManager;
import app.config.parser.DualPersonaHelper;
import app.config.parser.ServiceSettings2;
import app.directory.HttpManager;
import app.log.Logger2;
import app.res.styleable.AsyncActionTask;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;

import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.HttpStatusException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CallSettingsManager provides methods to update BWA/BWM/CF values with the app
 * and update features of app features that are configured in the Broadworks
 * server.
 */
public class CallSettingsManager extends ContentObservable {

    private static final String TAG = "CallSettingsManager";

    /**
     * Content Observer token to notify anywhere update state in UI.
     */
    private static final String OBSERVER_TOKEN_ANYWHERE_UPDATE = "observer:anywhereupdate";

    /**
     * Notification for a successful anywhere update.
     */
    private static final String OBSERVER_TOKEN_ANYWHERE_UPDATE_SUCCESS = "observer:anywhereupdate/success";

    /**
     * Notification for dialing preference change completion.
     */
    private static final String OBSERVER_TOKEN_DIALING_NOTIFICATION = "observer:dialingservice";

    /**
     * Notification for call feature settings completion.
     */
    private static final String OBSERVER_TOKEN_CALLSETTINGS_NOTIFICATION = "observer:callsettingsCompleted";

    /**
     * Content Observer token to notify anywhere update state failures in UI.
     */
    private static final String OBSERVER_TOKEN_ANYWHERE_UPDATE_FAILED = "observer:anywhereupdate/failed";

    /**
     * Notification for call log updates.
     */

    private static final String OBSERVER_TOKEN_CALL_LOG_UPDATE = "observer:calllogs_update";

    /**
     * Notification for call forward updates.
     */

    private static final String OBSERVER_TOKEN_CALL_FWD_UPDATE = "observer:callfwd_update";

    /**
     * URI token sent whenever a feature refresh ends without a result, so that any progress
     * indicator shown for it can be closed.
     */
    private static final String OBSERVER_TOKEN_DISMISS_PROGRESS = "observer:dismissprogress";

    /**
     * Lazily created by getInstance; the class has no other constructor call, so every caller
     * shares this one object and its cached features.
     */
    private static CallSettingsManager instance;

    /**
     * Number of refreshes in flight for features 205, 207 and 208 only. It is raised on the task's
     * worker thread and lowered on the main thread, which is why it is atomic.
     */
    private AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Limits automatic mobility retries to one. The first failing 208 refresh with a code below
     * -300 reads 0 here and retries, later failures read 1 or more and do not, and a successful
     * 208 refresh sets it back to 0.
     */
    private AtomicInteger mobilityRetryCount = new AtomicInteger();
    /**
     * Cache of feature entries keyed by feature id. Ids not put here by initFeatures make
     * getFeatureInfo and getFeatureValue return null.
     */
    private SparseArray<FeatureData> features = new SparseArray<>();

    /**
     * Derived option flags, recomputed from scratch on each updateCallOptions call and read by
     * resolveDialingOption and the public getters.
     */
    private boolean callThroughEnabled;
    private boolean callbackEnabled;
    private boolean nativeEnabled;

    private CallSettingsManager() {
    }

    /**
     * One cached server feature: its last fetched value, whether that value matched the number
     * from getServerName, whether the server supports it, and a status of 0 (idle), 1 (fetching or
     * being replaced) or 2 (ready). The status is an AtomicLong so that the compare-and-set claims
     * in tryStart and markInUse stay correct when two tasks race for the same entry.
     */
    public static class FeatureData<T> {

        private T data;
        private boolean dataMatched;
        private int initMode = 1;
        private int featureId;
        private String featureName;
        private String source;
        /**
         * Status values 0, 1 and 2 as used by reset, tryStart, markInUse and isReady;
         * setFeatureStatus can also write any other value directly.
         */
        private AtomicLong status = new AtomicLong(0);
        /**
         * Stays false until initFeatures or refreshFeatureSupport sets it, and FeatureUpdateTask
         * cancels itself for unsupported entries.
         */
        private boolean supported = false;

        public FeatureData(int id, String name) {
            this.data = null;
            this.dataMatched = false;
            this.featureId = id;
            this.featureName = name;
        }

        /**
         * Returns the entry to idle with no data, so that the next requestFeatureUpdate, which
         * only skips ready entries, fetches it again.
         */
        public void reset() {
            status.set(0);
            dataMatched = false;
            data = null;
        }

        public T getData() {
            return data;
        }

        public int getFeatureId() {
            return featureId;
        }

        public String getSource() {
            return source;
        }

        public AtomicLong getStatus() {
            return status;
        }

        /**
         * Only status 2 counts as ready. An entry that is still fetching (1) is not ready, so code
         * that tests isReady treats its cached data as unusable.
         */
        public boolean isReady() {
            return status.get() == 2;
        }

        public boolean isSupported() {
            return supported;
        }

        /**
         * Claims a ready entry for a new fetch by moving 2 to 1. It fails, and returns false, if
         * the entry is idle or already being fetched.
         */
        public boolean markInUse() {
            return status.compareAndSet(2, 1);
        }

        /**
         * Claims an idle entry by moving 0 to 1. Together with markInUse it lets exactly one task
         * win for an entry that is idle or ready.
         */
        public boolean tryStart() {
            return status.compareAndSet(0, 1);
        }

        public void setData(T data) {
            this.data = data;
        }

        public void setDataMatched(boolean bDataMatched) {
            this.dataMatched = bDataMatched;
        }

        public void setInitMode(int initMode) {
            this.initMode = initMode;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setSupported(boolean bSupported) {
            this.supported = bSupported;
        }
    }

    /**
     * Fetches one feature's data off the main thread and applies the result: on failure it resets
     * the entry and raises a notification; on success it posts, one second later, a main-thread
     * step that marks the entry ready, pushes mobility or anywhere data into CallSettings and
     * dispatches the URI token for that feature kind. The generic type only drives the unchecked
     * casts when storing data; the feature id alone picks the request made.
     */
    @SuppressWarnings("unchecked")
    class FeatureUpdateTask<T> extends AsyncTask<FeatureData<T>, Void, Boolean> {

        /**
         * Error details filled by doInBackground and read in onPostExecute: server XSI errors keep
         * their own code, other failures use negative codes so 0 still means success.
         */
        public String errorMessage = null;
        public int errorCode = 0;
        /**
         * Remembered from the execute argument so onCancelled and onPostExecute, which receive no
         * argument, can reach the same entry.
         */
        FeatureData<T> featureData = null;
        /**
         * Copied at start because CallForwardDndOperation sets a source on the shared entry before
         * refreshing; it is forwarded in the do not disturb broadcast.
         */
        private String featureSource;

        /**
         * Sent on each path that ends without a ready result, including the early skips, so a
         * waiting screen is never left open by this task.
         */
        private void dismissProgress() {
            Uri observerUri = Uri.parse(OBSERVER_TOKEN_DISMISS_PROGRESS);
            dispatchChange(false, observerUri);
        }

        /**
         * The counter is raised before the support and claim checks, so the cancelled paths still
         * need onCancelled to lower it again. Id 0 bypasses both checks. For a supported entry the
         * claim is taken from idle or from ready; if another task already holds it (status 1) this
         * one cancels, and AsyncTask then calls onCancelled instead of onPostExecute.
         */
        @SafeVarargs
        @Override
        protected final Boolean doInBackground(FeatureData<T>... arg) {
            errorMessage = null;
            errorCode = 0;
            featureData = arg[0];
            featureSource = featureData.getSource();
            beginFeatureRequest(featureData);
            int featureId = featureData.getFeatureId();
            if (featureId != 0) {
                if (!featureData.isSupported()) {
                    // skip if not supported.
                    cancel(true);
                    dismissProgress();
                    return false;
                }
                if (!featureData.tryStart() && !featureData.markInUse()) {
                    /*
                     * skip if already started
                     */
                    cancel(true);
                    dismissProgress();
                    return false;
                }
            }
            // Without login credentials nothing is fetched but the task reports success, so the
            // entry still becomes ready after the delay with whatever data it held.
            if (UserProfileManager.getInstance().getLoginCredentials() == null) {
                dismissProgress();
                return true;
            }
            try {
                // Each branch fetches with the current login's request manager and stores the
                // result only when non-null; on a null result the old data is kept. The match flag
                // is recomputed from the fresh data: for 207 active locations are required only
                // when isBroadWorksVersionAbove202 is false.
                if (featureId == 207) {
                    BroadWorksAnywhereData bwaData;
                    bwaData = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchDevices();
                    if (bwaData != null) {
                        featureData.setData((T) bwaData);
                        featureData
                                .setDataMatched(matchesAnywhereNumber(bwaData, UserProfileManager.getInstance().getServerName(),
                                        !UserProfileManager.getInstance().isBroadWorksVersionAbove202()));
                    }
                } else if (featureId == 208) {
                    MobilityData data = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchMobilityData(UserProfileManager.getInstance().isBroadWorksVersionAbove202());
                    if (data != null) {
                        featureData.setData((T) data);
                        featureData.setDataMatched(matchesMobilityNumber(data, UserProfileManager.getInstance().getServerName()));
                    }
                } else if (featureId == 205) {
                    CallForwardSettings data = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchServiceSettings(featureId);
                    if (data != null) {
                        featureData.setData((T) data);
                        featureData.setDataMatched(matchesRemoteOffice(data, UserProfileManager.getInstance().getServerName()));
                    }
                } else if (featureId == 217) {
                    CallLogs callLogs = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchCallLogs();
                    if (callLogs != null) {
                        featureData.setData((T) callLogs);
                    }
                } else if (featureId == 218) {
                    CallLogs callLogs = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchEnhancedCallLogs();
                    if (callLogs != null) {
                        featureData.setData((T) callLogs);
                    }
                } else if (featureId == 202
                        || featureId == 204
                        || featureId == 201
                        || featureId == 203) {
                    CallForwardSettings data = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchServiceSettings(featureId);
                    if (data != null) {
                        featureData.setData((T) data);
                        featureData.setDataMatched(false);
                    }
                } else if (featureId == 200) {
                    CallForwardSettings data = UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .fetchServiceSettings(featureId);
                    if (data != null) {
                        featureData.setData((T) data);
                        featureData.setDataMatched(false);
                    }
                }
            } catch (XsiErrorException e) {
                XsiError error = e.getXsiError();
                errorMessage = error.getErrorMessage();
                errorCode = error.getErrorCode();
            } catch (UnauthorizedException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (ServerException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (HttpStatusException e) {
                errorMessage = e.getReasonPhrase();
                errorCode = e.getStatusCode() * -1;
            } catch (ClientException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (ApiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            return errorCode == 0;
        }

        /**
         * Recomputes call options only for the three features they depend on (205, 207, 208) and
         * only when dual persona is off and the calling persona is active.
         */
        private void refreshCallOptionsIfActive() {
            if (!DualPersonaHelper.isDualPersonaEnabled() && DualPersonaHelper.isCallingPersonaActive()
                    && featureData != null) {
                int fId = featureData.getFeatureId();
                if (fId == 208 || fId == 207 || fId == 205) {
                    refreshCallOptionsIfNeeded();
                }
            }
        }

        /**
         * Reached for the unsupported and already-claimed skips in doInBackground. It balances the
         * counter raised there and refreshes call options; the entry's status is left as it was,
         * since a losing task never claimed it.
         */
        @Override
        protected void onCancelled() {
            endFeatureRequest(featureData);
            refreshCallOptionsIfActive();
            super.onCancelled();
        }

        /**
         * On failure the counter is lowered at once and the status goes back to 0. The error
         * notification is suppressed for enhanced call logs (218) and when the network is down. A
         * 208 failure with code below -300, for example -404, starts one retry through
         * requestFeatureUpdate, which works because the status was just set to 0 and the entry is
         * no longer ready.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) {
                endFeatureRequest(featureData);
                refreshCallOptionsIfActive();
                // A false result here means errorCode is non-zero, so the reset below also drops
                // the cached data and match flag.
                featureData.getStatus().set(0);
                if (errorCode != 0) {
                    featureData.reset();
                }
                boolean showError = true;
                if (featureData != null && featureData.getFeatureId() == 218) {
                    showError = false;
                }
                if (NetworkState.getInstance().isNetworkConnected(Utils.getContext()) && showError) {
                    Logger2.debug(TAG, "Feature ID : " + featureData.getFeatureId() + "errorCode : " + errorCode
                            + " errorMessage : " + errorMessage);
                    Notification2 nInfo = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                    SystemNotificationManager snMgr = SystemNotificationManager.getInstance();
                    snMgr.raise(nInfo);
                }
                if (errorCode < -300 && featureData.getFeatureId() == 208 && mobilityRetryCount.getAndIncrement() == 0) {
                    requestFeatureUpdate(featureData);
                }
                // Screens waiting on an anywhere refresh get an explicit failure token in addition
                // to the progress dismissal.
                if (featureData.getFeatureId() == 207) {
                    Uri observerUri = Uri.parse(OBSERVER_TOKEN_ANYWHERE_UPDATE_FAILED);
                    dispatchChange(false, observerUri);
                }
                dismissProgress();
            } else {
                // The result is applied one second after the task ends. Until the runnable runs
                // the entry keeps status 1, so isReady stays false and updateCallOptions does not
                // use the fresh data yet; the counter is lowered only then.
                final int deltaTime = 1000;
                Handler handle = new Handler(Looper.getMainLooper());
                Runnable rBlock = new Runnable() {
                    public void run() {
                        endFeatureRequest(featureData);
                        featureData.getStatus().set(2);
                        int featureId = featureData.getFeatureId();
                        // The three call option features end by recomputing options and sending
                        // the anywhere update token; for 207 the success token is sent before it.
                        // Mobility data is copied into CallSettings only when non-null, anywhere
                        // data is copied even if null.
                        if (featureId == 208 || featureId == 207 || featureId == 205) {
                            if (featureId == 208) {
                                mobilityRetryCount.set(0);
                                MobilityData data = (MobilityData) featureData.getData();
                                if (data != null) {
                                    CallSettings.getInstance().setMobilityData(data);
                                }
                            } else if (featureId == 207) {
                                BroadWorksAnywhereData data = (BroadWorksAnywhereData) featureData.getData();
                                CallSettings.getInstance().setAnywhereData(data);
                            }
                            refreshCallOptionsIfNeeded();
                            if (featureId == 207) {
                                notifyAnywhereUpdateSuccess();
                            }
                            Uri observerUri = Uri.parse(OBSERVER_TOKEN_ANYWHERE_UPDATE);
                            dispatchChange(false, observerUri);
                        } else if (featureId == 218 || featureId == 217) {
                            Uri observerUri = Uri.parse(OBSERVER_TOKEN_CALL_LOG_UPDATE);
                            dispatchChange(false, observerUri);
                        } else if (featureId == 202
                                || featureId == 204
                                || featureId == 201
                                || featureId == 203) {
                            Uri observerUri = Uri.parse(OBSERVER_TOKEN_CALL_FWD_UPDATE);
                            dispatchChange(false, observerUri);
                        } else if (featureId == 200) {
                            CallForwardSettings data = (CallForwardSettings) featureData.getData();
                            if (data != null) {
                                Intent notification = new Intent();
                                notification.setAction(Utils.getContext().getString(R.string.call_fwd_donotdisturb));
                                notification.putExtra("donotdisturb_value", data.isActive());
                                notification.putExtra("source", featureSource);
                                LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(notification);
                            }
                        }
                    }
                };
                handle.postDelayed(rBlock, deltaTime);
            }
        }
    }

    /**
     * Turns do not disturb on or off from a screen. onPreExecute builds the new setting from the
     * cached 200 entry, doInBackground sends it, and onPostExecute either raises the error or
     * resets the cached entry and refreshes it with the given source. The activity is held weakly
     * so a finished screen can be collected while the request runs.
     */
    public static class CallForwardDndOperation extends AsyncActionTask<Void, Void, Boolean> {

        private WeakReference<Activity> activityRef;
        private String errorMessage;
        private int errorCode;
        private boolean selected;
        private CallForwardSettings newData;
        private CallForwardSettings oldData;
        private String source;

        public CallForwardDndOperation(Activity activity, boolean selected, String source) {
            this.selected = selected;
            this.activityRef = new WeakReference<>(activity);
            this.source = source;
        }

        /**
         * Sends the change under feature id 200. updateRemoteOffice skips the request when old and
         * new settings compare equal, and any API failure is turned into the same negative codes
         * used by FeatureUpdateTask.
         */
        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                CallSettingsManager.getInstance().updateRemoteOffice(200, newData, oldData);
            } catch (XsiErrorException e) {
                XsiError error = e.getXsiError();
                errorMessage = error.getErrorMessage();
                errorCode = error.getErrorCode();
            } catch (UnauthorizedException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (ServerException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (ClientException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (ApiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            return errorCode == 0;
        }

        /**
         * The progress dialog is closed on both outcomes. On success the cached 200 entry is
         * refreshed only if it is supported and ready: reset puts it back to idle so
         * requestFeatureUpdate does not skip it, and the source set first travels into the
         * resulting do not disturb broadcast.
         */
        @Override
        protected void onPostExecute(Boolean val) {
            Utils.dismissDialog();
            if (!val) {
                Logger2.debug(TAG, "CallForwardDNDOperation :: errorCode : " + errorCode + " errorMessage : "
                        + errorMessage);
                Notification2 nInfo = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager snMgr = SystemNotificationManager.getInstance();
                snMgr.raise(nInfo);
            } else {
                FeatureData data = CallSettingsManager.getInstance().getFeatureInfo(200);
                if (data != null) {
                    data.setSource(source);
                    if (data.isSupported() && data.isReady()) {
                        data.reset();
                        CallSettingsManager.getInstance().requestFeatureUpdate(data);
                    }
                }
            }
        }

        /**
         * Cancels when the cached 200 entry is missing, or when it is ready with data whose active
         * flag already equals the requested one, for example asking to enable when the server
         * already reports it active. The new setting carries only the active flag; forward number,
         * ring splash and ring count are null, false and 0.
         */
        @Override
        protected void onPreExecute() {

            FeatureData data = CallSettingsManager.getInstance().getFeatureInfo(200);
            if (data != null && data.isSupported() && data.isReady()
                    && (oldData = (CallForwardSettings) data.getData()) != null) {
                newData = new CallForwardSettings(selected, null, false, 0);
                if (oldData.isActive() == newData.isActive()) {
                    // skip same settings
                    cancel(true);
                    return;
                }
            }
            if (data == null) {
                cancel(true);
                return;
            }

            if (this.activityRef != null) {
                Utils.showProgress(this.activityRef.get(), "");
            }

        }

    }

    public boolean isRemoteOfficeAvailable() {
        return true;
    }

    /**
     * Synchronized so two threads calling at the same time cannot create two instances.
     */
    public static synchronized CallSettingsManager getInstance() {

        if (instance == null) {

            instance = new CallSettingsManager();
        }
        return instance;
    }

    /**
     * Looks for a location whose number equals the given one according to
     * PhoneNumberUtils.compare. When bActiveRequired is true the alert-all flag must be set and
     * only active locations count; when false any location counts. Null data, null locations and a
     * null or empty number all give false.
     */
    public static boolean matchesAnywhereNumber(BroadWorksAnywhereData data, String thisMobileNumber,
            boolean bActiveRequired) {

        if (data == null || ((bActiveRequired && !data.isAlertAllLocations())) || data.getLocations() == null
                || thisMobileNumber == null || thisMobileNumber.length() == 0) {

            return false;
        }
        for (int i = 0; i < data.getLocations().size(); i++) {
            if ((!bActiveRequired || (bActiveRequired && data.getLocations().get(i).isActive())) && PhoneNumberUtils
                    .compare(data.getLocations().get(i).getTelephoneNumber(), thisMobileNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for active mobility that rings Both or Mobile (any letter case) and whose mobile
     * number matches the given one. Data and its phones-to-ring value must not be null; an empty
     * or null number gives false.
     */
    public static boolean matchesMobilityNumber(MobilityData data, String thisMobileNumber) {

        return (data.isActive() && (data.getPhonesToRing().equalsIgnoreCase("Both")
                || data.getPhonesToRing().equalsIgnoreCase("Mobile"))
                && (thisMobileNumber != null && thisMobileNumber.length() > 0
                        && PhoneNumberUtils.compare(thisMobileNumber, data.getMobilePhoneNumber())));
    }

    /**
     * True when forwarding is active and its forward number matches the given non-empty number.
     * Data must not be null.
     */
    public static boolean matchesRemoteOffice(CallForwardSettings data, String thisMobileNumber) {

        return (data.isActive() && (thisMobileNumber != null && thisMobileNumber.length() > 0
                && PhoneNumberUtils.compare(thisMobileNumber, data.getForwardNumber())));
    }

    /**
     * Same test as matchesAnywhereNumber with bActiveRequired true, except that data must not be
     * null here since it is read before any check.
     */
    public static boolean matchesActiveAnywhereNumber(BroadWorksAnywhereData data, String thisMobileNumber) {

        if (!data.isAlertAllLocations() || data.getLocations() == null || thisMobileNumber == null
                || thisMobileNumber.length() == 0) {

            return false;
        }
        for (int i = 0; i < data.getLocations().size(); i++) {

            if ((data.isAlertAllLocations() && data.getLocations().get(i).isActive()) && PhoneNumberUtils
                    .compare(data.getLocations().get(i).getTelephoneNumber(), thisMobileNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reused across updateCallOptions calls so that a second thread is not started while one is
     * still running.
     */
    private DefaultVoipThread defaultVoip;
    /**
     * Settles the VoIP state and default outgoing option from the downloaded config, stores the
     * option, then asks HomeScreenActivity to refresh its display on the main thread if that
     * activity is still present.
     */
    private class DefaultVoipThread extends Thread {

        /**
         * With no config the VoIP default counts as off and the only-VoIP branch is skipped.
         * Option 3 is chosen only when VoIP mode is on and Utils reports the VoIP option enabled;
         * otherwise the configured calling service is resolved against the current flags, which
         * may give -1.
         */
        @Override
        public void run() {
            Logger2.debug(TAG, "Voip value not set in preference");
            ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
            boolean useVoipByDefault;
            if (configBean != null) {
                useVoipByDefault = configBean.isDefaultUseVoipEnabled();
            } else {
                useVoipByDefault = false;
            }
            if(CallingModuleManager.getInstance().isVoipModeEnabled() && !useVoipByDefault) {
                Logger2.debug(TAG, "by default voip is on, turn off the voip");
                CallingModuleManager.getInstance().releaseCallUi();
            } else if(!CallingModuleManager.getInstance().isVoipModeEnabled() && configBean != null
                    && configBean.isOnlyVoIPCallingModeSupported()) {
                Logger2.debug(TAG, "by default voip not set but only supported calling option is voip");
                CallingModuleManager.getInstance().releaseCallUi();
            }
            int defaultOption;
            if(CallingModuleManager.getInstance().isVoipModeEnabled()) {
                if(Utils.isVoipOptionEnabled()) {
                    defaultOption = 3;
                } else {
                    String defService = null;
                    if (configBean != null) {
                        defService = configBean.getDefaultCallingService();
                    }
                    defaultOption = resolveDialingOption(defService);
                }
            } else {
                String defService = null;
                if (configBean != null) {
                    defService = configBean.getDefaultCallingService();
                }
                defaultOption = resolveDialingOption(defService);
            }
            Utils.setOutgoingCallOption2(defaultOption);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if(!CallingModuleManager.getInstance().isActivityGone()) {
                        Activity hostActivity = CallingModuleManager.getInstance().getActivity();
                        if (hostActivity instanceof HomeScreenActivity) {
                            // update UI if request from HomeScreenActivity
                            Logger2.debug(TAG, "update ui viop option");
                            ((HomeScreenActivity) hostActivity).updateOutgoingCallOption();
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves the dialing option considering features like callback,
     * callthrough and native calling. If the given default calling service
     * matches an enabled feature, that option is returned; otherwise the first
     * enabled feature is used. If none of the features is enabled {@code -1}
     * is returned.
     * 
     * @param optionPref
     *            see {@link ConfigDetailsBean#getDefaultCallingService()}
     */
    private int resolveDialingOption(String optionPref) {
        boolean hasPreference = !(TextUtils.isEmpty(optionPref));
        int dialingOption = -1;
        if (hasPreference) {
            if (optionPref.equalsIgnoreCase("callthrough") && callThroughEnabled) {
                dialingOption = 0;
            } else if (optionPref.equalsIgnoreCase("callback") && callbackEnabled) {
                dialingOption = 1;
            } else if (optionPref.equalsIgnoreCase("native") && nativeEnabled) {
                dialingOption = 2;
            }
        }
        // Example: preference "callback" with callbackEnabled false and callThroughEnabled true
        // falls through to here and yields 0; with all three flags false the result stays -1.
        if (dialingOption == -1) {
            // no matching preference, fall back to the first enabled option
            if (callThroughEnabled) {
                dialingOption = 0;
            } else if (callbackEnabled) {
                dialingOption = 1;
            } else if (nativeEnabled) {
                dialingOption = 2;
            }
        }
        return dialingOption;

    }

    /**
     * True if any location is active, regardless of the alert-all flag. Null data or a null
     * location list gives false.
     */
    public boolean hasActiveAnywhereLocation(BroadWorksAnywhereData data) {
        if (data != null) {
            final ArrayList<BroadWorksAnywhereLocation> locations = data.getLocations();
            if (locations != null) {
                for (final BroadWorksAnywhereLocation loc : locations) {
                    if (loc.isActive()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Callback on a tablet requires all of: the tablet resource flag, the user's callback
     * preference, Utils reporting no phone, the alert-all flag and at least one active location.
     */
    private boolean isTabletCallbackAvailable(BroadWorksAnywhereData anywhereData) {
        if (Utils.getContext().getResources().getBoolean(R.bool.isTablet)) {
            // check if callback is activated
            if (PreferenceUtil.getUserBoolean("callback_options", false)) {
                if (Utils.isTabletWithoutPhone()) {
                    // for tablet signed in without phone number, check if any
                    // anywhere location is active
                    if (anywhereData != null && anywhereData.isAlertAllLocations()) {
                        if (anywhereData.getLocations() != null) {
                            for (int i = 0; i < anywhereData.getLocations().size(); i++) {
                                if (anywhereData.getLocations().get(i).isActive()) {
                                    Logger2.debug(TAG, "CallBack enabled for Tablet without Phone Capability");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Before the server's settings are loaded every feature is reported supported, so entries
     * built then by initFeatures start as supported.
     */
    public boolean isFeatureSupported(int featureId) {
        final CallSettingsData xsiSettings = UserProfileManager.getInstance().getCallSettingsData();
        if (xsiSettings != null) {
            return xsiSettings.isFeatureSupported(featureId);
        }
        return true;
    }

    public boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled;
    }

    /**
     * Only features 205, 207 and 208 are counted; every other id leaves the counter alone, and
     * endFeatureRequest applies the same filter so the two calls always pair up.
     */
    private void beginFeatureRequest(FeatureData<?> featureData) {
        if (featureData != null
                && (featureData.getFeatureId() == 208
                        || featureData.getFeatureId() == 207
                        || featureData.getFeatureId() == 205)) {
            requestCounter.incrementAndGet();
            Logger2.debug(TAG, "Increment call info request count " + requestCounter.get());
        }
    }

    private void endFeatureRequest(FeatureData<?> featureData) {
        if (featureData != null
                && (featureData.getFeatureId() == 208
                        || featureData.getFeatureId() == 207
                        || featureData.getFeatureId() == 205)) {
            requestCounter.decrementAndGet();
            Logger2.debug(TAG, "Decrement call info request count " + requestCounter.get());
        }
    }

    /**
     * Shows progress, then checks the own number's features on a new thread and passes the results
     * to notifyLogoutResult. The checks run only when push notifications are on, or when VoIP is
     * on in both the configuration and the calling module, and the own number is not empty;
     * otherwise all flags stay false and the result is still reported.
     */
    public void logout(Activity context) {
        Logger2.debug(TAG, "call setting logout");
        Utils.showProgress(context, "");
        Thread logoutThread = new Thread() {

            @Override
            public void run() {
                boolean hasDisabledBWA = false;
                boolean hasDisabledBWM = false;
                boolean hasDisabledRO = false;

                BroadWorksAnywhereLocation anywhereLocation = null;
                MobileAlertNumber mobileIdentity = null;
                MobilityData mobilityData = null;
                CallForwardSettings dataSet = null;

                ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
                if (settings != null && (settings.isPnEnabled()
                        || (settings.isVoipModeEnabled() && CallingModuleManager.getInstance().isVoipModeEnabled()))) {
                    Logger2.debug(TAG, "logout::push notify & Voip enabled");
                    String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    if (!TextUtils.isEmpty(ownNumber)) {
                        Logger2.debug(TAG, "logout::ownNumber: " + ownNumber);

                        // Connectivity is checked again before each of the three lookups, and each
                        // has its own catch, so a failure in one still lets the others run and the
                        // result is reported anyway.
                        if (NetworkState.getInstance().isNetworkConnected(context)) {
                            try {
                                anywhereLocation = CallFeatureSync.findAnywhereLocation(ownNumber);
                                if (anywhereLocation != null && !anywhereLocation.isActive()) {
                                    Logger2.debug(TAG, "logout::BroadWorks anywhere location disabled");
                                    hasDisabledBWA = true;
                                }
                            } catch (ApiException e) {
                                Logger2.errorWithCause(TAG, "", e);
                            }
                        }

                        if (NetworkState.getInstance().isNetworkConnected(context)) {
                            try {
                                // Above version 21 a mobile identity is checked only when mobility
                                // data is missing or active, and counts as disabled when it is not
                                // alerting; on older servers the mobility data itself is looked up
                                // by number and counts as disabled when inactive.
                                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                    mobilityData = UserProfileManager.getInstance()
                                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                                            .fetchMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
                                    if (mobilityData == null || mobilityData.isActive()) {
                                        mobileIdentity = CallFeatureSync.findIdentityData(ownNumber);
                                        if (mobileIdentity != null && !mobileIdentity.isAlerting()) {
                                            Logger2.debug(TAG, "logout::BroadWorks mobility disabled");
                                            hasDisabledBWM = true;
                                        }
                                    }
                                } else {
                                    mobilityData = CallFeatureSync.findMobilityData(ownNumber);
                                    if (mobilityData != null && !mobilityData.isActive()) {
                                        Logger2.debug(TAG, "logout::BroadWorks mobile data disabled");
                                        hasDisabledBWM = true;
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.errorWithCause(TAG, "", e);
                            }
                        }

                        if (NetworkState.getInstance().isNetworkConnected(context)) {
                            try {
                                // Forwarding counts as disabled only when it is inactive and still
                                // has a forward number, so enableRemoteOffice has a number to turn
                                // back on.
                                dataSet = CallFeatureSync.findRemoteOffice(ownNumber);
                                if (dataSet != null && !dataSet.isActive()
                                        && !TextUtils.isEmpty(dataSet.getForwardNumber())) {
                                    Logger2.debug(TAG, "logout::BroadWorks call forward disabled");
                                    hasDisabledRO = true;
                                }
                            } catch (ApiException e) {
                                Logger2.errorWithCause(TAG, "", e);
                            }
                        }
                    }
                }

                // The found objects are passed along with the flags so enableAnywhereLocation,
                // enableMobility and enableRemoteOffice can later re-enable exactly these entries.
                notifyLogoutResult(context, hasDisabledBWA, hasDisabledBWM, hasDisabledRO, anywhereLocation,
                        mobilityData, mobileIdentity, dataSet);

            }
        };
        // start the thread
        logoutThread.start();
    }

    /**
     * Observers registered for the dialing token are told that the outgoing call option changed.
     */
    public void notifyDialingChange() {
        Uri dialingUri = Uri.parse(OBSERVER_TOKEN_DIALING_NOTIFICATION);
        dispatchChange(false, dialingUri);
    }

    /**
     * Builds the cache with nine entries, 200 to 204, 207, 208, 217 and 218, each starting idle
     * with no data and its support read from the server settings. Calling it again replaces each
     * entry with a fresh one, so cached data and status for these ids are lost. No entry is
     * created for 205.
     */
    public void initFeatures() {

        FeatureData<CallLogs> fd_callLogs = new FeatureData<>(217, "Basic Call Logs");
        fd_callLogs.setInitMode(2);
        boolean isSupported = isFeatureSupported(217);
        fd_callLogs.setSupported(isSupported);
        features.put(217, fd_callLogs);

        FeatureData<CallLogs> fd_enhancedCallLogs = new FeatureData<>(218,
                "Enhanced Call Logs");
        fd_enhancedCallLogs.setInitMode(2);
        isSupported = isFeatureSupported(218);
        fd_enhancedCallLogs.setSupported(isSupported);
        features.put(218, fd_enhancedCallLogs);

        FeatureData<BroadWorksAnywhereData> fd_bwAnywhere = new FeatureData<>(
                207, "BroadWorks Anywhere");
        isSupported = isFeatureSupported(207);
        fd_bwAnywhere.setSupported(isSupported);
        features.put(207, fd_bwAnywhere);

        FeatureData<MobilityData> fd_bwMobility = new FeatureData<>(208,
                "BroadWorks Mobility");
        isSupported = isFeatureSupported(208);
        fd_bwMobility.setSupported(isSupported);
        features.put(208, fd_bwMobility);

        FeatureData<CallForwardSettings> fd_callFwdAlways = new FeatureData<>(201,
                "Call forward always");
        fd_callFwdAlways.setInitMode(2);
        isSupported = isFeatureSupported(201);
        fd_callFwdAlways.setSupported(isSupported);
        features.put(201, fd_callFwdAlways);

        FeatureData<CallForwardSettings> fd_callFwdBusy = new FeatureData<>(203,
                "Call forward busy");
        fd_callFwdBusy.setInitMode(2);
        isSupported = isFeatureSupported(203);
        fd_callFwdBusy.setSupported(isSupported);
        features.put(203, fd_callFwdBusy);

        FeatureData<CallForwardSettings> fd_callFwdNoAnswer = new FeatureData<>(202,
                "Call forward no answer");
        fd_callFwdNoAnswer.setInitMode(2);
        isSupported = isFeatureSupported(202);
        fd_callFwdNoAnswer.setSupported(isSupported);
        features.put(202, fd_callFwdNoAnswer);

        FeatureData<CallForwardSettings> fd_callFwdNotReachable = new FeatureData<>(
                204, "Call forward when unreachable");
        fd_callFwdNotReachable.setInitMode(2);
        isSupported = isFeatureSupported(204);
        fd_callFwdNotReachable.setSupported(isSupported);
        features.put(204, fd_callFwdNotReachable);

        FeatureData<CallForwardSettings> fd_doNotDisturb = new FeatureData<>(200,
                "Do not disturb");
        isSupported = isFeatureSupported(200);
        fd_doNotDisturb.setSupported(isSupported);
        features.put(200, fd_doNotDisturb);

    }

    /**
     * Only the two call log entries are re-evaluated, each combining a device-side Utils check
     * with server support. It does nothing when server settings are not loaded yet, leaving
     * earlier support flags in place.
     */
    public void refreshFeatureSupport() {
        final CallSettingsData xsiSettings = UserProfileManager.getInstance().getCallSettingsData();
        if (xsiSettings == null) {
            return;
        }
        FeatureData fd_callLogs = features.get(217);
        if (fd_callLogs != null) {
            boolean isSupported = Utils.isCallHistoryAvailable()
                    && xsiSettings.isFeatureSupported(217);
            fd_callLogs.setSupported(isSupported);
        }
        fd_callLogs = features.get(218);
        if (fd_callLogs != null) {
            boolean isSupported = Utils.isCallHistoryEnabled()
                    && xsiSettings.isFeatureSupported(218);
            fd_callLogs.setSupported(isSupported);
        }

    }

    /**
     * Ready entries are skipped, so cached data is reused until reset or a failure sets the status
     * back to 0. Idle entries and ones already fetching are passed on; a second task for a
     * fetching entry cancels itself in doInBackground.
     */
    public void requestFeatureUpdate(FeatureData featureData) {
        if (featureData != null && !featureData.isReady()) {
            executeFeatureUpdate(featureData);
        }
    }

    /**
     * Starts a task even for a ready entry; the task then claims it with markInUse and fetches
     * again. Ids outside the listed ones start nothing. AsyncTask.execute runs tasks one after
     * another on a single background thread by default.
     */
    public void executeFeatureUpdate(FeatureData featureData) {
        if (featureData == null) {
            return;
        }
        if (featureData.getFeatureId() == 207) {
            FeatureUpdateTask<BroadWorksAnywhereData> fT = new FeatureUpdateTask<>();
            fT.execute(featureData);
        } else if (featureData.getFeatureId() == 208) {
            FeatureUpdateTask<MobilityData> fT = new FeatureUpdateTask<>();
            fT.execute(featureData);
        } else if (featureData.getFeatureId() == 205) {
            FeatureUpdateTask<CallForwardSettings> task = new FeatureUpdateTask<>();
            task.execute(featureData);
        } else if (featureData.getFeatureId() == 217
                || featureData.getFeatureId() == 218) {
            FeatureUpdateTask<CallLogs> ct = new FeatureUpdateTask<>();
            ct.execute(featureData);
        } else if (featureData.getFeatureId() == 201
                || featureData.getFeatureId() == 203
                || featureData.getFeatureId() == 202
                || featureData.getFeatureId() == 204) {
            FeatureUpdateTask<CallForwardSettings> task = new FeatureUpdateTask<>();
            task.execute(featureData);
        } else if (featureData.getFeatureId() == 200) {
            FeatureUpdateTask<CallForwardSettings> ct = new FeatureUpdateTask<>();
            ct.execute(featureData);
        }
    }

    /**
     * Leaving VoIP (option 3) for any other option restores the option saved under
     * lastOutgoingCallOption, or the default calling option when none was saved. Changes between
     * non-VoIP options do nothing.
     */
    public void onOutgoingOptionChanged(int previousOption) {
        int optionPref = CallSettings.getInstance().getOutgoingCallOption();
        if (previousOption == 3 && optionPref != 3) {
            // When leaving the VoIP option, restore the last saved outgoing
            // call option.
            final int lastSavedOption = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                    getInstance().getDefaultCallingOption());
            Utils.setOutgoingCallOption2(lastSavedOption);
        }
    }

    /**
     * A null activity drops the result silently; otherwise the dialog runnable is run on that
     * activity's UI thread with the found objects.
     */
    public void notifyLogoutResult(final Activity context, final boolean hasDisabledBWA,
            final boolean hasDisabledBWM, final boolean hasDisabledRO, final BroadWorksAnywhereLocation anywhereLocation,
            final MobilityData mobilityData,
            final MobileAlertNumber mobileIdentity, final CallForwardSettings dataSet) {

        if (context == null) {
            return;
        }
        context.runOnUiThread(new SignOutDialogRunnable(this,context,hasDisabledBWA,hasDisabledBWM,hasDisabledRO,anywhereLocation,mobileIdentity,mobilityData,dataSet));
    }

    /**
     * Does nothing unless the logout check found mobility disabled. Above version 21 the identity
     * found at logout is set to alerting; on older servers the mobility data found then is marked
     * active and sent back. Failures are logged only.
     */
    final void enableMobility(boolean hasDisabledBWM, MobileAlertNumber mobileIdentity, MobilityData mobilityData) {
        if (hasDisabledBWM) {
            try {
                Logger2.debug(TAG, "enable BroadWorksAnyMobility");
                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                    UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .updateMobileIdentityAlerting(mobileIdentity.getIdentityUri(), true);
                } else {
                    mobilityData.setActive(true);
                    UserProfileManager.getInstance()
                            .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                            .updateMobility(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
                }
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, "", e);
            }
        }
    }

    /**
     * Marks the location found at logout active and stores it under its own number; failures are
     * logged only.
     */
    final void enableAnywhereLocation(boolean hasDisabledBWA, BroadWorksAnywhereLocation anywhereLocation) {
        if (hasDisabledBWA) {
            try {
                Logger2.debug(TAG, "enable BroadWorksAnyWhere");
                anywhereLocation.setActive(true);
                UserProfileManager.getInstance()
                        .getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                        .putAnywhereLocation(anywhereLocation.getTelephoneNumber(), anywhereLocation);
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, "", e);
            }
        }
    }

    /**
     * Sends a copy of the forwarding found at logout with the active flag set and number, splash
     * and ring count kept, so updateRemoteOffice sees a difference and sends it under id 205.
     */
    final void enableRemoteOffice(boolean hasDisabledRO, CallForwardSettings dataSet) {
        if (hasDisabledRO) {
            try {
                Logger2.debug(TAG, "enable RemoteOffice");
                updateRemoteOffice(205, new CallForwardSettings(true, dataSet.getForwardNumber(),
                        dataSet.isRingSplashEnabled(), dataSet.getNumberOfRings()), dataSet);
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, "", e);
            }
        }
    }

    /**
     * The update is sent only when isAnywhereSettingsEqual finds a difference; API failures reach
     * the caller.
     */
    public void updateAnywhereSettings(BroadWorksAnywhereData newData, BroadWorksAnywhereData oldData) throws ApiException {
        boolean areEqual = isAnywhereSettingsEqual(oldData, newData);
        if (!areEqual) {
            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                    .updateAnywhereData(newData);
        }
    }

    /**
     * The location is written under the old number, so a location whose number changed is still
     * addressed by its previous number.
     */
    public void updateAnywhereLocation(BroadWorksAnywhereLocation oldData, BroadWorksAnywhereLocation newData)
            throws ApiException {
        boolean areEqual = isSameAnywhereLocation(oldData, newData);
        if (!areEqual) {
            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                    .putAnywhereLocation(oldData.getTelephoneNumber(), newData);
        }
    }

    /**
     * Lets a caller seed a cached entry with data obtained elsewhere. Setting status 2 makes
     * requestFeatureUpdate skip it. Null data only changes the status and keeps the old data; for
     * 207 and 208 the match flag is recomputed the same way FeatureUpdateTask does.
     */
    public <T> void setFeatureStatus(int featureId, T featureData, long status) {
        FeatureData feature = features.get(featureId);
        if (feature != null) {
            feature.getStatus().set(status);
            if (featureData != null) {
                feature.setData(featureData);
                if (featureId == 208) {
                    boolean matched = matchesMobilityNumber((MobilityData) featureData,
                            UserProfileManager.getInstance().getServerName());
                    feature.setDataMatched(matched);
                } else if (featureId == 207) {
                    boolean matched = matchesAnywhereNumber((BroadWorksAnywhereData) featureData,
                            UserProfileManager.getInstance().getServerName(),
                            !UserProfileManager.getInstance().isBroadWorksVersionAbove202());
                    feature.setDataMatched(matched);
                }

            }
        }
    }

    /**
     * Sends the settings under the given feature id only when isCallForwardEqual reports a change;
     * API failures reach the caller.
     */
    public void updateRemoteOffice(int featureId, CallForwardSettings newData, CallForwardSettings oldData)
            throws ApiException {
        boolean areEqual = isCallForwardEqual(oldData, newData);
        if (!areEqual) {
            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                    .updateServiceSettings(featureId, newData);
        }
    }

    /**
     * Recomputes the call through, callback and native flags and the stored outgoing option. The
     * flags are cleared first, so a missing or unready entry leaves its option off. The
     * feature-based part runs only when there is no UC configuration or extended call control is
     * enabled. Returns false when ready mobility data is null, or when the anywhere entry is
     * missing or supported but not ready; the stored option is then left unchanged.
     */
    public boolean updateCallOptions() {
        Logger2.debug(TAG, "Updating the Call Options");
        callbackEnabled = false;
        callThroughEnabled = false;
        nativeEnabled = false;
        FeatureData mdFd = features.get(208);
        FeatureData roFd = features.get(205);
        FeatureData bwaFd = features.get(207);
        BroadWorksAnywhereData bwaData;

        String ownNumber = UserProfileManager.getInstance().getServerName();

        ServiceSettings2 configBean = CallController.getInstance().getUCConfiguration();
        if (configBean == null || configBean.isExtendedCallControlEnabled()) {
            MobilityData mdD = null;
            // fill data from existing values
            if (mdFd != null && mdFd.isSupported() && mdFd.isReady()) {
                try {
                    mdD = (MobilityData) mdFd.getData();
                } catch (Exception e) {
                    // ignored
                }
                if (mdD == null) {
                    return false;
                }
                // With mobility active, callback needs click-to-dial alerts, ringing on Both or
                // Mobile and the mobile number equal to the own number; call through needs only
                // the number match. CallSettings identity is switched on exactly when callback was
                // enabled here.
                if (mdD.isActive()) {
                    if (mdD.isAlertClickToDialCalls() && (mdD.getPhonesToRing().equalsIgnoreCase("Both")
                            || mdD.getPhonesToRing().equalsIgnoreCase("Mobile")) && ownNumber != null
                            && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mdD.getMobilePhoneNumber())) {
                        callbackEnabled = true;
                    }
                    // call through only when the mobility number matches the
                    // own number
                    callThroughEnabled = PhoneNumberUtils.compare(ownNumber, mdD.getMobilePhoneNumber());

                    if (callbackEnabled == true) {
                        CallSettings.getInstance().setIdentityEnabled(true);
                    } else {
                        CallSettings.getInstance().setIdentityEnabled(false);
                    }
                } else {
                    if (mdD.isAlertClickToDialCalls() && (mdD.getPhonesToRing().equalsIgnoreCase("Both")
                            || mdD.getPhonesToRing().equalsIgnoreCase("Mobile")) && ownNumber != null
                            && ownNumber.length() > 0
                            && PhoneNumberUtils.compare(ownNumber, mdD.getMobilePhoneNumber())) {
                        callbackEnabled = true;
                        callThroughEnabled = true;
                    } else if (!mdD.isAlertClickToDialCalls() && ownNumber != null && ownNumber.length() > 0
                            && PhoneNumberUtils.compare(ownNumber, mdD.getMobilePhoneNumber())) {
                        callThroughEnabled = true;
                    } else if (mdD.isAlertClickToDialCalls() && mdD.getPhonesToRing().equalsIgnoreCase("Fixed")
                            && ownNumber != null
                            && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mdD.getMobilePhoneNumber())) {
                        callThroughEnabled = true;
                    } else if (UserProfileManager.getInstance().isBroadWorksVersionAbove202()) {
                        if ((bwaFd != null && bwaFd.isSupported() && bwaFd.isReady())
                                && matchesAnywhereNumber((BroadWorksAnywhereData) bwaFd.getData(), ownNumber, false)) {
                            callThroughEnabled = true;
                        }
                    }
                }
            }

            // Active forwarding to the own number turns callback on; without a cached 205 entry
            // this check is skipped.
            if (isRemoteOfficeAvailable() && (roFd != null && roFd.isSupported() && roFd.isReady())
                    && matchesRemoteOffice((CallForwardSettings) roFd.getData(), ownNumber)) {
                callbackEnabled = true;
            }
            // When nothing above enabled call through, newer servers enable it if any anywhere
            // location carries the own number, and also callback if that location is active and
            // alert-all is set.
            if (!callThroughEnabled) {
                if (UserProfileManager.getInstance().isBroadWorksVersionAbove202()) {
                    if (bwaFd != null && bwaFd.isSupported() && bwaFd.isReady()) {
                        bwaData = (BroadWorksAnywhereData) bwaFd.getData();
                        if (matchesAnywhereNumber(bwaData, ownNumber, false)) {
                            callThroughEnabled = true;
                            if (matchesActiveAnywhereNumber(bwaData, ownNumber)) {
                                callbackEnabled = true;
                            }
                        }
                    }
                }
            } else if (!callThroughEnabled) {
                if (UserProfileManager.getInstance().isBroadWorksVersionAbove202()) {
                    if (bwaFd != null && bwaFd.isSupported() && bwaFd.isReady()) {
                        bwaData = (BroadWorksAnywhereData) bwaFd.getData();
                        if (matchesAnywhereNumber(bwaData, ownNumber, false) && matchesActiveAnywhereNumber(bwaData, ownNumber)) {
                            callbackEnabled = true;
                        }
                    }
                }
            } else {
                if (UserProfileManager.getInstance().isBroadWorksVersionAbove202()) {
                    if (bwaFd != null && bwaFd.isSupported() && bwaFd.isReady()
                            && matchesActiveAnywhereNumber((BroadWorksAnywhereData) bwaFd.getData(), ownNumber)) {
                        callbackEnabled = true;
                    }
                }
            }
            // tablets without phone capability cannot use call through
            if (callThroughEnabled && Utils.getContext().getResources().getBoolean(R.bool.isTablet)) {
                if (Utils.isTabletWithoutPhone()) {
                    callThroughEnabled = false;
                }
            }
            // As a last source, callback may be enabled through isTabletCallbackAvailable when the
            // anywhere entry is ready.
            if ((callbackEnabled == false) && UserProfileManager.getInstance().isBroadWorksVersionAbove202()) {
                if (bwaFd != null && bwaFd.isSupported() && bwaFd.isReady()) {
                    callbackEnabled = isTabletCallbackAvailable((BroadWorksAnywhereData) bwaFd.getData());
                }
            }
        }

        // The server-derived flags are then gated by the user's own preferences: callback and call
        // through stay on only if their preference is set, while native calling depends on its
        // preference alone.
        if (callbackEnabled == true) {
            callbackEnabled = PreferenceUtil.getUserBoolean("callback_options", false);
        }

        if (callThroughEnabled == true) {
            callThroughEnabled = PreferenceUtil.getUserBoolean("callthrough_options", false);
        }

        nativeEnabled = PreferenceUtil.getUserBoolean("native_calling_options", false);

        // An unset option (-1 or 4), when config exists or Utils reports ML mode, starts from the
        // default option and is replaced by the saved previous one unless that is also unset.
        // Example: default 1 and saved 0 give 0; default 2 and saved 4 give 2; default -1 and
        // saved 4 give 4.
        if (bwaFd != null && ((bwaFd.isSupported() && bwaFd.isReady()) || !bwaFd.isSupported())) {
            ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
            int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption(),
                    defaultOption = -1;
            if ((outgoingCallOption == -1
                    || outgoingCallOption == 4) && (config != null || Utils.isMlMode())) {

                outgoingCallOption = getInstance().getDefaultCallingOption();

                int savedPrevOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", outgoingCallOption);
                if (!(savedPrevOption == -1
                        || savedPrevOption == 4)
                        || (outgoingCallOption == -1)) {
                    outgoingCallOption = savedPrevOption;
                }
            }
            // Options 0, 1 and 2 keep the requested option when its flag is on, else fall back: 0
            // tries callback then native, 1 tries call through then native, 2 tries call through
            // then callback; with no flag on the result is -1. Option 3 stays VoIP only while VoIP
            // mode and the VoIP option are on. Any other value leaves -1.
            if (outgoingCallOption == 0) {
                if (!callThroughEnabled) {
                    if (callbackEnabled) {
                        defaultOption = 1;
                    } else if (nativeEnabled) {
                        defaultOption = 2;
                    } else {
                        defaultOption = -1;
                    }
                } else {
                    defaultOption = 0;
                }
            } else if (outgoingCallOption == 2) {
                if (nativeEnabled) {
                    defaultOption = 2;
                } else if (!callThroughEnabled) {
                    if (callbackEnabled) {
                        defaultOption = 1;
                    } else {
                        defaultOption = -1;
                    }
                } else {
                    defaultOption = 0;
                }

            } else if (outgoingCallOption == 1) {
                if (callbackEnabled) {
                    defaultOption = 1;
                } else if (!callThroughEnabled) {
                    if (nativeEnabled) {
                        defaultOption = 2;
                    } else {
                        defaultOption = -1;
                    }
                } else {
                    defaultOption = 0;
                }
            } else if (outgoingCallOption == 3) {
                if(CallingModuleManager.getInstance().isVoipModeEnabled() && Utils.isVoipOptionEnabled()) {
                    defaultOption = 3;
                } else {
                    defaultOption = resolveDialingOption(config == null ? null : config.getDefaultCallingService());
                }
            } else if (outgoingCallOption == -1 || outgoingCallOption == 4) {
                String defaultCC = null;
                if (config != null) {
                    defaultCC = config.getDefaultCallingService();
                }
                defaultOption = resolveDialingOption(defaultCC);
                if (outgoingCallOption == 4 && CallingModuleManager.getInstance().isVoipModeEnabled()) {
                    defaultOption = 3;
                }
            }
            // Losing VoIP (option 3 resolved to something else while VoIP mode is on) releases the
            // call UI. Otherwise, with a single calling persona or an only-VoIP configuration,
            // DefaultVoipThread runs, which also writes its own option choice.
            if(CallingModuleManager.getInstance().isVoipModeEnabled() && outgoingCallOption
                    == 3 && defaultOption != 3) {
                CallingModuleManager.getInstance().releaseCallUi();
            } else if((!DualPersonaHelper.isDualPersonaEnabled()
                    && DualPersonaHelper.isCallingPersonaActive()) || (config != null
                            && config.isOnlyVoIPCallingModeSupported())) {
                // A finished thread cannot be restarted, so a new one replaces it; starting only
                // from NEW keeps a running thread from being started twice, which would throw.
                if (defaultVoip == null || defaultVoip.getState() == Thread.State.TERMINATED) {
                    defaultVoip = new DefaultVoipThread();
                }
                if (defaultVoip.getState() == Thread.State.NEW) {
                    defaultVoip.start();
                }
            }
            Utils.setOutgoingCallOption2(defaultOption);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a new location on the server; API failures reach the caller and the cached 207 entry is
     * not touched.
     */
    public void saveAnywhereLocation(BroadWorksAnywhereLocation newItem) throws ApiException {
        UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                .addAnywhereLocation(newItem);
    }

    /**
     * Options are recomputed only when a phone number is stored or the device is a tablet without
     * phone; the result of updateCallOptions is ignored and this always returns true.
     */
    public boolean refreshCallOptionsIfNeeded() {
        String phoneNumber = PreferenceUtil.getPhoneNumber(null);
        if (!TextUtils.isEmpty(phoneNumber) || Utils.isTabletWithoutPhone()) {
            updateCallOptions();
        }
        return true;
    }

    /**
     * Empties the cache, so getFeatureInfo returns null for every id and updateCallOptions treats
     * all features as absent until initFeatures runs again.
     */
    public void clearFeatures() {
        if (features != null) {
            features.clear();
        }
    }

    /**
     * Equal only when the alert-all flags match, the old list is not null, both lists have the
     * same size and each location equals the one at the same index. The same locations in a
     * different order count as changed, and the enabled flag is not compared.
     */
    public boolean isAnywhereSettingsEqual(BroadWorksAnywhereData oldData, BroadWorksAnywhereData newData) {
        boolean equal = false;
        if (oldData.isAlertAllLocations() == newData.isAlertAllLocations()
                && (oldData.getLocations() != null && oldData.getLocations().size() == newData.getLocations().size())) {
            final ArrayList<BroadWorksAnywhereLocation> locations = oldData.getLocations();
            if (oldData.getLocations() != null && locations.size() == newData.getLocations().size()) {
                equal = true;
                int i = 0, size = locations.size();
                for (; i < size; i++) {
                    final BroadWorksAnywhereLocation oldItem = oldData.getLocations().get(i);
                    final BroadWorksAnywhereLocation newItem = newData.getLocations().get(i);
                    equal = isSameAnywhereLocation(oldItem, newItem);
                    if (!equal) {
                        break;
                    }
                }
            } else {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Numbers and descriptions match when both are null or both are non-null and equal ignoring
     * case, so "Home" equals "home" but null does not equal an empty string. The active, diversion
     * inhibitor, answer confirmation and call control flags must match exactly.
     */
    private boolean isSameAnywhereLocation(BroadWorksAnywhereLocation oldData, BroadWorksAnywhereLocation newData) {
        return (oldData.getTelephoneNumber() != null || newData.getTelephoneNumber() == null)
                && (oldData.getTelephoneNumber() == null || newData.getTelephoneNumber() != null)
                && (oldData.getTelephoneNumber() == null || newData.getTelephoneNumber() == null
                        || oldData.getTelephoneNumber().equalsIgnoreCase(newData.getTelephoneNumber()))
                && oldData.isActive() == newData.isActive()
                && (oldData.getDescription() != null || newData.getDescription() == null)
                && (oldData.getDescription() == null || newData.getDescription() != null)
                && (oldData.getDescription() == null || newData.getDescription() == null
                        || oldData.getDescription().equalsIgnoreCase(newData.getDescription()))
                && oldData.isDiversionInhibitor() == newData.isDiversionInhibitor()
                && oldData.isAnswerConfirmation() == newData.isAnswerConfirmation()
                && oldData.isCallControl() == newData.isCallControl();
    }

    /**
     * Two nulls are equal and a null old value against a non-null new one is a change. Otherwise
     * active flag, ring count and ring splash must match, and forward numbers must be both null or
     * equal ignoring case.
     */
    public boolean isCallForwardEqual(CallForwardSettings oldData, CallForwardSettings newData) {
        if (oldData == null && newData == null) {
            return true;
        } else if (oldData == null && newData != null) {
            return false;
        }
        if (oldData.isActive() != newData.isActive()) {
            return false;
        }
        if (oldData.getNumberOfRings() != newData.getNumberOfRings()) {
            return false;
        }
        if (oldData.isRingSplashEnabled() != newData.isRingSplashEnabled()) {
            return false;
        }
        if (oldData.getForwardNumber() == null && newData.getForwardNumber() != null) {
            return false;
        } else if (oldData.getForwardNumber() != null && newData.getForwardNumber() == null) {
            return false;
        }
        if ((oldData.getForwardNumber() != null && newData.getForwardNumber() != null
                && !newData.getForwardNumber().equalsIgnoreCase(oldData.getForwardNumber()))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null source turns the target off and drops its locations. Otherwise the target's list is
     * emptied in place and filled with new location objects copied field by field, so later edits
     * to the target's locations do not change the source's location objects.
     */
    public void copyAnywhereSettings(BroadWorksAnywhereData toData, BroadWorksAnywhereData fromData) {
        if (null == fromData) {
            toData.setEnabled(false);
            toData.setAlertAllLocations(false);
            toData.setLocations(null);
            return;
        }
        toData.setEnabled(fromData.isEnabled());
        toData.setAlertAllLocations(fromData.isAlertAllLocations());

        if (toData.getLocations() == null) {
            toData.setLocations(new ArrayList<BroadWorksAnywhereLocation>());
        }
        if (!toData.getLocations().isEmpty()) {
            toData.getLocations().clear();
        }

        if (fromData.getLocations() != null) {
            for (int i = 0; i < fromData.getLocations().size(); i++) {
                BroadWorksAnywhereLocation locData = new BroadWorksAnywhereLocation();
                copyAnywhereLocation(locData, fromData.getLocations().get(i));
                toData.getLocations().add(locData);
            }
        }
    }

    /**
     * A null source leaves the target unchanged; every other field is overwritten, including with
     * null description or number.
     */
    public void copyAnywhereLocation(BroadWorksAnywhereLocation toData, BroadWorksAnywhereLocation fromData) {
        if (null == fromData) {
            return;
        }
        toData.setActive(fromData.isActive());
        toData.setAnswerConfirmation(fromData.isAnswerConfirmation());
        toData.setCallControl(fromData.isCallControl());
        toData.setDiversionInhibitor(fromData.isDiversionInhibitor());
        toData.setDescription(fromData.getDescription());
        toData.setTelephoneNumber(fromData.getTelephoneNumber());
    }

    /**
     * The location is identified on the server only by its telephone number; the returned flag
     * comes straight from the request manager.
     */
    public boolean removeAnywhereLocation(BroadWorksAnywhereLocation deleteItem) throws ApiException {
        return UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials())
                .deleteAnywhereLocation(deleteItem.getTelephoneNumber());
    }

    public void notifyAnywhereUpdateSuccess() {
        Uri observerUri = Uri.parse(OBSERVER_TOKEN_ANYWHERE_UPDATE_SUCCESS);
        dispatchChange(false, observerUri);
    }

    public void notifyCallSettingsCompleted() {
        Uri observerUri = Uri.parse(OBSERVER_TOKEN_CALLSETTINGS_NOTIFICATION);
        dispatchChange(false, observerUri);
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException only where
     * the caller uses the value. Returns null both for unknown ids and for entries without data.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFeatureValue(int featureId) {
        FeatureData featureData = features.get(featureId);
        if (featureData != null) {
            return (T) featureData.getData();
        }
        return null;
    }

    /**
     * Uses the config from Utils.getConfigBean rather than HttpManager, and resolves it against
     * the flags from the last updateCallOptions call, so it can return -1 before any option is
     * enabled.
     */
    public int getDefaultCallingOption() {
        ConfigDetailsBean configBean = Utils.getConfigBean();

        String defaultCC = null;
        if (configBean != null) {
            defaultCC = configBean.getDefaultCallingService();
        }
        return resolveDialingOption(defaultCC);
    }

    /**
     * Returns null for ids without an entry; the try block also maps any lookup exception to null.
     */
    public FeatureData<?> getFeatureInfo(int featureID) {
        final FeatureData<?> featureData;
        if (features != null) {
            try {
                featureData = features.get(featureID);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
        return featureData;
    }
}
