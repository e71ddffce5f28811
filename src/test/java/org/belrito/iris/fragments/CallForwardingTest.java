package org.belrito.iris.fragments;

import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.contacts.CallSettingsManager;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallForwardingTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Settings, call forwarding, "when not reachable": turned on to a new number and saved, the server forwards there. */
    @Test
    public void forwardingWhenNotReachableIsSaved() throws Exception {
        // The second number is what the server holds before the test; the form must show it before
        // anything is edited.
        activate(R.string.call_fwd_not_reachable, "+15550101002", "+15550101008");
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("forwarding at the server", 30, () -> Screens.xsi(session, "/services/CallForwardingNotReachable")
                .matches("(?s).*<active>true</active>.*<forwardToPhoneNumber>\\+15550101008</forwardToPhoneNumber>.*"));
    }

    /** "When not answered": turned on to a new number, 6 rings chosen on their screen, back to the form, Save: the server has all three. */
    @Test
    public void forwardingWhenNotAnsweredWithRingsIsSaved() throws Exception {
        activate(R.string.call_fwd_no_answer, "+15550100999", "+15550101008");
        Screens.row(list(), session.home.getString(R.string.number_of_rings));
        SignedIn.await("the rings", 10, () -> content() instanceof RingsFragment);
        Screens.row(list(), "6");
        // the left menu closed as the app asked when Settings was picked (Robolectric runs no drawer animation)
        ((DrawerLayout) session.home.findViewById(R.id.DrawerLayout)).closeDrawer(GravityCompat.START, false);
        // Back from the rings to the form, which must still hold the number typed before.
        session.home.onBackPressed();
        // A fragment can be current before its view exists, hence the null check.
        SignedIn.await("the form as it was left", 10, () -> content() instanceof CallForwardFragment2 && content().getView() != null
                && "+15550101008".equals(text(R.string.forward_to)));
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("forwarding at the server", 30, () -> Screens.xsi(session, "/services/CallForwardingNoAnswer").matches(
                "(?s).*<active>true</active>.*<forwardToPhoneNumber>\\+15550101008</forwardToPhoneNumber>.*<numberOfRings>6</numberOfRings>.*"));
    }

    /** Settings, call forwarding, the kind: once the server's settings are read, Active turned on and the new number typed. */
    private void activate(int kind, String serverNumber, String number) throws InterruptedException {
        // the call history's first load over: its updates rebuild an open forwarding screen from what the server had
        DatabaseManager db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
        // Waits for a non-empty call history, so the signed-in user needs some calls there or this
        // times out.
        SignedIn.await("the call history stored", 30, () -> db.getCallLogs() != null && !db.getCallLogs().isEmpty());
        // The updates that the first load starts run out before the screen is opened.
        SignedIn.settle();
        Screens.menu(session.home, 1015); // Settings
        Screens.row(list(), session.home.getString(R.string.call_forward));
        SignedIn.await("the kinds of forwarding", 10, () -> content() instanceof CallForwardFragment);
        // each kind read, as its On or Off shows: a read that comes later lists an open form anew from what the server had
        SignedIn.await("the kinds read", 30, () -> java.util.stream.IntStream.of(201, 202, 203, 204)
                .allMatch(id -> CallSettingsManager.getInstance().getFeatureInfo(id).isReady()));
        Screens.row(list(), session.home.getString(kind));
        SignedIn.await("the forwarding screen", 10, () -> content() instanceof CallForwardFragment2 && content().getView() != null);
        // The adapter seen on opening; a different one means the list was rebuilt from the
        // server's answer.
        RecyclerView.Adapter<?> opened = list().getAdapter();
        // it reads the server's settings as it opens and lists them anew when they come: the user edits after that
        SignedIn.await("the forwarding read", 30, () -> list().getAdapter() != opened && !ShadowDialog.getLatestDialog().isShowing()
                && serverNumber.equals(text(R.string.forward_to)));
        // A click toggles, so this turns Active on only while the server has it off.
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.active)).findViewById(R.id.slideswitch));
        ((EditText) Screens.rowView(list(), session.home.getString(R.string.forward_to)).findViewById(R.id.editText)).setText(number);
    }

    private androidx.fragment.app.Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        return content().getView().findViewById(R.id.recycler_view);
    }

    /**
     * The field's text as shown on the form, not what the server holds.
     */
    private String text(int label) {
        return ((EditText) Screens.rowView(list(), session.home.getString(label)).findViewById(R.id.editText)).getText().toString();
    }
}
