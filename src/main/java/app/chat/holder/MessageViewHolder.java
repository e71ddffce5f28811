/*
 * Caches the views of a chat message row that all message types share, plus the chat type the
 * holder was created for. The shared views are the incoming layout, avatar, balloon, timestamps,
 * time-gap header, sender name and send-error icon. Every lookup happens once in the constructor,
 * so binding code reuses these references through the getters instead of searching the view tree
 * on each bind.
 */
package app.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.util.Utils;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set once at construction; nothing in the holder changes it on rebind.
     */
    private int chatType;

    private RelativeLayout incomingRoot;
    private ImageView profileImage;

    private View balloonRoot;
    private View messageRoot;
    private View dividerView;

    private TextView timestamp;
    private TextView timestampGap;
    private TextView timeView;
    private TextView senderName;
    private ImageView errorImage;
    private RelativeLayout timeGapRoot;

    /**
     * The constructor is package-private, so holders come from subclasses such as
     * BroadcastViewHolder or from code in this package. findViewById returns null for an id that
     * the inflated layout lacks, and the matching getter then returns null.
     */
    MessageViewHolder(View itemView, int chatType) {
        super(itemView);
        this.chatType = chatType;
        incomingRoot = itemView.findViewById(R.id.incoming_root);
        profileImage = itemView.findViewById(R.id.chatProfile);
        timestamp = itemView.findViewById(R.id.timestamp);
        timeGapRoot = itemView.findViewById(R.id.timeGap);
        timestampGap = itemView.findViewById(R.id.timestampgap);
        dividerView = itemView.findViewById(R.id.chatItemDivider);
        senderName = itemView.findViewById(R.id.senderName);
        messageRoot = itemView.findViewById(R.id.chatMessageRoot);
        balloonRoot = itemView.findViewById(R.id.baloonRootItem);
        errorImage = itemView.findViewById(R.id.msgSendErrorImg);
        timeView = itemView.findViewById(R.id.timeView);
        // The error icon is tinted red once here, so binding code does not have to tint it on
        // every bind.
        Utils.tintImageView(errorImage, R.color.SymbolicRed);
    }

    public View getBalloonRoot() {
        return balloonRoot;
    }

    public View getMessageRoot() {
        return messageRoot;
    }

    public View getDividerView() {
        return dividerView;
    }

    public int getChatType() {
        return chatType;
    }

    public RelativeLayout getIncomingRoot() {
        return incomingRoot;
    }

    public ImageView getErrorImage() {
        return errorImage;
    }

    public ImageView getProfileImage() {
        return profileImage;
    }

    public TextView getSenderName() {
        return senderName;
    }

    public RelativeLayout getTimeGapRoot() {
        return timeGapRoot;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public TextView getTimestamp() {
        return timestamp;
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }
}
