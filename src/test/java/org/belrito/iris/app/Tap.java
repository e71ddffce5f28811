package org.belrito.iris.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DialPadFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What the user does on the home screen (taps on the views the user sees), and what Alice's XSI server holds. */
public final class Tap {
    private Tap() {
    }

    /** Taps a view, which the user can do only when it is shown and enabled. */
    public static void on(View view) {
        // A tap counts only where a user could make it, so a hidden or disabled view fails here
        // instead of being clicked.
        assertTrue(view + " can be tapped", view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** Taps the row of a list (scrolled to it) that shows the text, once the user can. */
    public static void row(RecyclerView list, String text) throws InterruptedException {
        on(find(list, text));
    }

    /** The row of a list (scrolled to it) that shows the text, once the user can tap it. */
    public static View find(RecyclerView list, String text) throws InterruptedException {
        // A one-element array, so the lambda can hand out the row it found.
        View[] row = new View[1];
        SignedIn.await("a row " + text + " to tap", 10, () -> {
            // Reset on each try, so a row that matched on an earlier try but no longer does is
            // never returned.
            row[0] = null;
            // Stops at the first row that shows the text; rows after it are not scrolled to.
            for (int i = 0; i < list.getAdapter().getItemCount() && row[0] == null; i++) {
                list.scrollToPosition(i);
                // Without a layout pass after scrolling, the position has no view holder to look
                // into. The 1080 x 1920 size only has to hold the scrolled-to row.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                row[0] = holder != null && shows(holder.itemView, text) ? holder.itemView : null;
            }
            // A matching row that is hidden or disabled keeps the wait going until it times out.
            return row[0] != null && row[0].isShown() && row[0].isEnabled();
        });
        return row[0];
    }

    private static boolean shows(View view, String text) {
        // A view that isn't VISIBLE hides its whole subtree, so text in a hidden child never makes
        // a row match.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text must match. contentEquals compares characters, so styled text matches its
        // plain form too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // For a view that isn't a ViewGroup, the loop runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the home screen's left menu and taps its item. */
    public static void menu(HomeScreenActivity home, String title) throws InterruptedException {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        // The drawer opens without animation, but its list may not be shown yet.
        SignedIn.await("the menu open", 10, menu::isShown);
        row(menu, title);
    }

    /** The screen shown under the tag, once it is there. */
    public static View screen(HomeScreenActivity home, String tag) throws InterruptedException {
        SignedIn.await(tag + " shown", 10, () -> {
            Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null;
        });
        // Looked up again after the wait; this is the fragment's view at that moment.
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Opens the dial pad from the menu and types the number on its keys (+ is a long press on 0). */
    public static View dialPad(HomeScreenActivity home, String number) throws InterruptedException {
        menu(home, home.getString(R.string.dialpad));
        return keys(screen(home, DialPadFragment.TAG), number);
    }

    /** Types the number on the keys of the dial pad shown (+ is a long press on 0). */
    public static View keys(View pad, String number) {
        // Indexed by digit: '7' - '0' = 7 gives button7. Only digits and + are handled; '-' gives
        // -3, outside the array.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : number.toCharArray()) {
            if (c == '+') {
                // A long press skips the shown-and-enabled check that on() makes.
                pad.findViewById(R.id.button0).performLongClick();
            } else {
                on(pad.findViewById(keys[c - '0']));
            }
        }
        return pad;
    }

    /** Sends a request to Alice's XSI-Actions (GET, or POST as another of her devices does) and returns the answer. */
    public static String xsi(SignedIn session, String method, String path) {
        try {
            return request(session, method, path);
        } catch (IOException e) {
            // Unchecked, so lambdas given to SignedIn.await can call this.
            throw new UncheckedIOException(e);
        }
    }

    private static String request(SignedIn session, String method, String path) throws IOException {
        HttpURLConnection request = connect(session, path);
        request.setRequestMethod(method);
        // For 400 and above the body comes from the error stream, so the server's error answer is
        // returned as text, not thrown.
        try (InputStream in = request.getResponseCode() < 400 ? request.getInputStream() : request.getErrorStream();
             Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return text.hasNext() ? text.next() : "";
        }
    }

    /** A connection to this path of the signed-in user at the XSI stand-in, with the user's credentials. */
    static HttpURLConnection connect(SignedIn session, String path) throws IOException {
        // path must start with "/", e.g. "/services/BroadWorksAnywhere" after the user id.
        HttpURLConnection http = (HttpURLConnection) new URL(session.xsi.getBaseUrl() + "/com.belrito.xsi-actions/v2.0/user/"
                + session.xsi.getUserId() + path).openConnection();
        // Basic credentials: Base64 of "userId:password" in UTF-8, set on each new connection.
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (session.xsi.getUserId() + ":" + session.xsi.getPassword()).getBytes(StandardCharsets.UTF_8)));
        return http;
    }
}
