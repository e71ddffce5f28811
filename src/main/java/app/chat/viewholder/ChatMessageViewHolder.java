/*
 * Holds the views of one chat-message row in the RecyclerView list. The superclass constructor
 * runs first and colors the shared title and header views; this constructor then looks up each
 * message view once by its ViewIds id, colors the sender and message text from the ChatManager
 * theme object, and stores the chat type it was given. Nothing here binds message data: callers
 * fill the row through the getters. Every id looked up must exist in the inflated layout, because
 * senderView, messageView and footerLayout are used at once and a missing view throws
 * NullPointerException here.
 */
package app.chat.viewholder;

import app.ui.ViewIds;
import app.call.session.ChatManager;
import app.theme.ThemeColors2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This is the view holder that we display for chat messages.
 */
public class ChatMessageViewHolder extends MessageViewHolder {

    /**
     * Stored unchanged from the constructor and only read back through getChatType; nothing in
     * this class branches on it.
     */
    private int chatType;

    private LinearLayout footerLayout;

    // chat message views
    private TextView messageView;

    private RelativeLayout bubbleLayout;

    private ImageView avatarView;

    private ImageView iconView;

    private TextView senderView;

    private View statusView;

    private TextView timeView;

    private View readReceiptView;


    public ChatMessageViewHolder(View view, int chatType) {
        super(view);

        ThemeColors2 themeColors = ChatManager.getInstance().getAvatarCache();

        this.chatType = chatType;

        avatarView = view.findViewById(ViewIds.avatarImage);

        senderView = view.findViewById(ViewIds.senderText);
        senderView.setTextColor(themeColors.getErrorColor(view.getContext()));

        statusView = view.findViewById(ViewIds.statusView);

        timeView = view.findViewById(ViewIds.timeText);

        readReceiptView = view.findViewById(ViewIds.readReceiptView);

        iconView = view.findViewById(ViewIds.iconImage);

        bubbleLayout = view.findViewById(ViewIds.bubbleLayout);

        // hyperlink all links with the correct color
        messageView = view.findViewById(ViewIds.messageText);
        // Forced visible so a recycled or inflated row never starts with its text hidden.
        messageView.setVisibility(View.VISIBLE);
        int color = themeColors.getDividerColor(view.getContext());
        messageView.setTextColor(color);
        messageView.setLinkTextColor(color);

        footerLayout = view.findViewById(ViewIds.footerLayout);
        // Starts GONE so it takes no space in the row until a caller makes it visible.
        footerLayout.setVisibility(View.GONE);
    }


    public LinearLayout getFooterLayout() {
        return footerLayout;
    }


    public View getReadReceiptView() {
        return readReceiptView;
    }

    public View getStatusView() {
        return statusView;
    }


    public TextView getMessageView() {
        return messageView;
    }


    public RelativeLayout getBubbleLayout() {
        return bubbleLayout;
    }


    public int getChatType() {
        return chatType;
    }


    public ImageView getIconView() {
        return iconView;
    }


    public ImageView getAvatarView() {
        return avatarView;
    }


    public TextView getTimeView() {
        return timeView;
    }


    public TextView getSenderView() {
        return senderView;
    }

}
