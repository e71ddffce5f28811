/*
 * Row holder for a date separator in the chat list: looks up the date text view once and colors it
 * with the theme's link color from ChatManager.
 */
package app.chat.viewholder;

import app.ui.ViewIds;
import app.call.session.ChatManager;

import android.view.View;
import android.widget.TextView;

public class DateViewHolder extends MessageViewHolder {

    private TextView dateView;


    public DateViewHolder(View view) {
        super(view);

        dateView = view.findViewById(ViewIds.dateText);
        dateView.setTextColor(ChatManager.getInstance().getAvatarCache().getLinkColor(view.getContext()));
    }


    public TextView getDateView() {
        return dateView;
    }

}
