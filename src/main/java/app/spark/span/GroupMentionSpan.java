/*
 * Non-clickable character style for group mentions. It paints text fake-bold in the accent color
 * from ChatManager's avatar cache, read once in the constructor.
 */
package app.spark.span;

import app.call.session.ChatManager;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class GroupMentionSpan extends CharacterStyle implements UpdateAppearance {
    private int color;
    public static String mentionType = "all";
    GroupMentionSpan(Context context) {
        color = ChatManager.getInstance().getAvatarCache().getAccentColor(context);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setFakeBoldText(true);
    }
}
