/*
 * Shows the web-based call settings page inside a WebView. initViews configures the WebView,
 * resets the retry counter and starts a load: the URL comes from a string resource in Ml mode, or
 * otherwise from the HTTP manager's config, and goes to a CallSettingsFetcher that is given this
 * fragment as its LogSink. The LogSink callbacks post work to the activity to render returned
 * HTML, follow a redirect through a fresh fetch, or show an error page. The WebViewClient tracks
 * the current page URL. For errors on that page it retries once on authentication failures, then
 * shows an inline error page for authentication or unreachable-host errors.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.analytics.AnalyticsTracker;
import app.contacts.CallSettingsFetcher;
import app.directory.HttpManager;
import app.listeners.LogSink;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class WebCallSettingsFragment extends BaseFragment implements LogSink {

    public static final String TAG = WebCallSettingsFragment.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * Set in onPageStarted. The error handlers act only on errors whose URL matches it
     * case-insensitively; other errors go to the default handling.
     */
    private String currentPageUrl;
    /**
     * Counts reloads triggered by authentication errors. initViews resets it to 0, the first
     * authentication error raises it to 1 and reloads, and any later one shows the authentication
     * error page.
     */
    private AtomicInteger loadAttempts = new AtomicInteger();

    /**
     * Outside Ml mode with no config details the URL stays null, and an empty string is passed to
     * the fetcher.
     */
    private void loadCallSettingsUrl() {
        String url = null;
        if (Utils.isMlMode()) {
            url = getString(R.string.webCallSettingsUrl);
        } else {
            if (HttpManager.getInstance().getConfigDetails() != null) {
                 url = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
            }
        }
        loadUrl(TextUtils.isEmpty(url) ? "" : url);
    }

    private void loadUrl(String url) {
        // The spinner shows before the fetch starts; onPageFinished or showLoadError hides it
        // again.
        setProgressVisibility(View.VISIBLE);
        // The fragment is passed as the LogSink; its logError, logMessage and logInfo callbacks
        // each check the activity before posting any work.
        CallSettingsFetcher fetcher = new CallSettingsFetcher(getActivity(), this, null, url);
        fetcher.fetchCallSettings();
    }

    /**
     * progressBar is assigned in initViews, so this must not run before that.
     */
    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    private void hideKeyboard() {
        // requireNonNull throws when getActivity() returns null, and the catch logs this instead
        // of letting onDestroy fail.
        try {
            InputMethodManager inputManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "", e);
        }
    }

    private void configureWebView() {
        webView.setScrollBarStyle(0);
        // File and content access are off, while JavaScript and DOM storage are on, so the page
        // can run scripts but cannot read local files through this WebView.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(Utils.getUserAgent());
        webView.setBackgroundColor(DynamicBranding.getBrandedColor(requireContext(), R.color.ContentBackground));

        // API 19 and newer render the WebView on a hardware layer; older versions fall back to a
        // software layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger2.debug(TAG, "Webview->Console sourceId:" + cm.sourceId() + "\nmsg:" + cm.message() + "\n line:" + cm.lineNumber());
                // Returning true marks the console message as handled after it is written to the
                // debug log.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, android.os.Message resultMsg) {

                // The new WebView goes back through the transport, and sending resultMsg completes
                // the new-window request.
                WebView newWebView;
                ViewGroup parent = (ViewGroup) webView.getParent();
                newWebView = new WebView(Utils.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.debug(TAG, "onPageFinished, URL : " + url);
                setProgressVisibility(View.GONE);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.debug(TAG, "onPageStarted : " + url);
                // Recording the URL here lets the error handlers tell errors on the main page from
                // errors on other loads.
                currentPageUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            // This is the pre-M callback. It has no request to check for the main frame, so it
            // compares only the view URL with currentPageUrl.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger2.debug(TAG, "onReceivedError");
                Logger2.debug(TAG, "Error Code: " + errorCode + " Description: " + description);

                String viewUrl = view.getUrl();
                if (viewUrl != null && viewUrl.equalsIgnoreCase(currentPageUrl)) {
                    // Timeout, connect and host-lookup errors show the not-reachable page; any
                    // other code is ignored here.
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            // Fall back to generic error screen only after one load
                            if (loadAttempts.get() == 0) {
                                // Example: the first authentication error, with loadAttempts at 0,
                                // raises it to 1 and fetches again; a second one reaches the else
                                // branch and shows the authentication-failed page.
                                loadAttempts.incrementAndGet();
                                loadCallSettingsUrl();
                            } else {
                                String msg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.call_settings));
                                showErrorPage(msg);
                            }
                            break;
                        case WebViewClient.ERROR_TIMEOUT:
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                            String msgStr = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.call_settings));
                            showErrorPage(msgStr);
                            break;
                        default:
                            break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // This is the API 23 overload. A null error leaves errorCode at 0, which falls to the
            // default case and shows nothing.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.debug(TAG, "onReceivedError M");
                if (error != null) {
                    Logger2.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }

                String viewUrl = view.getUrl();

                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getErrorCode();
                }
                // Sub-resource failures, such as a missing image, go to the default handling even
                // when the page URL matches.
                if (request != null && request.isForMainFrame() && viewUrl != null && viewUrl.equalsIgnoreCase(currentPageUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            // Fall back to generic error screen only after one load
                            if (loadAttempts.get() == 0) {
                                loadAttempts.incrementAndGet();
                                loadCallSettingsUrl();
                            } else {
                                String msg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.call_settings));
                                showErrorPage(msg);
                            }
                            break;
                        case WebViewClient.ERROR_TIMEOUT:
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                            String msgStr = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.call_settings));
                            showErrorPage(msgStr);
                            break;
                        default:
                            break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            // HTTP status handling uses the request URL, or the view URL when the request has
            // none, and compares it with currentPageUrl.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.debug(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    Logger2.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                Uri tempRequestUrl = request.getUrl();
                String requestUrl;
                if (tempRequestUrl != null) {
                    requestUrl = tempRequestUrl.toString();
                } else {
                    requestUrl = view.getUrl();
                }

                int statusCode = 0;
                if (errorResponse != null) {
                    statusCode = errorResponse.getStatusCode();
                }

                if (requestUrl != null && requestUrl.equalsIgnoreCase(currentPageUrl)) {
                    // Statuses 401 and 403 get the same single retry as the network authentication
                    // errors above.
                    switch (statusCode) {
                        case 401:
                        case 403:

                            // Fall back to generic error screen only after one load
                            if (loadAttempts.get() == 0) {
                                loadAttempts.incrementAndGet();
                                loadCallSettingsUrl();
                            } else {
                                String msg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.call_settings));
                                showErrorPage(msg);
                            }
                            break;
                        default:
                            // Not found and any server error
                            if (statusCode == 404 || (statusCode >= 500 && statusCode <= 599)) {
                                // Only 404 and 500 to 599 show the not-reachable page. For
                                // example, 503 does, while 400 or 410 are ignored here.
                                String msg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.call_settings));
                                showErrorPage(msg);
                            }
                            break;

                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            // Unlike the other handlers, this one also shows the authentication error page when
            // the URL does not match. A retry happens only for the first challenge on the current
            // page.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");

                String viewUrl = view.getUrl();

                // Fall back to generic error screen only after one load
                if (loadAttempts.get() == 0 && viewUrl != null && viewUrl.equalsIgnoreCase(currentPageUrl)) {
                        loadAttempts.incrementAndGet();
                        loadCallSettingsUrl();
                } else {
                    String msg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), Utils.getContext().getString(R.string.call_settings));
                    showErrorPage(msg);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.debug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            // SSL errors are only logged here before being passed to the default WebViewClient
            // handling.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger2.debug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Guards LogSink callbacks that arrive after the activity is gone or finishing, so no UI work
     * is posted to it.
     */
    private boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * A throwable with a non-empty message shows that message; a null throwable or an empty
     * message shows the generic not-reachable text.
     */
    private void showLoadError(final Throwable error) {
                String msg = null;
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    msg = error.getMessage();
                    Logger2.errorWithCause(TAG, error.getMessage(), error);
                } else {
                    msg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), Utils.getContext().getString(R.string.call_settings));
                }
                setProgressVisibility(View.GONE);
                showErrorPage(msg);
    }

    private void loadHtmlData(final String url, final String data) {
        // The URL serves as both base and history URL, so relative links in the fetched HTML
        // resolve against it.
        webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", url);
    }

    private void loadRedirect(final String url) {
        // A redirect starts a new fetch through loadUrl instead of loading the URL in the WebView
        // directly, and loadAttempts is left unchanged.
        loadUrl(url);
    }

    @Override
    public void logError(Throwable error) {
        if (!isActivityGone()) {
            // The activity check happens only at posting time; showLoadError itself runs later
            // through postToActivity.
            postToActivity(() -> showLoadError(error));
        }
    }

    public void showErrorPage(String errorMessage) {
        Logger2.debug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        // The message is HTML-encoded so characters such as < or & display as text, and a null
        // message becomes the text null through String.valueOf. The background uses the branded
        // content colour, and the text colour follows dark mode.
        String errorHtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: " + Utils.getHexColorString(R.color.ContentBackground) + "; font-family: sans-serif; color:" + (Utils.isDarkMode(requireContext()) ? "white" : "black")  + ";}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">" +
                "<div>" +
                "<p>" + TextUtils.htmlEncode(String.valueOf(errorMessage)) + "</p>" +
                "</div>";
        webView.loadDataWithBaseURL(null, errorHtml, null, "utf-8", null);
    }

    @Override
    public void logMessage(String data, String url) {
        if (!isActivityGone()) {
            // data is rendered as HTML with url as its base through loadHtmlData.
            postToActivity(() -> loadHtmlData(url, data));
        }
    }

    /**
     * The resId argument is ignored; the home button is set with the back icon.
     */
    @Override
    protected void setNavigation(boolean isSettings, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(isSettings, listener, R.drawable.ic_toolbar_back);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, R.drawable.ic_toolbar_back, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public void logInfo(String url) {
        if (!isActivityGone()) {
            // The url is treated as a redirect target and fetched again through loadUrl.
            postToActivity(() -> loadRedirect(url));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackScreen("Web Call Settings");
        // Phones add an options menu; tablets do not.
        boolean isTablet = getResources().getBoolean((R.bool.isTablet));
        setHasOptionsMenu(!isTablet);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
    }

    @Override
    public void onDestroy() {
        // hideKeyboard runs before super.onDestroy and catches its own failures, so teardown goes
        // on even when the activity is already null.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupToolbarHook();
        setupListeners();
        setupObservers();
    }

    public void initViews(View rootView) {
        initToolbar();
        setToolbarTexts(getString(R.string.call_settings), null, null, null, null);
        // progressBar and webView must be assigned before configureWebView and the load below,
        // since both use them.
        progressBar = rootView.findViewById(R.id.progressBar);
        webView = (WebView) rootView.findViewById(R.id.webview);
        configureWebView();

        // Clear load attempts as we're starting a fresh load
        loadAttempts.set(0);
        // Each view creation resets the counter and starts a fresh load, so a recreated view gets
        // its own single retry.
        loadCallSettingsUrl();
    }

    public void setupListeners() {
    }

    public void setupToolbarHook() {

    }

    public void setupObservers() {

    }
}
