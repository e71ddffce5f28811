/*
 * Resolves each brand color resource to an ARGB int through ContextCompat.getColor on the given
 * context, so the result follows that context's resources and theme. The methods hold no state and
 * read the resource on every call.
 */
package app.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import branding.BrandColors;

public class ThemeColors {

    public int getSurfaceColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.surface);
    }

    public int getStrokeColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.stroke);
    }

    public int getHighlightColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.highlight);
    }

    public int getAccentColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.accent);
    }
    /**
     * Reads the same accent resource as getAccentColor, so both return the same value.
     */
    public int getSecondaryAccentColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.accent);
    }
    /**
     * BrandingStyler uses this for button backgrounds, checked checkboxes and progress bar tint.
     */
    public int getTintColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.tint);
    }
    public int getDisabledColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.disabled);
    }
    public int getTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.text);
    }
    public int getHintColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.hint);
    }
    public int getIconColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.icon);
    }
    /**
     * BrandingStyler uses this as the base for its translucent field, disabled button and
     * unchecked checkbox colors.
     */
    public int getFocusColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.focus);
    }
    public int getPrimaryColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.primary);
    }
    public int getStatusBarColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.statusBar);
    }
    public int getTitleColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.title);
    }
    public int getSecondaryTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.secondaryText);
    }
    public int getErrorColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.error);
    }
    public int getLinkColor(Context ctx) {
        return ContextCompat.getColor(ctx, BrandColors.link);
    }

}
