package com.belrito.android.common.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.call.session.AuthTokenParams;
import app.call.session.LoginManager;
import app.log.Logger2;

/**
 * Shows a web sign-in page ("extra_login_url": an identity provider or the Webex activation portal) and takes its
 * redirect to "extra_login_scheme": the Webex tokens ("wxteams") go to the session, and the BroadWorks token of
 * either ("irissso" single sign-on too) goes back to {@link LoginActivity} as the user's credentials.
 */
public class WebViewLoginActivity extends AppCompatActivity {

    private static final String TAG = Logger2.uiTagFor(WebViewLoginActivity.class);
    private static final String ACTION_PREFIX = "com.belrito.android.common.login.LoginActivity.";

    private String scheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("extra_login_url");
        scheme = getIntent().getStringExtra("extra_login_scheme");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                return handleRedirect(Uri.parse(loadUrl));
            }
        });
        webView.loadUrl(url);
    }

    /** @return true when the url is the redirect to the app, which ends the web sign-in */
    boolean handleRedirect(Uri uri) {
        if (scheme == null || !scheme.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String query = uri.getEncodedQuery();
        try {
            AuthTokenParams params = new AuthTokenParams(query != null ? query : "");
            if ("wxteams".equalsIgnoreCase(scheme)) {
                LoginManager.getInstance().saveTokens(params);
            }
            if (params.getBwJwt() != null) {
                UserInfo userInfo = new UserInfo(params.getSubject(), params.getBwJwt(), 2);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setAction(ACTION_PREFIX + "ACTION_SSO_LOGIN");
                intent.putExtra(ACTION_PREFIX + "EXTRA_SIGNIN_USER_INFO", userInfo);
                intent.putExtra(ACTION_PREFIX + "EXTRA_IS_TOKEN_ENCRYPTED", isEncrypted(uri.getQueryParameter("bwjwt")));
                startActivity(intent);
            } else {
                signInFailed();
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Sign-in redirect not understood", e);
            signInFailed();
        }
        finish();
        return true;
    }

    /** An encrypted token (JWE) has five parts, a signed one (JWS) three. */
    private static boolean isEncrypted(String token) {
        return token != null && token.split("\\.").length == 5;
    }

    private void signInFailed() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(ACTION_PREFIX + "ACTION_SSO_LOGIN_FAILED");
        startActivity(intent);
    }
}
