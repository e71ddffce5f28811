/*
 * Shows a landing page in a WebView, switching to an error panel with a try-again button when the
 * load fails. bindViews picks the link, either reusing a cached WebView or calling initWebView,
 * which sets up the WebView and either loads a stored URL that has a cookie or asks
 * HomeScreenActivity to fetch the page. The logError, logMessage and logInfo callbacks post their
 * work to the activity, where they show an error, load HTML or start another fetch. The WebView
 * clients share the fields loadingUrl, hasError, retryCount and tokenRetried: onPageStarted sets
 * loadingUrl and clears hasError, and the error callbacks act only on failures for loadingUrl.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.annotation.TargetApi;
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
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.LinkBean.Link;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.listeners.LogSink;
import app.contacts.CallSettingsFetcher;
import app.contacts.NetworkState;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * LandingPageFragment
 * Fragment to show the landing page in a web view
 *
 */
public class LandingPageFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, LogSink {

    public static final String TAG = LandingPageFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Set by loadDecodedUrl when the decoded URL differs from the link's URL. handleBack and
     * reloadLink compare against it to recognise the redirected page.
     */
    private String redirectUrl;
    /**
     * Reset to 0 by initWebView and reloadLink. handleAuthFailure retries only while it is 0, so
     * at most one token retry starts per reset.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout errorContainer;
    private TextView tryAgainButton;
    /**
     * Set through setLoading. reloadLink fetches only while it is true and clears it first.
     * initWebView only shows progress while it is true.
     */
    private boolean showLoading;
    private LinkBean.Link link;
    /**
     * Set by the error callbacks and cleared by onPageStarted. When it is set, onPageFinished
     * skips the title update and the WebView caching.
     */
    private boolean hasError;
    /**
     * URL from the latest onPageStarted. The error callbacks ignore a failure whose URL does not
     * equal it, ignoring case.
     */
    private String loadingUrl;
    private String pageTitle;
    private String landingUrl;
    /**
     * Once true, handleAuthFailure returns true without retrying, so no authentication error is
     * shown until initWebView resets the flag.
     */
    private boolean tokenRetried;
    /**
     * Clone of link carrying the token-substituted URL. While it is non-null, a further retry also
     * needs a failing URL that differs from loadingUrl.
     */
    private Link retryLink;


    /**
     * Prefers the URL of the config's deployment-model landing page link. Falls back to the
     * current link's URL when that URL is null or empty, and returns null when neither exists.
     */
    private String resolveLandingUrl() {
        ConfigDetailsBean config = Utils.getConfigBean();
        String tempLandingUrl = null;
        if (config != null && config.getDeploymentModel() != null &&
                config.getDeploymentModel().getLandingPageLink() != null) {
            tempLandingUrl = config.getDeploymentModel().getLandingPageLink().getUrl();
        }
        if (TextUtils.isEmpty(tempLandingUrl) ) {
            if(link!=null) {
                tempLandingUrl = link.getUrl();
            }
        }
        return tempLandingUrl;
    }

