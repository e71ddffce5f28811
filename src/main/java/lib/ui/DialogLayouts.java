package lib.ui;

import com.belrito.ucaas.beta.R;

/**
 * Layouts of the button dialog and its lists.
 */
public final class DialogLayouts {

    public static final int buttonBar = R.layout.button_bar;
    public static final int listItem = R.layout.list_item;
}
