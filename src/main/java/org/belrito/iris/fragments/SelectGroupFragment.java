/*
 * Shows a dialog for choosing which contact groups one contact belongs to. onCreate resolves the
 * contact from the arguments to a private id and fetches the groups it is already in.
 * onViewCreated then asks ContactsManager for all groups. These arrive in accept and are wrapped
 * as GroupSelection items, pre-selected where the contact is already a member. Taps toggle items.
 * Done sends the selected set to updateContactGroups and compares it with a load-time snapshot for
 * analytics. The dialog closes when an index callback reports one of the listed statuses. Adding a
 * group opens AddGroupFragment, reloads the list and selects the new group by name.
 */
package org.belrito.iris.fragments;

import app.xsi.contact.Contact2;

import app.analytics.AnalyticsTracker;
import app.contacts.ContactsManager;
import app.directory.IndexListener;
import app.ui2.ListConsumer;
import app.ui2.Refreshable;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.adapters.GroupListAdapter2;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * This fragment is itself the ListConsumer for group loads, the IndexListener for the update and
 * the dismiss listener of its own dialog.
 */
public class SelectGroupFragment extends BaseDialogFragment implements View.OnClickListener, ItemClickSupport.ItemClickListener, ListConsumer, DialogInterface.OnDismissListener, IndexListener {
    public static final String TAG = SelectGroupFragment.class.getSimpleName();
    private TextView cancelButton;

    private TextView doneButton;
    private View contentView;

    private View addGroupView;
    RecyclerView groupListView;
    GroupListAdapter2 groupListAdapter;
    private Contact2 contact;
    private ImageView groupIcon;
    private EditText groupNameEditText;
    private View nothingView;
    private String pendingGroupName;
    /**
     * Refreshed from onDismiss however the dialog closes.
     */
    Refreshable dismissListener;
    /**
     * The list the adapter shows and taps change in place.
     */
    ArrayList<GroupSelection> groupItems = new ArrayList<>();
    /**
     * A separately built list of the same groups, holding membership as it was at load time.
     * applyGroupChanges uses it only to decide which analytics event to send.
     */
    ArrayList<GroupSelection> originalGroupItems = new ArrayList<>();
    ArrayList<Group> groups;
    /**
     * The private id from the database entity when one is found, otherwise the contact's IMP id.
     * It is the key passed to getGroupsByPrivateId.
     */
    String contactGroupId;
    ArrayList<Group> contactGroups;

    public interface GroupNameListener {
        void onGroupNamed(String groupName);
    }

    /**
     * Orders members by first name using String.compareTo, so case matters, and puts members
     * without a first name last. For example, "bob", null, "Ann" sorts to "Ann", "bob", null.
     */
    public class GroupNameComparator implements Comparator<GroupMember> {

        @Override
        public int compare(GroupMember left, GroupMember right) {
            if (left.getContact().getFirstname() != null && right.getContact().getFirstname() != null)
                return left.getContact().getFirstname().compareTo(right.getContact().getFirstname());
            else if (left.getContact().getFirstname() != null) {
                return -1;
            } else if (right.getContact().getFirstname() != null) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Pairs a group with its check state. The outer class reads and writes both fields directly.
     */
    public class GroupSelection {
        public Group getGroup() {
            return group;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean b) {
            selected = b;
        }

        Group group;
        boolean selected;
    }

    public SelectGroupFragment() {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.select_group, null, false);
        // The dialog reports its dismissal to this fragment, which passes it on to
        // dismissListener.
        getDialog().setOnDismissListener(this);
        setToolbar((Toolbar) contentView.findViewById(R.id.content_tool_bar));

        return contentView;
    }

    public void initViews(View v) {
        View background = v.findViewById(R.id.r1);
        background.setBackgroundColor(DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));

