/*
 * Builds and shows the calling settings screen as a RecyclerView of ViewConfig rows: an optional
 * VoIP switch and network row, the outgoing dialing options, an anywhere row and an editable own
 * phone number. buildItemList reads CallSettings, CallSettingsManager, the UC configuration and
 * stored preferences to decide which rows appear and which option is selected. reloadList wraps
 * that list in a fresh PreferenceAdapter and wires SwitchCheckedListener and onItemClick to it.
 * Both handlers change the outgoing call option and then call reloadList. A SettingsObserver
 * registered with CallSettingsManager also calls reloadList, so the list follows external changes
 * while the fragment is started.
 */
package org.belrito.iris.fragments;

import app.config.parser.DualPersonaHelper;
import app.config.parser.ServiceSettings2;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.call.CallFeatureSync;
import app.call.impl.CallingModuleManager;
import app.contacts.CallSettingsManager;
import app.contacts.UserProfileManager;
import app.log.Logger2;
import rest.error.ApiException;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class DialingServiceFragment extends BaseFragment implements ItemClickSupport.ItemClickListener, View.OnClickListener
{

    public static final String TAG = DialingServiceFragment.class.getSimpleName();
    /**
     * Replaced by a new instance on every reloadList; the switch and click handlers look rows up
     * by position in whichever adapter is current.
     */
    private PreferenceAdapter adapter;
    private RecyclerView recyclerView;
    private View contentView;
    private ListDividerDecoration itemDecoration;
    /**
     * Registered in initViews and again in onStart only if null, and removed and nulled in onStop
     * and onDestroy. The null checks keep it from being registered twice.
     */
    private SettingsObserver settingsObserver;
    /**
     * Set by onPause and cleared by onResume.
     */
    private boolean paused;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; SettingsObserver callbacks are delivered through it.
     */
    private Handler handler = new Handler();
    /**
     * The editable number row from the latest buildItemList. Its status is read as the typed
     * number by the Done action and savePhoneNumberIfChanged, and it is carried into the next
     * rebuild.
     */
    private ViewConfig phoneNumberItem;
    /**
     * The text put into the number row; it is seeded from the previous row's status, or from the
     * stored number when that is empty.
     */
    private String phoneNumber;

    /**
     * Returns true when there is no number row, either number is null, or the typed number equals
     * the stored one ignoring case; otherwise returns updatePhoneNumber's result. Example: stored
     * "5550000" and typed "5551234" differ, so updatePhoneNumber("5551234") runs. onDestroy
     * ignores the result.
     */
    private boolean savePhoneNumberIfChanged() {
        boolean bRet = true;

        if (phoneNumberItem != null) {
            final String number = phoneNumberItem.getStatus();
            String curNumber = PreferenceUtil.getPhoneNumber("");
            if (number != null && curNumber != null && !number.equalsIgnoreCase(curNumber)) {
                final boolean processNumber = updatePhoneNumber(number);
                bRet = processNumber;
            }
        }
        return bRet;
    }

    /**
     * Connectivity changes do not affect this screen.
     */
    @Override public void onConnectionChanged(boolean isConnected)
    {
    }

    /**
     * Attached to each new adapter by reloadList. It turns the VoIP switch on or off by finding
     * the row through the position stored in the switch's tag.
     */
    public class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override public void onCheckedChanged(CompoundButton switchButton, boolean isChecked)
        {

            if (isChecked) {
                //Enable
                enableVoipOption(switchButton);
            } else {
                disableVoipOption(switchButton);
            }
        }

        /**
         * Acts only when the row's label is use_voip. On a new thread it restores the option saved
         * by enableVoipOption (or CallSettingsManager's default if none was saved), releases the
         * call UI, pushes feature 207 again and reports option 3 as changed. The list is then
         * rebuilt on the UI thread.
         */
        public void disableVoipOption(View switchButton)
        {

            // The view tag under R.id.preference_slideswitch holds the row's adapter position.
            int pos = (int)switchButton.getTag(R.id.preference_slideswitch);
            final ViewConfig oeItem = (ViewConfig)adapter.getItem(pos);
            if (oeItem != null) {

                if (getString(R.string.use_voip).equals(oeItem.getLabel())) {
                    // The progress dialog is dismissed by the runnable that is posted back to the
                    // UI thread.
                    Utils.showProgress(getActivity(), "");
                    new Thread(new Runnable()
                    {
                        public void run()
                        {

                            // Paired with the save in enableVoipOption. Example: a user on option
                            // 2 enables VoIP, so 2 is stored and the option becomes 3; disabling
                            // then restores 2.
                            Utils.setOutgoingCallOption2(PreferenceUtil.getUserInt("lastOutgoingCallOption",
                                    CallSettingsManager.getInstance().getDefaultCallingOption()));
                            CallingModuleManager.getInstance().releaseCallUi();
                            CallSettingsManager.FeatureData afd = CallSettingsManager.getInstance().getFeatureInfo(207);
                            CallSettingsManager.getInstance().executeFeatureUpdate(afd);
                            CallSettingsManager.getInstance().onOutgoingOptionChanged(3);

                            // The activity may have gone away while the thread ran; in that case
                            // the UI refresh is skipped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The rebuild re-reads the restored option, so the dialing
                                        // rows appear again below the switch.
                                        reloadList();
                                        ((HomeScreenActivity) getActivity()).updateOutgoingCallOption();

                                        Utils.dismissDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                }
                // The row's selected state changes at once on the calling thread, before the
                // background work ends and whatever the label is.
                oeItem.setSelected(false);
            }
        }

        /**
         * Mirror of disableVoipOption. It saves the current outgoing option, switches to option 3
         * (the value onItemClick maps to the VoIP label), releases the call UI and pushes feature
         * 207. Unlike disable, it does not call onOutgoingOptionChanged.
         */
        public void enableVoipOption(View switchButton)
        {

            int pos = (int)switchButton.getTag(R.id.preference_slideswitch);
            final ViewConfig oeItem = (ViewConfig)adapter.getItem(pos);
            if (oeItem != null) {

                if (getString(R.string.use_voip).equals(oeItem.getLabel())) {
                    Utils.showProgress(getActivity(), "");
                    new Thread(new Runnable()
                    {
                        public void run()
                        {

                            // Must run before the option is set to 3; otherwise the saved value
                            // would already be 3 and disabling could not restore the earlier
                            // choice.
                            PreferenceUtil.putUserInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                            Utils.setOutgoingCallOption2(3);
                            CallingModuleManager.getInstance().releaseCallUi();
                            CallSettingsManager.FeatureData afd = CallSettingsManager.getInstance().getFeatureInfo(207);
                            CallSettingsManager.getInstance().executeFeatureUpdate(afd);

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        reloadList();
                                        ((HomeScreenActivity) getActivity()).updateOutgoingCallOption();
                                        Utils.dismissDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                }
                oeItem.setSelected(true);
            }
        }
    }

    /**
     * Builds a list of ViewConfig items to display
     *
     */
    private ArrayList<ViewConfig> buildItemList()
    {

        // Rows are added in a fixed order: a leading blank type-128 row, the VoIP section, the
        // dialing section unless VoIP is current, a blank row or an unavailable label, the
        // anywhere row, the number row, and a trailing row on landscape tablets.
        ArrayList<ViewConfig> list = new ArrayList<ViewConfig>();
        ViewConfig item = null;


        // May be null; each read of the cellular state below is guarded.
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        // showDialingUI is cleared only when VoIP is the current option. showPhoneUI becomes true
        // when VoIP is current, when an enabled call-through or callback row is shown, or when the
        // native row is shown.
        boolean showDialingUI = true;
        boolean showPhoneUI = false;

        item = new ViewConfig();
        item.setType(128);
        list.add(item);

        if (Utils.isVoipOptionEnabled()) {
            boolean isCurrentOptionSoftClient = false;

            // The switch reads as on only when VoIP mode is enabled and the stored option is 3.
            if (CallingModuleManager.getInstance().isVoipModeEnabled()) {
                int option = CallSettings.getInstance().getOutgoingCallOption();
                isCurrentOptionSoftClient = (option == 3);
            }


            // The switch is hidden when there is no config bean, when VoIP calling is off, or when
            // VoIP is the only supported calling mode.
            boolean showVoipOption = false;
            ConfigDetailsBean configBean = Utils.getConfigBean();
            if (configBean != null)
                showVoipOption = !configBean.isOnlyVoIPCallingModeSupported() &&
                        configBean.isCallVoipEnabled();

            if (showVoipOption) {
                item = new ViewConfig();
                item.setType(8);
                item.setLabel(getString(R.string.use_voip));
                item.setSelected(isCurrentOptionSoftClient);
                list.add(item);
            }
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.voip_network));
            // "always-on" or "always-on-warn" forces cellular VoIP on and shows all networks;
            // "always-off" forces it off and shows Wi-Fi only. Any other state shows the persisted
            // DualPersonaHelper flag unchanged.
            if (settings != null
                    && (settings.getVoipOverCellularState().equals("always-on") || settings.getVoipOverCellularState().equalsIgnoreCase("always-on-warn"))) {
                DualPersonaHelper.setVoipOverCellularEnabled(true);
                CallSettings.getInstance().setVOIPOverCellularState(true);
                item.setStatus(getString(R.string.all_network));
            } else if ((settings != null) && settings.getVoipOverCellularState().equals("always-off")) {
                DualPersonaHelper.setVoipOverCellularEnabled(false);
                CallSettings.getInstance().setVOIPOverCellularState(false);
                item.setStatus(getString(R.string.wifi_only));
            } else {
                item.setStatus(DualPersonaHelper.isVoipOverCellularEnabled() ? getString(R.string.all_network) : getString(R.string.wifi_only));
            }
            list.add(item);

            // The network row stays only for "user-control". Example: with "always-off" the flag
            // is still written as false, but the row is removed.
            if ((settings != null) && !settings.getVoipOverCellularState().equals("user-control")) {
                list.remove(item);
            }
            item = new ViewConfig();
            item.setType(1024);
            item.setLabel(getString(R.string.voip_description));
            list.add(item);
            // When VoIP is current, the dialing options are hidden and the screen still counts as
            // having phone UI.
            if (isCurrentOptionSoftClient) {
                showDialingUI = false;
                showPhoneUI = true;
            }
        }

        if (showDialingUI) {
            item = new ViewConfig();
            item.setType(1);
            item.setLabel(getString(R.string.dialing_service));
            list.add(item);
            {
                int option = CallSettings.getInstance().getOutgoingCallOption();

                // When the stored option is 3 and Utils.isNotMlMode() is false,
                // applyCallConfig(true) recomputes the option, and the new value is used for the
                // selections below.
                if (option == 3 && !Utils.isNotMlMode()) {
                    UserProfileManager.getInstance().applyCallConfig(true);
                    option = CallSettings.getInstance().getOutgoingCallOption();
                }
                boolean callThroughOption = PreferenceUtil.getUserBoolean("callthrough_options", false);
                // The call-through row is left out only on a device that is both flagged as a
                // tablet and reported by isTabletWithoutPhone.
                if (callThroughOption && !(Utils.getContext().getResources().getBoolean(R.bool.isTablet) && Utils.isTabletWithoutPhone())) {
                    boolean isEnabled = CallSettingsManager.getInstance().isCallThroughEnabled();
                    // A row that is shown but disabled does not turn on showPhoneUI.
                    showPhoneUI |= isEnabled;
                    item = new ViewConfig();
                    item.setType(64);
                    item.setLabel(getString(R.string.call_through));
                    item.setEnabled(isEnabled);
                    item.setGroupId(4);
                    // Options 0, 1 and 2 select call-through, callback and this phone; onItemClick
                    // uses the same mapping.
                    item.setSelected(option == 0);
                    list.add(item);
                }

                boolean callBackOption = PreferenceUtil.getUserBoolean("callback_options", false);
                if (callBackOption) {
                    boolean isEnabled = CallSettingsManager.getInstance().isCallbackEnabled();
                    showPhoneUI |= isEnabled;
                    item = new ViewConfig();
                    item.setType(64);
                    item.setLabel(getString(R.string.call_back));
                    item.setEnabled(isEnabled);
                    item.setGroupId(4);
                    item.setSelected(option == 1);
                    list.add(item);

                }

                boolean client = PreferenceUtil.getUserBoolean("native_calling_options", false);
                if (client) {
                    showPhoneUI = true;
                    item = new ViewConfig();
                    item.setType(64);
                    item.setLabel(getString(R.string.this_phone));
                    item.setGroupId(4);
                    item.setSelected(option == 2);
                    list.add(item);
                }

                // The placeholder depends only on the three preferences, not on whether the
                // options are enabled, so two disabled rows still suppress it.
                if (!client && !callBackOption && !callThroughOption) {
                    item = new ViewConfig();
                    item.setEnabled(false);
                    item.setType(64);
                    item.setLabel(getString(R.string.dialing_unavailable));
                    item.setSelected(false);
                    list.add(item);
                }
            }
        }

        // Example: VoIP not current, the call-through preference set but disabled, and the others
        // unset gives showPhoneUI false, so the unavailable label is shown.
        if (showPhoneUI) {

            item = new ViewConfig();
            item.setType(128);
            list.add(item);

        } else {

            item = new ViewConfig();
            item.setType(1);
            item.setLabel(getString(R.string.mobile_dialing_is_unavailable));
            list.add(item);

        }

        final CallSettingsManager.FeatureData afd = CallSettingsManager.getInstance().getFeatureInfo(207);
        // Status stays Off unless the feature data is BroadWorksAnywhereData with an active
        // location.
        if (afd != null && afd.isSupported()) {
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(DynamicBranding.getBrandedString(getContext(), R.string.broadworks_anywhere));
            String anyWhereStatus = getString(R.string.off);
            if (afd.getData() != null) {
                if (afd.getData() instanceof BroadWorksAnywhereData) {
                    final BroadWorksAnywhereData data = (BroadWorksAnywhereData)afd.getData();
                    if (data != null) {
                        anyWhereStatus = CallSettingsManager.getInstance().hasActiveAnywhereLocation(data) ? getString(R.string.on) : getString(R.string.off);
                    }
                }
            }
            item.setStatus(anyWhereStatus);
            list.add(item);
        }

        // The number row is hidden on a tablet without phone; otherwise only a config bean with
        // the phone number disabled hides it. A missing bean shows it.
        boolean hideNumberUI = Utils.isTabletWithoutPhone();
        if (!hideNumberUI) {
            final ConfigDetailsBean configBean = Utils.getConfigBean();
            if (configBean != null) {
                hideNumberUI = !configBean.isPhoneNumberEnabled();
            }
        }
        if (!hideNumberUI) {
            item = new ViewConfig();
            item.setType(4);
            item.setInputType(InputType.TYPE_CLASS_PHONE);
            item.setLabel(getString(R.string.this_phone_number));
            // The old row's status is read before phoneNumberItem is replaced below, so text typed
            // but not yet saved survives a rebuild and takes priority over the stored number.
            if (phoneNumberItem != null) {
                phoneNumber = phoneNumberItem.getStatus();
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = PreferenceUtil.getPhoneNumber("");
            }
            phoneNumberItem = item;
            item.setInputType(InputType.TYPE_CLASS_PHONE);
            item.setStatus(phoneNumber);
            item.setFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean b)
                {
                    // Scroll to the last item when the field gains focus on a landscape tablet
                    if (b && Utils.isLandscapeTablet()) {
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        // The last position is the trailing row added below for landscape tablets,
                        // so the number field scrolls above it.
                        lm.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            });

            item.setEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                {
                    boolean handled = false;
                    // Only the Done action is consumed; other actions return false and get default
                    // handling. updatePhoneNumber's result is ignored here.
                    if (EditorInfo.IME_ACTION_DONE == id) {

                        final String number = phoneNumberItem.getStatus();
                        updatePhoneNumber(number);
                        handled = true;
                    }
                    return handled;
                }
            });
            list.add(item);
        }

        // Landscape tablets get an extra trailing item
        if (Utils.isLandscapeTablet()) {
            item = new ViewConfig();
            item.setType(2304);
            item.setLabel("");
            list.add(item);
        }

        return list;
    }

    /**
     * Uses the fragment root's application window token and does nothing once the view is gone; it
     * is called from updatePhoneNumber and onStop.
     */
    private void hideKeyboard()
    {
        InputMethodManager mgr;
        View view = getView();
        if (view != null) {
            mgr = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Empty numbers and numbers under 4 characters are ignored, and the method returns true. A
     * number that differs from the stored one is saved without separators under "uPhoneNo" and
     * given to CallSettings as typed, then call options are refreshed and a dialing change is
     * reported. Example: "555-1234" over "5550000" saves "5551234". The result is false only when
     * a supported feature 207 has no anywhere location for the number.
     */
    private boolean updatePhoneNumber(String number)
    {
        Logger2.debug(TAG, "Phone number update " + number);
        String curNumber = PreferenceUtil.getPhoneNumber("");
        if (!TextUtils.isEmpty(number) && number.length() >= 4) {
            if (curNumber != null && !number.equalsIgnoreCase(curNumber)) {
                PreferenceUtil.putUserString("uPhoneNo", PhoneNumberUtils.stripSeparators(number));
                CallSettings.getInstance().setOwnPhoneNumber(number);
                CallSettingsManager.getInstance().updateCallOptions();
                CallSettingsManager.getInstance().notifyDialingChange();
            }
            hideKeyboard();
            String phoneInService = null;
            try {
                // The stored number is read again after the possible write above.
                phoneInService = PreferenceUtil.getPhoneNumber(null);
                // The anywhere check runs only in ML mode or in an auto-configured OTT deployment,
                // and only when the stored number differs from the device's own number.
                if ((Utils.isMlMode() || (Utils.isAutoConfigureEnabled() && Utils.isOttDeployment()))
                        && !TextUtils.isEmpty(phoneInService) && !phoneInService.equals(Utils.getOwnPhoneNumber(getContext()))) {
                    CallSettingsManager.FeatureData anywhereData;
                    anywhereData = CallSettingsManager.getInstance().getFeatureInfo(207);
                    if (anywhereData != null && anywhereData.isSupported() && CallFeatureSync.findAnywhereLocation(phoneInService) == null) {

                        ((HomeScreenActivity) getActivity()).setHomeButton(false, null, -1);
                        return false;
                    }
                }

            } catch (ApiException e) {
                // A failed lookup is logged, and the method falls through to return true.
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }


        }
        return true;
    }

    /**
     * Registered with CallSettingsManager rather than a ContentResolver. Each change rebuilds the
     * list while an activity is attached, and any exception is logged instead of being passed back
     * to the caller that dispatched it.
     */
    class SettingsObserver extends ContentObserver
    {

        public SettingsObserver(Handler handler)
        {

            super(handler);
        }

        @Override public void onChange(boolean selfChange, Uri uri)
        {

            try {
                super.onChange(selfChange, uri);
                if (getActivity() != null) {
                    reloadList();
                }
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, e.getMessage(), e);

            }
        }

    }

    /**
     * The visible argument is ignored; the fixed icon id is the same one used in
     * inflateToolbarMenu.
     */
    @Override protected void setNavigation(boolean toShowMenu, int visible, View.OnClickListener listener)
    {
        ((HomeScreenActivity)getActivity()).setHomeButton(toShowMenu, listener, 2131230821);
    }

    @Override protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener clickListener)
    {
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, clickListener);
        // Runs the fragment's options-menu preparation on the toolbar menu, so its items are
        // adjusted the same way as the options menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setNavigationIcon(toolbar, 2131230821, null);
    }

    /**
     * Group 4 rows map their label, compared ignoring case, to an option number: call-through 0,
     * callback 1, this phone 2, VoIP 3, and -1 if none match. A change into or out of option 3
     * only releases the call UI; any other change sets the option directly. Example: current 2 and
     * tapping Call back sets 1.
     */
    @Override public void onItemClick(RecyclerView recyclerView, int position, View v)
    {
        ViewConfig item = (ViewConfig) adapter.getItem(position);
        if (item != null) {
            if (item.getGroupId() == 4) {
                int checked = -1;

                if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.call_back))) {
                    checked = 1;
                } else if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.call_through))) {
                    checked = 0;
                } else if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string.this_phone))) {
                    checked = 2;
                } else if (item.getLabel().equalsIgnoreCase(Utils.getVoipLabel())) {
                    checked = 3;
                }
                // Captured before any change, so the callback case below can see that VoIP was
                // active.
                final int lastOption = CallSettings.getInstance().getOutgoingCallOption();

                if (CallSettings.getInstance().getOutgoingCallOption() == 3 && checked != 3 ||
                        CallSettings.getInstance().getOutgoingCallOption() != 3 && checked == 3) {
                    CallingModuleManager.getInstance().releaseCallUi();

                } else {
                    Utils.setOutgoingCallOption2(checked);
                }

                // Leaving VoIP for callback also sets the option, which the crossing branch above
                // does not do.
                if (checked == 1 && lastOption == 3) {
                    Utils.setOutgoingCallOption2(checked);
                }

                reloadList();
            } else if (getString(R.string.voip_network).equals(item.getLabel())) {
                ((HomeScreenActivity)getActivity()).launchAnyWhere(getFragmentManager());
            } else if (item.getLabel() == DynamicBranding.getBrandedString(getContext(), R.string.broadworks_anywhere)) {

                ((HomeScreenActivity)getActivity()).launchAnyWhereSettings(getFragmentManager());
            }
        }
    }

    @Override protected boolean handleMenuItem(MenuItem item)
    {
        // Toolbar menu clicks go through the fragment's normal options-item handling.
        return onOptionsItemSelected(item);
    }

    @Override public void onClick(View v)
    {
        int id = v.getId();
        // No view ids are handled yet, so every click falls to the default branch.
        switch (id) {
            default:
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The options menu is used only on non-tablets.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout params are not taken from the container.
        // The screen view is tracked each time the view is created.
        contentView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsTracker.getInstance().trackScreen("Dialing Service");
        return contentView;
    }


    @Override public void onDestroy()
    {
        super.onDestroy();

        // Saves a typed but unsubmitted number before teardown; the result is ignored.
        savePhoneNumberIfChanged();

        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
            settingsObserver = null;
        }

        ((HomeScreenActivity)getActivity()).updateAccessibility();
    }


    @Override public void onPause()
    {
        super.onPause();
        paused = true;
    }


    @Override public void onResume()
    {
        super.onResume();

        if (paused) {
            paused = false;
        }
    }

    @Override public void onStart()
    {
        super.onStart();
        if (settingsObserver == null) {
            // Re-registers after onStop, or skips registration when initViews has already
            // registered the observer.
            settingsObserver = new SettingsObserver(handler);
            CallSettingsManager.getInstance().registerObserver(settingsObserver);
        }
    }

    @Override public void onStop()
    {
        super.onStop();
        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
            settingsObserver = null;
        }
        // Ensures the soft keyboard does not stay up after the screen stops.
        hideKeyboard();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // initViews registers the observer and sets up the toolbar before the first list build;
        // reloadList depends on contentView, which onCreateView sets.
        initViews(view);
        initOptionalListeners();
        initOptionalViews();

        // Sync up the list with the config builder
        reloadList();
    }

    public void initViews(View view)
    {
        initToolbar();

        // Registered without a null check; onStart then sees the field is set and skips
        // registration.
        settingsObserver = new SettingsObserver(handler);
        CallSettingsManager.getInstance().registerObserver(settingsObserver);
        setToolbarTexts(getString(R.string.calling), null, null, null, null);
    }

    /**
     * Updates the existing adapter in place instead of replacing it, and does nothing before the
     * first reloadList has created an adapter.
     */
    public void refreshItems()
    {
        if (adapter != null) {
            adapter.setCallTypes(buildItemList());
            adapter.notifyDataSetChanged();
            CallSettingsManager.getInstance().updateCallOptions();
        }
    }

    /**
     * Empty hook called from onViewCreated after initViews.
     */
    public void initOptionalListeners()
    {

    }

    /**
     * Empty hook called after initOptionalListeners and before the first reloadList.
     */
    public void initOptionalViews()
    {

    }


    /**
     * Does nothing while detached. Each call builds a new adapter and layout manager for the same
     * RecyclerView and sets the click listener again.
     */
    public void reloadList()
    {

        if (getActivity() == null) {

            return;
        }

        if (itemDecoration == null) {
            // Created once so that it can be removed by identity below.
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        adapter = new PreferenceAdapter(getActivity(), buildItemList());
        adapter.setSwitchListener(new SwitchCheckedListener());
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps repeated reloads from stacking several dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

}
