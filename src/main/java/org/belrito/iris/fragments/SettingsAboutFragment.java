/*
 * Builds a settings list (help, about, appearance, analytics, detailed logging, crash reporting,
 * support logs) from resource flags and stored preferences. It shows the list in a RecyclerView
 * and routes row taps and switch changes to the matching action. onViewCreated runs setupView,
 * which registers a content observer with CallSettingsManager, then setupRecyclerView, which
 * builds a fresh adapter from createPreferenceItems. The observer calls setupRecyclerView on each
 * change, so the whole list is rebuilt from current state. Rows are told apart only by comparing
 * their label with string resources, so the labels set in createPreferenceItems must match the
 * checks in applyPreference and onItemClick.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.debug.LogManager;
import app.contacts.CallSettingsManager;
import app.contacts.PermissionManager;

import java.util.ArrayList;

import org.belrito.iris.activity.DeferredDialogManager;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class SettingsAboutFragment extends BaseDialogFragment implements ItemClickSupport.ItemClickListener {

    public static final String TAG = SettingsAboutFragment.class.getSimpleName();
    private View rootView;
    private PreferenceObserver observer;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private PreferenceToggleListener toggleListener;
    private ListDividerDecoration dividerDecoration;
    private View.OnClickListener backClickListener;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * normally the main thread, so observer callbacks that touch views run there.
     */
    private Handler handler = new Handler();

    /**
     * Any change reported by CallSettingsManager rebuilds the entire list rather than updating a
     * single row.
     */
    class PreferenceObserver extends ContentObserver {

        public PreferenceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                super.onChange(selfChange, uri);
                // Avoid crash if this callback occurs after activity is killed
                if (getActivity() == null) {
                    return;
                }

                setupRecyclerView();

            } catch (Exception e) {
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }
        }

    }

    /**
     * Finds a switch's row through the adapter position stored in the switch's tag, then applies
     * the new checked state to that row's preference.
     */
    public class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener  {

        /**
         * Picks the preference by label. Turning detailed logging on first asks for storage
         * permission; if it is denied, the switch is unchecked again. Turning it off runs at once.
         * The analytics event is logged straight away, before the permission result is known. The
         * analytics and crash-reporting rows write the stored flag, then read it back (default
         * true) to set the row's selected state. The crash-reporting label is compared
         * case-insensitively, unlike the others.
         */
        private void applyPreference(View switchView, ViewConfig preferenceItem, boolean isChecked){
            if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.detailed_logging))) {

                Runnable loggingRunnable = () -> setLoggingEnabled(preferenceItem, isChecked);
                Runnable deniedHandler = () -> {
                    if (switchView instanceof CompoundButton) {
                        ((CompoundButton) switchView).setChecked(false);
                    }
                };
                if (isChecked) {
                    PermissionManager.requestStoragePermissionStrict(getActivity(), loggingRunnable, deniedHandler);
                } else {
                    loggingRunnable.run();
                }
                AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Toggle Detail Logging", isChecked ? "on" : "off");

            } else if (TextUtils.equals(preferenceItem.getLabel(), getString(R.string.send_analytics))) {
				PreferenceUtil.putBooleanPref("send_analytics", isChecked);
				preferenceItem.setSelected(PreferenceUtil.getBooleanPref("send_analytics", true));
                AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Toggle Send Analytics", isChecked ? "on" : "off");
            } else if (preferenceItem.getLabel().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                PreferenceUtil.putBooleanPref("crash_reporting", isChecked);
                preferenceItem.setSelected(PreferenceUtil.getBooleanPref("crash_reporting", true));
            }
        }

        /**
         * Changes logging only when the row and LogManager agree, then always copies the real
         * logging state back to the row. For example, selected row, logging on, isChecked false:
         * logging turns off and the row is unselected. Unselected row, logging on: nothing
         * changes, and the row becomes selected.
         */
        private void setLoggingEnabled(final ViewConfig preferenceItem, final boolean isChecked) {
            LogManager logManager = LogManager.getOrCreate(getAppContext());
            if (preferenceItem.isSelected() && logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(isChecked);
            } else if (!preferenceItem.isSelected() && !logManager.isLoggingEnabled()) {
                logManager.setLoggingEnabled(isChecked);
            }
            preferenceItem.setSelected(logManager.isLoggingEnabled());
        }

        public void onUnchecked(View switchView) {
            // The adapter must have stored the row position as an Integer under this tag id,
            // otherwise the unboxing cast fails.
            int position = (int) switchView.getTag(R.id.preference_slideswitch);
            ViewConfig preferenceItem = (ViewConfig) adapter.getItem(position);
            applyPreference(switchView, preferenceItem, false);
        }

        public void onChecked(View switchView) {
            int position = (int) switchView.getTag(R.id.preference_slideswitch);
            ViewConfig preferenceItem = (ViewConfig) adapter.getItem(position);
            applyPreference(switchView, preferenceItem, true);
        }

        /**
         * Splits the checked state into the two entry points, so both paths end in applyPreference
         * with a fixed boolean.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onChecked(buttonView);
            } else {
                onUnchecked(buttonView);
            }
        }
    }

    /**
     * Type codes are passed to ViewConfig as they stand. Rows of type 128 carry no label. Click
     * and toggle handling match on the label, not on the type.
     */
    private ArrayList<ViewConfig> createPreferenceItems() {

        ArrayList<ViewConfig> preferenceItems = new ArrayList<>();
        ViewConfig preferenceItem = new ViewConfig();

        // Help & About
        // Appearance
        // Send Analytics
        // Detailed Logging
        // Send Support Logs
        preferenceItem = new ViewConfig();
        preferenceItem.setType(128);
        preferenceItems.add(preferenceItem);

        // The Help row is added only when the helpURL string resource is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.helpURL))) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(2);
            preferenceItem.setLabel(getString(R.string.help));
            preferenceItems.add(preferenceItem);
        }

        preferenceItem = new ViewConfig();
        preferenceItem.setType(2);
        preferenceItem.setLabel(getString(R.string.about));
        preferenceItems.add(preferenceItem);

        preferenceItem = new ViewConfig();
        preferenceItem.setType(128);
        preferenceItems.add(preferenceItem);

        // The Appearance row appears only when Utils reports dark mode as unsupported, and it
        // shows the current mode label as its status.
        if (!Utils.isDarkModeSupported()) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(2);
            preferenceItem.setLabel(getString(R.string.appearance));
            preferenceItem.setStatus(Utils.getAppearanceModeLabel(getContext()));
            preferenceItems.add(preferenceItem);
        }
        final Context context = getAppContext();
        // Without an app context, user control defaults to allowed.
        boolean allowUserConfig = context != null ? Utils.getBooleanResourceOrDefault(context, R.bool.allowUserControl, true) : true;
        if (allowUserConfig) {
            boolean sendAnalyticsByDefault = context != null ? Utils.getBooleanResourceOrDefault(context, R.bool.sendAnalytics, true) : true;
            preferenceItem = new ViewConfig();
            preferenceItem.setType(8);
            preferenceItem.setLabel(getString(R.string.send_analytics));
            // A stored send_analytics value wins; the resource default applies only when nothing
            // has been stored yet.
            preferenceItem.setSelected(PreferenceUtil.getBooleanPref("send_analytics", sendAnalyticsByDefault));
            preferenceItems.add(preferenceItem);
        }

        boolean disableLogging = getResources().getBoolean(R.bool.disable_logging);
        boolean enableCrashReporting = getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);

        // The troubleshooting header is added when at least one of the logging or crash-reporting
        // rows below will follow.
        if (!disableLogging || enableCrashReporting) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(1);
            preferenceItem.setLabel(getString(R.string.troubleshooting));
            preferenceItems.add(preferenceItem);
        }

        // LogManager is built from a context, so the logging row is skipped when there is none.
        if (!disableLogging && context != null) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(8);
            preferenceItem.setLabel(getString(R.string.detailed_logging));
            preferenceItem.setSelected(LogManager.getOrCreate(context).isLoggingEnabled());
            preferenceItems.add(preferenceItem);
        }
        if (enableCrashReporting) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(8);
            preferenceItem.setLabel(getString(R.string.crash_reporting));
            // The default true here matches the read-back in applyPreference, so the row and the
            // stored flag agree when nothing has been stored.
            preferenceItem.setSelected(PreferenceUtil.getBooleanPref("crash_reporting", true));
            preferenceItems.add(preferenceItem);
        }

        if (!disableLogging) {
            preferenceItem = new ViewConfig();
            preferenceItem.setType(2);
            preferenceItem.setLabel(getString(R.string.email_logs_to_support));
            preferenceItem.setStatus("");
            preferenceItems.add(preferenceItem);

            preferenceItem = new ViewConfig();
            // The privacy-policy string is substituted into the disclaimer format to build this
            // row's label.
            preferenceItem.setType(2048);
            preferenceItem.setLabel(String.format(getString(R.string.email_logs_disclaimer_message),
                    getString(R.string.privacy_policy)));
            preferenceItems.add(preferenceItem);
        }

        return preferenceItems;
    }

    /**
     * Sets the toolbar and registers a new observer on each call. The observer is unregistered in
     * onDestroy. The back listener is created only once.
     */
    public void setupView(View viewRoot) {
        setNavigationIconResource(R.drawable.more_menu_back);
        setTitleResource(R.string.settings_about);
        setActionVisibility(View.GONE);

        observer = new PreferenceObserver(handler);
        CallSettingsManager.getInstance().registerObserver(observer);

        if (backClickListener == null) {
            backClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStackIfNeeded();
                }
            };
        }
    }

    /**
     * Creates a new adapter and toggle listener on every call, so each rebuild reads preferences
     * afresh. The divider is created only once and reused.
     */
    public void setupRecyclerView() {
        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        PreferenceToggleListener slideRowListener = new PreferenceToggleListener();

        adapter = new PreferenceAdapter(getActivity(), createPreferenceItems());
        adapter.setSwitchListener(slideRowListener);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the divider before adding it keeps repeated rebuilds from stacking several
        // copies of the same decoration.
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);

        // Taps on any row go to onItemClick; switch changes go to the toggle listener set above.
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    public void openAboutScreen(){
        Logger2.info(TAG, "Launching About Screen");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Does nothing when the fragment is detached. Otherwise the About dialog is shown
            // through the activity's DeferredDialogManager under its tag.
            DeferredDialogManager.forActivity(activity).showDialogWithTag(new AboutFragment(), AboutFragment.TAG);
        }
    }

    public void openAppearanceScreen(){
        Logger2.info(TAG, "Launching Appearance Screen");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same detached check and deferred showing as openAboutScreen, for the Appearance
            // dialog.
            DeferredDialogManager.forActivity(activity).showDialogWithTag(new AppearanceFragment(), AppearanceFragment.TAG);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, since the base dialog class places the returned view.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsTracker.getInstance().trackScreen("Settings & About");
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // STYLE_NO_FRAME drops the dialog frame, so the fragment fills the area given by
        // AppDialogTheme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops observer callbacks after the fragment is gone, matching the registration in
        // setupView.
        CallSettingsManager.getInstance().unregisterObserver(observer);
        popBackStackIfNeeded();
    }

    @Override
    public void onViewCreated(View viewRoot, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);

        setupView(viewRoot);
        setupRecyclerView();
        onSetupExtras();
        onBindExtras();
    }

    /**
     * Empty hooks run after the list is built, for subclasses to extend.
     */
    public void onSetupExtras(){}
    public void onBindExtras(){}

    /**
     * Pending transactions run first so the back stack count is current. A pop happens only when
     * more than one entry exists, so the bottom entry stays. Any exception, including one from a
     * missing activity, is ignored.
     */
    public void popBackStackIfNeeded() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.executePendingTransactions();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Dispatches on the tapped row's label. Rows without a matching label, such as spacers and the
     * disclaimer, do nothing.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Context context = v.getContext();
        ViewConfig viewConfig = (ViewConfig) adapter.getItem(position);
        if (viewConfig != null) {
            if (TextUtils.equals(viewConfig.getLabel(), getString(R.string.help))) {
                Utils.openHelpUrl();
            } else if (TextUtils.equals(viewConfig.getLabel(), getString(R.string.about))) {
                openAboutScreen();
            } else if (TextUtils.equals(viewConfig.getLabel(), getString(R.string.email_logs_to_support))) {
                LogManager.getOrCreate(context).sendLogsWithPermissions(getActivity());
                AnalyticsTracker.getInstance().getInternalAnalytics().logTroubleshooting("Send Support Logs", null);
            } else if (TextUtils.equals(viewConfig.getLabel(), getString(R.string.detailed_logging))
                    || TextUtils.equals(viewConfig.getLabel(), getString(R.string.send_analytics))
                    || TextUtils.equals(viewConfig.getLabel(), getString(R.string.crash_reporting))) {
                if (toggleListener != null) {
                    // The row's selected state is inverted and applied, then the whole list is
                    // redrawn to show the new value.
                    toggleListener.applyPreference(v, viewConfig, !viewConfig.isSelected());
                    adapter.notifyDataSetChanged();
                }
            } else if (TextUtils.equals(viewConfig.getLabel(), getString(R.string.appearance))) {
                openAppearanceScreen();
            }
        }
    }
}
