/*
 * A dialog list built from the caller's current transfer settings and from the recent transfer
 * targets kept in preferences. The setters must be called before the view is created, because
 * onViewCreated loads the recent targets and builds the rows from them. The rows are a
 * do-not-transfer row tagged -1, one row per recent target tagged with its list index, and a
 * phone-number input row. Row clicks only move the selection. Closing through the toolbar runs
 * applyTransferCall, which reports the outcome to the parent fragment and stores the chosen target
 * with saveRecentTransferCall.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.CallUser;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;

/**
 * "Transfer calls to" option of the personal assistant (PresenceAdvanceFragment): do not transfer,
 * one of the recently used transfer targets, or a number typed in. Closing the popup hands the choice to
 * PresenceAdvanceFragment.setTransferCall; a typed number joins the recent transfer targets.
 */
public class AdvanceTransferCallFragment extends BaseDialogFragment implements View.OnClickListener, ItemClickSupport.ItemClickListener {
    public static final String TAG = AdvanceTransferCallFragment.class.getSimpleName();

    /**
     * Preference key under which the recent targets are stored; saveRecentTransferCall and
     * onViewCreated must use the same key.
     */
    private static final String RECENT_TRANSFER_CALLS = "NoRecentTransferCall";

    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private ArrayList<ViewConfig> items;
    private ArrayList<CallUser> recentTransferCalls;
    private boolean transferCallEnabled;
    private CallUser transferCallUser;
    private String transferCallNumber;
    /** The number the "transfer to a number" field showed when the popup opened. */
    private String shownNumber;

    /**
     * Keeps the given transfer target first in the recent transfer targets (at most 5, the newest
     * one selected).
     */
    public static void saveRecentTransferCall(CallUser transferCall) {
        // Targets without a number are ignored, because the number is what identifies a duplicate.
        if (transferCall == null || TextUtils.isEmpty(transferCall.getNumber())) {
            return;
        }
        ArrayList<CallUser> recent = PreferenceUtil.getPresenceList(RECENT_TRANSFER_CALLS);
        if (recent == null) {
            recent = new ArrayList<>();
        }
        // Walking backwards keeps removals from shifting entries not yet visited. Example: with
        // stored numbers A, B, C, D, E, saving C gives C, A, B, D, E; saving a new F then gives F,
        // A, B, C, D, E, which is trimmed to F, A, B, C, D.
        for (int i = recent.size() - 1; i >= 0; i--) {
            CallUser saved = recent.get(i);
            if (transferCall.getNumber().equals(saved.getNumber())) {
                recent.remove(i);
            } else {
                saved.setSelected(false);
            }
        }
        transferCall.setSelected(true);
        recent.add(0, transferCall);
        while (recent.size() > 5) {
            recent.remove(recent.size() - 1);
        }
        PreferenceUtil.putPresenceList(RECENT_TRANSFER_CALLS, recent);
    }

    public void setTransferCallEnabled(boolean transferCallEnabled) {
        this.transferCallEnabled = transferCallEnabled;
    }

    public void setTransferCallUser(CallUser transferCallUser) {
        this.transferCallUser = transferCallUser;
    }

    public void setTransferCallNumber(String transferCallNumber) {
        this.transferCallNumber = transferCallNumber;
    }

    private String getDisplayText(CallUser user) {
        return TextUtils.isEmpty(user.getDisplayName()) ? user.getNumber() : user.getDisplayName();
    }

