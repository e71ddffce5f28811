package app.res.styleable;

import com.belrito.ucaas.beta.R;

/**
 * Styleables of the dial pad.
 */
public final class StyleableIds {

    public static final int[] dialPadLayoutParams = R.styleable.dialPadLayoutParams;
}
