/*
 * Mention span for a person, drawn fake-bold in the accent color read at construction. It is a
 * ClickableSpan, but onClick is empty, so tapping it does nothing.
 */
package app.spark.span;

import app.call.session.ChatManager;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class PersonMentionSpan extends ClickableSpan {
    private final int color;

    public PersonMentionSpan(Context context) {
        color = ChatManager.getInstance().getAvatarCache().getAccentColor(context);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setFakeBoldText(true);
    }

    @Override
    public void onClick(@NonNull View widget) {
    }
}