        cancelButton = (TextView) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) v.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        nothingView = v.findViewById(R.id.nothingView);
        TextView emptyText = (TextView) v.findViewById(R.id.emptyText);
        emptyText.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        ImageView emptyImage = (ImageView) v.findViewById(R.id.groups_big);
        Utils.tintImageView(emptyImage, R.color.SymbolicGray);
        groupNameEditText = (EditText) v.findViewById(R.id.group_name);
        groupListView = (RecyclerView) v.findViewById(R.id.groupList);
        addGroupView = v.findViewById(R.id.add_group);
        addGroupView.setOnClickListener(this);
        groupIcon = (ImageView) v.findViewById(R.id.profile_addToGroup);
        Utils.tintImageView(groupIcon, R.color.PrimaryButton);
        TextView addGroupText = (TextView) v.findViewById(R.id.grpName);
        addGroupText.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));

        WrapContentLinearLayoutManager rLayoutManager = new WrapContentLinearLayoutManager(getAppContext());

        groupListView.setLayoutManager(rLayoutManager);
        ItemClickSupport.get(groupListView).setItemClickListener(this);

    }

    public void onViewsBound() {
    }

    public void onDataBound() {
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Toggles the item in place and redraws the whole list; nothing is sent until Done.
        GroupSelection g = (GroupSelection) groupListAdapter.getItem(position);
        g.setSelected(!g.isSelected());
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    public void accept(final List groupList) {
        // The list update runs through runOnUiThreadIfActive rather than on the calling thread.
        runOnUiThreadIfActive(new Runnable() {
            @Override
            public void run() {
                // A null or empty result clears any shown groups and shows the empty view.
                if (groupList == null || groupList.size() <= 0) {
                    if (groups != null) {
                        groups.clear();
                    }
                    if (groupListAdapter != null) {
                        groupListAdapter.notifyDataSetChanged();
                    }
                    nothingView.setVisibility(View.VISIBLE);
                    return;
                }
                nothingView.setVisibility(View.GONE);
                // The adapter already holds the groupItems reference, so the lists are refilled in
                // place rather than replaced.
                if (groupListAdapter != null) {
                    groups.clear();
                    for (Group group : (List<Group>) groupList) {
                        // Members of each incoming group are sorted by first name before display.
                        Collections.sort(group.getGroupMembers(), new GroupNameComparator());
                    }
                    groups.addAll(groupList);
                    groupItems.clear();
                    groupItems.addAll(buildGroupItems());
                    // selectNewGroup runs on groupItems before the snapshot is taken. A
                    // just-created group therefore counts as an addition when Done is tapped.
                    selectNewGroup();
                    originalGroupItems.clear();
                    // A second buildGroupItems call makes separate GroupSelection objects, so
                    // toggling groupItems never changes the snapshot.
                    originalGroupItems.addAll(buildGroupItems());
                    groupListAdapter.notifyDataSetChanged();
                } else {
                    // On the first load the adapter is created around the newly built groupItems.
                    groups = new ArrayList<>(groupList);
                    groupItems = buildGroupItems();
                    selectNewGroup();
                    originalGroupItems = buildGroupItems();
                    groupListAdapter = new GroupListAdapter2(getAppContext(), groupItems);
                    // RecyclerView throws if stable ids are changed once the adapter has
                    // observers, so this must come before setAdapter.
                    groupListAdapter.setHasStableIds(true);
                    groupListView.setAdapter(groupListAdapter);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_group:
                showNewGroupDialog();
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.done:
                applyGroupChanges();
                break;
            default:
                break;

        }
    }

    private void applyGroupChanges() {

        Utils.showProgress(getActivity(),"");
        List<Group> groupList = new ArrayList<>();
        // Collects the groups whose items are currently checked.
        for (GroupSelection g : groupItems
                ) {
            if (g.selected) {
                groupList.add(g.group);
            }
        }

        for (GroupSelection newGroup : groupItems) {
            for (GroupSelection prevGroup : originalGroupItems) {
                // Every current item is compared with every snapshot item, matching groups by id
                // regardless of case.
                if (newGroup.getGroup().getGroupId().equalsIgnoreCase(prevGroup.getGroup().getGroupId())) {
                    if (newGroup.selected && !prevGroup.selected) {
                        AnalyticsTracker.getInstance().trackAddContactGroup();
                    } else if (!newGroup.selected && prevGroup.selected) {
                        AnalyticsTracker.getInstance().trackRemoveContactGroup();
                    }
                }
            }

        }
        // Passing this as listener means onIndexChanged dismisses the progress dialog and closes
        // this dialog after the update.
        ContactsManager.getInstance().updateContactGroups(contact, groupList, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);

        Bundle b = getArguments();
        if (b != null) {
            contact = (Contact2) b.getSerializable("contact");
        }

        if (contact != null) {
            org.belrito.iris.datamodel.db.Contact2 entity;
            // Looks up by IMP id or, when that is empty, by plain id; both lookups go through
            // getContactByImpId.
            if (!TextUtils.isEmpty(contact.getImpId())) {
                entity = ContactsManager.getInstance().getContactByImpId(contact.getImpId());
            } else {
                entity = ContactsManager.getInstance().getContactByImpId(contact.getId());
            }

            if (entity != null) {
                contactGroupId = entity.getPrivateId();
            } else {
                contactGroupId = contact.getImpId();
            }

        }

        // When no contact was passed in, contactGroupId is still null here.
        contactGroups = (ArrayList<Group>) ContactsManager.getInstance().getGroupsByPrivateId(contactGroupId);

    }

    public ArrayList<GroupSelection> buildGroupItems() {
        ArrayList<GroupSelection> items = new ArrayList<>();
        if (groups != null && groups.size() > 0) {
            for (Group g : groups
                    ) {
                GroupSelection gs = new GroupSelection();
                gs.group = g;
                // Membership depends on contactGroups.contains, which uses the equals method of
                // Group.
                gs.selected = (contactGroups != null && contactGroups.size() > 0 && contactGroups.contains(g));
                items.add(gs);
            }
        }
        return items;
    }

    public void showNewGroupDialog() {
        AddGroupFragment fragment = new AddGroupFragment();
        Bundle b = new Bundle();
        // Tells AddGroupFragment to create a new group.
        b.putBoolean("isNewgroupCreate", true);
        fragment.setArguments(b);
        fragment.setGroupCreatedListener(new GroupNameListener() {
            @Override
            public void onGroupNamed(String groupName) {
                // Remembers the new name and reloads. accept then calls selectNewGroup on the
                // fresh items.
                pendingGroupName = groupName;
                loadGroups();
            }
        });
        BaseIrisActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogManager().showDialogWithTag(fragment, AddGroupFragment.TAG);
        }
    }

    public void loadGroups() {
        ContactsManager.getInstance().loadGroupsAsync(this);
    }

    /**
     * Matches the exact, case-sensitive group name and selects only the first match. Clearing the
     * name afterwards stops later reloads from selecting it again.
     */
    public void selectNewGroup() {
        if (TextUtils.isEmpty(pendingGroupName)) {
            return;
        }
        // The pending name is kept until a group with that name shows up
        for (GroupSelection gs : groupItems) {
            if (gs.getGroup().getGroupName().equals(pendingGroupName)) {
                gs.setSelected(true);
                pendingGroupName = "";
                break;
            }
        }
    }

    public void setDismissListener(Refreshable d) {
        dismissListener = d;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dismissListener != null) {
            // dismissListener is refreshed on every dismissal, whether by Cancel, after Done or by
            // back press.
            dismissListener.refresh();
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        onViewsBound();
        onDataBound();
        // Groups are loaded last, once groupListView exists, because accept attaches the adapter
        // to it.
        loadGroups();
    }

    @Override
    public void onIndexChanged(int status) {
        // These statuses dismiss the progress dialog and close this dialog.
        if(status == 200 || status == 300 || status == 400) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public void run() {
                    Utils.dismissDialog();
                    dismiss();
                }
            });
        }
    }
}
