/*
 * Re-exports the dimension resource ids used by the button dialog; resolve them through Resources
 * to get sizes in pixels.
 */
package lib.ui;

import com.belrito.ucaas.beta.R;

/**
 * Dimensions of the button dialog.
 */
public final class DialogDimens {

    public static final int spacingMedium = R.dimen.spacingMedium;
    public static final int spacingSmall = R.dimen.spacingSmall;
    public static final int spacingLarge = R.dimen.spacingLarge;
    public static final int minWidth = R.dimen.minWidth;
}
