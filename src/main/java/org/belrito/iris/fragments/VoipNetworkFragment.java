/*
 * Settings screen where the user chooses whether VoIP may use all networks or Wi-Fi only.
 * buildNetworkOptions creates a type 128 row and two group 8 rows whose selection mirrors
 * DualPersonaHelper's VoIP-over-cellular flag. A tap on a group 8 row writes the choice to
 * DualPersonaHelper and CallSettings, then setupRecyclerView rebuilds the list so the selection
 * redraws. onViewCreated sets up the toolbar, runs two empty hooks for subclasses, then builds the
 * list.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.config.parser.DualPersonaHelper;
import app.config.parser.ServiceSettings2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.ItemClickSupport;

public class VoipNetworkFragment extends BaseFragment implements ItemClickSupport.ItemClickListener,
                                                                 View.OnClickListener {
    public static final String TAG = VoipNetworkFragment.class.getSimpleName();

    private View               rootView;
    private PreferenceAdapter  adapter;
    private RecyclerView       recyclerView;
    private ListDividerDecoration divider;
    private Handler handler = new Handler();

    /**
     * Rows come out in order: the type 128 row, then All Network, then Wi-Fi Only. The last two
     * use the flag and its negation, so exactly one is selected.
     */
    private ArrayList<ViewConfig> buildNetworkOptions() {
        ArrayList<ViewConfig> viewConfigs  = new ArrayList<ViewConfig>();
        ViewConfig options = null;

        options = new ViewConfig();
        options.setType(128);
        viewConfigs.add(options);

        boolean enabledState = true;

        ServiceSettings2 ucConfig = CallController.getInstance().getUCConfiguration();
        if (ucConfig != null) {
            // A UC config state of exactly "always-on" or "always-off" (case-sensitive) disables
            // both choices while keeping their selection. A null config leaves them enabled.
            if (ucConfig.getVoipOverCellularState().equals("always-on") ||
                    ucConfig.getVoipOverCellularState().equals("always-off")) {
                enabledState = false;
            }
        }
        // Add 'All Network' as a selectable option
        ViewConfig configAllNetwork = new ViewConfig();
        configAllNetwork.setType(64);
        configAllNetwork.setLabel(getString(R.string.all_network));
        configAllNetwork.setGroupId(8);
        configAllNetwork.setSelected(DualPersonaHelper.isVoipOverCellularEnabled());
        configAllNetwork.setEnabled(enabledState);
        viewConfigs.add(configAllNetwork);

        // Add 'Wi-Fi Only' as a selectable option
        ViewConfig configWifiOnly = new ViewConfig();
        configWifiOnly.setType(64);
        configWifiOnly.setLabel(getString(R.string.wifi_only));
        configWifiOnly.setGroupId(8);
        configWifiOnly.setSelected(!DualPersonaHelper.isVoipOverCellularEnabled());
        configWifiOnly.setEnabled(enabledState);
        viewConfigs.add(configWifiOnly);

        Logger2.debug(TAG, "VoIP over cellular network enabled " + DualPersonaHelper.isVoipOverCellularEnabled());

        return viewConfigs;
    }

    @Override
    protected void setNavigation(boolean isLeftMenuIcon, int iconId, View.OnClickListener onClickListener) {
        ((HomeScreenActivity)getActivity()).setHomeButton(isLeftMenuIcon, onClickListener, 2131230821);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener onItemClickListener) {
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, onItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setNavigationIcon(toolbar, 2131230821, null);
    }

    /**
     * Only group 8 rows react, and a null item is ignored. The choice is identified by comparing
     * the row label, ignoring case, with the all_network and wifi_only strings, so labels must
     * come from those same resources.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        ViewConfig item = (ViewConfig) adapter.getItem(position);
        boolean isSingleChoice = false;

        if (item != null) {
            if (item.getGroupId() == 8) {
                isSingleChoice = true;
            }
        }

        if (isSingleChoice) {

            if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string
                                                                               .all_network))) {
                DualPersonaHelper.setVoipOverCellularEnabled(true);
                CallSettings.getInstance().setVOIPOverCellularState(true);
            } else if (item.getLabel().equalsIgnoreCase(v.getResources().getString(R.string
                                                                                        .wifi_only))) {
                DualPersonaHelper.setVoipOverCellularEnabled(false);
                CallSettings.getInstance().setVOIPOverCellularState(false);
            }
            Logger2.debug(TAG, "VoIP network selected " + item.getLabel());
            // Rebuilds the adapter instead of updating rows, so both selected flags are recomputed
            // from the new state.
            setupRecyclerView();
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    public void setupToolbar(View view) {
        initToolbar();
        setToolbarTexts(getString(R.string.voip_network), null, null, null, null);
    }

    public void setupRecyclerView() {
        // The divider is created once. Removing it before adding means repeated rebuilds after
        // each tap do not stack duplicate dividers.
        if (divider == null) {
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        adapter = new PreferenceAdapter(getActivity(), buildNetworkOptions());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Linear Layout Manager
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        // Item animator and decoration
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the fragment's options menu only on non-tablet layouts.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up first, then the subclass hooks run, and the list is built last, so
        // the hooks run before any adapter exists.
        setupToolbar(view);
        onPreSetup();
        onPostSetup();
        setupRecyclerView();
    }

    /**
     * Hooks for subclasses
     */
    public void onPreSetup() {
    }

    public void onPostSetup() {
    }
}
