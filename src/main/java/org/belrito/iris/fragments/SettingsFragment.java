/*
 * Builds and runs the settings screen: a RecyclerView of ViewConfig entries assembled from
 * configuration, feature flags and stored preferences, where taps and switch toggles are routed by
 * comparing each entry's label against string resources. onCreate registers a local broadcast
 * receiver and marks a refresh as needed. onViewCreated sets up the toolbar and a content
 * observer, builds the list, and on the first view creation starts the dual-persona and
 * feature-200 requests behind a progress dialog. pendingRequestCount is shared by those requests,
 * the receiver and the observer: each request raises it and each completion signal lowers it, and
 * the dialog is dismissed once it reaches zero. Because dispatch is by label text, changing a
 * string resource changes which branch an entry reaches.
 */
package org.belrito.iris.fragments;

import app.config.parser.DualPersonaHelper;
import app.log.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.chat.callback.ScfModuleManager;
import app.contacts.CallSettingsManager;
import app.contacts.HubManager;
import app.contacts.PermissionManager;
import app.contacts.RoomManager;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;
import app.debug.LogManager;
import app.directory.HttpManager;

import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.Utils;

/**
 * Settings list fragment that casts its host to HomeScreenActivity for navigation and also acts as
 * the row-click listener for its own RecyclerView.
 */
