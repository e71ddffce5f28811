/*
 * Runs a phone dial pad screen. Digit keys, long presses and the delete button edit a text field,
 * and each edit recomputes the call, video and delete buttons, the text size and the matched
 * contact name. Pressing call either hands the number to a NewCallFragment (callMode 1) or places
 * it through DialManager, then stores it as the last dialed number, which refills an empty field
 * on the next press. A bottom sheet lists VoIP and dual persona options, and picking one
 * configures the persona and may place the call. A ToneGenerator shared under toneLock lives from
 * onStart to onStop, and onViewCreated must run setupViews before readArguments, which writes into
 * the views that setupViews finds.
 */
package org.belrito.iris.fragments;

import app.config.parser.DualPersonaHelper;
import app.log.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.NetworkState;
import app.directory.HttpManager;
import app.listeners.VoidCallback;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.RegionAdapter;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.customviews.DialpadEditText;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * One instance is its own click, long click, dial key, sheet item click and end-of-call listener,
 * so each callback tells its sources apart by view id, key tag or dial option.
 */
public class DialPadFragment extends BaseFragment implements View.OnClickListener, Dialpad.DialKeyListener, View.OnLongClickListener, ItemClickSupport.ItemClickListener, EndCallListener {

    public static final String TAG = DialPadFragment.class.getSimpleName();
    /**
     * Monitor shared by onStart, onStop, playTone and stopTone, so the generator cannot be
     * released in onStop while another path is starting or stopping a tone on it.
     */
    private final Object toneLock = new Object();
    /**
     * Read from the "sip_type" argument in setupViews. Any value other than 0 dims the dual
     * persona label and removes its click listener.
     */
    private int sipType = 0;
    private Dialpad dialpad;
    private BottomSheetDialog optionsDialog;
    private ImageButton callButton;
    private DialpadEditText digitsEditText;
    private ImageButton deleteButton;
    private TextView dualPersonaView;
    private ImageButton videoCallButton;
    /**
     * Mirrors the "LastDialedNumber" user preference. When it is non-empty, updateButtonsState
     * keeps both call buttons enabled even with an empty field, and updateDialedNumber writes it
     * back into an empty field.
     */
    private String lastDialedNumber;
    /**
     * 0 for ordinary dialing and 1 when dialing from within a call, read from the "type" argument
     * or from restored state. A value of 1 routes call presses to NewCallFragment, and any
     * non-zero value hides the persona indicator and disables the long-press sheet.
     */
    private int callMode;
    private Toolbar toolbar8;
    private RegionAdapter callOptionsAdapter;
    private TextView displayNameView;
    /**
     * Registered in onCreate and unregistered in onDestroy for the local
     * "dual_persona_call_option_update" action, and re-renders the persona indicator when that
     * action arrives.
     */
    private BroadcastReceiver dualPersonaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * refresh dual persona call option when preference is updated
             */
            if ("dual_persona_call_option_update".equals(intent.getAction())) {
                //Update the call option
                Logger2.debug(TAG, "update dual persona call option");
                // The indicator resolves strings through getString, which throws on a fragment
                // that is no longer attached, so a broadcast that arrives after detach is ignored.
                if (getActivity() == null) {
                    return;
                }
                updateDualPersonaIndicator();
            }
        }
    };
    /**
     * Branches on the dialTone argument. 0 inserts "+", 10 and 11 (the tags onDialKey maps to *
     * and #) insert "," and ";" at the cursor, and 1 clears the field and dials voicemail. Every
     * other key does nothing on a long press.
     */
    private Dialpad.DialKeyLongListener dialpadLongKeyListener = new Dialpad.DialKeyLongListener() {
        @Override
        public void onDialKeyLong(int keyCode, int dialTone) {
            if (digitsEditText != null) {
                if (dialTone == 0) {
                    int start = digitsEditText.getSelectionStart();
                    digitsEditText.getText().insert(start, "+");
                    // Passing true forces the call and delete buttons on even when the inserted
                    // character is not the field's first.
                    updateButtonsState(true);
                } else if (dialTone == 10) {
                    int start = digitsEditText.getSelectionStart();
                    digitsEditText.getText().insert(start, ",");
                    updateButtonsState(true);
                } else if (dialTone == 11) {
                    int start = digitsEditText.getSelectionStart();
                    digitsEditText.getText().insert(start, ";");
                    updateButtonsState(true);
                } else if (dialTone == 1 && Utils.isVoicemailAvailable()) {
                    digitsEditText.getText().clear();
                    updateButtonsState(true);
                    CallingModuleManager.getInstance().makeVoiceMailCall(1);
                }
            }
        }
    };
    private TextView networkErrorView;
    /**
     * Computed once in setupViews as VoIP mode on and outgoing call option 3. updateButtonsState
     * enables the video button only while this is true.
     */
    boolean dualPersonaCallEnabled;
    /**
     * Attached only in the "full" keyboard mode, where the soft keyboard can type into the field.
     * It recomputes the buttons after every edit, with isInput false.
     */
    private TextWatcher digitsTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateButtonsState(false);
        }
    };
    /**
     * Null before onStart, after onStop, or when construction failed. Both tone methods check for
     * null under toneLock.
     */
    private ToneGenerator toneGenerator;
    /**
     * Re-read in onResume from the system DTMF setting. While false, playTone and stopTone return
     * at once.
     */
    private boolean dtmfToneEnabled;

    /**
     * Populate the call options list based on dial option
     *
     * @param dialOption - 1001 for the dual persona options, 1002 for the call button options
     * @return call options list
     */
    private List<String> getCallOptions(int dialOption) {
        // VoIP entries are added only for dialOption 1002 when VoIP options are shown, in the
        // order video (if supported), audio, then the outgoing call label. For example, with video
        // supported and dual persona off the list is [video, audio, outgoing label]. Persona
        // entries follow when dual persona is on: business, then personal, then hidden number.
        List<String> voipItemsList = new ArrayList<>();
        if (dialOption == 1002 && Utils.isVoipCallOptionShown()) {
            if (Utils.isVideoCallSupported()) {
                voipItemsList.add(getString(R.string.voip_video_call));
            }
            voipItemsList.add(getString(R.string.voip_audio_call));
            // The outgoing call option label appears only while dual persona is off.
            if (!Utils.isDualPersonaEnabled()) {
                voipItemsList.add(Utils.getOutgoingCallOptionLabel());
            }
        }
        if (Utils.isDualPersonaEnabled()) {
            if (!FeatureManager.getInstance().isCallingLineIdDeliveryBlocking()) {
                // Without caller line ID blocking, the persona entries are never added. For
                // dialOption 1001 that returns an empty list, so showCallOptions opens no sheet.
                return voipItemsList;
            }
            CallSettings callSettings = CallSettings.getInstance();
            UserProfileData userProfileData = CallingModuleManager.getInstance().getUserProfile();
            String businessNumber = null;
            if (userProfileData != null) {
                // The business entry uses the profile's own phone number and falls back to its
                // extension. With neither, the business entry is omitted.
                businessNumber = !TextUtils.isEmpty(userProfileData.getOwnPhoneNumber()) ? userProfileData.getOwnPhoneNumber() : userProfileData.getExtension();
            }
            if (!TextUtils.isEmpty(businessNumber)) {
                //AddBusiness
                voipItemsList.add(getString(R.string.dual_persona_business_label));
            }
            // Populate personal number for personal mode if it exists
            String personalNumber = callSettings.getOwnPhoneNumber();
            // The personal entry needs all three: a personal number in CallSettings, mobility, and
            // a persona name known for that number.
            if (!TextUtils.isEmpty(personalNumber) && callSettings.hasMobility() &&
                    !TextUtils.isEmpty(CallingModuleManager.getInstance().getPersonaNameForNumber(personalNumber))) {
                //AddPersonal
                voipItemsList.add(getString(R.string.dual_persona_personal_label));
            }
            //Add hidden number option
            voipItemsList.add(getString(R.string.dual_persona_hidden_number));
        }
        return voipItemsList;
    }

    /**
     * Update dual persona view to indicate text/arrow
     */
    private void updateDualPersonaIndicator() {

        // Only ordinary dialing (callMode 0) can show the indicator. The stored option maps 1 to
        // personal and 2 to hidden, and any other value, including -1 or 3, to business.
        if (this.callMode == 0) {
            if (!Utils.isDualPersonaEnabled()) {
                dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                dualPersonaView.setVisibility(View.INVISIBLE);
                return;
            }
            int persona = DualPersonaHelper.getDualPersonaOption();
            String persona_name = persona == 1 ? getString(R.string.dual_persona_personal_label) :
                    persona == 2 ? getString(R.string.hidden_number) : getString(R.string.dual_persona_business_label);
            int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();

            if (!TextUtils.isEmpty(persona_name)) {
                //display dual persona option text to user for indication purposes
                dualPersonaView.setText(getString(R.string.dual_persona_dialpad, persona_name));
                // The label text is always set, but it becomes visible with its arrow only when
                // caller line ID blocking is on and the outgoing call option is not 2. Otherwise
                // it stays set but invisible.
                if (FeatureManager.getInstance().isCallingLineIdDeliveryBlocking() && outgoingCallOption != 2) {
                    Drawable topDrawable = Utils.getTintedDrawable(2131231056, R.color.SecondaryContentText);
                    dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(null, null, topDrawable, null);
                    dualPersonaView.setVisibility(View.VISIBLE);
                } else {
                    dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    dualPersonaView.setVisibility(View.INVISIBLE);
                }

            }
        } else {
            //Dual persona is not shown while placing a new call from a call
            dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            dualPersonaView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the local tone.  No-op if DTMF tones are off or the ToneGenerator is null.
     */
    private void stopTone() {
        // Checked before taking the lock, so with tones disabled no synchronization happens.
        if (!dtmfToneEnabled) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger2.debug(TAG, "stopTone mToneGenerator == null");
                return;
            }
            toneGenerator.stopTone();
        }
    }

    /**
     * Plays two roles. Given a number, it saves it as the last dialed number and clears the field.
     * Given an empty string with a saved number, it refills the empty field. For example, pressing
     * call on an empty field with "123" saved puts "123" in the field with the cursor at its end,
     * and the next press dials it.
     */
    private void updateDialedNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            PreferenceUtil.putUserString("LastDialedNumber", number);
            lastDialedNumber = number;
        }
        // This refill check runs before the field is cleared below, so after a real call the field
        // still holds that number and no refill happens.
        if (!TextUtils.isEmpty(lastDialedNumber)) {
            if (digitsEditText.getText().length() == 0) {
                digitsEditText.setText(lastDialedNumber);
                digitsEditText.setSelection(lastDialedNumber.length());
                adjustTextSize(lastDialedNumber.length());
            }
        }
        if (!TextUtils.isEmpty(number) && number.length() > 0) {
            deleteButton.setVisibility(View.GONE);
            // Clearing the field fires the text watcher when it is attached, which re-disables the
            // buttons unless a last number is saved.
            digitsEditText.setText("");
        }
    }

    /**
     * Adjusts the size of the dialed text to its length
     *
     * @param textLength
     */
    private void adjustTextSize(int textLength) {
        // Sizes are in pixels from dimension resources. Length 0 uses the empty-field size, 1 to
        // 10 characters use the large size, and 11 or more use the medium size. For example, a
        // 12-digit number is drawn at the medium size.
        if (textLength == 0) {
            digitsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.RestrictiveButtonStyle));
        } else if (textLength < 11) {
            int fontSize = (int) getResources().getDimension(R.dimen.FixedDialpadLargeStyle);
            // The large size is kept only when it fits the field's layout height. A MATCH_PARENT
            // or WRAP_CONTENT height is negative, so in that case the medium size is used.
            if (fontSize > digitsEditText.getLayoutParams().height) {
                fontSize = (int) getResources().getDimension(R.dimen.FixedDialpadMediumStyle);
            }
            digitsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        } else {
            digitsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedDialpadMediumStyle));
        }
    }

    /**
     * Runs after every edit and sets the enabled state, alpha and listeners of both call buttons
     * plus the delete button's visibility. It then sizes the text and looks up the contact name.
     * Steps run in order, and each later step can override an earlier one.
     */
    private void updateButtonsState(boolean isInput) {
        /*
          Manage visibility of buttons
         */
        int length = digitsEditText.getText().length();
        // An empty field disables both call buttons and hides delete. The last-number step below
        // can re-enable the buttons.
        if (length == 0) {
            callButton.setEnabled(false);
            callButton.setAlpha(0.5f);
            callButton.setClickable(false);
            deleteButton.setVisibility(View.GONE);

            videoCallButton.setEnabled(false);
            videoCallButton.setAlpha(0.5f);
            videoCallButton.setClickable(false);
        } else if (length == 1 || isInput || (deleteButton.getVisibility() == View.GONE && digitsEditText.length() > 0)) {
            callButton.setEnabled(true);
            callButton.setAlpha(1.0f);
            callButton.setClickable(true);
            deleteButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);

            videoCallButton.setEnabled(true);
            videoCallButton.setAlpha(1.0f);
            videoCallButton.setClickable(true);
            videoCallButton.setOnClickListener(this);
        }

        // A saved last number keeps the call buttons enabled on an empty field, so a press can
        // recall that number through updateDialedNumber.
        if (!TextUtils.isEmpty(lastDialedNumber)) {
            callButton.setEnabled(true);
            callButton.setAlpha(1.0f);
            callButton.setClickable(true);
            callButton.setOnClickListener(this);

            videoCallButton.setEnabled(true);
            videoCallButton.setAlpha(1.0f);
            videoCallButton.setClickable(true);
            videoCallButton.setOnClickListener(this);
        }

        /*
          Manage visibility of video call button
         */
        if (CallingModuleManager.getInstance().isVideoEnabled() && dualPersonaCallEnabled) {
            if (length > 0 || !TextUtils.isEmpty(lastDialedNumber)) {
                videoCallButton.setEnabled(true);
                videoCallButton.setAlpha(1.0f);
                videoCallButton.setClickable(true);
                videoCallButton.setOnClickListener(this);
            } else {
                videoCallButton.setEnabled(false);
                videoCallButton.setAlpha(0.5f);
                videoCallButton.setClickable(false);
                videoCallButton.setOnClickListener(null);
            }
        } else {
            videoCallButton.setEnabled(false);
            videoCallButton.setAlpha(0.5f);
            videoCallButton.setClickable(false);
            videoCallButton.setOnClickListener(null);
        }
        adjustTextSize(length);
        updateDisplayName();
    }


    /**
     * Show all the call options based on dial option
     * @param dialOption = dial option long click or normal click
     */
    private void showCallOptions(int dialOption) {
        // An empty option list means no sheet is shown at all.
        List<String> voipItemsList = getCallOptions(dialOption);
        if (voipItemsList.size() <= 0) {
            return;
        }
        // The sheet view is inflated without a parent. The dialog supplies one in setContentView,
        // which is why the behaviour lookup below must come after that call.
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);

        RecyclerView lv = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
        lv.setHasFixedSize(true);
        lv.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        // The adapter is kept in a field so onItemClick can read the label at the clicked
        // position.
        callOptionsAdapter = new RegionAdapter(voipItemsList, dialOption);
        lv.setAdapter(callOptionsAdapter);

        TextView title = sheetView.findViewById(R.id.title);
        // Only the persona sheet (1001) gets a "call from" title. The call-button sheet hides it.
        if (dialOption == 1001) {
            title.setText(getString(R.string.call_from));
        } else {
            title.setVisibility(View.GONE);
        }

        ItemClickSupport.get(lv).setItemClickListener(this);

        optionsDialog = new BottomSheetDialog(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        optionsDialog.setContentView(sheetView, layoutParams);

        View v = sheetView;

        // the behaviour is taken from the parent of the sheet view
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) v.getParent());

        //set peek height when dialog show
        optionsDialog.setOnShowListener(dialog -> behavior.setPeekHeight(v.getHeight()));

        optionsDialog.show();
    }

    private void updateDisplayName() {
        // Runs on every button update, so each keystroke repeats the lookup: first the local
        // contacts, then the ContactLookup cache. When neither finds a name, the label is cleared.
        String input = digitsEditText.getText().toString();
        Contact2 c2 = ContactsManager.getInstance().getContactByNumber(input);
        String name = null;
        if (c2 != null) {
            name = Utils.getContactDisplayNameSimple(c2);
        } else {
            ContactLookup.CachedContact number = ContactLookup.getInstance().lookupContact(input);
            if (number != null) {
                name = number.getDisplayName();
            }
        }
        if (!TextUtils.isEmpty(name)) {
            displayNameView.setText(name);
        } else {
            displayNameView.setText("");
        }
    }

    private boolean shouldSetHasOptionsMenu() {
        // The fragment contributes an options menu only on phones, and only when the dial pad is
        // not the activity's landing page.
        return !isDialPadTab() && !getResources().getBoolean(R.bool.isTablet);
    }

    private void hideKeyboard() {
        // Any exception is logged and swallowed, so onViewCreated and onDestroy carry on even if
        // hiding the keyboard fails.
        try {
            if (getActivity() != null && getActivity().getWindow().getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        (null == getActivity().getWindow().getCurrentFocus())
                                ? null : getActivity().getWindow().getCurrentFocus()
                                .getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
    }

    private boolean isDialPadTab() {
        // Assumes the host is a HomeScreenActivity. A detached or finishing host counts as not the
        // dial pad tab.
        return getActivity() != null && !getActivity().isFinishing() && ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.DIAL_PAD;
    }

    private void onToneFinished() {
        // Runs on the handler posted by playTone.
        stopTone();
    }

    private void makeCallFromFragment(String phoneNumber, int callType) {
        // hand the number over to the new call fragment
        FragmentManager fm;
        // Tablets look up NewCallFragment in the activity's tablet fragment manager, and phones in
        // the support fragment manager.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fm = ((HomeScreenActivity) Objects.requireNonNull(getActivity())).getTabletFragmentManager();
        } else {
            fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        }
        NewCallFragment callFragment = (NewCallFragment) fm.findFragmentByTag(NewCallFragment.TAG);
        // When no fragment with NewCallFragment.TAG exists, the number is not placed and the dial
        // pad stays visible.
        if (callFragment != null) {
            ((HomeScreenActivity) (getActivity())).setDialpadVisible(false);
            callFragment.handleNumberSelected(phoneNumber, callType);
        }
    }


    /**
     * Plays the specified tone for the given duration.
     */
    private void playTone(int tone, int durationMillis) {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled) {
            return;
        }

        // A silent or vibrate ringer suppresses the key tone even when the DTMF setting is on.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger2.debug(TAG, "PlayTone mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, durationMillis);
            Handler h = new Handler();
            // A Handler created here binds to the calling thread's looper and stops the tone after
            // a fixed 128 ms, whatever duration was requested.
            h.postDelayed(() -> onToneFinished(), 128L);
        }
    }

    /**
     * Fetches the dual persona option when none is stored yet.
     */
    public void refreshCallOptions() {
        // Only ordinary dialing asks the calling module to fetch the persona option, and only when
        // the stored option is -1 or 3.
        if (this.callMode == 0) {
            int persona = DualPersonaHelper.getDualPersonaOption();
            if (persona == -1 || persona == 3) {
                CallingModuleManager.getInstance().fetchDualPersonaOption();
            }
        }
    }

    public void clearSearch() {
        // When nested inside a CommonDialogFragment, the toolbar is left untouched.
        if (!(getParentFragment() instanceof CommonDialogFragment)) {
            toolbar8.collapseActionView();
            setToolbarTexts("", null, null, null, null);
        }
    }

    @Override
    public int[] getVisibleMenuIds() {
        return super.getVisibleMenuIds();
    }

    @Override
    protected void setNavigation(boolean hasNavigation, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) Objects.requireNonNull(getActivity())).setToolbarNavigation(true, listener, resId);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // The dialog path inflates the menu through the dialog fragment. The activity path clears
        // the toolbar menu first, because inflateMenu appends and repeated calls would otherwise
        // duplicate items.
        if (dialogFragment != null) {
            dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            dialogFragment.setNavigationIcon(toolbar, 2131230823, null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
            onPrepareOptionsMenu(toolbar.getMenu());

            ((HomeScreenActivity) Objects.requireNonNull(getActivity())).setToolbarNavigation(false, null,-1);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Maps the chosen label to a persona mode by case-insensitive text match: business 0,
        // personal 1, hidden number 2. Anything else, including the VoIP entries, becomes 3. The
        // persona is configured for every choice, before the sheet is dismissed.
        String s = callOptionsAdapter.getItem(position);
        int viewID = v.getId();
        int mode;
        if (s.equalsIgnoreCase(getString(R.string.dual_persona_business_label))) {
            mode = 0;
        } else if (s.equalsIgnoreCase(getString(R.string.dual_persona_personal_label))) {
            mode = 1;
        } else if (s.equalsIgnoreCase(getString(R.string.dual_persona_hidden_number))) {
            mode = 2;
        } else {
            mode = 3;
        }
        Logger2.debug(TAG, "Dual persona call option selected : " + mode);

        // Configure the dual persona option
        DialManager.getInstance().configureDualPersona(getActivity(), mode);
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        String number;
        // place call to number
        if (viewID == 1002) {
            number = Utils.normalizePhoneNumber(digitsEditText.getText().toString());
            if (s.equalsIgnoreCase(getString(R.string.voip_audio_call))) {
                DialManager.getInstance().placeCallWithOption(getActivity(), number, 1, 8);
            } else if (s.equalsIgnoreCase(getString(R.string.voip_video_call))) {
                DialManager.getInstance().placeCallWithOption(getActivity(), number, 2, 8);
            } else {
                DialManager.getInstance().placeCallToNumber(getActivity(), number, 1);
            }
            // The saved last number here is the normalized one, not the field's raw text.
            updateDialedNumber(number);
        }
    }

    @Override
    public void onDialKey(int keyCode, int keyTag) {
        // Tag 10 inserts "*" and tag 11 inserts "#", and every other tag is inserted as its digit
        // at the cursor.
        if (digitsEditText != null) {
            int start = digitsEditText.getSelectionStart();
            // check if tone is '*'
            if (keyTag == 10) {
                digitsEditText.getText().insert(start, "*");
            } else if (keyTag == 11) {
                digitsEditText.getText().insert(start, "#");
            } else {
                digitsEditText.getText().insert(start, String.valueOf(keyTag));
                String num = digitsEditText.getText().toString();
                // Only digit keys trigger normalization, and only once the text is longer than the
                // internal extension length. The cursor goes to one past the insert point, or to
                // the end if normalization made the text shorter than that.
                if (num.length() > getResources().getInteger(R.integer.internal_extension_length)) {
                    num = Utils.normalizePhoneNumber(num);
                    digitsEditText.setText(num);
                    if (start + 1 > num.length()) {
                        digitsEditText.setSelection(num.length());
                    } else {
                        digitsEditText.setSelection(start + 1);
                    }
                }
            }
        }
        // The buttons and tone update even when the field is null, and the key tag doubles as the
        // ToneGenerator tone.
        updateButtonsState(false);
        playTone(keyTag, 128);
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Also called once from setupViews with the network state at that moment.
        if (isConnected) {
            networkErrorView.setVisibility(View.GONE);
        } else {
            networkErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onCallEnded() {
        //Restore portrait orientation on phones once the call has ended.
        if (getActivity() != null && isAdded()) {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The video button falls through into the call case with isFullRateCall false, so video
        // places call type 2 and the call button places type 1. The last number is reloaded from
        // preferences first, so the refill in updateDialedNumber uses the stored value.
        boolean isFullRateCall = true;
        String number;
        switch (v.getId()) {
            case R.id.video_call_button:
                isFullRateCall = false;
            case R.id.callbutton:
                lastDialedNumber = PreferenceUtil.getUserString("LastDialedNumber", null);
                number = digitsEditText.getText().toString();
                AnalyticsTracker.getInstance().trackCallDialpad(null);
                int callType = isFullRateCall ? 1 : 2;
                // An empty field places no call. The steps below still run, so updateDialedNumber
                // then refills the field with the saved number.
                if (!TextUtils.isEmpty(number)) {
                    // From within a call, the raw text goes to NewCallFragment. Otherwise it is
                    // normalized and dialed directly.
                    if (callMode == 1) {
                        Logger2.info(TAG, "make new call " + number);
                        makeCallFromFragment(number, callType);
                    } else {
                        DialManager.getInstance().placeCallToNumber(getActivity(),
                                Utils.normalizePhoneNumber(number), callType);
                    }
                }
                if (!TextUtils.isEmpty(lastDialedNumber)) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                // Reset to the empty-field size because updateDialedNumber clears the field after
                // a real call.
                digitsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.RestrictiveButtonStyle));
                updateDialedNumber(number);
                break;
            case R.id.deleteButton: {
                if (digitsEditText != null) {
                    int start = digitsEditText.getSelectionStart();
                    int end = digitsEditText.getSelectionEnd();
                    // Deletes from the character before the cursor through the selection end. For
                    // example, "12345" with the cursor at 3 becomes "1245" with the cursor at 2.
                    // At position 0 nothing is deleted, but the buttons are still refreshed.
                    if (start - 1 > -1) {
                        digitsEditText.getText().delete(start - 1, end);
                        number = digitsEditText.getText().toString();
                        number = Utils.normalizePhoneNumber(number);
                        // The normalized text is written back only while it is no longer than the
                        // internal extension length. Longer text keeps the plain deletion result.
                        if (number.length() <= getResources().getInteger(R.integer.internal_extension_length)) {
                            digitsEditText.setText(number);
                            if (start - 1 > number.length()) {
                                digitsEditText.setSelection(number.length());
                            } else {
                                digitsEditText.setSelection(start - 1);
                            }
                        }
                    }
                    updateButtonsState(false);
                }
            }
            break;
            case R.id.dual_persona: {
                // The persona label opens the 1001 sheet, titled "call from".
                showCallOptions(1001);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver and end-call listener registered here are removed in onDestroy.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(shouldSetHasOptionsMenu());
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext()))
                .registerReceiver(dualPersonaReceiver, new IntentFilter("dual_persona_call_option_update"));
        CallingModuleManager.getInstance().addEndCallListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialpad_screen, null);
        AnalyticsTracker.getInstance().trackScreen("DialPad");
        // Pan mode keeps the keypad in place while the soft keyboard shows. onDestroy switches
        // back to resize mode.
        Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return v;
    }

    @Override
    public void onDestroy() {
        // Reverses the window mode, receiver and listener set in onCreateView and onCreate, and
        // requires the activity still to be attached.
        Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (this.callMode == 0) {
            ((HomeScreenActivity) (getActivity())).setToolbarNavigation(false, null, -1);
        }
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).unregisterReceiver(dualPersonaReceiver);
        hideKeyboard();
        ((HomeScreenActivity) (getActivity())).updateAccessibility();
        CallingModuleManager.getInstance().removeEndCallListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            // Only ordinary dialing opens the 1002 sheet. An empty field consumes the long press
            // without a sheet. In other modes the method returns false, leaving the event
            // unconsumed.
            case R.id.callbutton:
                if (this.callMode == 0) {
                    if (TextUtils.isEmpty(digitsEditText.getText().toString())) {
                        return true;
                    }
                    showCallOptions(1002);
                    return true;
                }
                break;
            // A long press on delete clears the whole field.
            case R.id.deleteButton:
                if (digitsEditText != null) {
                    digitsEditText.setText("");
                    updateButtonsState(false);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        // On phones, leaving the screen releases the portrait lock to the user's orientation,
        // except where Utils.isArcDevice() is true.
        stopTone();
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (!Utils.isArcDevice()) {
                Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        //reading dtmf tone played here
        dtmfToneEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        if (!getResources().getBoolean(R.bool.isTablet)) {
            // The portrait lock is skipped during a call.
            if (!CallingModuleManager.getInstance().isCallInProgress() && !Utils.isArcDevice()) {
                Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys readArguments reads, but onViewStateRestored reads them back
        // only where Utils.isArcDevice() is true.
        outState.putString("NUMBER_TO_DIAL", digitsEditText.getText().toString());
        outState.putInt("type", callMode);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created at most once per start, with volume 80 on the DTMF stream. ToneGenerator throws
        // a RuntimeException when it cannot initialise, and then tones stay off until the next
        // start.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    Logger2.error(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released and nulled under the lock so a later playTone finds null instead of a released
        // generator.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters. setupViews finds the views, the onDialPadReady hook runs once they exist,
        // readArguments fills the field and sets callMode, and refreshCallOptions then reads that
        // callMode.
        super.onViewCreated(view, savedInstanceState);
        Utils.styleDialPadButtons(getActivity(), view);
        setupViews(view);
        onDialPadReady();
        readArguments();
        refreshCallOptions();
        hideKeyboard();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so where Utils.isArcDevice() is true the saved text and mode
        // replace those taken from the arguments.
        if (savedInstanceState != null && Utils.isArcDevice()) {
            digitsEditText.setText(savedInstanceState.getString("NUMBER_TO_DIAL"));
            callMode = savedInstanceState.getInt("type", 0);
        }
    }

    /**
     * Empty hook, called after setupViews, so an override can rely on every view already being
     * found.
     */
    public void onDialPadReady() {

    }

    public int getCallMode() {
        return callMode;
    }

    /**
     * Finds and wires every view and sets input behaviour from the server config. It ends by
     * computing the initial button state and registering the field's normalizing listener.
     */
    public void setupViews(View view) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("target", DeploymentModel.TargetType.DIAL_PAD);
        bundle.putBoolean("leftMenu", true);
        toolbar8 = initToolbarWithArgs(bundle);

        Bundle bundle2 = getArguments();

        if (bundle2 != null) {
            // Defaults to 0 when the argument is absent, which leaves the persona label tappable.
            sipType = bundle2.getInt("sip_type", 0);
        }

        setToolbarTexts(getString(R.string.dialpad), null, null, null, null);
        digitsEditText = (DialpadEditText) view.findViewById(R.id.digitsText);
        DynamicBranding.applyEditTextCursorColor2(digitsEditText, R.color.PrimaryContentText);
        displayNameView = (TextView) view.findViewById(R.id.dialPadDisplayName);

        View digitsEditTextDisplayLayout = view.findViewById(R.id.dialerTextId);
        digitsEditTextDisplayLayout.setVisibility(View.VISIBLE);
        digitsEditTextDisplayLayout.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));

        dialpad = view.findViewById(R.id.dialPad);
        dialpad.setOnDialKeyListener(this);
        dialpad.setOnDialKeyLongListener(dialpadLongKeyListener);

        dualPersonaView = (TextView) view.findViewById(R.id.dual_persona);
        dualPersonaView.setOnClickListener(this);
        // Initial arrow. The dual persona branch below sets it again or removes it.
        Drawable topDrawable = Utils.getTintedDrawable(2131231056, R.color.SecondaryContentText);
        dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(null, null, topDrawable, null);

        // Call button
        callButton = (ImageButton) view.findViewById(R.id.callbutton);
        DynamicBranding.applyImageButtonBackground(getContext(), callButton);
        // The long-press sheet is wired only when it could have entries.
        if (Utils.isDualPersonaEnabled() || Utils.isVoipCallOptionShown()) {
            callButton.setOnLongClickListener(this);
        }
        networkErrorView = view.findViewById(R.id.networkError);
        // No connected network, including a null result, shows the error banner.
        NetworkInfo networkInfo = NetworkState.getConnectedNetworkInfo(Objects.requireNonNull(getContext()));
        if (networkInfo != null && networkInfo.isConnected()) {
            onConnectionChanged(true);
        } else {
            onConnectionChanged(false);
        }
        // video call button
        videoCallButton = (ImageButton) view.findViewById(R.id.video_call_button);
        DynamicBranding.applyImageButtonBackground(getContext(), videoCallButton);
        // Loaded before updateButtonsState at the end of this method, so a saved number enables
        // the call buttons from the start.
        lastDialedNumber = PreferenceUtil.getUserString("LastDialedNumber", null);
        dualPersonaCallEnabled = CallingModuleManager.getInstance().isVoipModeEnabled() &&
                (CallSettings.getInstance().getOutgoingCallOption() == 3);

        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        // When the config has VoIP calling enabled, "full" mode lets the soft keyboard type free
        // text and watches every edit. Any other mode takes phone input without the soft keyboard.
        // Without config, or with VoIP off, phone input is used and the video button is removed.
        if (configDetails != null && configDetails.isCallVoipEnabled()) {
            String dialerKeyboardMode = configDetails.getDialerKeyboardMode();
            if ("full".equalsIgnoreCase(dialerKeyboardMode)) {
                digitsEditText.setHint(R.string.dialpad_sip_hint);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    digitsEditText.setShowSoftInputOnFocus(true);
                } else {
                    digitsEditText.requestFocus();
                    digitsEditText.setCursorVisible(true);
                    digitsEditText.setFocusable(true);
                    digitsEditText.setTextIsSelectable(false);
                }
                digitsEditText.addTextChangedListener(digitsTextWatcher);
                digitsEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                digitsEditText.setHint(R.string.dialpad_hint);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    digitsEditText.setShowSoftInputOnFocus(false);
                } else {
                    digitsEditText.setTextIsSelectable(true);
                }
                digitsEditText.removeTextChangedListener(digitsTextWatcher);
                digitsEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            // When video is enabled but dualPersonaCallEnabled is false, the video button stays
            // visible but dimmed and without a click listener.
            if (CallingModuleManager.getInstance().isVideoEnabled()) {
                if (dualPersonaCallEnabled) {
                    videoCallButton.setVisibility(View.VISIBLE);
                } else {
                    videoCallButton.setOnClickListener(null);
                    videoCallButton.setAlpha(0.5f);
                }
            } else {
                videoCallButton.setVisibility(View.GONE);
            }
        } else {
            // disable video calling due to settings
            videoCallButton.setVisibility(View.GONE);
            digitsEditText.removeTextChangedListener(digitsTextWatcher);
            digitsEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                digitsEditText.setShowSoftInputOnFocus(false);
            } else {
                digitsEditText.setTextIsSelectable(true);
            }
        }

        if (Utils.isDualPersonaEnabled()) {
            dualPersonaView.setVisibility(View.VISIBLE);
            Drawable topDrawable2 = Utils.getTintedDrawable(2131231056, R.color.SecondaryContentText);
            dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(null, null, topDrawable2, null);
            // Only a sipType of 0 lets the persona label open its sheet.
            if (sipType == 0) {
                dualPersonaView.setAlpha(1.0f);
                dualPersonaView.setOnClickListener(this);
            } else {
                dualPersonaView.setAlpha(0.5f);
                dualPersonaView.setOnClickListener(null);
            }
        } else {
            dualPersonaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            dualPersonaView.setVisibility(View.INVISIBLE);
        }
        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        // Delete handles both taps (one character) and long presses (whole field).
        Drawable deleteDrawable = Utils.tintDrawableCompat(2131230966, R.color.PrimaryButton);
        deleteButton.setImageDrawable(deleteDrawable);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        updateButtonsState(false);
        // When the field calls back, its whole text is normalized, the cursor moves to the end,
        // and the buttons update as an explicit insert.
        digitsEditText.addListener(new VoidCallback() {
            @Override
            public void run() {
                String number = digitsEditText.getText().toString();
                number = Utils.normalizePhoneNumber(number);
                digitsEditText.setText(number);
                digitsEditText.setSelection(digitsEditText.getText().length());
                updateButtonsState(true);
            }
        });
    }


    public void readArguments() {
        // A missing "type" argument means ordinary dialing (0). A non-empty number is put in the
        // field with the cursor at its end.
        Bundle extras = getArguments();
        if (extras != null) {
            this.callMode = extras.getInt("type", 0);
            String number = extras.getString("NUMBER_TO_DIAL", null);
            if (!TextUtils.isEmpty(number)) {
                digitsEditText.setText(number);
                digitsEditText.setSelection(number.length());
                updateButtonsState(true);
                if (extras.getBoolean("AUTO_DIAL", false)) {
                    // The flag is removed from the arguments bundle before dialing, so building
                    // the view again from the same arguments does not dial a second time.
                    extras.remove("AUTO_DIAL");
                    DialManager.getInstance().placeCallToNumber(getActivity(), Utils.normalizePhoneNumber(number), 1);
                }
            }
        }
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (!Utils.isArcDevice()) {
                // On phones, dialing from within a call locks portrait, except where
                // Utils.isArcDevice() is true.
                if (this.callMode == 1) {
                    Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
        // Runs after callMode is set, so the indicator reflects the mode taken from the arguments.
        updateDualPersonaIndicator();
    }
}
