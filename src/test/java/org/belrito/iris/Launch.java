/*
 * Boots the app under Robolectric through SignedIn and walks the user's way to the signed-in home
 * screen. Access code, server, user and password may be given as system properties; the last three
 * are null when the property is absent. A watcher prints each screen shown during sign-in. The
 * test then opens messages, call history and voice mail on the home screen, letting the app settle
 * and printing the screen after each.
 */
package org.belrito.iris;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: runs the app as a phone runs it (IrisApp, then the launcher activity of the manifest) against the
 * stand-in servers, goes the user's way to the signed-in home (SignedIn), and prints each screen it comes to.
 * mvn -q test -Dtest=Launch -DfailIfNoTests=false [-Daccess.code=CODE -Dserver=URL -Duser=NAME -Dpassword=PASSWORD]
 * [-Dlaunch.log=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        SignedIn session = new SignedIn(System.getProperty("access.code", SignedIn.WEBEX_ACCESS_CODE));
        session.server = System.getProperty("server");
        session.user = System.getProperty("user");
        session.password = System.getProperty("password");
        // Activities are printed in full; anything else the session shows is printed through its
        // toString.
        session.watcher = shown -> {
            if (shown instanceof Activity) {
                print((Activity) shown);
            } else {
                System.out.println("  " + shown);
            }
        };
        // before() must run first, since it performs the sign-in that sets session.home.
        session.before();
        HomeScreenActivity home = session.home;
        System.out.println("-> signed in");
        System.out.println("  open messages");
        home.showMessages();
        SignedIn.settle();
        SignedIn.settle();
        print(home);
        System.out.println("  open call history");
        home.onShowCallLog();
        SignedIn.settle();
        SignedIn.settle();
        print(home);
        System.out.println("  open voice mail");
        home.showVoiceMail();
        SignedIn.settle();
        print(home);
        // after() ends the session started by before().
        session.after();
    }

    static void print(Activity activity) {
        // The header line gives the activity's simple class name, its title and the action of its
        // intent.
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" " + activity.getIntent().getAction());
        print(activity.getWindow().getDecorView(), "  ");
        // Only FragmentActivity has support fragments. A dialog fragment is printed only while its
        // dialog exists and is showing, one level further indented under its class name.
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment
                    : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof androidx.fragment.app.DialogFragment
                        && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null
                        && ((androidx.fragment.app.DialogFragment) fragment).getDialog().isShowing()) {
                    System.out.println("  [" + fragment.getClass().getSimpleName() + "]");
                    print(((androidx.fragment.app.DialogFragment) fragment).getDialog().getWindow().getDecorView(), "    ");
                }
            }
        }
    }

    static void print(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with all its children, since the method
        // returns before the child loop.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            // Only the last page loaded through loadDataWithBaseURL is shown. Its HTML is turned
            // into text, whitespace runs are collapsed to single spaces, and the result is cut to
            // 160 characters. A 200-character text, for example, prints its first 160 characters
            // followed by "...".
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
                    Shadows.shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                String text = android.text.Html.fromHtml(page.data, 0).toString().trim().replaceAll("\\s+", " ");
                System.out.println(indent + "[page] " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            }
        }
        // A text view is printed only when its text or hint is non-empty, and the hint follows in
        // parentheses. Button is tested before EditText, so buttons are marked [button], and other
        // text views get no mark.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty()) {
                String kind = view instanceof Button ? "[button] " : view instanceof EditText ? "[field] " : "";
                System.out.println(indent + kind + text + (hint.isEmpty() ? "" : " (" + hint + ")"));
            }
        }
        // Children are printed at the same indent as their parent, giving a flat list in drawing
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
