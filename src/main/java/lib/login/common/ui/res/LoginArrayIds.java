package lib.login.common.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Arrays of the login screen.
 */
public final class LoginArrayIds {

    public static final int login_menu = R.array.login_menu;
}
