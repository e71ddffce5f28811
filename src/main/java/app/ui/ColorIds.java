/*
 * Color resource ids of the chat theme. They are ids, not ARGB values, so resolve them with
 * ContextCompat.getColor first, as ColorProvider does.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * Colors of the chat theme.
 */
public final class ColorIds {

    public static final int primary = R.color.primary;
    public static final int secondary = R.color.secondary;
    public static final int tertiary = R.color.tertiary;
    public static final int highlight = R.color.highlight;
    public static final int incoming_bubble = R.color.incoming_bubble;
    public static final int outgoing_bubble = R.color.outgoing_bubble;
    public static final int disabled = R.color.disabled;
    public static final int accent = R.color.accent;
    public static final int divider = R.color.divider;
    public static final int hint = R.color.hint;
    public static final int error = R.color.error;
    public static final int background = R.color.background;
    public static final int link = R.color.link;
    /**
     * From here on the field names differ from the resource names: primaryText reads
     * ChatPrimaryText, secondaryText reads HeadersText, headerBackground reads HeadersBackground
     * and menuBackground reads MenuBackground. Search by the resource name when editing.
     */
    public static final int primaryText = R.color.ChatPrimaryText;
    public static final int secondaryText = R.color.HeadersText;
    public static final int headerBackground = R.color.HeadersBackground;
    public static final int menuBackground = R.color.MenuBackground;
    public static final int deleteActionText = R.color.deleteActionText;
}
