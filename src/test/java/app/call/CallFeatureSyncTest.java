package app.call;

import android.content.DialogInterface;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.push.PushListenerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallFeatureSyncTest {
    /**
     * Used both in the XSI paths and as the Remote Office number, so the two must stay the same.
     */
    private static final String ALICE_MOBILE = "+15550101002";
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * With push notifications for calls, the app's new push registration (a new FCM token) turns this phone's BroadWorks
     * Anywhere location, Mobility identity and Remote Office back on where another device had turned them off.
     */
    @Test
    public void pushRegistrationTurnsThisPhonesFeaturesOn() throws Exception {
        // Each feature is switched off at the server first, so the test only passes if handling
        // the new token turns them back on.
        Screens.xsiPut(session, "/services/BroadWorksAnywhere/Location/" + ALICE_MOBILE,
                "<BroadWorksAnywhereLocation><active>false</active></BroadWorksAnywhereLocation>");
        Screens.xsiPut(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE,
                "<BroadWorksMobilityMobileIdentity><enableAlerting>false</enableAlerting></BroadWorksMobilityMobileIdentity>");
        Screens.xsiPut(session, "/services/RemoteOffice",
                "<RemoteOffice><active>false</active><remoteOfficeNumber>" + ALICE_MOBILE + "</remoteOfficeNumber></RemoteOffice>");

        // Calls onNewToken directly on a created service, the way a new push token arrives.
        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("fcm-token-2");
        // All three features must be on in the same check before the wait ends.
        SignedIn.await("this phone's features on at the server", 60,
                () -> Screens.xsi(session, "/services/BroadWorksAnywhere/Location/" + ALICE_MOBILE).contains("<active>true</active>")
                        && Screens.xsi(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE).contains("<enableAlerting>true</enableAlerting>")
                        && Screens.xsi(session, "/services/RemoteOffice").contains("<active>true</active>"));
    }

    /**
     * Signing out (left menu) while this phone's Mobility identity and Remote Office are off, the user is offered to turn
     * them on, so that calls reach the phone without the app; with "yes" they are on at the server.
     */
    @Test
    public void signOutOffersToTurnMobilityAndRemoteOfficeOn() throws Exception {
        // Only Mobility and Remote Office are switched off here; these are the features the offer
        // is about.
        Screens.xsiPut(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE,
                "<BroadWorksMobilityMobileIdentity><enableAlerting>false</enableAlerting></BroadWorksMobilityMobileIdentity>");
        Screens.xsiPut(session, "/services/RemoteOffice",
                "<RemoteOffice><active>false</active><remoteOfficeNumber>" + ALICE_MOBILE + "</remoteOfficeNumber></RemoteOffice>");

        Screens.menu(session.home, 1021); // Sign out
        // Read from the resources so that the comparison holds in any locale.
        String offer = session.home.getString(com.belrito.ucaas.beta.R.string.push_notification_logout_enable);
        SignedIn.await("the offer", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && offer.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE); // Yes
        SignedIn.await("Mobility and Remote Office on at the server", 30,
                () -> Screens.xsi(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE).contains("<enableAlerting>true</enableAlerting>")
                        && Screens.xsi(session, "/services/RemoteOffice").contains("<active>true</active>"));
    }
}
