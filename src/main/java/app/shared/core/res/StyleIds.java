/*
 * Re-exports the CircularProgressBar styleable. The array is what obtainStyledAttributes takes,
 * and each index constant is a position in the resulting TypedArray.
 */
package app.shared.core.res;

import com.belrito.ucaas.beta.R;

/**
 * Styleable of the circular progress bar.
 */
public final class StyleIds {

    public static final int[] CircularProgressBar = R.styleable.CircularProgressBar;
    /**
     * These indices are only valid against a TypedArray obtained with this exact array.
     */
    public static final int CircularProgressBar_progress = R.styleable.CircularProgressBar_progress;
    public static final int CircularProgressBar_strokeWidth = R.styleable.CircularProgressBar_strokeWidth;
    public static final int CircularProgressBar_padding = R.styleable.CircularProgressBar_padding;
    public static final int CircularProgressBar_color = R.styleable.CircularProgressBar_color;
    public static final int CircularProgressBar_backgroundColor = R.styleable.CircularProgressBar_backgroundColor;
}
