/*
 * Holds color resource ids, not colors; resolve each through Resources or ContextCompat.getColor
 * before drawing. Most share the resource's name, but statusBar, title and secondaryText alias
 * differently named colors, so a brand change to those resources affects them too.
 */
package branding;

import com.belrito.ucaas.beta.R;

/**
 * Colors of the branded login screen.
 */
public final class BrandColors {

    public static final int surface = R.color.surface;
    public static final int stroke = R.color.stroke;
    public static final int highlight = R.color.highlight;
    public static final int accent = R.color.accent;
    public static final int tint = R.color.tint;
    public static final int disabled = R.color.disabled;
    public static final int text = R.color.text;
    public static final int hint = R.color.hint;
    public static final int icon = R.color.icon;
    public static final int focus = R.color.focus;
    public static final int primary = R.color.primary;
    public static final int statusBar = R.color.PrimaryBackground;
    public static final int title = R.color.PrimaryContentText;
    public static final int secondaryText = R.color.SecondaryContentText;
    public static final int error = R.color.error;
    public static final int link = R.color.link;
}
