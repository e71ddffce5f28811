/*
 * Re-exports style resource ids for the button dialog, its title text and its message text from
 * the generated R class.
 */
package lib.ui;

import com.belrito.ucaas.beta.R;

/**
 * Styles of the button dialog.
 */
public final class ThemeIds {

    public static final int dialog = R.style.dialog;
    public static final int titleText = R.style.titleText;
    public static final int messageText = R.style.messageText;
}
