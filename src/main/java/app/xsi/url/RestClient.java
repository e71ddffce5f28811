/*
 * Sends XSI requests through the rest library's asynchronous Manager and turns each one into a
 * blocking call that returns the body as a String or Reader, or throws. Public methods take a
 * Manager either from a cache, keyed by scheme, credentials, user agent, host and port, or build a
 * one-off Manager that they release afterwards. They then pass it to executeRequest or
 * fetchAuthChallenge, which send the request and wait on a semaphore that the library callback
 * releases; results cross threads in a ResponseHolder. A failure with result code 3 notifies the
 * session listener, and in the plain unauthorized case it sets a blocked flag that makes every
 * later executeRequest call fail. Network-state changes and releaseAll fan out over the cached
 * managers.
 */
package app.xsi.url;

import app.log.Logger2;
import app.xsi.service.SessionListener;
import rest.error.AccountDisabledException;
import rest.error.ApiException;
import rest.error.HttpStatusException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;
import app.xsi.parse.ResponseParser;

import android.text.TextUtils;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Wraps the underlying rest library.
 */
public class RestClient {
    /**
     * Tag for every Logger2 call in this class except the catch-all in validateConnection.
     */
    private static final String LOG_TAG = "c";

    // cache of Manager instances, keyed by connection key
    private final Map<String, Manager> managers = new HashMap<String, Manager>();
    /**
     * Sent with every Manager this client creates and included in every cache key.
     */
    private final String userAgent;
    /**
     * Passed to each new Manager as its ignore-SSL-errors setting.
     */
    private final boolean allowAllSslCertificates;
    /**
     * Receives session notifications. Once detachListener sets it to null, notifications stop and
     * the client can no longer become blocked.
     */
    private SessionListener listener;
    /**
     * Once true, executeRequest rejects every call with a 400 Bad request before sending anything.
     * Nothing in this class clears it, not even releaseAll, and fetchAuthChallenge does not check
     * it.
     */
    private boolean blocked;

    public RestClient(String userAgent, boolean allowAllHttpsCertificates, SessionListener listener) {
        this.userAgent = userAgent;
        this.allowAllSslCertificates = allowAllHttpsCertificates;
        this.listener = listener;
    }

