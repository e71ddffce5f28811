/*
 * Talks to the UCaaS backend on behalf of the app: it holds a bearer token in memory and as JSON
 * in a user preference, builds a Retrofit service against the BAM URL stored in preferences, and
 * offers subscriber lookups, enterprise directory searches, client config download, reseller
 * branding and room start. A typical flow is discoverBranding storing the BAM URL, fetchUcaasToken
 * trading an XSI token for a UCaaS token, then calls that send that token and, on a missing token
 * or a 401, fetch a fresh one and retry once. Subscriber results are written to the app's local
 * database, and getSubscriberDetails reads that database before going to the network. The service,
 * token and user id fields are shared mutable state across these flows. The static context must be
 * set through setContext before any method that reads strings or resources from it.
 */
package app.directory;

import app.contacts.ContactsManager;
import app.contacts.UserProfileManager;
import app.log.Logger2;
import app.net.json.ConfigConverterFactory;
import app.net.json.GsonExcludeStrategy;
import app.network.ClientServiceApi;
import app.network.UserAgentInterceptor;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import app.call.session.AuthTokenParams;
import app.xsi.url.UrlBuilder;
import rest.error.ApiException;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.PstnAccessNumber;
import org.belrito.iris.util.DirectoryXmlParser;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.simpleframework.xml.core.Persister;

public class UcaasManager{

    private static final String CLASS_NAME = "UCaaSManager";
    /**
     * Preference key for the full token response stored as JSON; storeAuthToken and saveTokens
     * write it, getUcaasToken reads it, clearToken removes it.
     */
    private static final String UCAAS_TOKEN = "UCAAS_TOKEN";
    /**
     * Static, so it is shared by every caller of the singleton; used for string resources,
     * resource booleans and the error broadcast action.
     */
    protected static Context context;
    private static UcaasManager instance;
    /**
     * Monitor used only by getInstance while creating the single instance.
     */
    private static final Object instanceLock = new Object();
    /**
     * Set by fetchApiVersion on the main thread when the version call succeeds; stays null until
     * then.
     */
    private BAMAPIVersion apiVersion;
    /**
     * Cached Authorization value in the form "Bearer " plus token; null means nothing is loaded
     * yet, and getUcaasToken then tries the stored preference.
     */
    private String bearerToken;
    /**
     * One logging interceptor shared by every HTTP client built here, so the level set in the
     * constructor applies to all of them.
     */
    private HttpLoggingInterceptor requestHeaders = new HttpLoggingInterceptor();
    /**
     * Retrofit API bound to the BAM URL; null until ensureService runs, and discoverBam sets it
     * back to null to force a rebuild against a new URL.
     */
    ClientServiceApi ucaasService;
    /**
     * Pool for enterprise searches, created lazily by createSearchExecutor and stopped by
     * stopSearchExecutor.
     */
    protected ExecutorService searchExecutor;

    /**
     * User id returned with the token; startMyRoomRequest sends it as the join auth token.
     */
    private String ucaasUserId;
    private static final String KEY_DYNAMIC_BRANDING = "KEY_DYNAMIC_BRANDING";
    private static final String PROFILE_DATA = "PROFILE_DATA";

    /**
     * Private so getInstance is the only way to get an instance; the logging level is fixed once
     * here for all clients.
     */
    private UcaasManager() {
        requestHeaders.setLevel(Utils.getLogLevel());
    }

    /**
     * @return singleton
     */
    public static UcaasManager getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, the
        // inner check stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new UcaasManager();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the search set in one blocking call, emits the matched entries and saves a ContactInfo
     * row per entry to the database. With allowRetry true, a missing token or a 401 hands off to
     * retrySubscriberDetails, which gets a fresh token and calls back here with allowRetry false,
     * so there is at most one refresh per request. The search set is changed in place: matched ids
     * are removed. For example, a USERID search for {a, b, c} answered with a and b leaves {c},
     * and c is then saved as a row holding only its user id.
     */
    private void fetchSubscriberDetails(ObservableEmitter<List<SubscriberDetailsResponse>> subscriber,
                                        Set<String> search, SubscriberDetailsRequest.SearchType searchType,
                                        boolean allowRetry) {
        try {

            ensureService();
            String ucaasAuthToken = getUcaasToken();
            Logger2.debug(CLASS_NAME, "getSubscriberDetails");
            // Without a token either fetch a new one or report an error
            if (ucaasAuthToken == null) {
                if (allowRetry) {
                    Logger2.debug(CLASS_NAME, "Ucaas token is null fetch new token");
                    retrySubscriberDetails(subscriber, search, searchType);
                } else {
                    subscriber.onError(new Throwable("Token is empty"));
                }
                return;
            }
            SubscriberDetailsRequest request = new SubscriberDetailsRequest(search, searchType, true);

            Call<List<SubscriberDetailsResponse>> call = ucaasService.getSubscriberDetails(request, ucaasAuthToken);
            // execute blocks the current thread, so this runs on whatever thread subscribed to the
            // Observable that calls it.
            Response<List<SubscriberDetailsResponse>> response = call.execute();
            if (response.isSuccessful()) {
                List<SubscriberDetailsResponse> list = response.body();
                if(list != null) {
                    List<SubscriberDetailsResponse> successfulSearches = new ArrayList<>();
                    List<ContactInfo> contactInfoList = new ArrayList<>();
                    for (SubscriberDetailsResponse res : list) {
                        // Only entries with a user id or an activation type are emitted and saved;
                        // other non-null entries are still removed from the search set below.
                        if(res != null && (!TextUtils.isEmpty(res.getBwuserid()) || !TextUtils.isEmpty(res.getActivationtype()))) {
                            successfulSearches.add(res);
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.setUserId(res.getBwuserid());
                            contactInfo.setImpId(res.getImpid());
                            contactInfo.setActivationType(res.getActivationtype());
                            contactInfo.setStatus(res.getStatus());
                            SubscriberDetailsResponse.GetRoomResponse roomResponse = res.getMyroom();
                            if(roomResponse != null) {
                                contactInfo.setRoomName(roomResponse.getName());
                                contactInfo.setConferenceId(roomResponse.getConferenceId());
                                contactInfo.setJoinUrl(roomResponse.getJoinUrl());
                                contactInfo.setOwnerJid(roomResponse.getOwnerJID());
                                contactInfo.setMucRoomJid(roomResponse.getMucroomJID());
                                List<SubscriberDetailsResponse.AccessNumber> pstnAccessNumbers = roomResponse.getPstnAccessNumbers();
                                if(pstnAccessNumbers != null) {
                                    List<PstnAccessNumber> pstnAccessNumbers1 = new ArrayList<>();
                                    for (SubscriberDetailsResponse.AccessNumber accessNumber: pstnAccessNumbers) {
                                        PstnAccessNumber accessNumber1 = new PstnAccessNumber();
                                        accessNumber1.setUserId(res.getBwuserid());
                                        accessNumber1.setLocale(accessNumber.getLocale());
                                        accessNumber1.setDescription(accessNumber.getDescription());
                                        accessNumber1.setNumber(accessNumber.getNumber());
                                        pstnAccessNumbers1.add(accessNumber1);
                                    }
                                    contactInfo.setPstnAccessNumbers(pstnAccessNumbers1);
                                }
                            }
                            SubscriberDetailsResponse.CIDetails ciDetails = res.getCiDetails();
                            if(ciDetails != null) {
                                contactInfo.setCiId(ciDetails.getId());
                                contactInfo.setCiEmail(ciDetails.getEmail());
                            }
                            contactInfoList.add(contactInfo);
                        }
                        if(res != null) {
                            // The key removed matches the search type: IMP searches are keyed by
                            // impid, all others by bwuserid.
                            search.remove(searchType == SubscriberDetailsRequest.SearchType.IMP ? res.getImpid() : res.getBwuserid());
                        }
                    }
                    // Only non-IMP searches record the unmatched ids, so misses by user id are
                    // also cached in the database.
                    if(searchType != SubscriberDetailsRequest.SearchType.IMP) {
                        for (Object id : search) {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.setUserId((String)id);
                            contactInfoList.add(contactInfo);
                        }
                    }

                    // Skips the database write when nothing was collected; the database may also
                    // be null, in which case nothing is stored.
                    if(contactInfoList.size() > 0) {
                        // Store subscriber local db
                        Context context = Utils.getContext();
                        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (databaseManager != null) {
                            databaseManager.saveSubscribers(contactInfoList);
                        }
                    }
                    // Emits the filtered list even when it is empty, then completes.
                    subscriber.onNext(successfulSearches);
                    subscriber.onComplete();
                    return;
                }
            }
            // A successful response with a null body also falls through to here and ends in the
            // final error, with the code appended directly, for example "Unable to fetch
            // subscriber details200".
            if (allowRetry && response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger2.debug(CLASS_NAME, "getSubscriberDetails. 401, retrying");
                retrySubscriberDetails(subscriber, search, searchType);
                return;
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                subscriber.onError(new Throwable("Not Found"));
                return;
            }
            Logger2.debug(CLASS_NAME, "getSubscriberDetails. response code: " + response.code());
            subscriber.onError(new Throwable("Unable to fetch subscriber details" + response.code()));
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
            // Any exception, including IO errors from execute, is passed to the subscriber as the
            // error.
            subscriber.onError(e);
        }
    }

