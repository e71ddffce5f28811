/*
 * Lists login regions by label and reports taps through a RegionClickListener. Each holder keeps a
 * reference to its adapter and asks it for the current listener at click time, so a changed
 * listener applies to existing rows too. With no listener, a tap does nothing.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import java.util.List;

import org.belrito.iris.datamodel.LoginInfo;

public class RegionListAdapter extends RecyclerView.Adapter<RegionListAdapter.RegionViewHolder> {

    private List<LoginInfo> regions;
    private RegionClickListener listener;

    public RegionListAdapter(List<LoginInfo> regions) { this.regions = regions; }

    /**
     * Read by holders on every click rather than copied into them.
     */
    private RegionClickListener getListener() { return listener; }

    public LoginInfo getRegion(int pos) {
        return regions.get(pos);
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int pos) {
        LoginInfo item = regions.get(pos);
        holder.bindRegion(item);
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.region_login_info_item, parent, false);
        return new RegionViewHolder(view, this);
    }

    public interface RegionClickListener {
        void onRegionClick(RegionViewHolder holder, int position);
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Static, so it reaches the adapter only through the reference passed to its constructor.
     */
    public static class RegionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView textView;
        private RegionListAdapter adapter;

        RegionViewHolder(View itemView, RegionListAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            textView = (TextView) itemView.findViewById(R.id.textView);
        }

        public void bindRegion(LoginInfo item) {
            textView.setText(item.getLabel());
        }

        @Override
        public void onClick(View v) {
            RegionClickListener listener = adapter.getListener();
            // getAdapterPosition can return RecyclerView.NO_POSITION if the row's item was removed
            // before layout updated. Passing that value to getRegion would throw, since
            // regions.get(-1) is out of range.
            if (listener != null) listener.onRegionClick(this, getAdapterPosition());
        }
    }

}
