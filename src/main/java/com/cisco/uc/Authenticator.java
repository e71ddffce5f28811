package com.cisco.uc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.uc.impl.SparkLogging;

import java.lang.ref.WeakReference;

/**
 * Handles sign-in through a web view, an access token or a refresh token and reports the result
 * through the {@link Complete} callback.
 */
public class Authenticator {

    private static final String TAG = "Authenticator";

    /**
     * Neither read nor written by the Java code in this class.
     */
    private long m_handle;
    private final Handler m_mainHandler;
    private boolean m_isAuthorized = false;
    private boolean m_loggingIn = false;
    private Complete m_handler = null;

    /**
     * Starts at 0, the value of AuthNone. Each authorize method sets it before calling
     * verifyUserName, and onEmailVerificationSuccessful switches on it.
     */
    private int m_authType = 0;
    private String m_token;
    private String m_email;
    private WebView m_webView;

    static {
        try {
            // A load failure is only logged and the class still initializes. Every later native
            // call, starting with init in the constructor, then throws UnsatisfiedLinkError.
            System.loadLibrary("uc_wrapper");
        } catch (Throwable e) {
            Log.e("JNI", "Failed to load library", e);
        }
    }

    /**
     * Create an instance of Authenticator
     */
    @SuppressWarnings("deprecation")
    public Authenticator() 
    {
        // Web view work is posted here because WebView may only be touched on the main thread,
        // while these callbacks can arrive on other threads.
        m_mainHandler = new Handler(Looper.getMainLooper());
        
        // Runs after m_mainHandler is set, because callbacks may post to it.
        init();
    }

    /**
     * Trigger a task to clean up Authenticator related resources
     */
    private void cleanUp()
    {
        // Detaching the client from the web view releases the AuthenticatorWebViewClient.
        WebView view = m_webView;
        if (view != null)
        {
            // The field is cleared at once. The posted task uses the captured local, so it still
            // reaches the view.
            m_webView = null;
            
            m_mainHandler.post(new Runnable()
            {
                public void run()
                {
                    view.setWebViewClient(null); 
                }
                
            });
        }
    }

    /**
     * Callback function will be triggered when email verification failed
     * 
     * @param state
     *            error message
     */
    
