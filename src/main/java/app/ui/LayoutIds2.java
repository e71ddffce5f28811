/*
 * Holds integer resource ids as constants: three fixed numeric dialog values and three menu ids
 * taken from the generated R class.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

public final class LayoutIds2 {

    public static final int dialogWidth = 2131558403;

    public static final int dialogHeight = 2131558408;

    public static final int dialogStyle = 2131558410;

    public static final int searchMenu = R.menu.search_menu;

    public static final int conversationMenu = R.menu.conversation_menu;

    public static final int renameMenu = R.menu.rename_menu;
}
