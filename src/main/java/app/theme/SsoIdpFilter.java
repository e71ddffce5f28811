/*
 * Decides which SSO identity providers can be shown and what label each gets. Nine pairs of string
 * resources map a provider name to a label. A name that matches none of them, or an empty name,
 * has no label, and filterSupportedSsoIdps drops such providers.
 */
package app.theme;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.auth.token.ServerConfig;

import lib.login.common.ui.res.LoginStringIds;

import java.util.ArrayList;
import java.util.List;

public class SsoIdpFilter {

    /**
     * A mutable list shared through the class, starting empty; the methods here neither read nor
     * change it.
     */
    public static ArrayList<ServerConfig> cachedSsoIdps = new ArrayList<>();

    /**
     * Returns a new list that keeps the input order and holds only providers that have a label.
     * The input list is not changed.
     */
    public static List<ServerConfig> filterSupportedSsoIdps(@NonNull Context ctx, @NonNull List<ServerConfig> ssoIdps) {
        List<ServerConfig> ssoIdpFiltered = new ArrayList<>();
        for (ServerConfig serverConfig : ssoIdps) {
            if (!TextUtils.isEmpty(getSsoIdpLabel(ctx, serverConfig)))
                ssoIdpFiltered.add(serverConfig);
        }
        return ssoIdpFiltered;
    }

    /**
     * Compares the name case-insensitively with each configured name in order, and the first match
     * gives the label. An empty name or no match returns null, which the filter treats as
     * unsupported.
     */
    public static String getSsoIdpLabel(@NonNull Context ctx, @NonNull ServerConfig ssoIdp) {
        String name = ssoIdp.getName();
        if (TextUtils.isEmpty(name)) return null;
        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_default_name)))
            return ctx.getString(LoginStringIds.sso_idp_default_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_second_name)))
            return ctx.getString(LoginStringIds.sso_idp_second_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_third_name)))
            return ctx.getString(LoginStringIds.sso_idp_third_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_fourth_name)))
            return ctx.getString(LoginStringIds.sso_idp_fourth_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_fifth_name)))
            return ctx.getString(LoginStringIds.sso_idp_fifth_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_sixth_name)))
            return ctx.getString(LoginStringIds.sso_idp_sixth_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_seventh_name)))
            return ctx.getString(LoginStringIds.sso_idp_seventh_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_eighth_name)))
            return ctx.getString(LoginStringIds.sso_idp_eighth_label);

        if (name.equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_ninth_name)))
            return ctx.getString(LoginStringIds.sso_idp_ninth_label);

        return null;
    }

    public static boolean isDefaultSsoIdp(@NonNull Context ctx, @NonNull ServerConfig ssoIdp) {
        // Same case-insensitive test as the first check above. The name must not be null, because
        // equalsIgnoreCase is called on it.
        return ssoIdp.getName().equalsIgnoreCase(ctx.getString(LoginStringIds.sso_idp_default_name));
    }

}
