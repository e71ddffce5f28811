package app.call;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.push.PushListenerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallFeatureSyncTest {
    private static final String ALICE_MOBILE = "+15550101002";
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * With push notifications for calls, the app's new push registration (a new FCM token) turns this phone's BroadWorks
     * Anywhere location, Mobility identity and Remote Office back on where another device had turned them off.
     */
    @Test
    public void pushRegistrationTurnsThisPhonesFeaturesOn() throws Exception {
        Screens.xsiPut(session, "/services/BroadWorksAnywhere/Location/" + ALICE_MOBILE,
                "<BroadWorksAnywhereLocation><active>false</active></BroadWorksAnywhereLocation>");
        Screens.xsiPut(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE,
                "<BroadWorksMobilityMobileIdentity><enableAlerting>false</enableAlerting></BroadWorksMobilityMobileIdentity>");
        Screens.xsiPut(session, "/services/RemoteOffice",
                "<RemoteOffice><active>false</active><remoteOfficeNumber>" + ALICE_MOBILE + "</remoteOfficeNumber></RemoteOffice>");

        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("fcm-token-2");
        SignedIn.await("this phone's features on at the server", 60,
                () -> Screens.xsi(session, "/services/BroadWorksAnywhere/Location/" + ALICE_MOBILE).contains("<active>true</active>")
                        && Screens.xsi(session, "/services/BroadWorksMobility/Mobile/" + ALICE_MOBILE).contains("<enableAlerting>true</enableAlerting>")
                        && Screens.xsi(session, "/services/RemoteOffice").contains("<active>true</active>"));
    }
}
