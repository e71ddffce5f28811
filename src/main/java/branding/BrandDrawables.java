package branding;

import com.belrito.ucaas.beta.R;

/**
 * Drawables of the branded login screen.
 */
public final class BrandDrawables {

    public static final int textCursor = R.drawable.text_cursor;
}
