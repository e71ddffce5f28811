/*
 * View holder for broadcast chat items. It adds the broadcast icon and the message text to the
 * common message row views, and makes both visible as soon as the holder is created.
 */
package app.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.ucaas.beta.R;

public class BroadcastViewHolder extends MessageViewHolder {

    private ImageView broadcastImage;
    private TextView messageText;

    /**
     * Both views are looked up in itemView, so the inflated layout must contain them before
     * setVisibility runs.
     */
    public BroadcastViewHolder(View itemView, int chatType) {
        super(itemView, chatType);
        broadcastImage = itemView.findViewById(R.id.chatBroadcast);
        broadcastImage.setVisibility(View.VISIBLE);
        messageText = itemView.findViewById(R.id.chatMessage);
        messageText.setVisibility(View.VISIBLE);
    }

    public ImageView getBroadcastImage() {
        return broadcastImage;
    }

    public TextView getMessageText() {
        return messageText;
    }
}