    /**
     * Returns the cached bearer value, or loads it once from the stored JSON; if that JSON cannot
     * be parsed the stored token is removed and null is returned.
     */
    final String getUcaasToken() {
        if (bearerToken == null) {
            String ucaasTokenJson = PreferenceUtil.getUserString(UCAAS_TOKEN, null);
            if (ucaasTokenJson != null) {
                try {
                    AuthenticateSubscriberResponse ucaasToken = new Gson().fromJson(ucaasTokenJson, AuthenticateSubscriberResponse.class);
                    // The "Bearer " prefix lets callers put this value straight into the
                    // Authorization header.
                    bearerToken = "Bearer " + ucaasToken.getUcaas_auth_token();
                    ucaasUserId = ucaasToken.getUcaas_userid();
                } catch (JsonSyntaxException e) {
                    clearToken();
                    Logger2.errorWithCause(CLASS_NAME, "Error while get ucaas token", e);
                }
            }
        }
        return bearerToken;
    }

    /**
     * Fetches a fresh token and blocks the caller until onTokenNotified or onTokenError wakes it;
     * since getUcaasTokenObservable clears the old token first, getUcaasToken afterwards returns
     * either the new token or null.
     */
    final void waitForToken() {
        // Block the calling thread until the token request succeeds or fails
        synchronized (this) {
            // The subscription is made while holding this monitor and runs on the computation
            // scheduler; the callbacks also synchronize on this, so they can only call notify
            // after wait below has released the monitor, and the wakeup is not lost.
            getUcaasTokenObservable().subscribeOn(Schedulers.computation()).subscribe(new io.reactivex.functions.Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    onTokenNotified(s);
                }
            }, new io.reactivex.functions.Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onTokenError(throwable);
                }
            });
            try {
                // An interruption or other exception is logged and the method returns, possibly
                // before the token has arrived.
                this.wait();
            } catch (Exception e) {
                Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
            }
        }
    }

    private Observable<ConfigDetailsBean> fetchConfigObservable(final String ucaasAuthToken) {
        // Defers the download until subscription, so each subscriber starts its own request.
        return Observable.create(l -> downloadUcaasConfig(ucaasAuthToken, l));
    }

    /**
     * Adds parsed contacts to enterpriseList and returns that same list; it comes back unchanged
     * when enterprise search is not enabled, no token can be obtained, or any step fails. A
     * missing token is fetched by blocking in waitForToken. On a 401 with retry true it fetches a
     * new token and calls itself once with retry false.
     */
    private List<Contact2> searchEnterpriseDirectory(Map<String, String> queryMap, boolean retry, List<Contact2> enterpriseList) {

        try {
            if (!ContactsManager.getInstance().getSearchTypes().contains(DirectoryType.ENTERPRISE)) {
                return enterpriseList;
            }
            Logger2.debug(CLASS_NAME, "check and create UCaaSHttpService for enterprise search by queryMap");
            ensureService();
            String ucaasToken = getUcaasToken();
            //If token is null then request for it and wait for return.
            if (ucaasToken == null) {
                Logger2.debug(CLASS_NAME, "searchEnterpriseDirectorySearch. Token is null");
                waitForToken();
                ucaasToken = getUcaasToken();
            }
            // If token is still null then the search is not successful.
            if (ucaasToken == null) {
                return enterpriseList;
            }
            // Returns -1 when the preference is absent, which adds no BWKS_AUTHENTICATION header;
            // only types 1 and 2 send the stored password as that header.
            int uTokenType = PreferenceUtil.getIntPref("uTokenType", -1);
            Map<String, String> headers = new HashMap<>();
            if (uTokenType == 2 || uTokenType ==1) {
                String currentAccessDeviceApikey = PreferenceUtil.getPassword();
                headers.put("BWKS_AUTHENTICATION", currentAccessDeviceApikey);
            }

            headers.put("Authorization", ucaasToken);

            String xsiRef = UserProfileManager.getInstance().getUserId();
            Call<ResponseBody> enterpriseSearch = ucaasService.getEnterpriseDirectories(xsiRef, queryMap, headers);
            Response<ResponseBody> response = enterpriseSearch.execute();
            if (response.isSuccessful()) {
                try {
                    // The XML body is parsed into both lists at once: contacts go into
                    // enterpriseList, subscriber rows into subscriberList.
                    String string = response.body().string();
                    List<ContactInfo> subscriberList = new ArrayList<>();
                    DirectoryXmlParser.getInstance().parseDirTotalXmlResponse(new StringReader(string), enterpriseList, subscriberList);
                    Context context = Utils.getContext();
                    DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
                    // If subscribers were parsed then update database with subscriber info
                    if (subscriberList.size() > 0) {
                        databaseManager.saveSubscribers(subscriberList);
                    }
                } catch (Exception e) {
                    Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
                }
            } else {
                // if UN-AUTHORIZED then

                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && getUcaasToken() != null && retry) {
                    Logger2.debug(CLASS_NAME, "searchEnterpriseDirectorySearch. 401, retrying");
                    waitForToken();
                    if (getUcaasToken() == null) {
                        return enterpriseList;
                    }
                    // The return value is not needed because the recursive call appends into the
                    // same list object that is returned below.
                    searchEnterpriseDirectory(queryMap, false, enterpriseList);
                } else {
                    Logger2.debug(CLASS_NAME, "searchEnterpriseDirectorySearch " + response);
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
        }
        return enterpriseList;
    }

    /**
     * Returns true when the response has no error field. Otherwise it sends a local broadcast
     * whose action comes from a string resource and whose "error_message" extra holds the branded
     * text for the error code, or the error description when no branded text exists, and returns
     * false.
     */
    private boolean broadcastAuthError(AuthenticateSubscriberResponse response) {
        if (response.getError() != null) {
            String errorMsg = DynamicBranding.getBrandedText(context, response.getError());
            if(TextUtils.isEmpty(errorMsg)){
                errorMsg = response.getError_description();
            }
            Intent intent = new Intent();
            intent.setAction(context.getString(R.string.ucaas_error));
            intent.putExtra("error_message", errorMsg);
            LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Must run before any method that reads resources or strings from the static context.
     */
    public static void setContext(Context context){
        UcaasManager.context = context;
    }

    /**
     * Reports an ApiException to the listener at once when enterprise search is not enabled.
     * Otherwise the search runs as an EnterpriseSearchTask, either on the four-thread pool or
     * inline on the calling thread.
     */
    final void searchContacts(boolean useExecutor, String searchString, String sortColumn, int startIndex, ContactListener listener, boolean retry, ArrayList<Contact2> contactInfoList, boolean fetchAllRecords, boolean exactMatch) {
        if (!ContactsManager.getInstance().getSearchTypes().contains(DirectoryType.ENTERPRISE)) {
            listener.onSearchResult(new ApiException());
            return;
        }
        Runnable searchTask = new EnterpriseSearchTask(this, searchString, sortColumn, exactMatch, startIndex, listener, retry, useExecutor, contactInfoList, fetchAllRecords);

        if (useExecutor) {
            // Recreates the pool if stopSearchExecutor has shut it down, so execute is not handed
            // to a stopped executor.
            createSearchExecutor();
            searchExecutor.execute(searchTask);
        } else {
            //otherwise run in current thread
            searchTask.run();
        }
    }

    private Observable<Boolean> resellerBrandingForSpCode(String spCode, final DynamicBrandingResponse dynamicBrandingResponse) {
        // Defers applyResellerBranding until subscription so branding is written only when the
        // chain actually runs.
        return Observable.create(l -> applyResellerBranding(dynamicBrandingResponse, spCode, l));
    }

    private Observable<Boolean> userBrandingObservable(DynamicBrandingResponse dynamicBrandingResponse) {
        // Defers applyUserBranding until subscription, like the reseller variant.
        return Observable.create(l -> applyUserBranding(dynamicBrandingResponse, l));
    }

    /**
     * Turns the Flowable from authenticateSubscriber into an Observable so it fits the flatMap
     * chain in fetchUcaasToken.
     */
    private ObservableSource<AuthenticateSubscriberResponse> authenticateWithXsiToken(String xAuthToken)
            throws Exception {
        return Observable.fromPublisher(authenticateSubscriber(xAuthToken));
    }

    /**
     * On a response without an error, caches the bearer value and user id, stores the whole
     * response as JSON, and emits the bearer value. A null response, or one with an error (which
     * is also broadcast), becomes an "Authentication Error" failure.
     */
    private ObservableSource<String> storeAuthToken(AuthenticateSubscriberResponse response)
            throws Exception {
        if (response != null) {
            Logger2.debug(CLASS_NAME, "Successfully fetched UCaaS Token");
            if (broadcastAuthError(response)) {
                bearerToken = "Bearer " + response.getUcaas_auth_token();
                ucaasUserId = response.getUcaas_userid();
                PreferenceUtil.putUserString(UCAAS_TOKEN, new Gson().toJson(response, AuthenticateSubscriberResponse.class));
                return Observable.just(bearerToken);
            }
        }
        return Observable.error(new Exception("Authentication Error"));
    }

    /**
     * Emits the cached token only when a stored token exists; otherwise it fails, and the
     * onComplete after onError has no effect because a terminated emitter ignores later events.
     */
    private void fetchUcaasConfigToken(ObservableEmitter l) throws
            Exception {
        String json = PreferenceUtil.getUserString(UCAAS_TOKEN, null);
        if (json == null) {
            Logger2.debug(CLASS_NAME, "getUCaaSConfig, no UCaaS token found");
            l.onError(new Exception("getUCaaSConfig, no UCaaS token found"));
        } else {
            l.onNext(getUcaasToken());
        }
        l.onComplete();
    }

    /**
     * Uses only the first entry. The profile's impId and CI details are updated and saved under
     * PROFILE_DATA only when the app is in intrinsic UCaaS mode and the entry has a non-empty
     * impid; any failure is logged and ignored.
     */
    private void updateUserProfile(List<SubscriberDetailsResponse> response) {
        try {
            Logger2.debug(CLASS_NAME, "Update user profile details from subscriber details");
            SubscriberDetailsResponse res = response.get(0);
            UserProfileData profileData = UserProfileManager.getInstance().getUserProfile();
            if (res != null && profileData != null && Utils.isIntrinsicUcaas() && !TextUtils.isEmpty(res.getImpid())) {
                profileData.setImpId(res.getImpid());
                SubscriberDetailsResponse.CIDetails ciDetails = res.getCiDetails();
                if (ciDetails != null) {
                    profileData.setCiId(ciDetails.getId());
                    profileData.setCiEmail(ciDetails.getEmail());
                }
                PreferenceUtil.putUserString(PROFILE_DATA, new Gson().toJson(profileData));
            }
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, "Error while updating user profile data from subscriber details", e);
        }
    }

    /**
     * For the signed-in user only, replaces the chat value in the stored vCard with the room's MUC
     * JID when they differ, saves it and asks HttpManager to update the room vCard. A missing
     * vCard, a null chat value or a missing room leaves everything unchanged; errors are logged.
     */
    private void updateVCardChat(List<SubscriberDetailsResponse> resp) {

        try {
            SubscriberDetailsResponse response = resp.get(0);
            //Update chat for vcard
            String userId = response.getBwuserid();
            if (userId.equals(UserProfileManager.getInstance().getUserId())) {
                Context context = Utils.getContext();
                DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
                String impId = response.getImpid();
                VCardBean vCardBean = databaseManager.getVCard(impId);
                if (vCardBean == null) {
                    return;
                }
                String chat = vCardBean.getChat();
                SubscriberDetailsResponse.GetRoomResponse getRoomResponse = response.getMyroom();
                if (chat != null && getRoomResponse != null && !chat.equals(getRoomResponse.getMucroomJID())) {
                    vCardBean.setChat(response.getMyroom().getMucroomJID());
                    databaseManager.saveVCard(vCardBean);
                    HttpManager.getInstance().updateMyRoomVCard();
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
        }
    }

    /**
     * Runs a blocking GET to the discover endpoint and returns the BAM redirect URL. A JSON code
     * of 0 with a URL means success: the URL, given a trailing slash, is saved as BAM_URL and the
     * service is rebuilt against it. Code 404 maps to the invalid access code message; other codes
     * use the server message or a generic one. When no URL results, a RuntimeException carrying
     * the message is thrown, which the flatMap in discoverBranding delivers as an error.
     */
    private ObservableSource<String> discoverBam(String spCode, String endPoint) throws Exception {
        Logger2.debug(CLASS_NAME, "ThreadInfo::discoverBAM" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
        // Normalizes the path so it ends in "/discover": "base/api" and "base/api/" both become
        // "base/api/discover", while a path already ending in "/discover" is left as is.
        if (!endPoint.endsWith("/discover")) {
            if (!endPoint.endsWith("/")) {
                endPoint += "/";
            }
            endPoint += "discover";
        }
        HttpUrl.Builder builder = HttpUrl.parse(endPoint).newBuilder();
        if (!TextUtils.isEmpty(spCode)) {
            builder.addQueryParameter("spcode", spCode);
        }
        String endpoint = builder.build().toString();
        Request request = new Request.Builder().url(endpoint).build();
        String url = null;
        String errorMessage = null;
        okhttp3.Response response = null;
        try {
            response = Utils.createHttpClientBuilder(requestHeaders).build().newCall(request).execute();
            // An unsuccessful HTTP status sets neither url nor errorMessage, so the exception
            // thrown below then has a null message.
            if (response != null && response.isSuccessful()) {
                String responseStr = response.body().string();
                Logger2.debug(CLASS_NAME, "Response " + responseStr);

                DiscoverBAMResponse discoverBAMResponse = new Gson().fromJson(responseStr, DiscoverBAMResponse.class);
                if (discoverBAMResponse != null) {
                    final int httpStatus = discoverBAMResponse.getCode();
                    if (httpStatus == 0) {
                        String bamRedirectUrl = discoverBAMResponse.getBamRedirectURL();
                        if (!TextUtils.isEmpty(bamRedirectUrl)) {
                            if (!bamRedirectUrl.endsWith("/")) {
                                bamRedirectUrl += "/";
                            }
                            url = bamRedirectUrl;
                            PreferenceUtil.putStringPref("BAM_URL", bamRedirectUrl);
                            // Clearing the service makes ensureService build a new one, and
                            // getBamUrl now returns the URL just stored.
                            ucaasService = null;
                            //Connect with new bam url
                            Logger2.debug(CLASS_NAME, "create ucaas service :: BAM url " + bamRedirectUrl);

                            ensureService();
                        } else {
                            errorMessage = "BAMURl not found";
                        }
                    } else {
                        String message = null;
                        if (httpStatus == 404) {
                            message = context.getString(R.string.invalid_access_code);
                        } else {
                            message = discoverBAMResponse.getMessage() == null ?
                                    context.getString(R.string.unable_to_process) : discoverBAMResponse.getMessage();
                        }
                        errorMessage = message;
                    }
                } else {
                    Logger2.debug(CLASS_NAME, "Discover API returned error " + discoverBAMResponse);
                    errorMessage = "Discover API returned error ";
                }
            }
        } catch (Exception e1) {
            // Network or parse failures are only logged here; the empty url then produces the
            // exception below.
            Logger2.errorWithCause(CLASS_NAME, e1.getMessage(), e1);
        } finally {
            if (response != null) {
                // Closing in finally releases the connection whether or not the body was read.
                response.close();
            }
        }
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException(errorMessage);
        }
        return Observable.just(url);
    }

    /**
     * Takes the text after the first "?" (or the whole string), splits it on "&" and then "=", and
     * keeps pairs that have a value. For example, "path?a=1&b=&c=3" gives {a=1, c=3}, because "b="
     * splits into one part and is dropped. A value containing "=" keeps only the part before its
     * second "=", a repeated key keeps its last value, and values are not decoded.
     */
    final Map<String, String> parseQueryString(String uri) {
        Map<String, String> queryMap = new HashMap<>();
        int index = uri.indexOf("?");
        if (index != -1) {
            uri = uri.substring(index + 1);
        }
        String[] params = uri.split("&");
        for (int i = 0; i < params.length; i++) {
            String[] keyValue = params[i].split("=");
            if (keyValue.length > 1) {
                queryMap.put(keyValue[0], keyValue[1]);
            }
        }
        return queryMap;
    }

    /**
     * Second attempt after a token refresh; allowRetry false ensures no further refresh. The token
     * argument is not read, because fetchSubscriberDetails gets the token through getUcaasToken.
     */
    private void retrySubscriberDetails(final ObservableEmitter l, final Set search, final SubscriberDetailsRequest.SearchType searchType, String token) throws Exception {
        Logger2.debug(CLASS_NAME, "Retry subscriber details");
        fetchSubscriberDetails(l, search, searchType, false);
    }

    /**
     * Turns one batch of ids into a set and runs an IMP search for it.
     */
    private ObservableSource<List<SubscriberDetailsResponse>> subContactObservable(List subSearch) throws Exception {
        Logger2.debug(CLASS_NAME, "subContactIds size " + subSearch.size());
        return fetchSubscriberDetailsObservable(new HashSet(subSearch), SubscriberDetailsRequest.SearchType.IMP);
    }

    /**
     * Runs the vCard and profile updates from the first entry when there is one, then emits o
     * unchanged so the caller's value passes through the chain.
     */
    private ObservableSource finishSubscriberFetch(final Object o, List subscriberDetailsResponse) throws Exception {
        if(subscriberDetailsResponse != null && subscriberDetailsResponse.size() > 0) {
            updateVCardChat(subscriberDetailsResponse);
            updateUserProfile(subscriberDetailsResponse);
        }
        return Observable.just(o);
    }

    private ObservableSource<Boolean> resellerBrandingResult(String spCode, final DynamicBrandingResponse dynamicBrandingResponse) throws Exception {
        return resellerBrandingForSpCode(spCode, dynamicBrandingResponse);
    }

    private ObservableSource<Boolean> userBrandingResult(DynamicBrandingResponse dynamicBrandingResponse) throws Exception {
        return userBrandingObservable(dynamicBrandingResponse);
    }

    /**
     * First attempt of a subscriber search, allowing one token refresh.
     */
    private void retryFetchSubscriberDetails(final Set search, final SubscriberDetailsRequest.SearchType searchType, ObservableEmitter l) throws Exception {
        fetchSubscriberDetails(l, search, searchType, true);
    }

    /**
     * Looks in the local database first and rebuilds a response from the stored row, including
     * room fields and PSTN access numbers. With no row and allowFetch true, it runs a remote
     * USERID search for this id; with no row and allowFetch false it fails with the
     * unable-to-start-call message. A row holding only a user id, as saved for unmatched ids, also
     * counts as a hit if the database returns it, and then the room fields are null.
     */
    public Observable<List<SubscriberDetailsResponse>> getSubscriberDetails(String bwksId, boolean allowFetch) {

        SubscriberDetailsResponse subscriberDetailsResponse = null;
        ContactInfo subscriberInfo;
        DatabaseManager databaseManager = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
        if (databaseManager != null && (subscriberInfo = databaseManager.getSubscriberByUserId(bwksId)) != null) {
            subscriberDetailsResponse = new SubscriberDetailsResponse();
            subscriberDetailsResponse.setBwuserid(bwksId);
            subscriberDetailsResponse.setImpid(subscriberInfo.getImpId());
            SubscriberDetailsResponse.GetRoomResponse getRoom = new SubscriberDetailsResponse.GetRoomResponse();
            getRoom.setJoinUrl(subscriberInfo.getJoinUrl());
            getRoom.setConferenceId(subscriberInfo.getConferenceId());
            getRoom.setName(subscriberInfo.getRoomName());
            getRoom.setOwnerJID(subscriberInfo.getOwnerJid());
            getRoom.setMucroomJID(subscriberInfo.getMucRoomJid());
            subscriberDetailsResponse.setMyroom(getRoom);
            List<PstnAccessNumber> pstnAccessNumbers = subscriberInfo.getPstnAccessNumbers();
            if(pstnAccessNumbers != null) {
                List<SubscriberDetailsResponse.AccessNumber> accessNumbers = new ArrayList<>();
                for (PstnAccessNumber accessNumber1: pstnAccessNumbers) {
                    SubscriberDetailsResponse.AccessNumber accessNumber = new SubscriberDetailsResponse.AccessNumber();
                    accessNumber.setDescription(accessNumber1.getDescription());
                    accessNumber.setNumber(accessNumber1.getNumber());
                    accessNumber.setLocale(accessNumber1.getLocale());
                    accessNumbers.add(accessNumber);
                }
                getRoom.setPstnAccessNumbers(accessNumbers);
            }
        }
        if (subscriberDetailsResponse == null && allowFetch) {
            Logger2.debug(CLASS_NAME, "getSubscriberDetailsObservable, not found in DB");
            Set<String> userIdList = new ArraySet<>();
            userIdList.add(bwksId);
            return fetchSubscriberDetailsObservable(userIdList, SubscriberDetailsRequest.SearchType.USERID);
        } else if (subscriberDetailsResponse == null) {
            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
        }
        // Wraps the single cached entry in a one-element list to match the remote search's result
        // type.
        return Observable.just(Arrays.asList(subscriberDetailsResponse));
    }

    /**
     * Chains the XSI user authentication, the UCaaS subscriber authentication with that XSI token,
     * and storeAuthToken, which caches and persists the result.
     */
    private Observable<String> fetchUcaasToken() {
        Logger2.debug(CLASS_NAME, "Fetching UCaaS Token");

        return UserProfileManager.getInstance().authenticateUser()
                .flatMap(xAuthToken -> authenticateWithXsiToken(xAuthToken))
                .flatMap(response -> storeAuthToken(response));
    }

    public Observable<String> getUcaasTokenObservable() {
        // Clears first, so getUcaasToken returns null until the new token has been stored.
        clearToken();
        return fetchUcaasToken();
    }

    /**
     * Downloads the client config asynchronously for "tablet" or "mobile", depending on a resource
     * flag. On success the raw body and a download time are stored, then the body is read as XML
     * with non-strict Simple parsing and emitted. Building the service here also replaces the
     * shared ucaasService field, because createUcaasService assigns it.
     */
    private void downloadUcaasConfig(final String ucaasAuthToken, ObservableEmitter l) throws Exception {
        createUcaasService(getBamUrl(), true).getClientConfig(context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "mobile", ucaasAuthToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (!response.isSuccessful()) {
                        Logger2.debug(CLASS_NAME, "Auth error Fetching UCaaS Config");
                        l.onError(new Exception(response.message()));
                    } else {
                        String body = response.body().string();
                        if (body != null) {
                            PreferenceUtil.putUserString("RAW_UCAAS_CONFIG_DATA", body);
                            PreferenceUtil.putUserLong("config_downloaded_timestamp", System.currentTimeMillis());
                            ConfigDetailsBean configDetailsBean = new Persister().read(ConfigDetailsBean.class, new StringReader(body), false);
                            l.onNext(configDetailsBean);
                            l.onComplete();
                        } else {
                            Logger2.debug(CLASS_NAME, "UCaaS Config download failed " + response.message());
                            // The error text is a format string that receives the app name.
                            l.onError(new Exception(String.format(context.getResources().getString(R.string.config_file_error), context.getResources().getString(com.karumi.dexter.R.string.app_name))));
                        }
                    }
                } catch (Exception e) {
                    Logger2.errorWithCause(CLASS_NAME, "Error while parsing UCaaS config xml", e);
                    l.onError(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                l.onError(throwable);
            }
        });
    }


    private ObservableSource<ConfigDetailsBean> ucaasConfigFromToken(String s) throws Exception {
        // Starts the config download with the given bearer value.
        return fetchConfigObservable(s);
    }


    private Observable<String> fetchUcaasConfigObservable() {
        // Wraps fetchUcaasConfigToken so the stored token is checked on each subscription.
        return Observable.create(l -> fetchUcaasConfigToken(l));
    }

    /**
     * Fetches the signed-in user's own subscriber details and then passes the config through
     * unchanged.
     */
    private ObservableSource<ConfigDetailsBean> fetchContactsForConfig(ConfigDetailsBean configDetailsBean) throws Exception {
        Set<String> args = new ArraySet<>();
        args.add(UserProfileManager.getInstance().getUserId());
        return fetchContactsObservable(args, configDetailsBean);
    }

    private <T> Observable<T> fetchContactsObservable(Set<String> userIdList, T arg) {
        // The generic argument rides along the subscriber search and is emitted afterwards by
        // finishSubscriberFetch.
        return fetchSubscriberDetailsObservable(userIdList, SubscriberDetailsRequest.SearchType.USERID).flatMap(subscriberDetailsResponse -> finishSubscriberFetch(arg, subscriberDetailsResponse));
    }

    /**
     * Chain: stored token, config download, then the user's own subscriber details on the io
     * scheduler (that search blocks). On the first error retryWhen fetches a fresh token and
     * subscribes again from the start; a second error ends the chain.
     */
    public Observable<ConfigDetailsBean> getUcaasConfig() {
        return fetchUcaasConfigObservable()
                .flatMap(tokenString -> ucaasConfigFromToken(tokenString))
                .observeOn(Schedulers.io())
                .flatMap(details -> fetchContactsForConfig(details))
                .retryWhen(error -> recoverConfigError(error));
    }

    /**
     * The counter lives in each retryWhen subscription. First error: count 0, a new token is
     * fetched and its emission triggers a resubscribe. Second error: count 1, the error is passed
     * on. If the token fetch itself fails, that error ends the chain.
     */
    private ObservableSource recoverConfigError(Observable flowable) throws Exception {
        AtomicInteger retryCount = new AtomicInteger();
        return flowable.flatMap((Function<Throwable, ObservableSource>) throwable -> retryCount.getAndIncrement() == 0 ? fallbackToToken(throwable) : Observable.error(throwable));
    }

    private ObservableSource fallbackToToken(Throwable throwable) throws Exception {
        return getUcaasTokenObservable();
    }

    /**
     * Applies the branding whenever a response exists, even when the version check fails, which is
     * only logged; emits true after applying and false for a null response.
     */
    private void applyResellerBranding(final DynamicBrandingResponse dynamicBrandingResponse, final String spCode, ObservableEmitter l) throws Exception {
        if (dynamicBrandingResponse != null) {
            Logger2.debug(CLASS_NAME, "Dynamic Branding Response is: " + dynamicBrandingResponse);
            if (!dynamicBrandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion))) {
                Logger2.debug(CLASS_NAME, "Dynamic Branding, brandingVersion & branded version not matched so not applying branding changes");
            }
            applyBranding(dynamicBrandingResponse, spCode);
            l.onNext(true);
        } else {
            l.onNext(false);
            Logger2.debug(CLASS_NAME, "Dynamic Branding Response is null");
        }
        l.onComplete();
    }

    /**
     * Gets a fresh token on the io scheduler and then repeats the search with retries disabled; a
     * token failure is reported as "Unable to fetch ucaas token".
     */
    private void retrySubscriberDetails(final ObservableEmitter l, final Set search, final SubscriberDetailsRequest.SearchType searchType) {
        getUcaasTokenObservable().subscribeOn(Schedulers.io()).subscribe(token -> retrySubscriberDetails(l, search, searchType, token), error -> l.onError(new Throwable("Unable to fetch ucaas token")));
    }


    /**
     * Applies the branding only when the version matches and the response's text differs, ignoring
     * case, from the branding already held by DynamicBranding. The stored SP code is reused so the
     * code does not change. Emits whether branding was applied, and false for a null response.
     */
    private void applyUserBranding(DynamicBrandingResponse dynamicBrandingResponse, ObservableEmitter l) throws Exception {
        boolean userBrandUpdated = false;
        if (dynamicBrandingResponse != null) {
            String currentSpCode = PreferenceUtil.getStringPref("SP_CODE", null);
            Logger2.debug(CLASS_NAME, "Dynamic Branding Response is: " + dynamicBrandingResponse);
            if (dynamicBrandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion))) {
                // Check existing branding data with new configuration
                DynamicBrandingResponse brandingResponse = DynamicBranding.getBrandingResponse();
                if (brandingResponse == null || !dynamicBrandingResponse.toString().equalsIgnoreCase(brandingResponse.toString())) {
                    Logger2.debug(CLASS_NAME, "apply branding changes");
                    applyBranding(dynamicBrandingResponse, currentSpCode);
                    userBrandUpdated = true;
                }
            }
            l.onNext(userBrandUpdated);
        } else {
            l.onNext(false);
            Logger2.debug(CLASS_NAME, "Dynamic Branding Response is null");
        }
        l.onComplete();
    }

    /**
     * Starts the room for the first entry, or fails with the unable-to-start-call message when the
     * list is null or empty.
     */
    private ObservableSource<StartMyRoomResponse> startMyRoomFromDetails(List subscriberDetailsResponse) throws Exception {
        if(subscriberDetailsResponse !=null && subscriberDetailsResponse.size()>0){
            return startMyRoomRequest((SubscriberDetailsResponse)subscriberDetailsResponse.get(0));
        }else return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
    }

    /**
     * Deferred mapping into Contact2 objects; entries whose message equals "Not Found", ignoring
     * case, are dropped, and CI fields are copied only when CI details exist.
     */
    public Observable<List<Contact2>> mapContactInfo(List<SubscriberDetailsResponse> response) {
        return Observable.create(new ObservableOnSubscribe<List<Contact2>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Contact2>> subscriber) throws Exception {
                List<Contact2> contacts = new ArrayList<>();
                for (SubscriberDetailsResponse res : response) {
                    if(!"Not Found".equalsIgnoreCase(res.getMessage())) {
                        Contact2 contact2 = new Contact2();
                        contact2.setImpId(res.getImpid());
                        contact2.setId(res.getBwuserid());
                        contact2.setFirstName(res.getFirstname());
                        contact2.setLastName(res.getLastname());
                        contact2.setEmailAddress(res.getEmailAddress());
                        contact2.setExtension(res.getExtension());
                        contact2.setNumber(res.getPrimaryphonenumber());
                        if(res.getCiDetails() != null) {
                            contact2.setCiDetailEmail(res.getCiDetails().getEmail());
                            contact2.setCiDetailId(res.getCiDetails().getId());
                        }
                        contacts.add(contact2);
                    }
                }
                subscriber.onNext(contacts);
                subscriber.onComplete();
            }
        });
    }

    /**
     * Builds a Retrofit API for the given base URL and also stores it in ucaasService. The client
     * carries the shared logging interceptor, a user agent interceptor, ConnectHttpInterceptor and
     * a 60-second read timeout. Retrofit tries converter factories in the order added, so
     * ConfigConverterFactory is consulted before the plain Gson converter.
     */
    public ClientServiceApi createUcaasService(String ucaasUrl, boolean useLogging) {

        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new GsonExcludeStrategy());
        Gson gson = builder.create();
        OkHttpClient.Builder clientBuilder = Utils.createHttpClientBuilder(requestHeaders);
        clientBuilder.interceptors().add(new UserAgentInterceptor(Utils.getUserAgent()));
        clientBuilder.interceptors().add(new ConnectHttpInterceptor());
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder retrofitBuilder =
                new Retrofit.Builder()
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        ucaasService = retrofitBuilder
                .baseUrl(ucaasUrl)
                .client(client)
                .addConverterFactory(ConfigConverterFactory.create(gson))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ClientServiceApi.class);
        return ucaasService;
    }


    /**
     * Builds the service only if none exists yet.
     */
    public void ensureService() {
        ensureServiceRecreated(false);
    }


    /**
     * Rebuilds against the current BAM URL when asked to, or when no service exists yet.
     */
    public void ensureServiceRecreated(boolean recreate) {
        if (ucaasService == null || recreate) {
            ucaasService = createUcaasService(getBamUrl(), false);
        }
    }


    /**
     * Builds the authentication request with the stored SP code when one is set, plus the
     * signed-in user id and the XSI token, and returns the service call.
     */
    public Flowable<AuthenticateSubscriberResponse> authenticateSubscriber(String token) {
        Logger2.debug(CLASS_NAME, "get authenticate subscriber observable");
        ensureService();
        String spCode = PreferenceUtil.getStringPref("SP_CODE", null);
        AuthenticateSubscriberRequest request;
        if (!TextUtils.isEmpty(spCode)) {
            request = new AuthenticateSubscriberRequest(spCode);
        } else {
            request = new AuthenticateSubscriberRequest();
        }

        request.setBwuserid(UserProfileManager.getInstance().getUserId());
        request.setBwauthtoken(token);

        return ucaasService.authenticateSubscriber(request);
    }


    /**
     * Sends the branding version only when user branding is requested; the response then goes
     * through applyResellerBranding for the given SP code.
     */
    public Observable<Boolean> getResellerDetailsForSpCode(String spCode, boolean isApplyUserBranding) {
        Logger2.debug(CLASS_NAME, "Calling getResellerDetailsForSPCode");
        ensureService();

        String brandingVersion = isApplyUserBranding ? context.getString(R.string.resellerConfigBrandingVersion) : null;

        return ucaasService.getResellerConfig(spCode, brandingVersion).flatMap(response -> resellerBrandingResult(spCode, response));

    }

    /**
     * Removes both the stored and cached token; ucaasUserId is left as it is.
     */
    public void clearToken() {
        PreferenceUtil.removeUserValue(UCAAS_TOKEN);
        bearerToken = null;
    }


    public Observable<String> discoverBranding(String spCode, String url) {
        // Deferred so the blocking discover call runs on subscription.
        return Observable.just(url).flatMap(s -> discoverBam(spCode, s));
    }

    /**
     * Splits the ids into batches of 50 and runs one IMP search per batch, then maps each result
     * to contacts. For example, 120 ids give batches of 50, 50 and 20, so three requests and three
     * emitted lists, not one combined list.
     */
    public Observable<List<Contact2>> fetchSubscriberDetailsForContacts(List<String> subContactIds) {
        Logger2.debug(CLASS_NAME, "fetchSubscriberDetails size" + subContactIds.size());
        return Observable.fromIterable(subContactIds)
                .map(StringIdentityMapper.INSTANCE)
                .buffer(50)
                .flatMap(subIds -> subContactObservable(subIds))
                .flatMap(response -> mapContactInfo(response));
    }

    /**
     * Same reseller request as above but always with the branding version and applied as user
     * branding; any error becomes an emitted false.
     */
    public Observable<Boolean> getResellerDetailsForUser(String spCode) {
        Logger2.debug(CLASS_NAME, "Calling getResellerDetailsForUser");
        ensureService();
        return ucaasService.getResellerConfig(spCode, context.getString(R.string.resellerConfigBrandingVersion))
                .flatMap(response -> userBrandingResult(response))
                .onErrorResumeNext((Function<Throwable, ObservableSource<Boolean>>) throwable -> Observable.just(false));
    }

    public Observable<List<SubscriberDetailsResponse>> fetchSubscriberDetailsObservable(Set<String> search, SubscriberDetailsRequest.SearchType searchType) {
        // Deferred so the blocking search runs on the subscribing thread, with one token refresh
        // allowed.
        return Observable.create(l -> retryFetchSubscriberDetails(search, searchType, l));
    }

    public void searchEnterpriseContacts(boolean useExecutor, int startIndex, String searchString, String sortColumn, ContactListener listener, boolean fetchAllRecords, boolean exactMatch) {
        // Starts with retry allowed and an empty result list.
        searchContacts(useExecutor, searchString, sortColumn, startIndex, listener, true, new ArrayList<>(), fetchAllRecords, exactMatch);
    }

    /**
     * Searches impId and emailAddress with the encoded keyword, combined in OR mode; returns null
     * only when building or running the search throws.
     */
    public List<Contact2> searchEnterpriseByName(String keyword) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("impId", Utils.urlEncode(keyword) + "/i");
            params.put("emailAddress", Utils.urlEncode(keyword) + "/i");
            params.put("searchCriteriaModeOr", "true");
            return searchEnterpriseDirectory(params, true, new ArrayList<>());
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
        }
        return null;
    }


    public List<Contact2> searchEnterpriseByNumber(String number) {
        try {
            // Builds the directory search-by-number URL and reuses only its query parameters as
            // the search map.
            return searchEnterpriseDirectory(parseQueryString(new UrlBuilder(context, "", "", "").buildDirectorySearchByNumberUrl(number, DirectoryType.ENTERPRISE, true).toString()), true, new ArrayList<>());
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Searches by encoded user id; returns null only on an exception.
     */
    public List<Contact2> searchEnterpriseByUserId(String userId){
        try {
            Map<String, String> params = new HashMap<>();
            params.put("userId", Utils.urlEncode(userId)+ "/i");
            return searchEnterpriseDirectory(params, true, new ArrayList<>());
        } catch (Exception e) {
            Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Stores tokens obtained elsewhere in the same JSON form that storeAuthToken writes, so
     * getUcaasToken can reload them later; the refresh token is kept in storage only.
     */
    public void saveTokens(AuthTokenParams tokenParams) {
        bearerToken = "Bearer " + tokenParams.getUcaasAuthToken();
        ucaasUserId = tokenParams.getUcaasUserId();
        AuthenticateSubscriberResponse response = new AuthenticateSubscriberResponse();
        response.setUcaas_auth_token(tokenParams.getUcaasAuthToken());
        response.setUcaas_refresh_token(tokenParams.getUcaasRefreshToken());
        response.setUcaas_userid(tokenParams.getUcaasUserId());
        PreferenceUtil.putUserString(UCAAS_TOKEN, new Gson().toJson(response, AuthenticateSubscriberResponse.class));
    }

    /**
     * Runs the start-room call synchronously. The entry needs an impid and a MUC room JID, and the
     * signed-in user's own contact must be available. The join user id prefers the impid from the
     * local database row. A 401, or a 400 when no UCaaS user id is held, becomes a response with
     * status 401, which startMyRoom turns into an error. IO errors and every other failure end in
     * the unable-to-start-call error.
     */
    public Observable<StartMyRoomResponse> startMyRoomRequest(SubscriberDetailsResponse subscriberDetailsResponse) {

        if (subscriberDetailsResponse != null && subscriberDetailsResponse.getImpid() != null && subscriberDetailsResponse.getMyroom().getMucroomJID() != null) {
            StartMyRoomRequest startMyRoomRequest;
            Contact2 contactInfo = ContactsManager.getInstance().getOwnContactInfo();
            if (contactInfo != null) {
                // Compares ids ignoring case to tell whether the room being started belongs to the
                // signed-in user.
                boolean isThisUser = contactInfo.getId().equalsIgnoreCase(subscriberDetailsResponse.getBwuserid());
                DatabaseManager databaseManager = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
                ContactInfo subscriberInfo = databaseManager.getSubscriberByUserId(contactInfo.getId());
                String joinUserId = subscriberInfo ==null ? contactInfo.getImpId() : subscriberInfo.getImpId();
                String joinAuthToken = ucaasUserId;
                StartMyRoomRequest.Profile profile = new StartMyRoomRequest.Profile(Utils.getContactDisplayNameSimple(contactInfo), joinAuthToken, joinUserId, isThisUser, Utils.getLanguage2());
                startMyRoomRequest = new StartMyRoomRequest(subscriberDetailsResponse.getMyroom().getConferenceId(), profile);
                Call<StartMyRoomResponse> myRoomRequest = ucaasService.startMyRoom(startMyRoomRequest, getUcaasToken());
                try {
                    Response<StartMyRoomResponse> response = myRoomRequest.execute();
                    StartMyRoomResponse startMyRoomResponse;
                    if (response.isSuccessful()) {
                        startMyRoomResponse = response.body();
                        startMyRoomResponse.setStatusCode(response.code());
                    } else if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || (response.code() == HttpURLConnection.HTTP_BAD_REQUEST && TextUtils.isEmpty(joinAuthToken))) {
                        startMyRoomResponse = new StartMyRoomResponse();
                        startMyRoomResponse.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                    } else {
                        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                    }
                    return Observable.just(startMyRoomResponse);
                } catch (IOException e) {
                    Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
                }
            } else {
                Logger2.debug(CLASS_NAME, "startMyRoom: Contact Info is null");
            }
        } else {
            Logger2.debug(CLASS_NAME, "startMyRoom: Subscriber details missing impid or muc " + subscriberDetailsResponse);
        }
        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
    }


    /**
     * Resolves subscriber details (database first, then network), starts the room for the first
     * entry, and emits the LMS URL; a 401 status is mapped to the unable-to-start-call error.
     */
    public Observable<Utils.Optional<String>> startMyRoom(String bwksUserId) {
        Logger2.debug(CLASS_NAME, "Calling startMyRoom");
        return getSubscriberDetails(bwksUserId, true)
                .flatMap(response -> startMyRoomFromDetails(response))
                .flatMap(startMyRoomResponse -> {
                    if (startMyRoomResponse != null) {
                        if (startMyRoomResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                        }
                        String lmsUrl = startMyRoomResponse.getLmsUrl();
                        return Observable.just(Utils.Optional.of(lmsUrl));
                    } else {
                        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                    }
                });
    }


    /**
     * shutdownNow interrupts running searches and drops queued ones; the next createSearchExecutor
     * call builds a new pool because isShutdown is then true.
     */
    public void stopSearchExecutor() {
        if (searchExecutor != null) {
            Logger2.debug(CLASS_NAME, "Stop search executor");
            searchExecutor.shutdownNow();
        }
    }

    /**
     * Clears cached logos, stores the branding text and the self-activation flag, and saves the SP
     * code. The stored username is removed only when a previous SP code exists and differs,
     * ignoring case, from the new one. The XSI endpoint and actions path are saved only when
     * non-empty, so existing values are otherwise kept.
     */
    public void applyBranding(DynamicBrandingResponse dynamicBrandingResponse, final String spCode) {
        DynamicBranding.clearCachedLogos(Utils.getContext());
        PreferenceUtil.putStringPref(KEY_DYNAMIC_BRANDING, dynamicBrandingResponse.toString());
        PreferenceUtil.putBooleanPref("SELF_ACTIVATION", true);
        String savedSpCode = PreferenceUtil.getStringPref("SP_CODE", null);
        // remove username if the SP code changed
        if (!TextUtils.isEmpty(savedSpCode) && !savedSpCode.equalsIgnoreCase(spCode)) {
            PreferenceUtil.removeIrisPref("uName");
        }
        PreferenceUtil.putStringPref("SP_CODE", spCode);
        Utils.applyDynamicBranding(dynamicBrandingResponse);
        if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiEndpointUrl())) {
            PreferenceUtil.putStringPref("uServerAdd", dynamicBrandingResponse.getXsiEndpointUrl());
        }
        if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiActionsPath())) {
            PreferenceUtil.putStringPref("uAction", dynamicBrandingResponse.getXsiActionsPath());
        }
    }

    /**
     * Null until a discover call has stored a URL.
     */
    private String getBamUrl()
    {
        return PreferenceUtil.getStringPref("BAM_URL", null);
    }

    /**
     * Wakes the thread blocked in waitForToken; the token value is not used here, and the waiter
     * reads it through getUcaasToken.
     */
    private void onTokenNotified(String token) throws Exception {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
                Logger2.errorWithCause(CLASS_NAME, e.getMessage(), e);
            }
        }
    }

    /**
     * Also wakes the waiter on failure, so waitForToken does not block forever; the waiter then
     * sees a null token.
     */
    private void onTokenError(Throwable e) throws Exception {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e1) {
                Logger2.errorWithCause(CLASS_NAME, e1.getMessage(), e1);
            }
        }
    }

    /**
     * Does nothing without a BAM URL. Otherwise the version is fetched on the io scheduler and
     * stored on the main thread; failures are only logged and leave apiVersion unchanged.
     */
    public void fetchApiVersion() {
        Logger2.debug(CLASS_NAME,"call for UCaaS Api Version");
        if(TextUtils.isEmpty(getBamUrl()))
            return;
        ensureService();
        DisposableObserver<BAMAPIVersion> disposable =
                new DisposableObserver<BAMAPIVersion>() {
                    @Override
                    public void onNext(BAMAPIVersion value) {
                        apiVersion = value;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger2.errorWithCause(CLASS_NAME, "Failed to get UCaaS API Version", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger2.debug(CLASS_NAME, "onCompleted UCaaS API Version Call");
                    }
                };

        ucaasService.getApiVersion().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(disposable);
    }

    /**
     * This API creates a reusable ExecutorService for search purposes.
     * Only create executor if either current executor is null or shutdown.
     */
    protected void createSearchExecutor() {
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            Logger2.debug(CLASS_NAME, "Create search executor");
            searchExecutor = Executors.newFixedThreadPool(4);
        }
    }

    static String access$3900(String test) throws Exception {
        return test;
    }
}
