/*
 * Shows a list of links in a RecyclerView, one row per link with a title and a description.
 * onCreateViewHolder inflates a row and finds its two text views once, then onBindViewHolder fills
 * them for each position and hides any view whose text is null or empty.
 */
package org.belrito.iris.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.ucaas.beta.R;

import java.util.List;

public class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkViewHolder> {

    /**
     * This is the caller's own list, not a copy, and the row count and every bind read it
     * directly.
     */
    private List<LinkBean.Link> links;

    public LinkListAdapter(List<LinkBean.Link> supportLinkList) {
        this.links = supportLinkList;
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        LinkBean.Link link = links.get(position);

        String linkTitle = link.getTitle();
        String linkDescription = link.getDescription();

        // Rows are recycled, so visibility is set in both branches, or a view hidden for an
        // earlier link would stay hidden.
        if (!TextUtils.isEmpty(linkTitle)) {
            holder.titleView.setText(linkTitle);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(linkDescription)) {
            holder.descriptionView.setText(linkDescription);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.link_childitem, parent, false);
        return new LinkViewHolder(view);
    }

    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    @Override
    public long getItemId(int position) {
        // The ids are just positions, so a link's id shifts when links before it are inserted or
        // removed.
        return position;
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descriptionView;

        LinkViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once per row here, so binding avoids repeated searches.
            this.titleView = itemView.findViewById(R.id.label);
            this.descriptionView = itemView.findViewById(R.id.description);
        }
    }
}
