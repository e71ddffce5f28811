/*
 * Lets the user choose the number of rings for one call-forward feature, whose id is read from the
 * "call_fwd_id" argument. The list shows a header and then the choices "none" and 2 to 9, with the
 * row matching the stored count marked as selected. Tapping a choice builds a copy of the current
 * settings with the new count, stores it in the manager's feature data and in currentData, and
 * then rebuilds the list so the selection moves.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

import app.contacts.CallSettingsManager;

public class RingsFragment extends BaseFragment implements
        ItemClickSupport.ItemClickListener {
    public static final String TAG = RingsFragment.class.getSimpleName();

    private Handler handler = new Handler();

    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private View rootView;

    private int callFwdId;
    private ListDividerDecoration itemDecoration;
    private CallForwardSettings currentData;

    /**
     * Returns the cached settings only when the feature is supported and ready; otherwise it
     * returns null.
     */
    private CallForwardSettings getCallFwdData(int id) {
        CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(id);

        if (featureData != null) {

            if (featureData.isSupported() && featureData.isReady()) {
                return (CallForwardSettings)featureData.getData();
            }
        }

        return null;
    }

    /**
     * The value is written only when the feature is supported and ready; in any other case it is
     * dropped without notice.
     */
    private void saveCallFwdData(int id, CallForwardSettings value) {
        CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(id);

        if (featureData != null) {
            if (featureData.isSupported() && featureData.isReady()) {
                featureData.setData(value);
            }
        }
    }

    @Override
    protected void setNavigation(boolean visible, int drawable, View.OnClickListener clickListener) {
        HomeScreenActivity parentActivity = ((HomeScreenActivity) getActivity());
        parentActivity.setHomeButton(visible, clickListener, drawable);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        fragment.inflateToolbarMenu(toolbar, R.menu.dialpad, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setNavigationIcon(toolbar, 2131230823, null);
    }

    @Override
    public void onItemClick(RecyclerView pView, int pPosition, View pV) {
        ViewConfig item = (ViewConfig) adapter.getItem(pPosition);
        if (item != null) {
            // The "none" label maps to 0. Any other label is parsed as the number it shows, with 0
            // passed as the default; for example, "5" gives 5.
            int rings = (item.getLabel() == getString(R.string.none) ? 0 : Utils.parseIntOrDefault(item.getLabel(), 0));

            CallForwardSettings data = getCallFwdData(callFwdId);
            if (data != null) {
                // The copy keeps the active flag, the forward number and the ring splash setting,
                // and changes only the ring count.
                CallForwardSettings newValue = new CallForwardSettings(data.isActive(), data.getForwardNumber(), data.isRingSplashEnabled(), rings);
                saveCallFwdData(callFwdId, newValue);
                // Keeping the new value here lets buildNumberOfRingsItems mark the new choice
                // without reading the manager again.
                currentData = newValue;
            }
            // The list is rebuilt even when no data was found, which leaves the selection
            // unchanged.
            setupRecyclerView();
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    public ArrayList<ViewConfig> buildNumberOfRingsItems() {
        ArrayList<ViewConfig> listItems = new ArrayList<>();

        // currentData is loaded only once. After that, the copy held here is used even if the
        // manager's data changes.
        if (currentData == null) {
            currentData = getCallFwdData(callFwdId);
        }

        ViewConfig headerItem = new ViewConfig();
        headerItem.setType(128);
        listItems.add(headerItem);

        // Choices: none, then 2 to 9 rings
        for (int i = 0; i < 10; ++ i) {
            if (i != 1) {
                ViewConfig numberOfRings = new ViewConfig();
                numberOfRings.setType(64);
                if (i == 0) {
                    numberOfRings.setLabel(getString(R.string.none));
                } else {
                    numberOfRings.setLabel(i + "");
                }
                numberOfRings.setEnabled(true);

                if (currentData != null) {
                    numberOfRings.setSelected(currentData.getNumberOfRings() == i);
                }
                listItems.add(numberOfRings);

             }
        }

        return listItems;
    }

    public void setupHeader(View pView) {
        initToolbar();
        setToolbarTexts(getString(R.string.number_of_rings),
                null, null, null, null);

        // callFwdId is set here, so setupHeader must run before setupRecyclerView; otherwise the
        // list is built for the field's default id of 0.
        callFwdId = getArguments().getInt("call_fwd_id");
    }

    public void setupRecyclerView() {
        if (itemDecoration == null) {
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }

        // The adapter is rebuilt from buildNumberOfRingsItems on every call, and the decoration is
        // created only once and reused.
        adapter = new PreferenceAdapter(getActivity(), buildNumberOfRingsItems());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        WrapContentLinearLayoutManager wlm = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(wlm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the decoration before adding it keeps repeated rebuilds after each click from
        // stacking dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on non-tablet layouts.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup pContainer,
            Bundle savedInstanceState) {
        // The view is inflated without a parent and kept in rootView so setupRecyclerView can find
        // the list.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    public void onDataReady() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        // setupHeader has to come before setupRecyclerView, because it reads the feature id that
        // the list depends on.
        setupHeader(pView);
        setupRecyclerView();
        onDataReady();
        onRequestDone();
    }

    public void onRequestDone() {
    }

}
