/*
 * Shows a short list of labelled menu entries in a RecyclerView, one inflated row per entry. Each
 * MenuItem2 pairs an integer id with a display label. A MenuViewHolder sets the label and tints it
 * with the primary text color from ChatManager's avatar cache. Callers find out which entry was
 * picked by passing the clicked row position to getItem and reading the entry's id.
 */
package app.ui.chat;

import app.ui.LayoutIds;
import app.ui.ViewIds;
import app.call.session.ChatManager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatMenuAdapter extends RecyclerView.Adapter<ChatMenuAdapter.MenuViewHolder> {
    /**
     * Backing list used directly for counts and lookups, so getItemCount and getItem reflect later
     * changes made to it by its owner.
     */
    private List<MenuItem2> items;
    private OnMenuItemListener menuListener;

    public ChatMenuAdapter(List<MenuItem2> items) {
        this.items = items;
    }

    public interface OnMenuItemListener {
        void onMenuItemClick(MenuViewHolder holder, int position);
    }

    private OnMenuItemListener getMenuListener() {
        return menuListener;
    }
    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    /**
     * Row holder that registers itself as the row's click handler and reaches back to its adapter
     * for the listener at click time.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        private ChatMenuAdapter adapter;

        MenuViewHolder(View itemView, ChatMenuAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            titleView = itemView.findViewById(ViewIds.menuItemTitle);
            // The color is fetched once per holder creation, not per bind, so recycled rows keep
            // the color from when they were inflated.
            titleView.setTextColor(ChatManager.getInstance().getAvatarCache().getPrimaryTextColor(itemView.getContext()));
        }

        public void bind(MenuItem2 item) {
            titleView.setText(item.getLabel());
        }

        @Override
        public void onClick(View view) {
            // A null listener makes the click a no-op; getAdapterPosition may be
            // RecyclerView.NO_POSITION if the row is being removed.
            OnMenuItemListener menuListener = adapter.getMenuListener();
            if (menuListener != null) {
                menuListener.onMenuItemClick(this, getAdapterPosition());
            }
        }
    }

    /**
     * Menu entry: the id is what callers switch on, and the label is the text shown in the row.
     */
    public static class MenuItem2 {
        private String label;
        private int id;

        public MenuItem2(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMenuAdapter.MenuViewHolder holder,
                                 int position) {
        MenuItem2 menuItem = items.get(position);
        holder.bind(menuItem);
    }

    @NonNull
    @Override
    public ChatMenuAdapter.MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                             int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.chatMenuItem, parent, false);
        return new MenuViewHolder(itemView, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position in the list.
        return position;
    }
}
