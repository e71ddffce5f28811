/*
 * Shows a searchable directory list on the home screen and keeps it up to date as contacts,
 * presence and index state change. The view is inflated with a directory theme. initViews then
 * builds a DirectorySearchRecyclerView adapter and hands it this fragment as listener. search
 * stores the query and passes it to the adapter. updateEmptyViews and onQueryChanged show or hide
 * the search icon and the two empty-state texts by comparing the query length with
 * Utils.getMinLength. A local presence broadcast, the listed index statuses and a rotation to
 * landscape all make the adapter call notifyDataChanged. A tap either toggles a favorite
 * asynchronously or opens the contact through HomeScreenActivity. On Arc devices the last query is
 * saved in the state bundle and replayed into the SearchView once that view exists.
 */
package org.belrito.iris.fragments;

import app.xsi.contact.Contact2;

import app.analytics.AnalyticsTracker;
import app.contacts.ContactsManager;
import app.directory.IndexListener;
import app.ui2.ContactsListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * It implements four listener roles, so the adapter, ContactsManager and the index callbacks all
 * call back into this one instance. The casts to HomeScreenActivity mean the host must be that
 * activity.
 */
public class DirectoryFragment extends BaseFragment implements IndexListener, View.OnClickListener, ItemClickSupport.ItemClickListener, ContactsListener {
    public static final String TAG = DirectoryFragment.class.getSimpleName();

    /**
     * The bundle key under which onSaveInstanceState stores searchQuery and onViewStateRestored
     * reads it back.
     */
    private static final String KEY_ST = "SearchTxt";

    /**
     * The last text given to search. It is null before the first search, and updateEmptyViews
     * treats null the same as an empty query.
     */
    private String searchQuery;

    public DirectoryFragment() {
        // Required empty public constructor
    }

    private TextView emptyTextView;
    private TextView emptyTextTopView;
    /**
     * Created in initViews, so it is null until onViewCreated. The receiver, updateEmptyViews,
     * onQueryChanged and onConfigurationChanged check for null and do nothing before then.
     */
    private DirectorySearchRecyclerView directoryAdapter;

    /**
     * A query restored from saved state, held until a SearchView exists. applyPendingSearchQuery
     * clears it after applying it once.
     */
    private String pendingSearchQuery;
    /**
     * Set true by onContactsLoaded and false by onContactsEmpty. updateEmptyViews shows the search
     * icon only while this is true.
     */
    private boolean searchIconVisible = true;
    private SearchView searchView;
    private ImageView searchIcon;

    private RecyclerView directoryList;
    private View contentView;

    /**
     * Registered in onCreate for the "directory_presence_updated" local action and unregistered in
     * onDestroy, so it outlives any single view. The null check covers broadcasts that arrive
     * before initViews has built the adapter.
     */
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (directoryAdapter != null) {
                directoryAdapter.notifyDataChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cloning the inflater with a ContextThemeWrapper applies DirectoryTheme to this layout
        // only, without changing the host activity's theme.
        LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(inflater.getContext(), R.style.DirectoryTheme));
        // Inflated with no parent and attach=false, because the fragment manager attaches the
        // returned view itself.
        contentView = themedInflater.inflate(R.layout.fragment_directory, null, false);

