package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;

import com.belrito.ucaas.beta.R;

import java.io.InputStream;

import org.belrito.iris.activity.DeferredDialogManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ExternalLinkWebViewClient;
import org.belrito.iris.util.Utils;

public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = AboutFragment.class.getSimpleName();

    private View rootView;

    private ScrollView infoScrollView;
    private WebView aboutWebView;
    private WebView legalWebView;
    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;
    private Button tutorialButton;
    private View copyrightFooter;

    private TextView versionNameView;
    private TextView buildNumberView;
    private TextView packageNameView;
    private TextView copyrightView;
    private TextView sendEmailView;
    private TextView privacyPolicyView;

    private final String infoUrl = "file:///android_res/raw/info.html";
    private final String versionUrl = "file:///android_asset/Version.html";

    private final String licenseUrl = "file:///android_res/raw/license.html";
    private final String legalUrl = "file:///android_res/raw/legal.html";

    private String versionName = "";
    private String buildNumber = "";

    /**
     * Holds the view id of the last tab opened through onClick, or -1 before any tab has been
     * opened.
     */
    private int selectedTabId = -1;

    /**
     * Returning false from onCreateActionMode cancels the selection action mode, so no copy or
     * select toolbar appears for the texts this callback is attached to.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) { }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };


    /**
     * The selected state is cleared first because each tab branch in onClick does nothing when its
     * button is already selected. Without this reset, a tab still marked selected would be skipped
     * and its content not reloaded.
     */
    private void triggerTabClick(Button tabButton) {
        tabButton.setSelected(false);
        tabButton.performClick();
    }

    private void restoreSelectedTab() {
        switch (selectedTabId) {
            case R.id.info:
                triggerTabClick(infoButton);
                break;
            case R.id.privacy:
                triggerTabClick(privacyButton);
                break;
            case R.id.legal:
                triggerTabClick(legalButton);
                break;
            // With selectedTabId still -1, as on first setup, or holding any other id, the info
            // tab is opened.
            default:
                infoButton.performClick();
        }
    }

    /**
     * Reads the whole raw resource into a String, decoding the bytes with the platform default
     * charset. It feeds the legal and license HTML into legalWebView.
     */
    public String readRawText(int resourceId) {
        InputStream is = getContext().getResources().openRawResource(resourceId);
        if (is != null) {
            return new String(Utils.readStreamFully(is));
        }
        return null;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, null, false);
        return rootView;
    }

    public void setupViews(View view) {
        infoScrollView = (ScrollView) view.findViewById(R.id.infoView);
        aboutWebView = (WebView) view.findViewById(R.id.aboutWebView);

        // With wide viewport and overview mode on, the info page is laid out at its own viewport
        // width and then zoomed out to fit. Zoom stays disabled.
        aboutWebView.getSettings().setUseWideViewPort(true);
        aboutWebView.getSettings().setLoadWithOverviewMode(true);
        aboutWebView.getSettings().setJavaScriptEnabled(false);
        aboutWebView.getSettings().setBuiltInZoomControls(false);
        aboutWebView.getSettings().setSupportZoom(false);
        // Alpha 0 makes the web view background fully transparent, so the dialog's themed
        // background shows through the page.
        aboutWebView.setBackgroundColor(0x00000000);
        aboutWebView.setWebViewClient(new ExternalLinkWebViewClient(getContext()));
        aboutWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Each tab button gets its label, this fragment as click listener, and branded background
        // and text colours. The privacy button is labelled with the license string and loads the
        // license page in onClick.
        infoButton = view.findViewById(R.id.info);
        infoButton.setText(getResources().getString(R.string.info));
        infoButton.setOnClickListener(this);
        DynamicBranding.applyButtonBranding(getContext(), infoButton);
        DynamicBranding.applyButtonTextColor(getContext(), infoButton);

        privacyButton = view.findViewById(R.id.privacy);
        privacyButton.setText(getResources().getString(R.string.license));
        privacyButton.setOnClickListener(this);
        DynamicBranding.applyButtonBranding(getContext(), privacyButton);
        DynamicBranding.applyButtonTextColor(getContext(), privacyButton);

        legalButton = view.findViewById(R.id.legal);
        legalButton.setText(getResources().getString(R.string.legal));
        legalButton.setOnClickListener(this);
        DynamicBranding.applyButtonBranding(getContext(), legalButton);
        DynamicBranding.applyButtonTextColor(getContext(), legalButton);

        setNavigationIconResource(2131230823);
        setTitleText(String.format(
                getResources().getString(R.string.about_header), this.getResources().getString(R.string.app_name)));
        hideToolbarContents();

        copyrightFooter = view.findViewById(R.id.copyright_footer);

        // get the app version
        try {
            // Looks up this app's own package info. On any failure the exception is logged and
            // versionName and buildNumber stay empty strings, so the views below show blank text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = String.format(this.getString(R.string.version_number), pInfo.versionName);
            buildNumber = String.format(this.getString(R.string.build_number), pInfo.versionName);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }


        versionNameView = (TextView) view.findViewById(R.id.version_name);
        buildNumberView = (TextView) view.findViewById(R.id.build_number);
        packageNameView = (TextView) view.findViewById(R.id.packageName);
        copyrightView = (TextView) view.findViewById(R.id.copyright);

        if (IrisApp.countChar(versionName,'.')==3){
            versionName = versionName.substring(0, versionName.lastIndexOf('.'));
        }

        versionNameView.setText(versionName);
        buildNumberView.setText(buildNumber);
        copyrightView.setText(Html.fromHtml(String.format(getString(R.string.copyright), getString(R.string.app_full_name))));
        packageNameView.setText(getString(R.string.app_id) + " " + getContext().getPackageName());

        // prevent the selection action mode when long clicking on texts
        versionNameView.setCustomSelectionActionModeCallback(actionModeCallback);
        buildNumberView.setCustomSelectionActionModeCallback(actionModeCallback);
        copyrightView.setCustomSelectionActionModeCallback(actionModeCallback);
        packageNameView.setCustomSelectionActionModeCallback(actionModeCallback);

        // prevent the selection action mode when long clicking on the webview
        infoScrollView.setLongClickable(true);
        // Returning true marks the long click as handled, so the view's default long-press
        // handling does not run.
        infoScrollView.setOnLongClickListener((View v) -> {
            return true;
        });
        aboutWebView.setLongClickable(true);
        aboutWebView.setOnLongClickListener((View v) -> {
            return true;
        });

        tutorialButton = view.findViewById(R.id.tutorial);
        tutorialButton.setText(getResources().getString(R.string.tutorial));
        tutorialButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButtonReverse));
        // When disableWelcomeScreen is set, the tour button is hidden and gets neither branding
        // nor a click listener, so onClick's tutorial case can only fire when the button is
        // visible.
        if (getResources().getBoolean(R.bool.disableWelcomeScreen)) {
            tutorialButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.VISIBLE);
            DynamicBranding.applyPrimaryButtonColor(getAppContext(), tutorialButton);
            tutorialButton.setOnClickListener(this);
        }

        legalWebView = (WebView) view.findViewById(R.id.legalWebView);

        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setWebViewClient(new ExternalLinkWebViewClient(getContext()));
        // Unlike aboutWebView, this web view keeps wide viewport off, so its pages are laid out at
        // the view's own width.
        legalWebView.getSettings().setUseWideViewPort(false);
        legalWebView.setBackgroundColor(0x00000000);
        legalWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        sendEmailView = (TextView) view.findViewById(R.id.sendEmail);
        sendEmailView.setText(getResources().getString(R.string.send_by_email));
        sendEmailView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
        sendEmailView.setOnClickListener(this);

        privacyPolicyView = (TextView) view.findViewById(R.id.privacyPolicyTxtview);
        privacyPolicyView.setText(getResources().getString(R.string.privacy_policy));


        // The privacy policy link is made visible and clickable only when privacy_policy_url is
        // non-empty. Otherwise it keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(getString(R.string.privacy_policy_url))) {
            privacyPolicyView.setVisibility(View.VISIBLE);
            privacyPolicyView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
            privacyPolicyView.setOnClickListener(this);
        }

        restoreSelectedTab();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle is called in onCreate so the frameless dialog theme is in place before the
        // dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onClick(View v) {
        // A tab case does nothing when its button is already selected, so repeated taps neither
        // reload the page nor log another analytics screen.
        switch (v.getId()) {
            case R.id.info:
                if (!infoButton.isSelected()) {
                    Logger2.verbose(TAG, "Launching the Info Tab inside the About Screen");
                    selectedTabId = R.id.info;
                    infoScrollView.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().trackScreen("About Info");
                    legalWebView.setVisibility(View.GONE);
                    // Loading the info page is handed to DynamicBranding.loadInfoPage, which fills
                    // aboutWebView.
                    DynamicBranding.loadInfoPage(aboutWebView, getContext());
                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.VISIBLE);
                    sendEmailView.setVisibility(View.GONE);
                }

                break;
            case R.id.legal:
                if (!legalButton.isSelected()) {
                    Logger2.verbose(TAG, "Launching the License Tab inside the About Screen");
                    selectedTabId = R.id.legal;
                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().trackScreen("About Legal");
                    //fix the page to not retain the scroll when returning back to this state
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);

                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawText(R.raw.legal), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.GONE);
                }

                break;
            // The privacy tab reuses legalWebView but loads the license HTML. It is the only tab
            // that shows the send-by-email link.
            case R.id.privacy:
                if (!privacyButton.isSelected()) {

                    Logger2.verbose(TAG, "Launching the Privacy Tab inside the About Screen");
                    AnalyticsTracker.getInstance().trackScreen("About License");
                    selectedTabId = R.id.privacy;
                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    //fix the page to not retain the scroll when returning back to this state
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            legalWebView.scrollTo(0, 0);
                        }
                    }, 100);
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawText(R.raw.license), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sendEmail:
                // Sends the license as plain text: Html.fromHtml(...).toString() strips the
                // markup. The subject is the app name between dashes, followed by the license
                // agreement string.
                String licDataNoHTML = Utils.readLicenseText();
                String subject = "-" + this.getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.license_agreement);
                Utils.sendZipByEmail(getContext(), subject, Html.fromHtml(licDataNoHTML).toString(), null, null);
                break;
            case R.id.privacyPolicyTxtview:
                // Opens the policy URL with ACTION_VIEW through Utils.startIntentSafely. This view
                // only has a click listener when the URL string is non-empty.
                String  url = getString(R.string.privacy_policy_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Utils.startIntentSafely(browserIntent);

                break;

            case R.id.tutorial:
                Logger2.verbose(TAG, "Launching the Tutorial Screen");
                // getActivity returns null once the fragment is detached, and in that case the
                // tour is skipped. Otherwise DeferredDialogManager shows it using this fragment's
                // child FragmentManager.
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    DeferredDialogManager.forActivity(activity)
                            .showDialog(new IrisTourDialogFragment(), getChildFragmentManager(), IrisTourDialogFragment.TAG);
                }
                break;
        }
    }

}
