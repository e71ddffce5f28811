/*
 * Shows the members of one group, or a read-only list of chat participants, in a pull-to-refresh
 * list with presence data, and offers menu actions to message, broadcast to, edit or add to the
 * group. Data comes in through setGroup (also reached from accept when ContactsManager delivers
 * loaded groups) or setParticipants, which switches to read-only mode; both refill the shared
 * contacts list, sort it and request presence. Presence results land in onResponse or onFailure,
 * which refill presenceList and refresh the adapter on the activity. Swipe deletes, closed
 * dialogs, index changes and the content observer all lead back to reloading the group. The
 * adapter and refreshLayout exist only after bindViews runs, so the setters check them for null.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.directory.IndexListener;
import app.ui2.ListConsumer;
import app.ui2.Refreshable;
import app.log.Logger2;
import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupMembersAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.Utils;

public class GroupMembersFragment extends BaseFragment implements  View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ItemClickSupport.ItemClickListener, Callback<PresenceInfoResponse>, ListConsumer<Group>,
        DialogInterface.OnDismissListener, Refreshable, IndexListener {
    /**
     * Set only by setGroup, so it stays null until a group has been applied; reloads, edits and
     * member replacement all send this value.
     */
    private String groupId;
    private List<GroupMember> groupMembers;
    /**
     * Handed to the adapter in bindViews; the code always clears and refills this list in place
     * and never reassigns it.
     */
    private List<Contact2> contacts = new ArrayList<>();
    /**
     * Handed to the adapter alongside contacts, and likewise only cleared and refilled in place.
     */
    private ArrayList<PresenceBean> presenceList = new ArrayList<>();
    private GroupMembersAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView membersList;

    /**
     * Keeps a contact only if Utils.findContactByIds returns a ContactInfo with a non-empty ciId
     * or email. A contact with no ContactInfo is dropped. For example, contacts A, B and C, where
     * B has no info and C has both fields empty, yield only A. Callers use this only when
     * Utils.isScfEnabled() is true.
     */
    private ArrayList<Contact2> getDisplayableContacts() {

        ArrayList<Contact2> displayableContacts = new ArrayList<>();

        for (Contact2 contact : contacts) {
            ContactInfo contactInfo = Utils.findContactByIds(contact.getUserId(), contact.getImpId());
            if (contactInfo != null && (!TextUtils.isEmpty(contactInfo.getCiId()) || !TextUtils.isEmpty(contactInfo.getCiEmail()))) {
                displayableContacts.add(contact);
            }
        }
        return displayableContacts;
    }

    public static final String TAG = GroupMembersFragment.class.getSimpleName();
    /**
     * Set to true only in setParticipants and never cleared here. It hides the menu, disables
     * pull-to-refresh and swaps the title for the participant label.
     */
    private boolean readOnly;
    private View rootView;
    private View emptyView;
    private ContactObserver contactObserver;
    private Toolbar toolbar;
    private Group group;
    /**
     * Non-empty only in participant mode; onSaveInstanceState uses this to choose which state to
     * save.
     */
    private ArrayList<Contact2> participants = new ArrayList<>();

    /**
     * Reads the limit from resources through the activity, so it needs the fragment to be
     * attached.
     */
    private int getMaxGroupSize() {
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        // Runs the same visibility rules as the phone options menu, so the toolbar menu shown in
        // the dialog matches.
        this.onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, 2131230823, null);
    }

    @Override
    protected void setNavigation(boolean isCancel, int iconResource, View.OnClickListener onClickListener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(isCancel, onClickListener, iconResource);
    }

    private void setupToolbar() {
        toolbar = initToolbar();
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Empty in read-only mode or when the message gateway is invalid. action_settings is not
        // among the listed ids.
        return (readOnly || !Utils.isMessageGatewayValid()) ? new int[]{} : new int[]{R.id.action_mark, R.id.action_user, R.id.action_edit_group};
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * On tablets the menu belongs to the fragment's own toolbar, so the items are prepared
     * directly. On phones the activity menu is invalidated so that it calls onPrepareOptionsMenu
     * again. Nothing happens while detached.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void restoreState(Bundle bundle) {
        // Restores only on ARC devices. A participant list takes precedence over a group, which
        // matches onSaveInstanceState writing exactly one of the two keys.
        if (bundle != null && Utils.isArcDevice()) {
            if (bundle.containsKey("participantList")) {
                setParticipants((ArrayList<Contact2>) bundle.getSerializable("participantList"));
            } else if (bundle.containsKey("group")) {
                setGroup((Group) bundle.getSerializable("group"));
            }
        }
    }

    private void fetchPresence() {
        // Shows a progress dialog and sends the current contacts as the group's full member set.
        // The only shown dialog dismissal is Utils.dismissDialog in onIndexChanged.
        Utils.showProgress(getActivity(), "");
        ContactsManager.getInstance().replaceGroupMembers(groupId, contacts, this);
    }

    /**
     * Needs group to be non-null, because the group name goes into the arguments. AddGroupFragment
     * opens in edit mode, and closing it reaches onDismiss, which reloads the group.
     */
    private void showEditGroupDialog() {
        AddGroupFragment addGroupFragment = new AddGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNewgroupCreate", false);
        bundle.putString("groupname", group.getGroupName());
        bundle.putString("groupid", groupId);
        addGroupFragment.setArguments(bundle);
        addGroupFragment.setDismissListener(this);
        BaseIrisActivity irisActivity = getIrisActivity();
        if(irisActivity!=null) {
            irisActivity.getDialogManager().showDialog(addGroupFragment, getFragmentManager(),
                    AddGroupFragment.TAG);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Contact2 item = (Contact2) adapter.getItem(position);
        // Rows without a contactId do nothing when tapped.
        if (item != null && !TextUtils.isEmpty(item.getContactId())) {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", item.getContactId());
            ((HomeScreenActivity) getIrisActivity()).openContactFromBundle(bundle);
        }
    }

    @Override
    public void onClick(View v) {
        Contact2 contact;
        int id = v.getId();
        // A swipe delete goes ahead only when the gateway is valid, the view's tag is a Contact2,
        // and that contact has an impId or privateId. The contact is removed locally first, and
        // then the shortened list is pushed through fetchPresence.
        if (id == R.id.swipeDelete) {
            if (Utils.isMessageGatewayValid() &&
                    (contact = (Contact2) v.getTag()) != null &&
                    (!TextUtils.isEmpty(contact.getImpId())
                            || !TextUtils.isEmpty(contact.getPrivateId()))) {
                contacts.remove(contact);
                AnalyticsTracker.getInstance().trackRemoveContactGroup();
                fetchPresence();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones register an options menu; tablets get their items through inflateToolbarMenu
        // instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_members, null, false);
        AnalyticsTracker.getInstance().trackScreen("Group Members");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer that bindViews registered.
        ContactsManager.getInstance().unregisterContactObserver(contactObserver);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Called when the edit or add-member dialog closes, because this fragment is set as their
        // dismiss listener. The reloaded group arrives in accept.
        ContactsManager.getInstance().loadGroupContactsAsync(this.groupId, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When the gateway is invalid, every item is consumed without doing anything.
        if (!Utils.isMessageGatewayValid())
            return true;
        switch (menuItem.getItemId()) {
            case R.id.action_edit_group:
                showEditGroupDialog();
                return true;
            case R.id.action_mark:
                ((HomeScreenActivity) getActivity()).launchChatWindow(false, contacts, 4);
                return true;
            case R.id.action_settings:
                // The one-on-one chat uses the filtered list when SCF is on and is capped at the
                // resource limit. For example, with a limit of 10, 12 contacts show a dialog whose
                // body is formatted with "10", while 10 contacts open the chat.
                List<Contact2> list = contacts;
                if (Utils.isScfEnabled()){
                    list = getDisplayableContacts();
                }

                if(list!=null && list.size() > getMaxGroupSize()){
                    ((BaseIrisActivity) getActivity()).showMessageDialog(getString(R.string.max_limit_group_title), String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxGroupSize())));
                } else {
                    ((HomeScreenActivity)getActivity()).launchChatWindow(false, list, 2);
                }
                return true;
            case R.id.action_user:
                // Opens the add-members dialog for the current group; when it closes, onDismiss
                // reloads the members.
                AddToGroupFragment addToGroupFragment = new AddToGroupFragment();
                addToGroupFragment.setGroup(group);
                addToGroupFragment.setDismissListener(this);
                BaseIrisActivity irisActivity = getIrisActivity();
                if(irisActivity!=null) {
                    irisActivity.getDialogManager().showDialogWithTag(addToGroupFragment, AddToGroupFragment.TAG);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // In read-only mode or with an invalid gateway, the items keep their inflated state.
        if(readOnly || !Utils.isMessageGatewayValid())
            return;
        MenuItem addMemberMenuItem = menu.findItem(R.id.action_user);
        MenuItem newBroadCastChatItem = menu.findItem(R.id.action_mark);
        MenuItem newOneOnOneChatItem = menu.findItem(R.id.action_settings);
        addMemberMenuItem.setIcon(2131230812);
        Utils.tintDrawableWith(addMemberMenuItem.getIcon(), R.color.PrimaryText);
        addMemberMenuItem.setVisible(true);

        MenuItemCompat.setContentDescription(addMemberMenuItem,getString(R.string.add_to_groups));
        // When offline, add-member is disabled and its icon alpha drops from 255 to 130 so it
        // looks dimmed.
        if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
            addMemberMenuItem.setEnabled(true);
            addMemberMenuItem.getIcon().setAlpha(255);
        } else {
            addMemberMenuItem.setEnabled(false);
            addMemberMenuItem.getIcon().setAlpha(130);
        }
        List<Contact2> list = contacts;
        if (Utils.isScfEnabled()) {
            list = getDisplayableContacts();
        }

        // Chat items appear only in full mode, with integrated IM, a valid gateway, a non-empty
        // list and a network connection. Broadcast is also hidden when the disableBroadcast
        // resource is true.
        if(Utils.isFullMode() && FeatureManager.getInstance().hasIntegratedIm() &&
                 Utils.isMessageGatewayValid() && list!=null && list.size() > 0 && NetworkState.getInstance().isNetworkConnected(getActivity())) {
            newOneOnOneChatItem.setVisible(true);
            if (getResources().getBoolean(R.bool.disableBroadcast)) {
                newBroadCastChatItem.setVisible(false);
            } else {
                newBroadCastChatItem.setVisible(true);
                newBroadCastChatItem.setTitle(R.string.new_broadcast);
            }
            newOneOnOneChatItem.setVisible(true);
            newOneOnOneChatItem.setTitle(R.string.notification_new_message);
        } else {
            newOneOnOneChatItem.setVisible(false);
            newBroadCastChatItem.setVisible(false);
        }
    }

    @Override
    public void onRefresh() {
        Logger2.debug(TAG, "SyncIssue::getContactStorage in the GroupMembersFragment");
        // The list returned by getPresenceForContacts is shown at once. This fragment is also
        // passed in, and its onResponse or onFailure is what turns the spinner off. The spinner is
        // shown only when not in read-only mode.
        if (contacts.size() > 0 && Utils.isPresenceSupported()) {
            if(!readOnly) {
                refreshLayout.setRefreshing(true);
            }
            List<PresenceBean> result = PresenceManager2.getInstance().getPresenceForContacts(contacts, this);
            presenceList.clear();
            presenceList.addAll(result);
        } else if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Exactly one key is written; an empty participants list means the fragment is in group
        // mode.
        if (participants.isEmpty()) {
            outState.putSerializable("group", group);
        } else {
            outState.putSerializable("participantList", participants);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must exist before restoreState, because setGroup and setParticipants call
        // refreshOptionsMenu, which reads toolbar.getMenu() on tablets. restoreState runs before
        // bindViews so that readOnly and contacts are already set when the adapter and title are
        // built.
        setupToolbar();
        restoreState(savedInstanceState);
        bindViews(view);
        setupMenu();
        setupExtras();
        setupListeners();
    }

    @Override
    public void onConnectionChanged(boolean isOnline) {
        refreshOptionsMenu();
    }

    public void bindViews(View view) {
        this.emptyView = view.findViewById(R.id.nothingView);
        ((TextView) view.findViewById(R.id.emptyText)).setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        Utils.tintImageView((ImageView) view.findViewById(R.id.groups_big), R.color.SymbolicGray);
        this.membersList = (RecyclerView) view.findViewById(R.id.group_members_list);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setRefreshing(false);
        // Read-only lists cannot be pulled to refresh.
        if(readOnly) {
            this.refreshLayout.setEnabled(false);
        }
        // The adapter receives the same list objects that the rest of this class mutates, which is
        // why the other methods only call notifyDataSetChanged.
        this.adapter = new GroupMembersAdapter(getActivity(), this.contacts, this.presenceList, this);
        this.adapter.setHasStableIds(true);
        WrapContentLinearLayoutManager contentLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
        this.membersList.setLayoutManager(contentLayoutManager);
        this.adapter.setParticipantMode(readOnly);
        this.membersList.setAdapter(this.adapter);
        ItemClickSupport.get(this.membersList).setItemClickListener(this);

        String title;
        // Falls back to the generic groups label when there is no group or it has no name; in
        // read-only mode the participant label is used instead.
        if (this.group == null || TextUtils.isEmpty(this.group.getGroupName())) {
            title = getString(R.string.groups);
        } else {
            title = this.group.getGroupName();
        }
        setToolbarTexts(readOnly ? getString(R.string.participant) : title, null, null, null, null);

        // Registered on every call to bindViews; onDestroy unregisters the latest one.
        this.contactObserver = new ContactObserver(new Handler());
        ContactsManager.getInstance().registerContactObserver(this.contactObserver);

        // In read-only mode the empty view stays hidden even when the participant list is empty.
        // In group mode it shows only when the group has no members.
        if(readOnly && contacts != null) {
            this.emptyView.setVisibility(View.GONE);
        } else if(group!=null && group.getGroupMembers() != null && group.getGroupMembers().size() > 0) {
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intentionally empty; list updates come through onRefresh and the setters.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // Replaces presence with the server's users. A null body or an empty user list leaves
        // presenceList empty. The UI work is posted to the activity.
        this.presenceList.clear();
        PresenceInfoResponse serverResponse = response.body();
        if (serverResponse != null && serverResponse.getUsers() != null && serverResponse.getUsers().size() > 0) {
            this.presenceList.addAll(serverResponse.getUsers());
        }
        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (GroupMembersFragment.this.refreshLayout != null && !readOnly) {
                    GroupMembersFragment.this.refreshLayout.setRefreshing(false);
                }
                GroupMembersFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable th) {
        // On failure, stale presence is cleared so no status is shown, and the spinner stops.
        this.presenceList.clear();

        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (GroupMembersFragment.this.refreshLayout != null && !readOnly) {
                    GroupMembersFragment.this.refreshLayout.setRefreshing(false);
                }
                GroupMembersFragment.this.adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Only the first group is used. The title changes only outside read-only mode and when that
     * group has a non-empty name.
     */
    @Override
    public void accept(final List<Group> groups) {

        postToActivity(new Runnable() {
            @Override
            public void run() {
                if (groups != null && groups.size() > 0 && groups.get(0) != null) {
                    GroupMembersFragment.this.setGroup(groups.get(0));
                    if(!readOnly ){
                        if (!TextUtils.isEmpty(groups.get(0).getGroupName())) {
                            getTitleView().setText(groups.get(0).getGroupName());
                        }
                    }
                }

            }
        });
    }

    /**
     * Switches the fragment permanently into read-only participant mode. The list is copied into
     * both participants, used for saved state, and contacts, used for display. The list is sorted
     * with GroupMemberComparator and presence is requested, the same as setGroup.
     */
    public void setParticipants(ArrayList<Contact2> participants) {
        this.participants.clear();
        this.participants.addAll(participants);
        this.readOnly = true;
        if (participants != null) {
            if(this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }
            this.contacts.clear();
            this.contacts.addAll(participants);
            if(this.contacts.size()>0) {
                Collections.sort(this.contacts, new GroupMemberComparator());
            }
            if(this.adapter!=null) {
                this.adapter.notifyDataSetChanged();
            }

            if ((this.contacts.size() > 0) && Utils.isPresenceSupported()) {

                List<PresenceBean> result = PresenceManager2.getInstance().getPresenceForContacts(contacts, this);
                this.presenceList.clear();
                this.presenceList.addAll(result);
            }
            refreshOptionsMenu();
        }
    }

    /**
     * group must not be null. Members with no contact are skipped; for example, three members with
     * one missing its contact give two rows. A group with no members clears the list and shows the
     * empty view.
     */
    public void setGroup(Group group) {
        this.groupId = group.getGroupId();
        this.group = group;
        if(group.getGroupMembers() != null && group.getGroupMembers().size() > 0) {
            if(this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }
            this.groupMembers = group.getGroupMembers();
            this.contacts.clear();

            Contact2 contact;

            for (GroupMember member : this.groupMembers) {
                contact = member.getContact();
                if (contact != null) {
                    this.contacts.add(contact);
                }

            }
            if (this.contacts.size() > 0) {
                Collections.sort(this.contacts, new GroupMemberComparator());

            }
            if (this.adapter != null) {

                adapter.notifyDataSetChanged();
            }


            if ((this.contacts.size() > 0) && Utils.isPresenceSupported()) {

                List<PresenceBean> result = PresenceManager2.getInstance().getPresenceForContacts(contacts, this);
                this.presenceList.clear();
                this.presenceList.addAll(result);

            }
        }else {
            this.contacts.clear();
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
            if(this.emptyView != null) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
        refreshOptionsMenu();
    }

    /**
     * Index types 200, 300 and 400 stop the spinner, dismiss the progress dialog and reload the
     * group through accept. Any other type is ignored.
     */
    @Override
    public void onIndexChanged(int indexType) {
        switch (indexType) {
            case 200:
            case 300:
            case 400:

                postToActivity(new Runnable() {
                    @Override
                    public void run() {
                        if (GroupMembersFragment.this.refreshLayout != null && !readOnly) {
                            GroupMembersFragment.this.refreshLayout.setRefreshing(false);
                        }
                        Utils.dismissDialog();
                        ContactsManager.getInstance().loadGroupContactsAsync(GroupMembersFragment.this.groupId, GroupMembersFragment.this);

                    }
                });


                return;
        }
    }

    /**
     * Empty hook, called from onViewCreated after bindViews.
     */
    public void setupMenu() {

    }

    /**
     * Empty hook, called from onViewCreated after setupMenu.
     */
    public void setupExtras() {

    }

    /**
     * Empty hook, called last in onViewCreated.
     */
    public void setupListeners() {

    }

    /**
     * Reloads the group whenever ContactsManager reports a change with a URI. A detached fragment
     * ignores the change. The single-argument onChange adds nothing to the default behavior.
     */
    class ContactObserver extends ContentObserver {
        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (getActivity() == null) {
                return;
            }
            ContactsManager.getInstance().loadGroupContactsAsync(GroupMembersFragment.this.groupId, GroupMembersFragment.this);
        }
    }
}
