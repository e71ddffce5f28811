/*
 * Shows one configured link in a full-screen dialog WebView and routes the page's loading, errors
 * and navigation between the WebView, the hosting HomeScreenActivity and a CallSettingsFetcher.
 * setLink must be called before onCreate, and onViewCreated then binds views and either reuses a
 * cached WebView or configures a new one that asks the activity to fetch details for the link.
 * loadLinkUrl starts a fetch task whose LogSink callbacks come back here and are moved to the UI
 * thread to load HTML, follow a redirect or show an error page. The WebViewClient shares the
 * hasError, lastStartedUrl, tokenRetried and optionalLink fields to decide between a token retry,
 * an error page, and caching the WebView once the page finishes.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.contacts.CallSettingsFetcher;
import app.contacts.NetworkState;
import app.directory.HttpManager;
import app.listeners.LogSink;
import app.log.Logger2;
import app.ui2.Refreshable;

import java.net.HttpURLConnection;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Utils;

public class WebLinkDialogFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener,
        Refreshable, View.OnClickListener, LogSink {

    public static final String TAG = WebLinkDialogFragment.class.getSimpleName();

    /**
     * The link being shown; onCreate dismisses the dialog if it is still null, so setLink has to
     * run first.
     */
    private LinkBean.Link link;
    private String linkTitle;
    /**
     * Last URL handed to loadLinkUrl or loadUrl; stored but not read by any code here.
     */
    private String currentUrl;
    private Refreshable dismissListener;
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    private ImageView actionButton;
    private View rootView;
    /**
     * URL from the most recent onPageStarted; error callbacks compare against it to tell failures
     * of the page itself from failures of other requests.
     */
    private String lastStartedUrl;
    /**
     * Set when a token retry begins and reset on every page start, so each page load gets at most
     * one retry.
     */
    private boolean tokenRetried;
    /**
     * Copy of link with OptionalBWToken rewritten to BWToken, kept while a retry is in flight; the
     * toolbar action button clears it.
     */
    private LinkBean.Link optionalLink;
    /**
     * Whether the current page load has failed; onPageFinished uses it to either cache the WebView
     * or drop it from the cache.
     */
    private boolean hasError;

    /**
     * Picks the cache mode for new WebViews: true only when the deployment's landing page link has
     * a refresh policy of appForeground or pageFocus (case-insensitive); a missing config,
     * deployment model, link or empty policy gives false.
     */
    private boolean shouldReloadOnResume() {
        //if "appForeground" or "pageFocus"
        ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
        if (configBean != null  && configBean.getDeploymentModel() != null) {
            LinkBean.Link link = configBean.getDeploymentModel().getLandingPageLink();
            if (link != null && !TextUtils.isEmpty(link.getLandingPageRefreshPolicy())) {
                if (link.getLandingPageRefreshPolicy()
                        .equalsIgnoreCase("appForeground")
                        || link.getLandingPageRefreshPolicy()
                        .equalsIgnoreCase("pageFocus")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when it has dealt with the URL itself so the WebView must not load it; empty
     * URLs and network URLs return false and load normally.
     */
    private boolean handleUrlOverride(String url, WebView view) {
        if (TextUtils.isEmpty(url) || URLUtil.isNetworkUrl(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A scheme equal to the app's primary URL scheme string is offered to the activity as a
        // deep link first, and falls through to a generic view intent if the activity does not
        // handle it.
        if (Utils.getContext().getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme) && getActivity() != null
                && getActivity() instanceof HomeScreenActivity) {
            if (((HomeScreenActivity) getActivity()).handleDeepLink(uri, view))
                return true;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With no activity attached, the intent is not started from an activity context, which on
        // Android needs FLAG_ACTIVITY_NEW_TASK.
        if(getActivity()  == null){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Utils.startIntentSafely(intent);
        return true;
    }

    /**
     * Called from onViewCreated with the inflated root; also decides whether a cached WebView
     * replaces the one from the layout.
     */
    public void bindViews(View rootView) {
        titleView = rootView.findViewById(R.id.toolbar_title);
        titleView.setText(linkTitle);
        actionButton = rootView.findViewById(R.id.toolbar_action_btn);
        Utils.tintImageView(actionButton, R.color.ControlBackground);
        actionButton.setOnClickListener(this);

        ImageView cancelButton = rootView.findViewById(R.id.toolbar_close);
        Utils.tintImageView(cancelButton, R.color.PrimaryText);
        cancelButton.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.progressBar);

        webView = rootView.findViewById(R.id.webview);
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent keEvent)
            {
                // Only ACTION_UP is handled, so each press steps back once; returning false when
                // there is no history lets the dialog handle the back key.
                if((keyCode == KeyEvent.KEYCODE_BACK) && keEvent.getAction() == KeyEvent.ACTION_UP)
                {
                    return goBackIfPossible();
                }
                else
                    return false;
            }
        });
        // Links not marked keep-loaded hide the action button and always get a fresh WebView;
        // keep-loaded links show it and try the cache first.
        if (!link.isKeepLoaded()) {
            actionButton.setVisibility(View.GONE);
            initWebView();
        } else {
            actionButton.setVisibility(View.VISIBLE);
            WebView webview = Utils.getCachedWebViewPrimary(link.getUrl());
            if (webview != null) {
                Logger2.debug(TAG, "Load view from cache");
                // Move the cached WebView from its previous container into this layout
                ViewGroup parent = (ViewGroup) webView.getParent();
                ((ViewGroup) webview.getParent()).removeView(webview);
                // The cached WebView is added to the placeholder's parent, and the webView field
                // is switched to it so every later call goes to the reused view.
                parent.addView(webview);
                webView = webview;
                // The clients are installed again because their callbacks read this fragment's
                // fields and views, not those of the fragment that created the cached view.
                setWebClients();
                if (link.isUsePageTitle() && !TextUtils.isEmpty(webView.getTitle())) {
                    titleView.setText(webView.getTitle());
                }
            } else {
                initWebView();
            }
        }
    }

    /**
     * Also used by the action button as a full reload; it resets settings and clients and then
     * either shows the offline error page or asks the activity to fetch details for link.
     */
    private void initWebView() {
        Logger2.debug(TAG, "initialize WebView");

        //Set default state for WebView Settings.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        // The refresh policies from shouldReloadOnResume bypass the HTTP cache; otherwise the
        // normal cache rules apply.
        webView.getSettings().setCacheMode(shouldReloadOnResume() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setWebClients();
        // No network means no request at all; the not-reachable message is formatted with the link
        // title and shown in the WebView.
        if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
            Logger2.debug(TAG, "no internet connection");
            String errorMessage = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), linkTitle);
            showErrorPage(errorMessage);
        } else {
            ((HomeScreenActivity) getActivity()).fetchContactDetails(link, false, true);
        }
    }

    /**
     * Entry point for a fetched URL: records it and starts a CallSettingsFetcher that reports back
     * through the LogSink methods.
     */
    public void loadLinkUrl(String url) {
        currentUrl = url;
        startLoadTask(url);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_link_veiw, null, false);
        getDialog().setOnDismissListener(this);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    public void initLayout() {
    }

    /**
     * Unlike loadLinkUrl, loads straight into the WebView without a fetch task or progress bar
     * change.
     */
    public void loadUrl(String url) {
        currentUrl = url;
        webView.loadUrl(url);
    }

    public void initListeners() {
    }

    public void initData() {
    }

    /**
     * Builds a small HTML page around the message, which is HTML-encoded first; String.valueOf
     * turns a null message into the text "null".
     */
    public void showErrorPage (String errorMessage) {
        Logger2.debug(TAG, "Hub::" +"log Loading error view with errorMessage (" + errorMessage + " )");
        final String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n<head>\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n<style>\n    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n</style>\n</head>\n<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">"+
                "<div><p>" + TextUtils.htmlEncode(String.valueOf(errorMessage)) +"</p></div>";
        // A null base URL and history URL load the page without tying it to any site.
        webView.loadDataWithBaseURL(null,html,null,"utf-8",null);
    }

    /**
     * Returns false when there is no WebView or no history, which the key listener uses to let the
     * back press reach the dialog.
     */
    public boolean goBackIfPossible() {
        if (webView == null || !webView.canGoBack()) {
            return false;
        }
        Logger2.debug(TAG, "WebView back handle");
        webView.goBack();
        return true;
    }

    /**
     * Used only for log output; a case-insensitive BWToken or token assignment and its value up to
     * the next '&' or the end is replaced, so "token=abc" becomes "******&"; empty or null input
     * gives an empty string.
     */
    public String maskToken(String input) {
        return !TextUtils.isEmpty(input) ? input.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&|$)", "******&") : "";
    }

    public void setDismissListener(Refreshable dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_action_btn:
                // Clearing optionalLink before reloading makes the next fetch use the link's own
                // URL rather than a retried token URL.
                optionalLink = null;
                initWebView();
                break;
            case R.id.toolbar_close:
                HomeScreenActivity activity = (HomeScreenActivity) getActivity();
                activity.dismissCurrentDialog();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a link there is nothing to show, so the dialog closes itself; onViewCreated
        // checks again and skips binding.
        if (link == null) {
            dismiss();
            return;
        }

        linkTitle = link.getTitle();
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        AnalyticsTracker.getInstance().trackScreen("Web Link");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told before the superclass finishes the dismissal.
        if (dismissListener != null) {
            dismissListener.refresh();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (link == null) {
            return;
        }

        // Order matters: bindViews needs link and linkTitle, which onCreate set; the remaining
        // init hooks have empty bodies.
        bindViews(view);
        initListeners();
        initLayout();
        initData();
    }

    @Override
    public void refresh() {
        Logger2.debug(TAG, "on dialog dismiss");
    }

    /**
     * The LogSink callbacks use this to drop results that arrive after the activity is gone or
     * finishing.
     */
    private boolean isActivityUnavailable() {
        if (getActivity() == null || getActivity().isFinishing()) return true;

        return false;
    }

    private void showLoadError(final Throwable th) {
        Logger2.errorWithCause(TAG, th.getMessage(), th);
        setProgressVisible(View.GONE);
        showErrorPage(th.getMessage());
    }


    /**
     * The source URL is used as base URL and history URL, so relative links in the fetched HTML
     * resolve against it and back navigation reports it.
     */
    private void loadHtmlData(final String url, final String html) {
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
    }

    /**
     * A redirect location starts a new fetch task rather than loading directly in the WebView.
     */
    private void redirectTo(final String location) {
        startLoadTask(location);
    }

    private void startLoadTask(String url) {
        setProgressVisible(View.VISIBLE);
        // The fragment passes itself as the LogSink, so the task's results arrive in logError,
        // logMessage or logInfo.
        CallSettingsFetcher task = new CallSettingsFetcher(getActivity(), this, link, url);
        task.fetchCallSettings();
    }

    private void setWebClients() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger2.debug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() +
                                    "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit-test extra holds the link target of the tapped element; it is opened
                // through a view intent, and returning false means no new WebView window is
                // created.
                String href = view.getHitTestResult().getExtra();
                if (href == null) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                Utils.startIntentSafely(intent);
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Returns true when no error page should be shown: either a retry already happened
            // since the last page start or one has just been started. Returns false when a retried
            // URL is failing again or no OptionalBWToken is present, so callers show the
            // authentication error.
            private boolean handelAuthFailure(String aFailedUrl) {
                Logger2.debug(TAG, "handelAuthFailure");
                if(tokenRetried) {
                    return true;
                }
                String tokenUrl = link.getUrl();
                // With optionalLink already set, a failure of the page that was just started means
                // the BWToken URL itself failed.
                if(optionalLink != null && (TextUtils.isEmpty(aFailedUrl) || aFailedUrl.equalsIgnoreCase(lastStartedUrl))) {
                    return false;
                }
                if(tokenUrl != null && tokenUrl.contains("OptionalBWToken")) {
                    LinkBean.Link tokenLink = null;
                    try {
                        tokenRetried = true;
                        if (tokenUrl.contains("OptionalBWToken"))
                            tokenUrl = tokenUrl.replaceAll("OptionalBWToken", "BWToken");
                        Logger2.debug(TAG, "optionalBWToken replaced on error "
                                + tokenUrl.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                        // The link is cloned so the original keeps its OptionalBWToken URL; only
                        // the copy carries the rewritten one.
                        tokenLink = (LinkBean.Link) link.clone();
                        tokenLink.setUrl(tokenUrl);
                        optionalLink = tokenLink;
                        ((HomeScreenActivity) getActivity()).fetchContactDetails(optionalLink, false, true);
                        return true;
                    } catch (CloneNotSupportedException e) {
                        Logger2.errorWithCause(TAG, "Error while clone link object", e);
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.debug(TAG, "onPageFinished, URL : " + maskToken(url));
                // A successful load uses the page title when configured and, for keep-loaded
                // links, stores this WebView in the cache under the link URL.
                if(!hasError) {
                    if (link.isUsePageTitle() && !TextUtils.isEmpty(view.getTitle())) {
                        titleView.setText(view.getTitle());
                    }
                    if (link.isKeepLoaded()) {
                        Logger2.debug(TAG, "Persistent view is enabled and updated the cache with webview");
                        Utils.cacheWebViewSized(webView, link.getUrl());
                    }
                } else {
                    if (link.isKeepLoaded()) {
                        Logger2.debug(TAG, "Persistent view removed form cache");
                        // Passing null removes the cache entry, so an errored page is not reused
                        // next time.
                        Utils.cacheWebViewSized(null, link.getUrl());
                    }
                }
                setProgressVisible(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.debug(TAG, "onPageStarted : " + maskToken(url));
                // A new page start allows one more token retry and becomes the reference for
                // main-page error checks.
                tokenRetried = false;
                lastStartedUrl = url;
                // An empty or about:blank start leaves an earlier error flagged.
                if(!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank"))
                    hasError = false;
                setProgressVisible(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger2.debug(TAG, "onReceivedError");
                Logger2.debug(TAG, "Error Code: " + errorCode + " Description: " + description);
                hasError = true;
                String url = view.getUrl();
                // Errors are mapped to messages only when the WebView is still on the URL that was
                // started; other error codes just stay flagged in hasError.
                if(url != null && url.equalsIgnoreCase(lastStartedUrl))
                    switch(errorCode) {
                        case ERROR_AUTHENTICATION:
                        case ERROR_PROXY_AUTHENTICATION:
                            String errorMessage = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), linkTitle);
                            showErrorPage(errorMessage);
                            break;
                        case ERROR_CONNECT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_TIMEOUT:
                            String errorMessage1 = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), linkTitle);
                            showErrorPage(errorMessage1);
                            break;
                    }
                else super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");
                hasError = true;
                // The failed request is flagged and, if no token retry takes over, replaced with
                // the authentication error page.
                if(!handelAuthFailure(view.getUrl())) {
                    String errorMessage = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), linkTitle);
                    showErrorPage(errorMessage);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.debug(TAG, "onReceivedHttpError");
                if (errorResponse != null)
                    Logger2.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                hasError = true;
                String url = null;
                Uri uri = request.getUrl();
                if(uri != null) {
                    url = uri.toString();
                } else {
                    url = view.getUrl();
                }
                // A missing response counts as status 0, which is never treated as 401.
                int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if(!handelAuthFailure(url)) {
                        String errorMessage = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), linkTitle);
                        showErrorPage(errorMessage);
                    }
                } else if(url != null && url.equalsIgnoreCase(lastStartedUrl)) {
                    String errorMessage = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), linkTitle);
                    showErrorPage(errorMessage);
                } else {
                    hasError = false;
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.debug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Flags the load as failed so the WebView is not cached, then leaves the decision
                // to the default handler.
                hasError = true;
                Logger2.debug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.debug(TAG, "OverrideUrlLoading, URL : " + maskToken(url));
                // Both overloads pass the fragment's webView field, not the callback's view, to
                // handleUrlOverride.
                if (handleUrlOverride(url, webView)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if((request != null) && (request.getUrl() != null)){
                    String url=request.getUrl().toString();
                    Logger2.debug(TAG, "LP OverrideUrlLoading, URL : " + maskToken(url));
                    if (handleUrlOverride(url, webView)) return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.debug(TAG, "onReceivedError M");
                if (error != null)
                    Logger2.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                // Errors from subframes and other subresources are ignored completely and do not
                // set hasError.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                hasError = true;
                String url = view.getUrl();
                int statusCode = error != null ? error.getErrorCode() : 0;
                if(url != null && url.equalsIgnoreCase(lastStartedUrl))
                    switch(statusCode) {
                        case ERROR_AUTHENTICATION:
                        case ERROR_PROXY_AUTHENTICATION:
                            String errorMessage = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), linkTitle);
                            showErrorPage(errorMessage);
                            break;
                        case ERROR_CONNECT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_TIMEOUT:
                            String errorMessage1 = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), linkTitle);
                            showErrorPage(errorMessage1);
                            break;
                    }
                else super.onReceivedError(view, request, error);
            }
        });
    }

    private void setProgressVisible(int status) {
        progressBar.setVisibility(status);
    }

    @Override
    public void logError(final Throwable th) {
        // Results are dropped once the activity is unavailable; otherwise showing the error runs
        // on the UI thread because the WebView and progress bar are touched.
        if (isActivityUnavailable()) return;
            this.runOnUiThreadIfActive(() -> showLoadError(th));
    }

    @Override
    public void logMessage(final String html, final String url) {
        if (isActivityUnavailable()) return;
        // Fetched HTML is loaded with its URL as base on the UI thread.
        this.runOnUiThreadIfActive(() -> loadHtmlData(url, html));
    }

    @Override
    public void logInfo(final String location) {
        if (isActivityUnavailable()) return;
        // A location reported by the task starts another fetch for it on the UI thread.
        this.runOnUiThreadIfActive(() -> redirectTo(location));
    }
}
