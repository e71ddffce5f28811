/*
 * Shows hub web pages inside an Android fragment in one of two modes read from the fragment
 * arguments: a settings page or a contextual gadget tied to a buddy id. Each load first goes
 * through ensureHubToken. When a token must be fetched, requestHubToken runs asynchronously, and
 * its result reloads the page for the current mode with forceLogin set. The WebView client posts
 * hubData into each finished page, stores the WebView in a HubManager cache keyed by buddyId, and
 * turns authentication failures on the current page into one token retry before showing an HTML
 * error view.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.analytics.AnalyticsTracker;
import app.contacts.HubManager;
import io.reactivex.observers.DefaultObserver;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.util.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.ucaas.beta.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment hosting the hub WebView. bindViews must run before any load, because progressBar and
 * webView are only assigned there.
 */
public class HubFragment extends BaseFragment {
    public static final String TAG = HubFragment.class.getSimpleName();
    private WebView webView;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * Page mode from the "mode" argument. Value 15 drives loadSettingView and 31 drives
     * loadContextualView; for any other value bindViews loads nothing.
     */
    private int mode;
    /**
     * Counts token retries for the current page. The error handlers fetch a new token only while
     * it is zero, so the first authentication failure triggers a retry and the next one shows the
     * error view. It is reset only by non-forced loads, so the reload done after a retry keeps it
     * at one.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    /**
     * Full URL (base plus query) of the hub page last loaded. The error callbacks compare against
     * it case-insensitively and leave errors for any other URL to the default handling.
     */
    private String currentUrl;
    /**
     * Text spliced unquoted into a window.postMessage script, so it must already be a valid
     * JavaScript value, such as a JSON object literal.
     */
    private String hubData;
    private String buddyId;
    /**
     * Set once a page has finished loading or a cached WebView was reused. loadContextualView then
     * posts data to the existing page instead of loading the URL again.
     */
    private boolean cacheLoaded;
    /**
     * Start time in milliseconds of the current load, read by onPageFinished to log the duration.
     */
    private long pageStartTime = 0;

