package app.ui.res.common;

import com.belrito.ucaas.beta.R;

/**
 * Drawables of the call screen.
 */
public final class DrawableRes {

    public static final int callQualityIcon = R.drawable.call_quality_icon;
}
