package org.belrito.iris.fragments;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.service.ForegroundNotificationService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IVoIPClient;

import app.analytics.AnalyticsTracker;
import app.contacts.SystemNotificationManager;
import org.belrito.iris.datamodel.Notification2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class SettingsTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * Every test starts on Settings; list() reads whatever screen is in the content frame.
     */
    @Before
    public void openSettings() {
        Screens.menu(session.home, 1015); // Settings
    }

    /** Contacts are displayed last name first and sorted by last name once chosen so (the configuration offers both). */
    @Test
    public void namesAreDisplayedAndSortedByLastName() {
        Screens.row(list(), session.home.getString(R.string.display_by));
        // Positions count from 0 in the dialog's list, so this relies on the order of the choices.
        choose(1); // Last name first
        // The default is true, so a missing preference fails just as a wrong one does.
        assertFalse(PreferenceUtil.getUserBoolean("displayFirstNameFirst", true));
        Screens.row(list(), session.home.getString(R.string.sort_by));
        choose(1); // Last name
        assertFalse(PreferenceUtil.getUserBoolean("sortByFirstName", true));
        // The Settings rows must now show the chosen values.
        Screens.rowView(list(), session.home.getString(R.string.last_name_first));
        Screens.rowView(list(), session.home.getString(R.string.last_name));
    }

    /** Appearance, "Dark": the app turns to its dark theme and keeps the choice. */
    @Test
    public void darkAppearanceIsChosen() throws Exception {
        Screens.row(list(), session.home.getString(R.string.appearance));
        SignedIn.await("the appearance choices", 10, () -> session.home.getSupportFragmentManager().findFragmentByTag(AppearanceFragment.TAG) != null);
        DialogFragment appearance = (DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag(AppearanceFragment.TAG);
        // the sign-in's screens stay alive under Robolectric (a device destroys them): only the home is recreated
        java.util.Set<java.lang.ref.WeakReference<AppCompatDelegate>> live = ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates");
        // This has to happen before the dark choice is tapped, because that tap triggers the
        // recreation of every live delegate.
        live.removeIf(d -> d.get() != session.home.getDelegate());
        Screens.row(appearance.getView().findViewById(R.id.recycler_view), session.home.getString(R.string.appearance_dark));
        // The default 0 makes a missing preference fail.
        assertEquals(2, PreferenceUtil.getIntPref("key_appearance_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** "Send usage data" turned off stops the app's usage tracking. */
    @Test
    public void usageDataIsNoLongerSent() {
        // A precondition: tracking is on after sign-in, so the later false is caused by the
        // switch.
        assertTrue(AnalyticsTracker.getInstance().isTrackingEnabled());
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.send_analytics)).findViewById(R.id.slideswitch));
        assertFalse(AnalyticsTracker.getInstance().isTrackingEnabled());
    }

    /** The test notification names the app where its text asks for it ("No configuration assigned for %1$s"). */
    @Test
    public void testNotificationIsRaisedWithItsText() {
        Notification2 notAssigned = null;
        // Each tap raises one notification. The loop stops as soon as the wanted one exists, and
        // 300 tries bound the wait.
        for (int i = 0; i < 300 && notAssigned == null; i++) { // the app picks one of its notifications at random
            Screens.row(list(), session.home.getString(R.string.create_notification_alert));
            notAssigned = SystemNotificationManager.getInstance().findById(R.string.bw_error_configuration_not_assigned);
        }
        // The message, or "not raised", is the failure text.
        assertTrue(notAssigned != null ? notAssigned.getMessage() : "not raised", notAssigned != null
                && notAssigned.getMessage().contains("No configuration assigned for " + session.home.getString(R.string.app_name)));
    }

    /** Calling, VoIP network, "Wi-Fi only": the VoIP engine places and takes calls on Wi-Fi only. */
    @Test
    public void voipIsLimitedToWifi() throws Exception {
        Screens.row(list(), session.home.getString(R.string.calling));
        // Each row opens a new fragment in the content frame; waiting makes list() read the new
        // screen's list.
        SignedIn.await("the calling options", 10, () -> content() instanceof DialingServiceFragment);
        Screens.row(list(), session.home.getString(R.string.voip_network));
        SignedIn.await("the VoIP networks", 10, () -> content() instanceof VoipNetworkFragment);
        // Reads the private field "voipClient" by reflection, so renaming that field breaks this
        // test.
        IVoIPClient engine = ReflectionHelpers.getField(CallController.getInstance().getVoipManager(), "voipClient");
        // A precondition, so the later true is caused by the tap.
        assertFalse(engine.getCallsOnWiFiOnly());
        Screens.row(list(), session.home.getString(R.string.wifi_only));
        assertTrue(engine.getCallsOnWiFiOnly());
    }

    /** "Call control notification" turned on: the ongoing notification carries the call controls. */
    @Test
    public void callControlNotificationIsTurnedOn() {
        assertFalse(Utils.isCallControlNotificationEnabled()); // the sign-in turns it off (HomeScreenActivity.updateCallWidget)
        // The empty body is intended: the queue is drained so the loop after the toggle sees only
        // services the toggle started.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the sign-in started
        }
        Screens.click(Screens.rowView(list(), session.home.getString(R.string.call_control_notification)).findViewById(R.id.slideswitch));
        Intent started;
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !ForegroundNotificationService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("notification_signin", started.getAction());
        // The service is built with the started intent, so onStartCommand (flags 0, start id 1)
        // runs that intent.
        ForegroundNotificationService service = Robolectric.buildService(ForegroundNotificationService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification().bigContentView); // the call controls
    }

    /** Left menu, About: the app's version, package and licence text are shown. */
    @Test
    public void aboutShowsTheVersionAndLicence() throws Exception {
        Screens.menu(session.home, 1019); // About
        SignedIn.await("the about screen", 10, () -> session.home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG) != null);
        android.view.View about = session.home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG).getView();
        // The version is read from the package manager, so the test follows whatever version is
        // built.
        String version = session.home.getPackageManager().getPackageInfo(session.home.getPackageName(), 0).versionName;
        assertTrue(((android.widget.TextView) about.findViewById(R.id.version_name)).getText().toString().contains(version));
        assertTrue(((android.widget.TextView) about.findViewById(R.id.packageName)).getText().toString().endsWith("com.belrito.ucaas.beta"));
        Screens.click(about.findViewById(R.id.privacy)); // the licence
        // The licence is loaded into the WebView as data, so the last loadDataWithBaseURL call
        // holds it.
        assertNotNull(Shadows.shadowOf((android.webkit.WebView) about.findViewById(R.id.legalWebView)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Update password: a confirmation that differs from the new password is refused; the new password confirmed is
     * Alice's at the XSI server, and the sign-in that follows takes it.
     */
    @Test
    public void passwordIsUpdatedAndTheNextSignInTakesIt() throws Exception {
        // Read before the change, to compare with the token of the sign-in that follows.
        String token = PreferenceUtil.getPassword(); // the bearer token the sign-in got with the password
        Screens.row(list(), session.home.getString(R.string.update_password));
        SignedIn.await("the password form", 10, () -> session.home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG) != null);
        android.view.View form = session.home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG).getView();
        ((android.widget.EditText) form.findViewById(R.id.oldPasswordET)).setText(session.password);
        ((android.widget.EditText) form.findViewById(R.id.newPasswordET)).setText("Alice#2025");
        ((android.widget.EditText) form.findViewById(R.id.verifyPasswordET)).setText("Alice#2052");
        // The confirmation differs in two swapped digits, so the mismatch error must show.
        Screens.click(form.findViewById(R.id.updatePasswordBtn));
        // The error text is set during the click itself, so no wait is needed.
        assertEquals(session.home.getString(R.string.new_password_match), ((android.widget.TextView) form.findViewById(R.id.errorTF)).getText().toString());
        ((android.widget.EditText) form.findViewById(R.id.verifyPasswordET)).setText("Alice#2025");
        Screens.click(form.findViewById(R.id.updatePasswordBtn));
        // The password stored at the XSI server is checked, not the app's copy.
        SignedIn.await("the new password at the XSI server", 30, () -> "Alice#2025".equals(session.xsi.getPassword()));
        SignedIn.await("the password changed", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && session.home.getString(R.string.password_success_message).contentEquals(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Accepting the success dialog is what starts the new sign-in.
        Screens.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The sign-in is recognised by its UPDATE_PASSWORD extra; other started activities are
        // skipped.
        while (next != null && !next.getBooleanExtra("UPDATE_PASSWORD", false)) {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the sign-in started", next);
        session.signIn(next);
        // the change signed the session out (UpdatePasswordFragment.onPasswordUpdated): a new token, the profile read again
        SignedIn.await("Alice's profile read with it", 60, () -> app.contacts.UserProfileManager.getInstance().getUserProfile() != null);
        // The sign-in got a new token, so it must differ from the one held before.
        assertFalse(token.equals(PreferenceUtil.getPassword()));
    }

    /** Picks the choice at this position in the single choice dialog shown. */
    private static void choose(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // choose needs a dialog already showing; getLatestAlertDialog may still return one that
        // was dismissed.
        assertTrue(dialog.isShowing());
        Shadows.shadowOf(dialog.getListView()).performItemClick(position);
    }

    private Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        return content().getView().findViewById(R.id.recycler_view);
    }
}
