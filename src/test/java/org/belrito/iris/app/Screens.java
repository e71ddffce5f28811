package org.belrito.iris.app;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.NavItem;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What a user does on the signed-in home: clicks a left menu item or a list row; and what the XSI stand-in now holds. */
public final class Screens {
    private Screens() {
    }

    /** Opens the left menu and clicks its item with this id. */
    public static void menu(HomeScreenActivity home, int id) {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        click(menuRow(home, id));
    }

    /** The row of the left menu that shows the item with this id. */
    public static View menuRow(HomeScreenActivity home, int id) {
        // The menu's items are read from the activity by reflection. Their order is the adapter's
        // position order.
        List<NavItem> items = ReflectionHelpers.getField(home, "menuItems");
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                // Scrolling brings the row into the area that layout() lays out, so that its view
                // holder exists.
                menu.scrollToPosition(i);
                return layout(menu).findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // No item with that id is in the menu.
        throw new AssertionError("no menu item " + id);
    }

    /** Picks the option with this id from the home toolbar's menu, after checking that the screen shows it. */
    public static void option(HomeScreenActivity home, int id) {
        // The menu is rebuilt and the looper run before the check, so visibility reflects the
        // screen's current state.
        home.invalidateOptionsMenu();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu();
        assertTrue("option shown", menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
        menu.performIdentifierAction(id, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    public static void dialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != null && dialog.isShowing());
        // Only androidx and platform AlertDialogs are handled; any other dialog fails the cast.
        click(dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which));
    }

    /** Clicks the row of the list that shows this text. */
    public static void row(RecyclerView list, String text) {
        click(rowView(list, text));
    }

    /** The row of the list that shows this text. */
    public static View rowView(RecyclerView list, String text) {
        layout(list);
        // Only rows that are laid out are searched; a row further down than the 4000 px height is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row '" + text + "'");
    }

    /** Whether the list shows a row with this text now. */
    public static boolean lists(RecyclerView list, String text) {
        try {
            rowView(list, text);
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /** Clicks the view after checking that the user can: it is shown and enabled. */
    public static void click(View view) {
        // Unlike Screen.click, this does not go up to a parent that takes clicks, and it does not
        // wait: the view must already be shown and enabled.
        assertNotNull(view);
        assertTrue("shown", view.isShown());
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a phone screen, so that its rows are bound. */
    public static RecyclerView layout(RecyclerView list) {
        // A fixed 1080 × 4000 px area, measured EXACTLY, so the same rows are bound on every run
        // whatever the view's own size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The XSI-Actions document the stand-in serves now at this path of the signed-in user, e.g. "/services/DoNotDisturb". */
    public static String xsi(SignedIn session, String path) {
        return Tap.xsi(session, "GET", path);
    }

    /** Changes what the stand-in holds at this path of the signed-in user, as another of the user's devices or portals does. */
    public static void xsiPut(SignedIn session, String path, String xml) {
        try {
            HttpURLConnection http = Tap.connect(session, path);
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            http.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
            // Only 200 counts as success; any other code fails the test.
            assertTrue("PUT " + path, http.getResponseCode() == 200);
        } catch (java.io.IOException e) {
            // Network errors become test failures, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }
}