public class SettingsFragment extends BaseFragment implements ItemClickSupport.ItemClickListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private View rootView;
    private ListDividerDecoration dividerDecoration;
    private PreferenceAdapter adapter;
    private PreferenceSwitchListener switchListener;
    private SettingsObserver settingsObserver;
    /**
     * Number of outstanding requests started by clearPendingState. Each request sent adds one, and
     * releaseProgress takes one away for each completion signal from settingsReceiver or
     * SettingsObserver.
     */
    private int pendingRequestCount = 0;
    /**
     * Bound to the Looper of the thread that constructs the fragment. SettingsObserver is given
     * this handler, so its onChange runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in onCreate and cleared in onViewCreated, so clearPendingState runs once per fragment
     * instance. It does not run again when only the view is recreated, for example when the
     * fragment returns from the back stack without a new onCreate.
     */
    private boolean needsRefresh = false;

    /**
     * Handles the two actions registered in onCreate. After either one, it may also open the
     * call-from screen if the fragment's arguments ask for it.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the fragment is detached. Returning early avoids
            // getString and getArguments, which need an attached host.
            if (getActivity() == null) {
                return;
            }

            // The entry and the stored "donotdisturb" flag are only rewritten when the broadcast
            // value differs from what the entry shows, so a repeated broadcast with the same value
            // does not cause a redraw. The item is null when the DND entry was left out of the
            // list.
            if (getString(R.string.call_fwd_donotdisturb).equals(intent.getAction())) {
                boolean isEnabled = intent.getBooleanExtra("donotdisturb_value", false);
                ViewConfig item = adapter.findCallTypeByLabel(getString(R.string.dnd));
                if (item != null && item.isSelected()!=isEnabled) {
                    PreferenceUtil.putUserBoolean("donotdisturb", isEnabled);
                    item.setSelected(isEnabled);
                    adapter.notifyDataSetChanged();
                }
                // One pending request has finished; dismiss the progress dialog once none are left.
                releaseProgress();
            }else if ("dual_persona_call_option_update".equals(intent.getAction())){
                // This broadcast ends the fetchDualPersonaOption request from clearPendingState,
                // so progress is released first. The call-from entry is relabelled only when dual
                // persona is enabled and the entry is present.
                Logger2.debug(TAG, "update dual persona call option");
                releaseProgress();
                if((Utils.isDualPersonaEnabled())){
                    ViewConfig item = adapter.findCallTypeByLabel(getString(R.string.call_from));
                    if(item!=null){
                        setPersonaLabel(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // This runs after every broadcast this receiver gets, so a launch asked for through
            // the arguments waits until the first result broadcast arrives. Removing the key
            // afterwards stops later broadcasts from opening the screen again.
            Bundle bundle = getArguments();
            if (bundle != null && bundle.getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false) && getActivity() != null) {
                ((HomeScreenActivity) getActivity()).hideContentForAccessibility();
                ((HomeScreenActivity) getActivity()).launchCallFrom(getFragmentManager());
                bundle.remove("KEY_BUNDLE_LAUNCH_CALL_FROM");
            }
        }
    };

    /**
     * Delegates to the host activity, which takes the listener before the icon resource.
     */
    @Override
    protected void setNavigation(boolean show, int iconRes, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(show, clickListener, iconRes);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment,
                                      Toolbar.OnMenuItemClickListener menuItemClickListener) {
        // Inflates main_menu into the dialog's toolbar. It then runs onPrepareOptionsMenu on that
        // menu so the same item visibility rules apply as for the options menu. The navigation
        // icon is set with no click listener.
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setNavigationIcon(toolbar, R.drawable.menu_home_white, null);
    }

    /**
     * Bridges the adapter's switches to handleSwitchChange. Each switch view must carry its
     * adapter position as an Integer tag under R.id.preference_slideswitch, or the int cast fails.
     */
    public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        public void onSwitchOn(View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) adapter.getItem(pos);
            handleSwitchChange(v, item, true);
        }

        public void onSwitchOff(View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            ViewConfig item = (ViewConfig) adapter.getItem(pos);
            handleSwitchChange(v, item, false);
        }

        /**
         * Dispatches on the entry label, ignoring case, to the matching setting. onItemClick also
         * calls this with the row view and the inverted state, so row taps and switch flips share
         * one path. The revert runnables below only act when the view is a CompoundButton.
         */
        private void handleSwitchChange(View v, ViewConfig preferenceItem, boolean isChecked) {
            if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.detailed_logging))) {
                // Enabling detailed logging first goes through a storage permission request, given
                // one runnable that applies the change and one that unticks the switch. Disabling
                // needs no permission and applies at once.
                Runnable runnable = ()-> {
                    applyDetailedLogging(preferenceItem, isChecked);
                };

                Runnable revert = () -> {
                    if ( v instanceof  CompoundButton) {
                        ((CompoundButton) v).setChecked(false);
                    }
                };

                if (isChecked) {
                    PermissionManager.requestStoragePermissionStrict(getActivity(), runnable, revert);
                } else {
                    runnable.run();
                }

                // Logged on every toggle attempt, before any permission outcome, as "on" or "off".
                AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Toggle Detail Logging", isChecked ? "on" : "off");
            } else if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.send_analytics))) {
                // Writes the value and then reads it back, so the entry shows what was actually
                // stored rather than the requested value.
                PreferenceUtil.putBooleanPref("send_analytics", isChecked);
                preferenceItem.setSelected(PreferenceUtil.getBooleanPref("send_analytics", true));
                AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Toggle Send Analytics", isChecked ? "on" : "off");
            } else if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.chat_heads))) {
                Runnable runnable = () -> {
                    applyChatHeads(isChecked, preferenceItem);
                };
                Runnable revert = () -> {
                    if ( v instanceof  CompoundButton) {
                        ((CompoundButton) v).setChecked(false);
                    }
                };

                // The overlay permission is only requested when enabling without an existing
                // grant. Disabling, or enabling when the grant is already there, applies directly.
                if (isChecked && !PermissionManager.canDrawOverlays(getActivity())) {
                    PermissionManager.requestOverlayPermission(getActivity(), runnable, revert);
                } else {
                    runnable.run();
                }
            } else if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                // Uses the same write-then-read-back pattern as send_analytics, with true as the
                // read default.
                PreferenceUtil.putBooleanPref("crash_reporting", isChecked);
                preferenceItem.setSelected(PreferenceUtil.getBooleanPref("crash_reporting", true));
            } else if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.call_control_notification))) {
                // The second argument is the lower-case form of the event name. Locale.ENGLISH
                // keeps it the same on every device locale; in Turkish, for example, a
                // locale-aware lower-casing would change the letter I.
                if (isChecked) {
                    AnalyticsTracker.getInstance().trackSettingsAction("Call Control Notification - On",
                            "Call Control Notification - On".toLowerCase(Locale.ENGLISH));
                } else {
                    AnalyticsTracker.getInstance().trackSettingsAction("Call Control Notification - Off",
                            "Call Control Notification - Off".toLowerCase(Locale.ENGLISH));
                }
                PreferenceUtil.putUserBoolean("call_control_notification", isChecked);
                preferenceItem.setSelected(PreferenceUtil.getUserBoolean("call_control_notification", true));
                // The preference is stored before this call, so startForegroundNotification runs
                // after the new value has been recorded.
                Utils.startForegroundNotification(getActivity(), "notification_signin");
            } else if(preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.dnd))) {
                // DND needs feature 200 to be ready with data. If it is not, a toast is shown and
                // both the view and the entry are set back to the opposite of the requested state.
                // Otherwise the entry is not touched here; settingsReceiver updates it when a
                // call_fwd_donotdisturb broadcast reports the value.
                if (!isRequestAvailable()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.request_processing),
                            Toast.LENGTH_SHORT).show();
                    v.setSelected(!isChecked);
                    preferenceItem.setSelected(!isChecked);
                    adapter.notifyDataSetChanged();
                } else {
                    CallSettingsManager.CallForwardDndOperation operation = new CallSettingsManager.CallForwardDndOperation(getActivity(), isChecked, "PreferenceFragment");
                    operation.execute(new Void[0]);
                }
            }
        }

        /**
         * Logging is only changed when the entry and LogManager agree, and the entry is then
         * resynced to LogManager. Example: the entry is ticked, logging is on and isChecked is
         * false, so logging turns off and the entry is unticked. If the entry is unticked while
         * logging is on, nothing changes and the entry becomes ticked.
         */
        private void applyDetailedLogging(ViewConfig preferenceItem, boolean isChecked) {
            LogManager logManager = LogManager.getOrCreate(getAppContext());
            if (preferenceItem.isSelected() && logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(isChecked);
            } else if (!preferenceItem.isSelected() && !logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(isChecked);
            }

            preferenceItem.setSelected(logManager.isLoggingEnabled());
        }

        /**
         * Stores IS_HEADSUP and mirrors the read-back value into the entry. Only disabling also
         * stops IMHeadService, and only while attached to an activity. Enabling does not start the
         * service here.
         */
        private void applyChatHeads(boolean isChecked, ViewConfig preferenceItem) {
            if (isChecked) {
                PreferenceUtil.setBooleanPref("IS_HEADSUP", true);
                preferenceItem.setSelected(PreferenceUtil.getBooleanPref("IS_HEADSUP", false));
            } else {
                PreferenceUtil.setBooleanPref("IS_HEADSUP", false);
                preferenceItem.setSelected(PreferenceUtil.getBooleanPref("IS_HEADSUP", false));
                if (getActivity() != null) {
                    getActivity().stopService(new Intent(getActivity(), IMHeadService.class));
                }
            }
        }

        /**
         * Routes by the new state. CompoundButton also calls this for programmatic setChecked
         * changes, so when this listener is attached to a switch, a revert runnable's
         * setChecked(false) comes back through onSwitchOff.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                onSwitchOn(buttonView);
            }else {
                onSwitchOff(buttonView);
            }
        }
    }

    /**
     * Observer registered with CallSettingsManager rather than a content resolver. It only reacts
     * to the "observer:dismissprogress" URI, ignoring case, by releasing one pending request. A
     * null uri would throw in toString; that exception, like any other, is logged here and not
     * rethrown.
     */
    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                super.onChange(selfChange, uri);
                String strUri = uri.toString();
                if (strUri.equalsIgnoreCase("observer:dismissprogress")) {
                    releaseProgress();
                }
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, e.getMessage(), e);;
            }
        }
    }

    /**
     * Rebuilds the whole list from current state through setupRecycler. It is skipped when
     * detached, because building needs the activity, the context and rootView. setupActionBar
     * registers it as the SCF observer callback.
     */
    public void refreshSettings() {
        if (getActivity() != null) {
            setupRecycler();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered through LocalBroadcastManager, so only in-process local broadcasts with these
        // two actions reach settingsReceiver. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.call_fwd_donotdisturb));
        intentFilter.addAction("dual_persona_call_option_update");

        // The options menu is only enabled when the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(settingsReceiver, intentFilter);

        // Tells onViewCreated to start the initial requests the first time the view is created.
        needsRefresh = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout_* attributes on the layout's root element are not
        // applied.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsTracker.getInstance().trackScreen("Settings");

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog still showing. It then restores the host's home button,
        // removes the observers set in setupActionBar and unregisters the receiver registered in
        // onCreate.
        super.onDestroy();

        Utils.dismissDialog();
        //Set HomeButton to default state
        ((HomeScreenActivity) getActivity()).setHomeButton(false, null, -1);

        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
            // The SCF observer is cleared only when SCF is enabled, the same condition under which
            // setupActionBar set it.
            if (Utils.isScfEnabled()) {
                ScfModuleManager.getInstance().setObserver(null);
            }
        }

        if (settingsReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(settingsReceiver);
        }

        ((HomeScreenActivity) getActivity()).updateAccessibility();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The order matters: observers are registered and the adapter is built before
        // clearPendingState sends any request. A completion signal therefore finds both the
        // observer and the list in place.
        super.onViewCreated(view, savedInstanceState);
        setupActionBar(view);
        setupRecycler();

        onSettingsRefreshed();

        if (needsRefresh) {
            needsRefresh = false;
            clearPendingState();
        }
    }

    /**
     * onViewCreated calls this right after the first list build. refreshSettings does not call it,
     * so list rebuilds never reach this hook.
     */
    public void onSettingsRefreshed() {
        // Hook run after the settings list is first built; empty by default
    }

    /**
     * Runs on every onViewCreated. Any previous observer is unregistered first, so
     * CallSettingsManager holds only one from this fragment. When SCF is enabled, its observer
     * rebuilds the list through refreshSettings.
     */
    public void setupActionBar(View view) {
        initToolbar();
        setToolbarTexts(getString(R.string.settings), null, null, null, null );

        if (settingsObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(settingsObserver);
        }
        settingsObserver = new SettingsObserver(handler);
        CallSettingsManager.getInstance().registerObserver(settingsObserver);
        if (Utils.isScfEnabled()) {
            ScfModuleManager.getInstance().setObserver(() ->{
                refreshSettings();
            });
        }
    }

    /**
     * The lookup runs 1000 ms later on a new handler for the calling thread, giving the redraw
     * requested by notifyDataSetChanged in the same click handler time to happen first.
     */
    private void scheduleAccessibilityFocus(final String entry) {
        new Handler().postDelayed(() -> {
            announceItem(entry);
        }, 1000);
    }

    /**
     * Finds the entry's position by label and takes the holder currently laid out there. If that
     * row is off screen the holder is null and no event is sent. The cast assumes the row uses a
     * StatusViewHolder.
     */
    private void announceItem(final String entry) {
        int itemPosition = adapter.indexOfLabel(entry);

        PreferenceAdapter.StatusViewHolder holder = (PreferenceAdapter.StatusViewHolder) recyclerView
                .findViewHolderForLayoutPosition(itemPosition);

        if (holder != null) {
            View itemProviderView = holder.itemView;
            // send a focus accessibility event on the item view so its content is read out
            itemProviderView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Each call builds a fresh item list and replaces the adapter, the switch listener, the layout
     * manager and the item animator. It is called from onViewCreated and refreshSettings.
     */
    public void setupRecycler() {
        dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        switchListener = new PreferenceSwitchListener();
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        adapter.setSwitchListener(switchListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);
        // Routes row taps to onItemClick on this fragment.
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    /**
     * Shows progress and then counts each request it starts: the dual-persona fetch always, and
     * the feature-200 update only when that feature exists and is supported. The count therefore
     * ends at 1 or 2 above its previous value. The source tag "PreferenceFragment" matches the one
     * used for the DND operation.
     */
    public void clearPendingState() {
        postToActivity(() -> Utils.showProgress(getActivity(), ""));

        CallingModuleManager.getInstance().fetchDualPersonaOption();
        pendingRequestCount++;

        CallSettingsManager.FeatureData feature = CallSettingsManager.getInstance().getFeatureInfo(200);

        if (feature != null && feature.isSupported()) {
            feature.setSource("PreferenceFragment");
            CallSettingsManager.getInstance().executeFeatureUpdate(feature);
            pendingRequestCount++;
        }
    }

    public void updateChatHeadsPreference() {
        // Check if we are allowed to draw overlays.
        boolean hasPermission;
        // Settings.canDrawOverlays exists only from API 23. Older releases check
        // SYSTEM_ALERT_WINDOW directly, where status 0 is PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.canDrawOverlays(getContext());
        } else {
            int status = getActivity().checkCallingOrSelfPermission("android.permission.SYSTEM_ALERT_WINDOW");
            hasPermission = status == 0;
        }

        // Nothing changes without the grant or before setupRecycler has built the adapter. With
        // the grant, IS_HEADSUP is forced on, and the list is redrawn even when no chat-heads
        // entry is present.
        if (!hasPermission || adapter == null) {
            return;
        }

        ViewConfig item = adapter.findCallTypeByLabel(getString(R.string.chat_heads));

        if (item != null) {
            PreferenceUtil.setBooleanPref("IS_HEADSUP", true);
            item.setSelected(PreferenceUtil.getBooleanPref("IS_HEADSUP", false));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Uses <= 0 rather than == 0, so the dialog is also dismissed when a completion signal arrives
     * with no matching request counted.
     */
    private void releaseProgress() {
        pendingRequestCount--;
        if (pendingRequestCount <= 0) {
            Utils.dismissDialog();
        }
    }

    /**
     * Builds the entries in display order. Groups are split by type-128 entries, and the list
     * opens with one. Every entry that reaches the list is a new ViewConfig, so later groups never
     * alias earlier ones.
     */
    private ArrayList<ViewConfig> buildPreferenceItems() {
        ArrayList<ViewConfig> itemList = new ArrayList<>();

        ViewConfig item = new ViewConfig();
        ViewConfig divLine = new ViewConfig();
        divLine.setType(128);
        itemList.add(divLine);

        ConfigDetailsBean bean = Utils.getConfigBean();

        // Shown when the config bean enables web call settings with a non-empty URL, or in ML mode
        // when the webCallSettingsUrl resource is non-empty.
        boolean webCallSettingsEnabled = (bean != null && bean.isWebCallSettingsEnabled()
                && !TextUtils.isEmpty(bean.getWebCallSettingsUrl()))
                || (Utils.isMlMode() && !TextUtils.isEmpty(getString(R.string.webCallSettingsUrl)));
        if (webCallSettingsEnabled) {
            Logger2.debug(TAG, "call settings enabled");
            item = new ViewConfig();
            item.setLabel(getString(R.string.call_settings));
            item.setType(2);
            itemList.add(item);
        }

        final boolean cfaSupported = FeatureManager.getInstance().isCallForwardingAlways();
        final boolean dndSupported = FeatureManager.getInstance().isDoNotDisturb();
        final boolean dualPersonaSupported = FeatureManager.getInstance().isCallingLineIdDeliveryBlocking();

        // With no config bean, both default to shown. FeatureManager support is still required for
        // each entry.
        boolean showDnd = true;
        boolean showCallForwarding = true;

        if(bean!=null){
            showDnd = bean.isShowDnd();
            showCallForwarding = bean.isShowCallForwarding();
        }

        if(showDnd && dndSupported) {
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.dnd));
            // Type 8, like every entry handleSwitchChange acts on. Its tick comes from the
            // per-user "donotdisturb" flag, false when unset.
            item.setSelected(PreferenceUtil.getUserBoolean("donotdisturb", false));
            itemList.add(item);
        }

        if (showCallForwarding && cfaSupported) {
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.call_forward));
            itemList.add(item);
        }

        item = new ViewConfig();
        item.setType(2);
        item.setLabel(getString(R.string.calling));
        // Maps the outgoing call option to its status text: 1 gives call_back, 0 gives
        // call_through, 2 gives this_phone, and 3 gives Utils.getVoipLabel(). Any other value, for
        // example -1, gives dialing_unavailable.
        int option = CallSettings.getInstance().getOutgoingCallOption();
        String label = option == 1
                ? getString(R.string.call_back) : option == 0
                ? getString(R.string.call_through) : option == 2
                ? getString(R.string.this_phone) : option == 3 ? Utils.getVoipLabel() : getString(R.string.dialing_unavailable);
        item.setStatus(label);
        itemList.add(item);

        // Needs both FeatureManager support and dual persona being enabled. setPersonaLabel fills
        // the status.
        if(dualPersonaSupported && Utils.isDualPersonaEnabled()) {
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.call_from));
            setPersonaLabel(item);
            itemList.add(item);
        }

        // One separator instance shared by the middle groups. addedGroupSeparator makes sure it is
        // added at most once, before whichever of hub, appearance, meeting or analytics appears
        // first. Example: hub off, appearance hidden and no meeting entry, so the analytics block
        // adds it.
        ViewConfig separatorBetweenGroups = new ViewConfig();
        separatorBetweenGroups.setType(128);
        boolean addedGroupSeparator = false;

        // The hub entry is only shown in full mode when hub settings are enabled. Its status reads
        // on or off from the per-user HUB_ENABLED flag.
        if (Utils.isFullMode() && HubManager.getInstance().isHubSettingsEnabled()) {
            itemList.add(separatorBetweenGroups);
            // Hub is treated as enabled when no setting is stored.
            boolean isHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);

            // Hub Preference Item in Settings
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.UC_One_Hub));
            if(isHubEnabled){
                item.setStatus(getString(R.string.on));
            }else{
                item.setStatus(getString(R.string.off));
            }
            itemList.add(item);
            addedGroupSeparator = true;
        } else {
            Logger2.debug(TAG, "Hub settings is disabled. not showing Hub Preference Items.");
        }
        // The appearance entry is added only when Utils.isDarkModeSupported() returns false. Its
        // status comes from Utils.getAppearanceModeLabel.
        if (!Utils.isDarkModeSupported()) {
            if (!addedGroupSeparator) {
                itemList.add(separatorBetweenGroups);
                addedGroupSeparator = true;
            }

            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.appearance));
            item.setStatus(Utils.getAppearanceModeLabel(getContext()));
            itemList.add(item);
        }

        // The meeting entry needs cross-launch and a stored vCard for the current user. The status
        // is set to the personal room when the platform is "webex" with a non-empty meetings URL,
        // and to my_room when the platform is "ucone", both ignoring case. Any other case leaves
        // it unset.
        if (RoomManager.getInstance().isWebexCrossLaunch()) {
            VCardBean vBean = loadVCard();
            if (vBean != null) {
                if (!addedGroupSeparator) {
                    itemList.add(separatorBetweenGroups);
                    addedGroupSeparator = true;
                }
                item = new ViewConfig();
                // Meeting Preference Item in Settings
                item.setType(2);
                item.setLabel(getString(R.string.meeting));
                if (!TextUtils.isEmpty(vBean.getWebexMeetingsUrl()) && "webex".equalsIgnoreCase(vBean.getPlatformSelection())) {
                    item.setStatus(getString(R.string.webex_my_personal_room));
                } else if ("ucone".equalsIgnoreCase(vBean.getPlatformSelection())) {
                    item.setStatus(getString(R.string.my_room));
                }

                itemList.add(item);
            }
        }

        // send analytics option
        Context context = getAppContext();
        // Treated as true when there is no application context. The same fallback applies to
        // sendAnalytics below, which only sets the default used when no send_analytics preference
        // is stored.
        boolean allowUserControl = context != null ? Utils.getBooleanResourceOrDefault(context, R.bool.allowUserControl, true) : true;
        // If user cannot control setting via UI, do not show analytics control.
        if (allowUserControl) {
            // The flag is not set here because no later block uses this shared separator.
            if (!addedGroupSeparator) {
                itemList.add(separatorBetweenGroups);
            }
            boolean sendAnalytics = context != null ? Utils.getBooleanResourceOrDefault(context, R.bool.sendAnalytics, true) : true;
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.send_analytics));
            item.setSelected(PreferenceUtil.getBooleanPref("send_analytics", sendAnalytics));
            itemList.add(item);
        }

        // The SCF notification entry gets its own separator. A session count of 0 maps to all
        // messages, 1 to mentions only, and any other value to off.
        if (Utils.isScfEnabled() && ScfModuleManager.getInstance().isClientReady()) {
            ViewConfig separatorBetweenGroups2 = new ViewConfig();
            separatorBetweenGroups2.setType(128);
            itemList.add(separatorBetweenGroups2);

            int option2 = ScfModuleManager.getInstance().getSessionCount();

            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.pref_notification));
            if (option2 == 0) {
                item.setStatus(getString(R.string.notification_all_messages));
            } else if (1 == option2) {
                item.setStatus(getString(R.string.notification_mentions_only));
            } else {
                item.setStatus(getString(R.string.notification_off));
            }

            itemList.add(item);
        } else {
            Logger2.debug(TAG, "SCF unavailable, not showing Notification setting.");
        }

        // Separator before the location, password and troubleshooting items
        ViewConfig separatorBetweenGroups3 = new ViewConfig();
        separatorBetweenGroups3.setType(128);
        itemList.add(separatorBetweenGroups3);

        // Emergency location entry, shown only when Call911Manager allows updates on demand.
        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.update_911_location));
            itemList.add(item);
        }

        // sign in password update menu item
        if (Utils.isPasswordMenuEnabled()) {
            item = new ViewConfig();
            item.setType(2);
            item.setLabel(getString(R.string.update_password));
            // Disabled while a call is in progress. refreshPasswordItem re-evaluates this later
            // without a rebuild.
            item.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
            itemList.add(item);
        }

        // Two resource flags drive the troubleshooting group. The type-1 header shows when logging
        // is allowed or Crashlytics is on. Detailed logging also needs a context. Crash reporting
        // follows ENABLE_CRASHLYTICS alone, and the email entry and its type-2048 disclaimer
        // follow logging alone.
        boolean disableLogging = getResources().getBoolean(R.bool.disable_logging);
        boolean enableCrashlytics = getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);

        if (!disableLogging || enableCrashlytics) {
            item = new ViewConfig();
            item.setType(1);
            item.setLabel(getString(R.string.troubleshooting));
            itemList.add(item);
        }

        if (!disableLogging && context != null) {
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.detailed_logging));
            LogManager mngr = LogManager.getOrCreate(context);

            item.setSelected(mngr.isLoggingEnabled());
            itemList.add(item);
        }

        if (enableCrashlytics) {
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.crash_reporting));
            item.setSelected(PreferenceUtil.getBooleanPref("crash_reporting", true));
            itemList.add(item);
        }

        if (!disableLogging) {
            item = new ViewConfig();
            item.setType(2);
            item.setStatus("");
            item.setLabel(getString(R.string.email_logs_to_support));
            itemList.add(item);

            item = new ViewConfig();
            item.setType(2048);
            // The disclaimer resource is a format string that receives the privacy_policy text.
            // String.format uses the default locale.
            item.setLabel(String.format(getString(R.string.email_logs_disclaimer_message), getString(R.string.privacy_policy)));
            itemList.add(item);
        }

        // The type-1 notifications header appears only in full mode, but the create-alert entry
        // below appears whenever the resource flag is set.
        boolean enableTestNotification = getResources().getBoolean(R.bool.test_notification_alert_enabled);
        if (enableTestNotification && Utils.isFullMode()) {
            item = new ViewConfig();
            item.setType(1);
            item.setLabel(getString(R.string.notifications));
            itemList.add(item);
        }

        if (enableTestNotification) {
            item = new ViewConfig();
            item.setType(2);
            item.setSelected(true);
            item.setLabel(getString(R.string.create_notification_alert));
            itemList.add(item);
        }

        // Chat heads are offered only in full mode without SCF, and the tick reads IS_HEADSUP with
        // a default of false.
        if (Utils.isFullMode() && !Utils.isScfEnabled()) {
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.chat_heads));
            item.setSelected((PreferenceUtil.getBooleanPref("IS_HEADSUP", false)));
            itemList.add(item);
        }

        // Needs both the runtime check and the xsiWidgetEnabled resource.
        if (Utils.isXsiWidgetEnabled() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            item = new ViewConfig();
            item.setType(8);
            item.setLabel(getString(R.string.call_control_notification));
            item.setSelected(Utils.isCallControlNotificationEnabled());
            itemList.add(item);
        }

        // The contacts group needs the config bean. It gets one type-1 header if any of the three
        // edit flags is set. Display and sort status come from static Utils fields, which
        // onItemClick updates together with the stored preferences.
        if(bean!=null){
            boolean editDisplayOrder = bean.getContactDisplayNameOrderEnabled();
            boolean editSortOrder = bean.getContactSortOrderEnabled();
            boolean editShortName = bean.getContactShortNamesEnabled();

            if(editDisplayOrder || editSortOrder || editShortName){
                item = new ViewConfig();
                item.setType(1);
                item.setLabel(getString(R.string.contacts_header));
                itemList.add(item);
            }

            if(editDisplayOrder){
                item = new ViewConfig();
                item.setType(2);
                item.setLabel(getString(R.string.display_by));
                if (Utils.displayFirstNameFirst) {
                    item.setStatus(this.getString(R.string.first_name_first));
                } else {
                    item.setStatus(this.getString(R.string.last_name_first));
                }
                itemList.add(item);
            }

            if(editSortOrder){
                item = new ViewConfig();
                item.setType(2);
                item.setLabel(getString(R.string.sort_by));
                if(Utils.sortByFirstName){
                    item.setStatus(this.getString(R.string.first_name));
                }else{
                    item.setStatus(this.getString(R.string.last_name));
                }
                itemList.add(item);
            }

            if(editShortName){
                item = new ViewConfig();
                item.setType(2);
                item.setLabel(getString(R.string.short_name));
                // Shows the label text of the stored short-name option, with fullName for a
                // missing or unknown key.
                item.setStatus(getShortNameValue(false, getShortNameOptionId()));
                itemList.add(item);
            }
        }

        return itemList;
    }

    /**
     * Maps the stored option 0, 1 or 2 to its label. Any other value leaves the status as it was,
     * so a rebuilt entry has no status and a relabelled one keeps its old text.
     */
    private void setPersonaLabel(ViewConfig item) {

        switch (DualPersonaHelper.getDualPersonaOption()) {
            case 0:
                item.setStatus(getString(R.string.dual_persona_business_label));
                break;
            case 1:
                item.setStatus(getString(R.string.dual_persona_personal_label));
                break;
            case 2:
                item.setStatus(getString(R.string.dual_persona_hidden_number));
                break;
        }
    }
    /**
     * Dispatches on exact, case-sensitive label equality, unlike the equalsIgnoreCase checks in
     * handleSwitchChange. Rows with no branch, such as headers, separators and DND, do nothing on
     * tap. DND is changed only through its switch.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {

        Context context = v.getContext();
        ViewConfig config = (ViewConfig) adapter.getItem(position);
        if (config == null) {
            return;
        }

        if (TextUtils.equals(config.getLabel(), getString(R.string.calling))) {
            ((HomeScreenActivity) getActivity()).hideContentForAccessibility();
            ((HomeScreenActivity) getActivity()).launchDialingService(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.meeting))) {
            ((HomeScreenActivity) getActivity()).hideContentForAccessibility();
            ((HomeScreenActivity) getActivity()).showMeetingScreen(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.email_logs_to_support))) {
            // Sends logs through LogManager's permission-aware path, then records a
            // troubleshooting event.
            LogManager mngr = LogManager.getOrCreate(context);
            mngr.sendLogsWithPermissions(getActivity());
            AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Send Support Logs", null);
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.create_notification_alert))) {
            // Picks one of the 14 messages uniformly, since nextInt returns 0 to 13. The chosen
            // resource id is the first constructor argument. The text is the testing prefix, the
            // current millis, a space and the message formatted with the app name, with HTML
            // stripped to plain text.
            final SecureRandom random = new SecureRandom();
            int condition[] = {R.string.network_unavailable,
                    R.string.message_retrieval_failed,
                    R.string.message_delivery_failed,
                    R.string.bw_error_111020,
                    R.string.bw_error_111021,
                    R.string.bw_error_111022,
                    R.string.bw_error_111023,
                    R.string.bw_error_111024,
                    R.string.bw_error_111025,
                    R.string.invalidpassword,
                    R.string.user_name_missing,
                    R.string.password_missing,
                    R.string.phone_number_missing,
                    R.string.bw_error_configuration_not_assigned
            };

            int index = random.nextInt(condition.length);
            int condnIndex = condition[index];
            Notification2 xsiNotification = new Notification2(condnIndex, getString(R.string.testing_notification) + System.currentTimeMillis() + " " + Html.fromHtml(getString(condnIndex, getString(R.string.app_name))).toString(), System.currentTimeMillis());
            SystemNotificationManager.getInstance().raise(xsiNotification);
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.detailed_logging)) ||
                TextUtils.equals(config.getLabel(), getString(R.string.send_analytics)) ||
                TextUtils.equals(config.getLabel(), getString(R.string.chat_heads)) ||
                TextUtils.equals(config.getLabel(), getString(R.string.crash_reporting)) ||
                TextUtils.equals(config.getLabel(), getString(R.string.call_control_notification))) {
            // A row tap on a toggle passes the inverse of the entry's current state together with
            // the row view. That view is not a CompoundButton, so the revert runnables do nothing
            // here. The redraw afterwards brings the switch in line with the entry.
            if (switchListener != null) {
                switchListener.handleSwitchChange(v, config, !config.isSelected());
                adapter.notifyDataSetChanged();
            }
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.UC_One_Hub))) {
            // Hub Preference Item in Settings click
            ((HomeScreenActivity) getActivity()).showHubScreen(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.pref_notification))) {
            ((HomeScreenActivity) getActivity()).launchScfNotifications(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.display_by))) {
            CharSequence[] choices = new CharSequence[2];
            choices[0] = getString(R.string.first_name_first);
            choices[1] = getString(R.string.last_name_first);

            // The preselected choice comes from the stored preference, which defaults to
            // first-name-first, or index 0.
            int defaultSelectedIndex = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true) ? 0 : 1;
            Utils.showSingleChoiceDialog(context, choices, defaultSelectedIndex, getString(R.string.display_by), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The preference, the static field and the accessibility announcement are all
                    // updated before the which check. which == -1 then only dismisses the dialog,
                    // without updating RestoreInfoStore, the entry or the contact list.
                    boolean displayFirstName = (which == 0) ? true : false;
                    PreferenceUtil.putUserBoolean("displayFirstNameFirst", displayFirstName);
                    Utils.displayFirstNameFirst = displayFirstName;
                    scheduleAccessibilityFocus(getString(R.string.display_by));

                    if (displayFirstName) {
                        RestoreInfoStore.setDisplayNameOrder("first");
                    } else if (which != -1) {
                        RestoreInfoStore.setDisplayNameOrder("last");
                    } else {
                        dialog.dismiss();
                        return;
                    }

                    dialog.dismiss();

                    config.setStatus(getString(displayFirstName ? R.string.first_name_first : R.string.last_name_first));
                    adapter.notifyDataSetChanged();

                    // The contact list, if present under its tag, is refreshed so the new order
                    // shows without reopening it.
                    ContactListFragment frag = (ContactListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
                    if (frag != null) {
                        frag.refreshList();
                    }
                }
            });
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.sort_by))) {
            CharSequence[] choices = new CharSequence[2];
            choices[0] = getString(R.string.first_name);
            choices[1] = getString(R.string.last_name);

            // Same flow as display_by, except that any which other than 0 counts as last name.
            int defaultSelectedIndex = PreferenceUtil.getUserBoolean("sortByFirstName", true) ? 0 : 1;
            Utils.showSingleChoiceDialog(context, choices, defaultSelectedIndex, getString(R.string.sort_by), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean bSortByFirstName = which == 0 ? true : false;
                    PreferenceUtil.putUserBoolean("sortByFirstName", bSortByFirstName);
                    Utils.sortByFirstName = bSortByFirstName;
                    dialog.dismiss();

                    config.setStatus(getString(bSortByFirstName ? R.string.first_name : R.string.last_name));
                    adapter.notifyDataSetChanged();

                    ContactListFragment frag = (ContactListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
                    if (frag != null) {
                        frag.refreshList();
                    }
                }
            });
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.call_settings))) {
            ((HomeScreenActivity) getActivity()).launchCallSettings(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.call_forward))) {
            // The commit is allowed after state is saved without throwing, at the cost of possibly
            // losing the transaction on restore.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new CallForwardFragment(), CallForwardFragment.TAG)
                    .addToBackStack(CallForwardFragment.TAG).commitAllowingStateLoss();
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.update_911_location))) {
            AnalyticsTracker.getInstance().trackScreen("Update 911 Location");
            // Passes the stored login credentials for the update.
            Call911Manager.updateEmeregencyLocationOnDemand(getActivity(), UserProfileManager.getInstance().getLoginCredentials().getUsername(),
                    UserProfileManager.getInstance().getLoginCredentials().getPassword());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.update_password))) {
            ((HomeScreenActivity) getActivity()).launchUpdatePassword();
        }
        else if (TextUtils.equals(config.getLabel(), getString(R.string.call_from))) {
            ((HomeScreenActivity) getActivity()).launchCallFrom(getFragmentManager());
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.short_name))) {
            showShortNameDialog(config);
        } else if (TextUtils.equals(config.getLabel(), getString(R.string.appearance))) {
            ((HomeScreenActivity) getActivity()).launchAppearance(getFragmentManager());
        }

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Routes toolbar menu clicks through the standard options-menu handler.
        return onOptionsItemSelected(item);
    }

    public void showShortNameDialog(final ViewConfig config) {
        // Skipped when detached or finishing, because the dialog needs the activity and its layout
        // inflater.
        if(getActivity() == null || getActivity().isFinishing()){ return; }

        CallDialog.Builder builder = new CallDialog.Builder(getActivity());
        View container = getActivity().getLayoutInflater().inflate(R.layout.short_name_format_selection, null);

        RadioGroup rGroup = container.findViewById(R.id.radioButtons);
        // The stored option is checked before the listener is attached, so this initial check does
        // not trigger a save.
        rGroup.check(getShortNameOptionId());

        builder.setView(container);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.short_name));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Created before the radio listener is attached so that listener can dismiss it. There is
        // no confirm button: choosing a radio saves at once, while cancel only dismisses.
        final CallDialog dialog = builder.create();

        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves the stored key to preferences and RestoreInfoStore, then shows the display
                // label on the entry and refreshes the contact list.
                String shortNameOptionValue = getShortNameValue(true, checkedId);
                PreferenceUtil.putUserString("shortName", shortNameOptionValue);
                RestoreInfoStore.setShortName(shortNameOptionValue);
                config.setStatus(getShortNameValue(false, checkedId));
                adapter.notifyDataSetChanged();

                ContactListFragment frag = (ContactListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
                if (frag != null) {
                    frag.refreshList();
                }

                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Maps the stored key to its radio id. A missing key defaults to "fullname", and any unknown
     * key also falls to R.id.fullName.
     */
    public int getShortNameOptionId() {
        String key = PreferenceUtil.getUserString("shortName", "fullname");
        switch(key) {
            case "firstonly":
                return R.id.firstNameOnly;
            case "lastonly":
                return R.id.lastNameOnly;
            case "firstinit":
                return R.id.firstNameLastInitail;
            case "lastinit":
                return R.id.firstInitialLastName;
            case "fullname":
            default:
                return R.id.fullName;
        }
    }

    /**
     * The inverse of getShortNameOptionId. preference == true returns the stored key, and false
     * returns the display label. Example: R.id.firstInitialLastName gives "lastinit" or the
     * first_initial_last_name text. Unknown ids fall to full name.
     */
    public String getShortNameValue(boolean preference, int checkedId) {
        switch(checkedId) {
            case R.id.firstNameOnly:
                return preference ? "firstonly" : getString(R.string.first_name_only);
            case R.id.lastNameOnly:
                return preference ? "lastonly" : getString(R.string.last_name_only);
            case R.id.firstNameLastInitail:
                return preference ? "firstinit" : getString(R.string.first_name_last_initial);
            case R.id.firstInitialLastName:
                return preference ? "lastinit" : getString(R.string.first_initial_last_name);
            case R.id.fullName:
            default:
                return preference ? "fullname" : getString(R.string.fullName);
        }
    }

    /**
     * True only when feature 200 exists, is supported, is ready and holds data. The DND toggle
     * checks this before starting an operation.
     */
    private boolean isRequestAvailable() {
        CallSettingsManager.FeatureData feature = CallSettingsManager.getInstance().getFeatureInfo(200);

        return feature != null && feature.isSupported() && feature.isReady() && feature.getData() != null;
    }

    /**
     * Re-evaluates the password entry's enabled state from the current call state without
     * rebuilding the list. It is a no-op when detached, finishing, before the adapter exists or
     * when the entry is absent.
     */
    public void refreshPasswordItem() {
        if(getActivity() == null || getActivity().isFinishing()){ return; }

        if(adapter != null){
            ViewConfig item = adapter.findCallTypeByLabel(getString(R.string.update_password));
            if(item != null){
                item.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Casts the application context to IrisApp and looks up the current user's vCard by JID. It
     * returns null when no database is available.
     */
    private VCardBean loadVCard() {
        IrisApp app = (IrisApp) getAppContext();
        DatabaseManager dbManager = app.getDatabase();
        if (dbManager != null) {
            return dbManager.getVCard(HttpManager.getInstance().getUserJid());
        }

        return null;
    }
}
