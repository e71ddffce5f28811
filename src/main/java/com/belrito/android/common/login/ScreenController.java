/*
 * Tracks which sign-in screen is current and shows or hides the status view to match. showScreen
 * records the screen and hides the status for OTHER_SCREEN. For the other screens it shows the
 * status and, when it is a TextView, gives it the provider's title colour and the server or login
 * title.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrito.ucaas.beta.R;

import app.call.session.LoginManager;

/**
 * Which screen of the sign-in activity shows; the status line (the branded title) shows with the server and
 * credentials screens only.
 */
public class ScreenController {

    public enum Screen {
        SERVER_SCREEN,
        CREDENTIALS_SCREEN,
        OTHER_SCREEN
    }

    private final Activity activity;
    private final View statusView;
    /**
     * Starts as OTHER_SCREEN, but the status view's visibility is untouched until the first
     * showScreen call.
     */
    private Screen screen = Screen.OTHER_SCREEN;

    public ScreenController(Activity activity, View statusView) {
        this.activity = activity;
        this.statusView = statusView;
    }

    public Screen getScreen() {
        return screen;
    }

    public void showScreen(Screen screen) {
        this.screen = screen;
        if (screen == Screen.OTHER_SCREEN) {
            statusView.setVisibility(View.GONE);
            return;
        }
        statusView.setVisibility(View.VISIBLE);
        if (statusView instanceof TextView) {
            TextView status = (TextView) statusView;
            status.setTextColor(LoginManager.getInstance().getProvider().getTitleColor(activity));
            status.setText(screen == Screen.SERVER_SCREEN ? R.string.login_server_title : R.string.login);
        }
    }
}
