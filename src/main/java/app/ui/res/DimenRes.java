/*
 * Dimension resource ids of the call screen. Resolve them to pixels through Resources, for
 * instance with SipUtils.getDimensionPixelOffset2, which truncates to an int.
 */
package app.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Dimensions of the call screen.
 */
public final class DimenRes {

    public static final int avatarSize = R.dimen.avatarSize;
    public static final int dialogPaddingBottom = R.dimen.dialogPaddingBottom;
    public static final int dialogPaddingSide = R.dimen.dialogPaddingSide;
    public static final int padding = R.dimen.padding;
    public static final int dialogPadding = R.dimen.dialogPadding;
    public static final int waitingTextSize = R.dimen.waitingTextSize;
}
