package lib.ui;

import com.belrito.ucaas.beta.R;

/**
 * View ids of the button dialog and its lists.
 */
public final class DialogIds {

    public static final int positiveButton = R.id.positiveButton;
    public static final int neutralButton = R.id.neutralButton;
    public static final int negativeButton = R.id.negativeButton;
    public static final int itemLabel = R.id.itemLabel;
}
