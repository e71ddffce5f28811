package app.xsi.service;

import app.log.Logger2;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.HttpStatusException;
import rest.error.RedirectException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;
import app.xsi.parse.ResponseParser;
import app.client.xsi.service.request.RequestBodyBuilder;
import app.auth.token.JwtToken;
import app.auth.token.ServerConfig;
import app.xsi.url.AuthChallenge;
import app.xsi.url.BroadWorksVersion;
import app.xsi.url.RestClient;
import app.xsi.url.UrlBuilder;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallTrackingData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.MobilityLocation;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UserServicesData;
import com.belrito.android.xsilibrary.core.VoiceMessageData;
import com.belrito.android.xsilibrary.core.XsiVersion;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XsiClient {
    private static final String LOG_TAG = "d";
    /**
     * Accepts only digits, spaces, hyphens, parentheses, dots and plus signs, anchored at both
     * ends; "+1 (555) 010-2000" matches, "bob" does not. Because of the star an empty string would
     * also match, which is why isPhoneNumber rejects empty input first.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern
            .compile("^[0-9-(). \\+]*$");
    private Context context;
    /**
     * Supplies the version string sent with each request; its answers change once server features
     * are loaded through setXsiVersion or fetchXsiVersion.
     */
    private BroadWorksVersion requestContext;
    private String serverUrl;
    private String enterpriseDomain;
    private String userId;
    /**
     * Holds the token type taken from the credentials; hasPort records whether it differs from -1
     * and is passed as a flag on every authenticated request.
     */
    private int port;
    private boolean hasPort;
    private String password;
    private RestClient httpClient;
    private ResponseParser responseParser;
    private RequestBodyBuilder requestBodyBuilder;
    private UrlBuilder urlBuilder;
    /**
     * Passed to httpClient as its listener, so disconnection events from the transport reach this
     * class and set the expired flag before reaching the caller's listener.
     */
    private XsiListenerProxy listenerWrapper;
    /**
     * Runs SearchTask instances after their delay; it is replaced in searchContacts when
     * scheduling on it fails.
     */
    private Timer searchTimer = new Timer();
    /**
     * Whole-directory contact list loaded once by a cached search; it stays null until a load
     * succeeds, and no code in this class sets it back to null afterwards.
     */
    private ArrayList<Contact2> cachedContacts;
    private ReentrantLock cacheLock = new ReentrantLock();
    /**
     * Per-bridge-id lookup results filled by getContactByBridgeId; it is read and written without
     * locking.
     */
    private HashMap<String, Contact2> contactByBridgeId = new HashMap<>();
    /**
     * The most recently scheduled search, kept so the next searchContacts call can cancel it.
     */
    private SearchTask searchTask;

    /**
     * Copies the credentials into fields and normalises the domain before building the UrlBuilder,
     * so every URL it later builds shares the same base.
     */
    public XsiClient(Context context, ServerCredentials serverCredentials,
                     SessionListener listener, String userAgent) {
        this.context = context;
        requestContext = new BroadWorksVersion();
        listenerWrapper = new XsiListenerProxy(listener);
        this.httpClient = new RestClient(userAgent,
                serverCredentials.isAllowAllHttpsCertificates(),
                listenerWrapper);
        this.userId = serverCredentials.getUsername();
        this.password = serverCredentials.getPassword();
        this.port = serverCredentials.getTokenType();
        hasPort = this.port != -1;
        String tServerUrl = serverCredentials.getDomain();
        if (tServerUrl != null) {
            if (!tServerUrl.contains("://")) {
                tServerUrl = "https://" + tServerUrl;
            }
            if (tServerUrl.endsWith("/")) {
                tServerUrl = tServerUrl.substring(0, tServerUrl.length() - 1);
            }
        }
        this.serverUrl = tServerUrl;
        this.enterpriseDomain = serverCredentials.getXsiActionsPath();
        responseParser = new ResponseParser();
        requestBodyBuilder = new RequestBodyBuilder();
        urlBuilder = new UrlBuilder(context, userId, serverUrl,
                enterpriseDomain);
    }

    /**
     * Probes the server's versions resource without credentials and returns the authentication
     * challenge it answers with, so the caller can learn how to log in before any XsiClient
     * exists.
     */
    public static AuthChallenge fetchServerVersions(Context context,
                                                    String user_agent, String tServerUrl) throws ApiException {
        if (tServerUrl != null) {
            if (!tServerUrl.contains("://")) {
                tServerUrl = "https://" + tServerUrl;
            }
            if (tServerUrl.endsWith("/")) {
                tServerUrl = tServerUrl.substring(0, tServerUrl.length() - 1);
            }
        }
        // The path between the host and "v2.0/versions" comes from a string resource, so the
        // context is needed only for that lookup.
        String url = tServerUrl
                + context.getString(ResourceIds.XSI_ACTIONS_PATH)
                + "v2.0/versions";
        // A fresh client with no listener and strict certificate checking; it is released straight
        // after the single probe.
        final RestClient client = new RestClient(user_agent, false, null);
        AuthChallenge list = client.probeAuthChallenge(url);
        client.releaseAll();
        return list;
    }

    /**
     * Exchanges an email and password for a bearer token from the auth service and returns an
     * empty JwtToken when the response is missing or does not parse. The failure is logged, not
     * thrown, so callers must check the token they get back.
     */
    public static JwtToken obtainLongLivedToken(String ua,
                                                String tServerUrl, final String email, final String pwd)
            throws ApiException {
        if (tServerUrl != null) {
            if (!tServerUrl.contains("://")) {
                tServerUrl = "https://" + tServerUrl;
            }
            if (tServerUrl.endsWith("/")) {
                tServerUrl = tServerUrl.substring(0, tServerUrl.length() - 1);
            }
        }
        final String baseUrl = tServerUrl;
        JwtToken longLivedToken = new JwtToken();
        String url = baseUrl + "/authService/token";
        final RestClient client = new RestClient(ua, false, null);
        // The token request runs synchronously; the j_logout request below runs on its own thread
        // with the same credentials while this thread reads the response.
        Reader reader = client.fetchDocument(url, email, pwd);
        // Errors from the logout call are ignored, and releaseAll runs on that thread once it
        // finishes, whatever the outcome.
        Thread jLogoutThread = new Thread("JLogoutThread") {
            @Override
            public void run() {
                try {
                    client.getDocument(baseUrl + "/j_logout", email,
                            pwd, false, "1.0");
                } catch (ApiException e) {
                    // ignored
                }
                client.releaseAll();
            }
        };
        jLogoutThread.start();
        if (reader != null) {
            try {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[100];
                int count;
                // Reads the whole body in 100-char chunks until read returns 0 or -1; for a
                // 250-char body that is reads of 100, 100 and 50 and then -1.
                do {
                    count = reader.read(buf, 0, buf.length);
                    if (count > 0) {
                        sb.append(buf, 0, count);
                    }
                } while (count > 0);
                // Expects a body shaped like {"token":{"bearer":"..."}}; a missing key throws a
                // JSONException, which the catch below logs.
                JSONObject json = new JSONObject(sb.toString());
                json = json.getJSONObject("token");
                longLivedToken = new JwtToken(json.getString("bearer"));
            } catch (Exception e) {
                Logger2.errorWithCause(LOG_TAG,
                        "error while obtaining LongLiveToken", e);
            }
        }
        return longLivedToken;
    }

    /**
     * Lists the rooms of one conference bridge. findRoomInBridge relies on it and calls it after
     * its own readiness check.
     */
    private ArrayList<Conference> fetchRoomsForBridge(
            ConferenceBridge bridgeData) throws ApiException {
        ensureReady();
        String url = urlBuilder.getBridgeUrl(bridgeData);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseMeetMeConferences(document, bridgeData);
    }

    /**
     * Fetches the SSO identity providers for a region anonymously and maps each one to a
     * ServerConfig with a name and a url.
     */
    public static ArrayList<ServerConfig> getSsoProviders(String ua,
                                                          String tServerUrl, String regionId) throws ApiException {
        if (tServerUrl != null) {
            if (!tServerUrl.contains("://")) {
                tServerUrl = "https://" + tServerUrl;
            }
            if (tServerUrl.endsWith("/")) {
                tServerUrl = tServerUrl.substring(0, tServerUrl.length() - 1);
            }
        }
        ArrayList<ServerConfig> serverConfigs = new ArrayList<ServerConfig>();
        String url = tServerUrl + "/authService/providers/" + regionId;
        final RestClient client = new RestClient(ua, false, null);
        // No credentials are sent; the region id is appended as the last path segment.
        Reader reader = client.fetchDocumentAnonymous(url);
        client.releaseAll();
        if (reader != null) {
            try {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[100];
                int count;
                do {
                    count = reader.read(buf, 0, buf.length);
                    if (count > 0) {
                        sb.append(buf, 0, count);
                    }
                } while (count > 0);
                // Expects {"providers":[{"name":...,"url":...}, ...]}. If entry 3 of 5 lacks
                // "url", the exception stops the loop, so the first two configs are still
                // returned.
                JSONObject jObject = new JSONObject(sb.toString());
                JSONArray gdata = jObject.getJSONArray("providers");
                Logger2.debug("providers", "" + gdata.toString());

                for (int i = 0; i < gdata.length(); i++) {
                    JSONObject object = gdata.getJSONObject(i);
                    ServerConfig serverConfig = new ServerConfig();
                    serverConfig.setName(object.getString("name"));
                    serverConfig.setUrl(object.getString("url"));
                    serverConfigs.add(serverConfig);
                }
            } catch (Exception e) {
                Logger2.errorWithCause(LOG_TAG, "error while obtaining SsoIdpList", e);
            }
        }

        return serverConfigs;
    }

    /**
     * Once the proxy has seen onDisconnected, every checked request throws UnauthorizedException;
     * nothing in this class clears the flag, so a new XsiClient is needed.
     */
    private void checkSessionValid() throws UnauthorizedException {
        if (listenerWrapper.expired) {
            throw new UnauthorizedException();
        }
    }

    /**
     * Guard run at the start of almost every server call. The session check comes first, so an
     * expired session reports Unauthorized even when credentials are also missing; otherwise an
     * empty user id, password or server URL gives a ServerException.
     */
    private void ensureReady() throws ApiException {
        checkSessionValid();
        if (!hasCredentials()) {
            throw new ServerException();
        }
    }

    /**
     * Used by calls whose only result is success or failure: a null reader becomes a
     * ClientException, and any other reader is handed to the parser, which may throw an error
     * found in the body.
     */
    private void checkResponse(Reader reader) throws ApiException {
        if (reader == null) {
            throw new ClientException();
        } else {
            responseParser.checkResponse(reader);
        }
    }

    /**
     * Creates a reservationless conference on the given bridge. It does no readiness check of its
     * own and relies on getConferenceRoom having called ensureReady.
     */
    private Conference fetchBridgeRoom(String roomName,
                                       ConferenceBridge bridgeData) throws ApiException {
        String url = urlBuilder.getBridgeConferenceUrl(bridgeData);
        // One timestamp in local time, with no zone, is used both in the request body and when the
        // parser builds the returned Conference, so the two always agree.
        String dateTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(new Date());
        String body = requestBodyBuilder.buildRoomBody(roomName, dateTimeStamp);
        Reader reader = this.httpClient.postXml(url, userId, password, hasPort,
                body, requestContext.getBaseVersion());
        Conference roomReservationMeMeBridgeData = responseParser
                .parseReservationlessConference(roomName, bridgeData, reader,
                        dateTimeStamp);
        return roomReservationMeMeBridgeData;
    }

    private boolean hasCredentials() {
        return !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(serverUrl);
    }

    /**
     * Mobile callback is allowed only when mobility is active and set to ring "Both" or "Mobile",
     * compared without regard to case. It always asks with the above-R20 version and body format.
     */
    private boolean isMobileCallbackAllowed() throws ApiException {
        MobilityData mobilityData = fetchMobilityData(true);
        return (mobilityData.isActive() && ("Both".equalsIgnoreCase(mobilityData
                .getPhonesToRing()) || "Mobile"
                .equalsIgnoreCase(mobilityData.getPhonesToRing())));
    }

    /**
     * Classifies search text: a non-empty string made only of dial characters counts as a number,
     * so "555-0100" is a number search and "ann" is a name search.
     */
    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return PHONE_NUMBER_PATTERN.matcher(number).matches();
    }

    public static boolean isReachableUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        return RestClient.isValidUrl(url);
    }

    public String getActionsPath() {
        return enterpriseDomain;
    }

    /**
     * Creates a new Anywhere location with a POST to the locations collection; the true flag tells
     * the body builder it is a create rather than an update.
     */
    public void addAnywhereLocation(BroadWorksAnywhereLocation locData)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getLocationBaseUrl();
        String body = requestBodyBuilder.buildLocationBody(locData, true);
        Reader reader = this.httpClient.postXml(url, this.userId, this.password, hasPort,
                body, requestContext.getBaseVersion());
        checkResponse(reader);
    }

    public CallIdList getCallIdList() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallsUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        CallIdList retrieveAllCalls = responseParser
                .parseRetrieveAllCalls(document);
        return retrieveAllCalls;
    }

    /**
     * Updates an existing Anywhere location addressed by its number, using the same body builder
     * as addAnywhereLocation with the create flag false.
     */
    public void putAnywhereLocation(String serviceId,
                                        BroadWorksAnywhereLocation locData) throws ApiException {
        ensureReady();
        String url = urlBuilder.getLocationUrlByNumber(serviceId);
        String body = requestBodyBuilder.buildLocationBody(locData, false);
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, body,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    public void updateAnywhereData(BroadWorksAnywhereData bwAnywhereData)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksAnywhereUrl();
        String body = requestBodyBuilder.buildAnywhereBody(bwAnywhereData);
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, body,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    /**
     * Looks up directory entries for one user id in the enterprise directory. An empty id returns
     * null rather than an empty list, before any readiness check.
     */
    public ArrayList<Contact2> fetchContactsByUserId(String userId)
            throws ApiException {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        ensureReady();
        // The local urlBuilder shadows the field and the userId parameter shadows the field; the
        // request still authenticates with this.userId.
        StringBuilder urlBuilder = this.urlBuilder.getUserIdSearchUrl(userId);
        Reader result = httpClient.getDocument(urlBuilder.toString(),
                this.userId, password, hasPort,
                requestContext.getDirectoryVersion(DirectoryType.ENTERPRISE));
        ArrayList<Contact2> contacts = new ArrayList<Contact2>();
        responseParser.parseEnterpriseDirectoryEntries(result, contacts);
        return contacts;
    }

    /**
     * bAboveR20 picks both the body format and the request version, so both must agree with the
     * server release.
     */
    public void updateMobility(MobilityData mobilityData, boolean bAboveR20)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksMobilityUrl();
        String body = requestBodyBuilder.buildMobilityBody(mobilityData, bAboveR20);
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, body,
                requestContext.getLegacyVersion(bAboveR20));
        checkResponse(reader);
    }

    /**
     * Reads one Anywhere location by its number; fetchDevices calls it once for each location it
     * lists.
     */
    public BroadWorksAnywhereLocation fetchLocation(String serviceId)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getLocationUrlByNumber(serviceId);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        BroadWorksAnywhereLocation result = responseParser
                .parseBroadWorksAnywhereLocation(document);
        return result;
    }

    public void updateServiceSettings(int serviceId, CallForwardSettings data)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getServiceUrl(serviceId);
        String body = requestBodyBuilder.buildServiceSettingsBody(serviceId, data);
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, body,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    /**
     * Makes one request for the Anywhere service and then one more per listed location: three
     * locations mean four requests. Any failing location request aborts the whole call.
     */
    public BroadWorksAnywhereData fetchDevices() throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksAnywhereUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        BroadWorksAnywhereData bwAnywhere = responseParser
                .parseBroadWorksAnywhereServices(document);
        if (bwAnywhere != null) {
            // The list entries carry only partial data, so each one is overwritten in place with
            // the active, confirmation, call-control, description, number and diversion fields of
            // its full record.
            for (BroadWorksAnywhereLocation bra : bwAnywhere.getLocations()) {
                BroadWorksAnywhereLocation fetchedBra = fetchLocation(bra
                        .getTelephoneNumber());
                bra.setActive(fetchedBra.isActive());
                bra.setAnswerConfirmation(fetchedBra
                        .isAnswerConfirmation());
                bra.setCallControl(fetchedBra.isCallControl());
                bra.setDescription(fetchedBra.getDescription());
                bra.setTelephoneNumber(fetchedBra.getTelephoneNumber());
                bra.setDiversionInhibitor(fetchedBra
                        .isDiversionInhibitor());
            }
        }
        return bwAnywhere;
    }

    /**
     * Turns alerting on or off for one mobile identity, given the identity's URL, using the
     * version 21 request format.
     */
    public void updateMobileIdentityAlerting(String mobileIdentityUrl,
                                             boolean enableAlerting) throws ApiException {
        ensureReady();
        String url = urlBuilder.getMobileIdentityUrl(mobileIdentityUrl);
        String body = requestBodyBuilder
                .buildMobileIdentityAlertingBody(enableAlerting);
        Reader reader = httpClient.putXml(url, userId, password, hasPort, body,
                requestContext.getVersion21());
        checkResponse(reader);
    }

    /**
     * Never throws: each part is fetched only when callSettingsData reports the matching feature
     * id, and errors are swallowed.
     */
    public UserServicesData fetchCallSettings(CallSettingsData callSettingsData, boolean bAboveR20) {
        UserServicesData data = new UserServicesData();
        boolean hasRemoteOffice = false;
        // Feature id 205 gates the same check isCallServiceEnabled makes; when the feature is
        // absent or the call fails, the flag is set to false explicitly.
        if (callSettingsData.isFeatureSupported(205)) {
            try {
                hasRemoteOffice = isCallServiceEnabled();
                data.setRemoteOffice(hasRemoteOffice);
            } catch (ApiException e) {
                data.setRemoteOffice(false);
            }
        } else {
            data.setRemoteOffice(false);
        }

        // On failure, or when the feature is absent, mobility data is simply left unset on the
        // result, unlike the remote-office flag.
        if (callSettingsData.isFeatureSupported(208)) {
            try {
                MobilityData mobilityData = fetchMobilityData(bAboveR20);
                if (mobilityData != null) {
                    data.setMobilityData(mobilityData);
                }
            } catch (ApiException e) {
            }
        }

        // fetchDevices may issue several requests; if any of them fails, the anywhere data is left
        // unset.
        if (callSettingsData.isFeatureSupported(207)) {
            try {
                BroadWorksAnywhereData anywhereData = fetchDevices();
                data.setAnywhereData(anywhereData);
            } catch (ApiException e) {
            }
        }

        return data;
    }

    /**
     * Same URL and version as updateMobileIdentityAlerting, but the body carries the
     * calling-line-id state.
     */
    public void updateCallingLineIdState(String mobileIdentityUrl,
                                         boolean callingLineIdState) throws ApiException {
        ensureReady();
        String url = urlBuilder.getMobileIdentityUrl(mobileIdentityUrl);
        String body = requestBodyBuilder
                .buildCallingLineIdBody(callingLineIdState);
        Reader reader = httpClient.putXml(url, userId, password, hasPort, body,
                requestContext.getVersion21());
        checkResponse(reader);
    }

    public ArrayList<MobileAlertNumber> fetchMobileIdentities()
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksMobilityUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getVersion21());
        ArrayList<MobileAlertNumber> broadWorksMobileIdentities = responseParser
                .parseBroadWorksMobileIdentities(document);
        return broadWorksMobileIdentities;
    }

    /**
     * Sends a PUT with no body to the voice-messaging refresh URL, using its own dedicated version
     * string.
     */
    public void clearRecentCalls() throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageRefreshUrl();
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort,
                null, requestContext.getVoiceMessagingRefreshVersion());
        checkResponse(reader);
    }

    /**
     * Resolves one phone number against the mobility service and returns the parsed location.
     */
    public MobilityLocation lookupNumber(String phoneNumber)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksMobilityNumberUrl(phoneNumber);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseBroadWorksMobilityIdentity(document);
    }

    /**
     * The thread started here has an empty run body. The listener is detached before sendLogout,
     * and because the ApiException is caught, releaseAll still runs when the logout request fails,
     * for example when the session has already expired.
     */
    public void logout() {
        new Thread("jlogoutThread") {

            @Override
            public void run() {
                super.run();
            }

        }.start();

        if (httpClient != null) {
            httpClient.detachListener();
            try {
                sendLogout();
            } catch (ApiException e) {
                Logger2.errorWithCause(LOG_TAG, "error while JLogout", e);
            }
            httpClient.releaseAll();
        }
    }

    /**
     * Shared by fetchCallSettings and isMobileCallbackAllowed; bAboveR20 selects the request
     * version, and the parser's second argument is always false here.
     */
    public MobilityData fetchMobilityData(boolean bAboveR20)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksMobilityUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getLegacyVersion(bAboveR20));
        return responseParser.parseBroadWorksMobility(document, false);
    }

    /**
     * Debounces searches: each call cancels the pending task and schedules a new one after delay
     * milliseconds, so typing "a", "an", "ann" quickly leaves only the "ann" search running. It is
     * synchronized so two callers cannot both replace searchTask.
     */
    public synchronized void searchContacts(String searchString,
                                            String sortString, ContactListener listener,
                                            long delay, List<DirectoryType> directorySource,
                                            boolean isCacheContactInfoNeeded, int startIndex,
                                            boolean exactMatch) {
        // TimerTask.cancel stops a task that has not started, markCancelled makes a running task
        // stop at its next check, and purge removes cancelled tasks from the timer queue.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask.markCancelled();
            searchTimer.purge();
        }
        // The classification decides whether the directory URLs search numbers or names.
        boolean isPhoneNumber = isPhoneNumber(searchString);
        searchTask = new SearchTask(searchString,
                sortString, isPhoneNumber, listener, directorySource, isCacheContactInfoNeeded,
                startIndex, exactMatch);
        // Timer.schedule throws IllegalStateException once the timer is cancelled or its thread
        // has died, so the task is scheduled again on a new Timer. A negative delay raises
        // IllegalArgumentException instead, which is not caught here.
        try {
            searchTimer.schedule(searchTask, delay);
        } catch (IllegalStateException e) {
            // the timer may already have been cancelled; schedule on a new one
            Logger2.errorWithCause(LOG_TAG, "timer had already been cancelled",
                    e);
            searchTimer = new Timer();
            searchTimer.schedule(searchTask, delay);
        }
    }

    public List<String> fetchAvailableNumbers() throws ApiException {
        ensureReady();
        String url = urlBuilder.getBroadWorksAnywherePortalUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        List<String> num = responseParser.parseAnywherePortalNumbers(document);
        return num;
    }

    /**
     * Uses the first bridge whose id equals defaultBridgeId and which is active; when none
     * qualifies it throws RedirectException and sends no reservation request.
     */
    public Conference getConferenceRoom(String myRoomName,
                                        String defaultBridgeId) throws ApiException {
        ensureReady();

        ArrayList<ConferenceBridge> bridgeList = fetchConferenceBridges();
        ConferenceBridge bridgeData = null;

        for (ConferenceBridge bd : bridgeList) {
            if (defaultBridgeId.equals(bd.getBridgeId()) && bd.isActive()) {
                bridgeData = bd;
                break;
            }
        }
        if (bridgeData == null) {
            throw new RedirectException();
        }

        return fetchBridgeRoom(myRoomName, bridgeData);
    }

    /**
     * Reads the remote-office resource and asks the parser whether service 205 is enabled, the
     * same id fetchCallSettings checks before calling this.
     */
    public boolean isCallServiceEnabled() throws ApiException {
        ensureReady();
        String url = urlBuilder.getRemoteOfficeUrl();
        Reader result = httpClient.getDocument(url, userId, password, hasPort,
                requestContext.getBaseVersion());
        return responseParser.isServiceEnabled(result, 205);
    }

    /**
     * Loads server features into requestContext without a request; a null version is ignored and
     * the previous features are kept.
     */
    public void setXsiVersion(XsiVersion version) {
        if (version != null) {
            requestContext.loadFeatures(version);
        }
    }

    /**
     * Returns a cached contact when one exists; otherwise, unless onlyCached is set, searches the
     * enterprise directory by that id and caches the first hit.
     */
    public Contact2 getContactByBridgeId(String bridgeId, boolean onlyCached) throws ApiException {
        if (contactByBridgeId.get(bridgeId) != null) {
            return contactByBridgeId.get(bridgeId);
        } else {
            // A cache miss with onlyCached set returns null without a request.
            if (onlyCached) {
                return contactByBridgeId.get(bridgeId);
            }
            ArrayList<Contact2> contact = fetchContactsByUserId(bridgeId);
            if (contact != null && !contact.isEmpty()) {
                Contact2 result = contact.get(0);
                contactByBridgeId.put(bridgeId, result);
                return result;
            } else {
                // A null entry is stored on a miss, but get returns null for it as well, so the
                // next call that is not cache-only searches again.
                contactByBridgeId.put(bridgeId, null);
            }
            return null;
        }

    }

    /**
     * Shortcut for startCallbackService with no self-service number, no description and the
     * outbound-office flag false.
     */
    public CallTrackingData requestCallback(String callingPartyNumber)
            throws ApiException {
        return startCallbackService(callingPartyNumber, null, null, false);
    }

    public CallDetails getCallDetail(String url)
            throws ApiException {
        ensureReady();
        url = urlBuilder.getCallUrl(url);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        CallDetails callDetails = responseParser
                .parseRetrieveCallDetails(document);
        return callDetails;
    }

    /**
     * Starts a callback call whose parameters are all encoded in the URL; the POST has no body.
     */
    public CallTrackingData startCallbackService(String callingPartyNumber,
                                                 String selfServiceNumber, String description, boolean isOutboundOffice)
            throws ApiException {

        boolean bMobileCallbackAllowed = false;
        // The mobility check runs before ensureReady, and its failure, including an expired
        // session, is only logged and leaves the flag false; ensureReady then throws if the
        // session is really unusable.
        try {
            bMobileCallbackAllowed = isMobileCallbackAllowed();
        } catch (ApiException e) {
            Logger2.errorWithCause(LOG_TAG, "error in startNewCallbackServiceRequest", e);
        }
        ensureReady();
        String url = urlBuilder.getCallAddressUrl(callingPartyNumber,
                selfServiceNumber, description, bMobileCallbackAllowed,
                isOutboundOffice);
        Reader document = this.httpClient.postXml(url, userId, password, hasPort, null,
                requestContext.getBaseVersion());
        CallTrackingData callStartInfo = responseParser
                .parseCallStartInfo(document);
        return callStartInfo;
    }

    public CallForwardSettings fetchServiceSettings(int serviceId)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getServiceUrl(serviceId);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseForwardingServices(document, serviceId);
    }

    /**
     * Sends the old and new password in the body but keeps authenticating with the stored
     * password, which this method does not update.
     */
    public void changePassword(String oldPwd, String newPassword)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getPortalPasswordUrl();
        String body = requestBodyBuilder.buildPasswordBody(oldPwd, newPassword);
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, body,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    /**
     * Reads service 206 and returns the parser's calling-line-id-blocking result for it.
     */
    public boolean isMessagingEnabled() throws ApiException {
        ensureReady();
        String url = urlBuilder.getServiceUrl(206);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseCallingLineIdBlocking(document);
    }

    public CallLogs fetchCallLogs() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallHistoryUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseCallLog(document);
    }

    public String fetchRecordingMode() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallRecordingUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseCallRecordingMode(document);
    }

    public CallSettingsData fetchDeviceSettings() throws ApiException {
        ensureReady();
        String url = urlBuilder.getServicesUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseServices(document);
    }

    /**
     * Shortcut for startCallbackSession with no user id, no name and validation off.
     */
    public String startCallback(String calledPartyNumber,
                                String callingPartyNumber) throws ApiException {
        return startCallbackSession(calledPartyNumber, callingPartyNumber,
                null, null, false);
    }

    /**
     * The userId parameter here is a URL argument only; authentication uses this.userId and
     * this.password.
     */
    public String startCallbackSession(String calledPartyNumber,
                                       String callingPartyNumber, String userId, String name,
                                       boolean validate) throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallRequestUrl(calledPartyNumber,
                callingPartyNumber, userId, name, validate);
        Reader document = this.httpClient.postXml(url, this.userId, this.password, hasPort,
                null, requestContext.getBaseVersion());
        String callSessionImrn = responseParser.parseCallSessionImrn(document);
        return callSessionImrn;
    }

    /**
     * Searches the enterprise directory by IMP id and returns every parsed entry, with no further
     * filtering.
     */
    public ArrayList<Contact2> searchDirectoryByEmail(String searchString)
            throws ApiException {
        ensureReady();
        StringBuilder urlBuilder = this.urlBuilder.getImpIdSearchUrl(searchString);
        Reader result = httpClient.getDocument(urlBuilder.toString(),
                this.userId, password, hasPort,
                requestContext.getDirectoryVersion(DirectoryType.ENTERPRISE));
        ArrayList<Contact2> trimmed = new ArrayList<Contact2>();
        responseParser.parseEnterpriseDirectory(result, trimmed);
        return trimmed;
    }

    /**
     * Tries the directories in the given order and stops at the first one that returns any hits;
     * it returns null only when every directory returns none.
     */
    public ArrayList<Contact2> searchDirectoryByNumber(String searchString, List<DirectoryType> directories, boolean exactMatch)
            throws ApiException {
        ensureReady();

        for (DirectoryType dir : directories) {
            StringBuilder urlBuilder = this.urlBuilder.buildDirectorySearchByNumberUrl(searchString, dir, exactMatch);
            Reader result = httpClient.getDocument(urlBuilder.toString(),
                    userId, this.password, hasPort,
                    requestContext.getDirectoryVersion(dir));
            ArrayList<Contact2> trimmed = new ArrayList<Contact2>();
            responseParser.parseDirectory(result, trimmed, dir);

            // A single hit is returned as it is, with no check that its fields equal the search
            // string.
            if (trimmed.size() == 1) {
                return trimmed;
            } else if (trimmed.size() > 1) {
                // several hits: keep only those whose number, extension or mobile equals the search
                ArrayList<Contact2> noMatches = new ArrayList<Contact2>();
                for (Contact2 contact : trimmed) {
                    String extension = contact.getExtension();

                    if (!TextUtils.isEmpty(extension)) {
                        // For an extension such as "81-2001" the part after the first hyphen,
                        // "2001", is what gets compared; an extension with no hyphen is compared
                        // whole.
                        String[] extensionParts = extension.split("-");

                        if (extensionParts != null && extensionParts.length > 1) {
                            extension = extensionParts[1];
                        }
                    }

                    // Only exact string equality counts here, so "2001" matches an extension
                    // "2001" but not a number "+1 2001".
                    if (searchString.equals(contact.getNumber()) ||
                            searchString.equals(extension) ||
                            searchString.equals(contact.getMobile())) {
                        noMatches.add(contact);
                    }
                }

                // The filtered list is returned even when it is empty, so later directories are
                // not tried once one directory gave several hits.
                return noMatches;
            }
        }

        return null;
    }

    /**
     * Posts the JWT and guest name in the URL with version 21.1 and returns the token the parser
     * extracts from the reply.
     */
    public String fetchDeviceInfo(String jwToken, String guestName)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getDeviceUrl(jwToken, guestName);
        Reader reader = httpClient.postXml(url, userId, password, hasPort,
                null, requestContext.getVersion21_1());
        return responseParser.parseDeviceToken(reader);
    }

    public String getDomain() {
        return serverUrl;
    }

    public CallLogs fetchEnhancedCallLogs() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallLogListUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseCallLog(document);
    }

    public FeatureAccessCodes fetchAutoAttendantSettings() throws ApiException {
        ensureReady();
        String url = urlBuilder.getFacUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parseFeatureAccessCodes(document);
    }

    public ArrayList<ConferenceBridge> fetchConferenceBridges()
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getMeetMeUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        ArrayList<ConferenceBridge> meetMeBridgeList = responseParser
                .parseMeetMeBridges(document);
        return meetMeBridgeList;
    }

    /**
     * Picks the first room whose title contains name, ignoring case, then makes a second request
     * to fill that room's PINs in place. A null name or no match returns null after only the
     * room-list request.
     */
    public Conference findRoomInBridge(ConferenceBridge bridgeData, String name)
            throws ApiException {
        ensureReady();

        Conference meMeBridgeData = null;
        ArrayList<Conference> results = fetchRoomsForBridge(bridgeData);

        for (Conference currentBridge : results) {
            String currentName = currentBridge.getTitle();
            if (currentName != null && name != null && currentName.toLowerCase().contains(name.toLowerCase())) {
                meMeBridgeData = currentBridge;
                break;
            }
        }

        if (meMeBridgeData == null) {
            return null;
        } else {
            String url = urlBuilder.getRoomUrl(meMeBridgeData);
            Reader reader = httpClient.getDocument(url, userId, password,
                    hasPort, requestContext.getBaseVersion());
            responseParser.parseConferencePins(reader, meMeBridgeData);
        }
        return meMeBridgeData;
    }

    /**
     * The identity endpoint is parsed with the list parser, so only the first parsed entry is
     * returned, or null when the list is empty.
     */
    public MobileAlertNumber fetchMobileIdentity(String mobileIdentityUrl)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getMobileIdentityUrl(mobileIdentityUrl);
        Reader reader = httpClient.getDocument(url, userId, password, hasPort,
                requestContext.getVersion21());
        List<MobileAlertNumber> numbers = responseParser
                .parseBroadWorksMobileIdentities(reader);
        if (numbers != null && numbers.size() > 0) {
            return numbers.get(0);
        } else {
            return null;
        }
    }

    public String getPassword() {
        return password;
    }

    public HashMap<String, String> fetchVoiceMessagingInfo() throws ApiException {
        ensureReady();
        String url = urlBuilder.getMessageSummaryUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        HashMap<String, String> queueCalls = responseParser
                .parsePendingVoiceMessages(document);
        // Adds the signed-in user id under "user", replacing any value the parser stored under
        // that key.
        queueCalls.put("user", userId);
        return queueCalls;
    }

    public PresenceSettings fetchSubscriberInfo() throws ApiException {
        ensureReady();
        String url = urlBuilder.getPersonalAssistantUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        return responseParser.parsePersonalAssistanceServices(document);
    }

    public UserProfileData fetchUserProfile() throws ApiException {
        ensureReady();
        String url = urlBuilder.getAccountUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getProfileVersion());
        return responseParser.parseUserProfile(document);
    }

    public int getTokenType() {
        return port;
    }

    /**
     * The Conference is updated with the new access time only after checkResponse passes, so a
     * failed PUT leaves the local object unchanged.
     */
    public void markRoomAccessed(Conference conferenceRoomDataBase)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getRoomUrl(conferenceRoomDataBase);
        String dateTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(new Date());
        String body = requestBodyBuilder.buildRoomAccessedBody(dateTimeStamp);

        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort,
                body, requestContext.getBaseVersion());
        checkResponse(reader);
        conferenceRoomDataBase.activate(dateTimeStamp);
    }

    public CollaborateData fetchMessageCounts() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCollaborateUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getServerDefaultVersion());
        CollaborateData collaborate = responseParser.parseCollaborate(document);
        return collaborate;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Besides returning the parsed version, loads its features into requestContext, which changes
     * the versions and URL options used by later requests, including directory searches.
     */
    public XsiVersion fetchXsiVersion() throws ApiException {
        ensureReady();
        String url = urlBuilder.getVersionsUrl();
        Reader document = this.httpClient.getDocument(url, userId, password, hasPort,
                requestContext.getBaseVersion());
        XsiVersion xsiVersion = responseParser.parseServerVersion(document);
        requestContext.loadFeatures(xsiVersion);
        return xsiVersion;
    }

    public VoiceMessageData fetchVoiceMessage(String messageId)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageUrl(messageId);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        VoiceMessageData retrieveVoiceMessageData = responseParser.parseVoiceMessageData(document);
        return retrieveVoiceMessageData;

    }

    public ArrayList<CallLogRecord> fetchVoiceMessages() throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageUrl(null);
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getBaseVersion());
        ArrayList<CallLogRecord> voiceMesages = responseParser.parseVoiceMessages(document);
        return voiceMesages;

    }

    /**
     * Returns the result of validateConnection on the location URL; this class itself sends no
     * body and does not parse a reply.
     */
    public boolean deleteAnywhereLocation(String locationNumber) throws ApiException {
        ensureReady();
        String url = urlBuilder.getLocationUrl(locationNumber);
        return httpClient.validateConnection(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    /**
     * Posts with no body to the user URL and returns the auth token the parser extracts. It
     * declares the broad Exception type.
     */
    public String fetchAvailabilityStatus() throws Exception {
        ensureReady();
        String url = urlBuilder.getUserUrl();
        Reader reader = httpClient.postXml(url, userId, password, hasPort,
                null, requestContext.getBaseVersion());

        return responseParser.parseAuthToken(reader);
    }

    /**
     * Targets the whole call-history URL, whereas deleteCallLogs and deleteCallLog target a URL
     * built from a type id or from one record.
     */
    public boolean deleteAllCallLogs() throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallHistoryUrl();
        return httpClient.validateConnection(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    public boolean deleteCallLogs(int callWaitingId) throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallLogUrlForType(callWaitingId);
        return httpClient.validateConnection(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    /**
     * Forwards to httpClient.onNetworkAvailable; it does nothing when there is no client.
     */
    public void stopEventChannel() {
        if (httpClient != null) {
            httpClient.onNetworkAvailable();
        }
    }

    public boolean deleteCallLog(CallLogRecord callLog)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getCallLogUrl(callLog);
        return httpClient.validateConnection(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    /**
     * Forwards to httpClient.onNetworkUnavailable; it does nothing when there is no client.
     */
    public void startEventChannel() {
        if (httpClient != null) {
            httpClient.onNetworkUnavailable();
        }
    }

    public boolean deleteVoiceMessage(String messageId)
            throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageUrl(messageId);
        return httpClient.validateConnection(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    /**
     * Requires a valid session like any other call, so when the session has expired it throws
     * before sending anything.
     */
    public void sendLogout() throws ApiException {
        ensureReady();
        String url = urlBuilder.getLogoutUrl();
        this.httpClient.getDocument(url, userId, password, hasPort,
                requestContext.getBaseVersion());
    }

    /**
     * Skips ensureReady and the stored credentials; the request carries only the device token
     * given.
     */
    public String registerDevice(String url, String deviceToken)
            throws ApiException {
        return httpClient.getWithDeviceToken(url, deviceToken);
    }

    /**
     * Skips ensureReady and uses the credentials passed in, not the ones held by this client.
     */
    public String authenticate(String url, String username, String password)
            throws ApiException {
        return httpClient.getWithCredentials(url, username, password);
    }

    /**
     * A null messageId targets the message collection, the same URL fetchVoiceMessages uses, and
     * marks every message read; otherwise only that message is marked.
     */
    public void markMessageAsRead(String messageId) throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageUrl(messageId);
        if (messageId != null) {
            url = url + "/MarkAsRead";
        } else {
            url = url + "/MarkAllAsRead";
        }
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, null,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    public ArrayList<AccessDevice> fetchCallList() throws ApiException {
        ensureReady();
        String url = urlBuilder.getGroupUrl();
        Reader document = this.httpClient.getDocument(url, userId, password,
                hasPort, requestContext.getVersion21_1());
        return responseParser.parseAccessDevices(document);
    }

    public void markMessageAsUnread(String messageId) throws ApiException {
        ensureReady();
        String url = urlBuilder.getVoiceMessageUrl(messageId);
        if (messageId != null) {
            url = url + "/MarkAsUnread";
        } else {
            url = url + "/MarkAllAsUnread";
        }
        Reader reader = this.httpClient.putXml(url, this.userId, this.password, hasPort, null,
                requestContext.getBaseVersion());
        checkResponse(reader);
    }

    /**
     * Forwards transport events to the caller's listener, which may be null, and records
     * disconnection in expired, the flag checkSessionValid reads.
     */
    private class XsiListenerProxy implements SessionListener {
        private SessionListener listener;
        /**
         * Set only in onDisconnected and never reset, so one disconnect makes this client unusable
         * for checked calls.
         */
        boolean expired;

        public XsiListenerProxy(SessionListener xsiListener) {
            this.listener = xsiListener;
        }

        @Override
        public void onConnected() {
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onDisconnected() {
            expired = true;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * One debounced contact search, run on searchTimer. The cancelled flag is checked between
     * network steps, so a superseded search stops at the next check and delivers nothing further.
     */
    public class SearchTask extends TimerTask {
        /**
         * Set only through markCancelled; TimerTask.cancel alone does not stop a run that has
         * already started.
         */
        private boolean cancelled;
        private String searchString;
        private String sortColumn;
        private boolean searchNumbers;
        private ContactListener listener;
        private List<DirectoryType> directorySources;
        private boolean cacheContactInfos;
        private int startIndex = -1;
        private boolean exactMatch;

        public SearchTask(String search, String sortColumn,
                          boolean searchNumbers, ContactListener listener, List<DirectoryType> directorySources,
                          boolean cacheContactInfos, int startIndex, boolean exactMatch) {
            this.searchString = search;
            this.sortColumn = sortColumn;
            this.searchNumbers = searchNumbers;
            this.listener = listener;
            this.directorySources = directorySources;
            this.cacheContactInfos = cacheContactInfos;
            this.startIndex = startIndex;
            this.exactMatch = exactMatch;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            // Cache mode loads the whole directory once and filters it locally; otherwise every
            // call queries the server with the search text.
            if (cacheContactInfos) {
                searchCachedContacts(searchString, listener);
            } else {
                searchRemote(searchString, listener, startIndex);
            }
        }

        /**
         * Delivers the combined results of all directories in one callback; an ApiException is
         * reported through onSearchResult instead.
         */
        private void searchRemote(String search, ContactListener listener, int startIndex) {
            try {
                ArrayList<Contact2> listData = searchAllDirectories(search, listener, startIndex, exactMatch);
                // searchAllDirectories returns null when cancelled mid-way, so this check also
                // keeps that null from reaching the listener.
                if (cancelled)
                    return;
                listener.onDirectoriesReceived(listData, directorySources,
                        search);
            } catch (ApiException e) {
                listener.onSearchResult(e);
            }
        }

        /**
         * The lock is held only while checking and filling the cache, so concurrent cached
         * searches wait for the first load rather than each loading the whole directory.
         */
        private void searchCachedContacts(String search,
                                          ContactListener listener) {
            cacheLock.lock();
            // The load uses an empty search and start -1, meaning every page of every directory. A
            // failed or cancelled load leaves the cache null, so the next cached search tries
            // again.
            if (cachedContacts == null) {
                try {
                    ArrayList<Contact2> contactList = searchAllDirectories("", listener, -1, exactMatch);
                    if (contactList != null) {
                        cachedContacts = contactList;
                    }
                } catch (ApiException e) {
                    listener.onSearchResult(e);
                } catch (Exception e) {
                    Logger2.errorWithCause(LOG_TAG,
                            "searchInCachedGlobalContacts Exception", e);
                    listener.onSearchResult(new ApiException(
                            "Unexpected Exception"));
                } finally {
                    cacheLock.unlock();
                }
            } else {
                // The cache is already filled, so the lock is released without loading.
                cacheLock.unlock();
            }

            if (cancelled) {
                return;
            }

            ArrayList<Contact2> result = null;

            // When the load failed the listener has already had the error through onSearchResult,
            // and it now also receives a null result.
            if (cachedContacts == null) {
                result = null;
            } else if (!TextUtils.isEmpty(search) && !"*".equals(search)) {
                String searchString = search.toLowerCase();
                result = new ArrayList<Contact2>();
                for (int i = 0; i < cachedContacts.size(); i++) {
                    Contact2 contact = cachedContacts.get(i);
                    if (matchesSearch(
                            contact.getFirstName() + " "
                                    + contact.getLastName(), searchString)
                            || matchesSearch(contact.getLastName() + " "
                            + contact.getFirstName(), searchString)
                            || matchesSearch(
                            contact.getLastName() + ", "
                                    + contact.getFirstName(), searchString)
                            || matchesSearch(
                            contact.getHgLastName()
                                    + contact.getHgFirstName(), searchString)
                            || matchesSearch(contact.getNumber(), searchString)
                            || matchesSearch(contact.getExtension(),
                            searchString)
                            || matchesSearch(contact.getMobile(), searchString)
                            || matchesSearch(contact.getEmailAddress(),
                            searchString)
                            || matchesSearch(contact.getImpId(), searchString)) {
                        result.add(contact);
                    }
                }
            } else {
                // An empty search or "*" returns a shallow copy of the whole cache, so the
                // listener can change the list without touching the cache.
                result = (ArrayList<Contact2>) cachedContacts.clone();
            }

            if (cancelled) {
                return;
            }

            listener.onDirectoriesReceived(result, directorySources, search);
        }

        /**
         * The search string must already be lower case; null or empty text never matches.
         */
        private boolean matchesSearch(String text, String searchString) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            return text.toLowerCase().contains(searchString);
        }

        /**
         * Queries each directory source in turn and concatenates the results; a null search
         * returns null without any request.
         */
        private ArrayList<Contact2> searchAllDirectories(String search,
                                                         ContactListener listener, int startIndex, boolean exactMatch)
                throws ApiException {
            ArrayList<Contact2> totalResult;
            // Surrounding spaces are trimmed before building URLs, so " ann " searches for "ann".
            if (search != null) {
                search = search.trim();
            } else {
                return null;
            }
            ensureReady();
            totalResult = new ArrayList<Contact2>();
            for (DirectoryType directory : directorySources) {
                StringBuilder urlBuilder = XsiClient.this.urlBuilder.getDirectorySearchUrl(search, sortColumn,
                        searchNumbers, directory, requestContext.isEnterprise21_5Supported(), exactMatch);
                ArrayList<Contact2> result = new ArrayList<Contact2>();
                // a start index of -1 fetches all pages
                fetchSearchPage(urlBuilder.toString(), directory, listener, startIndex, startIndex == -1, result);
                totalResult.addAll(result);
                // Results already gathered are thrown away on cancellation, and null is returned
                // so the callers can tell it apart from an empty result.
                if (cancelled) {
                    return null;
                }
            }
            return totalResult;
        }

        /**
         * Fetches one page and, in all-pages mode, recurses for the next one until the accumulated
         * count reaches the server's total. Every page is also passed to the listener as it
         * arrives.
         */
        private void fetchSearchPage(String url, DirectoryType directory,
                                     ContactListener listener, int start, boolean wantMorePages,
                                     ArrayList<Contact2> contacts) throws HttpStatusException, XsiErrorException,
                ApiException {
            if (cancelled)
                return;
            ArrayList<Contact2> result = new ArrayList<Contact2>();
            // Picks the query separator: "&" when the URL already has a query string, otherwise
            // "?".
            int searchCharacter = '?';
            if (url.contains("?"))
                searchCharacter = '&';
            String pageUrl = url;
            // No start parameter is added for the first page (start -1 or 0); with 50 contacts
            // already gathered the next request adds "start=51", because start is 1-based.
            if (start > 0) {
                pageUrl = url + (char) searchCharacter
                        + "start="
                        + Integer.toString(start);
            }

            Reader document = httpClient.getDocument(pageUrl, userId,
                    password, hasPort,
                    requestContext.getDirectoryVersion(directory));
            // A null document ends paging for this directory quietly, keeping whatever pages were
            // already gathered.
            if (document == null) {
                return;
            }
            // The parser fills result with this page and returns the total number of matches the
            // server reports for the whole search.
            int totalAvailable = responseParser
                    .parseDirectory(document, result,
                            directory);
            if (listener != null) {
                // Each page is reported under the task's original searchString, even when the
                // request used trimmed or empty text as in a cache load.
                listener.onContactsReceived(result,
                        searchString, directory, totalAvailable);
            }
            contacts.addAll(result);
            // Recursion passes the original url rather than pageUrl, so start is never appended
            // twice; with a total of 120 and 50 per page the calls use start 51 and then 101, and
            // stop at 120.
            if (wantMorePages && contacts.size() < totalAvailable) {
                fetchSearchPage(url, directory, listener, contacts.size() + 1,
                        wantMorePages, contacts);
            }
        }

        /**
         * Called by searchContacts on the task it replaces; run and the paging steps check this
         * flag before doing more work or delivering results.
         */
        public void markCancelled() {
            cancelled = true;
        }
    }
}
