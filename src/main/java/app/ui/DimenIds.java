/*
 * Dimension resource ids of the chat screens. They are ids, not sizes, and become pixels through
 * Resources, for example with SipUtils.getDimensionPixelOffset2.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * Dimensions of the chat screens.
 */
public final class DimenIds {

    public static final int messageSpacingFirst = R.dimen.messageSpacingFirst;
    public static final int messageSpacing = R.dimen.messageSpacing;
    public static final int imageMaxWidth = R.dimen.imageMaxWidth;
    public static final int imageMaxHeight = R.dimen.imageMaxHeight;
    public static final int messageListBottomPadding = R.dimen.messageListBottomPadding;
    public static final int circular_progress_stroke_width = R.dimen.circular_progress_stroke_width;
    public static final int circular_progress_padding = R.dimen.circular_progress_padding;
}