        // write analytics record
        AnalyticsTracker.getInstance().trackScreen("Directory");

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets this keeps the fragment out of the activity options menu. There,
        // inflateToolbarMenu sets up the search menu through the activity instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // requireNonNull throws if the fragment is not attached. Registering here, paired with the
        // unregister in onDestroy, keeps the receiver alive while the view is recreated.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).registerReceiver(presenceReceiver, new IntentFilter("directory_presence_updated"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews creates the adapter and the views that every later callback assumes, so it has
        // to run before the hooks that follow.
        initViews(view);
        onSearchReady();
        onDirectoryReady();
        onAdapterReady();
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int resId, View.OnClickListener listener) {
        // The resId argument is not used; the directory drawable is always passed to the activity.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.setHomeButton(handlingMenu, listener, R.drawable.side_menu_directory_normal);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener li) {
        // Inflates main_menu into the dialog's toolbar. On tablets the activity then wires up the
        // search item. Calling onPrepareOptionsMenu by hand captures the SearchView and applies
        // any pending query, the same as the phone path.
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, li);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isTablet){
            HomeScreenActivity activity = (HomeScreenActivity) getActivity();
            activity.setupSearchMenu(toolbar.getMenu());
        }
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, R.drawable.side_menu_directory_normal, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem mi) {
        // Toolbar item clicks reuse the options-menu handler, so action_local_contacts behaves the
        // same through both paths.
        return onOptionsItemSelected(mi);
    }

    public void initViews(View v) {

        emptyTextView = (TextView) v.findViewById(R.id.emptyText);
        emptyTextTopView = (TextView) v.findViewById(R.id.emptyTextTop);
        emptyTextView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        emptyTextTopView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        searchIcon = (ImageView) v.findViewById(R.id.search_big);
        Utils.tintImageView(searchIcon, R.color.SymbolicGray);
        directoryList = (RecyclerView) v.findViewById(R.id.directory_list);
        // The adapter is bound to directoryList and given this fragment as search listener,
        // item-click listener and attached fragment.
        directoryAdapter = new DirectorySearchRecyclerView(getAppContext(),
                directoryList, 2);
        directoryAdapter.setSearchListener(this);
        directoryAdapter.setItemClickListener(this);
        // Row taps on the list arrive through ItemClickSupport as onItemClick with the row
        // position.
        ItemClickSupport.get(directoryList).setItemClickListener(this);
        directoryAdapter.attachFragment(this);
        initToolbar();
        // Sets the directory string as the toolbar title and passes null for the other four text
        // slots.
        setToolbarTexts(getString(R.string.directory), null, null, null, null);
    }

    /**
     * The search icon shows only when the query is empty or shorter than the minimum and contacts
     * exist. In that case `visible` chooses between the top text and the main empty text. For
     * example, with a minimum of 3 and query "ab", visible=true shows emptyTextTop and hides
     * emptyText. Any longer query, or having no contacts, hides all three views.
     */
    public void updateEmptyViews(boolean visible) {

        if (directoryAdapter == null) {
            return;
        }
        if ((TextUtils.isEmpty(searchQuery) || searchQuery.length() < Utils.getMinLength()) && searchIconVisible) {
            searchIcon.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(visible ? View.GONE : View.VISIBLE);
            emptyTextTopView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            searchIcon.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);
            emptyTextTopView.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the field, and the field is not updated here; only search stores the
     * query. A short query with a non-empty adapter shows the top text. An empty adapter or a
     * query of at least the minimum length hides it.
     */
    public void onQueryChanged(String searchQuery) {
        if (directoryAdapter == null) {
            return;
        }
        boolean visible = TextUtils.isEmpty(searchQuery) || searchQuery.length() < Utils.getMinLength();
        if (!visible || directoryAdapter.isEmpty()) {
            emptyTextTopView.setVisibility(View.GONE);
        } else {
            emptyTextTopView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The saved query is restored only on Arc devices; on other devices it is ignored.
        if (savedInstanceState != null && Utils.isArcDevice()) {
            pendingSearchQuery = savedInstanceState.getString(KEY_ST);
            // searchView may still be null at this point. The query then stays pending until
            // onPrepareOptionsMenu captures the view.
            applyPendingSearchQuery();
        }
    }

    public void onSearchReady() {

    }

    public void onDirectoryReady() {

    }

    public void onAdapterReady() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to landscape refreshes the adapter. The check reads the current resources
        // configuration, not newConfig.
        if (directoryAdapter != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            directoryAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.contact_favorite) {
            // The favorite button carries its row position as a tag under
            // contact_selected_position, and the cast unboxes it.
            int selectedPosition = (int) view.getTag(R.id.contact_selected_position);
            Contact2 ci = directoryAdapter.getResultAt(selectedPosition);
            boolean isFavorite = false;
            if (ci != null) {
                // Contacts without an IMP id are looked up by plain id, the rest by IMP id. The
                // result decides whether the tap adds or removes the favorite.
                if (TextUtils.isEmpty(ci.getImpId())) {
                    isFavorite = ContactsManager.getInstance().isFavoriteById(ci.getId());
                } else {
                    isFavorite = ContactsManager.getInstance().isFavoriteContact(ci.getImpId());
                }
            }

            // A progress dialog is shown before the asynchronous update, which receives this
            // fragment as its listener.
            Utils.showProgress(getActivity(),"");
            if (isFavorite) {
                AnalyticsTracker.getInstance().trackRemoveContactFavorite();
            } else {
                AnalyticsTracker.getInstance().trackAddContactFavorite();
            }
            // Asks for the opposite of the current favorite state.
            ContactsManager.getInstance().updateFavoriteAsync(ci, !isFavorite, this);
        }
    }

    @Override
    public void onContactsUpdated(ArrayList<Contact2> bwContacts) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setContentDescription(menuItem, getString(R.string.search_contacts));
        if (menuItem != null) {
            // Expanding the action keeps the SearchView open. Capturing it here lets
            // applyPendingSearchQuery put a restored query into it.
            menuItem.expandActionView();
            searchView = (SearchView) menuItem.getActionView();
            applyPendingSearchQuery();
        }
        MenuItem menuNativeContacts = menu.findItem(R.id.action_local_contacts);
        MenuItemCompat.setContentDescription(menuNativeContacts, getString(R.string.native_contacts_hint));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_local_contacts:
                // Opens the system contacts list through a VIEW intent on
                // ContactsContract.Contacts.CONTENT_URI.
                Utils.startActivityOrToast(
                        new Intent(Intent.ACTION_VIEW, android.provider.ContactsContract.Contacts.CONTENT_URI), getActivity());
                return true;
            default:
                // Items it does not handle return false, so other handlers can consume them.
                return false;
        }
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Only the search and local-contacts items are reported as visible for this fragment.
        return new int[]{R.id.action_search, R.id.action_local_contacts};
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The query is saved on every device but read back only on Arc devices.
        bundle.putString(KEY_ST, searchQuery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (directoryAdapter != null) {
            // The adapter is released together with the view it was bound to.
            directoryAdapter.release();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super, while getContext still returns the attached context.
        // Afterwards the host activity refreshes its accessibility state.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(presenceReceiver);
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).updateAccessibility();
    }

    public void search(String text) {
        // Stores the query for updateEmptyViews and onSaveInstanceState. directoryAdapter is not
        // null-checked here, so initViews must already have run.
        searchQuery = text;
        directoryAdapter.search(text, 7);
    }

    @Override
    public void onConnectionChanged(boolean online) {

    }

    @Override
    public void onContactsLoaded() {
        searchIcon.setVisibility(View.VISIBLE);
        // The flag is kept in step with the icon, so later updateEmptyViews calls keep showing the
        // icon.
        searchIconVisible = true;
    }

    @Override
    public void onContactsEmpty() {
        searchIcon.setVisibility(View.GONE);
        // Clearing the flag stops updateEmptyViews from showing the icon again until contacts
        // load.
        searchIconVisible = false;
    }

    @Override
    public void onContactReceived(final Contact2 contact2) {

    }

    @Override
    public void onIndexChanged(int status) {
        // Only these index states refresh the list
        if(status == 200 || status == 300 || status == 400) {
            // The progress dialog dismissal and the list refresh are posted through the host
            // activity rather than run on the caller's thread.
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    Utils.dismissDialog();
                    directoryAdapter.notifyDataChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {

        // A company contact that is a ContactNumbers gets its name copied into the first name and
        // goes to postSetup instead of the contact screen. Other company contacts open directly.
        // Non-company contacts are first stored through updateStoredContact.
        Contact2 ci = directoryAdapter.getResultAt(position);
        if (ci != null) {
            if (ci.isCompanyContact()) {
                if (ci instanceof ContactNumbers) {
                    ci.setFirstName(ci.getName());
                    Bundle b = new Bundle();
                    b.putSerializable("contactInfo", ci);
                    ((HomeScreenActivity) getActivity()).postSetup(b);
                    return;
                }
            } else {
                updateStoredContact(ci);
            }
            Bundle b = new Bundle();
            b.putSerializable("contactInfo", ci);
            ((HomeScreenActivity) getActivity()).openContactFromBundle(b);
        }
    }

    private void applyPendingSearchQuery() {
        // Needs a SearchView, an Arc device and a non-empty query. submit=true runs the search as
        // if the user had entered it. Clearing the field stops the next onPrepareOptionsMenu from
        // replaying it.
        if (searchView != null && Utils.isArcDevice() && !TextUtils.isEmpty(pendingSearchQuery)) {
            searchView.setQuery(pendingSearchQuery, true);
            pendingSearchQuery = null;
        }
    }

    private void updateStoredContact(Contact2 ci) {
        // Converts the contact to its database entity and keys it by IMP id, falling back to user
        // id. A contact with neither id is not marked used and not cached.
        org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().toContactEntity(ci);
        String id;
        if (!TextUtils.isEmpty(contact.getImpId())) {
            id = contact.getImpId();
        } else {
            id = contact.getUserId();
        }

        if (!TextUtils.isEmpty(id)) {
            ContactsManager.getInstance().markContactUsed(contact);
            ContactsManager.getInstance().cacheContact(contact, id);
        }
    }
}