    /**
     * Requests a new hub token. On success it reloads the page for the current mode with
     * forceLogin true, which skips the token check and keeps retryCount. On failure it hides the
     * progress bar and shows the error message in the WebView.
     */
    private void requestHubToken() {
        Logger2.debug(TAG, "Hub::request for hub service");
        HubManager.getInstance().authenticateUser(new DefaultObserver<HubLoginToken>() {
            @Override
            public void onError(Throwable e) {
                final String finalMessage;
                finalMessage = e.getMessage();
                // The hiding of the progress bar and the error view are handed to postToActivity
                // rather than done directly inside the observer callback.
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.GONE);
                        showErrorView(finalMessage);
                    }
                });
                Logger2.debug(TAG, "Hub::log Hub token error: " + finalMessage);
            }

            @Override
            public void onNext(HubLoginToken hubLoginToken) {
                Logger2.debug(TAG, "Hub::log hub token received");
                // For a mode other than 15 or 31, the token is fetched but nothing is reloaded.
                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        // Mode 15 is the settings page, mode 31 the contextual gadget
                        if (mode == 15) {
                            loadSettingView(true);
                        }else if(mode == 31){
                            loadContextualView(hubData,true);
                        }
                    }
                });
            }

            // Completion needs no action, because onNext already triggered the reload.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * progressBar is only assigned in bindViews, so this must not be called before the view is
     * bound.
     */
    private void setProgressVisibility(int visible) {
        progressBar.setVisibility(visible);
    }

    /**
     * Utility method to strip query params from a URL before it is logged.
     *
     * @param url The URL to be cleaned up.
     * @return URL without the query part.
     */
    private String stripQuery(String url) {
        // A null URL is passed back as null, so the logging calls can hand WebView URLs straight
        // in.
        String toReturn = url;
        if (url == null) {
            return toReturn;
        }

        // Log only the URL and not params
        int qmark = url.indexOf('?');
        // Only the first '?' counts. For example, "page?a=1&b=2" becomes "page", and a URL without
        // '?' is returned unchanged.
        if (qmark != -1) {
            toReturn = url.substring(0, qmark);
        }

        return toReturn;
    }

    /**
     * Sets the WebView settings and installs the chrome and page clients. It must run before the
     * first load. It is skipped for a reused cached WebView, which keeps the clients it was given
     * when first configured.
     */
    private void configureWebView() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // File and content access are off, while JavaScript, DOM storage and script-opened windows
        // stay on. Popup windows are then caught by onCreateWindow below.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        // KitKat and later render through a hardware layer; older versions use a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setUserAgentString(Utils.getUserAgent());

        // The chrome client logs page console output and sends popup-window navigations to an
        // external browser.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger2.debug(TAG, "Hub::log Webview->Console sourceId:" + cm.sourceId() + "\nmsg:" + cm.message() + "\n line:" + cm.lineNumber());
                // A console error stores null as this buddy's cached WebView, so a later
                // contextual view finds no cached view and configures a new one.
                if (cm.messageLevel() != null && cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    HubManager.getInstance().cacheWebView(null, buddyId);
                }
                // Returning true marks the console message as handled.
                return true;
            }

            // The popup gets a WebView that is never attached to the layout; its only job is to
            // catch navigations and hand each URL to an ACTION_VIEW intent.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(Utils.getContext());
                // Both overloads are needed: the WebResourceRequest one is used from Lollipop on,
                // and the String one on older versions.
                newWebView.setWebViewClient(new WebViewClient() {
                    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri newUrl = request.getUrl();
                        //Open links in an external browser
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, newUrl);
                        newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Utils.startIntentSafely(newIntent);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri newUrl = Uri.parse(url);
                        //Open links in an external browser
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, newUrl);
                        newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Utils.startIntentSafely(newIntent);
                        return true;
                    }
                });

                // The transport carried in resultMsg.obj receives the new WebView. Sending the
                // message completes window creation, and returning true reports that a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // The page client times each load, posts hubData into finished pages, keeps the buddy
        // cache in step, and routes errors on the current page to a token retry or the error view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.debug(TAG, "onPageFinished, URL : "
                        + stripQuery(url));
                // For example, a start at 1000 ms and a finish at 3345 ms give 2345 ms, logged as
                // "2.345". pageStartTime is then moved to the finish time.
                long pageFinishedTime = System.currentTimeMillis();
                long timeTakenToLoadPage = pageFinishedTime - pageStartTime;
                pageStartTime = pageFinishedTime;
                Logger2.debug(TAG, "Hub::Log Progress bar Total time " + (timeTakenToLoadPage / 1000) + "." + (timeTakenToLoadPage % 1000));
                // Real pages receive hubData and are cached for this buddy. An empty or
                // about:blank URL drops the cache entry instead.
                if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {
                    //Data is posted to gadget after the web page is loaded.
                    String javascript = "javascript:window.postMessage(" + hubData + ",'" + url + "')";
                    // The page's own URL is passed as the postMessage target origin. Loading a
                    // javascript: URL runs the script in the page already shown.
                    webView.loadUrl(javascript);
                    cacheLoaded = true;
                    Logger2.debug(TAG, "Hub::log Webview cache is enabled and updated the cache with webview");
                    HubManager.getInstance().cacheWebView(webView, buddyId);
                } else {
                    HubManager.getInstance().cacheWebView(null, buddyId);
                }
                // The progress bar is hidden in both branches.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.debug(TAG, "onPageStarted : "
                        + stripQuery(url));
                // The progress bar is shown for every load, then hidden again right away for blank
                // pages, which also clear the cache entry.
                pageStartTime = System.currentTimeMillis();
                setProgressVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank")) {
                    HubManager.getInstance().cacheWebView(null, buddyId);
                    setProgressVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Error callback with integer codes; it applies the same rules as the
                // WebResourceError overload further down.
                String viewURL = view.getUrl();
                // Errors are handled only when the WebView is showing currentUrl; a null URL or
                // any other page falls through to the default handling.
                if (viewURL == null || !viewURL.equalsIgnoreCase(currentUrl)) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
                String message;
                switch (errorCode) {
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        // The first authentication error sends one token request. Any later one
                        // shows the formatted authentication-failed message.
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            requestHubToken();
                        } else {
                            message = String.format(getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.UC_One_Hub));
                            showErrorView(message);
                        }
                        break;
                    // Connection, lookup and timeout failures show the not-reachable message
                    // without a retry.
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_TIMEOUT:
                        message = String.format(getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.UC_One_Hub));
                        showErrorView(message);
                        break;
                    // Other error codes are ignored and the page stays as loaded.
                    default:
                        break;
                }
            }


            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // Retry once with a new hub token if the current hub page asks for authentication
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");
                String viewUrl = view.getUrl();
                // For example, the first request on currentUrl moves retryCount from 0 to 1 and
                // fetches a token. A second request, or one from another page, goes to the default
                // handler, which cancels it.
                if (retryCount.get() == 0 && viewUrl != null && viewUrl.equalsIgnoreCase(currentUrl)) {
                    retryCount.incrementAndGet();
                    requestHubToken();
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.debug(TAG, "onReceivedLoginRequest");
                // Only logged; the default handling is kept.
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger2.debug(TAG, "onReceivedSslError");
                // Only logged; the default handling, which cancels the load, is kept.
                super.onReceivedSslError(view, handler, error);
            }
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                String viewURL = view.getUrl();
                // A null error maps to code 0, which matches no case and is ignored.
                int errorCode = error != null ? error.getErrorCode() : 0;
                // Requests for subresources are also left to the default handling, so only a
                // main-frame failure of the current page reaches the switch.
                if (viewURL == null || !viewURL.equalsIgnoreCase(currentUrl) || (request != null && !request.isForMainFrame())) {
                    super.onReceivedError(view, request, error);
                    return;
                }
                String message;
                switch (errorCode) {
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            requestHubToken();
                        } else {
                            message = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.UC_One_Hub));
                            showErrorView(message);
                        }
                        break;
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_TIMEOUT:
                        message = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.UC_One_Hub));
                        showErrorView(message);
                        break;
                    default:
                        break;
                }
            }

            @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // The request URL is preferred; the WebView's URL is used only when the request
                // has none.
                Uri requestUrl = request.getUrl();
                String url;
                if (requestUrl != null) {
                    url = requestUrl.toString();
                } else {
                    url = view.getUrl();
                }
                // A null response maps to status 0, which is ignored.
                int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;

                // Subresource requests carry their own URL, so in practice only the HTTP status of
                // the current page itself is acted on.
                if (url == null || !url.equalsIgnoreCase(currentUrl)) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    return;
                }

                String message;
                // Status 401 or 403 gets the same single token retry as the authentication errors.
                // Other statuses are ignored.
                switch (statusCode) {
                    case 401:
                    case 403:
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            requestHubToken();
                        } else {
                            message = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.UC_One_Hub));
                            showErrorView(message);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }



    /**
     * Shows the contextual gadget with data, either by loading its URL or by posting to an already
     * loaded page. The hub config detail must be non-null here, since it is used without a check.
     */
    public void loadContextualView(String data,boolean forceLogin) {
        hubData = data;
        String hubUrl = HubManager.getInstance().getHubConfigDetail().getContextualGadgetUrl();
        // Proceeds only with a non-empty URL and when ensureHubToken did not just start a token
        // fetch. If it did, that fetch's onNext calls this again with forceLogin true and the
        // stored hubData.
        if (!TextUtils.isEmpty(hubUrl) && !ensureHubToken(forceLogin)) {
            if(!cacheLoaded) {
                Logger2.debug(TAG, "Hub contextual page not loaded, loading now.");
                AnalyticsTracker.getInstance().trackScreen("Hub Contextual Gadget");
                // The parameters are joined after '?'. For example, base "gadget" and params "a=1"
                // give currentUrl "gadget?a=1".
                String url = HubManager.getInstance().buildHubUrlParams(31);
                currentUrl = hubUrl + '?' + url;
                // A non-forced load is a fresh request and resets the retry count. A forced one
                // comes from the retry path and keeps it.
                if (!forceLogin) {
                    retryCount.set(0);
                }
                Logger2.debug(TAG, "Hub::log loadContextualView :  " + hubUrl + url);
                webView.loadUrl(currentUrl);
            } else {
                // The page is already loaded, so only the new data is posted. currentUrl is still
                // rebuilt, because it serves as the target origin and the error-matching URL.
                Logger2.debug(TAG, "Hub::log contextual page loaded");
                setProgressVisibility(View.GONE);
                String url = HubManager.getInstance().buildHubUrlParams(31);
                currentUrl = hubUrl + '?' + url;
                String javascript = "javascript:window.postMessage(" + data + ",'" + currentUrl + "')";
                webView.loadUrl(javascript);
                Logger2.debug(TAG, "Hub::log Post Message data to the loaded webPage");
            }
        } else {
            Logger2.debug(TAG, "Not loading Contextual page since URL is Null or Token is expired : " + hubUrl);
        }
    }

    /**
     * Replaces the WebView content with a minimal HTML page showing the message.
     */
    public void showErrorView(String errorMessage) {
        Logger2.debug(TAG, "Hub::log Loading error view with errorMessage ("+errorMessage+" )");
        // Escape the message so that it cannot inject markup or scripts into the page
        String safeMessage = errorMessage != null ? TextUtils.htmlEncode(errorMessage) : null;
        String htmlContent = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>"
                + safeMessage +
                "</p></div>";
        // No base URL, MIME type or history URL is given; only the HTML text and its encoding.
        webView.loadDataWithBaseURL(null, htmlContent,
                null, "utf-8", null);
    }

    /**
     * Loads the settings page with the same token check and retry reset as the contextual view. It
     * returns silently when no hub config detail exists.
     */
    public void loadSettingView(boolean forceLogin) {
        if(HubManager.getInstance().getHubConfigDetail() == null) {
            return;
        }
        String hubUrl = HubManager.getInstance().getHubConfigDetail().getSettingsUrl();
        // When ensureHubToken starts a fetch, its onNext calls this again with forceLogin true.
        if (!TextUtils.isEmpty(hubUrl) && !ensureHubToken(forceLogin)) {
            AnalyticsTracker.getInstance().trackScreen("Hub Settings");
            String url = HubManager.getInstance().buildHubUrlParams(15);
            currentUrl = hubUrl + '?' + url;
            if (!forceLogin) {
                retryCount.set(0);
            }
            Logger2.debug(TAG, "Hub::log loadSettingView : " + hubUrl + url);
            webView.loadUrl(currentUrl);
        } else {
            Logger2.debug(TAG, "Not loading setting since URL is Null or Token is expired : " + hubUrl);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        mode = data.getInt("mode");
        buddyId = data.getString("buddyId");
        if (mode == 15) {
            // In settings mode, the options menu is enabled only on devices where the isTablet
            // resource is false.
            setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent and is attached by the fragment framework when
        // returned.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        initToolbar3();
        initListeners();
        initData();
    }

    /**
     * No toolbar setup is needed for this fragment.
     */
    public void initToolbar3() {

    }

    /**
     * No listeners are needed beyond the WebView clients set in configureWebView.
     */
    public void initListeners() {
    }

    /**
     * The hub screen adds no toolbar menu.
     */
    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
    }

    /**
     * The hub screen sets no navigation.
     */
    @Override
    protected void setNavigation(boolean searchMode, int visibilityMode, View.OnClickListener listener) {
    }

    /**
     * No menu item is consumed here.
     */
    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * Returns true only when a non-forced load found the token missing or expired and started a
     * fetch, meaning the caller must not load now. Forced loads skip the check and always get
     * false.
     */
    public boolean ensureHubToken(boolean forceLogin) {
        if (!forceLogin) {
            if (HubManager.getInstance().getHubToken(true) == null || HubManager.getInstance().isTokenExpired()) {
                Logger2.debug(TAG, "Hub::log Getting the new hub token either existing token might have expired or empty token");
                requestHubToken();
                setProgressVisibility(View.VISIBLE);
                // The progress bar stays visible until the fetch's reload finishes or its error
                // view is shown.
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the views and prepares the WebView for the mode. Settings mode starts its load
     * immediately, while contextual mode waits for a loadContextualView call.
     */
    public void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        if (mode == 31) {
            WebView cachedWebView = HubManager.getInstance().getCachedWebView(buddyId);
            if (cachedWebView == null) {
                configureWebView();
            } else {
                // The cached WebView is detached from its old parent, since a View can have only
                // one, and is added to the parent of the layout's WebView. From then on it is the
                // webView this fragment uses.
                ViewGroup currentWebParentView = (ViewGroup) webView.getParent();
                ViewGroup parentLayoutOfCachedWebView = (ViewGroup) cachedWebView.getParent();
                parentLayoutOfCachedWebView.removeView(cachedWebView);
                currentWebParentView.addView(cachedWebView);
                webView = cachedWebView;
                // The reused WebView already holds a loaded gadget page, so later
                // loadContextualView calls only post data to it.
                cacheLoaded = true;
            }
        } else if (mode == 15){
            // Settings mode never reuses a cached WebView; it always configures and loads a fresh
            // page.
            configureWebView();
            loadSettingView(false);
        }
    }

    /**
     * No further data setup is needed after the views are bound.
     */
    public void initData() {
    }
}