    // 100: refresh when the app comes to foreground, 101: refresh on page focus, 0: otherwise
    private int getRefreshPolicy() {
        // Matching ignores case, so "PageFocus" gives 101. A null link, an empty policy or any
        // other value gives 0.
        if (link != null && !TextUtils.isEmpty(link.getLandingPageRefreshPolicy())) {
            if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground")) {
                return 100;
            } else if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus")) {
                return 101;
            }
        }
        return 0;
    }

    /**
     * Turns off file and content access, turns on JavaScript and multiple windows, and installs
     * the scroll, chrome and page clients. It then decides how to load: with no network or no link
     * URL it shows the error panel. When a load is already flagged it only shows progress.
     * Otherwise it resets the retry state and tries a stored URL that already has a cookie.
     * Failing that, it asks HomeScreenActivity to fetch the link. It runs again from the toolbar
     * action button, replacing the clients.
     */
    @SuppressWarnings("deprecation")
    private void initWebView() {
        Logger2.debug(TAG,"initialize WebView");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // API 19 and above render the WebView on a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // enable swipe view for webview content
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Swipe-to-refresh is enabled only while the page is scrolled to the top, so a
                // downward drag inside scrolled content scrolls the page instead of refreshing.
                if (webView.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Each request for a new window gets a fresh WebView, handed back through the
            // message's transport and sent to its target. That WebView is not added to any layout
            // here.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(Utils.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Only the swipe spinner stops at 100 percent; the progress bar is hidden
                // separately in onPageFinished.
                if (progress == 100) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {

                Logger2.debug(TAG,"Webview->Console sourceId:"+cmsg.sourceId()+"\nmsg:"+cmsg.message()+"\n line:"+cmsg.lineNumber());
                // Returning true marks the console message as handled once it has been logged.
                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {

        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)){
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
        			if(getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme)) {
                        if(getActivity() != null && getActivity() instanceof HomeScreenActivity){
                            ((HomeScreenActivity)getActivity()).handleDeepLink(uri, view);
                            return true;
                        }
        			}
                    else{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (getActivity() == null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        Utils.startIntentSafely(intent);
                    }
                    return true;
        		}
        		return false;
        	};

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    if (!TextUtils.isEmpty(url) && !URLUtil.isNetworkUrl(url)){

                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        if(getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme)){
                            if(getActivity() != null && getActivity() instanceof HomeScreenActivity){
                                ((HomeScreenActivity)getActivity()).handleDeepLink(uri, view);
                                return true;
                            }
                        }
                        else{

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (getActivity() != null) {
                                getActivity().startActivity(intent);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Utils.getContext().startActivity(intent);
                            }
                        }
                        return true;
                    }
                }
                return false;
            }

            // Returns true when the failure is handled, meaning a retry has started or one was
            // already tried, and false when the caller should show the authentication error. The
            // local landingUrl shadows the field of the same name; the field is not changed.
            private boolean handleAuthFailure(String failingUrl) {
            	Logger2.debug(TAG, "handelAuthFailure");
                if (tokenRetried) {
                    return true;
                } else {
                    String landingUrl = resolveLandingUrl();
                    // Example: on the first failure retryLink is null and retryCount is 0, so a
                    // resolved landing URL starts a retry. Later, a failing URL equal to
                    // loadingUrl does not start one.
                    if ((retryLink == null || (!TextUtils.isEmpty(failingUrl) && !failingUrl.equalsIgnoreCase(loadingUrl))) &&
                    		landingUrl != null && retryCount.get() == 0) {
                        try {
                            // The flag is set before the clone, so every later call returns true
                            // even if this attempt ends in the catch block.
                            tokenRetried = true;
                            if (landingUrl.contains("OptionalBWToken")) {
                                landingUrl = landingUrl.replaceAll("OptionalBWToken", "BWToken");
                            }
                            // The regex masks the value after a BWToken or token key and keeps the
                            // following '&'. For example, "a?token=xyz&b=1" is logged as
                            // "a?******&b=1".
                            Logger2.debug(TAG, "optionalBWToken replaced on error "+landingUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                            retryLink = (Link) link.clone();
                            retryLink.setUrl(landingUrl);
                            retryCount.incrementAndGet();
                            // The retry goes through HomeScreenActivity.fetchContactDetails with
                            // the cloned link. It is skipped when the activity is gone or
                            // finishing, but true is still returned.
                            if (getActivity() != null && !getActivity().isFinishing()){
                                ((HomeScreenActivity) getActivity()).fetchContactDetails(retryLink, false, false);
                            }
                            return true;
                        } catch (CloneNotSupportedException e) {
                            Logger2.errorWithCause(TAG, "Error while clone link object", e);
                        }
                
                    }
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Logger2.debug(TAG, "onReceivedError");
            	Logger2.debug(TAG, "Error Code: "+errorCode+" Description: "+description);
                hasError = true;
                // Compares the view's current URL, not failingUrl, against loadingUrl.
                String currentUrl = view.getUrl();
                	if (currentUrl == null || !currentUrl.equalsIgnoreCase(loadingUrl)) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        return;
                    }
                    String rawMessage = Utils.getContext().getString(R.string.hub_authentication_failed);
                    switch (errorCode) {
                        case ERROR_PROXY_AUTHENTICATION:
                        case ERROR_AUTHENTICATION:
                        	String dConnect = String.format(rawMessage, pageTitle);
                            showError(dConnect);
                            break;
                        case ERROR_TIMEOUT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_CONNECT:
                            String connFailed = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
                            showError(connFailed);
                            break;
                        default:
                            break;

                    }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");
                hasError = true;
                // An HTTP auth challenge is treated as an authentication failure: a token retry is
                // tried first, and only if none is possible is the error shown.
                if (!handleAuthFailure(view.getUrl())) {
                    String unauthorizedMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
                    showError(unauthorizedMsg);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.debug(TAG, "onReceivedHttpError");
                if(errorResponse!=null) {
                	Logger2.debug(TAG, "Error Code: "+errorResponse.getStatusCode()+" Description: "+errorResponse.getReasonPhrase());
                }
                hasError = true;
                int statusCode=  0;
                if(errorResponse!=null)
                {
                	statusCode = errorResponse.getStatusCode();
                }
                // request must be non-null here; only its URL is checked for null.
                Uri url = request.getUrl();
                String requestUrl = null;
                if(url!=null)
                 requestUrl = url.toString();
                else
                	requestUrl = view.getUrl();
                if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                	requestUrl = view.getUrl();
                if (requestUrl == null || !requestUrl.equalsIgnoreCase(loadingUrl)) {
                    hasError = false;
                    super.onReceivedHttpError(view, request, errorResponse);
                    return;
                }
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ) {
                    if (!handleAuthFailure(requestUrl)) {
                        String unauthorizedMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed), pageTitle);
                        showError(unauthorizedMsg);
                    }
                }
                else {
                    String connTimeOut = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
                    showError(connTimeOut);
                }

            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
            	Logger2.debug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling of an SSL error cancels the load, and hasError keeps
                // onPageFinished from caching the page.
                hasError = true;
                Logger2.debug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            @RequiresApi(api = android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            	Logger2.debug(TAG, "onReceivedError M");
            	if(error!=null) {
                	Logger2.debug(TAG, "Error Code: "+error.getErrorCode()+" Description: "+error.getDescription());
                }
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                hasError = true;
                String currentUrl = view.getUrl();
                int errorCode = 0;
                if(error!=null)
                errorCode= error.getErrorCode();
                	if (currentUrl == null || !currentUrl.equalsIgnoreCase(loadingUrl)) {
                        super.onReceivedError(view, request, error);
                        return;
                    }
                    String rawMessage = Utils.getContext().getString(R.string.hub_authentication_failed);
                    switch (errorCode) {
                        case ERROR_PROXY_AUTHENTICATION:
                        case ERROR_AUTHENTICATION:
                            String dConnect = String.format(rawMessage, pageTitle);
                            showError(dConnect);
                            break;
                        case ERROR_TIMEOUT:
                        case ERROR_HOST_LOOKUP:
                        case ERROR_CONNECT:
                            String connFailed = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
                            showError(connFailed);
                            break;
                        default:
                            break;

                    }
            }
            
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if( TextUtils.isEmpty(CookieManager.getInstance().getCookie(url))) {
					Logger2.debug(TAG,"onPageStarted Cookie" );
				}
				// createInstance here makes the CookieSyncManager.getInstance() call in
				// onPageFinished valid.
				CookieSyncManager cookiemgr = CookieSyncManager.createInstance(Utils.getContext());
				  /* Enable cookies */
				CookieManager.getInstance().setAcceptCookie(true);
				cookiemgr.sync();
				Logger2.debug(TAG, "onPageStarted : "+url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                loadingUrl = url;
                hasError = false;
                webView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                setProgressVisibility(View.VISIBLE);
			}

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.debug(TAG, "onPageFinished : "+url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                if (!hasError) {
                    if (titleView != null && (link.isUsePageTitle() || TextUtils.isEmpty(titleView.getText().toString()))) {
                    	if(!TextUtils.isEmpty(view.getTitle())) {
	                        titleView.setText(view.getTitle());
	                        titleView.setVisibility(View.VISIBLE);
                    	}
                    }
                    if (getRefreshPolicy() != 101) {
                    	Logger2.debug(TAG, "Persistent view is enabled and updated the cache with webview");
                    	// cache the loaded url if refresh settings is other than refresh page on every focus
                    	Utils.cacheWebView(webView, link.getUrl());
                    }
                }
                setProgressVisibility(View.GONE);
                link.setUrl(url);
               String cookie =  CookieManager.getInstance().getCookie(url);
				if(TextUtils.isEmpty(cookie)) {
					Logger2.debug(TAG,"Cookie Received" );
				}
				CookieSyncManager.getInstance().sync();
                
            }

        });

        // A load needs network and a non-empty link URL; otherwise the not-reachable panel is
        // shown.
        if (NetworkState.getInstance().isNetworkConnected(Utils.getContext()) && link != null &&
                !TextUtils.isEmpty(link.getUrl())) {
            Logger2.debug(TAG,"Loading Sate in IntializeWebview : " +showLoading);
            // While a load is already flagged, progress stays visible and the retry state is not
            // reset.
            if (isLoading()) {
                setProgressVisibility(View.VISIBLE);
                return;
            }
            setProgressVisibility(View.VISIBLE);
            Logger2.debug(TAG, "decodeWebButtonLink Called in IntializeWebview with mLink"+link);
            // A new load starts with a fresh token retry allowance.
            retryCount.set(0);
            tokenRetried = false;
            // The stored URL has its first "BWToken=" rewritten, so "x?BWToken=abc" becomes
            // "x?token=abc". A landingUrl of "about:blank" returns before that, with progress
            // still visible.
            String decodedUrl =  PreferenceUtil.getUserString("landing_page_url_params", null);
            if("about:blank".equalsIgnoreCase(landingUrl)){
                return;
            }else if (!TextUtils.isEmpty(decodedUrl)) {
               if (decodedUrl.contains("BWToken")) {
            	   decodedUrl = decodedUrl.replaceFirst("BWToken=", "token=");
               }
                // A cookie already stored for the URL lets it load straight away and skips the
                // fetch.
                String cookie = CookieManager.getInstance().getCookie(decodedUrl);
                if(!TextUtils.isEmpty(cookie)){
                    Logger2.debug(TAG, "Load from stored cookie");
                    // a cookie is stored for the url, so load it directly
                    loadDecodedUrl(decodedUrl);
                    updateTitle();
                    return;
                }
            }
            if (getActivity() != null && !getActivity().isFinishing()){
                ((HomeScreenActivity) getActivity()).fetchContactDetails(link, true, false);
            }
        }
        else {
            Logger2.debug(TAG,"no internet connection");
            String noNetwork = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
            showError(noNetwork);
        }
    }

    private boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Hides progress and shows the error panel for a failure reported through logError.
     */
    private void showLoadError(final Throwable throwable) {
        Logger2.errorWithCause(TAG, throwable.getMessage(), throwable);
        setProgressVisibility(View.GONE);
        showError(throwable.getMessage());
    }

    
    /**
     * The base URL is passed as both the base and the history URL, so relative links in the HTML
     * resolve against it.
     */
    private void loadHtmlData(final String baseURL, final String data) {
        webView.loadDataWithBaseURL(baseURL, data, "text/html",
                "UTF-8", baseURL);

    }
    
    private void navigateTo(final String url) {
        loadInTab(url);
    }

    /**
     * Shows progress and starts a CallSettingsFetcher, passing this fragment as the LogSink that
     * receives its logError, logMessage and logInfo callbacks.
     */
    private void loadInTab(final String url) {
        setProgressVisibility(View.VISIBLE);
        CallSettingsFetcher backgroundFetcher = new CallSettingsFetcher(getActivity(),this, link, url);
        backgroundFetcher.fetchCallSettings();
    }
    
    public String getLandingUrl() {
        return landingUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * pageTitle always follows the link's title. The toolbar shows it only when the link does not
     * use page titles, and an empty title hides the toolbar title.
     */
    private void updateTitle() {
        if (link != null) {
        	 pageTitle = link.getTitle();
        	 if (!link.isUsePageTitle() ) {
            	 if(!TextUtils.isEmpty(pageTitle)) {
                     titleView.setText(pageTitle);
                     titleView.setVisibility(View.VISIBLE);
                 }else{
                     titleView.setVisibility(View.GONE);
                 }
        	 }
        }
    }

    @Override
    public void logError(final Throwable throwable) {
        if (!isActivityGone()) {
            postToActivity(() -> showLoadError(throwable));
        }
    }

    @Override
    public void logMessage(final String data, String baseURL) {
        if (!isActivityGone()) {
            postToActivity(() -> loadHtmlData(baseURL, data));
        }
    }

    @Override
    public void logInfo(final String url) {
        if (!isActivityGone()) {
            postToActivity(() -> navigateTo(url));
        }
    }
    
    /**
     * Sets the loading flag first, because reloadLink only fetches while that flag is set.
     */
    public void refresh() {
        setLoading(true);
        reloadLink(link);
    }

    /**
     * Needs an attached activity whose toolbar has the title views. With no link, it takes the
     * config's landing page link, or else a new Link holding the stored landing URL or
     * "about:blank". Unless the refresh policy is 101, a cached WebView for the link URL is moved
     * into this layout and the method returns. That skips setHomeButton and initWebView, so the
     * cached view keeps its earlier clients and settings.
     */
    public void bindViews(View view) {
        toolbar = getActivity().findViewById(R.id.menu_tool_bar);
        if(toolbar.getMenu()!=null){
            toolbar.getMenu().clear();
        }

        toolbar.collapseActionView();
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        if (link == null ) {
            ConfigDetailsBean config = Utils.getConfigBean();
            if (config != null && config.getDeploymentModel() != null &&
                    config.getDeploymentModel().getLandingPageLink() != null) {
                link = config.getDeploymentModel().getLandingPageLink();
            } else {
        		Logger2.debug(TAG, "Config not loadded sending blank");
                link = new Link();
                link.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
            }
        }
        if (!link.isUsePageTitle()) {
        	if(!TextUtils.isEmpty(pageTitle)) {
	            titleView.setText(pageTitle);
	            titleView.setVisibility(View.VISIBLE);
        	}else {
                titleView.setVisibility(View.GONE);
        	}
        }
        subtitleView.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webview);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        errorContainer = (RelativeLayout) view.findViewById(R.id.errorViewContainer);
        tryAgainButton = (TextView) view.findViewById(R.id.errorTryAgain);

        tryAgainButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.AccentText));
        if(getRefreshPolicy() != 101) {
        // reuse a cached web view for this url if there is one
        WebView cachedWebView = Utils.getCachedWebView(link.getUrl());
        if(cachedWebView != null){
        	Logger2.debug(TAG, "Load view from cache");

        	ViewGroup homeScreen = (ViewGroup) webView.getParent();
        	ViewGroup tmpScreen = (ViewGroup) cachedWebView.getParent();
        	// The cached view must be detached from its old parent before addView, because a View
        	// can have only one parent.
        	tmpScreen.removeView(cachedWebView);
        	homeScreen.addView(cachedWebView);
        	webView = cachedWebView;
        	return;
        }

        }
        ((HomeScreenActivity)getActivity()).setHomeButton(false, null, -1);
    	Logger2.debug(TAG, "Show Loading State: "+showLoading);
        initWebView();
    }

    public boolean isLoading() {
        return showLoading;
    }

    /**
     * Records the URL as redirectUrl when it differs from the link's URL, which must be non-null.
     * Links targeting "csw" go through the fetcher; others load directly in the WebView.
     */
    public void loadDecodedUrl(String decodedUrl) {
		Logger2.debug(TAG, "Decoded Url : "+decodedUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
		if(link != null && !link.getUrl().equalsIgnoreCase(decodedUrl)){
			redirectUrl = decodedUrl;
		}
		if(link != null && link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
			loadInTab(decodedUrl);
        } else {
        	webView.loadUrl(decodedUrl);
        }
    }

    /**
     * Hides the WebView and progress, stops the swipe spinner and shows the panel. Each call
     * installs a new try-again listener. That listener reloads the WebView's current page, or does
     * nothing when the link has no URL.
     */
    public void showError(String message) {
        webView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (link == null || TextUtils.isEmpty(link.getUrl())) {
                    return;
                }
                webView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                webView.reload();
            }
        });
    }

    /**
     * Goes back in WebView history only when a redirect URL is recorded and the current page is
     * not that URL. For example, if redirectUrl is R and the view shows R, this returns false and
     * the caller handles back.
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack() && (!TextUtils.isEmpty(redirectUrl)) && !redirectUrl.equalsIgnoreCase(webView.getUrl())) {
            Logger2.debug(TAG,"WebView back handle" );
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void setNavigation(boolean isMenu, int id, View.OnClickListener listener) {

    }


    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener
    ) {

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
    	return false;

    }

    public void refreshOnPageFocus(){
    	// Reloads only for refresh policy 101, and only when the progress bar is hidden.
    	if (getRefreshPolicy() == 101 && progressBar.getVisibility() != View.VISIBLE) {
    		Logger2.debug(TAG, "Refresh on page focus");
            // load page if refresh policy set to load page on focus and no loading is in progress on focus
            setLoading(true);
            reloadLink(link);
        }
    }
    
    public void refreshOnMode(int interval){
    	// interval is matched against the getRefreshPolicy codes, for example 100 when the app
    	// comes to the foreground.
    	if (getRefreshPolicy() == interval && progressBar.getVisibility() != View.VISIBLE) {
    		Logger2.debug(TAG, "Refresh on page focus or app comes to foreground " + interval);
            // load page if refresh policy matches the given mode and no loading is in progress
            setLoading(true);
            reloadLink(link);
        }
    }

	/**
	 * Resets retryCount but not tokenRetried, and mutates the passed link's target to "main"
	 * unless it is "csw". A link still pointing at redirectUrl gets resolveLandingUrl() instead,
	 * so a refresh starts again from the landing page. A fetch starts only if the loading flag was
	 * set, and that flag is cleared first. A null link shows the not-reachable panel.
	 */
	public void reloadLink(Link link) {
    	retryCount.set(0);
    	if(link!=null && !"csw".equalsIgnoreCase(link.getTarget()))
    		link.setTarget("main");
    	this.link = link;
    	// A non-null link must have a non-null URL here.
    	if(link != null && link.getUrl().equalsIgnoreCase(redirectUrl)) {
    		this.link.setUrl(resolveLandingUrl());
    	}
    	if (this.link != null) {
    		updateTitle();
	        if (isLoading()) {
	            setLoading(false);
	            if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
	                Logger2.debug(TAG, "no internet connection");
	                String connFailed = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
	                showError(connFailed);
	            } else {
	            	Logger2.debug(TAG, "Refresh page");
	            	if (getActivity() != null && !getActivity().isFinishing()){
	            		((HomeScreenActivity) getActivity()).fetchContactDetails(this.link, false, false);
                    }
	            }
	        }
    	}else{
    		String connFailed = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error), pageTitle);
            showError(connFailed);
    	}
    }

    public void refreshOnFocusIfIdle() {
    	// Same check and reload as refreshOnPageFocus, without the log line.
    	if (getRefreshPolicy() == 101 && progressBar.getVisibility() != View.VISIBLE) {
            // load page if refresh policy set to load page on focus and no loading is in progress on focus
            setLoading(true);
            reloadLink(link);
        }        
    }

	/**
	 * Adopts the new link but keeps the current URL. For example, with URL A shown and a new link
	 * with URL B and title T, the result has URL A and title T. setLandingLink still stores B in
	 * landingUrl and the preference. this.link must be non-null.
	 */
	public void updateLink(Link link) {
		String landingLink = this.link.getUrl();
		setLandingLink(link);
		if (!TextUtils.isEmpty(landingLink)) {
			this.link.setUrl(landingLink);
		}
		updateTitle();
		
	}

	/**
	 * Stores the URL as the landing page preference unless it is empty, "about:blank" or a "csw"
	 * target. Then it sets the passed link's target to "main" unless it is "csw", and keeps a
	 * clone of it. If cloning fails, link and landingUrl keep their previous values, although the
	 * preference and the target may already have been changed.
	 */
	public void setLandingLink(Link link) {
    	try{
	    	if(!TextUtils.isEmpty(link.getUrl())  && !link.getUrl().equals("about:blank") && !"csw".equalsIgnoreCase(link.getTarget()))
	    		PreferenceUtil.putUserString("landing_page_url", link.getUrl());
	    	if(!"csw".equalsIgnoreCase(link.getTarget()))
	    		link.setTarget("main");
	    	this.link = (Link) link.clone();
	    	landingUrl = this.link.getUrl();
    	}catch(CloneNotSupportedException e){
            Logger2.errorWithCause(TAG, "Error while clone landing page link object", e);
        }
    }

    public void setLoading(boolean b) {
        this.showLoading = b;
    }

    /**
     * The progress bar must already be bound by bindViews. Its visibility is also what the refresh
     * methods check to detect a load in progress.
     */
    public void setProgressVisibility(int progressVisibility) {
        progressBar.setVisibility(progressVisibility);
    }

    @Override
    public void onClick(View v) {
    	switch(v.getId()){
	    	case R.id.toolbar_action_btn:
	    		initWebView();
	    		break;
	    	case R.id.toolbar_close:
	    		((HomeScreenActivity) getActivity()).dismissCurrentDialog();
	    		break;
    		default:
    			break;
    	}
    }

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug(TAG,"on create");
        if (link == null) {
        	return;
        }
		pageTitle = link.getTitle();
        AnalyticsTracker.getInstance().trackScreen("Web Landing Page");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root and no attach means the container is not used to resolve the
        // layout's root parameters.
        rootView = inflater.inflate(R.layout.fragment_primary_web_veiw, null, false);
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A swipe is ignored while the progress bar shows a load in progress.
        if (progressBar.getVisibility() != View.VISIBLE) {
            setLoading(true);
            reloadLink(link);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // bindViews must run first, since the hooks that follow and every WebView path need the
        // bound views.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        onSetupListeners();
        onBindComplete();
        onLoadData();
    }

    /**
     * onLoadData, onBindComplete and onSetupListeners are empty hooks, called in the reverse of
     * their listed order by onViewCreated.
     */
    public void onLoadData() {
    }

    public void onBindComplete() {
    }

    public void onSetupListeners() {
    }
}
