package org.belrito.iris.fragments;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import app.contacts.CallSettingsManager;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class AnywhereTest {
    private static final String ALICE_MOBILE = "+1 555-010-1002"; // as the list shows +15550101002
    private static final String HOME = "+1 555-010-1009";
    @Rule
    public final SignedIn session = new SignedIn();

    /** Settings, calling, BroadWorks Anywhere: "alert all locations" turned on and saved is on at the server. */
    @Test
    public void alertAllLocationsIsSaved() throws Exception {
        openAnywhere();
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.alert_all_locations)).findViewById(R.id.slideswitch));
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("alerting all locations at the server", 30, () -> Screens.xsi(session, "/services/BroadWorksAnywhere")
                .contains("<alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>"));
    }

    /** A location added, its description edited, then deleted on the location screens: the server follows each step. */
    @Test
    public void locationIsAddedEditedThenDeleted() throws Exception {
        newLocation("+15550101009");
        field(R.string.description).setText("Home");
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("the location at the server", 30, () -> Screens.xsi(session, "/services/BroadWorksAnywhere")
                .matches("(?s).*<phoneNumber>\\+15550101009</phoneNumber>\\s*<description>Home</description>.*"));

        SignedIn.await("back on the locations", 30, () -> listed(HOME));
        Screens.row(list(), HOME);
        SignedIn.await("the location", 10, () -> content() instanceof LocationEditFragment);
        field(R.string.description).setText("Holiday home");
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("the new description at the server", 30, () -> Screens.xsi(session, "/services/BroadWorksAnywhere")
                .contains("<description>Holiday home</description>"));

        SignedIn.await("back on the locations", 30, () -> listed(HOME));
        Screens.row(list(), HOME);
        SignedIn.await("the location", 10, () -> content() instanceof LocationEditFragment);
        Screens.row(list(), session.home.getString(R.string.delete_location));
        SignedIn.await("the location gone from the server", 30,
                () -> !Screens.xsi(session, "/services/BroadWorksAnywhere").contains("+15550101009"));
    }

    /** A location added, and the screen made anew for the turned phone before the server's answer. */
    @Test
    public void locationIsAddedAsThePhoneTurns() throws Exception {
        newLocation("+15550101009");
        View save = ((BaseFragment) content()).getCancelView();
        assertTrue(save.isShown() && save.isEnabled());
        Throwable[] crash = {null};
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e); // what would end the app on a phone
        save.performClick();
        session.home.recreate(); // the screen made anew for the turned phone, before the main looper runs the answer
        SignedIn.await("the location at the server", 30, () -> Screens.xsi(session, "/services/BroadWorksAnywhere").contains("+15550101009"));
        SignedIn.settle(); // the answer reaches the screen that saved
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(String.valueOf(crash[0]), crash[0]);
    }

    /** The locations opened, then the new location screen, with the number typed in. */
    private void newLocation(String number) throws InterruptedException {
        openAnywhere();
        Screens.row(list(), session.home.getString(R.string.add_location));
        SignedIn.await("the new location", 10, () -> content() instanceof LocationEditFragment);
        field(R.string.telephone_no).setText(number);
    }

    private EditText field(int label) {
        return Screens.rowView(list(), session.home.getString(label)).findViewById(R.id.editText);
    }

    private void openAnywhere() throws InterruptedException {
        Screens.menu(session.home, 1015); // Settings
        Screens.row(list(), session.home.getString(R.string.calling));
        SignedIn.await("the calling options", 10, () -> content() instanceof DialingServiceFragment);
        Screens.row(list(), session.home.getString(R.string.broadworks_anywhere));
        SignedIn.await("the locations", 30, () -> listed(ALICE_MOBILE));
    }

    /**
     * Whether the locations screen lists this text, once it has read the locations again (it lists them anew then, and
     * its progress is gone: a location saved while it reads is missing from what it lists after).
     */
    private boolean listed(String text) {
        return content() instanceof BroadWorksAnywhereFragment && !ShadowDialog.getLatestDialog().isShowing()
                && CallSettingsManager.getInstance().getFeatureInfo(207).getStatus().get() != 1 && Screens.lists(list(), text);
    }

    private Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        return content().getView().findViewById(R.id.recycler_view);
    }
}
