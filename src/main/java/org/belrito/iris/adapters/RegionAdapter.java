/*
 * Shows a list of strings as tappable rows from the region_login_info_item layout. Every bound
 * row's root view gets the id given to the constructor. Each holder is its own click handler and
 * keeps a reference to the adapter. On a click it asks the adapter for the listener at that moment
 * and does nothing when there is none.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.List;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {
    private List<String> items;
    private OnRegionItemClickListener clickListener;
    private int viewId;

    public RegionAdapter(List<String> objects, int id) {
        this.items = objects;
        this.viewId = id;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public OnRegionItemClickListener getClickListener() {
        return clickListener;
    }

    @NonNull
    @Override
    public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_login_info_item, parent, false);
        RegionViewHolder vh = new RegionViewHolder(view, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
        holder.bind(items.get(position));
        // All rows share this one id, so a click handler sees the same view id whichever row was
        // tapped.
        holder.itemView.setId(viewId);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return (items != null) ? items.size() : 0;
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        private RegionAdapter adapter;

        public RegionViewHolder(View itemView, RegionAdapter adapter) {
            super(itemView);

            // The holder handles its own row clicks, so the adapter never sets per-row listeners
            // while binding.
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            label = itemView.findViewById(R.id.textView);
        }

        public void bind(String item) {
            label.setText(item);
        }

        @Override
        public void onClick(View v) {
            OnRegionItemClickListener listener = adapter.getClickListener();
            if (listener != null) {
                // The position is read when the click happens, so it reflects any moves since
                // binding. While a row is being removed, RecyclerView can report NO_POSITION (-1),
                // and that value is passed on unchanged.
                listener.onItemClick(this, getAdapterPosition());
            }
        }


    }


    public interface OnRegionItemClickListener {
        void onItemClick(RegionViewHolder headerViewHolder, int position);
    }
}