    private ArrayList<ViewConfig> buildTransferItems() {
        ArrayList<ViewConfig> result = new ArrayList<>();
        // matched starts true when transfer is off, so no recent row gets selected and the
        // do-not-transfer row is the only selected one.
        boolean matched = !transferCallEnabled;
        // A chosen user's number takes precedence over a bare number.
        String current = transferCallUser != null ? transferCallUser.getNumber() : transferCallNumber;

        ViewConfig item = new ViewConfig();
        item.setType(64);
        item.setTag(-1);
        item.setLabel(getString(R.string.presence_nordic_dnt));
        item.setSelected(!transferCallEnabled);
        result.add(item);

        for (int i = 0; i < recentTransferCalls.size(); i++) {
            CallUser user = recentTransferCalls.get(i);
            item = new ViewConfig();
            item.setType(64);
            item.setTag(i);
            item.setLabel(getDisplayText(user));
            item.setSubLabel(user.getCallType());
            // Only the first recent row whose number equals the current target is selected, and
            // later rows with the same number stay unselected. Example: current 123 with recent
            // numbers 456 and 123 selects the second recent row.
            boolean selected = transferCallEnabled && !matched && !TextUtils.isEmpty(current)
                    && current.equals(user.getNumber());
            item.setSelected(selected);
            matched |= selected;
            result.add(item);
        }

        item = new ViewConfig();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_PHONE);
        item.setLabel(getString(R.string.transferToNumber));
        // The input row is prefilled only when transfer is on and no recent row matched, for
        // example current 789 with recents 456 and 123. shownNumber keeps that text so
        // applyTransferCall can tell a newly typed number from the prefilled one.
        shownNumber = !matched && transferCallEnabled ? current : null;
        item.setStatus(shownNumber);
        result.add(item);
        return result;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        ViewConfig clicked = (ViewConfig) adapter.getItem(position);
        // Only the selectable rows of type 64 react, so taps on the input row change nothing here.
        if (clicked == null || clicked.getType() != 64) {
            return;
        }
        for (ViewConfig item : items) {
            if (item.getType() == 64) {
                // Rows are compared by identity, so exactly one selectable row ends up selected;
                // the list is shared with the adapter, so the redraw shows the change.
                item.setSelected(item == clicked);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void applyTransferCall() {
        // Outside a PresenceAdvanceFragment there is nothing to report to, and nothing is saved.
        if (!(getParentFragment() instanceof PresenceAdvanceFragment)) {
            return;
        }
        PresenceAdvanceFragment parent = (PresenceAdvanceFragment) getParentFragment();
        String typedNumber = null;
        for (ViewConfig item : items) {
            if (item.getType() == 4) {
                typedNumber = item.getStatus();
            }
        }
        // a number typed in now is the choice, else the selected row
        if (!TextUtils.isEmpty(typedNumber) && !typedNumber.trim().equals(shownNumber)) {
            // A typed number takes precedence over any selected row. It becomes the newest recent
            // target before the parent is told that transfer is on, with that number and no user.
            Logger2.debug(TAG, "Transfer calls to a typed number");
            CallUser user = new CallUser();
            user.setNumber(typedNumber.trim());
            saveRecentTransferCall(user);
            parent.setTransferCall(null, true, user.getNumber());
            return;
        }
        // Without a new typed number, the selected row decides: tag -1 turns transfer off, and any
        // other tag indexes recentTransferCalls. If no row is selected, as when the prefilled
        // number is left unchanged, the parent is not called.
        for (ViewConfig item : items) {
            if (item.getType() == 64 && item.isSelected()) {
                if (item.getTag() == -1) {
                    parent.setTransferCall(null, false, null);
                } else {
                    CallUser user = recentTransferCalls.get(item.getTag());
                    // Reusing a recent target moves it to the front of the stored list.
                    saveRecentTransferCall(user);
                    parent.setTransferCall(user, true, user.getNumber());
                }
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.toolbar_close) {
            // Closing the popup is the only path that applies the choice, and it runs before the
            // dismissal.
            applyTransferCall();
            dismiss();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(getString(R.string.presence_nordic_transfer_call));
        setActionVisibility(View.GONE);
        setActionClickListener(1, this);
        setNavigationIconResource(R.drawable.ic_ic_os_cross_normal);
        setNavigationVisibility(View.VISIBLE);

        // The recent targets are loaded before buildTransferItems, which indexes them; an absent
        // list becomes empty, so only the do-not-transfer and input rows appear.
        recentTransferCalls = PreferenceUtil.getPresenceList(RECENT_TRANSFER_CALLS);
        if (recentTransferCalls == null) {
            recentTransferCalls = new ArrayList<>();
        }
        items = buildTransferItems();
        adapter = new PreferenceAdapter(getActivity(), items);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.get(recyclerView).setItemClickListener(this);
    }
}
