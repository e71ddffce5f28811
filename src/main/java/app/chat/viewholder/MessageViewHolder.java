/*
 * Base row holder that every chat-list holder here extends. Its constructor runs before any
 * subclass lookup: it finds the root, content and title views and colors the title, title layout
 * and header from the theme object ChatManager returns. Callers reach the shared views through the
 * three getters.
 */
package app.chat.viewholder;

import app.ui.ViewIds;
import app.call.session.ChatManager;
import app.theme.ThemeColors2;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base view holder for the rows of the chat list; applies the theme colors to the shared title and header views.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout rootLayout;

    private RelativeLayout contentLayout;

    private TextView titleView;


    public MessageViewHolder(View view) {
        super(view);

        ThemeColors2 themeColors = ChatManager.getInstance().getAvatarCache();
        Context context = view.getContext();

        // Every layout used with this holder must contain these ids; titleView, titleLayout, the
        // divider and the header are used at once, so a missing one throws.
        rootLayout = view.findViewById(ViewIds.rootLayout);
        contentLayout = view.findViewById(ViewIds.contentLayout);
        titleView = view.findViewById(ViewIds.titleText);
        titleView.setTextColor(themeColors.getErrorColor(context));
        titleView.setBackgroundColor(themeColors.getPrimaryColor(context));

        // Looked up only to set its background; unlike the title text, no field keeps it.
        View titleLayout = view.findViewById(ViewIds.titleLayout);
        titleLayout.setBackgroundColor(themeColors.getBackgroundColor(context));

        // The divider background and header text share the accent color, so changing that one
        // theme entry recolors both.
        view.findViewById(ViewIds.headerDivider).setBackgroundColor(themeColors.getAccentColor(context));
        TextView header = view.findViewById(ViewIds.headerText);
        header.setTextColor(themeColors.getAccentColor(context));
        header.setBackgroundColor(themeColors.getPrimaryColor(context));

    }


    public RelativeLayout getContentLayout() {
        return contentLayout;
    }


    public RelativeLayout getRootLayout() {
        return rootLayout;
    }


    public TextView getTitleView() {
        return titleView;
    }

}
