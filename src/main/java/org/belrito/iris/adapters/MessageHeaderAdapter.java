/*
 * Supplies sticky section headers for a message list that mixes plain messages and joined rooms.
 * getHeaderId gives each row its MessageBean's view type, so rows of equal type share one header
 * id, and bindHeader picks the title for that type. Headers appear only while the user's own room
 * feature is on and MUCManager reports at least one active room. setMessages swaps the list that
 * both methods read.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.contacts.MUCManager;
import app.contacts.RoomManager;

import java.util.List;

import org.belrito.iris.customviews.StickyHeaderAdapter;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;

public class MessageHeaderAdapter implements StickyHeaderAdapter<MessageHeaderAdapter.HeaderViewHolder>{

    private List<MessageBean> messages;

    public MessageHeaderAdapter(List<MessageBean> meetingList) {
        this.messages = meetingList;
    }
    @Override
    public long getHeaderId(int position) {
        // A null list or a position past the end falls back to -1 instead of throwing.
        if (messages != null && position < messages.size() ) {
            return messages.get(position).getMessageViewType();
        } else {
            return -1;
        }
    }

    @Override
    public void bindHeader(HeaderViewHolder viewholder, int position) {
        // Hide the header for an empty list or for a single item with the special ids -100 / -200
        if (messages != null && messages.size() <= 1) {
            // An empty list hides the header but does not return; the later checks still run and
            // also leave it hidden.
            if (messages.size() == 0) {
                viewholder.headerLayout.setVisibility(View.GONE);
            } else if ( messages.get(0) != null && ( "-100".equals(messages.get(0).getMsgId()) ||
                            "-200".equals(messages.get(0).getMsgId()) ) ) {
                viewholder.headerLayout.setVisibility(View.GONE);
                return;
            }
        }
       // These room checks run after the single-item case, so a lone -100 or -200 placeholder
       // stays hidden even when rooms are active.
       List<String> activeRooms = MUCManager.getInstance().getActiveRooms();
        if (!RoomManager.getInstance().isMyRoomEnabled() || activeRooms == null || activeRooms.size() == 0) {
            viewholder.headerLayout.setVisibility(View.GONE);
        } else if(messages != null && messages.size() > position) {
            MessageBean messageBean = messages.get(position);
            // Type 1 labels the block "messages" and type 2 "joined rooms"; types 3 and 4 clear
            // and hide it; any other type leaves the recycled holder's title and visibility as
            // they were.
            if(messageBean.getMessageViewType() ==1) { // message headers will set with messages
                viewholder.title.setText(R.string.messages);
                viewholder.headerLayout.setVisibility(View.VISIBLE);
            } else if(messageBean.getMessageViewType() ==2) { // rooms headers will set with joined rooms
                viewholder.title.setText(R.string.joined_rooms);
                viewholder.headerLayout.setVisibility(View.VISIBLE);
            } else if(messageBean.getMessageViewType() ==3
                    || messageBean.getMessageViewType() ==4) {
                viewholder.title.setText("");
                viewholder.headerLayout.setVisibility(View.GONE);
            }
        } else {
            viewholder.headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messages_list_header, parent, false);
        return new HeaderViewHolder(itemView);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private RelativeLayout headerLayout;
        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.messages_header);
            // Branded colours are applied once, when the holder is created, not on each bind.
            title.setTextColor(DynamicBranding.getBrandedColor(itemView.getContext(), R.color.HeadersText));
            title.setBackgroundColor(DynamicBranding.getBrandedColor(itemView.getContext(), R.color.HeadersBackground));
            headerLayout = itemView.findViewById(R.id.messages_header_id);
       }
    }

    /**
     * Only the reference changes; nothing is notified here.
     */
    public void setMessages(List<MessageBean> filteredObjects) {
        this.messages = filteredObjects;
    }
}
