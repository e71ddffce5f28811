/*
 * Re-exports integer resource ids from the app's generated R class for the login screen. The
 * constants are resource ids, not the index values themselves, so read them through Resources to
 * get the numbers.
 */
package lib.login.common.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Integers of the login screen.
 */
public final class LoginIntegerIds {

    public static final int login_menu_locale_index = R.integer.login_menu_locale_index;
    public static final int login_menu_name_index = R.integer.login_menu_name_index;
    public static final int login_menu_username_index = R.integer.login_menu_username_index;
    public static final int login_menu_email_index = R.integer.login_menu_email_index;
    public static final int login_menu_url_index = R.integer.login_menu_url_index;
}
