/*
 * Shows the three appearance choices as a selectable list and switches the app's appearance when a
 * different one is tapped. buildModeItems reads the stored "key_appearance_mode" and marks the
 * matching row. onItemClick writes the new mode, applies it and calls setupRecyclerView again,
 * which builds a fresh adapter from the preference so the mark moves. createContentView must set
 * rootView before onViewCreated runs setupRecyclerView, because that method looks the list up in
 * rootView.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.log.Logger2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Appearance screen (Settings / Settings &amp; About "appearance"): the user picks the system theme,
 * the light theme or the dark theme. The choice is kept in "key_appearance_mode" (0 system, 1 light,
 * 2 dark) and applied with Utils.applyAppearanceMode.
 */
public class AppearanceFragment extends BaseDialogFragment implements ItemClickSupport.ItemClickListener {

    public static final String TAG = AppearanceFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private ListDividerDecoration dividerDecoration;

    private ArrayList<ViewConfig> buildModeItems() {
        ArrayList<ViewConfig> items = new ArrayList<>();
        ViewConfig item = new ViewConfig();
        // A leading row of its own type with no label, tag or selection set, placed ahead of the
        // three choices, so in this list the dark row sits at position 3 while its tag is 2.
        item.setType(128);
        items.add(item);

        // An unset preference defaults to 0, the first choice. Each choice's tag is its index, so
        // a stored 2 selects the third choice (dark), and writing a tag back stores the same
        // number.
        int mode = PreferenceUtil.getIntPref("key_appearance_mode", 0);
        int[] labels = new int[]{R.string.appearance_system, R.string.appearance_light, R.string.appearance_dark};
        for (int i = 0; i < labels.length; i++) {
            item = new ViewConfig();
            item.setType(64);
            item.setGroupId(8);
            item.setTag(i);
            item.setLabel(getString(labels[i]));
            item.setSelected(mode == i);
            items.add(item);
        }
        return items;
    }

    public void setupRecyclerView() {
        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), buildModeItems());
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps a single divider when setupRecyclerView runs again after a
        // selection; this relies on dividerDecoration being created once and kept.
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        ViewConfig item = (ViewConfig) adapter.getItem(position);
        // Ignores rows outside group 8 and taps on the choice already selected, so re-tapping the
        // current mode stores, applies and tracks nothing.
        if (item == null || item.getGroupId() != 8 || item.isSelected()) {
            return;
        }
        Logger2.debug(TAG, "Appearance selected " + item.getLabel());
        PreferenceUtil.putIntPref("key_appearance_mode", item.getTag());
        Utils.applyAppearanceMode(v.getContext(), item.getLabel());
        AnalyticsTracker.getInstance().trackSettingsAction("Appearance", item.getLabel());
        // Rebuilds the list from the preference just written, so the selected mark moves to the
        // tapped row.
        setupRecyclerView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsTracker.getInstance().trackScreen("Appearance");
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNavigationIconResource(R.drawable.more_menu_back);
        setTitleResource(R.string.appearance);
        setActionVisibility(View.GONE);
        setupRecyclerView();
    }
}
