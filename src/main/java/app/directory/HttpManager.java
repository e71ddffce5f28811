package app.directory;

import app.network.DigestAuthenticator;
import app.network.UmsGatewayApi;
import app.network.UserAgentInterceptor;

import app.net.json.GsonExcludeStrategy;

import app.log.Logger2;

import app.xsi.service.ServerCredentials;

import app.xsi.contact.Contact2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.observers.DisposableObserver;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import app.call.impl.CallingModuleManager;

import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;
import app.contacts.UpgradeManager;
import app.contacts.ContactsManager;
import app.contacts.FeatureFlags;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.ContactListHolder;
import org.belrito.iris.datamodel.db.MessageTypeAdapter;
import org.belrito.iris.push.TokenRegistrationThread;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HttpManager {

    /**
     * Lock for singleton creation; registerForPush also synchronizes on it while reading
     * umsService.
     */
    private static final Object instanceLock = new Object();
    /**
     * Set by setContext and used for resources, the database and broadcasts, so it must be set
     * before any method that reads it; syncVCards and callRoom cast it directly to IrisApp, so it
     * is expected to be the application object.
     */
    protected static Context context;
    protected static HttpManager instance;
    /**
     * HTTP status for Too Many Requests; fetchMessageChanges retries the changelog call only when
     * it sees this code together with a Retry-After header.
     */
    private final int tooManyRequestsCode = 429;
    /**
     * Null until initService runs, and set back to null by clearService and by a DNS change before
     * being rebuilt; most methods test it, or isServiceReady, first and return without calling
     * their callback when it is null.
     */
    protected UmsGatewayApi umsService;
    /**
     * Built lazily by initSerializer; it must exist before initializeUms builds its Retrofit
     * instance.
     */
    protected GsonConverterFactory converterFactory;
    /**
     * Supplies the user's jid for getUserJid and, lower-cased, the jid in several request paths;
     * replaced only by setCredentials when both username and password are non-empty.
     */
    protected ServerCredentials credentials;
    Disposable subscription;
    /**
     * Created lazily by ensureExecutor with four threads and never shut down here.
     */
    protected ExecutorService executor;
    /**
     * Logging interceptor shared by every OkHttp client built in initializeUms; refreshHttpClient
     * reapplies its level from Utils.getLogLevel.
     */
    private HttpLoggingInterceptor httpClient;
    private Retrofit retrofit;
    /**
     * Set true only after a successful response in registerPushToken; together with umsService it
     * makes isServiceReady true, which most operations require.
     */
    private boolean pushRegistered;
    // 0 is not set
    private int lastContactCount = 0;
    /**
     * Keeps syncContactStorage from overlapping requests; set under the instance monitor and
     * cleared once the response has been processed or the call has failed.
     */
    private boolean contactSyncInProgress;
    private ConfigDetailsBean configDetails;
    /**
     * Main-looper handler used to debounce scheduleContactRefresh.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Jids collected during one debounce window; being a set, repeated refreshes of the same jid
     * are fetched once.
     */
    private HashSet<String> pendingJids;
    /**
     * Created on first use and reused for every debounced refresh, so removeCallbacks can cancel
     * the earlier post by identity.
     */
    private Runnable deferredFetch = null;
    /**
     * True while a changelog request is outstanding, including while a 429 retry waits;
     * fetchMessageChanges returns without sending while it is set.
     */
    private boolean changelogRequested;
    /**
     * Remaining 429 retries for the current changelog request; reset to 2 each time a new
     * changelog call is enqueued.
     */
    private int retryCount;

    /**
     * Creates the logging interceptor once per instance so every later client shares it.
     */
    protected HttpManager() {
        Logger2.debug("HttpManager", "HttpManager instance created");
        httpClient = new HttpLoggingInterceptor();
        httpClient.setLevel(Utils.getLogLevel());
    }

    static public void setContext(Context _context) {
        context = _context;
    }

    /**
     * Double-checked lazy singleton: the unsynchronized null test avoids locking after creation,
     * and the second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Detaches the service and drops the singleton, so the next getInstance starts with no
     * credentials, config, executor or push state.
     */
    public static void releaseInstance() {
        HttpManager mgr = instance;
        if (mgr != null) {
            mgr.clearService();
        }
        instance = null;
    }

    private void clearService() {
        if (umsService != null) {
            umsService = null;
        }
    }

    /**
     * Registers the exclusion strategy and custom adapters for config details and both message
     * classes, so server JSON maps into those types.
     */
    void initSerializer() {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new GsonExcludeStrategy());
        builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsBeanDeserializer());
        builder.registerTypeAdapter(Message.class, new MessageTypeAdapter());
        builder.registerTypeAdapter(MessageBean.class, new MessageTypeAdapter());
        converterFactory = GsonConverterFactory.create(builder.create());
    }

    public void ensureSerializer() {
        if (converterFactory == null) {
            initSerializer();
        }
    }

    /**
     * Sets up the HTTP client and the UMS service for the given user.
     */
    public void initializeUms(String userName, String userPwd, boolean isFastLogin) {

        // Builds one client with digest auth from the given name and password, a user-agent
        // interceptor, a connect interceptor seeded with the current DNS-resolved URL, and a
        // 60-second read timeout. The Retrofit instances use converterFactory, so ensureSerializer
        // or initializeUmsIfNeeded must have run before this.
        Logger2.debug("HttpManager", "initializeUMS");
        String currentURL = DnsResolver.getCurrentUrl();

        OkHttpClient.Builder builder = Utils.createHttpClientBuilder(httpClient);

        builder.authenticator(new DigestAuthenticator(userName, userPwd));

        UserAgentInterceptor interceptor = new UserAgentInterceptor(Utils.getUserAgent());
        builder.interceptors().add(interceptor);

        ConnectHttpInterceptor connectInterceptor = new ConnectHttpInterceptor();
        connectInterceptor.setDnsResolvedUrl(currentURL);
        builder.interceptors().add(connectInterceptor);
        builder.readTimeout(60, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();

        // When the connect interceptor reports a new resolved URL, a new Retrofit is built on the
        // same client; umsService is nulled first because initService only creates a service when
        // none exists, so otherwise the old base URL would stay in use.
        connectInterceptor.setDnsListener(new DnsChangeListener() {
            @Override
            public synchronized void onDnsChanged(String dnsResolvedUrl) {
                retrofit = new Retrofit.Builder().baseUrl(dnsResolvedUrl).client(client).addConverterFactory(converterFactory).build();
                umsService = null;
                initService(retrofit);
            }
        });

        // DNS resolution failed: report the push registration failure.
        if (TextUtils.isEmpty(currentURL)) {
            // With an empty URL no service is created, so isServiceReady stays false and every
            // gated operation is skipped until initialization runs again; the user sees
            // notification 1005 and the progress dialog is dismissed.
            Logger2.debug("HttpManager", "DNS Resolved URL is empty: : Push Registration failed");
            Notification2 notification = new Notification2(1005, String.format(context.getResources().getString(R.string.device_registration_failed), context.getString(R.string.unable_to_process)), System.currentTimeMillis());
            SystemNotificationManager.getInstance().raise(notification);
            Utils.dismissDialog();
            return;
        }

        retrofit = new Retrofit.Builder().baseUrl(currentURL).client(client).addConverterFactory(converterFactory).build();
        initService(retrofit);

        // The FCM token is fetched unless the upgrade check returns 1001; the token is then handed
        // to TokenRegistrationThread.
        if (UpgradeManager.getInstance().checkForUpdate() != 1001) {
            fetchFcmToken();
        }

    }

    /**
     * Creates the service only when none exists, so repeated calls keep the first one;
     * refreshHttpClient can act here because a Retrofit now exists.
     */
    private void initService(Retrofit retro) {
        if (umsService == null) {
            umsService = retro.create(UmsGatewayApi.class);
            refreshHttpClient();
        }
    }

    /**
     * Acts only when a config is stored and no service exists yet: credentials come from the
     * config if none were set, the DNS resolver gets the config, and the normal initialization
     * path runs.
     */
    public void initializeForFastLogin() {
        if (configDetails != null && umsService == null) {
            Logger2.debug("HttpManager", "FastLogin Initialize UMS");
            if (credentials == null) {
                setCredentials(configDetails);
            }
            DnsResolver.setConfig(configDetails);
            initializeUmsIfNeeded();
        }
    }

    /**
     * In presence-limited mode messaging is off: the dialog is dismissed and nothing is created.
     * Otherwise initialization runs only when credentials exist and no service does, building the
     * serializer first if needed.
     */
    public void initializeUmsIfNeeded() {
        if (Utils.isPresenceLimitedMode()) {
            Logger2.debug("HttpManager", "Mobile Link Mode UMS Is Disabled");
            Utils.dismissDialog();
            return;
        }
        if (umsService == null && credentials != null) {
            if (converterFactory == null) {
                initSerializer();
            }
            initializeUms(credentials.getUsername(), credentials.getPassword(), false);
        }
    }

    /**
     * Login state is set to 1 before unregistering. The unregister stream is subscribed on the
     * computation scheduler and observed on the main thread, and both success and error lead to
     * performLogout, so a failed server unregister never blocks local sign-out.
     */
    public void logout(final Activity activity) {
        Logger2.verbose("HttpManager", "[logout] Doing Logout process");
        UserProfileManager.getInstance().setLoginState(1);

        unregisterDeviceAsync()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    logoutOnSuccess(activity, status);
                }, error -> {
                    logoutOnError(activity, error);
                });
    }

    private void logoutOnSuccess(final Activity activity, Boolean status) throws Exception {
        performLogout(activity);
    }

    private void logoutOnError(final Activity activity, Throwable e) throws Exception {
        performLogout(activity);
    }

    /**
     * Local teardown runs whatever the unregister outcome: stored config and profile strings,
     * persona and deployment preferences, the UCaaS token, the calling module and app data are all
     * cleared before any UI work. With a null activity only this cleanup happens.
     */
    private void performLogout(final Activity activity) {
        Logger2.debug("HttpManager", "[logout] onUMSUnregister");

        //clear preferences
        PreferenceUtil.putUserString("RAW_UCAAS_CONFIG_DATA", null);
        PreferenceUtil.putUserString("RAW_CONFIG_DATA", null);
        PreferenceUtil.putUserString("CONFIG_DATA", null);
        PreferenceUtil.putUserString("PROFILE_DATA", null);
        //remove any persona preference and deployment type if any
        PreferenceUtil.removeUserPref("config_persona_enabled");
        PreferenceUtil.removeUserPref("config_deploymenttype");

        UcaasManager.getInstance().clearToken();

        CallingModuleManager.deinitInstance();

        ((IrisApp) Utils.getContext()).cleanUpData();

        if (activity == null) {
            return;
        }

        // Offline, the user is warned that messaging could not deregister, and the login screen,
        // installer launch and finish happen only on the positive button; online they happen at
        // once.
        if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
            Logger2.debug("HttpManager", "[logout] shows warning alert that messaging failed to deregister");
            Utils.showConfirmDialog(activity, activity
                            .getString(R.string.sign_out_warning),
                    activity.getString(R.string.offline_sign_out_message),
                    activity.getString(R.string.ok), null,
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            LoginHelper.start(activity);
                            UpgradeManager.getInstance().launchInstaller();
                            activity.finish();
                        }
                    }
            );
        } else { // Online mode
            LoginHelper.start(activity);
            UpgradeManager.getInstance().launchInstaller();
            activity.finish();
        }
    }

    /**
     * Returns without calling the callback when not ready. Passing isServiceReady means
     * registerForPush ran ensureExecutor before the registration succeeded, so the pool exists
     * here without an explicit call.
     */
    public void leaveRoom(final String jid, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Calling leaveRoom");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                Call<UMSResponse> call = umsService.leaveRoom(udid, jid);
                call.enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Sends a read mark from "all" with a single message id "0", routed through markMessagesRead
     * so the readiness and offline rules apply.
     */
    public void markAllMessagesRead() {
        MessageListRequest request = new MessageListRequest();
        request.setFrom("all");
        ArrayList<MessageListRequest.MessageId> lst = new ArrayList<>();
        MessageListRequest.MessageId obj = new MessageListRequest.MessageId("0");
        lst.add(obj);
        request.setMessages(lst);
        markMessagesRead(request);
    }

    /**
     * Offline, the request is saved by MessageHistoryManager instead of being sent. On a
     * successful response the "MessageReadOffline" preference is cleared; whether or not the
     * server reported success, a change on the message status URI is dispatched, while a transport
     * failure only logs.
     */
    public void markMessagesRead(final MessageListRequest _request) {

        if (!isServiceReady()) {
            return;
        }

        if (!NetworkState.getInstance().isNetworkConnected(context)) {
            Logger2.debug("HttpManager", "mark messages read and store offline");
            MessageHistoryManager.getInstance().saveOfflineReads(_request);
            return;
        }

        Logger2.debug("HttpManager", "Marking messages as read.");
        ensureExecutor();

        Runnable fetchMhRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
                Callback<UMSResponse> myCallBack = new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse status = response.body();
                        if (status != null && !status.isErrorResponse()) {
                            Logger2.debug("HttpManager", "Successfully marked messages as Read");
                            PreferenceUtil.putUserString("MessageReadOffline", null);
                        } else {
                            Logger2.debug("HttpManager", response.code() + "::" + response.message());
                        }

                        ContentObservable messageObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (messageObserver != null) {
                            messageObserver.dispatchChange(false, Uri.parse(context.getString(R.string.messagestatusupdate)));
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Logger2.errorWithCause("HttpManager", t.getMessage(), t);
                    }
                };
                umsService.readMessages(udid, _request).enqueue(myCallBack);
            }
        };

        executor.execute(fetchMhRunnable);
    }

    /**
     * Uses the personal-assistant data endpoint when that feature flag is set and the other
     * assistant endpoint otherwise; the caller's callback gets the response as is.
     */
    public void getAssistantData(final Callback<UMSPersonalAssistantData> _onResponse) {
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {

                Call<UMSPersonalAssistantData> call = null;

                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                if (FeatureFlags.getInstance().isPersonalAssistant()) {
                    call = umsService.getPersonalAssistantData(udid);
                } else {
                    call = umsService.getPersonalAssistant(udid);
                }

                if (call != null) {
                    call.enqueue(_onResponse);
                }

            }
        };
        executor.execute(requestRunnable);
    }

    protected void ensureExecutor() {
        // Create executor if needed.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
    }

    public HttpLoggingInterceptor getHttpClient() {
        return httpClient;
    }

    /**
     * Prefers the credentials' username and falls back to the jid held by UserProfileManager
     * before credentials exist; reading the field once into a local keeps the null test and the
     * call on the same object.
     */
    public String getUserJid() {
        ServerCredentials creds = credentials;
        return creds != null ? creds.getUsername() : UserProfileManager.getInstance().getUserJid();
    }

    /**
     * Does nothing when presence is unsupported; queries presence for the user's own jid only.
     */
    public void getUserPresence(Callback<PresenceInfoResponse> _listener) {

        if (!Utils.isPresenceSupported()) {
            return;

        }

        Logger2.debug("HttpManager", "Calling getUserPresence");
        List<String> lstJid = new ArrayList<>();
        lstJid.add(getUserJid());
        fetchPresenceInfo(lstJid, new Callback<PresenceInfoResponse>() {
            final Callback<PresenceInfoResponse> listener = _listener;

            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                // Throw away the call response if logging in again
                if (UserProfileManager.getInstance().isLoggingIn()) {
                    return;
                }
                // Success needs a non-error body with a non-null first user: presence is stored,
                // location refreshed, and then the listener is called or, without one, a
                // self-presence broadcast is sent. Every other outcome (error body, empty list,
                // null entry) falls through to onFailure with the response message.
                PresenceInfoResponse presResp = response.body();
                if (presResp != null && !presResp.isErrorResponse()) {

                    Logger2.debug("HttpManager", "Calling getUserPresence successful. " + presResp.toString());
                    List<PresenceBean> users = presResp.getUsers();
                    if (users != null && users.size() > 0) {
                        PresenceBean userPresence = presResp.getUsers().get(0);

                        if (userPresence != null) {
                            PresenceManager2.getInstance().setUserPresence(userPresence);
                            PresenceManager2.getInstance().refreshLocation(true);
                            if (listener != null) {
                                listener.onResponse(call, response);
                            } else {
                                sendSelfPresenceBroadcast();
                            }
                            return;
                        }

                    }
                } else {
                    Logger2.debug("HttpManager", "Error in getUserPresence. " + response.code() + "::" + response.message());
                }
                onFailure(call, new Throwable(response.message())); //Call the failure handler.
            }

            // With a null listener a failure also sends the self-presence broadcast, so broadcast
            // receivers hear about both outcomes.
            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger2.errorWithCause("HttpManager", t.getMessage(), t);
                if (listener != null) {
                    listener.onFailure(call, t);
                } else {
                    sendSelfPresenceBroadcast();
                }
            }
        });

    }

    /**
     * Local broadcast whose action is the push event name and whose "message" extra is a bundle
     * with type "SelfPresence".
     */
    private void sendSelfPresenceBroadcast() {
        Intent intent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle bundle = new Bundle();
        bundle.putString("type", "SelfPresence");
        intent.putExtra("message", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Needs only the service, not a completed push registration, so presence can be queried before
     * isServiceReady is true. The service is checked again inside the runnable because a DNS
     * change or clearService can null it before the task runs.
     */
    public void fetchPresenceInfo(final List<String> lstJid, final Callback<PresenceInfoResponse> _listener) {
        if (umsService == null) {
            return;
        }

        ensureExecutor();

        PresenceInfoRequest presBean = new PresenceInfoRequest();
        presBean.setJids(lstJid);

        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                if (umsService != null) {
                    Call<PresenceInfoResponse> call;
                    // The V2 presence endpoint is used when alert-me-first is enabled; both take
                    // the same request listing the jids.
                    if (Utils.isAlertMeFirstEnabled()) {
                        call = umsService.getPresenceInfoV2(presBean);
                    } else {
                        call = umsService.getPresenceInfo(presBean);
                    }
                    call.enqueue(_listener);
                }
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Bridges a Retrofit callback to the emitter of setRoomConfigAsync: a 2xx response is emitted
     * and the stream completes, while a non-2xx response or transport failure both end it with the
     * same "Set RoomConfig Failed" error.
     */
    private void setRoomConfig(final String chatJid, final String udid, final MUCRoomSetConfig setConfig,
                               ObservableEmitter emitter) throws Exception {
        Callback<ResponseBody> setRoomConfigPlugin = new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Throwable("Set RoomConfig Failed"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                emitter.onError(new Throwable("Set RoomConfig Failed"));
            }
        };
        umsService.setRoomConfig(chatJid, udid, setConfig).enqueue(setRoomConfigPlugin);
    }

    /**
     * Emitter-based vCard upload for loadMyRoomVCard. The "myroom_chat_jid" preference is removed
     * only after a confirmed success and written with chatJid on an error body or failure, so the
     * room jid stays stored until an update succeeds. Credentials must be set, since their
     * lower-cased username forms the path.
     */
    private void setVCard(final String vcard, final String chatJid, final VCardBean vCardBean,
                          ObservableEmitter emitter) throws Exception {
        SetVCardRequest setVCardReqest = new SetVCardRequest();
        setVCardReqest.setUdid(PreferenceUtil.getInstance().getDeviceId(getUserJid()));
        setVCardReqest.setVcard(vcard);
        final String jid = credentials.getUsername().toLowerCase();
        Callback<SetVCardResponse> updateVCardRes = new Callback<SetVCardResponse>() {
            @Override
            public void onResponse(final Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                Logger2.debug("HttpManager", "VCard updated successfully");

                UMSResponse status = response.body();
                if (status != null && !status.isErrorResponse()) {
                    Logger2.debug("HttpManager", "VCard updated successfully");
                    if(!TextUtils.isEmpty(chatJid)) {//Delete only when update was success.
                        PreferenceUtil.removeUserPref("myroom_chat_jid");
                    }
                    emitter.onNext(vCardBean);
                    emitter.onComplete();
                } else {
                    Logger2.debug("HttpManager", "Error while updating VCard" + response.code());
                    if(!TextUtils.isEmpty(chatJid)) {
                        PreferenceUtil.putUserString("myroom_chat_jid", chatJid);
                    }
                    emitter.onError(new Throwable("Set vCardResponse Failed"));
                }
            }

            @Override
            public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                Logger2.debug("HttpManager", "Set vCardResponse : " + t);
                if (!TextUtils.isEmpty(chatJid)) {
                    PreferenceUtil.putUserString("myroom_chat_jid", chatJid);
                }
                emitter.onError(new Throwable("Set vCardResponse Failed"));
            }
        };
        umsService.setVCard(jid,setVCardReqest).enqueue(updateVCardRes);
    }

    /**
     * Reads the stored vCard and builds its XML at once, but the upload runs only when the
     * returned Observable is subscribed; without a database an empty Observable is returned.
     */
    final Observable<VCardBean> loadMyRoomVCard(final String chatJid) {

        DatabaseManager manager = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (manager != null) {
            VCardBean vCard = manager.getVCard(getInstance().getUserJid());
            String vCardXml = ContactsManager.getInstance().buildVCardXml(vCard);
            return Observable.create(emitter -> setVCard(vCardXml, chatJid, vCard, emitter));
        }
        return Observable.empty();
    }

    /**
     * Any HTTP response counts as done: the stream gets true and completes even for a missing or
     * error body, and only a transport failure or a missing service ends it with an error. The
     * Firebase token is deleted on a new thread after a response or failure; with no service it is
     * left in place.
     */
    private void unregisterDevice(ObservableEmitter emitter) throws Exception {

        Callback<UMSResponse> unregisterDeviceCallback = new Callback<UMSResponse>() {

            private void deleteFirebaseToken() {
                new Thread(() -> {
                    try {
                        Logger2.debug("HttpManager", "Deleting Firebase token");
                        FirebaseMessaging.getInstance().deleteToken();
                    } catch (Exception ex) {
                        Logger2.errorWithCause("HttpManager", ex.getMessage(), ex);
                    }
                }).start();
            }

            @Override
            public void onResponse(final Call<UMSResponse> call, Response<UMSResponse> response) {

                UMSResponse status = response.body();
                if (status != null && !status.isErrorResponse()) {
                    Logger2.debug("HttpManager", "Device Unregistration Success Status:: " + response.code() + "::" + response.message());
                } else {
                    Logger2.debug("HttpManager", "Error unregistering the device : " + response.code() + "::" + response.message());
                }

                deleteFirebaseToken();

                emitter.onNext(true);
                emitter.onComplete();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.debug("HttpManager", "Device Unregistration Failed:: " + t.getMessage());
                deleteFirebaseToken();
                emitter.onError(new Throwable("UMS unregister failed"));
            }
        };

        if (umsService == null) {
            emitter.onError(new Throwable("UMS unregister failed"));
            return;
        }

        final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

        umsService.unregisterDevice(getUserJid().toLowerCase(), udid).enqueue(unregisterDeviceCallback);
    }

    private Observable<Boolean> unregisterDeviceAsync() {
        return Observable.create(emitter -> unregisterDevice(emitter));
    }

    /**
     * Deferred: the request starts only on subscribe, and the stream emits the new room jid once
     * or fails.
     */
    public Observable<String> createRoomJid(String jid) {
        return Observable.create(emitter -> requestRoomJid(emitter));
    }

    /**
     * Fails at once when the service is not ready. For an error body the message uses the nested
     * status code and text when present, otherwise the top-level code and message.
     */
    private void requestRoomJid(ObservableEmitter emitter) throws Exception {
        ensureExecutor();
        Logger2.debug("HttpManager", "[CreateRoom]  Create RoomJid");
        if (!isServiceReady()) {
            Logger2.debug("HttpManager", "[CreateRoom]  Emptry RoomJid");
            emitter.onError(new Exception("[CreateRoom]  Emptry RoomJid"));
            return;
        }
        Callback<CreateRoomResponse> createRoomCallback = new Callback<CreateRoomResponse>() {
            @Override
            public void onResponse(Call<CreateRoomResponse> call, Response<CreateRoomResponse> response) {
                CreateRoomResponse roomResponse = response.body();
                if (roomResponse == null) {
                    Logger2.debug("HttpManager", "Response is null");
                    emitter.onError(new Exception("Response is null"));
                    return;
                }
                if (!roomResponse.isErrorResponse()) {
                    Logger2.debug("HttpManager", "[CreateRoom]  onResponse roomJid created successful");
                    emitter.onNext(roomResponse.getRoomJid());
                    emitter.onComplete();
                } else if (roomResponse.getStatus() != null) {
                    Logger2.error("HttpManager", "[CreateRoom]  Error while create roomJid " + roomResponse.getStatus().getCode() + " :: "
                            + roomResponse.getStatus().getMessage());
                    emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + roomResponse.getStatus().getCode()
                            + " :: " + roomResponse.getStatus().getMessage()));
                } else {
                    Logger2.error("HttpManager", "[CreateRoom]  Error while create roomJid " + roomResponse.getCode() + " :: "
                            + roomResponse.getMessage());
                    emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + roomResponse.getCode()
                            + " :: " + roomResponse.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<CreateRoomResponse> call, Throwable t) {
                Logger2.error("HttpManager", "[CreateRoom] onResponse roomJid failed");
                emitter.onError(new Exception("[CreateRoom] onResponse roomJid failed"));
            }
        };
        Runnable requestRunnable = () -> sendCreateRoomRequest(createRoomCallback);
        executor.execute(requestRunnable);
    }

    /**
     * The room is persistent and named after the profile; the phone id is the user's own number
     * or, when that is empty, the extension. Without a loaded profile nothing is sent and the
     * callback is not invoked.
     */
    private void sendCreateRoomRequest(final Callback callback) {
        UserProfileData profileData = UserProfileManager.getInstance().getUserProfile();
        Logger2.debug("HttpManager", "[CreateRoom]  userProfileData " + (profileData != null));
        if (profileData != null) {
            final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
            MUCCreateRoom room = new MUCCreateRoom();
            room.setFirstName(profileData.getFirstName());
            room.setLastName(profileData.getLastName());
            room.setPhoneId(!TextUtils.isEmpty(profileData.getOwnPhoneNumber()) ? profileData.getOwnPhoneNumber()
                    : profileData.getExtension());
            room.setPersistent(true);
            umsService.createRoom(udid, room).enqueue(callback);
        }
    }

    /**
     * Needs only the service, read under instanceLock, since this call is what establishes push
     * registration. Credentials must also be set because their lower-cased username is part of the
     * path.
     */
    public void registerForPush(final String idToken, final Callback<RegistrationResponse> callback) {

        synchronized (instanceLock) {
            if (umsService == null) {
                Logger2.debug("HttpManager", "UMS Http service is null in registerForPushMessage, so ignoring the call");
                return;
            }
        }

        final String packageName = context.getPackageName();
        final ConfigDetailsBean configData = HttpManager.getInstance().getConfigDetails();
        boolean isPersonalAssistant = FeatureFlags.getInstance().isPersonalAssistantPush();
        // Without config the request says no chat room, IM on, not moderated. With config, chat
        // room and moderation come from the my-room settings, and IM follows
        // isMessageGatewayEnabled when the deployment model is absent or includes "messaging",
        // else it is false; for example a model without messaging gives isIM false even with the
        // gateway enabled.
        boolean isChatRoom = false, isIM = true, isModerated = false;
        if (configData != null) {
            if (RoomManager.getInstance().isMyRoomEnabled()) {
                Logger2.debug("HttpManager", "Push registrar for chat room");
                isChatRoom = true;
                isModerated = FeatureFlags.getInstance().isModeratedMyRoom();
            }

            if (configData.getDeploymentModel() == null || configData.getDeploymentModel().isComponentPresent("messaging", true)) {
                isIM = configData.isMessageGatewayEnabled();
            } else {
                isIM = false;
            }
        }
        final DeviceRegistrationRequest registrationRequest = new DeviceRegistrationRequest(isChatRoom, isIM, isModerated, isPersonalAssistant);

        registrationRequest.setToken(idToken);
        registrationRequest.setAppId(packageName);
        registrationRequest.setDeviceType(context.getString(R.string.gcm_device_Type));
        registrationRequest.setClientVersion(Utils.getAppVersionName());
        registrationRequest.setDeviceVersion(Build.VERSION.RELEASE);

        final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
        final String uds = credentials.getUsername().toLowerCase();

        registrationRequest.setClientVersion(Utils.getAppVersionName());

        // The pool is created here, which is why gated methods can rely on it once registration
        // has succeeded.
        ensureExecutor();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Call<RegistrationResponse> call;
                // Enhanced push registration uses the "v3" path segment, otherwise "v2"; both send
                // the same request.
                if (FeatureFlags.getInstance().isEnhancedPushRegistration()) {
                    call = umsService.registerDevice("v3", uds, udid, registrationRequest);
                } else {
                    call = umsService.registerDevice("v2", uds, udid, registrationRequest);
                }

                call.enqueue(callback);
            }
        };

        executor.execute(r);

    }

    public void getParticipantList(final String jid, final Callback<MUCParticipantList> _onResponse) {
        Logger2.debug("HttpManager", "Calling getParticipantList");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                final Call<MUCParticipantList> call = umsService.getRoomParticipants(udid, jid);
                call.enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Returns silently when not ready; subscribeToPresence lower-cases the jid before sending.
     */
    public void addPresenceSubscription(final String jid, final Callback<UMSResponse> _listener) {
        Logger2.debug("HttpManager", "Calling addPresenceSubscription");
        if (!isServiceReady()) {
            return;
        }

        Runnable requestRunnable = () -> subscribeToPresence(jid, _listener);

        executor.execute(requestRunnable);
    }

    private void subscribeToPresence(final String jid, final Callback _listener) {
        final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
        final Call<UMSResponse> call = umsService.addSubscription(udid, jid.toLowerCase());
        call.enqueue(_listener);
    }

    /*
    Upon getting the version response validates whether UMS is compatible or not.
     */
    public void checkUmsVersion(final String token, final Callback _callBack) {
        // Success clears notification 1009 and applies the server's feature flags before
        // registering, so flags read during registration reflect this server. With a caller
        // callback registration goes through registerForPush and the caller handles the result;
        // with null, registerPushToken handles it and starts presence and sync. A transport
        // failure only logs.
        Logger2.verbose("HttpManager", "Checking UMS version");
        Callback<VersionResponse> callback = new Callback<VersionResponse>() {
            // The given reason is shown only when integrated IM is available, otherwise a generic
            // gateway error; it is raised under id 1009 and followed by a message-update change
            // dispatch.
            private void showError(String reason) {
                Notification2 notification = new Notification2(1009,
                        FeatureManager.getInstance().hasIntegratedIm() ? reason : context.getResources().getString(R.string.error_message_gateway)
                        , System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(notification);
                ContentObservable messageObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (messageObserver != null) {
                    messageObserver.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                }
            }

            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                VersionResponse versionResponse = response.body();
                if (versionResponse != null && !versionResponse.isErrorResponse()) {
                    SystemNotificationManager.getInstance().remove(1009, true);
                    FeatureFlags.getInstance().applyVersionResponse(versionResponse);
                    if (_callBack != null) {
                        Logger2.verbose("HttpManager", "UMS version is compatible");
                        registerForPush(token, _callBack);
                    } else {
                        Logger2.debug("HttpManager", "Token is set in getConfig, doing token registration");
                        registerPushToken(token);
                    }
                } else {
                    showError(String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(com.karumi.dexter.R.string.app_name)));
                }
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
                Logger2.errorWithCause("HttpManager", t.getMessage(), t);
            }
        };

        // The service is checked here and again inside the runnable, read into a local so a
        // concurrent reset cannot null it between check and use.
        if (umsService == null) {
            return;
        }
        ensureExecutor();
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                UmsGatewayApi service = umsService;
                if (service != null) {
                    service.getVersion().enqueue(callback);
                }
            }
        };
        executor.execute(requestRunnable);
    }

    /**
     * Marks contact sync as waiting and resumes it on both completion and error. Work runs on the
     * io scheduler and is observed on main; each contact is converted and marked used, and when
     * removeContact returns false and the contact has an impId it is cached under that id.
     * Completion also dispatches a refresh change.
     */
    private void syncEnterpriseContacts(List<String> lstJid) {
        ContactsManager.getInstance().setSyncWaiting();
        fetchContactInfos(lstJid).flatMap(contacts -> {
            return Observable.fromIterable(contacts).map(contactInfo -> {
                if (contactInfo != null) {
                    org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().toContactEntity(contactInfo);
                    ContactsManager.getInstance().markContactUsed(contact);
                    if (!ContactsManager.getInstance().removeContact(contact)) {
                        if (!TextUtils.isEmpty(contact.getImpId())) {
                            ContactsManager.getInstance().cacheContact(contact, contact.getImpId());
                        }
                    }
                    return contact;
                }
                return null;
            });
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<org.belrito.iris.datamodel.db.Contact2>() {
            @Override
            public void onNext(org.belrito.iris.datamodel.db.Contact2 contact) {
            }

            @Override
            public void onError(Throwable e) {
                Logger2.errorWithCause("HttpManager", "Error while fetch enterprise search", e);
                ContactsManager.getInstance().resumeSync();
            }

            @Override
            public void onComplete() {
                Logger2.debug("HttpManager", "Fetched all the enterprise contacts");
                Uri contactUri = Uri.parse(context.getString(R.string.messagesrefresh));
                ContentObservable contactObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (contactObserver != null) {
                    contactObserver.dispatchChange(false, contactUri);
                }
                ContactsManager.getInstance().resumeSync();
            }
        });
    }

    /**
     * In intrinsic UCaaS mode details come from UcaasManager; otherwise each impId is looked up in
     * the user profile, unknown ids are skipped, and one list is emitted, so three ids with one
     * unknown emit a list of two.
     */
    private Observable<List<Contact2>> fetchContactInfos(final List<String> impIds) {
        return Utils.isIntrinsicUcaas() ? UcaasManager.getInstance().fetchSubscriberDetailsForContacts(impIds) :
                Observable.create(subscriber -> {
                    List<Contact2> contacts = new ArrayList<>();
                    for (String impId : impIds) {
                        Contact2 xsiContact = UserProfileManager.getInstance().getContactByImpId(impId);
                        if (xsiContact != null) {
                            contacts.add(xsiContact);
                        }
                    }
                    subscriber.onNext(contacts);
                    subscriber.onComplete();
                });
    }

    /**
     * On success pushRegistered is set first because setOnlinePresence and syncChanges both
     * require isServiceReady; then presence, message sync and the own vCard fetch follow and
     * notification 1005 is removed. On failure 1005 is raised with the status or exception text.
     */
    public void registerPushToken(final String Token) {
        Logger2.verbose("HttpManager", "Registering for GCM Push Message");
        registerForPush(Token, new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                RegistrationResponse registrationResponse = response.body();

                if (registrationResponse != null && !registrationResponse.isErrorResponse()) {
                    Logger2.verbose("HttpManager", "Push Registration Successful");
                    pushRegistered = true;
                    setOnlinePresence();
                    syncChanges();
                    fetchOwnVCard();
                    SystemNotificationManager.getInstance().remove(1005, false);
                } else {
                    // The error-body path also dismisses the progress dialog; onFailure does not.
                    Logger2.verbose("HttpManager", "Push Registration Failed::" + response.code() + "::" + response.message());
                    Utils.dismissDialog();
                    showRegistrationError(response.code() + "::" + response.message());
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                Logger2.errorWithCause("HttpManager", "Push Registration Failed", t);
                showRegistrationError(t.getMessage());
            }

            // Raises id 1005 with the formatted reason and dispatches a message-update change.
            private void showRegistrationError(String msg) {
                Notification2 notification = new Notification2(1005,
                        String.format(context.getResources().getString(R.string.device_registration_failed), msg), System.currentTimeMillis());
                SystemNotificationManager.getInstance().raise(notification);
                ContentObservable messageObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (messageObserver != null) {
                    messageObserver.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                }
            }
        });
    }

    /**
     * True only when a service exists and push registration has succeeded on this instance; a DNS
     * change nulls the service just before rebuilding it, so this can read false during that
     * window.
     */
    public boolean isServiceReady() {
        return umsService != null && pushRegistered;
    }

    /**
     * Only in full mode: fetches the message changelog since the last stored sync time and, with
     * my-room enabled, the MUC queue if idle.
     */
    public void syncChanges() {
        if (Utils.isFullMode()) {
            long since = PreferenceUtil.getLastMhSync();
            fetchMessagesSince(since);
            if (RoomManager.getInstance().isMyRoomEnabled()) {
                MUCManager.getInstance().fetchMucQueueIfIdle(null, true);
            }
        }
    }

    /**
     * Room jid, subscriber jid and reason go straight into the call, without a device id.
     */
    public void acceptSubscriber(final String roomJid, final String subscriberJid, String reason,
                                 final MUCGuestRequest request, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Accept subscriber");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = () -> {
            Call<UMSResponse> call = umsService.acceptSubscriber(roomJid, subscriberJid, reason, request);
            call.enqueue(_onResponse);
        };
        executor.execute(requestRunnable);
    }

    public void rejectSubscriber(final String roomJid, final String subscriberJid, String reason,
                                 final MUCGuestRequest request, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Reject subscriber");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = () -> {
            Call<UMSResponse> call = umsService.rejectSubscriber(roomJid, subscriberJid, reason, request);
            call.enqueue(_onResponse);
        };
        executor.execute(requestRunnable);
    }

    /**
     * A failed token task logs and stops; a successful one starts TokenRegistrationThread with the
     * token. Exceptions inside the listener are caught and logged.
     */
    public void fetchFcmToken() {
        Logger2.debug("HttpManager", "Generate FCM Token");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    try {
                        if (!task.isSuccessful()) {
                            Logger2.errorWithCause("HttpManager", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        final String token = task.getResult();
                        TokenRegistrationThread tokenRegistrationThread = new TokenRegistrationThread(token);
                        tokenRegistrationThread.start();
                    } catch (Exception ex) {
                        Logger2.errorWithCause("HttpManager", ex.getMessage(), ex);
                    }
                });
    }

    public ServerCredentials getCredentials() {
        return credentials;
    }

    /**
     * Replaces credentials only when the config has both a non-empty username and password;
     * otherwise earlier credentials remain.
     */
    public void setCredentials(ConfigDetailsBean configDetailsBean) {
        if (configDetailsBean != null && (!TextUtils.isEmpty(configDetailsBean.getUsername())) && !TextUtils.isEmpty(configDetailsBean.getPassword())) {
            credentials = new ServerCredentials(configDetailsBean.getUsername(), configDetailsBean.getPassword(), null, null, false);
        }
    }

    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    public void setConfigDetails(ConfigDetailsBean mConfigDetails) {
        this.configDetails = mConfigDetails;
    }

    /**
     * Debounces vCard refreshes for 3 seconds on the main thread: each call cancels the pending
     * run, adds the jid and reposts. For example A at 0 s, B at 1 s and A at 2 s give one fetch of
     * {A, B} at 5 s. The set is copied before the fetch so clearing it afterwards leaves the
     * passed list intact.
     */
    public void scheduleContactRefresh(String jid) {
        if (deferredFetch == null) {
            pendingJids = new HashSet<>();

            deferredFetch = new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> ids = new ArrayList<>(pendingJids);
                    fetchVCardBatch(ids, 0);
                    pendingJids.clear();
                }
            };
        }

        mainHandler.removeCallbacks(deferredFetch);
        pendingJids.add(jid);
        mainHandler.postDelayed(deferredFetch, 3000);
    }

    /**
     * Fetches vCards for all contacts from database that need to be fetched.
     **/
    public void syncVCards() {
        // Runs fetchVCards on the app's background scheduler; the Observable never emits and
        // fetchVCards catches its own exceptions, so the subscribe has no handlers.
        Observable.create(emitter -> fetchVCards(emitter))
                .subscribeOn(((IrisApp) context).getAppController().getBackgroundScheduler())
                .subscribe();
    }

    /**
     * lastContactCount only grows, so a full sync runs only when the participant count exceeds the
     * last synced count: 0 then 40 participants syncs and stores 40, 40 again is skipped, 45 syncs
     * all 45. fetchVCardsInternal resets it to 0 when no service exists, forcing the next sync.
     */
    private void fetchVCards(ObservableEmitter emitter) throws Exception {
        try {
            DatabaseManager manager = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (manager == null) {
                return;
            }

            List<String> lstParticipantIds = manager.getAllParticipantIds();

            if (lstParticipantIds != null && lstParticipantIds.size() > lastContactCount) {
                lastContactCount = lstParticipantIds.size();
                syncEnterpriseContacts(lstParticipantIds);
                fetchVCardBatch(lstParticipantIds, 0);
            }

            // Fetch own card if not present in db yet
            if (lstParticipantIds != null && !TextUtils.isEmpty(HttpManager.getInstance().getUserJid())) {
                if (!lstParticipantIds.contains(HttpManager.getInstance().getUserJid())) {
                    fetchSelfVCard();
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HttpManager", "Error while fetch vCard", e);
        }
    }

    /**
     * Fetches the user's own vCard as a one-element batch starting at index 0.
     */
    public void fetchSelfVCard() {
        List<String> ownjid = new ArrayList<>();
        ownjid.add(HttpManager.getInstance().getUserJid());
        fetchVCardBatch(ownjid, 0);
    }

    /**
     * Stops early while logging in, for a null or empty list, or when index is past the end.
     */
    public void fetchVCardBatch(List<String> lstParticipantIds, int index) {
        // Throw away the call response if logging in again
        if (UserProfileManager.getInstance().isLoggingIn()) {
            return;
        }

        if (lstParticipantIds == null || lstParticipantIds.size() <= 0) {
            return;
        }

        if (index >= lstParticipantIds.size()) {
            return;
        }

        DatabaseManager _manager = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (_manager == null) {
            Logger2.debug("HttpManager", "Database Manager instance is null");
            return;
        }

        // Fetch the vCards of the next batch of at most 50 contacts
        int fetchCount = 50;
        // indexTo is capped at the list size: with 120 ids, index 0 sends 0–50, 50 sends 50–100
        // and 100 sends 100–120. A list shorter than 50 is sent whole (30 ids give indexTo 30),
        // and indexTo is handed on as the next start index.
        int indexTo = index + fetchCount <= lstParticipantIds.size() ? index + fetchCount : lstParticipantIds.size();
        List<String> lst = lstParticipantIds.size() < fetchCount ?
                lstParticipantIds :
                lstParticipantIds.subList(index, indexTo) ;
        VCardsRequest vCardRequest = _manager.buildVCardsRequest(lst);
        Logger2.debug("HttpManager", "Getting VCard for contacts " + index + " to " + indexTo);
        fetchVCardsInternal(vCardRequest, lstParticipantIds, indexTo, false);

    }

    /**
     * Fetches the vCards described by the request on the executor.
     */
    public void fetchVCardsInternal(final VCardsRequest request, final List<String> lstParticipantIds, final int index, final boolean isLoggedInUser) {
        // Without a service lastContactCount is reset to 0 so the next syncVCards retries every
        // participant. Otherwise the request, participant list, next index and self flag go to
        // VCardsFetchTask on the pool.
        if (umsService == null) {
            Logger2.debug("HttpManager", "In getVCards() mUMSHttpService is null");
            lastContactCount = 0;
            return;
        }

        ensureExecutor();

        executor.execute(new VCardsFetchTask(this, request, isLoggedInUser, lstParticipantIds, index));
    }

    /**
     * Fetches the vCard of a single JID.
     */
    public void getVCard(String jid, Callback<VCardResponse> _onResponse) {
        // The request is built from the database for one jid; with no database or no service
        // nothing is sent and the callback is never invoked.
        final VCardsRequest request = buildVCardsRequest(jid);
        if (request != null) {
            if (umsService == null) {
                Logger2.debug("HttpManager", "UMS Http Service mUMSHttpService is null");
                return;
            }
            ensureExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    umsService.getVCards(request).enqueue(_onResponse);

                }
            });
        }
    }

    public void fetchOwnVCard() {
        fetchVCard(getUserJid());
    }

    /**
     * The self flag comes from a case-insensitive match with the user's jid; no participant list
     * and index 0 are passed. An empty impId or missing database only logs.
     */
    public void fetchVCard(String impId) {
        VCardsRequest request = buildVCardsRequest(impId);
        if (request != null && !TextUtils.isEmpty(impId)) {
            boolean isSelfVCard = false;

            if (impId.equalsIgnoreCase(getUserJid()))
                isSelfVCard = true;
            fetchVCardsInternal(request, null, 0, isSelfVCard);
        } else {
            Logger2.debug("HttpManager", "[HttpManagerV2] Vcards Request is null for jid " + impId);
        }
    }

    /**
     * Returns null when no database is available; callers treat null as nothing to fetch.
     */
    private VCardsRequest buildVCardsRequest(String jid) {
        DatabaseManager _manager = ((IrisApp) context.getApplicationContext()).getDatabase();
        List<String> lst = new ArrayList<>();
        lst.add(jid);
        VCardsRequest request = null;
        if (_manager != null) {
            request = _manager.buildVCardsRequest(lst);
        }
        return request;
    }

    /**
     * setLocationText - invokes UMS set Location Text API
     */
    public void setLocationText(final LocationTextRequest request, final Callback<UMSResponse> _onResponse) {
        // The device id is read on the pool thread and the caller's request is sent unchanged.
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {

                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
                final Call<UMSResponse> call = umsService.setLocationText(udid, request);
                call.enqueue(_onResponse);
            }
        };
        executor.execute(requestRunnable);
    }

    /**
     * setFreeText - invokes UMS Set Free Text API
     */
    public void setFreeText(final String text, final Callback<UMSResponse> _onResponse) {
        // Wraps the text in a FreeTextRequest on the pool thread.
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {

                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
                final FreeTextRequest request = new FreeTextRequest();
                request.setFreeText(text);
                final Call<UMSResponse> call = umsService.setFreeText(udid, request);
                call.enqueue(_onResponse);
            }
        };
        executor.execute(requestRunnable);
    }

    /**
     * setLocationPresence - invokes UMS Set Location API
     */
    public void setLocationPresence(final PresenceBean.Location2 location, Callback<UMSResponse> _onResponse) {
        // Any HTTP response first restores the location in PresenceManager2, then calls the
        // caller's callback or, without one, sends a self-presence broadcast. A failure reaches
        // only a non-null callback.
        if (!isServiceReady()) {
            return;
        }
        final Callback<UMSResponse> udpatePresenceCallback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                PresenceManager2.getInstance().restoreLocation();
                if (_onResponse != null) {
                    _onResponse.onResponse(call, response);
                } else {
                    sendSelfPresenceBroadcast();
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                if (_onResponse != null) {
                    _onResponse.onFailure(call, t);
                }
            }
        };

        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                final LocationRequest request = new LocationRequest(location);
                final Call<UMSResponse> call = umsService.setLocation(udid, request);

                call.enqueue(udpatePresenceCallback);
            }
        };

        executor.execute(requestRunnable);
    }


    /**
     * showPresence - invokes Show Presence API for the given presence version.
     */
    public void showPresence(final PresenceVersion presenceVersion, final PresenceBean presenceBean,
                             final Callback<UMSResponse> _onResponse) {
        // V4 adds alert-me-first to what V3 sends (show, priority, expiry, ring splash, transfer
        // number), while the base version sends only show and priority. The V4 block is a separate
        // if, but a V4 value fails both later tests, so each of the three values sends exactly one
        // request.
        if (!isServiceReady()) {
            return;
        }

        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                Call<UMSResponse> call;

                if (presenceVersion == PresenceVersion.SuperPresenceV4) {
                    ShowPresenceRequestV4 request = new ShowPresenceRequestV4();
                    request.setShow(presenceBean.getShowValue(PresenceManager2.getDisplayShow(presenceBean)));
                    request.setPriority(presenceBean.getPriority());
                    request.setExpirationDate(presenceBean.getExpTime());
                    request.setRingsplash(presenceBean.isRingSplash());
                    request.setXfernumber(presenceBean.getAttendantNumber());
                    request.setAlertMeFirst(presenceBean.getAlertMeFirst());
                    call = umsService.showPresenceV4(udid, request);
                    call.enqueue(_onResponse);
                }

                if (presenceVersion == PresenceVersion.SuperPresenceV3) {
                    ShowPresenceRequestV3 request = new ShowPresenceRequestV3();
                    request.setShow(presenceBean.getShowValue(PresenceManager2.getDisplayShow(presenceBean)));
                    request.setPriority(presenceBean.getPriority());
                    request.setExpirationDate(presenceBean.getExpTime());
                    request.setRingsplash(presenceBean.isRingSplash());
                    request.setXfernumber(presenceBean.getAttendantNumber());
                    call = umsService.showPresenceV3(udid, request);
                    call.enqueue(_onResponse);
                } else if (presenceVersion == PresenceVersion.SuperPresence) {
                    ShowPresenceRequest request = new ShowPresenceRequest();
                    request.setShow(presenceBean.getShowValue());
                    request.setPriority(presenceBean.getPriority());
                    call = umsService.showPresence(udid, request);
                    call.enqueue(_onResponse);
                }
            }
        };
        executor.execute(requestRunnable);
    }

    /**
     * deleteItem - invokes DeleteItem APIs.
     */
    public void deleteItem(final DeleteTarget target, final Callback<UMSResponse> _onResponse) {
        // Maps each DeleteTarget to its own delete endpoint keyed by the device id.
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                Call<UMSResponse> call = null;

                switch (target) {
                    case DeletePresence:
                        call = umsService.deletePresence(udid);
                        break;
                    case DeletePresenceV3:
                        call = umsService.deletePresenceV3(udid);
                        break;
                    case DeletePresenceV4:
                        call = umsService.deletePresenceV4(udid);
                        break;
                    case DeleteFreeText:
                        call = umsService.deleteFreeText(udid);
                        break;
                    case DeleteLocation:
                        call = umsService.deleteLocation(udid);
                        break;
                }
                if (call != null) {
                    call.enqueue(_onResponse);
                }
            }
        };
        executor.execute(requestRunnable);
    }

    /**
     * Sync the stored contact storage (from last stored timestamp) with the server.
     */
    public void syncContactStorage(final long timestamp) {
        // The instance monitor is held only to test and set contactSyncInProgress; the flag is
        // cleared later without it. A call arriving while a sync runs is dropped, not queued.
        synchronized (this) {
            if (contactSyncInProgress) {
                Logger2.debug("HttpManager", "Contact Storage is in progress, ignoring duplicate request with timestamp " + timestamp);
                return;
            }

            contactSyncInProgress = true;
            requestContactStorage(timestamp, new Callback<ContactStorageResponse>() {
                @Override
                public void onResponse(final Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                    // Parsing and applying the contact storage runs on a new thread, so Retrofit's
                    // callback returns at once.
                    new Thread(() -> processResponse(response, timestamp)).start();
                }

                // A null body is an error only for a full sync (timestamp 0), raising notification
                // 1007; an incremental sync with no body just logs. The stored sync time advances
                // only when the server sends a non-zero timestamp. In every case the flag is
                // cleared, vCards sync and contacts-changed is notified.
                private void processResponse(final Response response, final long timestamp) {
                    ContactsManager hm = ContactsManager.getInstance();
                    try {
                        ContactStorageResponse mContactStorageResponse = (ContactStorageResponse) response.body();

                        if (mContactStorageResponse != null) {
                            ContactListHolder mContactListHolder = hm.parseContactStorage(mContactStorageResponse.getContactStorage());
                            if (mContactListHolder != null) {
                                hm.applyContactStorage(mContactListHolder);
                                Logger2.debug("HttpManager", "getContactStorage successful. Fetched Contacts");
                                if (mContactStorageResponse.getTimestamp() != 0) {
                                    PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC", mContactStorageResponse.getTimestamp());
                                }
                            } else {
                                Logger2.debug("HttpManager", "getContactStorage successful. No New Contacts  Found");
                            }
                        } else {
                            if (timestamp == 0) {
                                throw new Exception("Unavailable.");
                            } else {
                                Logger2.debug("HttpManager", "getContactStorage response body is null.");
                            }
                        }

                    } catch (Exception e) {
                        Logger2.errorWithCause("HttpManager", e.getMessage(), e);
                        Notification2 contactNotification = new Notification2(1007, context.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().raise(contactNotification);

                    }
                    contactSyncInProgress = false;
                    syncVCards();
                    hm.notifyContactsChanged();
                }

                // On transport failure contacts-changed is notified, notification 1007 raised, the
                // flag cleared, and only the own vCard is fetched, on a new thread.
                @Override
                public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                    Logger2.errorWithCause("HttpManager", t.getMessage(), t);
                    ContactsManager.getInstance().notifyContactsChanged();
                    Notification2 contactNotification = new Notification2(1007, context.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
                    SystemNotificationManager.getInstance().raise(contactNotification);

                    contactSyncInProgress = false;

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            fetchSelfVCard();
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Re-fetches the contact storage and blocks until the response has been handled.
     */
    public void refreshContactStorage() {
        // Blocks on a local lock until one of the callbacks runs. Retrofit on Android delivers
        // callbacks on the main thread by default and this Retrofit sets no other executor, so
        // this must be called off the main thread. With no service it returns without waiting.
        Logger2.verbose("HttpManager", "Refreshing the contact storage");
        long lastTimestamp = PreferenceUtil.getLastContactSync();
        final Object lock = new Object();
        final boolean[] completed = {false};
        if (umsService == null) {
            return;
        }
        requestContactStorage(lastTimestamp, new Callback<ContactStorageResponse>() {
            // Sets the flag and notifies under the same lock the waiter uses, so a release before
            // the wait starts is not lost: the waiter sees completed[0] true and never waits.
            private void release() {
                synchronized (lock) {
                    completed[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onResponse(final Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                ContactsManager hm = ContactsManager.getInstance();
                try {
                    ContactStorageResponse storageResponse = response.body();
                    // Any exception while parsing or applying is logged, and finally always
                    // releases the waiting caller.
                    ContactListHolder holder = hm.parseContactStorage(storageResponse.getContactStorage());
                    if (holder != null) {
                        hm.applyContactStorage(holder);
                        if (storageResponse.getTimestamp() != 0) {
                            PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC", storageResponse.getTimestamp());
                        }
                    }
                } catch (Exception e) {
                    Logger2.errorWithCause("HttpManager", e.getMessage(), e);
                } finally {
                    release();
                }
            }

            @Override
            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                release();
            }
        });
        try {
            synchronized (lock) {
                // The loop re-checks the flag so a spurious wakeup cannot end the wait early; an
                // interrupt is logged and ends the wait.
                while (!completed[0]) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HttpManager", e.getMessage(), e);
        }
    }

    /**
     * setContactStorage - stores the contact storage on the server.
     */
    public void setContactStorage(final String timestamp, final String base64String, final Callback<UMSResponse> _onResponse) {
        // The given string is Base64-encoded with NO_WRAP as the storage payload, and the
        // timestamp is wrapped in a namespaced timestamp element and encoded the same way;
        // timestamp "123" becomes <timestamp xmlns="bsft-private-storage">123</timestamp> before
        // encoding. Credentials must be set for the jid path.
        if (umsService == null) {
            return;
        }
        SetContactStorageRequest request = new SetContactStorageRequest();
        request.setContactStorage(Base64.encodeToString(base64String.getBytes(), Base64.NO_WRAP));

        String timestampStr = "<timestamp xmlns=\"bsft-private-storage\">" + timestamp + "</timestamp>";
        request.setTimestampBlob(new String(Base64.encode(timestampStr.getBytes(), Base64.NO_WRAP)));
        final String jid = credentials.getUsername().toLowerCase();
        final Call<UMSResponse> call = umsService.setContactStorage(jid, request);
        call.enqueue(_onResponse);
    }

    /**
     * Called only from the executor thread.
     */
    private void fetchContactStorage(final long timestamp, final Callback<ContactStorageResponse> _callback) {
        final Call<ContactStorageResponse> call = umsService.getContactStorage(timestamp);
        call.enqueue(_callback);

    }

    /**
     * Runs the fetch on the pool; with no service the callback is never called.
     */
    public void requestContactStorage(final long timestamp, final Callback<ContactStorageResponse> _callback) {

        if (umsService == null) {
            return;
        }
        ensureExecutor();

        Runnable requestRunnable = () -> fetchContactStorage(timestamp, _callback);
        executor.execute(requestRunnable);
    }

    /**
     * Enqueues from the calling thread using a local snapshot of the service, so a concurrent
     * reset cannot null it between check and call.
     */
    public void fetchContactStorageNow(final long timestamp, final Callback<ContactStorageResponse> _callback) {

        UmsGatewayApi service = umsService;
        if (service == null) {
            return;
        }

        final Call<ContactStorageResponse> call = service.getContactStorage(timestamp);
        call.enqueue(_callback);

    }

    /**
     * Get latest messages from the server that occurred since the specified timestamp
     */
    public void fetchMessagesSince(final long timestamp) {
        // Same fetch with no caller callback.
        fetchMessageChanges(timestamp, null);
    }

    /**
     * getAllMessages - Retrieves all messages, posted since specified timestamp.
     */
    public void fetchMessageChanges(final long timestamp, final Callback<MessageResponse> _onResponse) {

        // Skipped while logging in or before the service is ready.
        if (UserProfileManager.getInstance().isLoggingIn() || !isServiceReady()) {
            return;
        }

        ensureExecutor();

        Logger2.verbose("HttpManager", "Getting updated messages with arguments" + timestamp);
        if (umsService != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A request already outstanding, or one waiting on a 429 retry, makes this
                        // task return without sending.
                        if (changelogRequested) {
                            Logger2.debug("HttpManager", "[changelog] already requested");
                            return;
                        }
                        final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
                        final Call<MessageResponse> call = umsService.getMessageChangelog(udid, timestamp);
                        Callback<MessageResponse> messageResponseCallback = new Callback<MessageResponse>() {

                            // Uses up one retry and sends a clone, since a Retrofit call can be
                            // executed only once; the same callback handles the retried response.
                            private void retry(final Call failedCall) {
                                retryCount--;
                                failedCall.clone().enqueue(this);
                            }


                            // Only a non-null body is handled. Messages are stored and the sync
                            // time moved to the server's latest time only for a non-empty list;
                            // contact storage sync then always follows, a server-update change is
                            // dispatched, notification 1006 removed, and the caller's callback
                            // gets the response.
                            private void processMessages(final Response response, final Callback listener, final Call failedCall) {

                                MessageResponse messageResponse = (MessageResponse) response.body();
                                if (messageResponse != null) {
                                    List lstMessages = messageResponse.getMessages();
                                    if (lstMessages != null && lstMessages.size() > 0) {
                                        Logger2.debug("HttpManager", "Completed getAllMessages, fetched # messages : " + lstMessages.size());
                                        MessageHistoryManager.getInstance().storeMessages(lstMessages);
                                        PreferenceUtil.putUserLong("KEY_LAST_MH_SYNC", ((MessageResponse) response.body()).getStatus().getLatestTime());
                                    } else {
                                        Logger2.debug("HttpManager", "getAllMessages -> No new messages from the server");
                                    }
                                    long lastTimestamp = PreferenceUtil.getLastContactSync();
                                    Logger2.debug("HttpManager", "SyncIssue::getContactStorage after message sync completed");
                                    syncContactStorage(lastTimestamp);

                                    ContentObservable messageObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                                    if (messageObserver != null) {
                                        Uri updateUri = Uri.parse(context.getString(R.string.messageupdate) + "/server");
                                        Logger2.debug("HttpManager", "getAllMessages->dispatch for message update");
                                        messageObserver.dispatchChange(false, updateUri);
                                    }
                                    SystemNotificationManager.getInstance().remove(1006, true);

                                    if (listener != null) {
                                        listener.onResponse(failedCall, response);
                                    }
                                }

                            }

                            @Override
                            public void onResponse(final Call<MessageResponse> call, Response<MessageResponse> response) {

                                Logger2.debug("HttpManager", "[changelog] onResponse");

                                // A non-2xx response, or any response while logging in, lands
                                // here. A 429 with retries left and a Retry-After header schedules
                                // a retry after that many seconds, with 10 passed as the parse
                                // default ("5" waits 5000 ms), and leaves changelogRequested set.
                                // Anything else becomes a failure carrying the error body text or
                                // status code.
                                if ((response != null && !response.isSuccessful()) || UserProfileManager.getInstance().isLoggingIn()) {

                                    if (response.code() == tooManyRequestsCode && retryCount > 0) {
                                        String delayTime = response.headers().get("Retry-After");
                                        if (delayTime != null) {
                                            new Handler().postDelayed(() -> {
                                                retry(call);
                                            }, Utils.parseIntOrDefault(delayTime, 10) * 1000);
                                            return;
                                        }
                                    }


                                    Logger2.debug("HttpManager", "Error while fetching messages");
                                    ResponseBody ebody = response.errorBody();
                                    String message = ebody != null ? ebody.toString() : "" + response.code();
                                    this.onFailure(call, new Exception(message));

                                } else {
                                    if (UserProfileManager.getInstance().isLoggingIn()) {
                                        return;
                                    }

                                    // The flag is cleared before processing, and processing runs
                                    // on a new thread so storing messages stays off the callback
                                    // thread.
                                    changelogRequested = false;

                                    new Thread(() -> {
                                        processMessages(response, _onResponse, call);
                                    }).start();
                                }
                            }

                            // Clears the flag, dispatches a message-update change and, only while
                            // connected, raises notification 1006; the caller's callback then gets
                            // the failure.
                            @Override
                            public void onFailure(Call<MessageResponse> call, Throwable t) {
                                Logger2.debug("HttpManager", "[changelog] onFailure");

                                changelogRequested = false;
                                Logger2.errorWithCause("HttpManager", "getAllMessages Failed", t);

                                ContentObservable messageObserver = ((IrisApp) context.getApplicationContext()).getDatabase();
                                if (messageObserver != null) {
                                    messageObserver.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                                }
                                if (NetworkState.getInstance().isNetworkConnected(context)) {
                                    Notification2 notification = new Notification2(1006, context.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                                    SystemNotificationManager.getInstance().raise(notification);
                                }
                                if (_onResponse != null) {
                                    _onResponse.onFailure(call, t);
                                }
                            }
                        };

                        Logger2.debug("HttpManager", "[changelog] requested");
                        // The flag and a fresh budget of two retries are set just before
                        // enqueueing, so every new changelog request starts from two.
                        changelogRequested = true;
                        retryCount = 2;
                        call.enqueue(messageResponseCallback);

                    } catch (Exception ex) {
                        // An exception while building the request clears the flag so later calls
                        // are not blocked, and raises 1006 only while connected.
                        Logger2.errorWithCause("HttpManager", "getAllMessages Failed", ex);
                        changelogRequested = false;
                        if (NetworkState.getInstance().isNetworkConnected(context)) {
                            Notification2 notification = new Notification2(1006, context.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                            SystemNotificationManager.getInstance().raise(notification);
                        }
                    }
                }
            });

        }
    }

    /**
     * Sends message to UMS for delivery
     */
    public void sendMessage(final SendMessageRequest request) {
        // The message is rewritten and stored locally before sending: from gains "/" plus the
        // device id, status becomes 16, sender is set and to is lower-cased. An "SMS" type is sent
        // as type chat with custom type SMS, and its recipient gets the SMS domain appended only
        // after the local store; the callback restores type SMS and the bare recipient.
        ensureExecutor();
        Logger2.verbose("HttpManager", "Sending New Message");
        if (isServiceReady()) {
            Runnable sendMessageRunnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        final Message message = request.getMessage();
                        message.setBody(message.getBody());
                        final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                        final String originalFrom = message.getFrom();

                        message.setFrom(message.getFrom() + "/" + udid);
                        message.setMsgStatus(16);
                        message.setIsSender(true);
                        if (!TextUtils.isEmpty(message.getTo())) {
                            message.setTo(message.getTo().toLowerCase());
                        }

                        boolean isSMS = false;
                        if (message.getType().equalsIgnoreCase("SMS")) {
                            isSMS = true;
                            message.setType("chat");
                            message.setCustomType("SMS");
                        }

                        MessageHistoryManager.getInstance().sendMessage(message, originalFrom);

                        // The full window id is kept for restoring after the response, while the
                        // request carries the id without its type.
                        final String windowId = message.getWindowId();
                        message.setWindowId(message.getWindowWithoutType());

                        if (isSMS) {
                            message.setTo(message.getTo() + Utils.getSmsDomainWithAt());
                        }

                        Utils.playRingSound(R.raw.send_sound);

                        umsService.sendMessage(udid, request).enqueue(new Callback<SendMessageResponse>() {
                            // Status becomes 2 for a non-error body and 8 otherwise; original
                            // from, window id and, for SMS, type and bare recipient are restored
                            // before the message is stored again.
                            @Override
                            public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                                Logger2.verbose("HttpManager", "Send New MessageBean Successful");
                                SendMessageResponse mSendResponse = response.body();

                                if (mSendResponse != null && !mSendResponse.isErrorResponse()) {
                                    message.setMsgStatus(2);
                                } else {
                                    message.setMsgStatus(8);
                                }
                                message.setWindowId(windowId);
                                message.setFrom(originalFrom);
                                if (message.getCustomType() != null && message.getCustomType().equalsIgnoreCase("SMS")) {
                                    message.setType("SMS");
                                    message.setTo(message.getTo().replace(Utils.getSmsDomainWithAt(), ""));
                                }
                                MessageHistoryManager.getInstance().sendMessage(message, originalFrom);
                            }

                            // A transport failure stores the restored message with status 8 and
                            // raises notification 1004.
                            @Override
                            public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                                Logger2.verbose("HttpManager", "Send New MessageBean Failed");
                                message.setWindowId(windowId);
                                message.setMsgStatus(8);
                                message.setFrom(originalFrom);
                                if (message.getCustomType() != null && message.getCustomType().equalsIgnoreCase("SMS")) {
                                    message.setType("SMS");
                                    message.setTo(message.getTo().replace(Utils.getSmsDomainWithAt(), ""));
                                }
                                MessageHistoryManager.getInstance().sendMessage(message, originalFrom);
                                Notification2 notification = new Notification2(1004, context.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                                SystemNotificationManager.getInstance().raise(notification);

                            }
                        });
                    } catch (Exception ex) {
                        // An exception while preparing or sending raises notification 1004 without
                        // storing an updated status.
                        Logger2.errorWithCause("HttpManager", ex.getMessage(), ex);
                        Notification2 notification = new Notification2(1004, context.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().raise(notification);
                    }

                }
            };
            executor.execute(sendMessageRunnable);
        }
    }

    public void getActiveRoomList(final Callback<MUCRoomListResponse> _onResponse) {
        if (!isServiceReady()) {
            return;
        }
        Logger2.debug("HttpManager", "Calling getActiveRoomList");
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                umsService.getRoomList(udid).enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }


    /**
     * Clears the stored vCards and cached data when integrated messaging is not available.
     */
    public void clearLocalData() {
        // Runs only in presence-limited mode or without integrated IM, and clears vCards and the
        // cache only when the database is available.
        if (Utils.isPresenceLimitedMode() || !FeatureManager.getInstance().hasIntegratedIm()) {
            DatabaseManager _manager = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (_manager != null) {
                _manager.deleteAllVCards();
                CacheManager.getInstance().clear();
            }
        }
    }

    /**
     * Exceptions thrown while enqueueing are logged rather than escaping the pool thread.
     */
    public void fetchMyRoomCallInfo(Callback<MyRoomCallBridgeInfoResponse> callback) {

        if (!isServiceReady()) {
            Logger2.debug("HttpManager", "Fetch myRoom CallInfo. Http Services is null");
            return;
        }
        Logger2.debug("HttpManager", "Fetch myRoom callInfo during AutoDetect disabled mode");
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    umsService.getMyRoomCallBridgeInfo().enqueue(callback);
                } catch (Exception e) {
                    Logger2.errorWithCause("HttpManager", e.getMessage(), e);
                }
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Updates the shared logging interceptor's level; skipped until initializeUms has built a
     * Retrofit.
     */
    public void refreshHttpClient() {
        if (retrofit == null) {
            return;
        }
        httpClient.setLevel(Utils.getLogLevel());
    }

    public void updateMyRoomVCard() {
        setMyRoomVCard(null);
    }

    /**
     * Uploads the user's stored vCard XML; a null chatJid, as from updateMyRoomVCard, leaves the
     * "myroom_chat_jid" preference untouched.
     */
    public void setMyRoomVCard(String chatJid) {
        final DatabaseManager _manager = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (_manager != null) {
            VCardBean vCard = _manager.getVCard(getInstance().getUserJid());
            String vCardXml = ContactsManager.getInstance().buildVCardXml(vCard);
            updateVCard(chatJid, vCardXml, null);
        }
    }

    /**
     * Nothing happens without a service or with null XML. The preference follows setVCard's rule:
     * removed on confirmed success, rewritten with chatJid on an error body or failure; the
     * caller's callback runs after that bookkeeping on a response but before it on a failure.
     */
    public void updateVCard(String chatJid, String vCardXml, Callback<SetVCardResponse> _callback) {
        if (umsService != null && vCardXml != null) {
            ensureExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SetVCardRequest setVCardReqest = new SetVCardRequest();
                    final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());
                    setVCardReqest.setUdid(udid);
                    setVCardReqest.setVcard(vCardXml);
                    setVCardReqest.setUdid(udid);
                    final String jid = credentials.getUsername().toLowerCase();
                    Callback<SetVCardResponse> updateVCardRes = new Callback<SetVCardResponse>() {
                        @Override
                        public void onResponse(final Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                            UMSResponse status = response.body();
                            if (status != null && !status.isErrorResponse()) {
                                Logger2.debug("HttpManager", "VCard updated successfully");
                                if (!TextUtils.isEmpty(chatJid)) {//Delete only when update was success.
                                    PreferenceUtil.removeUserPref("myroom_chat_jid");
                                }
                            } else {
                                Logger2.debug("HttpManager", "Error while updating VCard" + response.code());
                                if (!TextUtils.isEmpty(chatJid)) {
                                    PreferenceUtil.putUserString("myroom_chat_jid", chatJid);
                                }
                            }
                            if (_callback != null) {
                                _callback.onResponse(call, response);
                            }
                        }

                        @Override
                        public void onFailure(final Call<SetVCardResponse> call, Throwable t) {
                            Logger2.debug("HttpManager", "Set vCardResponse : " + t);
                            if (_callback != null) {
                                _callback.onFailure(call, t);
                            }
                            if (!TextUtils.isEmpty(chatJid)) {
                                PreferenceUtil.putUserString("myroom_chat_jid", chatJid);
                            }
                        }
                    };
                    umsService.setVCard(jid, setVCardReqest).enqueue(updateVCardRes);
                }
            });
        }
    }

    /**
     * Skips empty ids and, with the no-subscription feature on, does not subscribe; outcomes are
     * only logged.
     */
    public void subscribePresence(final String impId) {
        if (TextUtils.isEmpty(impId)) {
            return;
        }
        if (FeatureFlags.getInstance().isNoSubPresenceEnabled()) {
            Logger2.debug("HttpManager", "No Sub enabled, skipping presence subscription");
            return;
        }
        addPresenceSubscription(impId, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger2.debug("HttpManager", "onResponse addPresenceSubscription successful");
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.error("HttpManager", "onResponse addPresenceSubscription failed");
            }
        });
    }

    /**
     * setOnlinePresence - Prepares the online presence of the user and its response handler.
     */
    public void setOnlinePresence() {
        // Presence uses the user's jid, the device id as resource, priority -10 and the online
        // status string, and is sent only when the service is ready.
        PresenceBean presence = new PresenceBean();
        presence.setJid(getUserJid());
        presence.setRes(PreferenceUtil.getInstance().getDeviceId(getUserJid()));
        presence.setPriority(-10);
        presence.setShow(Utils.getContext().getString(R.string.internal_status_online));

        Callback<SetPresenceInfoResponse> setPresenceInfoReponse = new Callback<SetPresenceInfoResponse>() {
            @Override
            public void onResponse(Call<SetPresenceInfoResponse> call, Response<SetPresenceInfoResponse> response) {
                SetPresenceInfoResponse presResp = response.body();
                if (presResp != null && !presResp.isErrorResponse()) {
                    Logger2.debug("HttpManager", "Presence set to Online during login");

                    // When the server returns the aggregated presence it is stored directly;
                    // otherwise getUserPresence(null) fetches it and sends a self-presence
                    // broadcast.
                    PresenceBean userPresence = presResp.getPresence();
                    if (userPresence != null) {
                        Logger2.debug("HttpManager", "Set Presence API returned aggregated presence.");
                        PresenceManager2.getInstance().setUserPresence(userPresence);
                    } else {
                        Logger2.debug("HttpManager", "Test-> get Presence HM");
                        getUserPresence(null);
                    }
                } else {
                    Logger2.debug("HttpManager", "Error setting presence during login : " + response.code() + "::" + response.message());
                }
            }

            @Override
            public void onFailure(Call<SetPresenceInfoResponse> call, Throwable t) {
                Logger2.errorWithCause("HttpManager", "Error setting presence during login : ", t);
            }
        };
        if (isServiceReady()) {
            executor.execute(() -> umsService.setPresenceInfo(presence.getRes(), presence).enqueue(setPresenceInfoReponse));
        }
    }

    /**
     * Unlike the other gated methods this also calls ensureExecutor before using the pool.
     */
    public void getMucQueue(final Callback<MUCQueueResponse> _onResponse) {
        Logger2.debug("HttpManager", "Calling getMUCQueue");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                final Call<MUCQueueResponse> call = umsService.getMucQueue(udid);
                call.enqueue(_onResponse);
            }
        };
        ensureExecutor();
        executor.execute(requestRunnable);
    }

    /**
     * Exceptions thrown while enqueueing are logged; the callback is not told about them.
     */
    public void authoriseJoinRoom(final String roomJid, final String guestJid, final AuthoriseMUCJoinRoomRequest _request, final Callback<UMSResponse> _onResponse) {
        if (!isServiceReady()) {
            Logger2.debug("HttpManager", "Calling authorise to JoinRoom. Http Services is null");
            return;
        }
        Logger2.debug("HttpManager", "Calling authorise to JoinRoom");
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    umsService.authorizeRoomJoin(roomJid, guestJid, _request).enqueue(_onResponse);
                } catch (Exception e) {
                    Logger2.errorWithCause("HttpManager", e.getMessage(), e);
                }
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Deferred: the request is sent only on subscribe, and setRoomConfig completes or fails the
     * emitter.
     */
    public Observable<Response<ResponseBody>> setRoomConfigAsync(final String udid, final String chatJid, final MUCRoomSetConfig setConfig) {
        return Observable.create(emitter -> setRoomConfig(chatJid, udid, setConfig, emitter));
    }

    /**
     * The device id here comes from the caller rather than from preferences.
     */
    public void fetchRoomConfiguration(final String chatJid, final String udid, final Callback<MUCRoomConfigResponse> _onResponse) {
        if (!isServiceReady()) {
            Logger2.debug("HttpManager", "Calling fetchRoomConfiguration. Http Services is null");
            return;
        }
        Logger2.debug("HttpManager", "Calling fetchRoomConfiguration");
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    umsService.getRoomConfig(chatJid, udid).enqueue(_onResponse);
                } catch (Exception e) {
                    Logger2.errorWithCause("HttpManager", e.getMessage(), e);
                }
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Sends acceptGuest with the device id, room jid, guest id and request.
     */
    public void joinRoom(final String roomJid, final String guestUid, final MUCGuestRequest guestRequest, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                umsService.acceptGuest(udid, roomJid, guestUid, guestRequest).enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Sends rejectGuest with the same arguments joinRoom uses.
     */
    public void joinRoomOnly(final String roomJid, final String guestUid, final MUCGuestRequest guestRequest, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                umsService.rejectGuest(udid, roomJid, guestUid, guestRequest).enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Sends the join request for the chat jid with the device id from preferences.
     */
    public void joinMucRoom(final String chatJid, MUCJoinRoomRequest mucJoinRoomRequest, final Callback<UMSResponse> _onResponse) {
        Logger2.debug("HttpManager", "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getDeviceId(getUserJid());

                umsService.joinRoom(udid, chatJid, mucJoinRoomRequest).enqueue(_onResponse);
            }
        };

        executor.execute(requestRunnable);
    }

    /**
     * Only for OTT deployments: reads the portal number from the profile, stores it in user
     * preferences and returns it; other deployments get null and nothing is stored.
     */
    public String requestBwksPortalNumber() {
        Logger2.debug("HttpManager", "Inside requestBWKSPortalNumber( )");

        if (!Utils.isOttDeployment()) {
            Logger2.debug("HttpManager", "Not an OTT Deployment");
            return null;
        }

        Logger2.debug("HttpManager", "OTT Deployment");
        String bwksPortalNumber = UserProfileManager.getInstance().getBroadWorksPortalNumber();
        Logger2.debug("HttpManager", "BroadWorksPortalNumber is: " + bwksPortalNumber);
        PreferenceUtil.putUserString("BroadworksPortalNumber", bwksPortalNumber);
        return bwksPortalNumber;
    }

    /**
     * Selects the request shape and endpoint that showPresence uses.
     */
    public enum PresenceVersion {
        SuperPresence,
        SuperPresenceV3,
        SuperPresenceV4,
    }

    /**
     * Selects the delete endpoint in deleteItem.
     */
    public enum DeleteTarget {
        DeletePresence,
        DeletePresenceV3,
        DeletePresenceV4,
        DeleteFreeText,
        DeleteLocation
    }

    /**
     * A null contact fails the observer at once with the generic "unable to process" message.
     * Otherwise the my-room start runs on the background scheduler and is observed on main, where
     * the dialog is dismissed and a non-empty meeting URI is opened; any error reaches the
     * observer with that same generic message.
     */
    public void callRoom(Contact2 contactInfo, DefaultObserver observer) {
        if (contactInfo == null) {
            Logger2.debug("HttpManager", "Contact Info is null aborting callRoom");
            observer.onError(new Exception(context.getString(R.string.unable_to_process)));
            return;
        }

        UcaasManager.getInstance().startMyRoom(contactInfo.getId())
                .subscribeOn(((IrisApp) context).getAppController().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> {
                    Utils.dismissDialog();
                    if (!TextUtils.isEmpty(p.get())) {
                        Utils.openMeetUri(Uri.parse(p.get()));
                    }
                }, err -> observer.onError(new Exception(context.getString(R.string.unable_to_process))));
    }

}
