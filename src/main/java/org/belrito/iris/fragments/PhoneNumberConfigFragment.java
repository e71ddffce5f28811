/*
 * Non-cancelable dialog where the user enters their own phone number; Save stores the number and
 * registers it as a new BroadWorks Anywhere location. saveLocation runs an RxJava chain off the
 * main thread: chainUpdateAlert checks for a duplicate and saves the location, then the Anywhere
 * data for feature 207 is fetched again and call options refreshed, then updateAlertAllLocations
 * may switch on alert-all-locations, with results delivered on the main thread. Steps share state
 * through fields: buildLocationRequest fills locationData and configDetails, and
 * shouldAlertAllLocations fills existingLocations, so buildLocationRequest must run before
 * saveLocation. Closing the dialog either refreshes an open DialingServiceFragment or resets and
 * republishes the call options.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.call.CallFeatureSync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import app.call.impl.CallingModuleManager;
import app.contacts.CallSettingsManager;
import app.contacts.PermissionManager;
import app.contacts.UserProfileManager;

public class PhoneNumberConfigFragment extends DialogFragment implements View.OnClickListener {

    private EditText phoneNumberEdit;
    private Button saveButton;
    private Button notNowButton;
    private BroadWorksAnywhereLocation locationData;
    private ConfigDetailsBean configDetails;
    private String originalNumber;
    private AnywhereUpdateObserver observer;
    private BroadWorksAnywhereData newLocation;
    private BroadWorksAnywhereData existingLocations;

    /**
     * Re-checks the Save button after every edit so its enabled state follows the current text
     * length; the other two callbacks need no work.
     */
    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSaveButtonState();
        }
    };

    /**
     * Registered in onCreateView only while a DialingServiceFragment is present and unregistered
     * in onDestroyView; it closes this dialog when an Anywhere update notification arrives.
     */
    class AnywhereUpdateObserver extends ContentObserver {
        public AnywhereUpdateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            Activity activity = getActivity();

            // Skips notifications once the host activity is gone or finishing, because dismissing
            // needs a live host.
            if (activity == null || activity.isFinishing() || uri == null) {
                return;
            }

            // URIs are compared ignoring case. On success with outgoing option 2, a saved
            // lastOutgoingCallOption of 2 is removed and the option is reset to -1 before closing.
            // The failed URI only closes the dialog, and any other URI is ignored.
            if (uri.toString().equalsIgnoreCase("observer:anywhereupdate/success")) {
                if (CallSettings.getInstance().getOutgoingCallOption() == 2) {
                    int previousOption =
                        PreferenceUtil.getUserInt("lastOutgoingCallOption", -1);

                    if (previousOption == 2) {
                        PreferenceUtil.removeUserValue("lastOutgoingCallOption");
                    }
                    CallSettings.getInstance().setOutgoingCallOption(-1);
                }

                dismiss();
            } else if(uri.toString().equalsIgnoreCase("observer:anywhereupdate/failed")){
                dismiss();
            }
        }
    };

    /**
     * Each Observable.create step emits one true and completes, or fails. An exception thrown
     * inside create, for example by fetchDevices, is routed by RxJava to onError. subscribeOn(io)
     * keeps the network work off the main thread, and observeOn(mainThread) lets the Observer
     * touch views.
     */
    private void saveLocation() {
        Utils.showProgress(getContext(), "");

        Observable.<Boolean>create(emitter -> chainUpdateAlert(emitter)).flatMap(
                aBoolean -> Observable.<Boolean>create(emitter -> {

                        // The refresh runs only when feature 207 is supported. It stores the
                        // fetched data, whether it matches this server's number (the third
                        // argument is the negated version check), and then refreshes the call
                        // options. It emits true even when the feature is unsupported, so the
                        // chain always goes on to the alert step.
                        CallSettingsManager.FeatureData data =
                            CallSettingsManager.getInstance().getFeatureInfo(207);

                        if ((data != null) && data.isSupported()) {
                            Logger2.debug("AutoConfigBwkSFragment", "Fetching the BW Anywhere data");

                            BroadWorksAnywhereData anywhereData =
                                UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials()).fetchDevices();

                            data.setData(anywhereData);

                            data.setDataMatched(CallSettingsManager.matchesAnywhereNumber(anywhereData, UserProfileManager.getInstance().getServerName(),!UserProfileManager.getInstance().isBroadWorksVersionAbove202()));

                            CallSettings.getInstance().setAnywhereData(anywhereData);

                            CallSettingsManager.getInstance().refreshCallOptionsIfNeeded();
                        }
                        emitter.onNext(true);
                        emitter.onComplete();
                })).flatMap(aBoolean -> createAlertUpdateSource(
                    aBoolean)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean fetchAnywhereData) {
                Logger2.debug("AutoConfigBwkSFragment", "Added new location successfully");

                CallSettingsManager.getInstance().notifyAnywhereUpdateSuccess();

                //When the dialing service fragment is shown, the anywhere update observer dismisses this dialog
                FragmentManager fragmentManager = getFragmentManager();

                if (fragmentManager == null
                    || fragmentManager.findFragmentByTag(DialingServiceFragment.TAG) == null) {
                    dismiss();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Returns without touching the UI when the host activity is gone.
                if (getActivity() == null) {
                    return;
                }
                Utils.dismissDialog();

                // The message matches the Throwable that chainUpdateAlert raises for a number that
                // is already mapped, so the dialog closes quietly. Any other failure shows a setup
                // error with only an OK button, because the negative label is empty, and leaves
                // this dialog open so the user can retry.
                if ("DuplicateBWLocations".equalsIgnoreCase(e.getMessage())) {
                    dismiss();
                } else {
                    Logger2.debug("AutoConfigBwkSFragment", "Failed to add new location");
                    Utils.showConfirmDialog(getActivity(),
                                            getString(R.string.unable_to_setup),
                                            getString(R.string.unable_to_setup_msg),
                                            getString(R.string.ok),
                                            "",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                }
            }

            @Override
            public void onComplete() {
                // The progress dialog is cleared here after the single onNext. The error path
                // clears it in onError instead.
                Utils.dismissDialog();
            }
        });

    }

    /**
     * Fills the shared locationData. Separators are stripped, so "(555) 123-4567" becomes
     * "5551234567". The description is the device model, or the "android" string when the model is
     * empty. The location is inactive only when VoIP mode is on and the outgoing option is 3. The
     * three feature flags come from the config bean, defaulting to false, false, true when there
     * is none. configDetails is read again later by shouldAlertAllLocations.
     */
    private void buildLocationRequest() {
        String deviceName = Build.MODEL;
        configDetails = Utils.getConfigBean();

        locationData = new BroadWorksAnywhereLocation();
        String phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumberEdit.getText().toString());
        locationData.setTelephoneNumber(phoneNumber);
        deviceName = (TextUtils.isEmpty(deviceName)) ? getString(R.string.android) : deviceName;
        locationData.setDescription(deviceName);

        //Keep the new location inactive when VoIP over cellular data is in use
        boolean isVoipOverCellularEnabled = CallingModuleManager.getInstance().isVoipModeEnabled() &&
            (CallSettings.getInstance().getOutgoingCallOption() == 3);
        locationData.setActive(!isVoipOverCellularEnabled);

        if (configDetails != null) {
            locationData.setDiversionInhibitor(configDetails.useDiversionInhibitor());
            locationData.setAnswerConfirmation(configDetails.hasAnswerConfirmation());
            locationData.setCallControl(configDetails.hasCallControl());
        } else {
            locationData.setDiversionInhibitor(false);
            locationData.setAnswerConfirmation(false);
            locationData.setCallControl(true);
        }
    }

    private void updateSaveButtonState() {
        // Counts raw characters, separators included, so "12-3" enables Save even though only
        // three digits remain after stripping.
        boolean phoneNumVerified = phoneNumberEdit.length() >= 4;
        if (phoneNumVerified) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
        } else {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        }
    }

    /**
     * The field is made non-focusable, then focusable in touch mode, and a saved number is shown
     * formatted with the cursor at the end. The final updateSaveButtonState is needed because
     * setText only runs when a number is saved, so an empty field would otherwise never set the
     * initial disabled state.
     */
    private void setupViews(View rootView) {
        saveButton = (Button) rootView.findViewById(R.id.yesBtn);
        saveButton.setOnClickListener(this);
        notNowButton = (Button) rootView.findViewById(R.id.notNowBtn);
        notNowButton.setOnClickListener(this);
        notNowButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color
                .PrimaryButton));
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.phoneNumberEdtTxt);
        phoneNumberEdit.setFocusable(false);
        phoneNumberEdit.addTextChangedListener(phoneTextWatcher);
        DynamicBranding.applyEditTextBranding3(phoneNumberEdit, R.color.SecondaryContentText);

        int pressedColor =
            DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton);
        int disabledColor = DynamicBranding.darken(pressedColor, 0.85f);
        // Save gets a state drawable using the branded color when pressed and a darkened copy
        // (factor 0.85) when disabled. The Not Now cast assumes its background is a
        // GradientDrawable.
        saveButton.setBackground(Utils.createStateColorDrawable(getResources(),
                R.drawable.roundcorner_light_blue, pressedColor, disabledColor));
        ((GradientDrawable)notNowButton.getBackground()).setStroke(4,DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
        originalNumber = PreferenceUtil.getPhoneNumber(null);
        phoneNumberEdit.setFocusableInTouchMode(true);
        phoneNumberEdit.setCursorVisible(true);
        if (!TextUtils.isEmpty(originalNumber)) {
            phoneNumberEdit.setText(PhoneNumberUtils.formatNumber(originalNumber));
            phoneNumberEdit.requestFocus();
            phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
        }
        updateSaveButtonState();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberEdit.getApplicationWindowToken(), 0);
    }

    /**
     * Returns true when feature 207 is supported and ready and the stored data holds exactly one
     * location, or holds more than one outside ML mode with a config that asks to alert all. Null
     * data or a null list yields false. As a side effect it caches existingLocations for
     * updateAlertAllLocations.
     */
    private boolean shouldAlertAllLocations() {
        CallSettingsManager.FeatureData data =
            CallSettingsManager.getInstance().getFeatureInfo(207);

        if ((data != null) && data.isSupported() && data.isReady()) {
            existingLocations = (BroadWorksAnywhereData)data.getData();

            if (existingLocations == null) {
                return false;
            }
            ArrayList<BroadWorksAnywhereLocation> locations = existingLocations.getLocations();

            if ((locations != null) && (locations.size() == 1)) {
                return true;
            } else if ((locations != null)
                && (locations.size() > 1) && !Utils.isMlMode() &&
                (configDetails != null) && configDetails.shouldAlertAllLocations()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The duplicate check applies only when the feature is supported, in ML mode or
     * auto-configured OTT, with a non-empty number that findAnywhereLocation already knows. In
     * that case it fails with the exact message onError matches. Otherwise the location is saved
     * and true is emitted.
     */
    private void chainUpdateAlert(ObservableEmitter<Boolean> emitter)
        throws
            Exception {
        Logger2.debug("AutoConfigBwkSFragment", "Adding the new location");
        CallSettingsManager.FeatureData data =
            CallSettingsManager.getInstance().getFeatureInfo(207);

        // Check if the telephone number is already mapped to a location.
        if ((data != null) && data.isSupported() &&
            (Utils.isMlMode() ||
                (Utils.isAutoConfigureEnabled() && Utils.isOttDeployment())) && !TextUtils.isEmpty(
            locationData.getTelephoneNumber()) &&
            (CallFeatureSync.findAnywhereLocation(locationData.getTelephoneNumber()) != null)) {
            emitter.onError(new Throwable("DuplicateBWLocations"));
            return;
        }
        CallSettingsManager.getInstance().saveAnywhereLocation(locationData);
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * The incoming flag is ignored; the check runs when this inner Observable is subscribed.
     */
    private ObservableSource<Boolean> createAlertUpdateSource(Boolean aBoolean)
        throws
            Exception {
        return Observable.<Boolean>create(emitter -> updateAlertAllLocations(emitter));
    }

    /**
     * When alerting applies, it copies the cached existing settings into a fresh object, turns on
     * alert-all, and sends both objects to updateAnywhereSettings. It emits true either way, so
     * onNext fires even when no update was needed.
     */
    private void updateAlertAllLocations(ObservableEmitter<Boolean> emitter) throws Exception {

        if (shouldAlertAllLocations()) {
            Logger2.debug("AutoConfigBwkSFragment", "Updating the alert all locations");
            newLocation = new BroadWorksAnywhereData();
            CallSettingsManager.getInstance().copyAnywhereSettings(newLocation, existingLocations);
            newLocation.setAlertAllLocations(true);
            CallSettingsManager.getInstance().updateAnywhereSettings(newLocation,existingLocations);
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * The number is written to preferences and CallSettings only when it differs from the one
     * loaded in setupViews. A null original never equals, so the number is always stored in that
     * case.
     */
    private void saveOwnPhoneNumber() {
        hideKeyboard();
        String phoneNumber =
            PhoneNumberUtils.stripSeparators(phoneNumberEdit.getText().toString());
        if (!phoneNumber.equals(originalNumber)) {
            PreferenceUtil.putUserString("uPhoneNo", phoneNumber);
            CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
        }
    }

    /**
     * Every close path comes here: the observer, onNext, a duplicate in onError, and Not Now. For
     * a login launch ("onLogin" argument) it checks data access and enables menu animation, which
     * assumes a HomeScreenActivity host. The follow-up work runs after super.dismiss and depends
     * on whether a DialingServiceFragment is present.
     */
    @Override
    public void dismiss() {
        Bundle args = getArguments();

        if ((args != null) && args.getBoolean("onLogin", false) &&
            (getActivity() != null) && !getActivity().isFinishing()) {
            PermissionManager.checkUnrestrictedDataAccess(getActivity());
            ((HomeScreenActivity) getActivity()).setAnimateMenu(true);
        }
        Utils.dismissDialog();
        super.dismiss();

        FragmentManager fragmentManager = getFragmentManager();
        DialingServiceFragment fragment = null;

        if (fragmentManager != null) {
            fragment =
                (DialingServiceFragment) fragmentManager.findFragmentByTag(DialingServiceFragment.TAG);
        }

        if (fragment != null) {
            fragment.refreshItems();
        } else {
            boolean isVoipOverCellularEnabled = CallingModuleManager.getInstance()
                                                                    .isVoipModeEnabled() &&
                (CallSettings.getInstance().getOutgoingCallOption() ==
                    3);

            //Reset the outgoing call option unless VoIP over cellular data is in use, and always when option 2 is selected
            if (!isVoipOverCellularEnabled || (CallSettings.getInstance().getOutgoingCallOption() ==
                2)) {
                // Worked cases: with VoIP on and option 3, the option is kept. With VoIP off and
                // option 3, it becomes -1. With option 2, it becomes -1 whatever the VoIP mode.
                CallSettings.getInstance().setOutgoingCallOption(-1);
            }
            CallSettingsManager.getInstance().updateCallOptions();
            CallSettingsManager.getInstance().notifyDialingChange();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The own number is stored before the request is built. saveLocation is skipped when
            // the stripped number is empty. For example, "----" passes the four-character check
            // but strips to nothing.
            case R.id.yesBtn:
                Logger2.debug("AutoConfigBwkSFragment", "Onclick of Yes Button");
                saveOwnPhoneNumber();
                buildLocationRequest();
                if (!TextUtils.isEmpty(locationData.getTelephoneNumber())) {
                    saveLocation();
                }
                break;
            case R.id.notNowBtn:
                Logger2.debug("AutoConfigBwkSFragment", "Onclick of Not Now Button");
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside touches do not close it. Only the button
        // paths and the observer do.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME,R.style.CallAppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_phone_num_config, null, false);
        setupViews(rootView);
        Utils.setStatusBarColor(R.color.PrimaryBackground, getDialog());

        // The observer is registered only when DialingServiceFragment is shown, which matches
        // onNext leaving the dismissal to the observer in that case.
        FragmentManager fragmentManager = getFragmentManager();
        DialingServiceFragment fragment =
            (DialingServiceFragment) fragmentManager.findFragmentByTag(DialingServiceFragment.TAG);

        if (fragment != null) {
            observer = new AnywhereUpdateObserver(new Handler());
            CallSettingsManager.getInstance().registerObserver(observer);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Unregisters only when onCreateView actually registered an observer.
        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
        }
        super.onDestroyView();
    }
}
