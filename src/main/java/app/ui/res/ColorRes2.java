/*
 * Mixes resource types despite the name: dividerDrawable and listDivider are drawable ids, the
 * rest are color ids, so each must go to the matching Resources call. ColorProvider resolves
 * textColor and tintColor.
 */
package app.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Colors and drawables of the call screen.
 */
public final class ColorRes2 {

    public static final int navigationTintColor = R.color.navigationTintColor;
    public static final int dividerDrawable = R.drawable.divider_drawable;
    public static final int cacheColorHint = R.color.cacheColorHint;
    public static final int tintColor = R.color.tintColor;
    public static final int textColor = R.color.textColor;
    public static final int listDivider = R.drawable.list_divider;
    public static final int listBackground = R.color.listBackground;
    public static final int listCacheColor = R.color.listCacheColor;
}
