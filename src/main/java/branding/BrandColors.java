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
}