    @SuppressWarnings("unused")
    private void onEmailVerificationFailed(String state)
    {
        SparkLogging.d(TAG, "onEmailVerificationFailed: " + state);

        m_isAuthorized = false;
        m_loggingIn = false;

        if (m_handler != null)
        {
            m_handler.complete(false);
            // The handler is dropped after one call, so each sign-in reports its result at most
            // once. The same holds in every completion path.
            m_handler = null;
        }

        if (m_webView != null && m_webView.getContext() != null)
        {
            m_mainHandler.post(new Runnable()
            {
                public void run()
                {
                    m_webView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Callback function will be triggered when email verification successful
     * 
     * @param auth
     *            URL to load in the web view
     */
    
    @SuppressWarnings("unused")
    private void onEmailVerificationSuccessful(final String auth)
    {
        SparkLogging.d(TAG, "onEmailVerificationSuccessful: " + auth);

        // This picks how sign-in continues once the email is verified, based on which authorize
        // method started it.
        switch (m_authType)
        {
            case AuthWithRefreshToken:
            {
                // The email is passed as the native clientId argument.
                loginWithRefreshToken(m_token, m_email);
            }
            break;

            case AuthWithToken:
            {
                login(m_token, m_email);
            }
            break;

            case AuthWithWebView:
            {
                if (m_webView != null && m_webView.getContext() != null)
                {
                    m_mainHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            m_webView.setVisibility(View.VISIBLE);
                            // auth is the login page URL. The view is shown before loading so the
                            // user can sign in.
                            m_webView.loadUrl(auth);
                        }
                    });
                }
            }
            break;

            default:
            {
                SparkLogging.d(TAG, "Invalid authentication type");
            }
        }
    }

    /**
     * Callback function will be triggered when sign in failed with a reason
     * 
     * @param state
     *            error message
     */
    
    @SuppressWarnings("unused")
    private void onSignInFailed(String state)
    {
        m_isAuthorized = false;
        m_loggingIn = false;

        if (m_handler != null)
        {
            m_handler.complete(false);
            m_handler = null;
        }
    }

    /**
     * Callback function will be triggered when sign in successful
     */
    
    @SuppressWarnings("unused")
    private void onSignInSuccess()
    {
        m_isAuthorized = true;
        m_loggingIn = false;

        if (m_handler != null)
        {
            m_handler.complete(true);
            m_handler = null;
        }
    }

    private class AuthenticatorWebViewClient extends WebViewClient
    {
        private final WeakReference<Authenticator> m_authenticator;
        private final String m_clientId;

        public AuthenticatorWebViewClient(Authenticator authenticator, String clientId)
        {
            m_authenticator = new WeakReference<Authenticator>(authenticator);
            m_clientId = clientId;
        }

        /**
         * This reports failure to the Authenticator if it still exists. The view is hidden either
         * way.
         */
        private void loginFailed(final WebView view, String errorMessage)
        {
            Authenticator authenticator = m_authenticator.get();
            if (authenticator != null)
            {
                authenticator.onSignInFailed(errorMessage);
            }

            if (view != null)
            {
                m_mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onPageFinished(final WebView view, String url)
        {
            SparkLogging.d("JS", "onPageFinished: " + url);

            final String title = view.getTitle();
            String[] titleTokens = title.split("_");
            String currentUrl = view.getUrl();

            // Login counts as finished only when the loaded URL is current and the first
            // '_'-separated title token is exactly 64 characters long. An empty title splits into
            // one empty token, so the length check is what rejects it.
            if (currentUrl.equals(url) && titleTokens.length > 0 && titleTokens[0].length() == 64)
            {
                // A title starting with a 64-character token before '_' marks a finished login.

                m_mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        view.setVisibility(View.GONE);
                    }
                });

                Authenticator authenticator = m_authenticator.get();

                if (authenticator != null)
                {
                    // The whole title, not just its first token, is passed as the access token.
                    // m_clientId holds the email given to authorize.
                    authenticator.login(title, m_clientId);
                }

            }
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
        {
            String errorMessage = "error=" + error.getDescription() + ", code=" + error.getErrorCode();

            SparkLogging.d("JS", "onReceivedError: " + errorMessage);

            // Only main-frame load errors fail the sign-in. Errors on subresources are logged and
            // ignored.
            if (request.isForMainFrame())
            {
                loginFailed(view, errorMessage);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Callback interface reporting the authentication result
     */
    public interface Complete
    {
        /**
         * Called when authentication has finished
         * 
         * @param success
         *            true: sign in successful; false sign in failed
         */
        public void complete(boolean success);
    }

    /**
     * Sign in through a login page shown in the given web view
     * 
     * @param webView web view used to show the login page
     * @param email email address/username to sign in with
     * @param complete callback providing sign in result
     * @throws Exception error signing in
     */
    public void authorize(WebView webView, String email, Complete complete) throws Exception
    {
        // When already signed in, success is reported synchronously and no new sign-in starts. The
        // other authorize methods and tryFastSignIn do the same.
        if (isAuthorized())
        {
            if (complete != null)
            {
                complete.complete(true);
            }

            return;
        }

        // Only one sign-in may run at a time. The flag is cleared only by the success or failure
        // callbacks.
        if (m_loggingIn)
        {
            throw new Exception("Login-in progress");
        }

        // With a null argument and a null callback, the call returns silently. It throws only when
        // a callback was supplied.
        if (webView != null && email != null)
        {
            m_webView = webView;
            m_handler = complete;
            m_loggingIn = true;
            m_email = email;
            m_authType = AuthWithWebView;

            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // JavaScript and DOM storage are enabled for the login page. File access is disabled,
            // and caching is off so every login page is loaded fresh.
            settings.setAllowFileAccess(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setWebViewClient(new AuthenticatorWebViewClient(this, email));

            // The result comes back through onEmailVerificationSuccessful or
            // onEmailVerificationFailed.
            verifyUserName(email);
        } 
        else if (complete != null)
        {
            throw new Exception("Invalid parameters");
        }
    }

    /**
     * Sign in with an already established refresh token
     * 
     * @param token refresh token
     * @param email email address/username to sign in with
     * @param complete callback providing sign in result
     * @throws Exception error signing in 
     */
    public void authorizeWithRefreshToken(String token, String email, Complete complete) throws Exception
    {
        if (isAuthorized())
        {
            if (complete != null)
            {
                complete.complete(true);
            }

            return;
        }

        if (m_loggingIn)
        {
            throw new Exception("Login-in progress");
        }

        if (token != null && email != null)
        {
            m_handler = complete;
            m_loggingIn = true;
            m_authType = AuthWithRefreshToken;
            m_token = token;
            m_email = email;

            verifyUserName(email);
        } 
        else if (complete != null)
        {
            throw new Exception("Invalid parameters");
        }
    }



    // Signs in with a refresh token.
    private native boolean loginWithRefreshToken(String token, String clientId);

    /**
     * Sign in with an already established access token
     * 
     * @param accessToken App auth token
     * @param email email address/username to sign in with
     * @param complete callback providing sign in result
     * @throws Exception error signing in
     */
    public void authorize(final String accessToken, final String email, Complete complete) throws Exception
    {
        if (isAuthorized())
        {
            if (complete != null)
            {
                complete.complete(true);
            }

            return;
        }

        if (m_loggingIn)
        {
            throw new Exception("Login-in progress");
        }

        if (accessToken != null && email != null)
        {
            m_handler = complete;
            m_loggingIn = true;
            m_authType = AuthWithToken;
            m_token = accessToken;
            m_email = email;

            verifyUserName(email);
        } 
        else if (complete != null)
        {
            throw new Exception("Invalid parameters");
        }       
    }

    private native boolean login(String accessToken, String clientId);

    /**
     * Close session for authorization callback
     * 
     * @param complete callback providing result of de-authorization
     */
    public void deauthorize(Complete complete)
    {
        boolean success = logout();
        // Cleared whatever logout returned. The callback still receives logout's result.
        m_isAuthorized = false;
        
        if (complete != null)
        {
            complete.complete(success);
        }
        
        // init runs only in the constructor, so this instance is not reinitialized after this
        // call. cleanUp then detaches the web view client on the main thread.
        uninit();
        cleanUp();
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize()
    {
        // uninit can run here as well as in deauthorize.
        uninit();
    }

    /**
     * Check if the user is currently sign in
     * 
     * @return true: user is sign in; false: user isn't sign in
     */
    public boolean isAuthorized()
    {
        // A success recorded here, or an existing native session, both count as signed in.
        return m_isAuthorized || isLoggedIn();
    }

    /**
     * Check if the sign in process is in progress
     * 
     * @return true: sign in is in progress; false: sign in has completed
     */
    public boolean isLoggingIn()
    {
        return m_loggingIn;
    }

    /**
     * Try to sign in with a previous session without sign in UI dialog
     * 
     * @throws Exception An error occurred
     */
    public void tryFastSignIn(final Complete complete) throws Exception
    {
        if (isAuthorized())
        {
            if (complete != null)
            {
                complete.complete(true);
            }
            return;
        }

        if (m_loggingIn)
        {
            throw new Exception("Login-in progress");
        }

        // Set before the native call, so another sign-in attempt is rejected while fast login
        // runs.
        m_loggingIn = true;

        // The wrapper clears m_loggingIn and records the result before passing it to the caller.
        boolean ret = tryFastLogin(new Complete()
        {
            public void complete(boolean success)
            {
                m_loggingIn = false;
                m_isAuthorized = success;
                if (complete != null)
                {
                    complete.complete(success);
                }
            }
        });

        // false means fast login did not start. The flag is reset so a later attempt is not
        // blocked.
        if (!ret)
        {
            m_loggingIn = false;
            throw new Exception("Internal error");
        }
    }

    // Below are native calls.
    private native boolean init();

    private native boolean uninit();

    private native boolean isLoggedIn();
    
    private native boolean logout();

    private native boolean verifyUserName(String login);

    // Reports the result of fast sign-in through the given callback.
    private native boolean tryFastLogin(Complete complete);

    // Types of auth we support.
    private static final int AuthNone = 0; // No auth initiated
    private static final int AuthWithWebView = 1; // Auth using WebView
    private static final int AuthWithToken = 2; // Auth by access token
    private static final int AuthWithRefreshToken = 3; // Auth by refresh token
}
