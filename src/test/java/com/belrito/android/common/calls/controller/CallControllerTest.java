/*
 * Exercises the calling controller against the XSI test server and the shadowed VoIP engine. It
 * also offers two static helpers that other tests import: signedInController returns a controller
 * signed in to SIP, and waitFor runs main-looper tasks until a condition holds. setUp starts a
 * server and signs in before each test, and tearDown stops the server and resets the engine
 * shadow. The tests place calls to the two numbers of the SIP network file and watch the
 * controller together with the recorded callback events.
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.xsi.service.ServerCredentials;
import app.xsi.service.XsiClient;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.ConnectionListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.stubs.xsi.XsiServer;

import com.belrito.stubs.voip.ShadowBSVoIPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    // parties of stubs/com/belrito/stubs/voip/sip-network.json: one answers, one is busy
    public static final String BOB = "+15550101003";
    private static final String CAROL = "+15550101004";

    private XsiServer server;
    private CallController controller;
    /**
     * The controller is built with this same callbacks object, so its events queue shows what the
     * controller reported to the app.
     */
    private final TestCallCallbacks callbacks = new TestCallCallbacks("alice_mobile@belrito.test");
    /**
     * Filled by the connection listener that signedInController registers, and scanned by waitFor
     * for the sign-in.
     */
    private final BlockingQueue<String> sipEvents = new LinkedBlockingQueue<>();

    /** Signs the calling module of the user of the XSI stand-in in to SIP with the device config it serves. */
    public static CallController signedInController(XsiServer server, TestCallCallbacks callbacks,
                                             BlockingQueue<String> sipEvents) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network is made the active one through the shadow ConnectivityManager
        // before the controller is configured.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so "WIFI" is written into the field directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        // The XSI client uses the server's own user, password and base URL, so it talks to the
        // server the caller started.
        XsiClient xsi = new XsiClient(app, new ServerCredentials(server.getUserId(), server.getPassword(), -1,
                server.getBaseUrl(), null, false), null, "UC test");
        // The first access device in the fetched list is used, and its base URL, user name and
        // password are what fetch the device config XML.
        AccessDevice device = xsi.fetchCallList().get(0);
        String configXml = xsi.authenticate(device.getBaseUrl() + "config.xml", device.getUsername(), device.getPassword());

        // init clears the controller singleton first, so each call of this helper yields a new
        // controller.
        CallController controller = TestCallCallbacks.init(app, callbacks);
        controller.configure(configXml, true, false, true, false, false, false, TestCallCallbacks.NO_LOOKUP, xsi,
                Activity.class);
        // The listener is added before handleRedirectUrl so the completion event cannot be missed.
        // A full login and a quick login both count as signed in.
        controller.getSipConnectionManager().addListener(new ConnectionListener() {
            @Override public void onSipLoginCompleted() { sipEvents.add("signed in"); }
            @Override public void onSipQuickLoginCompleted() { sipEvents.add("signed in"); }
            @Override public void onSipLogoutCompleted() { sipEvents.add("signed out"); }
            @Override public void onCallFunctionalityAvailable() { }
            @Override public void onCallFunctionalityUnavailable() { }
        });
        controller.getSipConnectionManager().handleRedirectUrl(configXml);
        // Sign-in counts only when the listener event has arrived and isSipConnected also reports
        // true.
        waitFor("SIP sign-in", () -> sipEvents.contains("signed in") && controller.isSipConnected());
        return controller;
    }

    /**
     * Runs the main looper's due tasks until the condition holds (the engine answers from its own threads); a
     * bounded number at a time, as the call screen lays itself out again on each layout.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline is measured on the wall clock, because the engine works on real
        // threads rather than on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test with a message
                // such as "no SIP sign-in".
                fail("no " + what);
            }
            // Capping each pass at 100 tasks sends control back to the condition and deadline
            // checks; without the cap, a main looper that keeps receiving new tasks would never
            // return to them.
            for (int i = 0; i < 100 && !mainLooper.isIdle(); i++) {
                mainLooper.runOneTask();
            }
            // The 20 ms pause gives the engine's threads time to post their results before the
            // next pass.
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        controller = signedInController(server, callbacks, sipEvents);
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowBSVoIPClient.reset();
    }

    @Test
    public void voipCallConnectsAndEnds() throws Exception {
        controller.getSipCallManager().startOutgoingCall(false, BOB, false, new ArrayList<>(), false, BOB);
        // The wait needs both a current call and its acceptance before the call is read and
        // checked.
        waitFor("answered call", () -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted());
        Call call = controller.getCurrentCall();
        assertTrue(call.isOutgoing());
        // The display number of the outgoing call is expected to equal the dialled number.
        assertEquals(BOB, controller.getCurrentCall().getDisplayNumber());

        controller.endCall();
        // The end of the call shows up as notifyNoCall on the callbacks, after which the
        // controller must hold no call and not be calling.
        waitFor("end of the call", () -> callbacks.events.contains("no call"));
        assertNull(controller.getCurrentCall());
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void callToABusyPartyEndsWithoutACall() throws Exception {
        controller.getSipCallManager().startOutgoingCall(false, CAROL, false, new ArrayList<>(), false, CAROL);
        // A busy party never yields an accepted call. The "no call" event is the only sign of the
        // refusal, and afterwards nothing is current or calling.
        waitFor("refused call", () -> callbacks.events.contains("no call"));
        assertNull(controller.getCurrentCall());
        assertFalse(controller.isCurrentlyCalling());
    }
}
