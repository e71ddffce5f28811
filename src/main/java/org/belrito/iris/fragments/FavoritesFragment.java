/*
 * Shows the user's favorite contacts in a swipe-to-refresh list with presence, and reloads it on a
 * swipe, on a contact-store change and when the add-to-favorites dialog closes.
 * ContactsManager.loadFavorites(this) hands the list to accept(), which refills the shared
 * contacts list, asks PresenceManager2 for presence, sorts and redraws. Presence answers arrive in
 * onResponse or onFailure, which replace presenceList. Both lists are the same instances given to
 * FavoritesAdapter, so they are only changed in place. initViews must run before any load, because
 * accept and the callbacks use the adapter and the lists.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.ui2.ListConsumer;
import app.ui2.Refreshable;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.log.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.FavoritesAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class FavoritesFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        ItemClickSupport.ItemClickListener,
        ListConsumer<Contact2>,
        Callback<PresenceInfoResponse>,
        Refreshable,
        View.OnClickListener, MenuItem.OnMenuItemClickListener {

    public static final String TAG = FavoritesFragment.class.getSimpleName();
    private FavoritesAdapter contactAdapter;
    private RecyclerView favoritesList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created once in initViews and only cleared and refilled after that, so the adapter keeps
     * reading the same list.
     */
    private ArrayList<Contact2> contacts;
    /**
     * Written by accept, onResponse and onFailure; each of them clears it first, so a new result
     * replaces the old one instead of adding to it.
     */
    private ArrayList<PresenceBean> presenceList;
    private TextView emptyText;
    private View fragmentView;
    private View emptyView;
    private FavoritesObserver favoritesObserver;
    /**
     * Set from the tapped row's view tag in onClick and read later in onMenuItemClick, when the
     * user picks a call type.
     */
    private Contact2 selectedContact;
    private Toolbar toolbar;

    private void setupToolbar() {
        toolbar = initToolbar();
        setToolbarTexts(getString(R.string.favorites), null, null, null, null);
    }

    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            // On tablets onCreate turns off the options menu, so the toolbar menu is prepared
            // directly; phones ask the activity to rebuild its menu.
            if (getResources().getBoolean(R.bool.isTablet)) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }

    }

    private void openChat(String impId) {
        // The conversation is recorded before it is opened, so the chat screen gets a bean that
        // MessageHistoryManager already holds.
        final MessageBean bean = Utils.createMessageBean(impId, null);
        MessageHistoryManager.getInstance().updateConversation(bean);
        ((HomeScreenActivity) getActivity()).openConversation(bean);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // The body is null when the response carries none, and presence then stays empty, so rows
        // draw without presence.
        PresenceInfoResponse response1 = response.body();
        presenceList.clear();
        if (response1 != null && response1.getUsers() != null && response1.getUsers().size() > 0) {
            presenceList.addAll(response1.getUsers());
        }
        // The adapter and the refresh indicator are updated through postToActivity, which also
        // stops the spinner started by a swipe.
        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                contactAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Without the add permission the toolbar shows no actions at all.
        if (Utils.canAddFavorites()) {
            return new int[]{R.id.action_add};
        }
        return new int[]{};
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(
                handlingMenu, listener, icon);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        // The menu is prepared right after inflation, so the add action's enabled state matches
        // the network state from the start.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setNavigationIcon(toolbar, R.drawable.icon_android_btn_back, null);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int i, View v) {
        Contact2 c = (Contact2) contactAdapter.getItem(i);
        // A null item at that position is ignored.
        if (c != null) {
            Bundle bundle = new Bundle();
            // Contacts with an IMP id are opened by that id. Others are passed whole as a
            // serializable contact.
            if (!TextUtils.isEmpty(c.getImpId())) {
                bundle.putString("contactId", c.getImpId());
            } else {
                bundle.putSerializable("contactData", c);
            }
            ((HomeScreenActivity) getIrisActivity()).openContactFromBundle(bundle);
        }
    }

    @Override
    public void onConnectionChanged(boolean online) {
        // Re-evaluates the add action, which onPrepareOptionsMenu enables only when online.
        refreshOptionsMenu();
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void accept(final List<Contact2> c) {
        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (contactAdapter != null) {
                    // Runs even when c is null, so a null delivery empties the list and shows the
                    // empty view.
                    contacts.clear();
                    if (c != null) {
                        presenceList.clear();
                        contacts.addAll(c);
                        // Presence is requested only when enabled. Passing this fragment as the
                        // callback means a later onResponse or onFailure replaces what is returned
                        // here.
                        if (Utils.isPresenceEnabled()) {
                            presenceList.clear();
                            List<PresenceBean> list = PresenceManager2.getInstance().getPresenceForContacts(contacts, FavoritesFragment.this);
                            presenceList.addAll(list);
                        }
                        // Sorting happens in place after the presence lookup, so the adapter sees
                        // the sorted order on the next redraw.
                        Collections.sort(contacts, new GroupMemberComparator());
                        contactAdapter.notifyDataSetChanged();
                        // The empty view follows the size of the delivered list: 0 contacts shows
                        // it, 3 contacts hides it.
                        if (c.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable error) {
        // On a failed lookup presence is dropped, but the contacts stay listed.
        presenceList.clear();
        postToActivity(new Runnable() {
            @Override
            public void run() {
                contactAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.swipeCall:
                // Each swipe button carries its row's Contact2 as its tag.
                selectedContact = (Contact2) view.getTag();
                // Without video a voice call (type 1) is placed at once. With video a menu lets
                // the user choose, and the choice comes back through onMenuItemClick.
                if (!CallingModuleManager.getInstance().isVideoEnabled()) {
                    // 1 = voice call
                    DialManager.getInstance().placeCallToStoredContact(getActivity(), selectedContact, 1);
                } else {
                    Utils.showContextMenu(this, view);
                }
                break;
            case R.id.swipeChat:
                selectedContact = (Contact2) view.getTag();
                openChat(selectedContact.getImpId());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones use the activity options menu; tablets use the fragment's own toolbar instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each item gets an intent holding the id of the view that opened the menu, and this
        // fragment as its click listener, so the choice reaches onMenuItemClick.
        getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);
        final int size = menu.size();
        for (int i = 0; i < size; i = i + 1) {
            final Intent intent = new Intent();
            intent.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(intent);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        fragmentView = inflater.inflate(R.layout.fragment_favorites, null, false);
        AnalyticsTracker.getInstance().trackScreen("Favorites");
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer registered in initViews; the null check covers a fragment whose
        // view was never created.
        if (favoritesObserver != null) {
            ContactsManager.getInstance().unregisterObserver(favoritesObserver);
        }
        ((HomeScreenActivity) getActivity()).updateAccessibility();
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(false, null, -1);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Uses the contact stored by the last swipeCall tap; type 2 is video and type 1 is voice.
        if (itemId == R.id.video_call) {
            Logger2.debug(TAG, "Establishing video call");
            // 2 = video call
            DialManager.getInstance()
                    .placeCallToStoredContact(getActivity(), selectedContact,
                            2);
        } else if (itemId == R.id.voice_call) {
            Logger2.debug(TAG, "Establishing voice call ");
            // 1 = voice call
            DialManager.getInstance()
                    .placeCallToStoredContact(getActivity(), selectedContact,
                            1);
        }
        // Every item counts as handled, including ids matched by neither branch.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            showAddToFavorites();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Assumes the menu holds action_add, as main_menu and the activity menu are expected to.
        MenuItem item = menu.findItem(R.id.action_add);
        MenuItemCompat.setContentDescription(item, getString(R.string.add_to_favorite));
        // When offline the action is disabled and its icon drawn at alpha 130 of 255, about half
        // opacity.
        if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        }
    }

    @Override
    public void onRefresh() {
        // Starts a contact sync from the last sync time. The spinner is stopped when the content
        // observer fires or presence returns.
        swipeRefresh.setEnabled(true);
        Logger2.debug(TAG, "SyncIssue::getContactStorage in the FavoriteFragment");
        HttpManager.getInstance().syncContactStorage(
                PreferenceUtil.getLastContactSync());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come first, since reloadFavorites leads to accept, which needs the
        // adapter, the lists and the empty view.
        initViews(view);
        onSetupListeners();
        onSetupData();
        reloadFavorites();
    }

    public void initViews(View root) {
        setupToolbar();
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        favoritesList = (RecyclerView) root.findViewById(R.id.favorites_list);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(getAppContext());
        favoritesList.setLayoutManager(manager);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(false);
        contacts = new ArrayList<>();
        presenceList = new ArrayList<>();
        contactAdapter = new FavoritesAdapter(getActivity(), contacts, presenceList, this);
        // Stable ids let the RecyclerView match rows across notifyDataSetChanged calls by the
        // adapter's item ids.
        contactAdapter.setHasStableIds(true);
        favoritesList.setAdapter(contactAdapter);
        ItemClickSupport.get(favoritesList)
                .setItemClickListener(this);
        emptyView = root.findViewById(R.id.nothingView);
        ImageView imageView = (ImageView) root.findViewById(R.id.favorites_big);
        Utils.tintImage(imageView, R.color.SymbolicGray);
        emptyText = (TextView) root.findViewById(R.id.emptyText);
        emptyText.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));

        // The Handler binds to the calling thread's looper, so onChange runs there.
        favoritesObserver = new FavoritesObserver(new Handler());
        ContactsManager.getInstance().registerObserver(favoritesObserver);
    }

    public void showAddToFavorites() {
        Logger2.debug(TAG, "Launching Add To Favorites Fragment");
        final AddToFavoriteFragment addToFavoriteFragment = new AddToFavoriteFragment();
        // Reloading on dismiss makes favorites added in the dialog appear without a manual
        // refresh.
        addToFavoriteFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reloadFavorites();
            }
        });
        BaseIrisActivity irisActivity = getIrisActivity();
        // The dialog is shown only while a BaseIrisActivity is available.
        if (irisActivity != null) {
            irisActivity.getDialogManager().showDialog(addToFavoriteFragment,
                    getChildFragmentManager(),
                    AddToFavoriteFragment.TAG);
        }
    }

    public void reloadFavorites() {
        ContactsManager.getInstance().loadFavorites(this);
    }

    @Override
    public void refresh() {
        // Same load as reloadFavorites, reached through the Refreshable interface.
        ContactsManager.getInstance().loadFavorites(this);
    }

    public void onSetupListeners() {

    }

    public void onSetupData() {

    }

    /**
     * Reloads the favorites when the contact store reports a change.
     */
    class FavoritesObserver extends ContentObserver {
        public FavoritesObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Changes reported after the fragment has left its activity are ignored.
            if (getActivity() == null)
                return;
            // Ends any swipe-refresh spinner, because the change is taken as the sync result; the
            // fresh list then arrives through accept.
            swipeRefresh.setRefreshing(false);
            ContactsManager.getInstance().loadFavorites(FavoritesFragment.this);
        }
    }
}
