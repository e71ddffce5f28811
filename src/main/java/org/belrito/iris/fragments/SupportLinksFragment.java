/*
 * Shows the links from HttpManager's config details in a RecyclerView and opens a tapped link
 * according to its target. onViewCreated sets up the toolbar and loads the list, and each
 * configuration change reloads it. Navigation and link handling cast the activity to
 * HomeScreenActivity, so the fragment must be hosted there.
 */
package org.belrito.iris.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.ucaas.beta.R;

import app.directory.HttpManager;

import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LinkListAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.ItemClickSupport;

public class SupportLinksFragment extends BaseFragment implements ItemClickSupport.ItemClickListener {

    public static final String TAG = SupportLinksFragment.class.getSimpleName();
    private View rootView;
    private ListDividerDecoration dividerDecoration;
    private LinkListAdapter linkAdapter;

    @Override
    protected void setNavigation(boolean isHomeButtonEnabled, int iconResource, View.OnClickListener clickListener) {
    		((HomeScreenActivity) getActivity()).setHomeButton(isHomeButtonEnabled, clickListener, iconResource);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, R.drawable.expanded_menu_close, null);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {

        LinkBean.Link linkItem = (LinkBean.Link) linkAdapter.getItem(position);
        // Links without a URL are ignored.
        if (linkItem != null && linkItem.getUrl() != null) {
            // Targets "main" or "csw", in any case, open through launchWebLink. Any other target,
            // including none, goes to fetchContactDetails with both flags true.
            if (linkItem.getTarget() != null && (linkItem.getTarget().equalsIgnoreCase("main") || linkItem.getTarget().equalsIgnoreCase("csw"))) {
              ((HomeScreenActivity) getActivity()).launchWebLink(linkItem);
            } else {
                ((HomeScreenActivity) getActivity()).fetchContactDetails(linkItem, true, true);
            }
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public void setupActionBar(View actionBar) {
        initToolbar();
        setToolbarTexts(getString(R.string.support_links), null, null, null, null);
    }

    /**
     * Returns early when there is no LinkBean or no links, leaving any list already shown in
     * place. Otherwise it builds a new adapter on each call.
     */
    public void loadLinks(){
        LinkBean linkBean = HttpManager.getInstance().getConfigDetails().getLinkBean();

        if (linkBean == null)
            return;

        List<LinkBean.Link> links = linkBean.getLinks();
        if (links != null && links.size() > 0) {

            if (dividerDecoration == null) {
                dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
            }

            linkAdapter = new LinkListAdapter(links);
            // Stable ids let the RecyclerView keep item identity when the adapter is rebuilt.
            linkAdapter.setHasStableIds(true);

            RecyclerView linksListView = rootView.findViewById(R.id.weblink_list);

            RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
            linksListView.setLayoutManager(layoutManager);
            // Removing the divider before adding it keeps reloads on configuration changes from
            // stacking duplicate dividers.
            linksListView.removeItemDecoration(dividerDecoration);
            linksListView.addItemDecoration(dividerDecoration);
            linksListView.setAdapter(linkAdapter);

            ItemClickSupport.get(linksListView).setItemClickListener(this);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadLinks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on non-tablet layouts.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the weblink_list RecyclerView that loadLinks looks up.
        rootView = inflater.inflate(R.layout.common_expandable_listview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionBar(view);
        loadLinks();
        onSetupExtras();
        onBindExtras();
    }

    public void onSetupExtras() {

    }

    public void onBindExtras() {

    }
}
