/*
 * Holds dimension resource ids, not sizes; resolve each through Resources, e.g.
 * getDimensionPixelSize, before use.
 */
package branding;

import com.belrito.ucaas.beta.R;

/**
 * Dimensions of the branded login screen.
 */
public final class BrandDimens {

    public static final int editTextHeight = R.dimen.editTextHeight;
    public static final int focusStrokeWidth = R.dimen.focusStrokeWidth;
    public static final int strokeWidth = R.dimen.strokeWidth;
    public static final int buttonHeight = R.dimen.buttonHeight;
}
