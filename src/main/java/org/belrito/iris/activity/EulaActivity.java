/*
 * Shows either a license or a privacy policy as local HTML in a WebView, keeps the accept and
 * decline bar hidden until the user reaches the end of the text, and records acceptance in
 * preferences before routing onward. getUiControls loads the document and wires the buttons, and
 * both the WebView client's callback and the scroll listener lead to
 * showParentLayoutIfScrolledToEnd. Accepting the license can relaunch this same activity with
 * isLicense false to show the privacy policy, then login or the tour follows. Declining through
 * the dialog's exit button finishes the activity.
 */
package org.belrito.iris.activity;

import app.log.Logger2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrito.ucaas.beta.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ExternalLinkWebViewClient;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class EulaActivity extends BaseIrisActivity implements View.OnClickListener {

    private WebView webView;
    private Button acceptButton, rejectButton;

    /**
     * True selects the license resource and the "EULA" preference key, false selects the privacy
     * policy and "PRIVACY_POLICY"; it also picks the text of each confirm dialog.
     */
    private boolean isLicense;

    private RelativeLayout parentLayout;

    @Override
    public void getUiControls(View rootView) {

        // Read first because it decides which raw resource is loaded below.
        isLicense = readIsLicenseExtra();

        webView = findViewById(R.id.eulaWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The callback passed to the client schedules a delayed end-of-content check, which is the
        // only path besides scrolling that can reveal the button bar, for example for text too
        // short to scroll.
        webView.setWebViewClient(new ExternalLinkWebViewClient(this, () ->
                scheduleScrollCheck()
        ));

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setUseWideViewPort(false);


        if (!isLicense) {
            String privacyText = readRawText(R.raw.privacy_policy);
            // The base URL lets relative references inside the HTML resolve against the raw
            // resource folder.
            webView.loadDataWithBaseURL("file:///android_res/raw/", privacyText, "text/html", null, null);
        } else {
            String licenseText = readRawText(R.raw.license);
            webView.loadDataWithBaseURL("file:///android_res/raw/", licenseText, "text/html", null, null);
        }

        acceptButton = findViewById(R.id.eula_accept_button);
        rejectButton = findViewById(R.id.eula_reject_button);

        rejectButton.setTextColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryButton));
        acceptButton.setTextColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryButton));

        ImageView emailLicenseImageView = findViewById(R.id.email_license_imgview);
        Utils.tintImageView(emailLicenseImageView, R.color.PrimaryText);
        acceptButton.setOnClickListener(this);
        acceptButton.setTextColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryButton));
        rejectButton.setOnClickListener(this);
        rejectButton.setTextColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryButton));
        emailLicenseImageView.setOnClickListener(this);
        findViewById(R.id.header).setBackgroundColor(DynamicBranding.getBrandedColor(getBaseContext(), R.color.PrimaryBackground));

        parentLayout = findViewById(R.id.parent_layout);
        // Hidden until the end is reached; below API M there is no WebView scroll listener, so the
        // bar is shown at once instead.
        parentLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    onWebViewScroll(v, scrollX, scrollY, oldScrollX, oldScrollY)
            );
        } else {
            parentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setupToolbar() {
        // not being used for this activity
    }

    private boolean readIsLicenseExtra() {
        // Defaults to true, so a launch without the extra shows the license.
        return getIntent().getBooleanExtra("isLicense", true);
    }

    @Override
    public void onSetupComplete() {
        // not being used for this activity
    }

    private void onWebViewScroll(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        showParentLayoutIfScrolledToEnd();
    }

    /**
     * Only the positive button stores acceptance; any other button just dismisses, leaving the
     * document on screen.
     */
    private void onAcceptDialogResult(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            /**
             * Save the accepted status and move on to the next screen
             */
            PreferenceUtil.putBooleanPref(isLicense ? "EULA" : "PRIVACY_POLICY",
                    false);
            //If showPrivacyPolicy is true then show privacy activity instead of Tour guide/login screen
            if (getResources().getBoolean(R.bool.showPrivacyPolicy) && PreferenceUtil.getBooleanPref("PRIVACY_POLICY", true)) {
                // Example: after the license is accepted with showPrivacyPolicy on and
                // PRIVACY_POLICY never stored, the lookup returns its default true and this screen
                // reopens for the privacy policy; after that one is accepted, PRIVACY_POLICY was
                // just set false, so the flow falls through to login or the tour.
                Intent eulaIntent = new Intent(EulaActivity.this, EulaActivity.class);
                eulaIntent.putExtra("isLicense", false);
                startActivity(eulaIntent);
                finish();
            } else if (getResources().getBoolean(R.bool.disableWelcomeScreen)) {
                // Access-code login is chosen only in UCaaS mode with self-activation enabled and
                // SELF_ACTIVATION not yet stored as true (default false).
                if (Utils.isUcaasMode()
                        && Utils.isSelfActivationEnabled()
                        && !PreferenceUtil.getBooleanPref("SELF_ACTIVATION", false)) {
                    LoginHelper.startWithAccessCode(EulaActivity.this);
                } else {
                    LoginHelper.start(EulaActivity.this);
                }
                finish();
            } else {
                startIrisTour();
            }
        } else {
            dialog.dismiss();
        }
    }

    private void onRejectDialogResult(DialogInterface dialog, int which) {
        // The positive button here carries the review label, so it returns to the text; the other
        // finishes the activity without storing anything.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else {
            finish();
        }
    }

    private void scheduleScrollCheck() {
        // check the scroll position again after a short delay
        webView.postDelayed(() ->
                showParentLayoutIfScrolledToEnd(), 500);
    }

    private void showParentLayoutIfScrolledToEnd() {
        // A 15 dp margin, converted to pixels, so the bar appears slightly before the exact
        // bottom.
        float margin = getResources().getDisplayMetrics().density * 15.0F;
        int scrollY = webView.getScrollY();
        int contentHeight = webView.getContentHeight();

        // content height in pixels, less a small margin
        double contentHgtPixels = Math.floor(contentHeight * getResources().getDisplayMetrics().density - margin);

        // Requiring GONE makes the change one-way: once shown, the bar is never hidden again here.
        if (scrollY + webView.getHeight() >= contentHgtPixels && parentLayout.getVisibility() == View.GONE) {
            parentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void startIrisTour() {
        startActivity(new Intent(EulaActivity.this, IrisTourActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.email_license_imgview:
                String htmlStringText = Utils.readLicenseText();
                // The HTML license is flattened to plain text with Html.fromHtml for the mail
                // body, and the subject joins the app name with the license agreement title.
                Utils.sendZipByEmail(EulaActivity.this, "-" + getResources().getString(com.karumi.dexter.R.string.app_name) + "- " + getResources().getString(R.string.license_agreement),
                        Html.fromHtml(htmlStringText).toString(), null, null);
                // eula text email to user
                break;

            case R.id.eula_accept_button:
                Utils.showConfirmDialog(EulaActivity.this, "",
                        getString(isLicense ? R.string.accept_content : R.string.accept_privacy_content),
                        getString(R.string.eula_accept),
                        getString(R.string.cancel),
                        this::onAcceptDialogResult);

                break;

            case R.id.eula_reject_button:
                Utils.showConfirmDialog(EulaActivity.this, "",
                        String.format(getString(isLicense ? R.string.decline_content : R.string.decline_privacy_content), getString(com.karumi.dexter.R.string.app_name)),
                        getString(isLicense ? R.string.review_eula : R.string.review_privacy),
                        getString(R.string.decline_exit),
                        this::onRejectDialogResult);

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating rebuilds the screen only when the dark mode setting actually changed.
        if (Utils.toggleDarkModeIfNeeded()) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.initWithLayout(R.layout.activity_eula, savedInstanceState);

        Logger2.verbose(EulaActivity.class.getSimpleName(), "Launched the EULA activity");

        applyStatusBarColor(R.color.PrimaryBackground);
    }

    @Override
    public void onDestroy() {
        acceptButton.setOnClickListener(null);
        rejectButton.setOnClickListener(null);
        super.onDestroy();
    }

    public String readRawText(int resourceId) {
        InputStream inputStream = this.getResources().openRawResource(resourceId);
        byte[] b = Utils.readStreamFully(inputStream);
        // Bytes are always decoded as UTF-8, whatever charset the HTML itself declares.
        return new String(b, StandardCharsets.UTF_8);
    }
}
