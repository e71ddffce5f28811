/*
 * Lists the user's contact groups and lets the user open, create, rename or delete one. Loading
 * goes through ContactsManager.loadGroupsAsync with this fragment as the ListConsumer; accept
 * copies the result into the list the adapter was built on and toggles the empty view. A
 * ContentObserver registered in onViewCreated and removed in onDestroy reloads on contact changes.
 * The add/rename dialog reloads when dismissed, and onIndexChanged reloads for its listed
 * statuses. accept tolerates the adapter and empty view not being set up yet.
 */
package org.belrito.iris.fragments;

import app.analytics.AnalyticsTracker;
import app.contacts.ContactsManager;
import app.directory.IndexListener;
import app.log.Logger2;
import app.ui2.ListConsumer;

import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupListAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * The contact groups (left menu "Groups"): a row opens the group's members, a row swiped open can be
 * renamed or deleted, the add button creates a group.
 */
public class GroupsFragment extends BaseFragment implements ItemClickSupport.ItemClickListener, View.OnClickListener,
        ListConsumer<Group>, IndexListener {

    public static final String TAG = GroupsFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView groupList;
    private View nothingView;
    private GroupListAdapter adapter;
    /**
     * A single list instance shared with GroupListAdapter; accept refills it in place instead of
     * assigning a new list, so the reference handed to the adapter stays the one being updated.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    private GroupsObserver groupsObserver;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment, and GroupsObserver's onChange is delivered on that thread.
     */
    private Handler handler = new Handler();

    class GroupsObserver extends ContentObserver {
        GroupsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A change arriving while detached is dropped rather than queued; onViewCreated loads
            // afresh anyway.
            if (getActivity() != null) {
                loadGroups();
            }
        }
    }

    public void loadGroups() {
        ContactsManager.getInstance().loadGroupsAsync(this);
    }

    @Override
    public void accept(final List<Group> groupList) {
        // The whole update runs inside postToActivity. A null result is treated as no groups: a
        // null or empty list makes nothingView VISIBLE, and it is hidden again once at least one
        // group arrives.
        postToActivity(() -> {
            groups.clear();
            if (groupList != null) {
                groups.addAll(groupList);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (nothingView != null) {
                nothingView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onIndexChanged(final int status) {
        // Only statuses 200, 300 and 400 act; any other status leaves the dialog and the list as
        // they are.
        if (status == 200 || status == 300 || status == 400) {
            postToActivity(() -> {
                Utils.dismissDialog();
                loadGroups();
            });
        }
    }

    private void showGroupNameDialog(Group group) {
        AddGroupFragment fragment = new AddGroupFragment();
        Bundle args = new Bundle();
        // A null group means create: the flag is true and no name or id is passed. Otherwise the
        // current name and id are passed so AddGroupFragment edits that group.
        args.putBoolean("isNewgroupCreate", group == null);
        if (group != null) {
            args.putString("groupname", group.getGroupName());
            args.putString("groupid", group.getGroupId());
        }
        fragment.setArguments(args);
        // Reloading on every dismiss picks up a new or renamed group whether or not anything
        // changed.
        fragment.setDismissListener(dialog -> loadGroups());
        BaseIrisActivity activity = getIrisActivity();
        // When getIrisActivity returns null, the dialog is not shown and nothing else happens.
        if (activity != null) {
            activity.getDialogManager().showDialog(fragment, getChildFragmentManager(), AddGroupFragment.TAG);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Group group = (Group) adapter.getItem(position);
        if (group != null && getActivity() != null) {
            ((HomeScreenActivity) getActivity()).launchGroupMember(null, group);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_image_button) {
            showGroupNameDialog(null);
        } else if (view.getId() == R.id.swipeEdit) {
            // The edit and delete buttons of a swiped row carry their Group as the view tag; a
            // null tag on edit falls into the create path of showGroupNameDialog.
            showGroupNameDialog((Group) view.getTag());
        } else if (view.getId() == R.id.swipeDelete) {
            Group group = (Group) view.getTag();
            if (group != null) {
                Logger2.verbose(TAG, "Deleting the group " + group.getGroupName());
                // Progress is shown before the delete request, with this fragment passed as the
                // listener. onIndexChanged is where Utils.dismissDialog and the reload happen for
                // statuses 200, 300 and 400.
                Utils.showProgress(getActivity(), "");
                ContactsManager.getInstance().deleteGroup(group.getGroupId(), this);
            }
        }
    }

    public void setupViews(View root) {
        initToolbar();
        setToolbarTexts(getString(R.string.groups), null, null, null, null);

        nothingView = root.findViewById(R.id.nothingView);
        Utils.tintImageView((ImageView) root.findViewById(R.id.groups_big), R.color.SymbolicGray);
        ((TextView) root.findViewById(R.id.emptyText)).setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));

        ImageButton fabButton = root.findViewById(R.id.fab_image_button);
        fabButton.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButtonReverse), PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(fabButton, ColorStateList.valueOf(DynamicBranding.getBrandedColor(getAppContext(), R.color.PrimaryButton)));
        fabButton.setOnClickListener(this);
        // The add button is hidden unless Utils.isMessageGatewayValid() holds, so creating a group
        // from this screen is only reachable when that check passes.
        fabButton.setVisibility(Utils.isMessageGatewayValid() ? View.VISIBLE : View.GONE);

        groupList = root.findViewById(R.id.groupList);
        groupList.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        groupList.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        adapter = new GroupListAdapter(getActivity(), groups, this);
        groupList.setAdapter(adapter);
        ItemClickSupport.get(groupList).setItemClickListener(this);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setNavigationIcon(toolbar, 2131230823, null);
    }

    @Override
    protected void setNavigation(boolean isCancel, int iconResource, View.OnClickListener onClickListener) {
        ((HomeScreenActivity) getActivity()).setHomeButton(isCancel, onClickListener, iconResource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_groups, null, false);
        AnalyticsTracker.getInstance().trackScreen("Groups");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // The observer is registered before the first load, so a change made during that load
        // still triggers another one.
        groupsObserver = new GroupsObserver(handler);
        ContactsManager.getInstance().registerContactObserver(groupsObserver);
        loadGroups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (groupsObserver != null) {
            ContactsManager.getInstance().unregisterContactObserver(groupsObserver);
        }
        // Lets the home screen update its accessibility state after this screen is destroyed; this
        // step is skipped when the host is another activity.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).updateAccessibility();
        }
    }
}
