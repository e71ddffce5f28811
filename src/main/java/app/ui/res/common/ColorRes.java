package app.ui.res.common;

import com.belrito.ucaas.beta.R;

/**
 * Colors and drawables of the call screen.
 */
public final class ColorRes {

    public static final int tintColorRes = R.color.tintColorRes;
    public static final int dividerRes = R.drawable.divider_res;
    public static final int cacheColorHintRes = R.color.cacheColorHintRes;
}
