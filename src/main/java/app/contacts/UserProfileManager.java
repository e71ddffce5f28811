/*
 * Keeps one process-wide session object for the signed-in user: credentials, the XsiClient that
 * does the server requests, the user profile, the server version, call settings, feature access
 * codes, access devices and a static map from bridge user ids to bridge numbers. init must run
 * before getInstance returns anything but null. Most server fetches are wrapped in RxJava
 * Flowable.create or Observable.create, so they run only on subscribe, on the subscriber's thread.
 * Exceptions a fetch does not catch are delivered as onError by create. The client is built lazily
 * by getOrCreateRequestManager, from set credentials or, in ensureSessionInitialized, from stored
 * preferences, and is dropped by logout, disconnectAsync and clearSession(true).
 */
package app.contacts;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.MobilityLocation;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.belrito.rest.IResultCallback;
import com.belrito.ucaas.beta.R;
import com.belrito.xsicore.XsiManager;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.config.parser.PushStore;
import app.directory.DirectoryApi;
import app.directory.HttpManager;
import app.directory.UcaasManager;
import app.log.Logger2;
import app.network.DigestAuthenticator;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;
import app.xsi.contact.Contact2;
import app.xsi.service.ServerCredentials;
import app.xsi.service.SessionListener;
import app.xsi.service.XsiClient;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.Utils;

/*
Holds the XSI session state of the signed-in user:
    login credentials, user profile, BroadWorks version and call settings
 */
public class UserProfileManager {

    /**
     * Application context stored by init; resources, broadcasts and each XsiClient built here use
     * it, so any method that reads it fails before init has run.
     */
    private static Context appContext;
    /**
     * Only instance ever made; init creates it once and later init calls keep it.
     */
    private static UserProfileManager instance;
    /**
     * Static map from a bridge user id (a contact id) to its bridge number or conference id.
     * cacheBridgeNumber, resolveBridgeId and cacheBridgeForContact fill it, getBridgeIdFor reads
     * it and clearSession empties it.
     */
    private static HashMap<String, String> bridgeIdCache = new HashMap<>();
    /**
     * Server version; set by the two version fetches, pushed into CallSettings and the client, and
     * nulled whenever the client is dropped through disconnectRequestManager or
     * clearSession(true).
     */
    private XsiVersion broadWorksVersion;
    private CallSettingsData callSettings;
    /**
     * Dialing configuration; applyCallConfig reloads it from the CONFIG_DATA user preference when
     * it is null.
     */
    private ConfigDetailsBean configDetails;
    /**
     * Retrofit service built by createHubService; authenticateHub does nothing while it is null.
     */
    private DirectoryApi hubService;
    /**
     * Login phase as read by isLoggingIn (1 or 2) and isLoggedIn (4); 0 until setLoginState
     * changes it.
     */
    private int loginState = 0;
    /**
     * Current credentials; a null value stops the version and profile fetches and makes
     * getLoginUserName and hasUserId report no user.
     */
    private ServerCredentials loginCredentials;
    /**
     * Cached feature access codes; getFacCode serves from here once set, and clearFacCode or
     * clearSession force a refetch.
     */
    private FeatureAccessCodes facCode;
    /**
     * Device list from the last selectAccessDevice run.
     */
    private List<AccessDevice> accessDevices;
    /**
     * Fully qualified user id built once by getUserId and kept until clearSession.
     */
    private String cachedUserId;
    private UserProfileData userProfile;
    /**
     * The session's client; null means no session. The fetch methods that do not create it must
     * only be subscribed after it exists.
     */
    private XsiClient requestManager;
    /**
     * Pool created on first use by ensureExecutor and reused for every hub token request.
     */
    private ExecutorService executor;
    /**
     * Keys from buildBridgeKey for rooms whose creation was already requested, so
     * getOrCreateBridge asks for each missing room at most once until the list is cleared.
     */
    private List<String> pendingBridgeRooms;

    /**
     * Private so that init is the only way to obtain an instance.
     */
    private UserProfileManager() {
    }

    /**
     * Reads the version without a network call: when none is in memory it rebuilds one from the
     * BWKS_VERSION_DATA user preference written by fetchBroadWorksVersion. It then emits the
     * in-memory field through Utils.Optional.of and completes, even when nothing was stored.
     */
    private void fetchStoredBroadWorksVersion(final FlowableEmitter subscriber) throws Exception {


        if (broadWorksVersion == null) {

            String versionData = PreferenceUtil.getUserString("BWKS_VERSION_DATA", null);

            if (!TextUtils.isEmpty(versionData)) {
                // The stored string is the toString output of an earlier version object; it is
                // passed with an empty list as the second argument.
                final XsiVersion version = new XsiVersion(versionData, new ArrayList<>());
                CallSettings.getInstance().setBroadWorksVersion(version);
                broadWorksVersion = version;
                // The client may not exist yet; updateBroadWorksVersion can push the version into
                // a client created later.
                if (requestManager != null) {
                    requestManager.setXsiVersion(version);
                }
            }

        }
        subscriber.onNext(Utils.Optional.of(this.broadWorksVersion));
        subscriber.onComplete();
    }


    /**
     * Fetches the server version, building the client first from loginCredentials when needed. It
     * then publishes the result to CallSettings and the user's preferences, emits it and
     * completes. Without credentials or a client it fails with an error.
     */
    private void fetchBroadWorksVersion(final FlowableEmitter subscriber) throws Exception {
        try {

            Logger2.debug("XSIManager", "getXSIBWKSVersion");

            if (requestManager == null && loginCredentials != null) {
                getOrCreateRequestManager(loginCredentials);
            }

            if (requestManager != null && loginCredentials != null) {
                final XsiVersion version;
                // Blocking request; loginCredentials is checked again after it returns because
                // clearSession, run by logout, can null it in the meantime.
                version = requestManager.fetchXsiVersion();
                Logger2.debug("XSIManager", "mRequest version");
                // Login was canceled
                if (loginCredentials == null) {
                    subscriber.onError(new Exception("Login canceled"));
                    return;
                }
                broadWorksVersion = version;
                CallSettings.getInstance().setBroadWorksVersion(broadWorksVersion);
                // Switching to this user's preference store first makes the version land where
                // fetchStoredBroadWorksVersion reads it for the same user.
                PreferenceUtil.getInstance().switchUserPrefs(loginCredentials.getUsername());
                PreferenceUtil.putUserString("BWKS_VERSION_DATA", broadWorksVersion.toString());
                subscriber.onNext(Utils.Optional.of(broadWorksVersion));
                subscriber.onComplete();
            } else {
                subscriber.onError(new Exception("Error while calling broadworks version api"));
            }

        } catch (Exception ex) {
            // Any failure in the request or in the preference writes reaches the subscriber as an
            // error instead of escaping.
            subscriber.onError(ex);
        }
    }

    /**
     * Emits the BroadWorksAnywhereData from fetchDevices and completes. ApiException is sent as
     * onError, and other exceptions, including a missing client, still reach onError through
     * Flowable.create.
     */
    private void fetchAccountInfo(final FlowableEmitter subscriber) throws Exception {
        try {
            BroadWorksAnywhereData account = requestManager.fetchDevices();
            subscriber.onNext(account);
            subscriber.onComplete();
        } catch (ApiException e) {
            subscriber.onError(e);
        }
    }


    /**
     * The boolean argument comes from CallSettings, which only the version fetches update;
     * subscribing before a version is known passes whatever CallSettings currently holds.
     */
    private void fetchCallFeatures(FlowableEmitter subscriber) throws Exception {

        try {
            MobilityData callFeatures = requestManager.fetchMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
            subscriber.onNext(callFeatures);
            subscriber.onComplete();
        } catch (ApiException e) {
            subscriber.onError(e);
        }

    }

