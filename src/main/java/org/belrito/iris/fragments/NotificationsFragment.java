/*
 * Shows the notifications currently held by SystemNotificationManager and reacts to the buttons on
 * each row. refreshList copies the manager's list into the one the adapter was given and toggles
 * the empty text. It runs when the view is created, on every start, and whenever the observer
 * registered between onStart and onStop reports a change. Row buttons carry the notification id as
 * their tag: clear removes it from the manager, more toggles the row's expanded state, and view or
 * retry finish the activity with that id as the result.
 */
package org.belrito.iris.fragments;

import app.contacts.SystemNotificationManager;
import app.log.Logger2;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.NotificationsAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.Notification2;

/**
 * The list of raised system notifications (SystemNotificationsActivity). A notification is cleared
 * with its clear button and expanded with its more button; view/retry/update hand the notification id
 * back to the home screen as the activity result ("id"), which acts on it.
 */
public class NotificationsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = NotificationsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView emptyText;
    private NotificationsAdapter adapter;
    private ArrayList<Notification2> notifications = new ArrayList<>();
    private NotificationObserver observer;
    /**
     * Built with the no-argument constructor, so it is bound to the creating thread's Looper, and
     * NotificationObserver's onChange runs on that thread.
     */
    private Handler handler = new Handler();

    class NotificationObserver extends ContentObserver {

        NotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (getActivity() != null) {
                refreshList();
            }
        }
    }

    public void refreshList() {
        // The list is refilled in place, not reassigned, so the reference given to
        // NotificationsAdapter stays current. A null from the manager leaves it empty and shows
        // emptyText. emptyText is already set on every call, because onViewCreated finds it before
        // its own call and the observer is registered only from onStart.
        notifications.clear();
        ArrayList<Notification2> raised = SystemNotificationManager.getInstance().getNotifications();
        if (raised != null) {
            notifications.addAll(raised);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        emptyText.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A linear search by id that returns -1 when the notification is not in the current list, e.g.
     * one already removed by the time its more button is clicked.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        // Clicks on views without an Integer tag are ignored, so only buttons bound to a
        // notification id act.
        if (!(v.getTag() instanceof Integer)) {
            return;
        }
        int id = (Integer) v.getTag();
        if (v.getId() == R.id.clear) {
            Logger2.debug(TAG, "Clearing notification " + id);
            SystemNotificationManager.getInstance().remove(id, true);
        } else if (v.getId() == R.id.more) {
            int position = indexOfId(id);
            if (position != -1) {
                // Toggles selection at that row's current position and redraws only that row.
                adapter.toggleSelection(position);
                adapter.notifyItemChanged(position);
            }
        } else if (v.getId() == R.id.retry || v.getId() == R.id.view) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent result = new Intent();
                result.putExtra("id", id);
                // Returns the id as RESULT_OK with the extra "id" and closes the activity; nothing
                // happens if the fragment is detached.
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            TextView title = getActivity().findViewById(R.id.toolbar_title);
            if (title != null) {
                title.setText(R.string.notifications);
            }
        }
        emptyText = view.findViewById(R.id.emptyText);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));
        adapter = new NotificationsAdapter(getContext(), notifications, this);
        recyclerView.setAdapter(adapter);
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is created once and kept across stop/start cycles, so onStop unregisters
        // the same instance that onStart registered.
        if (observer == null) {
            observer = new NotificationObserver(handler);
        }
        SystemNotificationManager.getInstance().registerObserver(observer);
        // Refreshes on every start to catch changes made while stopped, when no observer was
        // registered.
        refreshList();
    }

    @Override
    public void onStop() {
        SystemNotificationManager.getInstance().unregisterObserver(observer);
        super.onStop();
    }
}
