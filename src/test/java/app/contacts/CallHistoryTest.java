package app.contacts;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.stubs.voip.SipNetwork;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallHistoryTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The call history, the landing page, stores the server's call logs from the sign-in on; a swipe-delete removes one on the server. */
    @Test
    public void callLogsAreStoredAndOneIsDeletedOnTheServer() throws Exception {
        DatabaseManager db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
        // ids() sorts with a TreeSet, so the expected text is in string order, not the order the
        // server sent.
        SignedIn.await("the server's call logs stored", 30, () -> ids(db).size() == 6);
        assertEquals("[2201, 2202, 2203, 2204, 2205, 2206]", ids(db).toString());

        // If no log has id 2203, missed stays null and the name check fails with a
        // NullPointerException.
        CallLogEntry missed = null;
        for (CallLogEntry entry : db.getCallLogs()) {
            if (entry.getCallId().equals("2203")) {
                missed = entry;
            }
        }
        assertEquals("Dan Dunn", missed.getName());
        // Instead of swiping a row, this passes onClick a bare view that has the swipe-delete id
        // and the entry as its tag.
        View delete = new View(session.home);
        delete.setId(R.id.swipeDelete);
        delete.setTag(missed);
        ((CallsFragment) session.home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG)).onClick(delete);
        // The database, not the list on screen, shows the delete, once the stored logs no longer
        // hold 2203.
        SignedIn.await("the server no longer lists 2203", 30, () -> ids(db).toString().equals("[2201, 2202, 2204, 2205, 2206]"));
    }

    /**
     * Nora's and the IT helpdesk's call logs carry no name ("Unavailable", none): their rows are drawn while the caller
     * lookup waits for the UCaaS directory, then redrawn with the names it finds. The clock stands still meanwhile, so
     * the vCard refresh that the lookup schedules 3 s on, which redraws the list too, doesn't come.
     */
    @Test
    public void namelessCallLogsAreRedrawnWithTheNamesLookedUp() throws Exception {
        synchronized (session.ucaas) { // its searches wait
            // The rows must be drawn while the directory searches are held, so no name can have
            // arrived yet.
            SignedIn.await("the call logs listed", 30, () -> calls().isShown() && Screens.layout(calls()).getChildCount() >= 6);
            assertFalse(Screens.lists(calls(), "Nora Quinn") || Screens.lists(calls(), "IT helpdesk"));
        }
        // This runs at most 300 rounds of 100 ms, about 30 s. Idling the main looper runs the work
        // already posted without moving the clock, so the 3 s vCard refresh never fires.
        for (int i = 0; i < 300 && !(Screens.lists(calls(), "Nora Quinn") && Screens.lists(calls(), "IT helpdesk")); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("Nora and the helpdesk named", Screens.lists(calls(), "Nora Quinn") && Screens.lists(calls(), "IT helpdesk"));
    }

    /** With call back chosen in Settings, calling back Bob from his row of the call history has BroadWorks call this phone, then him. */
    @Test
    public void callBackFromAHistoryRow() throws Exception {
        Screens.menu(session.home, 1015); // Settings
        Screens.row(list(), session.home.getString(R.string.calling));
        SignedIn.await("the calling options", 10, () -> content() instanceof DialingServiceFragment);
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.use_voip)).findViewById(R.id.slideswitch)); // off
        SignedIn.await("the dialing services", 10, () -> Screens.lists(list(), session.home.getString(R.string.call_back)));
        Screens.row(list(), session.home.getString(R.string.call_back));
        // Option 1 is what the app stores once call back is chosen.
        assertEquals(1, CallSettings.getInstance().getOutgoingCallOption());

        session.home.onBackPressed(); // to Settings
        session.home.onBackPressed(); // to the call history, the landing page
        // The list is refreshed by hand after coming back from Settings.
        pullToRefresh();
        SignedIn.await("the call logs listed", 30, () -> calls().isShown() && calls().getAdapter().getItemCount() >= 4);
        Screens.click(Screens.layout(calls()).findViewHolderForAdapterPosition(position("2201")).itemView);
        SignedIn.await("Bob's profile", 30, () -> callButton("5550101003") != null);
        Screens.click(callButton("5550101003")); // the work phone's call button
        String[] call = {null};
        SignedIn.await("a call at the server", 30, () -> (call[0] = Screens.xsi(session, "/calls")).contains("<callId>"));
        // With (?s) the pattern spans lines. Because the leading .* is greedy, the last callId
        // wins if the server lists several.
        String id = call[0].replaceAll("(?s).*<callId>([^<]*)</callId>.*", "$1");
        assertTrue(Screens.xsi(session, "/calls/" + id).contains("5550101003"));

        Screens.menu(session.home, 1015); // VoIP back on: the dialing service chosen outlives the session in the app's call settings
        Screens.row(list(), session.home.getString(R.string.calling));
        SignedIn.await("the calling options", 10, () -> content() instanceof DialingServiceFragment);
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.use_voip)).findViewById(R.id.slideswitch));
        SignedIn.await("VoIP on again", 30, () -> CallSettings.getInstance().getOutgoingCallOption() == 3);
    }

    /** A caller the directory doesn't know (Pat): the Call shortcut of the profile opened from his row calls his number. */
    @Test
    public void callShortcutOnAnUnknownCallersProfile() throws Exception {
        SignedIn.await("the call logs listed", 30, () -> calls().isShown() && calls().getAdapter().getItemCount() >= 4);
        Screens.click(Screens.layout(calls()).findViewHolderForAdapterPosition(position("2202")).itemView);
        View[] shortcut = {null};
        SignedIn.await("Pat's profile", 30, () -> {
            for (Fragment profile : profiles()) {
                // The last shortcut found is kept: a later profile without one does not clear it.
                shortcut[0] = profile != null && profile.getView() != null ? profile.getView().findViewById(R.id.shortcut_call_layout) : shortcut[0];
            }
            return shortcut[0] != null && shortcut[0].isShown();
        });
        Screens.click(shortcut[0]);
        SignedIn.await("Pat called", 30, () -> SipNetwork.callWith("+15550188123") != null);
    }

    /** The profiles that opened: in their dialog, or beside the call history when it is the landing page. */
    private java.util.List<Fragment> profiles() {
        Fragment dialog = session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        // Profiles come from the dialog's child fragments plus whatever fills the content frame.
        // Either may be null, so callers check.
        java.util.List<Fragment> profiles = new java.util.ArrayList<>(dialog == null ? java.util.Collections.<Fragment>emptyList() : dialog.getChildFragmentManager().getFragments());
        profiles.add(content());
        return profiles;
    }

    /** The call button of the number (its digits) in the profile that opened, or null. */
    private View callButton(String number) {
        // Views are collected, every RecyclerView among them is laid out, then views are collected
        // again so rows bound by that layout are seen.
        for (Fragment profile : profiles()) {
            java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
            if (profile != null && profile.getView() != null) {
                collect(profile.getView(), buttons);
                for (View view : buttons) {
                    if (view instanceof RecyclerView) {
                        Screens.layout((RecyclerView) view);
                    }
                }
                buttons.clear();
                collect(profile.getView(), buttons);
            }
            for (View button : buttons) {
                if (button.getId() == R.id.profile_call && button.getTag() instanceof org.belrito.iris.datamodel.MenuItem2
                        && String.valueOf(((org.belrito.iris.datamodel.MenuItem2) button.getTag()).getValue()).replaceAll("\\D", "").endsWith(number)) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * This is a pre-order walk: the view itself first, then each child's subtree.
     */
    private static void collect(View view, java.util.List<View> into) {
        into.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private int position(String callId) {
        RecyclerView.Adapter<?> adapter = calls().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = ((org.belrito.iris.adapters.CallHistoryAdapter) adapter).getItem(i);
            // Adapter items that are not call logs are skipped.
            if (item instanceof CallLogEntry && callId.equals(((CallLogEntry) item).getCallId())) {
                return i;
            }
        }
        // A call id with no row fails the test at once rather than clicking a wrong position.
        throw new AssertionError("no row " + callId);
    }

    private Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Pulls the call history (the landing page) down, as a user does to refresh it. */
    private void pullToRefresh() {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = session.home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG).getView().findViewById(R.id.swipeContainer);
        // The refresh must be one a user could make: the swipe layout shown and enabled.
        assertTrue(swipe.isShown() && swipe.isEnabled());
        // The listener is read by reflection from the library's private field mListener and called
        // directly, so renaming that field breaks this test.
        org.robolectric.util.ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    private RecyclerView calls() {
        return session.home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG).getView().findViewById(R.id.call_list);
    }

    private RecyclerView list() {
        return content().getView().findViewById(R.id.recycler_view);
    }

    /**
     * The set is sorted and drops duplicate ids, so two logs with one id count once.
     */
    private static Set<String> ids(DatabaseManager db) {
        Set<String> ids = new TreeSet<>();
        List<CallLogEntry> entries = db.getCallLogs();
        for (CallLogEntry entry : entries) {
            ids.add(entry.getCallId());
        }
        return ids;
    }
}
