/*
 * Shows a header row and four call-forward rows, each labeled and marked on or off from the call
 * settings manager's cached feature data. After the view is created, it sets up the toolbar,
 * builds the list from the cached data, then asks the manager to refresh each supported feature,
 * showing a progress dialog if any refresh was requested. A content observer, registered in
 * onStart and unregistered in onStop, rebuilds the list when the manager reports a change and
 * closes the progress dialog on every notification. Tapping a row matches its label text against
 * the string resources and opens the settings screen for that forwarding condition.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.database.ContentObserver;
import android.net.Uri;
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

import app.analytics.AnalyticsTracker;
import app.contacts.CallSettingsManager;

public class CallForwardFragment extends BaseFragment implements
        ItemClickSupport.ItemClickListener {
    public static final String TAG = CallForwardFragment.class.getSimpleName();

    private Handler handler = new Handler();

    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private View rootView;
    private CallFwdObserver observer;
    private ListDividerDecoration itemDecoration;

    /**
     * Returns true only when data exists for this id, the feature is supported and ready, and the
     * settings object is non-null and active. Every other case, including data still loading,
     * yields false, so the row shows "off".
     */
    private boolean isForwardEnabled(int id) {
        CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(id);

        if (featureData != null) {

            if (featureData.isSupported() && featureData.isReady()) {
                CallForwardSettings settings = (CallForwardSettings)featureData.getData();
                if (settings != null) {
                    return settings.isActive();
                }
            }
        }
        return false;
    }

    /**
     * Passes the home button state to the hosting activity; the cast requires the host to be a
     * HomeScreenActivity.
     */
    @Override
    protected void setNavigation(boolean visible, int drawable, View.OnClickListener clickListener) {
        HomeScreenActivity parentActivity = ((HomeScreenActivity) getActivity());
        parentActivity.setHomeButton(visible, clickListener, drawable);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Inflates the dialpad menu into the dialog's toolbar, then runs onPrepareOptionsMenu on
        // it so its items are adjusted the same way as the regular options menu.
        fragment.inflateToolbarMenu(toolbar, R.menu.dialpad, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setNavigationIcon(toolbar, 2131230823, null);
    }

    @Override
    public void onItemClick(RecyclerView pView, int pPosition, View pV) {
        // Rows are matched by their displayed label rather than by position, so the row order in
        // buildItems does not affect which screen opens. The header row matches none of the labels
        // and does nothing.
        ViewConfig item = (ViewConfig) adapter.getItem(pPosition);
        if (item != null) {
            // Setting ids: 201 always, 202 no answer, 203 busy, 204 not reachable
            if (getString(R.string.call_fwd_always).equals(item.getLabel())) {
                ((HomeScreenActivity) getActivity()).launchCallForwardSettings(201, getFragmentManager());
            } else if (getString(R.string.call_fwd_no_answer).equals(item.getLabel())) {
                ((HomeScreenActivity) getActivity()).launchCallForwardSettings(202, getFragmentManager());
            } else if (getString(R.string.call_fwd_not_reachable).equals(item.getLabel())) {
                ((HomeScreenActivity) getActivity()).launchCallForwardSettings(204, getFragmentManager());
            } else if (getString(R.string.call_fwd_busy).equals(item.getLabel())) {
                ((HomeScreenActivity) getActivity()).launchCallForwardSettings(203, getFragmentManager());
            }
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    /**
     * Produces one header (type 128) and then four rows of type 2, in the order always, busy, no
     * answer, not reachable. Each status is derived from isForwardEnabled; for example, id 203
     * with active settings gives the "on" string.
     */
    public ArrayList<ViewConfig> buildItems() {
        ArrayList<ViewConfig> listItems = new ArrayList<>();

        ViewConfig headerItem = new ViewConfig();
        headerItem.setType(128);
        listItems.add(headerItem);

        // 201 always, 203 busy, 202 no answer, 204 not reachable
        int[] ids = {201, 203, 202, 204};
        // ids and labels are parallel arrays: the entry at index i in one must describe the same
        // feature as index i in the other.
        int[] labels = {R.string.call_fwd_always, R.string.call_fwd_busy, R.string.call_fwd_no_answer, R.string.call_fwd_not_reachable};
        for (int i = 0; i < ids.length; i++) {
            ViewConfig callFwdItem = new ViewConfig();
            callFwdItem.setType(2);
            callFwdItem.setLabel(getString(labels[i]));
            boolean active = isForwardEnabled(ids[i]);
            String status_text = getString(R.string.off);
            if (active) {
                status_text = getString(R.string.on);
            }
            callFwdItem.setStatus(status_text);
            listItems.add(callFwdItem);
        }

        return listItems;
    }

    public void setupHeader(View pView) {
        initToolbar();
        setToolbarTexts(getString(R.string.call_forward),
                null, null, null, null);
    }

    /**
     * The observer calls this again after each refresh. The adapter is rebuilt from the current
     * cached data every time, while the divider decoration is created only once and reused.
     */
    public void setupRecyclerView() {
        if (itemDecoration == null) {
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        adapter = new PreferenceAdapter(getActivity(), buildItems());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        WrapContentLinearLayoutManager wlm = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(wlm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing the decoration before adding it keeps repeated calls from stacking duplicate
        // dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }

    /**
     * Asks the manager to refresh every supported feature. Results arrive through the observer,
     * which rebuilds the list and closes the dialog. If no feature is supported, no request is
     * made and no dialog is shown.
     */
    public void requestCallForwardInfo() {
        Logger2.debug(TAG, "Requesting for updated call forward info");
        boolean showProgress = false;

        for (int id : new int[]{201, 203, 202, 204}) {
            CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(id);

            if (featureData != null && featureData.isSupported()) {
                showProgress = true;
                CallSettingsManager.getInstance().executeFeatureUpdate(featureData);
            }
        }

        if (showProgress) {
            Utils.showProgress(getActivity(), "");
        }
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
        // The view is inflated without a parent. It is kept in rootView so setupRecyclerView can
        // find the list inside it.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);

        AnalyticsTracker.getInstance().trackScreen("Call Forwarding");
        return rootView;
    }

    public void onDataReady() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the home button on the host; this also assumes the fragment is still attached to a
        // HomeScreenActivity.
        HomeScreenActivity parentActivity = ((HomeScreenActivity) getActivity());
        parentActivity.setHomeButton(false, null, -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new observer is created on each start and is paired with the unregister call in
        // onStop.
        observer = new CallFwdObserver(handler);
        CallSettingsManager.getInstance().registerObserver(observer);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
        }
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        // Order matters here: the list is first built from the cached data, and the refresh
        // request comes last.
        super.onViewCreated(pView, pSavedInstanceState);
        setupHeader(pView);
        setupRecyclerView();
        onDataReady();
        requestCallForwardInfo();
    }

    class CallFwdObserver extends ContentObserver {
        public CallFwdObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // A dismissprogress notification only closes the dialog. Any other URI rebuilds
                // the list, but only while the fragment is still attached, and then closes the
                // dialog.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissDialog();
                } else {
                    if (getActivity() != null) {
                        setupRecyclerView();
                    }
                    Utils.dismissDialog();
                }
            } catch (Exception e) {
                // Any exception raised during the rebuild is logged here instead of escaping the
                // observer callback.
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }
        }
    }
}
