/*
 * Assigns each contact row to one of two sticky header groups and fills the header view for each
 * group. getHeaderId sorts rows by type and id, and bindHeader turns that group into a title. The
 * header is shown only while setSearchString has set a non-empty string.
 */
package org.belrito.iris.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.xsi.contact.Contact2;

import com.belrito.ucaas.beta.R;

import java.util.List;

import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.util.DynamicBranding;

public class DirectoryHeaderAdapter implements org.belrito.iris.customviews.StickyHeaderAdapter<DirectoryHeaderAdapter.StickyHeaderViewHolder> {
    /**
     * The caller's list itself, read again on every header query.
     */
    private List<Contact2> contacts;
    private String searchString;

    public DirectoryHeaderAdapter(List<Contact2> finalList) {
        contacts = finalList;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns -1 for an empty list or a position past the end, so those rows belong to no
        // header group.
        if (contacts == null || contacts.size() == 0 || position >= contacts.size())
            return -1;

        Contact2 contactInfo = contacts.get(position);
        if (contactInfo instanceof ContactNumbers)
            return 1;

        // Local contacts, ContactNumbers entries and rows whose id is "-100" or "-300" share
        // header 1; every other contact gets header 2.
        if (contactInfo.isLocalContact())
            return 1;
        else if (contactInfo.getId() != null &&
                (contactInfo.getId().equalsIgnoreCase("-100")
                        || contactInfo.getId().equalsIgnoreCase("-300")))
            return 1;
        else
            return 2;

    }

    @Override
    public void bindHeader(StickyHeaderViewHolder headerViewHolder, int position) {
        if (getHeaderId(position) == 1) {
            headerViewHolder.titleView.setText(R.string.quick_results);
        } else {
            headerViewHolder.titleView.setText(R.string.directory);
        }
        // With no search string the header is hidden, even though its title has already been set.
        if (TextUtils.isEmpty(searchString)) {
            headerViewHolder.headerView.setVisibility(View.GONE);
        } else {
            headerViewHolder.headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public StickyHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_sticky_header,
                parent, false);
        return new StickyHeaderViewHolder(view);
    }

    public void setSearchString(String mSearchString) {
        this.searchString = mSearchString;
    }

    class StickyHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View headerView;

        /**
         * Header text and background colors are taken from the branded palette once, when the
         * holder is created.
         */
        StickyHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.messages_header);
            headerView = itemView.findViewById(R.id.messages_header_id);
            titleView.setTextColor(DynamicBranding.getBrandedColor(org.belrito.iris.util.Utils.getContext(), R.color.HeadersText));
            titleView.setBackgroundColor(DynamicBranding.getBrandedColor(org.belrito.iris.util.Utils.getContext(), R.color.HeadersBackground));
        }
    }
}
