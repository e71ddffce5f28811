/*
 * A non-cancelable dialog that asks for the user's phone number during login and then hands
 * control back to HomeScreenActivity. setupViews binds and brands the views; setupListeners wires
 * text, focus and click handling and prefills the number from preferences or the device line
 * number. Continue saves the number into preferences and call settings, then decides on a worker
 * thread whether auto-configuration should run. onLoginResult switches to the UI thread to start
 * auto-config or fast login and closes the dialog.
 */
package org.belrito.iris.fragments;

import app.call.CallFeatureSync;
import app.theme.BrandingStyler;
import app.log.Logger2;
import app.contacts.CallSettingsManager;
import app.contacts.NetworkState;
import app.contacts.PermissionManager;
import rest.error.ApiException;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.ucaas.beta.R;
import com.google.android.material.textfield.TextInputLayout;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class PhoneNumberDialogFragment extends DialogFragment implements
        View.OnFocusChangeListener, View.OnClickListener {
    private Button continueButton;
    private View rootView;
    private EditText phoneNumberField;
    private View progressLayout;
    private View innerLayout;
    private View networkErrorBar;
    private LinearLayout backgroundLayout;
    /**
     * Only afterTextChanged does work, re-checking the Continue button after each edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateContinueButtonState();
        }
    };
    /**
     * Counts every character, separators included: "555" keeps the button disabled, "5551" enables
     * it.
     */
    private void updateContinueButtonState() {
        if (phoneNumberField.length() >= 4) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }
    /**
     * Called from the worker thread in onClick, so it moves to the UI thread first. When the
     * activity is gone or finishing, nothing happens and the progress view stays.
     * dismissAllowingStateLoss lets the close succeed even after state has been saved.
     */
    private void onLoginResult(boolean result) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        ((HomeScreenActivity) getActivity()).launchAutoConfigBwks(true);
                    } else {
                        ((HomeScreenActivity) getActivity()).continueFastLogin(true);
                        PermissionManager.checkUnrestrictedDataAccess(getActivity());
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
    }
    /**
     * Tablets get a fixed maximum width from resources; phones fill the width. Both are centered.
     */
    private LinearLayout.LayoutParams getRootViewLayoutParam() {
        LinearLayout.LayoutParams layoutParam;
        if (getResources().getBoolean(R.bool.isTablet)) {
            layoutParam = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParam.gravity = Gravity.CENTER;
        return layoutParam;
    }
    /**
     * Must run before setupListeners, which uses the fields bound here.
     */
    public void setupViews(View rootView) {
        LinearLayout.LayoutParams layoutParams = getRootViewLayoutParam();
        backgroundLayout = rootView.findViewById(R.id.background);
        backgroundLayout.setBackground(getResources().getDrawable(R.drawable.login_gradient_bg));
        innerLayout = rootView.findViewById(R.id.inner_layout);
        phoneNumberField = rootView.findViewById(R.id.phone_number);
        continueButton = rootView.findViewById(R.id.continueBtn);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        networkErrorBar = rootView.findViewById(R.id.network_error_bar);
        innerLayout.setLayoutParams(layoutParams);
        ProgressBar progressBar = progressLayout.findViewById(R.id.progressbar);
        BrandingStyler.applyAltButtonBranding(getActivity(), continueButton);
        DynamicBranding.applyEditTextBranding3(phoneNumberField, R.color.PrimaryContentText);
        BrandingStyler.applyTextInputLayoutBranding(getActivity(), (TextInputLayout) rootView.findViewById(R.id.phone_number_layout));
        DynamicBranding.showLogo(getActivity(), (ImageView) rootView.findViewById(R.id.login_logo_top), R.drawable.ic_logo_with_text);
        BrandingStyler.applyProgressBarBranding(getActivity(), progressBar);
        TextView tv = rootView.findViewById(R.id.label);
        tv.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryContentText));
        phoneNumberField.setTypeface(phoneNumberField.getTypeface());
        // Keeps the keyboard from opening its full-screen extract editor, e.g. in landscape.
        phoneNumberField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        phoneNumberField.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryContentText));
    }

    /**
     * prefillPhoneNumber may set text and trigger the watcher; the explicit
     * updateContinueButtonState still sets the button when nothing was prefilled.
     */
    public void setupListeners() {
        setProgressVisible(false);
        phoneNumberField.addTextChangedListener(textWatcher);
        phoneNumberField.setOnFocusChangeListener(this);
        continueButton.setOnClickListener(this);
        prefillPhoneNumber();
        updateContinueButtonState();
        // Passes whether the network is connected; the error bar shows only when it is not.
        setNetworkErrorVisible(NetworkState.getInstance().isNetworkConnected(getActivity()));
    }

    public void setNetworkErrorVisible(boolean networkConnected) {
        if (networkErrorBar != null) {
            networkErrorBar.setVisibility(networkConnected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Prefers the saved number and falls back to the TelephonyManager line number. A number
     * starting with '1' gets a plus sign, e.g. "15551234567" becomes "+15551234567". Exceptions
     * such as a missing phone permission are logged and leave the field empty.
     */
    public void prefillPhoneNumber() {
        String phoneNumber = PreferenceUtil.getPhoneNumber(null);
        if (TextUtils.isEmpty(phoneNumber)) {
            try {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    phoneNumber = telephonyManager.getLine1Number();
                    if (phoneNumber != null && phoneNumber.length() > 0 && phoneNumber.charAt(0) == '1') {
                        phoneNumber = "+" + phoneNumber;
                    }
                }
                Logger2.debug("PhoneNumberFragment", "LoginActivity Device phone number " + phoneNumber);
            } catch (Exception ex) {
                Logger2.errorWithCause("PhoneNumberFragment", "Error in seting my phone number", ex);
            }
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumberField.setText(phoneNumber);
        }
    }
    /**
     * The progress view and the form are never visible together.
     */
    public void setProgressVisible(boolean visible) {
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        innerLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    /**
     * Stores the number with separators stripped under "uPhoneNo", e.g. "(555) 123-4567" becomes
     * "5551234567". CallSettings gets the text exactly as typed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continueBtn) {
            final String phoneNumber = phoneNumberField.getText().toString();
            setProgressVisible(true);
            // save the phone number
            PreferenceUtil.putUserString("uPhoneNo",  PhoneNumberUtils.stripSeparators(phoneNumber));
            CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
            CallSettingsManager.getInstance().refreshCallOptionsIfNeeded();
            CallSettingsManager.getInstance().notifyDialingChange();

            ((HomeScreenActivity)getActivity()).hideSoftKeyboard();
            // The feature lookup and the CallFeatureSync call run on this thread so they stay off
            // the UI thread.
            new Thread() {
                @Override
                public void run() {
                    boolean result = false;
                    CallSettingsManager.FeatureData details =
                            CallSettingsManager.getInstance().getFeatureInfo(207);
                    // The result is true only when feature 207's info exists and is supported, the
                    // mode check passes, the number is non-empty, and findAnywhereLocation returns
                    // null without throwing. An ApiException leaves it false.
                    if (details == null || !details.isSupported()) {
                        result = false;
                    } else if ((Utils.isMlMode() ||
                            (Utils.isAutoConfigureEnabled() && Utils.isOttDeployment()))
                            && !TextUtils.isEmpty(phoneNumber)) {
                        try {
                            if (CallFeatureSync.findAnywhereLocation(phoneNumber) == null) {
                                result = true;
                            }
                        } catch (ApiException e) {
                            e.printStackTrace();
                        }
                    }
                    onLoginResult(result);
                }
            }.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps can't close the dialog; only onLoginResult dismisses it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_number, null, false);
        return rootView;
    }

    /**
     * When focus is lost, the Editable is formatted in place. The strip that follows removes
     * separators again whenever text is present, so the field ends up with separators removed
     * either way, and setText re-runs the watcher.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
        if (id == R.id.phone_number) {
            Logger2.debug("PhoneNumberFragment", "hasFocus " + hasFocus);
            EditText editText = phoneNumberField;
            if (editText != null) {
                if (!hasFocus && editText.length() > 0) {
                    PhoneNumberUtils.formatNumber(editText.getText(), 1);
                }
                if (editText.length() > 0) {
                    editText.setText(PhoneNumberUtils.stripSeparators(editText.getText().toString()));
                }
            }
        }
    }

    /**
     * Uses the rootView saved in onCreateView. Views are bound before setupListeners touches them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(rootView);
        Utils.setStatusBarColor(R.color.PrimaryBackground, getDialog());
        setupListeners();
    }
}