    /**
     * Emits the CallForwardSettings returned by fetchServiceSettings with the argument 200, then
     * completes; ApiException becomes onError.
     */
    private void fetchCallHistory(FlowableEmitter subscriber) throws Exception {
        try {
            CallForwardSettings callHistory = requestManager.fetchServiceSettings(200);
            subscriber.onNext(callHistory);
            subscriber.onComplete();
        } catch (ApiException e) {
            subscriber.onError(e);
        }
    }

    private String extractDomain(String val) {
        if (!TextUtils.isEmpty(val)) {
            String[] split = val.split("/");
            if (split.length > 0) {
                for (String s : split) {
                    if (!TextUtils.isEmpty(s) && s.contains("@")) {
                        return s.substring(s.indexOf("@"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the fetched settings in the field and, when non-null, in RestoreInfoStore so
     * loadCallSettings can restore them later. Unlike setCallSettingsData, this assignment does
     * not clear and reinitialize the CallSettingsManager features.
     */
    private void fetchCallSettings(FlowableEmitter subscriber) throws Exception {

        try {
            callSettings = requestManager.fetchDeviceSettings();
            if (callSettings != null) {
                RestoreInfoStore.storeCallSettings(callSettings);
            }
            subscriber.onNext(callSettings);
            subscriber.onComplete();
        } catch (ApiException e) {
            subscriber.onError(e);
        }
    }


    /**
     * Returns null until init has run once.
     */
    public static UserProfileManager getInstance() {
        return instance;
    }

    /**
     * Loads the access devices into accessDevices, emits the first one whose name starts,
     * case-insensitively, with the device-type string for this form factor, or an empty Optional,
     * then completes. Request failures reach onError through Flowable.create.
     */
    private void selectAccessDevice(FlowableEmitter subscriber) throws Exception {
        accessDevices = requestManager.fetchCallList();


        boolean deviceSelected = false;
        int resource;
        // The isTablet boolean resource chooses which device-type string names this app's device.
        if (appContext.getResources().getBoolean(R.bool.isTablet))
            resource = R.string.device_type_connect_tablet;
        else
            resource = R.string.device_type_connect_mobile;

        for (AccessDevice device : accessDevices) {
            // Both sides are lowercased, so a prefix string "Abc" matches a device named "abc-2"
            // but not "x-abc".
            if (device.getName().toLowerCase().startsWith(appContext.getString(resource).toLowerCase())) {
                subscriber.onNext(Utils.Optional.of(device));
                deviceSelected = true;
                break;
            }
        }

        // The empty Optional means a subscriber always gets exactly one item before completion.
        if (!deviceSelected) {
            subscriber.onNext(Utils.Optional.empty());
        }

        subscriber.onComplete();
    }

    /**
     * Emits the voice messaging settings map. Like the version fetch, it first builds the client
     * from loginCredentials when none exists, and fails when that is impossible.
     */
    private void fetchVoiceMailStatus(FlowableEmitter subscriber) throws Exception {
        try {
            if (requestManager == null && loginCredentials != null) {
                getOrCreateRequestManager(loginCredentials);
            }

            if (requestManager != null) {
                HashMap<String, String> settings = requestManager.fetchVoiceMessagingInfo();
                subscriber.onNext(settings);
                subscriber.onComplete();
            } else {
                subscriber.onError(new Exception("Error while calling voice mail api"));
            }
        } catch (ApiException ex) {
            subscriber.onError(ex);
        }
    }

    /**
     * Emits the subscriber's PresenceSettings. On failure it keeps only the message: XSI errors
     * use their own code, unauthorized or server errors -2, client errors -1 and other
     * ApiException -3. The code decides whether onError is sent and is not passed on.
     */
    private void fetchUserData(FlowableEmitter subscriber) throws Exception {
        String msg = null;
        int code = 0;
        try {
            PresenceSettings subscriber1 = requestManager.fetchSubscriberInfo();
            subscriber.onNext(Utils.Optional.of(subscriber1));
            subscriber.onComplete();
        } catch (XsiErrorException ex) {
            XsiError xsiError = ex.getXsiError();
            msg = xsiError.getMessage();
            code = xsiError.getCode();
        } catch (UnauthorizedException | ServerException e) {
            msg = e.getMessage();
            code = -2;
        } catch (ClientException e) {
            msg = e.getMessage();
            code = -1;
        } catch (ApiException e) {
            msg = e.getMessage();
            code = -3;
        }

        if (code != 0)
            subscriber.onError(new Exception(msg));
    }

    /**
     * Asks the client to clear recent calls and emits TRUE on success; ApiException becomes
     * onError.
     */
    private void resetSession(FlowableEmitter subscriber) throws Exception {
        try {
            requestManager.clearRecentCalls();
            subscriber.onNext(Boolean.TRUE);
            subscriber.onComplete();
        } catch (ApiException ex) {
            subscriber.onError(ex);
        }
    }

    /**
     * Replaces message with localized text for known result codes; any other code returns the
     * given message unchanged, so a null message with an unknown code yields null.
     */
    private static String getErrorMessage(Context context, String message, int result) {
        switch (result) {
            case 111020:
                message = context.getString(R.string.bw_error_111020);
                break;

            case 111021:
                message = context.getString(R.string.bw_error_111021);
                break;

            case 111022:
                message = context.getString(R.string.bw_error_111022);
                break;

            case 111023:
                message = context.getString(R.string.bw_error_111023);
                break;

            case 111024:
                message = context.getString(R.string.bw_error_111024);
                break;

            case 111025:
                message = context.getString(R.string.bw_error_111025);
                break;

            case 6004:
                message = context.getString(R.string.bw_error_6004);
                break;

            case 4:
                message = context.getString(R.string.invalid_server_path);
                break;

            case -1:
                message = context.getString(R.string.networkerror);
                break;

            case 1:
                message = context.getString(R.string.invalid_server_host);
                break;

            case -2:
                message = context.getString(R.string.invalidpassword);
                break;

            case -4:
                // The app name is passed as the format argument, and Html.fromHtml(...).toString()
                // drops any markup in the resulting text.
                final String errorMessage = String.format(context.getString(R.string.bw_error_configuration_not_assigned), context.getString(com.karumi.dexter.R.string.app_name));
                message = Html.fromHtml(errorMessage).toString();
                break;

            case -5:
                message = context.getString(R.string.xsi_forced_signout_dialog_onaccountdisabled);
                break;
        }

        return message;
    }


    /**
     * Gates directory lookups: only while logged in (state 4) the search value must equal,
     * ignoring case, the profile's IMP id or user id. With user id "1001@d", "1001@D" passes and
     * "2002@d" fails. In every other state, and even with a null value, it returns true.
     */
    private boolean isSearchIdMatchingProfile(String searchValue) {

        if (loginState == 4) {
            UserProfileData profileData = getInstance().getUserProfile();
            if (TextUtils.isEmpty(searchValue) || profileData == null) {
                return false;
            } else if (!(searchValue.equalsIgnoreCase(profileData.getImpId()) || searchValue.equalsIgnoreCase(profileData.getUserId()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks the action and hands fetchHubToken to the pool, so the subscribe call returns at once
     * and the emission comes from a pool thread. When hubService is null nothing is emitted at
     * all; the token itself is read through requestManager.
     */
    private void authenticateHub(Emitter<? super String> subscriber) {

        if ((hubService == null))
            return;

        Logger2.debug("XSIManager", "Hub::log Authenticating Hub User");
        AnalyticsTracker.getInstance().trackAction("Authentication", "Hub");

        ensureExecutor();

        executor.execute(() -> fetchHubToken(subscriber));

    }

    /**
     * Listener given to every client built here. onConnected broadcasts
     * SIGN_OUT_ON_ACCOUNTDISABLED and onDisconnected broadcasts SIGN_OUT, both through
     * LocalBroadcastManager on appContext.
     */
    private SessionListener createAuthListener() {
        return new SessionListener() {
            @Override
            public void onConnected() {
                Logger2.debug("XSIManager", "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
            }

            @Override
            public void onDisconnected() {
                Logger2.debug("XSIManager", "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }
        };
    }


    /**
     * Creates the five-thread pool on first use; later calls reuse it.
     */
    private void ensureExecutor() {
        if (executor == null)
            executor = Executors.newFixedThreadPool(5);
    }


    /**
     * Creates the instance only on the first call, but every call replaces the stored context.
     */
    public static void init(Context appContext) {
        if (instance == null)
            instance = new UserProfileManager();

        UserProfileManager.appContext = appContext;
    }


    /**
     * Stores or overwrites the bridge number for a key.
     */
    public static void cacheBridgeNumber(String key, String number) {
        if (bridgeIdCache != null) {
            bridgeIdCache.put(key, number);
        }
    }


    /**
     * Builds the Retrofit DirectoryApi with digest authentication from the given credentials.
     * Retrofit requires the base URL to end with "/", which the endpoint built by authenticateUser
     * does.
     */
    private void createHubService(ServerCredentials creadentials, String serverEndPoint) {
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(creadentials.getUsername(), creadentials.getPassword());
        // Starts from a builder derived from the shared HttpManager client, via
        // Utils.createHttpClientBuilder, and adds the digest authenticator.
        final OkHttpClient httpClient = Utils.createHttpClientBuilder(HttpManager.getInstance().getHttpClient()).authenticator(digestAuthenticator).build();
        hubService = new Retrofit.Builder()
                .baseUrl(serverEndPoint)
                .client(httpClient)
                .build().create(DirectoryApi.class);

    }


    /**
     * Joins the two ids with an underscore: room "r1" and bridge "b9" give "r1_b9".
     */
    private String buildBridgeKey(String aBridgeId, String targetId) {
        return aBridgeId + "_" + targetId;
    }

    // Fetches the hub client token from the XSI availability status
    private void fetchHubToken(final Emitter subscriber) {
        try {
            final String hubClientToken = requestManager.fetchAvailabilityStatus();
            // A null or empty token is reported as an error instead of being emitted.
            if (!TextUtils.isEmpty(hubClientToken)) {
                subscriber.onNext(hubClientToken);
                subscriber.onComplete();
            } else {
                Logger2.debug("XSIManager", "Hub Token is Empty : " + hubClientToken);
                subscriber.onError(new Exception("Empty Token"));
            }
        } catch (ClientException ex) {
            // A ClientException is replaced by an UnknownHostException, so callers see it as an
            // unreachable host; the original exception is not attached.
            subscriber.onError(new UnknownHostException("not reachable"));
        } catch (Exception ex) {
            subscriber.onError(ex);
        }
    }

    /**
     * Codes -5, -4, -2, -1, 1 and 4 return just the translated text. Any other code returns a
     * space, the code, then a newline and the text, or "." when the text is null. For example 6004
     * with translation T gives " 6004\nT", and 9999 with message "boom" gives " 9999\nboom".
     */
    public static String formatErrorMessage(String message, int result) {

        String errorMessage = getErrorMessage(appContext, message, result);

        Logger2.debug("XSIManager", errorMessage + " - Error code: " + result);

        if (result != -5 && result != -4 && result != -2 && result != -1 && result != 1 && result != 4) {

            String errorCodeMsg = " " + result;
            if (errorMessage != null) {
                errorCodeMsg += "\n" + errorMessage;
            } else
                errorCodeMsg += ".";
            return errorCodeMsg;

        } else {
            return errorMessage;
        }

    }

    /**
     * Logs out, dropping any logout error after logging it, then clears the client and version
     * either way. With withPush it sets state 2, which isLoggingIn counts as logging in, so
     * ensureSessionInitialized will not rebuild a client from preferences.
     */
    private void disconnectRequestManager(boolean withPush) {
        try {
            Logger2.debug("XSIManager", "Disconnect XsiRequestManager");
            requestManager.logout();
        } catch (Exception ex) {
            Logger2.errorWithCause("XSIManager", ex.getMessage(), ex);
        }
        requestManager = null;
        broadWorksVersion = null;
        if (withPush) {
            setLoginState(2);
        }
    }


    /**
     * Builds the configuration URL from the device's base URL and emits the client's reply. A
     * device token selects registerDevice; a null or empty token selects authenticate with the
     * device's username and password. Request failures reach onError through Flowable.create.
     */
    private void fetchDeviceAuthorization(AccessDevice device, String deviceToken, FlowableEmitter subscriber) throws Exception {

        String serverRoot = device.getBaseUrl();

        if (!TextUtils.isEmpty(serverRoot)) {
            // A slash is added only when missing, so bases "h/dms" and "h/dms/" both give "h/dms/"
            // followed by the config file name.
            if (!serverRoot.endsWith("/"))
                serverRoot = serverRoot + "/";
        }
        serverRoot = serverRoot + Utils.getConfigFileName();

        String result;

        if (TextUtils.isEmpty(deviceToken)) {
            result = requestManager.authenticate(
                    serverRoot,
                    device.getUsername(),
                    device.getPassword()
            );
        } else {
            result = requestManager.registerDevice(
                    serverRoot,
                    deviceToken);
        }

        subscriber.onNext(Utils.Optional.of(result));
        subscriber.onComplete();
    }

    /**
     * Fetches the codes only when none are cached and a client exists. A failure is logged and the
     * current value is still emitted from the finally block, then the stream completes.
     */
    private void fetchFacCode(ObservableEmitter subscriber) throws Exception {
        if (facCode == null && requestManager != null) {
            try {
                facCode = requestManager.fetchAutoAttendantSettings();
            } catch (Exception ex) {
                Logger2.errorWithCause("XSIManager", ex.getMessage(), ex);
            } finally {
                subscriber.onNext(facCode);
                subscriber.onComplete();
            }
        } else {
            subscriber.onNext(facCode);
            subscriber.onComplete();
        }
    }

    /**
     * Returns the cached bridge number for key, or key itself when nothing non-empty is cached.
     * With "u1" mapped to "5551", "u1" gives "5551" and an unknown "u2" gives "u2"; a null key
     * gives null.
     */
    public static String getBridgeIdFor(String key) {

        Logger2.verbose("XSIManager", "Getting Bridge Id for default Bridge User Id :" + key);

        String value = null;
        if (bridgeIdCache != null && key != null) {
            value = bridgeIdCache.get(key);
            if (TextUtils.isEmpty(value))
                value = key;
        }
        return value;
    }

    /**
     * Needs both the device name and the device level. Any Throwable from the request is turned
     * into an empty Optional, so this stream completes rather than failing.
     */
    private void fetchAccessDeviceInfo(AccessDevice device, FlowableEmitter subscriber) throws Exception {
        if (!TextUtils.isEmpty(device.getDeviceName()) && !TextUtils.isEmpty(device.getDeviceLevel())) {
            try {
                String deviceType = requestManager.fetchDeviceInfo(device.getDeviceName(), device.getDeviceLevel());

                subscriber.onNext(Utils.Optional.of(deviceType));
                subscriber.onComplete();
            } catch (Throwable t) {
                subscriber.onNext(Utils.Optional.empty());
                subscriber.onComplete();
            }
        } else {
            subscriber.onNext(Utils.Optional.empty());
            subscriber.onComplete();
        }
    }


    /**
     * With stored set, it uses the in-memory profile, then the PROFILE_DATA JSON preference, and
     * only fetches from the server when both are absent. The result is emitted but not assigned to
     * userProfile; setUserProfile does that.
     */
    private void fetchUserProfileData(boolean stored, FlowableEmitter subscriber) throws Exception {
        try {
            UserProfileData profile = null;
            if (stored) {
                profile = userProfile;
                if (profile == null) {
                    Logger2.debug("XSIManager", "Get stored profile data");
                    // Bad stored JSON is only logged, and the server fetch below then supplies the
                    // profile.
                    try {
                        String json = PreferenceUtil.getUserString("PROFILE_DATA", null);
                        if (!TextUtils.isEmpty(json)) {
                            profile = new Gson().fromJson(json, UserProfileData.class);
                        }
                    } catch (Exception ex) {
                        Logger2.errorWithCause("XSIManager", "Error unable to convert json to UserProfileData", ex);
                    }
                }
            }

            if (profile == null) {
                // This path needs a client and loginCredentials; a null from either request step
                // ends in the catch below and becomes onError.
                profile = requestManager.fetchUserProfile();
                // Keeps the known IMP id when the server's profile has none.
                if (TextUtils.isEmpty(profile.getImpId()) && userProfile != null)
                    profile.setImpId(userProfile.getImpId());

                // cache profile data
                final String json = new Gson().toJson(profile);
                // Serialized before the expiry override below, so the cached JSON keeps the
                // server's expiry value.
                PreferenceUtil.getInstance().switchUserPrefs(loginCredentials.getUsername());
                PreferenceUtil.putUserString("PROFILE_DATA", json);

                long time = PreferenceUtil.getInstance().getPasswordDialogTime(loginCredentials.getUsername());

                // When this user's stored dialog time is nonzero and below 60000, the emitted
                // profile's password expiry is set to Integer.MAX_VALUE days.
                if (time != 0 && time < 60000) {
                    profile.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
                }
            }
            subscriber.onNext(Utils.Optional.of(profile));
            subscriber.onComplete();
        } catch (Exception ex) {
            subscriber.onError(ex);
        }
    }


    /**
     * Builds the user id once and caches it. An id without "@" gets a domain from, in order, the
     * portal password change, FAC, registrations fields, and then the login username. For example
     * id "1001" with registrations "a/b/1001@dom/c", and no "@" in the first two fields, gives
     * "1001@dom".
     */
    public String getUserId() {
        if (cachedUserId == null && userProfile != null && !TextUtils.isEmpty(userProfile.getUserId())) {
            String userId = userProfile.getUserId();
            if (!userId.contains("@")) {
                String domain = extractDomain(userProfile.getPortalPasswordChange());
                if (TextUtils.isEmpty(domain)) {
                    domain = extractDomain(userProfile.getFac());
                    if (TextUtils.isEmpty(domain)) {
                        domain = extractDomain(userProfile.getRegistrations());
                        if (TextUtils.isEmpty(domain)) {
                            String userName = getLoginUserName();
                            // With no domain anywhere the suffix is empty, so the bare id is
                            // cached as it is.
                            domain = userName != null && userName.contains("@") ? userName.substring(userName.indexOf("@")) : "";
                        }
                    }
                }
                userId = userId + domain;
            }
            cachedUserId = userId;
        }
        return cachedUserId;
    }

    /**
     * The user's IM (IMP) address from the profile, used as the JID when no messaging credentials are set.
     */
    public String getUserJid() {
        return userProfile != null ? userProfile.getImpId() : null;
    }

    /**
     * Looks the contact up through the client by bridge id; returns null when there is no client
     * or the request fails.
     */
    public Contact2 getCachedBridgeNumber(String key, boolean aRemote) {
        try {
            if (requestManager != null) {
                return requestManager.getContactByBridgeId(key, aRemote);
            }
        } catch (ApiException ex) {
            Logger2.errorWithCause("XSIManager", "Error while get cached bridge number", ex);
        }
        return null;
    }

    public CallSettingsData getCallSettingsData() {
        return callSettings;
    }

    /**
     * May rebuild the session from preferences, then searches the directory by e-mail when the
     * value passes isSearchIdMatchingProfile. It takes the first hit and caches its bridge number.
     * Every exception is swallowed, so a failure looks the same as no match.
     */
    public Contact2 getContactByImpId(String value) {

        Contact2 result = null;

        ensureSessionInitialized();

        if (requestManager != null) {
            if (isSearchIdMatchingProfile(value)) {
                try {
                    List<Contact2> contactList = requestManager.searchDirectoryByEmail(value);
                    if (contactList != null
                            && contactList.size() > 0) {
                        result = contactList.get(0);
                        cacheBridgeForContact(result);
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Searches by number. In intrinsic UCaaS mode with ENTERPRISE enabled, UcaasManager is asked
     * first and ENTERPRISE is removed from the types sent to the server. The server search runs
     * only when that gave nothing. Any exception, including a null value, returns null, just as a
     * missing client does.
     */
    public ArrayList<Contact2> getDirectoryContacts(String value) {

        ensureSessionInitialized();

        if (requestManager == null)
            return null;

        Logger2.verbose("XSIManager", "Getting Directory contact Detail for Number " + value);


        ArrayList<Contact2> contacts = null;
        try {

            List<DirectoryType> searchTypes = ContactsManager.getInstance().getSearchTypes();
            // Works on a copy so that removing ENTERPRISE does not change the list ContactsManager
            // holds.
            List<DirectoryType> internalSearchTypes = new ArrayList<>(searchTypes);

            if (Utils.isIntrinsicUcaas()) {
                if (searchTypes.contains(DirectoryType.ENTERPRISE)) {
                    contacts = (ArrayList) UcaasManager.getInstance().searchEnterpriseByNumber(value);
                    internalSearchTypes.remove(DirectoryType.ENTERPRISE);
                }
            }


            // True for values of at most six characters: "1234" gives true, "5551234567" gives
            // false.
            boolean blockCacheIndex = value.length() <= 6;
            if (contacts == null || contacts.size() == 0)
                contacts = (ArrayList<Contact2>) requestManager.searchDirectoryByNumber(value, internalSearchTypes, blockCacheIndex);
        } catch (Exception ex) {
            return null;
        }

        return contacts;

    }

    /**
     * First element of getContactsByUserId, or null when it gives null or an empty list.
     */
    public Contact2 getFirstContact(String userId) {
        Contact2 result = null;
        List<Contact2> contacts = getContactsByUserId(userId);
        if (contacts != null && contacts.size() > 0) {
            result = contacts.get(0);
        }
        return result;
    }

    /**
     * In UCaaS mode the enterprise search runs without the isSearchIdMatchingProfile check.
     * Otherwise getBridgeUserList runs only for matching keys, and that also needs the ENTERPRISE
     * search type. Errors are logged and give null.
     */
    public List<Contact2> getContactsByUserId(String key) {

        ensureSessionInitialized();

        if (requestManager == null) {
            return null;
        }

        Logger2.verbose("XSIManager", "Getting Contact Detail for " + key);


        List result = null;
        try {
            if (Utils.isIntrinsicUcaas()) {
                result = UcaasManager.getInstance().searchEnterpriseByUserId(key);
            } else if (isSearchIdMatchingProfile(key)) {
                result = getBridgeUserList(key);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause("XSIManager", "Error in getting contact by userId", ex);
        }
        return result;
    }


    /**
     * Unlike getFirstContact, this also caches the bridge number of the contact it returns.
     */
    public Contact2 getFirstContactByImpId(String impId) {
        Contact2 result = null;
        List<Contact2> contacts = getDirectoryContactsByImpId(impId);
        if (contacts != null && contacts.size() > 0) {
            result = contacts.get(0);
            cacheBridgeForContact(result);
        }
        return result;
    }

    /**
     * Both paths need ENTERPRISE among the search types, unlike getContactsByUserId; exceptions
     * are swallowed and give null.
     */
    public List<Contact2> getDirectoryContactsByImpId(String value) {


        ensureSessionInitialized();

        List result = null;

        if (requestManager != null) {
            List<DirectoryType> list = ContactsManager.getInstance().getSearchTypes();
            if (list.contains(DirectoryType.ENTERPRISE)) {

                Logger2.verbose("XSIManager", "Getting Directory contact Detail for " + value);

                try {
                    if (Utils.isIntrinsicUcaas()) {
                        result = UcaasManager.getInstance().searchEnterpriseByName(value);

                    } else if (isSearchIdMatchingProfile(value)) {
                        result = requestManager.searchDirectoryByEmail(value);
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }


    /**
     * A cached value is returned with Observable.just. Otherwise the fetch runs on each
     * subscription, and a subscription made after an earlier one stored the codes reuses them.
     */
    public Observable<FeatureAccessCodes> getFacCode() {
        Logger2.verbose("XSIManager", "Requesting server for FAC code");


        if (facCode != null)
            return Observable.just(facCode);

        return Observable.create(emitter -> fetchFacCode(emitter));
    }

    public String getLoginUserName() {
        if (loginCredentials != null)
            return loginCredentials.getUsername();
        else
            return null;
    }

    public ServerCredentials getLoginCredentials() {
        return loginCredentials;
    }

    /**
     * Finds the room in the bridge. If it is missing and not yet requested, records the key and
     * asks for the room. If the room is found or created but inactive, marks it accessed and
     * clears the pending list. For room "r1", bridge "b9": when getConferenceRoom also gives null,
     * later calls skip creation and return null.
     */
    public Conference getOrCreateBridge(ConferenceBridge conferenceBridge, String aRoomId) {
        Conference bridge = null;
        try {

            bridge = requestManager.findRoomInBridge(conferenceBridge, aRoomId);

            // Hold the room id with bridge id mapping for successive request
            if (pendingBridgeRooms == null)
                pendingBridgeRooms = new ArrayList<>();

            // If Bridge is not available request to create room
            if (bridge == null && !pendingBridgeRooms.contains(buildBridgeKey(aRoomId, conferenceBridge.getBridgeId()))) {
                pendingBridgeRooms.add(buildBridgeKey(aRoomId, conferenceBridge.getBridgeId()));
                bridge = requestManager.getConferenceRoom(aRoomId, conferenceBridge.getBridgeId());
            }

            // if Bridge is not active yet, mark it as accessed.
            if (bridge != null && !bridge.isActive()) {
                requestManager.markRoomAccessed(bridge);
                // Clears every pending key, not only this room's, so other rooms may be requested
                // again.
                pendingBridgeRooms.clear();
            }

        } catch (ApiException e) {
            Logger2.errorWithCause("XSIManager", e.getMessage(), e);
            // On ApiException the key may already be recorded, which blocks another creation
            // request for that room until the list is cleared.
            return null;
        }

        return bridge;
    }

    /**
     * ActivityManager.getMemoryClass gives the approximate per-app heap limit in megabytes.
     */
    public int getMemoryClassMb() {
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }

    /**
     * Returns PreferenceUtil.getPhoneNumber with a null default.
     */
    public String getServerName() {
        return PreferenceUtil.getPhoneNumber(null);
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public Flowable<Utils.Optional<String>> observeAccessDevice(AccessDevice device) {
        return Flowable.create(emitter -> fetchAccessDeviceInfo(device, emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Requests the number through HttpManager on subscribe; failures reach onError through
     * Flowable.create.
     */
    public Flowable<Utils.Optional<String>> fetchLocalNumber() {
        return Flowable.create(emitter -> {
            String number = HttpManager.getInstance().requestBwksPortalNumber();
            emitter.onNext(Utils.Optional.of(number));
            emitter.onComplete();
        }, BackpressureStrategy.LATEST);

    }

    public Flowable<Utils.Optional<UserProfileData>> observeUserProfile(boolean stored) {
        return Flowable.create(emitter -> fetchUserProfileData(stored, emitter), BackpressureStrategy.BUFFER);
    }

    /**
     * stored=true only reads memory or preferences; stored=false contacts the server and builds
     * the client if needed.
     */
    public Flowable<Utils.Optional<XsiVersion>> observeBroadWorksVersion(boolean stored) {
        if (stored)
            return Flowable.create(emitter -> fetchStoredBroadWorksVersion(emitter), BackpressureStrategy.BUFFER);
        else
            return Flowable.create(emitter -> fetchBroadWorksVersion(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Runs fetchAccountInfo on subscribe; the client must exist by then.
     */
    public Flowable<BroadWorksAnywhereData> observeAccountInfo() {
        return Flowable.create(emitter -> fetchAccountInfo(emitter), BackpressureStrategy.LATEST);
    }

    public Flowable<MobilityData> observeCallFeatures() {
        return Flowable.create(emitter -> fetchCallFeatures(emitter), BackpressureStrategy.LATEST);
    }

    public Flowable<CallForwardSettings> observeCallHistory() {
        return Flowable.create(emitter -> fetchCallHistory(emitter), BackpressureStrategy.LATEST);
    }

    public Flowable<CallSettingsData> observeCallSettingsData() {
        return Flowable.create(emitter -> fetchCallSettings(emitter), BackpressureStrategy.LATEST);
    }

    public Flowable<Boolean> observeSessionReset() {
        return Flowable.create(emitter -> resetSession(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Resolves the user's own contact on the io scheduler and logs the outcome on the main thread.
     * It tries getFirstContactByImpId with the IMP id, or the user id when the IMP id is empty.
     * Then it tries getFirstContact by user id, and last ContactsManager's own contact from the
     * profile. A found contact becomes the own contact and is cached and marked used.
     */
    public void refreshProfileContact() {
        Observable.create(subscriber -> {
            try {
                org.belrito.iris.datamodel.db.Contact2 profileContact = null;
                UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();

                Contact2 contactInfo = null;
                if (userProfileData != null) {
                    String imp = null;
                    if (!TextUtils.isEmpty(userProfileData.getImpId())) {
                        imp = userProfileData.getImpId();
                    } else {
                        imp = userProfileData.getUserId();
                    }

                    if (!TextUtils.isEmpty(imp)) {
                        contactInfo = UserProfileManager.getInstance().getFirstContactByImpId(imp);
                    }

                    if (contactInfo == null) {
                        imp = userProfileData.getUserId();
                        if (!TextUtils.isEmpty(imp)) {
                            contactInfo = UserProfileManager.getInstance().getFirstContact(imp);
                        }
                    }

                    if (contactInfo == null) {
                        contactInfo = ContactsManager.getInstance().getOwnContactFromProfile();
                        if (contactInfo != null) {
                            // For the profile fallback, the lookup key becomes that contact's IMP
                            // id, or its id when the IMP id is empty.
                            imp = TextUtils.isEmpty(contactInfo.getImpId()) ? contactInfo.getId() : contactInfo.getImpId();
                        }
                    }


                    if (contactInfo != null) {
                        ContactsManager.getInstance().setOwnContactInfo(contactInfo);
                        // The clone takes the lookup key as its id, so the object stored as own
                        // contact info keeps its own id.
                        Contact2 clonedContact = (Contact2) contactInfo.clone();
                        clonedContact.setId(imp);

                        profileContact = ContactsManager.getInstance().toContactEntity(clonedContact);
                        ContactsManager.getInstance().cacheContact(profileContact, clonedContact.getId());
                        ContactsManager.getInstance().markContactUsed(profileContact);
                    }
                }
                subscriber.onNext(profileContact);
                subscriber.onComplete();
            } catch (Exception ex) {
                // The error is sent first and then logged under a different tag; the subscriber
                // below logs it again.
                subscriber.onError(ex);
                Logger2.errorWithCause("AppInitializer", ex.getMessage(), ex);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contact -> {
                    Logger2.debug("XSIManager", "Profile contact fetched");
                }, error -> {
                    Logger2.errorWithCause("XSIManager", "Error while fetching profile contact", error);
                });
    }

    /**
     * Forces the next getFacCode call to ask the server.
     */
    public void clearFacCode() {
        this.facCode = null;
    }

    public Flowable<Utils.Optional<AccessDevice>> observeDeviceList() {
        return Flowable.create(emitter -> selectAccessDevice(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Resolves and caches a bridge number: the first bridge user's number, or its id when the
     * number is empty. The id may itself be empty and is cached as is. Returns null when no
     * contact is found or the request fails.
     */
    String resolveBridgeId(String bridgeUserId) {
        String result = null;
        try {
            Contact2 contactInfo = getFirstBridgeUser(bridgeUserId);
            if (contactInfo != null) {
                String bridgeId = contactInfo.getNumber();

                if (TextUtils.isEmpty(bridgeId))
                    bridgeId = contactInfo.getId();

                result = bridgeId;
                bridgeIdCache.put(bridgeUserId, bridgeId);
            }
        } catch (ApiException ex) {
            Logger2.errorWithCause("XSIManager", ex.getMessage(), ex);
        }
        return result;
    }

    public Flowable<HashMap<String, String>> observeVoiceMail() {
        return Flowable.create(emitter -> fetchVoiceMailStatus(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * A null argument is ignored and the current settings stay. Otherwise the CallSettingsManager
     * features are cleared and initialized again after the new settings are in place.
     */
    public void setCallSettingsData(CallSettingsData settings) {
        if (settings == null)
            return;

        this.callSettings = settings;
        CallSettingsManager.getInstance().clearFeatures();
        CallSettingsManager.getInstance().initFeatures();
    }

    /**
     * Emits the subscriber's PresenceSettings through fetchUserData.
     */
    public Flowable<Utils.Optional<PresenceSettings>> observeUserDataErrors() {
        return Flowable.create(emitter -> fetchUserData(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Reapplies the dialing configuration without forcing the default, so a current outgoing
     * option that is still enabled is kept.
     */
    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
        applyCallConfig(false);
    }

    /**
     * True whenever FeatureManager returns any non-null client type for the isTablet resource
     * value.
     */
    public boolean isTablet() {
        String value = FeatureManager.getInstance().getClientType(appContext.getResources().getBoolean(R.bool.isTablet));
        return value != null;
    }


    /**
     * Builds the hub service immediately with base domain + normalized actions path +
     * "v2.0/user/<username>/". Only authenticateHub is deferred to subscribe. Without credentials
     * the returned Observable only errors.
     */
    public Observable<String> authenticateUser() {
        ServerCredentials serverCredentials = UserProfileManager.getInstance().getLoginCredentials();

        if (serverCredentials != null) {
            final String actionPath = Utils.normalizeActionsPath(serverCredentials.getXsiActionsPath());
            final String serverEndPoint = serverCredentials.getDomain() + actionPath + "v2.0/user/" + serverCredentials.getUsername() + "/";
            Logger2.debug("XSIManager", "Authenticating User with XSP : " + serverEndPoint);
            createHubService(serverCredentials, serverEndPoint);
            return Observable.create(emitter -> authenticateHub(emitter));
        } else {
            return Observable.create(emitter -> emitter.onError(new Exception("login credentials not available")));
        }
    }

    public void setLoginCredentials(ServerCredentials loginCredentials) {
        this.loginCredentials = loginCredentials;
    }

    /**
     * 1 and 2 make isLoggingIn true, 4 makes isLoggedIn true.
     */
    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    /**
     * The stored preference wins; the boolean resource is only the default.
     */
    public boolean isEnterpriseIdentifyEnabled() {
        return PreferenceUtil.getBooleanPref("IDENTIFY_ENTERPRISECALLS", appContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));
    }

    /**
     * Stores the profile and forwards it, null included, to CallingModuleManager. For a non-null
     * profile it also writes the business caller number. cachedUserId is left alone, so an id
     * built from an earlier profile stays until clearSession.
     */
    public void setUserProfile(UserProfileData profile) {
        userProfile = profile;
        if (profile != null) {
            Logger2.debug("XSIManager", "User Profile Data:" + profile.getName());
            Logger2.debug("XSIManager", "User Profile Data:" + profile.getImpId());
            Logger2.debug("XSIManager", "User Profile Data:" + profile.getEmailAddress());
            Logger2.debug("XSIManager", "User Profile Data:" + profile.getFirstName());
        } else {
            Logger2.debug("XSIManager", "User Profile Data is null");
        }
        CallingModuleManager.getInstance().setUserProfile(profile);
        if (profile != null) {
            // own phone number, falling back to the extension
            String fromNumber = !TextUtils.isEmpty(profile.getOwnPhoneNumber()) ? profile.getOwnPhoneNumber() : profile.getExtension();
            PreferenceUtil.putUserString("KEY_CALL_FROM_BUSINESS_NUMBER", fromNumber);
        }
    }

    /**
     * When no login is in progress and no client exists, rebuilds credentials from preferences and
     * creates the client. Root and action path prefer the KEY_CONFIG_XSI_* keys and fall back to
     * uServerAdd and uAction. Nothing happens unless both username and password are non-empty.
     */
    public void ensureSessionInitialized() {
        if (!isLoggingIn() && requestManager == null) {
            String serverAddress = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ROOT",
                    PreferenceUtil.getStringPref("uServerAdd", ""));
            String serverPath = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ACTION_PATH",
                    PreferenceUtil.getStringPref("uAction", ""));
            String userName = PreferenceUtil.getStringPref("uName", "");
            String password = PreferenceUtil.getPassword();
            // -1 is the token type used when none was stored.
            int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                ServerCredentials serverCredentials = new ServerCredentials(userName, password, tokenType, serverAddress, serverPath, false);
                setLoginCredentials(serverCredentials);
                getOrCreateRequestManager(serverCredentials);
            }

        }
    }

    /**
     * Pushes the cached version into the client, for example after a new client was built.
     */
    public void updateBroadWorksVersion() {
        if (requestManager != null && broadWorksVersion != null)
            requestManager.setXsiVersion(broadWorksVersion);
    }

    public boolean isFeature210Enabled() {
        return callSettings != null && callSettings.isFeatureSupported(210);
    }

    /**
     * Only the major number is compared: 20.x and 21.x give true, 19.x gives false, and so does a
     * missing version.
     */
    public boolean isBroadWorksVersionAbove202() {
        return broadWorksVersion != null && broadWorksVersion.getMajor() >= 20;
    }

    /**
     * Logs out and drops the client. The server version and login state are not touched, unlike
     * disconnectRequestManager.
     */
    public void disconnectAsync() {
        if (requestManager != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger2.debug("XSIManager", "Disconnect XsiRequestManager");
                        requestManager.logout();
                    } catch (Exception ex) {
                        Logger2.errorWithCause("XSIManager", ex.getMessage(), ex);
                    }
                    requestManager = null;
                }
            };

            // On the main thread the blocking logout runs on a new thread; on any other thread it
            // runs inline before returning.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(task).start();
            } else {
                task.run();
            }
        }
    }

    /**
     * shutdownXsi=true drops the client and version without calling logout; false keeps both.
     * Profile, credentials, settings, config, user id, feature codes, devices and the static
     * bridge cache are always cleared. loginState, pendingBridgeRooms and hubService are left as
     * they are.
     */
    public void clearSession(boolean shutdownXsi) {
        if (shutdownXsi) {
            requestManager = null;
            broadWorksVersion = null;
        }
        // Going through setUserProfile also passes the null profile on to CallingModuleManager.
        setUserProfile(null);
        setLoginCredentials(null);
        this.callSettings = null;
        this.configDetails = null;
        this.cachedUserId = null;
        this.facCode = null;
        this.accessDevices = null;
        bridgeIdCache.clear();
    }

    public boolean isLoggedIn() {
        return loginState == 4;
    }

    /**
     * Delegates to the XsiManager from CallController; when there is none the callback is never
     * called.
     */
    void getCalls(IResultCallback callback) throws Exception {
        final XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.getCalls(callback);
        }
    }

    /**
     * Derives which dialing services are allowed, stores them as user booleans, and, when a config
     * exists, checks the current outgoing option against them. Values -1 and 4 count as no choice.
     * forceSetDefault=true always re-picks the option.
     */
    public void applyCallConfig(boolean forceSetDefault) {
        boolean callbackEnable, callThroughEnable, nativeCallingEnable, isVoipEnabled, forceDefault;
        // A null CONFIG_DATA string makes Gson return null, which leads to the branding branch
        // below.
        if (configDetails == null)
            configDetails = new Gson().fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);

        if (configDetails != null) {
            // On a tablet without a phone, callback and call-through do not need the phone-number
            // flag; native calling is always off there.
            if (Utils.isTabletWithoutPhone()) {
                callbackEnable = configDetails.isCallBackEnabled();
            } else {
                callbackEnable = configDetails.isCallBackEnabled() && configDetails.isPhoneNumberEnabled();
            }

            if (Utils.isTabletWithoutPhone()) {
                callThroughEnable = configDetails.isCallThroughEnabled();
            } else {
                callThroughEnable = configDetails.isCallThroughEnabled() && configDetails.isPhoneNumberEnabled();
            }

            nativeCallingEnable = configDetails.isNativeCallingEnabled() && !Utils.isTabletWithoutPhone();
            isVoipEnabled = configDetails.isCallVoipEnabled();
            forceDefault = configDetails.isDefaultUseVoipEnabled();

            // VoIP-only: when VoIP is not enabled but forceVOIPOnly is set and call features are
            // on, every other service is switched off and VoIP on.
            if (!isVoipEnabled && configDetails.forceVOIPOnly() && Utils.isCallFeatureEnabled()) {

                //Configured for VOIP only, override the other dialing options
                callbackEnable = false;
                callThroughEnable = false;
                nativeCallingEnable = false;
                isVoipEnabled = true;
            }

            // These negations are only logged, as disabled flags.
            final boolean isCallBackEnabled = !callbackEnable;
            final boolean isCallThroughEnabled = !callThroughEnable;
            final boolean isCallingNativeEnabled = !nativeCallingEnable;
            Logger2.debug("XSIManager", "Dialing Service Overriding With ConfigDetail-->[CallBackDisable:" + isCallBackEnabled +
                    "],[CallThroughDisable:" + isCallThroughEnabled +
                    "],[CallingNativeDisabled:" + isCallingNativeEnabled +
                    "]");


        } else {
            if (appContext != null) {
                callbackEnable = !appContext.getResources().getBoolean(R.bool.callbackdisabled);
                callThroughEnable = !appContext.getResources().getBoolean(R.bool.callthroughdisabled);
                nativeCallingEnable = !appContext.getResources().getBoolean(R.bool.callnativedisabled) && !Utils.isTabletWithoutPhone();

                final boolean isCallBackEnabled = !callbackEnable;
                final boolean isCallThroughEnabled = !callThroughEnable;
                final boolean isCallingNativeEnabled = !nativeCallingEnable;

                Logger2.debug("XSIManager", "Dialing Service Branding-->[CallBackDisable:" + isCallBackEnabled +
                        "],[CallThroughDisable:" + isCallThroughEnabled +
                        "],[CallingNativeDisabled:" + isCallingNativeEnabled +
                        "]");
            } else {
                // Without config and context, the three services default to on.
                callbackEnable = true;
                callThroughEnable = true;
                nativeCallingEnable = true;
            }
            // Without config VoIP is off and no default is forced.
            isVoipEnabled = false;
            forceDefault = false;
        }

        // Written before the check below, which reads the options back from these same
        // preferences.
        PreferenceUtil.putUserBoolean("callback_options", callbackEnable);
        PreferenceUtil.putUserBoolean("callthrough_options", callThroughEnable);
        PreferenceUtil.putUserBoolean("native_calling_options", nativeCallingEnable);
        PreferenceUtil.putUserBoolean("voip_options", isVoipEnabled);

        // Without config the flags are saved but the outgoing option is left unchanged.
        if (configDetails == null)
            return;

        String defaultDialingOptions = configDetails.getDefaultCallingService();

        Logger2.debug("XSIManager", "Default Calling from Config detail :" + defaultDialingOptions);

        int currentDialingOption = PushStore.getOutgoingCallOption();

        Logger2.debug("XSIManager", "Current Outgoing Dialing option :" + currentDialingOption);

        // dialing options: 0 = call-through, 1 = callback, 2 = native, 3 = VoIP
        if (currentDialingOption != -1 &&
                currentDialingOption != 4) {
            // A current option whose service was just disabled forces a new pick. Example: current
            // 1 (callback) with callback now off, VoIP off and call-through on gives the -1 branch
            // below, then 0.
            if (!forceSetDefault && (
                    (currentDialingOption == 0 && !PreferenceUtil.getUserBoolean("callthrough_options", false)) ||
                            (currentDialingOption == 1 && !PreferenceUtil.getUserBoolean("callback_options", false)) ||
                            (currentDialingOption == 2 && !PreferenceUtil.getUserBoolean("native_calling_options", false)) ||
                            (currentDialingOption == 3 && !PreferenceUtil.getUserBoolean("voip_options", false))
            )
            ) {
                forceSetDefault = true;
                // Dropping the configured default makes the pick follow only the fixed order VoIP,
                // call-through, callback, native.
                defaultDialingOptions = null;
            }
        }

        if (currentDialingOption == -1 ||
                currentDialingOption == 4 ||
                forceSetDefault) {

            if (defaultDialingOptions != null) {
                // With forceDefault and VoIP enabled, VoIP wins over the configured name.
                // Otherwise the named service is taken only if enabled: "native" on a phone-less
                // tablet with VoIP enabled falls through to 3.
                if (forceDefault && isVoipEnabled)
                    currentDialingOption = 3;
                else if (defaultDialingOptions.equalsIgnoreCase("callthrough") && callThroughEnable)
                    currentDialingOption = 0;
                else if (defaultDialingOptions.equalsIgnoreCase("callback") && callbackEnable)
                    currentDialingOption = 1;
                else if (defaultDialingOptions.equalsIgnoreCase("native") && nativeCallingEnable)
                    currentDialingOption = 2;
                else {
                    // 4 stays only when no service is enabled, and is then treated as no choice on
                    // the next run.
                    currentDialingOption = 4;

                    if (isVoipEnabled)
                        currentDialingOption = 3;
                    else if (callThroughEnable)
                        currentDialingOption = 0;
                    else if (callbackEnable)
                        currentDialingOption = 1;
                    else if (nativeCallingEnable)
                        currentDialingOption = 2;

                }
            } else {
                // -1 stays only when no service is enabled.
                currentDialingOption = -1;

                if (isVoipEnabled)
                    currentDialingOption = 3;
                else if (callThroughEnable)
                    currentDialingOption = 0;
                else if (callbackEnable)
                    currentDialingOption = 1;
                else if (nativeCallingEnable)
                    currentDialingOption = 2;
            }
            // The outgoing option is saved only on this re-pick path.
            Utils.setOutgoingCallOption2(currentDialingOption);
        }
    }

    /**
     * True when credentials are set, whatever the login state.
     */
    public boolean hasUserId() {
        return getLoginUserName() != null;
    }


    /**
     * An existing client is returned and cred is ignored, so new credentials take effect only
     * after the client has been dropped.
     */
    public XsiClient getOrCreateRequestManager(ServerCredentials cred) {
        if (requestManager == null) {
            Logger2.debug("XSIManager", "Create XsiRequestManager");
            requestManager = new XsiClient(appContext, cred, createAuthListener(), Utils.getUserAgent());
        }
        return requestManager;
    }

    /**
     * States 1 and 2; 2 is also what disconnectRequestManager sets for withPush.
     */
    public boolean isLoggingIn() {
        return loginState == 2 || loginState == 1;
    }

    /**
     * Needs an existing client; ApiException reaches the caller.
     */
    public void changePassword(String oldPassword, String newPassword) throws ApiException {
        requestManager.changePassword(oldPassword, newPassword);
    }


    /**
     * Delegates to CallController's XsiManager; with none, nothing happens and the callback is not
     * called.
     */
    void consultTransfer(String aCallIdA, String aCallIdB, IResultCallback callback) throws Exception {
        final XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.consultTransfer(aCallIdA, aCallIdB, callback);
        }
    }


    /**
     * Builds the client from cred only when none exists, then looks up the number; ApiException
     * reaches the caller.
     */
    MobilityLocation fetchNumberInfo(ServerCredentials cred, String thisPhoneNumber) throws ApiException {

        if (requestManager == null)
            getOrCreateRequestManager(cred);

        return requestManager.lookupNumber(thisPhoneNumber);

    }

    /**
     * Session fields are cleared at once, while logout runs on a new thread that later nulls the
     * client and version. clearSession(false) leaves the client for that thread to use.
     */
    public void logout(boolean withPush) {

        if (requestManager != null) {
            new Thread(() -> disconnectRequestManager(withPush)).start();
        }

        clearSession(false);
    }


    /**
     * Builds the client from cred only when none exists and returns its isMessagingEnabled result.
     */
    boolean checkPortalAccess(ServerCredentials cred) throws ApiException {

        if (requestManager == null)
            getOrCreateRequestManager(cred);

        return requestManager.isMessagingEnabled();
    }


    /**
     * Asks CallController's XsiManager to retrieve with "all" and a null second argument; does
     * nothing when there is no manager.
     */
    void retrieveCall(IResultCallback callback) throws Exception {
        final XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.callRetrieve("all", null, callback);
        }
    }

    /**
     * Restores the settings saved by fetchCallSettings only when none are in memory, going through
     * setCallSettingsData so the features are rebuilt.
     */
    public void loadCallSettings() {
        if (callSettings == null) {
            CallSettingsData settings = RestoreInfoStore.getStoredCallSettings(null);
            if (settings != null)
                UserProfileManager.getInstance().setCallSettingsData(settings);
        }
    }

    /**
     * Caches a bridge number for a contact once per id. In UCaaS mode it reads the conference id
     * from the local database, by contact id first and then by IMP id. Otherwise it takes the
     * first bridge user's number, or its extension when the number is empty. Only non-empty
     * results are stored, and errors are logged.
     */
    public void cacheBridgeForContact(Contact2 contactInfo) {

        if (contactInfo != null) {
            try {
                String bridgeUserId = contactInfo.getId();
                if (!TextUtils.isEmpty(bridgeUserId) && !bridgeIdCache.containsKey(bridgeUserId)) {
                    String result = null;
                    if (Utils.isIntrinsicUcaas()) {
                        DatabaseManager db = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
                        if (db != null) {
                            ContactInfo contact = db.getSubscriberDetails(contactInfo.getId(), null);
                            if (contact == null) {
                                contact = db.getSubscriberDetails(null, contactInfo.getImpId());
                            }
                            if (contact != null) {
                                result = contact.getConferenceId();
                            }
                        }
                    } else {
                        Contact2 contact2 = getFirstBridgeUser(bridgeUserId);
                        if (contact2 != null) {
                            result = contact2.getNumber();
                            if (TextUtils.isEmpty(result))
                                result = contact2.getExtension();
                        }
                    }


                    if (!TextUtils.isEmpty(result))
                        bridgeIdCache.put(bridgeUserId, result);
                }
            } catch (Exception ex) {
                Logger2.errorWithCause("XSIManager", "Error while finding bridgeId", ex);
            }
        }
    }

    public List<AccessDevice> getAccessDevices() {
        return accessDevices;
    }

    /**
     * A stored app_name preference overrides the app_name string resource.
     */
    public String getAppName() {
        return PreferenceUtil.getStringPref("app_name", appContext.getResources().getString(com.karumi.dexter.R.string.app_name));
    }

    /**
     * Runs fetchDeviceAuthorization on subscribe; the client must exist by then.
     */
    public Flowable<Utils.Optional<String>> fetchDeviceToken(AccessDevice device, String deviceToken) {
        return Flowable.create(emitter -> fetchDeviceAuthorization(device, deviceToken, emitter), BackpressureStrategy.LATEST);
    }

    /**
     * First element of getBridgeUserList, or null; ApiException reaches the caller.
     */
    public Contact2 getFirstBridgeUser(String bridgeId) throws ApiException {
        Contact2 result = null;
        ArrayList<Contact2> contacts = getBridgeUserList(bridgeId);
        if (contacts != null && contacts.size() > 0) {
            result = contacts.get(0);
        }
        return result;
    }

    /**
     * Returns null when there is no client or ENTERPRISE is not among the search types;
     * ApiException reaches the caller.
     */
    public ArrayList<Contact2> getBridgeUserList(String bridgeId) throws ApiException {
        ArrayList<Contact2> result = null;
        if (requestManager != null) {
            List<DirectoryType> list = ContactsManager.getInstance().getSearchTypes();

            if (list.contains(DirectoryType.ENTERPRISE)) {
                result = requestManager.fetchContactsByUserId(bridgeId);
            }
        }
        return result;
    }

    /**
     * Returns the configured portal number only when the server's list of available numbers
     * contains it. With list ["100","200"], a configured "200" gives "200" and "300" gives null.
     * No client, a null list or a failed request also give null.
     */
    public String getBroadWorksPortalNumber() {
        try {
            if (requestManager != null) {
                Logger2.debug("XSIManager", "Requesting getBroadWorksPortalNumber");
                List<String> numberList = requestManager.fetchAvailableNumbers();
                if (numberList != null) {
                    String bwksNumber = Utils.getPortalPhoneNumber();
                    if (!TextUtils.isEmpty(bwksNumber) && numberList.contains(bwksNumber))
                        return bwksNumber;
                } else {
                    Logger2.debug("XSIManager", "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
                }
            } else {
                Logger2.debug("XSIManager", "XsiRequestManager is null");
            }
        } catch (ApiException ex) {
            Logger2.errorWithCause("XSIManager", ex.getMessage(), ex);
        }

        return null;
    }

    public XsiVersion getBroadWorksVersion() {
        return broadWorksVersion;
    }

}