    /**
     * Internal function to block the caller while the async operation is taking place
     */
    private String executeRequest(Manager manager, int method, String url, String payload, String bwProtocolVersion, final Map<String, String> outHeaders) throws HttpStatusException, XsiErrorException {
        // toss out the host and port
        String request = extractPathAndQuery(url);

        // A malformed URL gives a null path here. The host can be dropped because the Manager
        // already holds the domain set in createManager.
        if (request == null || manager == null || blocked) {
            throw new HttpStatusException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
        }

        String retval = null; // any retrieved content as a String
        // Carries the callback's result or error back to this thread; the semaphore's release and
        // acquire order those writes before the reads below.
        final ResponseHolder holder = new ResponseHolder();
        // One permit, taken at once, so that the second acquire below blocks until the callback
        // gives it back.
        final Semaphore semaphore = new Semaphore(1);
        Map<String, String> optHeaders = null;

        // A null version sends no extra headers at all.
        if (bwProtocolVersion != null) {
            optHeaders = new HashMap<String, String>();
            optHeaders.put("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }

        String contentType = null;

        // methods 3 and 4 carry an XML body
        if (method == 3 || method == 4) {
            contentType = "application/xml; charset=UTF-8";
        }

        // execute in async mode
        try {
            // Drains the single permit before sending, so the later acquire has something to wait
            // for.
            semaphore.acquire();
            // The anonymous callback turns the library's result into either holder.data or
            // holder.error, then releases the permit.
            if (!manager.sendRequest(request, optHeaders, payload, contentType, method, new IResultCallback() {
                /*
                 * Builds the exception describing a failed request.
                 */
                private Exception buildError(final int result, final Variant data, final Charset charset,
                                             final Map<String, String> headers) {
                    Logger2.error(LOG_TAG, result + " " + data);
                    String errorData = null;
                    String rawData = null;
                    ApiException throwable = null;

                    // Decodes the body with the response charset. Any decoding failure leaves
                    // rawData null, which later produces the Network error exception.
                    try {
                        rawData = new String(data.getRawData(), charset);
                    } catch (Exception e) {
                        // ignore
                    }

                    // Only code 3 looks at the headers; every other non-zero result is classified
                    // from the body.
                    switch (result) {
                        case 3: // unauthorized
                            // check if this is an account disabled error
                            if (headers != null) {
                                // Looks up the lower-case header name. A null headers map leaves
                                // errorData null, which falls through to the plain unauthorized
                                // branch.
                                errorData = headers.get("x-broadworks-authenticate");
                            }

                            // Both markers must appear and the match is case-sensitive. The
                            // account-disabled path notifies the listener without setting blocked,
                            // while the else path sets blocked.
                            if (!TextUtils.isEmpty(errorData) && errorData.contains("cause=1000") && errorData.contains("msg=account disabled")) {
                                notifyAccountDisabled();
                                throwable = new AccountDisabledException();
                            } else {
                                notifyUnauthorized();
                                throwable = new UnauthorizedException();
                            }
                            break;
                        default:
                            // A body that parses as an XSI error becomes that XsiErrorException.
                            // Any other parsing failure becomes a status exception carrying the
                            // library result code and the raw body as its phrase.
                            if (rawData != null) {
                                try {
                                    StringReader reader = new StringReader(rawData);
                                    new ResponseParser().checkResponse(reader);
                                } catch (XsiErrorException e) {
                                    throwable = e;
                                } catch (Exception e) {
                                    throwable = new HttpStatusException(result, rawData);
                                }
                            } else {
                                throwable = new HttpStatusException(result, "Network error");
                            }
                    }

                    return throwable;
                }

                @Override
                public void onRequestFinished(final int result, final Variant data, final int status, final Map<String, String> headers) {

                    // The charset is worked out before branching, so the error path and the
                    // success path decode bytes the same way.
                    Charset charset = parseCharset(headers);

                    // Any non-zero result counts as a failure; the status argument is not read
                    // here.
                    if (result != 0) {
                        holder.error = buildError(result, data, charset, headers);
                    } else {
                        try {
                            // type 0 carries no data
                            byte[] rawData = data.getType() == 0 ? null : data.getRawData();
                            // Null for a type 0 Variant, so the caller gets a null result.
                            holder.data = rawData != null ? new String(rawData, charset) : null;

                            // Headers are copied only when the caller passes a map; every call in
                            // this class passes null.
                            if (outHeaders != null) {
                                outHeaders.putAll(headers);
                            }
                        } catch (Exception t) {
                            // ignore
                        }
                    }

                    // Released on every path, success or error, which wakes the waiting acquire.
                    semaphore.release();
                }
            })) {
                // in case sendRequest failed without the callback releasing the semaphore
                // we should always release it to avoid a dead lock situation
                if (semaphore.availablePermits() == 0) {
                    semaphore.release();
                }
            }

            // Blocks until the callback releases the permit. The wait itself has no timeout.
            semaphore.acquire();
            if (holder.error != null) {
                // AccountDisabledException and UnauthorizedException are HttpStatusException
                // subclasses, so they leave through this branch with status 401.
                if (holder.error instanceof HttpStatusException) {
                    throw (HttpStatusException) holder.error;
                } else if (holder.error instanceof XsiErrorException) {
                    throw (XsiErrorException) holder.error;
                } else {
                    Logger2.errorWithCause(LOG_TAG, "request failed", holder.error);
                    // Any other exception type is logged and rethrown with status -1 and its own
                    // message.
                    throw new HttpStatusException(-1, holder.error.getMessage());
                }
            } else {
                retval = holder.data;
            }
        } catch (InterruptedException e) {

        }

        // Null when the response carried no data or the wait was interrupted.
        return retval;
    }

    private static String buildConnectionKey(String url, String username, String password, String userAgent) {
        String key = null;
        try {
            URL urlL = new URL(url);
            String domain = urlL.getHost();
            int port = urlL.getPort();
            String protocol = urlL.getProtocol();
            if (port != -1) {
                domain = domain + ":" + port;
            }
            key = protocol + "://" + username + ":" + password + ":" + userAgent + "@" + domain;
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Failed to calculate key", e);
        }
        return key;
    }

    /**
     * Builds a new, uncached Manager for the URL's host and port, and turns SSL on only for the
     * https scheme. Any exception, such as a malformed URL, is logged and gives null, which
     * callers treat as a bad request or a null result.
     */
    private static Manager createManager(String url, String username, String password, String userAgent, boolean allowAllSslCertificates, int authentication) {
        Manager manager = null;
        try {
            Settings settings = new Settings();

            URL urlL = new URL(url);
            String domain = urlL.getHost();
            int port = urlL.getPort();
            String protocol = urlL.getProtocol();
            if (port != -1) {
                domain = domain + ":" + port;
            }

            settings.setDomain(domain);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(userAgent);
            settings.setSslEnabled(protocol.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(allowAllSslCertificates);
            // The authentication code comes from the caller: getManager passes 0 or 2, and the
            // one-off managers use 1 or 3.
            settings.setAuthentication(authentication);
            settings.setRequestTimeout(20000);
            settings.setReuseConnection(true);

            manager = new Manager(settings);
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Error instantiating REST  Manager", e);
        }
        return manager;
    }

    /**
     * Sends a request with no body, no content type and an empty header map, and reads only the
     * www-authenticate response header. The result code is ignored, so a failed request just
     * returns both flags false.
     */
    private AuthChallenge fetchAuthChallenge(Manager manager, String url) throws HttpStatusException, XsiErrorException {
        // toss out the host and port
        String request = extractPathAndQuery(url);

        if (request == null || manager == null) {
            throw new HttpStatusException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
        }

        Map<String, String> optHeaders = new HashMap<String, String>();
        final AuthChallenge fetchedChallenge = new AuthChallenge();
        final Semaphore semaphore = new Semaphore(1);

        // execute in async mode
        try {
            semaphore.acquire();
            if (!manager.sendRequest(request, optHeaders, null, null, 1, new IResultCallback() {
                @Override
                public void onRequestFinished(final int result, final Variant data, final int status, final Map<String, String> headers) {

                    // Matching ignores case because the header is lower-cased first. For example,
                    // Bearer realm=x sets bearer true and BroadWorks SSO false, and a header
                    // naming both schemes sets both flags.
                    String challenge = headers != null ? headers.get("www-authenticate") : null;
                    if (challenge != null) {
                        challenge = challenge.toLowerCase();
                        fetchedChallenge.setBearer(challenge.contains("bearer"));
                        fetchedChallenge.setBroadWorksSso(challenge.contains("broadworkssso"));
                    }

                    semaphore.release();
                }
            })) {
                // in case sendRequest failed without the callback releasing the semaphore
                // we should always release it to avoid a dead lock situation
                if (semaphore.availablePermits() == 0) {
                    semaphore.release();
                }
            }

            semaphore.acquire();
        } catch (InterruptedException e) {

        }

        return fetchedChallenge;
    }

    /**
     * Picks the charset from the content-type header: an explicit charset parameter wins, then a
     * json or xml subtype means UTF-8, and anything else gets ISO-8859-1. For example,
     * application/xml; charset=utf-8 gives utf-8, application/json gives UTF-8 and text/plain
     * gives ISO-8859-1.
     */
    private static Charset parseCharset(Map<String, String> headers) {
        String contentType = headers != null ? headers.get("content-type") : null;
        String charsetName = null;

        if (contentType != null) {
            int index = contentType.indexOf(";");
            String media = (index == -1) ? contentType : contentType.substring(0, index);
            // tail keeps only what follows the media type, so the charset search cannot match
            // inside the type itself.
            String tail = contentType.substring(media.length());
            String prefix = "charset=";

            // The search is case-sensitive and takes the text up to the next semicolon or the end,
            // without trimming or unquoting. For example, the tail ; charset=utf-8; q=1 gives
            // utf-8.
            index = tail.indexOf(prefix);
            if (index != -1) {
                String part = prefix;
                int lastIndex = tail.indexOf(";", index);
                lastIndex = lastIndex == -1 ? tail.length() : lastIndex;
                charsetName = tail.substring(index + part.length(), lastIndex);
            }

            if (charsetName == null) {
                // Only the subtype is compared, so application/xml and text/xml qualify but
                // application/soap+xml does not.
                index = media.indexOf("/");
                if (index != -1) {
                    media = media.substring(index + 1);
                    if (media.compareToIgnoreCase("json") == 0 || media.compareToIgnoreCase("xml") == 0) {
                        charsetName = "UTF-8";
                    }
                }
            }
        }

        Charset charset;

        // An unknown or malformed name, such as one still in quotes, is logged and falls back to
        // ISO-8859-1.
        try {
            if (charsetName != null) {
                charset = Charset.forName(charsetName);
            } else {
                charset = Charset.forName("ISO-8859-1");
            }
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Invalid charset specified", e);
            charset = Charset.forName("ISO-8859-1");
        }

        return charset;
    }

    /**
     * Returns the cached Manager for this key, or creates and caches one. It is synchronized
     * because managers is a plain HashMap shared by all callers. The bearer flag is not part of
     * the key, so it only takes effect when the first Manager for a key is created. A null key or
     * a failed creation returns null and caches nothing.
     */
    private synchronized Manager getManager(String url, String username, String password, boolean bearer, String userAgent) {
        Manager manager = null;
        String key = buildConnectionKey(url, username, password, userAgent); // need for manager cache
        if (key != null) {
            manager = managers.get(key);
            if (manager == null) {
                int authentication;
                if (bearer) {
                    authentication = 2;
                } else {
                    authentication = 0;
                }
                manager = createManager(url, username, password, userAgent, allowAllSslCertificates, authentication);
                if (manager != null) {
                    managers.put(key, manager);
                }
            }
        }
        return manager;
    }

    private static String extractPathAndQuery(String url) {
        String path = null;
        try {
            URL u = new URL(url);
            path = u.getFile();
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Failed to get path and query from url", e);
        }
        return path;
    }

    /**
     * Checks only that java.net.URL can parse the string with a known protocol; host and path are
     * not examined.
     */
    public static boolean isValidUrl(String url) {
        boolean isValid = true;
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Runs on the account-disabled 401 and, unlike notifyUnauthorized, leaves blocked false, so
     * later requests are still sent.
     */
    private synchronized void notifyAccountDisabled() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * blocked is set only while a listener is attached, so after detachListener an unauthorized
     * response no longer blocks the client.
     */
    private synchronized void notifyUnauthorized() {
        if (listener != null) {
            blocked = true;
            listener.onDisconnected();
        }
    }

    /**
     * Sends a request with no body through the cached Manager and discards the response. It
     * returns true whenever nothing is thrown, even when the result is null. HTTP and XSI errors
     * propagate; any other exception is logged and reported as false.
     */
    public boolean validateConnection(String url, String username, String password, boolean bearer, String bwProtocolVersion) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        try {
            Manager manager = getManager(url, username, password, bearer, userAgent);
            executeRequest(manager, 5, url, null, bwProtocolVersion, null);
            return true;
        } catch (HttpStatusException e) {
            throw e;
        } catch (XsiErrorException e) {
            throw e;
        } catch (Exception e) {
            Logger2.errorWithCause(Logger2.ccTagFor(RestClient.class), "", e);
            return false;
        }
    }

    /**
     * Wraps the body in a StringReader, or returns null when there was no body.
     */
    public Reader getDocument(String url, String username, String password, boolean bearer, String bwProtocolVersion) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Reader result = null;

        Manager manager = getManager(url, username, password, bearer, userAgent);
        String document = executeRequest(manager, 1, url, null, bwProtocolVersion, null);
        if (document != null) {
            result = new StringReader(document);
        }

        return result;
    }

    /**
     * Uses the cached Manager with null credentials, the same one fetchDocumentAnonymous uses.
     */
    public AuthChallenge probeAuthChallenge(String url) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Manager manager = getManager(url, null, null, false, userAgent);
        return fetchAuthChallenge(manager, url);
    }

    /**
     * Builds a one-off Manager with the token in the password slot and authentication code 3, and
     * never caches it. The Manager is released in finally whether the request succeeds or throws;
     * if it cannot be built, the result is null. No protocol version header is sent.
     */
    public String getWithDeviceToken(String url, String deviceToken) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        String result = null;

        Manager manager = createManager(url, null, deviceToken, userAgent, allowAllSslCertificates, 3);
        if (manager != null) {
            try {
                result = executeRequest(manager, 1, url, null, null, null);
            } catch (HttpStatusException|XsiErrorException e) {
                throw e;
            } finally {
                manager.release();
            }
        }

        return result;
    }

