/*
 * Runs the pre-login screen where the user picks a service region or types a server address and
 * enters an access code. Continue saves the code and URL to preferences, hides the form behind a
 * loading view, requests core permissions and then calls validateBamAndVersion. On completion
 * branding is applied and the logo loader is given continueLogin as its callback, which starts
 * SSO-based or standard login and finishes this activity; errors restore the form and show a
 * dialog. The no-access-code path relaunches this activity with action_skip_code, whose onCreate
 * runs the same discovery with the stored URL. A cancelRequested flag lets Cancel stop a discovery
 * that completes later.
 */
package org.belrito.iris.activity;

import app.theme.BrandingStyler;
import app.log.Logger2;
import app.call.session.LoginManager;
import app.debug.LogManager;
import app.contacts.PermissionManager;
import app.log.AppVersion;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DefaultObserver;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.ucaas.beta.R;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import rest.error.HttpStatusException;

import java.net.URI;
import java.net.URISyntaxException;

import org.belrito.iris.adapters.RegionListAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.fragments.SettingsAboutFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class PreLoginActivity extends BaseIrisActivity implements View.OnClickListener, ItemClickSupport.ItemClickListener, MenuItem.OnMenuItemClickListener {

    private EditText serverAddressField;
    private EditText userInputField;
    private Button continueButton;
    private Button cancelButton;
    private RegionListAdapter regionAdapter;
    private TextView regionText;
    private TextView regionLabel;
    private View regionPanel;
    private ImageView viewMoreRegionIcon;
    private BottomSheetDialog regionSheet;
    private LinearLayout serverAddressPanel;
    private ImageView settingsIcon;
    private View loadingView;
    private View userInputLayout;

    /**
     * The region chosen from the list, or auto-selected when the list has one entry; null until
     * then.
     */
    private LoginInfo selectedRegion;
    /**
     * URL used for discovery: the region's login URL, or the typed server address without spaces
     * when no region or a manual region is chosen.
     */
    private String selectedUrl;
    private LinearLayout rootLayout;
    /**
     * Set by Cancel and consumed in continueLogin; also cleared when discovery fails.
     */
    private boolean cancelRequested = false;
    private RelativeLayout bottomPanel;

    /**
     * Shared by both text fields so any edit rechecks whether Continue can be enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }
    };

    /**
     * Enabled only when a region label is shown and either the region is manual with an address
     * longer than 8 characters, or it is another region and the access code is non-empty. Example:
     * manual with abcdefgh (8 characters) stays disabled; abcdefghi enables it.
     */
    private void updateContinueButton() {
        boolean enable = false;

        if (regionText.getText().length() > 0) {

            // Compares the label exactly, case included, while refreshRegionView and onItemClick
            // ignore case.
            if (regionText.getText().equals(getString(R.string.region_manual))) {
                String manualUrl = serverAddressField.getText().toString();
                // Manual region needs a server address longer than 8 characters
                if (!TextUtils.isEmpty(manualUrl) && manualUrl.length() > 8) {
                    enable = true;
                }
            } else if (userInputField.length() > 0) {
                enable = true;
            }
        }
        if (enable) {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1.0f);
        } else {
            continueButton.setEnabled(false);
            continueButton.setAlpha(0.5f);
        }
    }

    /**
     * The first call passes true, true; a 400 error retries once with false, false, so at most two
     * requests are made per attempt.
     */
    private void discoverBam(final boolean validate, final boolean retry) {
        Logger2.debug("PreLoginActivity", "Inside discoverBAM method");
        // Without a URL nothing is queried; the form is reset and no dialog is shown.
        if (TextUtils.isEmpty(selectedUrl)) {
            String defaultAccessCode = this.getResources().getString(R.string.accessCode);
            prefillAccessCode(defaultAccessCode);
            refreshRegionView();
            return;
        }

        // The code is read before the asynchronous call and captured by continueRunnable, so later
        // edits do not change what login uses.
        final String spCode = userInputField.getText().toString().trim();
        final Runnable continueRunnable = () -> continueLogin(spCode);

        DefaultObserver<Boolean> observer = new DefaultObserver<Boolean>() {

            @Override
            public void onError(Throwable t) {
                Logger2.debug("PreLoginActivity", "ThreadInfo::onError" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                // Restores the form hidden by the Continue click or the skip-code onCreate before
                // the error dialog.
                refreshRegionView();
                String defaultAccessCode = PreLoginActivity.this.getResources().getString(R.string.accessCode);
                prefillAccessCode(defaultAccessCode);
                String errorMessage = null;
                // 404 maps to the invalid-code message; 400 retries once without validation and
                // otherwise gets the generic message, as does every other error.
                if ((t instanceof HttpStatusException) && ((HttpStatusException) t).getStatusCode() == 404) {
                    errorMessage = getString(R.string.invalid_access_code);
                } else if ((t instanceof HttpStatusException) && ((HttpStatusException) t).getStatusCode() == 400) {
                    if (retry) {
                        discoverBam(false, false);
                        return;
                    }
                    errorMessage = getString(R.string.unable_to_process);
                }

                // Reset so an earlier Cancel does not swallow the next successful attempt.
                cancelRequested = false;
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.unable_to_process);
                }
                Utils.showConfirmDialog(PreLoginActivity.this, getString(R.string.error), errorMessage, getString(R.string.ok), null, null);

            }

            @Override
            public void onNext(Boolean value) {
                Logger2.debug("PreLoginActivity", "ThreadInfo::onNext" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
            }

            @Override
            public void onComplete() {
                Logger2.debug("PreLoginActivity", "ThreadInfo::onComplete" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                // continueLogin is reached only through continueRunnable, handed to the logo
                // loader, not directly from onComplete.
                DynamicBranding.applyBranding(PreLoginActivity.this);
                DynamicBranding
                        .loadLogoBitmap(
                                PreLoginActivity.this,
                                DynamicBranding.getLogoFileName(R.drawable.connect_beta_logo),
                                null, R.drawable.connect_beta_logo, continueRunnable);
            }
        };

        // Casts the application object to IrisApp; results come back through the observer.
        IrisApp app = (IrisApp) this.getApplicationContext();
        app.getAppController().validateBamAndVersion(spCode, selectedUrl, validate, observer);
    }


    /**
     * Returns whether a sheet was open, so showRegionPicker can treat a second tap as close.
     */
    private boolean dismissRegionSheet() {
        if (regionSheet != null && regionSheet.isShowing()) {
            regionSheet.dismiss();
            return true;
        }
        return false;
    }

    private void bindViews() {

        rootLayout = findViewById(R.id.prelogin_root);
        bottomPanel = findViewById(R.id.bottom_panel);
        // A smallest width above 600 dp selects the tablet layout; exactly 600 stays on the phone
        // layout.
        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        applyTabletLayout(smallestWidth > 600);
        userInputField = findViewById(R.id.userInput);
        continueButton = findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        DynamicBranding.applyButtonBranding(this, continueButton);
        DynamicBranding.applyButtonBranding(this, cancelButton);
        settingsIcon = findViewById(R.id.settingsAndAbout);
        settingsIcon.setOnClickListener(this);
        loadingView = findViewById(R.id.loadingView);
        regionPanel = findViewById(R.id.select_region_panel);
        regionPanel.setOnClickListener(this);
        regionText = findViewById(R.id.select_region);
        regionText.setBackground(BrandingStyler.createFocusDrawable(this));
        regionLabel = findViewById(R.id.region_label);
        regionLabel.setBackground(BrandingStyler.createFocusDrawable(this));
        viewMoreRegionIcon = findViewById(R.id.view_more_region);
        Utils.tintImageView(viewMoreRegionIcon, R.color.PrimaryContentText);
        userInputLayout = findViewById(R.id.userInputLayout);
        userInputField.addTextChangedListener(textWatcher);
        BrandingStyler.applyEditTextBranding2(userInputField);
        serverAddressPanel = findViewById(R.id.server_address_panel);
        // refreshRegionView relies on this adapter's count to auto-select a single region.
        regionAdapter = new RegionListAdapter(Utils.loadPreLoginMenu(this));
        serverAddressField = findViewById(R.id.serverAddress);
        serverAddressField.addTextChangedListener(textWatcher);
        BrandingStyler.applyEditTextBranding2(serverAddressField);
        TextView logoTextView = findViewById(R.id.login_footer_logo_text);
        // Set custom login footer title if it is set
        CharSequence customLoginTitle = LoginManager.getInstance().getBrandedTitle();
        // Without a branded title the footer text is hidden; LinkMovementMethod makes links in the
        // title clickable.
        if (!TextUtils.isEmpty(customLoginTitle)) {
            logoTextView.setText(LoginManager.getInstance().getBrandedTitle());
            logoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            logoTextView.setVisibility(View.GONE);
        }

        ImageView footer = findViewById(R.id.connect_logo);
        // A logo failure is logged and the screen still loads.
        try {
            DynamicBranding.showLogo(this, footer, R.drawable.connect_beta_logo);
        } catch (Exception e) {
            Logger2.errorWithCause("PreLoginActivity", e.getMessage(), e);
        }
        // Called after the adapter and fields exist, since it reads both.
        refreshRegionView();

        // The version label shows the SSO URL when one is set, else the app version name.
        String version = LoginManager.getInstance().getSsoUrl();
        if (TextUtils.isEmpty(version)) {
            version = AppVersion.getVersionName(this);
        }

        TextView versionLabel = findViewById(R.id.version);
        versionLabel.setText(version);

        Utils.tintImageView(settingsIcon, R.color.SecondaryText);
        // prefillAccessCode's setText then fires the TextWatcher, which rechecks the button.
        updateContinueButton();

        // Uses the stored SP_CODE, with the accessCode resource as the fallback.
        String prefilledCode = PreferenceUtil.getStringPref("SP_CODE", this.getResources().getString(R.string.accessCode));
        prefillAccessCode(prefilledCode);
    }

    private void continueLogin(String spCode) {
        // Consumes a pending Cancel: the flag is cleared, no login starts and this screen stays
        // open.
        if (cancelRequested) {
            cancelRequested = false;
            return;
        }

        // With no region, or a region without a domain, any earlier saved domain is left as it is.
        String selectedUcaasDomain = selectedRegion != null ? selectedRegion.getDomain() : null;
        if (!TextUtils.isEmpty(selectedUcaasDomain)) {
            PreferenceUtil.putStringPref("selectedUcaasDomain", selectedRegion.getDomain());
        }

        DynamicBrandingResponse brandingResponse = DynamicBranding.getBrandingResponse();
        boolean enableWxTMessaging = Utils.getContext().getResources().getBoolean(R.bool.enableWXTMessaging);

        // SSO login runs only when UCaaS mode, a branding response, a non-empty SSO URL in it and
        // the enableWXTMessaging flag all hold; setScfConfigured records which path was taken.
        if (Utils.isUcaasMode() && brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getSsoUrl()) && enableWxTMessaging) {

            Utils.setScfConfigured(true);
            LoginManager.getInstance().startScfLogin(PreLoginActivity.this, brandingResponse.getSsoUrl(), spCode, false);
        } else {
            // either we are not in UCASS or branding is not enabled
            Utils.setScfConfigured(false);
            LoginManager.getInstance().startLogin(PreLoginActivity.this);
        }

        // Finishes after either hand-off, removing this screen from the back stack.
        finish();
    }

    /**
     * Permission-granted callback; logging is configured before the first discovery request.
     */
    private void startDiscovery() {
        LogManager.getInstance().configureLogging();
        discoverBam(true, true);
    }

    /**
     * Permission-denied callback that restores the form hidden by Continue.
     */
    private void resetLoginForm() {
        String defaultAccessCode = this.getResources().getString(R.string.accessCode);
        prefillAccessCode(defaultAccessCode);
        refreshRegionView();
    }

    /**
     * Skip-code callbacks used by onCreate; they do the same as startDiscovery and resetLoginForm.
     */
    private void startSkipCodeDiscovery() {
        LogManager.getInstance().configureLogging();
        discoverBam(true, true);
    }

    private void resetSkipCodeForm() {
        String defaultAccessCode = this.getResources().getString(R.string.accessCode);
        prefillAccessCode(defaultAccessCode);
        refreshRegionView();
    }

    /**
     * An empty argument falls back to the stored SP_CODE; if that is also empty the field keeps
     * its text. The cursor moves to the end.
     */
    private void prefillAccessCode(String spCode) {
        if (TextUtils.isEmpty(spCode)) {
            spCode = PreferenceUtil.getStringPref("SP_CODE", null);
        }

        if (!TextUtils.isEmpty(spCode)) {
            userInputField.setText(spCode);
            userInputField.setSelection(userInputField.getText().length());
        }
    }

    /**
     * Always unhides the form and hides the loading view. With exactly one region it auto-selects
     * it and hides the picker; otherwise the picker stays visible.
     */
    private void refreshRegionView() {
        loadingView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        userInputLayout.setVisibility(View.VISIBLE);

        if (regionAdapter != null && regionAdapter.getItemCount() == 1) {
            LoginInfo region = regionAdapter.getRegion(0);
            if (region != null) {
                // An existing choice is kept, so a reset does not overwrite selectedUrl.
                if (selectedRegion == null) {
                    selectedRegion = region;
                    selectedUrl = region.getLoginUrl();
                }

                regionPanel.setVisibility(View.GONE);
                regionText.setText(selectedRegion.getLabel());

                if (!TextUtils.isEmpty(selectedRegion.getLabel())) {
                    setServerAddressVisible(
                            selectedRegion.getLabel().equalsIgnoreCase(getString(R.string.region_manual)));
                }

                return;
            }
        }

        // With several regions, address visibility follows the displayed label, so a manual choice
        // keeps its field after a reset.
        setServerAddressVisible(
                regionText.getText().toString().equalsIgnoreCase(getString(R.string.region_manual)));
        regionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Casts both params to RelativeLayout.LayoutParams. Tablet caps width at
     * login_screen_max_width and phone fills the parent; height wraps either way.
     */
    private void applyTabletLayout(boolean isTabletLayout) {

        ViewGroup.LayoutParams subLayout = rootLayout.getLayoutParams();
        ViewGroup.LayoutParams bottomLayout = bottomPanel.getLayoutParams();
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) subLayout;
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout;
        if (isTabletLayout) {
            topParams.width = getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
            topParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            bottomParams.width = getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
            bottomParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        rootLayout.setLayoutParams(topParams);
        bottomPanel.setLayoutParams(bottomParams);
    }

    /**
     * If the sheet is open it is closed and nothing else happens; otherwise a new sheet is built
     * around the shared adapter.
     */
    private void showRegionPicker() {
        if (dismissRegionSheet()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);
        TextView title = view.findViewById(R.id.title);


        title.setText(getString(R.string.title_select_ucaas));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);

        regionSheet = new BottomSheetDialog(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        regionSheet.setContentView(view, params);
        regionSheet.show();
    }

    /**
     * Showing the panel also writes selectedUrl into the field, replacing typed text and firing
     * the TextWatcher.
     */
    private void setServerAddressVisible(boolean visible) {

        if (visible) {
            serverAddressPanel.setVisibility(View.VISIBLE);
            serverAddressField.setText(selectedUrl);
        } else {
            serverAddressPanel.setVisibility(View.GONE);
        }

    }

    public void openSettingsAndAbout() {
        Logger2.info("PreLoginActivity", "Launching Settings and About Screen");
        SettingsAboutFragment settings = new SettingsAboutFragment();
        // Goes through the dialog manager so a request made while paused is shown on resume.
        getDialogManager().showDialogWithTag(settings, SettingsAboutFragment.TAG);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        // Starts from the showSelectedRegionHostname resource; a manual region forces it off.
        boolean showHostname = getResources().getBoolean(R.bool.showSelectedRegionHostname);
        // A null region leaves the label unchanged, but Continue then reads the server address
        // field as for a manual region.
        selectedRegion = regionAdapter.getRegion(position);

        if (selectedRegion != null) {

            if (!TextUtils.isEmpty(selectedRegion.getLabel())) {
                regionText.setText(selectedRegion.getLabel());
                selectedUrl = selectedRegion.getLoginUrl();
                Logger2.debug("PreLoginActivity", "Selected UCaaS URL: " + selectedUrl);

                if (selectedRegion.getLabel().equalsIgnoreCase(getString(R.string.region_manual))) {
                    setServerAddressVisible(true);
                    showHostname = false;
                } else {
                    setServerAddressVisible(false);
                }
            }

            if (showHostname) {
                regionLabel.setVisibility(View.VISIBLE);
                try {
                    // Shows only the host part of the login URL; an unparsable URL is logged and
                    // the label keeps its old text.
                    if (!TextUtils.isEmpty(selectedRegion.getLoginUrl())) {
                        URI url = new URI(selectedRegion.getLoginUrl());
                        regionLabel.setText(url.getHost());
                    }
                } catch (URISyntaxException e) {
                    Logger2.errorWithCause("PreLoginActivity", e.getMessage(), e);
                }
            } else {
                regionLabel.setVisibility(View.GONE);
            }
        }

        // Runs after every tap, whether or not a region was found.
        updateContinueButton();
        dismissRegionSheet();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsAndAbout:
                openSettingsAndAbout();
                break;
            case R.id.select_region_panel:
                Logger2.debug("PreLoginActivity", "Onclick of Region Panel");
                showRegionPicker();
                break;
            case R.id.continueBtn:
                // Trimmed, and saved as SP_CODE only when non-empty, so an empty field keeps the
                // old stored value.
                String accessCode = userInputField.getText().toString().trim();
                Logger2.debug("PreLoginActivity", "Onclick of Continue button");
                if (!TextUtils.isEmpty(accessCode)) {
                    PreferenceUtil.putStringPref("SP_CODE", accessCode);
                    // Masks each word character that has word characters on both sides; ABCD1234
                    // is logged as A******4.
                    Logger2.debug("PreLoginActivity", "User entered Access Code: " + accessCode.replaceAll("\\B\\w\\B", "*"));
                }

                // remove spaces from manually typed urls
                if (selectedRegion == null || selectedRegion.isManual()) {
                    // Example: a typed a b.c is stored as ab.c.
                    selectedUrl = serverAddressField.getText().toString().replaceAll(" ", "");
                }

                // Hides the form behind the loading view; refreshRegionView restores it on error,
                // denial or Cancel.
                loadingView.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                userInputLayout.setVisibility(View.GONE);
                regionPanel.setVisibility(View.GONE);
                serverAddressPanel.setVisibility(View.GONE);
                // Persisted under UCAAS_URL, the key onCreate reads in the skip-code path.
                PreferenceUtil.putStringPref("UCAAS_URL", selectedUrl);
                PermissionManager.requestCorePermissions(this, () -> startDiscovery(), () -> resetLoginForm());
                break;
            case R.id.no_access_code:
                //If user doesn't have access code(user clicks on I don't have access code)
                Logger2.debug("PreLoginActivity", "Access Code not entered, User clicked on I don’t have access code");
                // Removes the stored code so the relaunched screen prefills from the resource
                // default instead.
                PreferenceUtil.removeIrisPref("SP_CODE");
                if (selectedRegion == null || selectedRegion.isManual()) {
                    selectedUrl = serverAddressField.getText().toString().replaceAll(" ", "");
                }
                PreferenceUtil.putStringPref("UCAAS_URL", selectedUrl);
                // discovery without a code finds the region's BAM, as a stored code resumes it
                startActivity(new Intent(this, PreLoginActivity.class).setAction("action_skip_code"));
                // This instance ends; the new one runs discovery from its onCreate.
                finish();
                break;

            case R.id.cancel:
                Logger2.debug("PreLoginActivity", "Onclick of Cancel button");
                // The request in flight is not stopped; continueLogin checks this flag if it later
                // completes.
                cancelRequested = true;
                String defaultAccessCode = this.getResources().getString(R.string.accessCode);
                prefillAccessCode(defaultAccessCode);
                refreshRegionView();
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The super call first lets the dialog manager record the change. A dark-mode toggle
        // recreates the activity so attachBaseContext applies the new mode; otherwise only the
        // tablet layout is recomputed from the new width.
        if (Utils.toggleDarkModeIfNeeded()) {
            recreate();
        } else {
            int smallestWidth = newConfig.smallestScreenWidthDp;
            applyTabletLayout(smallestWidth > 600);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls super.onCreate directly instead of initWithLayout, so the base hooks do not run
        // and bindViews does the view setup.
        super.onCreate(savedInstanceState);
        Logger2.debug("PreLoginActivity", "launching pre-login activity");

        // Status bar color follows only the stored key_dark_mode flag, not the system-following
        // mode used by applyAppearanceMode.
        if (PreferenceUtil.getBooleanPref("key_dark_mode", false))
            applyStatusBarColorIfSupported(R.color.PrimaryBackground);
        else
            applyStatusBarColorIfSupported(R.color.symbolic_white);

        setContentView(R.layout.pre_login_layout);
        bindViews();
        Intent intent = getIntent();

        // Relaunch from the no-access-code button: the form stays hidden and discovery runs with
        // the stored URL once permissions are granted.
        if ("action_skip_code".equals(intent.getAction())) {
            Logger2.debug("PreLoginActivity", "Skip code selection");

            // Display spinner
            loadingView.setVisibility(View.VISIBLE);
            // Hide remaining views
            continueButton.setVisibility(View.GONE);
            userInputLayout.setVisibility(View.GONE);
            regionPanel.setVisibility(View.GONE);
            serverAddressPanel.setVisibility(View.GONE);
            // Read the stored Url to the selectedUrl
            selectedUrl = PreferenceUtil.getStringPref("UCAAS_URL", selectedUrl);

            // discoverBam sends whatever bindViews prefilled into the code field, since SP_CODE
            // was removed before the relaunch.
            PermissionManager.requestCorePermissions(this, () -> startSkipCodeDiscovery(), () -> resetSkipCodeForm());
        }
    }

    @Override
    protected void onDestroy() {
        Logger2.debug("PreLoginActivity", "onDestroy of PreLoginActivity");
        Glide.with(Utils.getContext()).onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves menu clicks for other handlers.
        return false;
    }
}
