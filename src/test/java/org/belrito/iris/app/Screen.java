package org.belrito.iris.app;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import org.robolectric.Shadows;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What a user of the signed-in home does with its views: opens the left menu, finds a text, clicks what they see. */
public final class Screen {
    private Screen() {
    }

    /** Opens the left menu and clicks its item of that title. */
    public static void menu(Activity home, String title) throws InterruptedException {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.START, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s, since the menu's rows are bound only after the drawer has opened and
        // the looper has run.
        SignedIn.await("the left menu shows " + title, 10, () -> text(home.findViewById(R.id.RecyclerView), title) != null);
        click(text(home.findViewById(R.id.RecyclerView), title));
    }

    /** The shown view whose text is the one given, under root (null if none). */
    public static View text(View root, String text) {
        // Depth-first: the view itself is checked before its children, and the first match in
        // child order wins. Views not shown are not matched, though their children are still
        // searched.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view, or the nearest of its parents that takes clicks, once the user could: shown and enabled, and
     * the screen drawn (a list's pending changes laid out).
     */
    public static void click(View view) throws InterruptedException {
        assertNotNull("nothing to click", view);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Goes up to the first parent with a click listener. If none has one, the loop stops at
        // the root view, and performClick below then fails its assertion.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // A final copy for the lambda.
        View target = view;
        SignedIn.await("clickable: " + target, 10, () -> target.isShown() && target.isEnabled());
        // performClick returns true only if a listener ran, so a view that ignores the click fails
        // here.
        assertTrue(target.performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the dialog with the back key, once what it was showing is done. */
    public static void back(DialogFragment dialog) {
        // Runs pending work first, so the back key reaches the dialog once what it shows has
        // settled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        dialog.requireDialog().onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
