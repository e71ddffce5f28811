/*
 * Shows Notification2 items as rows with a message, a time, an icon and action links (clear, retry
 * or update, view, and an expand arrow), sending every click to the one listener given to the
 * constructor. onBindViewHolder resets each recycled row and writes the notification id into each
 * clickable view's tag. It then adjusts the rows for a few special ids. A notification's line
 * count is cached on the item, with -1 meaning not yet measured. In that case, binding posts
 * measureLines, which records the laid-out line count and then calls bindNotification.
 * selectedPositions holds the adapter positions of expanded rows, and toggleSelection changes it
 * without refreshing any view.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;

import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {
    /**
     * Holds adapter positions, not notification ids, and is checked with contains on each bind.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private Context context;
    private View.OnClickListener clickListener;
    private ArrayList<Notification2> notifications;
    private LayoutInflater inflater;

    public NotificationsAdapter(Context context, ArrayList<Notification2> notifications, View.OnClickListener ocl) {
        this.context = context;
        this.notifications = notifications;
        // Fetched once here and reused by every onCreateViewHolder call.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = ocl;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout params resolve while
        // RecyclerView does the attaching.
        View view = inflater.inflate(R.layout.notifications_item, viewGroup, false);
        return new NotificationViewHolder(view);
    }

    // Messages longer than two lines get an expand/collapse toggle
    private void bindNotification(@NonNull NotificationViewHolder holder, int position) {
        // Example: with 5 total lines and the position selected, the message shows all 5 lines on
        // the NotificationBackground colour; unselected, it is cut to 2 lines on
        // ControlBackground. With 2 or fewer lines, only the arrow is hidden.
        Notification2 notification = notifications.get(position);
        int lines = notification.getTotalLines();
        // Hidden first so that only the lines > 2 branch can show it.
        holder.getMore().setVisibility(View.GONE);
        if (lines > 2) {
            holder.getMore().setVisibility(View.VISIBLE);
            if (selectedPositions.contains(position)) {
                Drawable drawable = Utils.tintDrawableCompat(2131230815, R.color.PrimaryButton);
                holder.getMore().setImageDrawable(drawable);
                holder.getMessage().setLines(notification.getTotalLines());
                holder.getRoot().setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.NotificationBackground));
            } else {
                Drawable drawable = Utils.tintDrawableCompat(2131230819, R.color.PrimaryButton);
                holder.getMore().setImageDrawable(drawable);
                holder.getMessage().setLines(2);
                holder.getRoot().setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ControlBackground));
            }
        }
    }

    // Runs after layout, once the message's line count is known
    private void measureLines(int position, NotificationViewHolder holder) {
        // Any exception is dropped and the row keeps what onBindViewHolder set, for example when
        // the position is out of range because the list shrank before the posted call ran.
        try {
            Notification2 notification = notifications.get(position);
            // Only an unmeasured (-1) count is filled in, so the first measurement is kept and
            // later binds of this item take the direct path in onBindViewHolder.
            if (notification.getTotalLines() == -1)
                notification.setTotalLines(holder.getMessage().getLineCount());
            bindNotification(holder, position);
        } catch (Exception ignored) {
        }
    }

    public void toggleSelection(int pos) {
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<>();
        }
        // indexOf boxes pos and searches by value, and remove(int) then deletes by that index.
        // Calling remove(pos) directly would delete whatever entry sits at index pos, so a second
        // toggle of position 7 would not undo the first.
        int index = selectedPositions.indexOf(pos);
        if (index != -1) {
            selectedPositions.remove(index);
        } else {
            selectedPositions.add(pos);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final NotificationViewHolder holder, final int position) {
        Notification2 ns = notifications.get(position);

        // Resets the arrow to the collapsed drawable, since a recycled holder may still show the
        // expanded one.
        Drawable drawable = Utils.tintDrawableCompat(2131230819, R.color.PrimaryButton);
        holder.getMore().setImageDrawable(drawable);
        Utils.tintImageView(holder.getIcon(), R.color.SymbolicRed);

        holder.getMessage().setText(ns.getMessage());
        // Recycled rows may carry visibility from another notification, so every action is reset
        // here before the id checks below narrow it.
        holder.getMore().setVisibility(View.VISIBLE);
        holder.getClear().setVisibility(View.VISIBLE);
        holder.getRetry().setVisibility(View.VISIBLE);
        holder.getView().setVisibility(View.GONE);
        // For an already measured item, bindNotification runs now, before the id checks, so those
        // checks have the last word on the arrow.
        if (ns.getTotalLines() != -1) {
            bindNotification(holder, position);
        } else {
            TextView tempView = holder.getMessage();
            // The line count is only known after the TextView is laid out, so the measurement is
            // queued on the view's message loop with this position and holder.
            tempView.post(() -> NotificationsAdapter.this.measureLines(position, holder));
        }

        // Each clickable view carries the notification id as its tag, which is how the shared
        // listener receives it along with the view.
        holder.getIcon().setTag(ns.getId());
        holder.getTime().setText(TimeFormatter.formatTime(context, ns.getNotificationTime()));
        holder.getClear().setOnClickListener(clickListener);
        holder.getClear().setTag(ns.getId());
        holder.getMore().setTag(ns.getId());
        holder.getView().setTag(ns.getId());
        holder.getMore().setOnClickListener(clickListener);
        holder.getRetry().setOnClickListener(clickListener);
        holder.getView().setOnClickListener(clickListener);
        // Notification id 1008 labels the retry action as update; every other id uses retry.
        if (ns.getId() == 1008) {
            holder.getRetry().setText(R.string.update);
        } else {
            holder.getRetry().setText(R.string.retry);
        }
        holder.getRetry().setTag(ns.getId());

        // Id 1012 shows only the view link.
        if (ns.getId() == 1012) {
            holder.getView().setVisibility(View.VISIBLE);
            holder.getMore().setVisibility(View.GONE);
            holder.getClear().setVisibility(View.GONE);
            holder.getRetry().setVisibility(View.GONE);
        }

        // Id 1018 shows no actions at all.
        if (ns.getId() == 1018) {
            holder.getClear().setVisibility(View.GONE);
            holder.getRetry().setVisibility(View.GONE);
            holder.getMore().setVisibility(View.GONE);
        }

        // Id 1019 keeps clear and adds the view link, hiding the arrow and retry.
        if (ns.getId() == 1019) {
            holder.getView().setVisibility(View.VISIBLE);
            holder.getMore().setVisibility(View.GONE);
            holder.getRetry().setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return (notifications != null) ? notifications.size() : 0;
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView message;
        private TextView time;
        private View root;
        private TextView clear;
        private AppCompatImageView more;
        private TextView retry;
        private TextView view;

        NotificationViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.notificationIcon);
            this.message = itemView.findViewById(R.id.notification);
            this.time = itemView.findViewById(R.id.notificationTime);
            this.clear = itemView.findViewById(R.id.clear);
            // Underlining through the paint flags makes these text actions look like links; it is
            // set once per holder, not on each bind.
            this.clear.getPaint().setUnderlineText(true);
            this.more = itemView.findViewById(R.id.more);
            this.retry = itemView.findViewById(R.id.retry);
            this.retry.getPaint().setUnderlineText(true);

            this.view = itemView.findViewById(R.id.view);
            this.view.getPaint().setUnderlineText(true);

            this.root = itemView.findViewById(R.id.notification_root);
        }

        public TextView getClear() {
            return clear;
        }

        public AppCompatImageView getMore() {
            return more;
        }

        public TextView getMessage() {
            return message;
        }

        ImageView getIcon() {
            return icon;
        }

        TextView getTime() {
            return time;
        }

        View getRoot() {
            return root;
        }

        public TextView getRetry() {
            return retry;
        }

        public TextView getView() {
            return view;
        }
    }
}
