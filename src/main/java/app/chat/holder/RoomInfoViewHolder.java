/*
 * Row holder for room event items in a chat thread. It renders the event text that MUCManager
 * builds for a room as HTML, and exposes the time-gap header views so the adapter can fill them.
 */
package app.chat.holder;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.contacts.MUCManager;

import org.belrito.iris.datamodel.db.MUCInfo;

public class RoomInfoViewHolder extends RecyclerView.ViewHolder {

    private TextView roomInfo;
    private RelativeLayout timeGapRoot;
    private TextView timestampGap;

    public RoomInfoViewHolder(View itemView) {
        super(itemView);
        roomInfo = itemView.findViewById(R.id.roomInfoView);
        timeGapRoot = itemView.findViewById(R.id.timeGap);
        timestampGap = itemView.findViewById(R.id.timestampgap);
    }

    public TextView getRoomInfo() {
        return roomInfo;
    }

    public RelativeLayout getTimeGapRoot() {
        return timeGapRoot;
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

    public void bindRoomInfo(MUCInfo room) {
        String eventMessage = MUCManager.getInstance().buildEventMessage(room);
        // The overload that takes flags exists from API 24 (N). Older devices use the
        // single-argument form, and both turn the HTML markup into styled text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            roomInfo.setText(Html.fromHtml(eventMessage, Html.FROM_HTML_MODE_COMPACT));
        } else {
            roomInfo.setText(Html.fromHtml(eventMessage));
        }
    }
}
