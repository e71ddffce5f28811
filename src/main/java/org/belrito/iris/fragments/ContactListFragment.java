/*
 * Shows the newest message of each conversation and keeps that list in step with the message
 * history. A history change reaches HistoryObserver, which calls refreshList; the view model's
 * load then arrives in onConversationsLoaded, which replaces the adapter's rows, rebuilds the
 * unread counts, restores the selection and reapplies any search. The conversations list is handed
 * to the adapter and read back for selection and the empty-state text. Most public methods check
 * for a null adapter or view model, so they do nothing until onViewCreated has run.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.chat.callback.ScfModuleManager;
import app.ui2.MessageListListener;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.RoomManager;
import app.directory.HttpManager;
import app.log.Logger2;
import app.viewmodel.MessageBeanViewModel;

import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageHistoryAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * The conversation list ("Conversation Summary", HomeScreenActivity.showMessages; the MESSAGING landing page,
 * also called the detail fragment there): the newest message of every conversation from the message history,
 * filtered by the search box, kept current by the history's change notifications. A row opens the conversation;
 * its swipe buttons call, show more, delete the conversation or leave the room.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener,
        ItemClickSupport.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also the key under which the history observer is registered and later unregistered.
     */
    public static final String TAG = ContactListFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView messageList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private ImageButton fabButton;
    private MessageHistoryAdapter adapter;
    private MessageBeanViewModel viewModel;
    /**
     * Given to the adapter in onViewCreated; the selection loops and the empty-text checks walk
     * this list rather than the loaded one.
     */
    private ArrayList<MessageBean> conversations = new ArrayList<>();
    /**
     * Unread counts keyed by window id: rebuilt from scratch on each load, while updateWindowState
     * patches one entry.
     */
    private HashMap<String, Integer> unreadCounts = new HashMap<>();
    /**
     * Null means no search; the value is kept so that each reload can filter again.
     */
    private String searchQuery;
    /**
     * When true, setNavigation uses a fixed icon in place of the one the caller passes.
     */
    private boolean closeEnabled;
    private HistoryObserver historyObserver;
    /**
     * Bound to the looper of the thread that builds the fragment; observer and listener callbacks
     * are posted through it so that list updates run there.
     */
    private Handler handler = new Handler();
    /**
     * One observer instance, so the same reference is passed to observe.
     */
    private final Observer<List<MessageBean>> messagesObserver = this::onConversationsLoaded;

    /**
     * Registered in onViewCreated and removed in onDestroyView; each change notification triggers
     * a reload.
     */
    class HistoryObserver extends ContentObserver {
        HistoryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A notification may arrive while the fragment has no activity; it is then ignored.
            if (getActivity() != null) {
                refreshList();
            }
        }
    }

    /**
     * Replaces the rows rather than merging them: it clears the adapter, then re-queries the
     * unread count of each window id. For example, three loaded beans where one has an empty
     * window id give only two count entries.
     */
    private void onConversationsLoaded(List<MessageBean> loaded) {
        if (adapter == null) {
            return;
        }
        // Stops the pull-to-refresh spinner for every load, whether or not a swipe started it.
        swipeRefresh.setRefreshing(false);
        adapter.clearAll();
        unreadCounts.clear();
        if (loaded != null) {
            for (MessageBean bean : loaded) {
                if (!TextUtils.isEmpty(bean.getWindowId())) {
                    unreadCounts.put(bean.getWindowId(), MessageHistoryManager.getInstance().getUnreadCount(bean.getWindowId()));
                }
            }
            adapter.setUnreadCounts(unreadCounts);
            adapter.appendItems(loaded);
        }
        // Recomputed after the rows change; it passes false because the notify below covers it.
        refreshSelection(false);
        // Without this, a reload during a search would show the unfiltered rows.
        if (!TextUtils.isEmpty(searchQuery)) {
            adapter.getFilter().filter(searchQuery);
        }
        adapter.notifyDataSetChanged();
        // Emptiness is read from conversations, not from loaded.
        emptyText.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the conversations from the message history.
     */
    public void refreshList() {
        // The returned value is ignored; results reach onConversationsLoaded through the observer
        // attached in onViewCreated.
        if (viewModel != null) {
            viewModel.getMessages();
        }
    }

    /**
     * Same as refreshList.
     */
    public void refresh() {
        refreshList();
    }

    /**
     * Same as refreshList.
     */
    public void reloadPage() {
        refreshList();
    }

    /**
     * The contacts changed: names and presences are looked up again.
     */
    public void refreshContacts() {
        // Cached lookups are dropped before redrawing, so the rows resolve names and presence
        // again.
        if (adapter != null) {
            adapter.clearCaches();
            adapter.notifyDataSetChanged();
        }
    }

    public void setContentVisibility(boolean visibility) {
        if (rootView != null) {
            // INVISIBLE keeps the layout space, unlike GONE.
            rootView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void refreshMenuLayout() {
        setupToolbar();
    }

    /**
     * setupToolbar resets the title to the messages label; with updateTitle set and a search
     * active, the title becomes the query instead.
     */
    public void restoreToolbar(boolean updateTitle) {
        setupToolbar();
        if (updateTitle && !TextUtils.isEmpty(searchQuery)) {
            setToolbarTexts(searchQuery, null, null, null, null);
        }
    }

    /**
     * The toolbar is rebuilt so that setNavigation picks the new icon choice.
     */
    public void setCloseEnabled(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
        setupToolbar();
    }

    /**
     * Pull to refresh follows the search: it is off while a search is open.
     */
    public void setSearchActive(boolean refreshEnabled) {
        // The argument enables the swipe gesture when true.
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(refreshEnabled);
        }
    }

    /**
     * A null query filters as an empty string, while searchQuery stays null.
     */
    public void applySearchQuery(String query) {
        searchQuery = query;
        if (adapter != null) {
            adapter.getFilter().filter(query == null ? "" : query);
        }
    }

    /**
     * Clearing searchQuery stops later loads from filtering again; the redraw happens only when
     * updateUI is true.
     */
    public void resetSearch(boolean updateUI) {
        searchQuery = null;
        if (adapter != null) {
            adapter.getFilter().filter("");
            if (updateUI) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the flag on every conversation; the redraw happens only when asked for and when an
     * adapter exists.
     */
    public void resetSelection(boolean updateUI) {
        for (MessageBean bean : conversations) {
            bean.setSelected(false);
        }
        if (updateUI && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the conversation open in the content frame.
     */
    public void refreshSelection(boolean updateUI) {
        // Outside HomeScreenActivity the window id is null, so no row is selected. The match
        // ignores case, and a bean with a null window id never matches.
        String windowId = getActivity() instanceof HomeScreenActivity
                ? ((HomeScreenActivity) getActivity()).getCurrentWindowId() : null;
        for (MessageBean bean : conversations) {
            bean.setSelected(windowId != null && windowId.equalsIgnoreCase(bean.getWindowId()));
        }
        if (updateUI && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The conversation's messages got the given state (2: read): its row drops the unread count.
     */
    public void updateWindowState(String windowId, int status) {
        // Ignored before the view exists or for an empty window id.
        if (adapter == null || TextUtils.isEmpty(windowId)) {
            return;
        }
        // Status 2 sets the count to 0 without a query, so "w1" with status 2 stores 0; any other
        // status asks the history for the current count.
        unreadCounts.put(windowId, status == 2 ? 0 : MessageHistoryManager.getInstance().getUnreadCount(windowId));
        adapter.setUnreadCounts(unreadCounts);
        adapter.notifyDataSetChanged();
    }

    /**
     * When no row matches, nothing is removed, but the empty-state text is still updated.
     */
    public void removeWindow(String windowId) {
        if (adapter == null || TextUtils.isEmpty(windowId)) {
            return;
        }
        MessageBean bean = adapter.findByWindowId(windowId);
        if (bean != null) {
            adapter.removeItem(bean);
        }
        emptyText.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * In a group chat the remote side is the recipient of a message we sent and the sender of one
     * we received; other types use the contact id.
     */
    private String getRemoteId(MessageBean bean) {
        if ("groupchat".equalsIgnoreCase(bean.getType())) {
            return bean.isSender() ? bean.getTo() : bean.getFrom();
        }
        return bean.getContactId();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Rows without a window id, or taps made while detached, are ignored.
        MessageBean bean = adapter.getItem(position);
        if (bean == null || TextUtils.isEmpty(bean.getWindowId()) || getActivity() == null) {
            return;
        }
        // All flags are cleared first so that only the tapped row stays selected, then one redraw
        // follows.
        resetSelection(false);
        bean.setSelected(true);
        adapter.notifyDataSetChanged();
        ((HomeScreenActivity) getActivity()).openConversation(bean);
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // The floating button and mark-all-read need no row; every other branch needs a
        // MessageBean in the view's tag.
        if (v.getId() == R.id.fab_image_button) {
            activity.launchChatWindow(true, null, 2);
            return;
        }
        if (v.getId() == R.id.markAllReadButton) {
            HttpManager.getInstance().markAllMessagesRead();
            return;
        }
        if (!(v.getTag() instanceof MessageBean)) {
            return;
        }
        MessageBean bean = (MessageBean) v.getTag();
        String remoteId = getRemoteId(bean);
        // The remote id is resolved to a stored contact before placing the call.
        if (v.getId() == R.id.swipeCall) {
            DialManager.getInstance().placeCallToStoredContact(activity, ContactsManager.getInstance().getContactByJid(remoteId), 1);
        } else if (v.getId() == R.id.swipeMore) {
            // A one-to-one chat with a known remote id opens the contact's details; group chats,
            // or a chat without an id, open the conversation.
            if ("chat".equalsIgnoreCase(bean.getType()) && !TextUtils.isEmpty(remoteId)) {
                Bundle bundle = new Bundle();
                bundle.putString("contactId", remoteId);
                activity.openContactFromBundle(bundle);
            } else {
                activity.openConversation(bean);
            }
        } else if (v.getId() == R.id.swipeDelete) {
            Logger2.debug(TAG, "Deleting the conversation " + bean.getWindowId());
            AnalyticsTracker.getInstance().trackLabeledEvent("Messaging", "Delete Conversation", bean.getType());
            // The row is removed only when the history reports that the delete succeeded.
            if (MessageHistoryManager.getInstance().deleteWindow(bean.getWindowId())) {
                removeWindow(bean.getWindowId());
            }
        } else if (v.getId() == R.id.leaveRoom) {
            // The room id is looked up from the remote id; if the lookup gives nothing, the room
            // is not left.
            String roomJid = RoomManager.getInstance().getRoomChatId(null, remoteId);
            if (!TextUtils.isEmpty(roomJid)) {
                MUCManager.getInstance().leaveRoomAndNotify(roomJid, false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Syncs with the server first, then reloads the local list.
        HttpManager.getInstance().syncChanges();
        refreshList();
    }

    private void setupToolbar() {
        if (getActivity() == null) {
            return;
        }
        // Builds the toolbar for the messaging target with a left menu, marking split mode when
        // the parent is a SplitViewFragment.
        Bundle args = new Bundle();
        args.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        args.putBoolean("leftMenu", true);
        args.putBoolean("split", getParentFragment() instanceof SplitViewFragment);
        initToolbarWithArgs(args);
        setToolbarTexts(getString(R.string.messages), null, null, null, null);
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Only the search action is shown.
        return new int[]{R.id.action_search};
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
        // A dialog fragment inflates the menu on its own toolbar; otherwise the activity toolbar's
        // menu is cleared before inflating, so repeated calls don't duplicate items.
        if (dialogFragment != null) {
            dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            dialogFragment.setNavigationIcon(toolbar, 2131230823, null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity) getActivity()).setHomeButton(false, null, -1);
        }
    }

    @Override
    protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(handlingMenu, listener, closeEnabled ? 2131230823 : icon);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the home's toolbar shows the list's search item (onPrepareOptionsMenu), as it does the directory's
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is tracked each time the view is created, not once per fragment.
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        AnalyticsTracker.getInstance().trackScreen("Conversation Summary");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        emptyText = view.findViewById(R.id.emptyText);
        emptyText.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);

        fabButton = view.findViewById(R.id.fab_image_button);
        fabButton.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButtonReverse), PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(fabButton, ColorStateList.valueOf(DynamicBranding.getBrandedColor(getAppContext(), R.color.PrimaryButton)));
        fabButton.setOnClickListener(this);
        // The new-chat button appears only when chat is allowed.
        fabButton.setVisibility(Utils.isChatAllowed() ? View.VISIBLE : View.GONE);

        messageList = view.findViewById(R.id.messages_list);
        messageList.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        adapter = new MessageHistoryAdapter(getActivity(), conversations, this);
        messageList.setAdapter(adapter);
        // Row taps go to onItemClick; the swipe buttons and the floating button go to onClick.
        ItemClickSupport.get(messageList).setItemClickListener(this);
        // the Webex search's results (ScfModuleManager.showSearchResults) join the list's search
        if (Utils.isScfEnabled()) ScfModuleManager.getInstance().setConversationListener(new MessageListListener() {
            @Override
            public void onMessagesLoaded(String token, ArrayList<MessageBean> messages) {
                // Search results are matched to their search by the token inside the adapter's
                // filter.
                handler.post(() -> ((MessageHistoryAdapter.MessageFilter) adapter.getFilter()).applyResults(token, messages));
            }

            @Override
            public void onRefresh() {
                handler.post(() -> refreshList());
            }

            @Override
            public void onClear() {
                handler.post(() -> refreshList());
            }

            @Override
            public void onCountChanged(int count) {
                handler.post(() -> refreshList());
            }
        });

        // Built on the shared handler so that onChange runs on its looper.
        historyObserver = new HistoryObserver(handler);
        MessageHistoryManager.getInstance().registerObserver(TAG, historyObserver);

        // The view model is scoped to the fragment, but the observation follows the view's
        // lifecycle, so it detaches with the view and is attached again when the view is rebuilt.
        viewModel = ViewModelProviders.of(this).get(MessageBeanViewModel.class);
        viewModel.getMessages().observe(getViewLifecycleOwner(), messagesObserver);

        // HomeScreenActivity.launchMessageScreen opened the list first ("details"): now the conversation
        Bundle details = getArguments() != null ? getArguments().getBundle("details") : null;
        if (details != null && getActivity() instanceof HomeScreenActivity) {
            // Removed from the arguments so that a rebuilt view does not open the same
            // conversation again.
            getArguments().remove("details");
            ((HomeScreenActivity) getActivity()).launchMessageScreen(details, null);
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration under TAG in onViewCreated; it stops reloads once the view
        // is gone.
        MessageHistoryManager.getInstance().unregisterObserver(TAG);
        super.onDestroyView();
    }
}
