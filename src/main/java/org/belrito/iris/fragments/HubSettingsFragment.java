/*
 * Shows a one-row settings list whose switch controls the user boolean "HUB_ENABLED" (default
 * true). Depending on it, either an explanatory disabled message or an embedded HubFragment in
 * content_frame is shown. Switch changes go through HubToggleListener.setHubEnabled, and row taps
 * go through onHubToggled. Both write the preference, request a hub heartbeat when turning it on,
 * and re-run updateHubVisibility. onCreateView must set rootView before onViewCreated calls
 * setupHubView and setupRecycler, since both read it.
 */
package org.belrito.iris.fragments;

import app.contacts.HubManager;
import app.log.Logger2;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

public class HubSettingsFragment extends BaseFragment implements ItemClickSupport.ItemClickListener {
    /**
     * Uses HubFragment's simple name, so log lines from this class carry that tag.
     */
    public static final String TAG = HubFragment.class.getSimpleName();

    private View rootView;
    private PreferenceAdapter hubAdapter;
    private RecyclerView hubRecyclerView;
    private HubToggleListener toggleListener;
    private TextView hubDisabledView;
    private ListDividerDecoration itemDivider;

    /**
     * Builds a single switch item whose label is the enable_hub format filled with the hub name.
     * That same string is recomputed elsewhere to recognise the row. Its state comes from the
     * stored preference.
     */
    private ArrayList<ViewConfig> createHubPreferences() {

        ArrayList<ViewConfig> preference = new ArrayList<>();

        ViewConfig item = new ViewConfig();
        boolean isHubEnabled = PreferenceUtil.getUserBoolean("HUB_ENABLED", true);
        item.setType(8);
        item.setLabel(String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub)));
        item.setSelected(isHubEnabled);
        preference.add(item);

        return preference;
    }

    /**
     * Requires the host activity to be HomeScreenActivity; the id argument is not used.
     */
    @Override
    protected void setNavigation(boolean type, int id, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(type, listener, R.drawable.ic_menu_white);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
        dialog.inflateToolbarMenu(toolbar, R.menu.dialpad, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialog.setNavigationIcon(toolbar, R.drawable.ic_menu_white, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {

        ViewConfig item = (ViewConfig) hubAdapter.getItem(position);

        String hubLabel = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));

        if (item != null && item.getLabel().equals(hubLabel)) {
            if (null != toggleListener) {
                toggleListener.onHubToggled(item, !item.isSelected());
                hubAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Sets the title and the HTML disabled message, then applies the current preference. This may
     * immediately embed HubFragment.
     */
    public void setupHubView(View rootView) {

        initToolbar();
        setToolbarTexts(getString(R.string.UC_One_Hub), null, null, null, null);
        String text = String.format(getString(R.string.hub_disabled_info), getString(R.string.UC_One_Hub), getString(R.string.app_name));
        hubDisabledView = rootView.findViewById(R.id.hubDisabled);
        hubDisabledView.setText(Html.fromHtml(text));
        updateHubVisibility();
    }

    /**
     * The divider is created once and removed before being added, so repeated calls from
     * onHubToggled do not stack dividers. Each call builds a new adapter and listener from the
     * stored preference.
     */
    public void setupRecycler() {

        if (itemDivider == null) {
            itemDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        toggleListener = new HubToggleListener();
        hubAdapter = new PreferenceAdapter(getActivity(), createHubPreferences());
        hubAdapter.setHasStableIds(true);
        hubAdapter.setSwitchListener(toggleListener);

        hubRecyclerView = rootView.findViewById(R.id.hubSettingsRecyclerView);
        final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        hubRecyclerView.setLayoutManager(layoutManager);
        hubRecyclerView.setItemAnimator(new DefaultItemAnimator());
        hubRecyclerView.removeItemDecoration(itemDivider);
        hubRecyclerView.addItemDecoration(itemDivider);
        hubRecyclerView.setAdapter(hubAdapter);

        ItemClickSupport.get(hubRecyclerView).setItemClickListener(this);
    }

    public class HubToggleListener implements CompoundButton.OnCheckedChangeListener {

        public void onEnableClick(View view) {
            setHubEnabled(view, true);
        }

        public void onDisableClick(View view) {
            setHubEnabled(view, false);
        }

        /**
         * Writes the new value, reads it back into the item, and rebuilds the list so the new
         * adapter reflects storage. It then updates visibility and requests a heartbeat when
         * enabling.
         */
        public void onHubToggled(ViewConfig item, boolean isChecked) {
            String hubLabel = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));
            if (item.getLabel().equals(hubLabel)) {
                PreferenceUtil.putUserBoolean("HUB_ENABLED", isChecked);
                item.setSelected(PreferenceUtil.getUserBoolean("HUB_ENABLED", true));
                setupRecycler();
                updateHubVisibility();
                if (isChecked) {
                    HubManager.getInstance().requestHeartbeat();
                }
            }
        }

        private void setHubEnabled(View view, boolean isEnabled) {
            // The row position is read from the switch's tag stored under the
            // preference_slideswitch id.
            final int position = (int) view.getTag(R.id.preference_slideswitch);
            ViewConfig selectedItem = (ViewConfig) hubAdapter.getItem(position);

            if (selectedItem != null) {
                PreferenceUtil.putUserBoolean("HUB_ENABLED", isEnabled);
                selectedItem.setSelected(isEnabled);
                String hubLabel = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));
                if (isEnabled && selectedItem.getLabel() != null && selectedItem.getLabel().equals(hubLabel)) {
                    HubManager.getInstance().requestHeartbeat();
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if (isChecked) {
                onEnableClick(compoundButton);
            } else {
                onDisableClick(compoundButton);
            }

            updateHubVisibility();
        }
    }

    /**
     * Embeds HubFragment only when a hub config with a non-empty settings URL exists; otherwise
     * nothing changes. The replace is added to the back stack and committed allowing state loss,
     * so it can run after state has been saved.
     */
    public void showHubSettings() {

        if (HubManager.getInstance().getHubConfigDetail() == null) {
            return;
        }

        if (TextUtils.isEmpty(HubManager.getInstance().getHubConfigDetail().getSettingsUrl())) {
            return;
        }

        View content = rootView.findViewById(R.id.content_frame);
        content.setVisibility(View.VISIBLE);

        Logger2.verbose(TAG, "Launching UC One HubSettings Fragment");
        final Fragment fragment = new HubFragment();
        final Bundle args = new Bundle();
        args.putInt("mode", 15);
        fragment.setArguments(args);

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, DialingServiceFragment.TAG);
        transaction.addToBackStack(DialingServiceFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on non-tablet layouts.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hub_settings, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupHubView(view);
        setupRecycler();
        onSetupListeners();
        onSetupData();
    }

    public void onSetupListeners() {

    }

    public void onSetupData() {

    }

    /**
     * Reads the preference afresh on each call. When enabled, the message is hidden and
     * showHubSettings decides whether the content frame appears; when disabled, the frame is
     * hidden and the message shown.
     */
    public void updateHubVisibility() {

        if (PreferenceUtil.getUserBoolean("HUB_ENABLED", true)) {
            hubDisabledView.setVisibility(View.GONE);
            showHubSettings();
        } else {
            View content = rootView.findViewById(R.id.content_frame);
            content.setVisibility(View.GONE);
            hubDisabledView.setVisibility(View.VISIBLE);
        }
    }

}
