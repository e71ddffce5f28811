/*
 * Re-exports string resource ids for the login screen from the app's generated R class, so login
 * code can refer to them without importing R directly.
 */
package lib.login.common.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * Strings of the login screen.
 */
public final class LoginStringIds {

    public static final int login_domain = R.string.login_domain;
    public static final int sso_login_name = R.string.sso_login_name;
    public static final int sso_idp_default_name = R.string.sso_idp_default_name;
    /**
     * Identity providers for single sign-on come in name and label pairs: the default one, then
     * second through ninth, nine pairs in all. Each constant is a resource id, so the text is
     * resolved through Resources at runtime.
     */
    public static final int sso_idp_default_label = R.string.sso_idp_default_label;
    public static final int sso_idp_second_name = R.string.sso_idp_second_name;
    public static final int sso_idp_second_label = R.string.sso_idp_second_label;
    public static final int sso_idp_third_name = R.string.sso_idp_third_name;
    public static final int sso_idp_third_label = R.string.sso_idp_third_label;
    public static final int sso_idp_fourth_name = R.string.sso_idp_fourth_name;
    public static final int sso_idp_fourth_label = R.string.sso_idp_fourth_label;
    public static final int sso_idp_fifth_name = R.string.sso_idp_fifth_name;
    public static final int sso_idp_fifth_label = R.string.sso_idp_fifth_label;
    public static final int sso_idp_sixth_name = R.string.sso_idp_sixth_name;
    public static final int sso_idp_sixth_label = R.string.sso_idp_sixth_label;
    public static final int sso_idp_seventh_name = R.string.sso_idp_seventh_name;
    public static final int sso_idp_seventh_label = R.string.sso_idp_seventh_label;
    public static final int sso_idp_eighth_name = R.string.sso_idp_eighth_name;
    public static final int sso_idp_eighth_label = R.string.sso_idp_eighth_label;
    public static final int sso_idp_ninth_name = R.string.sso_idp_ninth_name;
    public static final int sso_idp_ninth_label = R.string.sso_idp_ninth_label;
}