    /**
     * Same one-off pattern with authentication code 1, so these credentials never enter or reuse
     * the cache.
     */
    public String getWithCredentials(String url, String username, String password) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        String result = null;

        Manager manager = createManager(url, username, password, userAgent, allowAllSslCertificates, 1);
        if (manager != null) {
            try {
                result = executeRequest(manager, 1, url, null, null, null);
            } catch (HttpStatusException|XsiErrorException e) {
                throw e;
            } finally {
                manager.release();
            }
        }

        return result;
    }

    /**
     * Uses the cached non-bearer Manager with a fixed protocol version of 1.0 rather than one
     * supplied by the caller.
     */
    public Reader fetchDocument(String url, String username, String password) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Reader result = null;

        Manager manager = getManager(url, username, password, false, userAgent);
        String document = executeRequest(manager, 1, url, null, "1.0", null);
        if (document != null) {
            result = new StringReader(document);
        }

        return result;
    }

    /**
     * Same as fetchDocument with null credentials, sharing the anonymous cached Manager.
     */
    public Reader fetchDocumentAnonymous(String url) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Reader result = null;

        Manager manager = getManager(url, null, null, false, userAgent);
        String document = executeRequest(manager, 1, url, null, "1.0", null);
        if (document != null) {
            result = new StringReader(document);
        }

        return result;
    }

    /**
     * Forwards only to cached managers; the one-off managers built for token or credential
     * requests are not reached.
     */
    public synchronized void onNetworkAvailable() {
        for (Manager manager: managers.values()) {
            manager.networkAvailable();
        }
    }
    
    public synchronized void onNetworkUnavailable() {
        for (Manager manager: managers.values()) {
            manager.networkUnavailable();
        }
    }
    
    /**
     * Code 3 sends the payload with an XML UTF-8 content type; any reply body comes back as a
     * Reader, otherwise null.
     */
    public Reader postXml(String url, String username, String password, boolean bearer, String payload, String bwProtocolVersion) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Reader result = null;

        Manager manager = getManager(url, username, password, bearer, userAgent);
        String document = executeRequest(manager, 3, url, payload, bwProtocolVersion, null);
        if (document != null) {
            result = new StringReader(document);
        }

        return result;
    }

    /**
     * Same as postXml but with code 4, which also sends the XML content type.
     */
    public Reader putXml(String url, String username, String password, boolean bearer, String payload, String bwProtocolVersion) throws HttpStatusException, XsiErrorException {
        Logger2.debug(LOG_TAG, url);
        Reader result = null;

        Manager manager = getManager(url, username, password, bearer, userAgent);
        String document = executeRequest(manager, 4, url, payload, bwProtocolVersion, null);
        if (document != null) {
            result = new StringReader(document);
        }

        return result;
    }

    /**
     * Releases and drops every cached Manager, so later calls build fresh ones. The blocked flag
     * and the listener are left as they are.
     */
    public synchronized void releaseAll() {
        for (Manager manager: managers.values()) {
            manager.release();
        }
        managers.clear();
    }

    public synchronized void detachListener() {
        listener = null;
    }

    /**
     * Written by the library callback and read by the waiting thread after its second acquire; at
     * most one of the two fields is set per request.
     */
    private static class ResponseHolder {
        String data = null;
        Exception error = null;
    }
}
