/*
 * Holds integer resource ids; Resources.getInteger gives the percentage, so a value of 40
 * corresponds to a view alpha of 0.4f.
 */
package branding;

import com.belrito.ucaas.beta.R;

/**
 * Alpha percentages of the branded login screen.
 */
public final class BrandIntegers {

    public static final int fieldBackgroundAlpha = R.integer.fieldBackgroundAlpha;
    public static final int buttonDisabledTextAlpha = R.integer.buttonDisabledTextAlpha;
    public static final int buttonDisabledAlpha = R.integer.buttonDisabledAlpha;
    public static final int checkBoxUncheckedAlpha = R.integer.checkBoxUncheckedAlpha;
}
