/*
 * Resolves the app's theme colors from color resources and applies them to views, such as chat
 * bubble backgrounds and tints, a button color state list, and tinted drawables. Every color
 * getter goes through ContextCompat.getColor with the given Context, so results follow that
 * context's resources. Only the color state list combines colors, adding half transparency for the
 * disabled state. A few hooks return null or leave the view unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.ui.ColorIds;
import app.ui.res.DrawableRes2;

public class ThemeColors2 {

    public ThemeColors2() {
    }

    public int getPrimaryColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.primary);
    }

    /**
     * SRC_ATOP paints the tint only where the drawable is opaque, so the shape keeps its alpha.
     * Returns null when the resource gives no drawable.
     */
    public static Drawable tintDrawable(int resId, int tintColor, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    public Drawable getDefaultDrawable() {
        return null;
    }

    public ColorStateList getColorStateList(Context ctx) {
        // A ColorStateList uses the first state set that matches, so order matters. Enabled views
        // get the accent color, disabled views get the accent at half alpha, and the wildcard
        // makes anything else transparent.
        int[][] states = {
                {android.R.attr.state_enabled},
                {-android.R.attr.state_enabled},
                StateSet.WILD_CARD
        };
        int[] colors = {
                getAccentColor(ctx),
                applyAlpha(getAccentColor(ctx), 0.5f),
                ContextCompat.getColor(ctx, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    public int getSecondaryColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.secondary);
    }

    public int getTertiaryColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.tertiary);
    }

    public int getHighlightColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.highlight);
    }

    public int getIncomingColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.incoming_bubble);
    }

    public int getOutgoingColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.outgoing_bubble);
    }

    public int getDisabledColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.disabled);
    }

    public int getAccentColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.accent);
    }

    public int getDividerColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.divider);
    }

    public int getHintColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.hint);
    }

    public int getErrorColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.error);
    }

    public int getBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.background);
    }

    public int getLinkColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.link);
    }

    /**
     * The background must be a GradientDrawable, or the cast throws. A view with no background is
     * left alone.
     */
    public void applyBubbleColor(Context ctx, View bubble, boolean isOutgoing) {
        GradientDrawable background = (GradientDrawable) bubble.getBackground();
        if (background != null) {
            if (isOutgoing) {
                background.setColor(getOutgoingColor(ctx));
            } else {
                background.setColor(getIncomingColor(ctx));
            }
        }
    }

    /**
     * Sets a tint on the existing background rather than changing the drawable's own color, so it
     * also works for non-gradient backgrounds.
     */
    public void applyBubbleTint(Context ctx, View view, boolean isOutgoing) {
        ViewCompat.setBackgroundTintList(view,
                ColorStateList.valueOf(isOutgoing ? getOutgoingColor(ctx) : getIncomingColor(ctx)));
    }

    public int getPrimaryTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.primaryText);
    }

    public int getSecondaryTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.secondaryText);
    }

    public int getHeaderColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.headerBackground);
    }

    public int getMenuBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, ColorIds.menuBackground);
    }

    public int getCallIconRes() {
        return DrawableRes2.callIcon;
    }

    public void styleEditText(EditText editText) {
    }

    public void styleButton(Button button) {
    }

    /**
     * Scales only the alpha channel. An opaque color with factor 0.5 gives round(255 × 0.5) = 128,
     * and the red, green and blue channels stay the same.
     */
    private int applyAlpha(int color, float alphaFactor) {
        int alpha = (int) Math.round(Color.alpha(color) * alphaFactor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
