/*
 * Keeps one shared manager that holds the hub configuration, gets a hub login token and posts at
 * most one heartbeat per calendar day with that token. requestHeartbeat checks the network, the
 * configuration, the daily gate and the enabled flags. If there is no usable token, it runs
 * authenticateUser, which chains the user-profile login to fetchHubToken; HubTokenFetcher then
 * runs on the shared executor, and deliverToken stores the result before postHeartbeat runs. The
 * token and its absolute expiry are kept both in user preferences and in the hubToken and
 * loginToken fields, which the fetcher reads too. setConfigDetails or loadConfig must run first,
 * because a null hubConfigDetail stops both heartbeat and authentication.
 */
package app.contacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.collection.LruCache;

import app.analytics.AnalyticsTracker;
import app.directory.DirectoryApi;
import app.directory.HttpManager;
import app.log.Logger2;
import app.network.DigestAuthenticator;
import app.network.UserAgentInterceptor;
import app.xsi.service.ServerCredentials;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.ucaas.beta.R;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.iris.datamodel.HubLoginRequest;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.ThemeConfig;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HubManager {
    /**
     * Created lazily by getInstance; reset drops it, so the next getInstance call builds a manager
     * with no configuration, token, executor or WebView cache.
     */
    private static HubManager instance;
    /**
     * Set before the heartbeat call is enqueued and cleared in its callbacks, so a second
     * postHeartbeat while one is pending returns early.
     */
    private boolean heartbeatInProgress;
    /**
     * Created by ensureExecutor as a two-thread pool; it is package-visible because TokenCallback
     * also submits response handling onto it.
     */
    ExecutorService executor;
    /**
     * Only the first non-null configuration passed to setConfigDetails is kept here; later calls
     * leave it unchanged.
     */
    private ConfigDetailsBean configDetail;
    /**
     * Assigned only from a configuration whose hub section is enabled and has a non-empty login
     * URL; while null, heartbeat and authentication are skipped.
     */
    private ConfigDetailsBean.HubConfigDetail hubConfigDetail;
    /**
     * Preference key for the epoch millis of the last heartbeat that got a 2xx response.
     */
    protected static final String HEARTBEAT_DATE = "KEY_LAST_HUB_HEARTBEAT_REQUEST";
    /**
     * Preference key for the absolute expiry time in epoch millis that storeLoginToken computes
     * from the token's max age in seconds.
     */
    protected static final String HUB_TOKEN_EXPIRYDATE = "HUB_TOKEN_MAX_AGE";
    /**
     * User preference read with a default of true, so the hub counts as enabled until the
     * preference is set to false.
     */
    protected static final String HUB_ENABLED = "HUB_ENABLED";
    /**
     * Package-visible so HubTokenFetcher can read the persisted token under the same key.
     */
    static final String HUB_TOKEN = "HUB_TOKEN";
    /**
     * Replaced on every createHubService call, so it always targets the endpoint passed most
     * recently (the heartbeat URL or the login URL).
     */
    protected DirectoryApi hubService;
    /**
     * Last token passed to storeLoginToken; getHubToken falls back to it when nothing is
     * persisted.
     */
    private HubLoginToken loginToken;
    /**
     * In-memory copy of the token, filled lazily from preferences; HubTokenFetcher reads and
     * writes it directly.
     */
    String hubToken;

    /**
     * Created on first use with a capacity of one, so storing a WebView under a new key evicts the
     * previous one.
     */
    private LruCache<String, WebView> webViewCache;

    private HubManager() {

    }

    /**
     * @return The singleton instance for this class
     */
    public static HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    /**
     * After this, callers must pass the configuration again, because the next instance starts with
     * null configuration fields.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Each gate returns quietly with only a log line, so a caller gets no signal about why no
     * heartbeat was sent.
     */
    public void requestHeartbeat() {

        if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
            Logger2.debug("HubManager", "Hub::log Network unavailable");
            return;
        }


        // This stays null until setConfigDetails receives an enabled hub configuration with a
        // login URL.
        if (hubConfigDetail == null) {
            Logger2.debug("HubManager", "Hub::log Either hub is not configured or loading hub service");
            return;
        }

        // shouldRequestHeartbeat limits posts to once per calendar day; isHubEnabled also requires
        // the user preference and a heartbeat URL.
        if (!shouldRequestHeartbeat() || !isHubEnabled()) {
            Logger2.debug("HubManager", "Hub::log can't request postHubHeartbeat");
            return;
        }

        // This observer only reacts to a delivered token by posting the heartbeat; authentication
        // errors are logged and nothing is retried.
        final DefaultObserver<HubLoginToken> subscriber = new DefaultObserver<HubLoginToken>() {
            @Override
            public void onError(Throwable throwable) {
                Logger2.debug("HubManager", "Hub::log error in getting hub login token");
                Logger2.errorWithCause("HubManager", throwable.getMessage(), throwable);
            }

            @Override
            public void onNext(HubLoginToken hubLoginToken) {
                Logger2.debug("HubManager", "Hub::log hub login token successfully received");
                postHeartbeat();
            }

            @Override
            public void onComplete() {

            }
        };


        // isTokenExpired is false when no expiry is stored, so a token saved without an expiry
        // counts as valid and goes straight to postHeartbeat.
        if (TextUtils.isEmpty(getHubToken(false)) || getInstance().isTokenExpired()) {

            Logger2.debug("HubManager", "Hub::log Getting the new hub token if existing " +
                    "token is expired");
            authenticateUser(subscriber);

        } else {
            postHeartbeat();
        }

    }

    /**
     * Sends the current token to the heartbeat URL and records the time only when the response is
     * 2xx.
     */
    private void postHeartbeat() {
        if (heartbeatInProgress) {
            Logger2.debug("HubManager", "Hub::log " + "Heartbeat request inProgress");
            return;
        }

        final String token = getHubToken(false);
        if (TextUtils.isEmpty(token)) {
            Logger2.debug("HubManager", "Hub::log " + "token is empty");
            return;
        }

        Logger2.debug("HubManager", "Hub::log " + "request postHubHeartbeat");
        // Rebuilding the service for the heartbeat URL replaces the instance that the token fetch
        // may have built for the login URL.
        String endpoint = HubManager.getInstance().getHubConfigDetail().getHeartbeatUrl();

        createHubService(UserProfileManager.getInstance().getLoginCredentials(), endpoint);

        if (hubService == null) {
            return;
        }

        ensureExecutor();

        // The flag is set on the calling thread before the task is submitted, so a call made while
        // the task is still queued also sees it.
        heartbeatInProgress = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                        // Response handling is moved back onto the executor instead of running on
                        // the thread Retrofit uses to deliver callbacks.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                heartbeatInProgress = false;
                                // Only a 2xx response updates HEARTBEAT_DATE, so after a failed
                                // attempt shouldRequestHeartbeat allows another try on the next
                                // request.
                                if (response.code() >= 200 && response.code() < 300) {
                                    ResponseBody directory = response.body();
                                    PreferenceUtil.putUserLong(HEARTBEAT_DATE, System.currentTimeMillis());
                                    Logger2.debug("HubManager", "Hub::log " +
                                            "postHubHeartbeat response : " + String.valueOf(directory));
                                } else {
                                    Logger2.debug("HubManager", "Hub::log " + "postHubHeartbeat response error : " + response.code());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        heartbeatInProgress = false;
                        // Log error here since request failed
                        Logger2.errorWithCause("HubManager", "Hub::log " +
                                "postHubHeartbeat request failed ", throwable);
                    }
                };
                HubLoginRequest hubLoginRequest = new HubLoginRequest();
                hubLoginRequest.setHubLoginToken(token);
                // The token goes in the request body as a HubLoginRequest; enqueue returns at once
                // and the callback above runs later.
                hubService.postDirectoryQuery(hubLoginRequest).enqueue(callback);

            }
        });

    }

    /**
     * The emitter is the one created in authenticateUser, and TokenResponseTask later completes or
     * fails it from an executor thread.
     */
    private void fetchHubToken(final Emitter<? super HubLoginToken> subscriber, final String endpoint, final String xspToken) {

        Logger2.debug("HubManager", "Hub::log " + "Getting Hub Token from hub server : " + endpoint);

        createHubService(UserProfileManager.getInstance().getLoginCredentials(), endpoint);

        if (hubService == null) {
            return;
        }

        ensureExecutor();

        executor.execute(new HubTokenFetcher(this, endpoint, subscriber, xspToken));

    }

    /**
     * Stores the given cookie for the domain in the WebView cookie store.
     */
    final void syncCookie(String domainHost, String cookieStr) {
        // CookieSyncManager.getInstance requires createInstance to have been called first, which
        // is why it is created here before the sync.
        CookieSyncManager.createInstance(Utils.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // cookieStr is the raw Set-Cookie header value taken from the token response and stored
        // for the host of the hub URL.
        cookieManager.setCookie(domainHost, cookieStr);
        CookieSyncManager.getInstance().sync();
    }

    /*Checks if Heartbeat request should be sent*/
    private boolean shouldRequestHeartbeat() {

        // It returns true when no heartbeat has been recorded or more than 86,400,000 ms (24
        // hours) have passed; otherwise it compares day-of-month. Example: a heartbeat at 23:50
        // and a check at 00:10 the next day are 20 minutes apart, but the days differ, so it
        // returns true; 09:00 and 18:00 on the same day give false.
        long lastpostHubHeartbeatDate = PreferenceUtil.getUserLong(HEARTBEAT_DATE, 0);
        Calendar currentDate = Calendar.getInstance();
        if (lastpostHubHeartbeatDate == 0 || currentDate.getTimeInMillis() - lastpostHubHeartbeatDate > (24 * 60 * 60 * 1000)) {
            return true;
        }
        Calendar lastHeartbeatRequestDate = Calendar.getInstance();
        lastHeartbeatRequestDate.setTimeInMillis(lastpostHubHeartbeatDate);
        if (currentDate.get(Calendar.DAY_OF_MONTH) != lastHeartbeatRequestDate.get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            Logger2.debug("HubManager", "Hub::log " + "Heartbeat already requested today");
            return false;
        }
    }

    /**
     * Font sizes are converted from pixel dimensions to scaled units by dividing by scaledDensity,
     * for example 32 px at a scaledDensity of 2.0 gives 16; colours go in as hex strings.
     */
    final ThemeConfig buildTheme() {
        Context context = Utils.getContext();
        ThemeConfig themeConfig = new ThemeConfig();
        ThemeConfig.FontSize fontSize = new ThemeConfig.FontSize();
        fontSize.setButtonStyle(context.getResources().getDimension(R.dimen.RestrictiveButtonStyle) /
                context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setLabelStyle(context.getResources().getDimension(R.dimen.RestrictiveLabelStyle) /
                context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setSmallLabelStyle(context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) /
                context.getResources().getDisplayMetrics().scaledDensity);
        themeConfig.setFontSize(fontSize);

        // Only one attribute is requested, so index 0 of the TypedArray is fontFamily; the array
        // must be recycled, which happens after the colours are set.
        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme, new int[]{
                android.R.attr.fontFamily
        });
        themeConfig.setFontStyle(a.getString(0));

        ThemeConfig.ColorScheme color = new ThemeConfig.ColorScheme();
        color.setPrimaryButton(Utils.getHexColorString(R.color.PrimaryButton));
        color.setContentBackground(Utils.getHexColorString(R.color.ContentBackground));
        color.setControlBackground(Utils.getHexColorString(R.color.ControlBackground));
        color.setPrimaryBackground(Utils.getHexColorString(R.color.PrimaryBackground));
        color.setPrimaryText(Utils.getHexColorString(R.color.PrimaryText));
        color.setPrimaryContentText(Utils.getHexColorString(R.color.PrimaryContentText));
        color.setSecondaryContentText(Utils.getHexColorString(R.color.SecondaryContentText));
        color.setTertiaryContentText(Utils.getHexColorString(R.color.TertiaryContentText));
        color.setDimmedText(Utils.getHexColorString(R.color.DimmedText));
        color.setSeparators(Utils.getHexColorString(R.color.Separators));
        color.setSymbolicGreen(Utils.getHexColorString(R.color.SymbolicGreen));
        color.setSymbolicRed(Utils.getHexColorString(R.color.SymbolicRed));
        themeConfig.setColor(color);

        a.recycle();
        return themeConfig;
    }

    /**
     * All conditions must hold: both configuration fields are set, the hub section is enabled, the
     * user preference (default true) allows it and a heartbeat URL exists.
     */
    public boolean isHubEnabled() {
        boolean enableHub = PreferenceUtil.getUserBoolean(HubManager.HUB_ENABLED, true);
        return configDetail != null && hubConfigDetail != null && hubConfigDetail.isEnabled() && enableHub && !TextUtils.isEmpty(hubConfigDetail.getHeartbeatUrl());
    }

    /**
     * The token is stored before onNext, so postHeartbeat, called from the requestHeartbeat
     * observer, reads the new token through getHubToken.
     */
    private void deliverToken(final DefaultObserver<? super HubLoginToken> subscriber, HubLoginToken token) throws Exception {
        storeLoginToken(token);
        if (subscriber != null) {
            subscriber.onNext(token);
            subscriber.onComplete();
        }
    }

    /**
     * It uses the same enabled-and-login-URL test as setConfigDetails, so a heartbeat is attempted
     * only when hubConfigDetail was just set from this configuration or an earlier one.
     */
    public void loadConfig(ConfigDetailsBean configDetail) {
        Logger2.debug("HubManager", "Hub::log " + "Loading configDetail and Hub Configuration");
        setConfigDetails(configDetail);
        if (configDetail != null &&
                configDetail.getHubConfigDetail().isEnabled() &&
                !TextUtils.isEmpty(configDetail.getHubConfigDetail().getLoginUrl())) {
            requestHeartbeat();
        }
    }

    /**
     * When hubConfigDetail is null, the call only logs, and the subscriber never receives onNext
     * or onError.
     */
    public void authenticateUser(final DefaultObserver<? super HubLoginToken> subscriber) {

        if (hubConfigDetail != null) {
            Observable<HubLoginToken> observable;
            // The user-profile login emits an XSP token string, and flatMap turns each one into an
            // Observable that fetches the hub token with it.
            observable = UserProfileManager.getInstance().authenticateUser().flatMap(new Function<String, Observable<HubLoginToken>>() {
                private void fetchToken(final String token, ObservableEmitter<HubLoginToken> emitter) throws Exception {
                    fetchHubToken(emitter, configDetail.getHubConfigDetail().getLoginUrl(), token);
                }

                @Override
                public Observable<HubLoginToken> apply(final String token) {

                    if (!TextUtils.isEmpty(token)) {
                        Logger2.debug("HubManager", "Hub::log " +
                                "authenticateHubUser token received");
                        // Observable.create hands its emitter to fetchHubToken, and the result
                        // arrives later from TokenResponseTask or TokenCallback.
                        return Observable.create(emitter -> fetchToken(token, emitter));
                    } // End of if
                    return null;
                }
            });
            // Work is subscribed on the io scheduler, and results are observed on the main thread,
            // so deliverToken and the caller's observer run on the main thread.
            observable = observable.subscribeOn(Schedulers.io());
            observable = observable.observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(new Consumer<HubLoginToken>() {
                        @Override
                        public void accept(final HubLoginToken token) throws Exception {
                            deliverToken(subscriber, token);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            throwable.printStackTrace();
                            String errorMsg;
                            // A non-2xx token response arrives here as an UnknownHostException
                            // from TokenResponseTask, so it shows the not-reachable message; any
                            // other error shows the authentication-failed message.
                            if (throwable instanceof UnknownHostException) {
                                errorMsg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.UC_One_Hub));
                            } else {
                                errorMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.UC_One_Hub));
                            }
                            if (subscriber != null) {
                                subscriber.onError(new Exception(errorMsg));
                            }
                            Logger2.debug("HubManager", "Hub::log " + "Error getting Hub Token : " + errorMsg);
                        }
                    });
        } else {
            Logger2.debug("HubManager", "Not Authenticating User with XSP since hubConfigDetail null");
        }

    }

    /**
     * Unlike configDetail, hubConfigDetail is replaced on every call whose configuration is
     * enabled and has a login URL.
     */
    public void setConfigDetails(ConfigDetailsBean configDetail) {
        Logger2.debug("HubManager", "set config details");
        if (this.configDetail == null) {
            this.configDetail = configDetail;
        }

        if (configDetail != null &&
                configDetail.getHubConfigDetail().isEnabled() &&
                !TextUtils.isEmpty(configDetail.getHubConfigDetail().getLoginUrl())) {
            this.hubConfigDetail = configDetail.getHubConfigDetail();
        }
    }

    /**
     * A max age of -1 clears the persisted token and its expiry, but loginToken keeps the token,
     * so getHubToken still returns it from memory. Otherwise a max age of 3600 gives an expiry of
     * now + 3,600,000 ms; an empty token is persisted without an expiry.
     */
    public void storeLoginToken(HubLoginToken hubLoginToken) {
        loginToken = hubLoginToken;
        String token = loginToken.getHubLoginToken();
        long expiryDate = loginToken.getMaxAge();

        if (expiryDate != -1) {
            Logger2.debug("HubManager", "Hub::log " + "Updating the hubtoken");
            hubToken = token;
            PreferenceUtil.putUserString(HUB_TOKEN, token);
        } else {
            Logger2.debug("HubManager", "Hub::log " + "Removed the stored hubtoken");
            hubToken = null;
            PreferenceUtil.removeUserPref(HUB_TOKEN);
        }

        if (!TextUtils.isEmpty(token) && expiryDate != -1) {
            Logger2.debug("HubManager", "Hub::log " + "Updating the token expiry time");
            long convertedMaxAge = System.currentTimeMillis() + (expiryDate * 1000);
            PreferenceUtil.putUserLong(HUB_TOKEN_EXPIRYDATE, convertedMaxAge);
        } else {
            Logger2.debug("HubManager", "Hub::log " + "Removed the token expiry element");
            PreferenceUtil.removeUserPref(HUB_TOKEN_EXPIRYDATE);
        }

    }

    /**
     * A null WebView with a non-empty key removes that entry; an empty or null key is ignored.
     */
    public void cacheWebView(WebView webView, String key) {
        Logger2.debug("HubManager", "Hub::log " + "Storing the webview in the cache");
        if (webViewCache == null) {
            webViewCache = new LruCache<>(1);
        }

        if (webView == null && !TextUtils.isEmpty(key)) {
            webViewCache.remove(key);
        } else if (!TextUtils.isEmpty(key)) {
            webViewCache.put(key, webView);
        }

    }

    /**
     * The same pool runs heartbeat tasks, token fetches and the handling of both kinds of
     * response.
     */
    protected void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    public void createHubService(final ServerCredentials serverCredentials, final String endpoint) {
        // Make sure url ends with "/" for Retrofit to work.
        String url = endpoint;
        if (!TextUtils.isEmpty(endpoint) && !endpoint.endsWith("/")) {
            url = endpoint + "/";
        }
        // The client reuses the settings of the shared HttpManager client and adds digest
        // authentication with the current login credentials and a user-agent header.
        DigestAuthenticator authenticator = new DigestAuthenticator(serverCredentials.getUsername(), serverCredentials.getPassword());

        OkHttpClient.Builder builder = Utils.createHttpClientBuilder(HttpManager.getInstance().getHttpClient());
        builder.authenticator(authenticator);
        builder.interceptors().add(new UserAgentInterceptor(Utils.getUserAgent()));
        final OkHttpClient client = builder.build();

        hubService = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .build()
                .create(DirectoryApi.class);
    }

    public ConfigDetailsBean.HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    /**
     * It returns a query fragment that starts with "&", for example
     * "&app_name=…&mode=2&lang=en_US&nohubmetrics=yes" when tracking is off. hubConfigDetail must
     * be non-null whenever tracking is enabled.
     */
    public String buildHubUrlParams(int mode) {
        boolean trackingEnabled = AnalyticsTracker.getInstance().isTrackingEnabled();
        String result;
        StringBuilder buff = new StringBuilder();

        // Add parameter "app_name = <your app name>".
        buff.append("&app_name=" + Utils.urlEncode(Utils.getContext().getString(com.karumi.dexter.R.string.app_name)));
        // Add parameter "mode = mode".
        buff.append("&mode=" + mode);
        // The locale string, such as "en_US", is appended without URL encoding.
        buff.append("&lang=" + Locale.getDefault().toString());
        // With metrics on, each id that is null is sent as an empty value instead of being left
        // out.
        if (trackingEnabled && hubConfigDetail.isMetricsEnabled()) {
            String tmp = hubConfigDetail.getServiceProviderId();
            buff.append("&serviceproviderid=" + (tmp != null ? Utils.urlEncode(tmp) : ""));
            tmp = hubConfigDetail.getResellerId();
            buff.append("&resellerid=" + (tmp != null ? Utils.urlEncode(tmp) : ""));
            tmp = hubConfigDetail.getCompanyId();
            buff.append("&companyid=" + (tmp != null ? Utils.urlEncode(tmp) : ""));
        } else {
            buff.append("&nohubmetrics=yes");
        }
        result = buff.toString();

        return result;
    } // End of buildHubUrlParams


    /**
     * The token is taken from the field first, then from preferences, and last from loginToken,
     * which is used only when no expiry is stored. Expiry is not checked here; callers use
     * isTokenExpired for that.
     */
    public String getHubToken(boolean isEncoded) {
        long hubExpiryDate = PreferenceUtil.getUserLong(HUB_TOKEN_EXPIRYDATE, 0);

        if (TextUtils.isEmpty(hubToken)) {
            hubToken = PreferenceUtil.getUserString(HUB_TOKEN, null);
        }

        // Fall back to the in-memory token when none was persisted
        if (hubExpiryDate == 0 && hubToken == null && loginToken != null) {
            Logger2.debug("HubManager", "Hub::log " + "Getting the temporarily stored token.");
            hubToken = loginToken.getHubLoginToken();
        }

        if (hubToken != null) {
            Logger2.debug("HubManager",
                    "Hub::log " + "HubToken Before Encoding");
            if (isEncoded) {
                // When isEncoded is true, the token is URL-component-encoded for use inside a
                // query string; otherwise the raw value is returned.
                String encodedToken = Utils.urlEncodeComponent(hubToken);
                Logger2.debug("HubManager", "Hub::log " + "HubToken After Encoded ");
                return encodedToken;
            }
            return hubToken;
        }
        return null;
    }


    /**
     * It returns null when the cache was never created, when the key is null or when nothing is
     * stored under the key.
     */
    public WebView getCachedWebView(String key) {
        WebView restoredWebview = null;
        if (webViewCache == null || key == null) {
            Logger2.debug("HubManager", "Webview NOT Found in cache");
        } else {
            Logger2.debug("HubManager", "Webview Found in cache");
            restoredWebview = webViewCache.get(key);
        }
        return restoredWebview;
    }

    /**
     * Only the configuration flag is checked here, not the user preference or any URL, unlike
     * isHubEnabled and isHubAvailable.
     */
    public boolean isUcOneHubEnabled() {
        boolean isFeatureEnabled = configDetail != null && configDetail.getHubConfigDetail().isEnabled();
        Logger2.debug("HubManager", "isConfigUCOneHubEnabled returning " + isFeatureEnabled);
        return isFeatureEnabled;
    }

    public boolean isHubSettingsEnabled() {
        boolean isBackendSupported = false;
        // Any exception thrown while reading the configuration is logged and makes the method
        // return false.
        try {
            if (isUcOneHubEnabled() &&
                    !TextUtils.isEmpty(configDetail.getHubConfigDetail().getSettingsUrl())) {
                isBackendSupported = true;
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HubManager", e.getMessage(), e);
        }
        Logger2.debug("HubManager", "isHubSettingsEnabled returning " + isBackendSupported);
        return isBackendSupported;
    }

    /** Checks whether the stored hub token has expired.
     * @return true if token is expired
     */
    public boolean isTokenExpired() {
        long expiredTimeStamp = PreferenceUtil.getUserLong(HUB_TOKEN_EXPIRYDATE, 0);
        long currentTimeInMillis = System.currentTimeMillis();
        // A stored value of 0 means no expiry is known and gives false. Example: an expiry 1,000
        // ms in the past gives true.
        boolean isTokenExpired = expiredTimeStamp > 0 && (expiredTimeStamp < currentTimeInMillis);
        if (isTokenExpired) {
            Logger2.debug("HubManager", "isTokenExpired - true");
        } else {
            Logger2.debug("HubManager", "isTokenExpired - false");
        }
        return isTokenExpired;
    }

    /** Hub is available if it is configured with a contextual gadget Url and the hub setting is enabled
     *
     * @return true if Hub is available
     */
    public boolean isHubAvailable() {
        boolean isHubAvailable = false;
        ConfigDetailsBean.HubConfigDetail hubDetail = getInstance().getHubConfigDetail();
        // A hub counts as available only with a contextual gadget URL; the user preference then
        // decides, with a default of true.
        if (hubDetail != null && !TextUtils.isEmpty(hubDetail.getContextualGadgetUrl())) {
            isHubAvailable = PreferenceUtil.getUserBoolean(HUB_ENABLED, true);
        }
        return isHubAvailable;
    }
}
