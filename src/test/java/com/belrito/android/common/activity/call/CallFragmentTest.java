/*
 * Drives the call screen during a live call. It signs a controller in through the shared
 * CallControllerTest helpers, places a call to BOB and waits until the call is answered. It then
 * hosts a CallFragment in a bare FragmentActivity and clicks hold and mute, checking both the
 * Call's state and the views. The server started inside the test is stopped in tearDown, and the
 * VoIP shadow is reset there as well.
 */
package com.belrito.android.common.activity.call;

import static com.belrito.android.common.calls.controller.CallControllerTest.BOB;
import static com.belrito.android.common.calls.controller.CallControllerTest.signedInController;
import static com.belrito.android.common.calls.controller.CallControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.TestCallCallbacks;
import com.belrito.stubs.xsi.XsiServer;
import com.belrito.ucaas.beta.R;

import com.belrito.stubs.voip.ShadowBSVoIPClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CallFragmentTest {
    private XsiServer server;

    @After
    public void tearDown() {
        server.stop();
        ShadowBSVoIPClient.reset();
    }

    @Test
    public void holdAndMuteChangeTheCallScreen() throws Exception {
        server = XsiServer.start();
        CallController controller = signedInController(server, new TestCallCallbacks("alice_mobile@belrito.test"),
                new LinkedBlockingQueue<>());
        controller.getSipCallManager().startOutgoingCall(false, BOB, false, new ArrayList<>(), false, BOB);
        // Only an accepted call is read, because hold and mute are exercised on an answered call
        // rather than on one still ringing.
        waitFor("answered call", () -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted());
        Call call = controller.getCurrentCall();

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme has to be set before setup(), which creates the activity and its views; a bare
        // FragmentActivity carries no app theme of its own.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        CallFragment fragment = new CallFragment();
        // commitNow attaches the fragment synchronously, so requireView below already returns its
        // inflated layout.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View screen = fragment.requireView();
        View holdButton = screen.findViewById(R.id.holdButton);
        View holdIcon = screen.findViewById(R.id.holdIcon);
        View muteButton = screen.findViewById(R.id.muteButton);
        assertEquals(View.VISIBLE, muteButton.getVisibility());
        // Before any click the call is neither held nor muted. Mute is offered, and the hold
        // marker is INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, holdIcon.getVisibility());

        // The click's effect passes through the controller and the engine's threads, so the screen
        // is polled with waitFor instead of being asserted at once.
        holdButton.performClick();
        waitFor("held call on screen", () -> holdIcon.getVisibility() == View.VISIBLE);
        assertTrue(call.isOnHold());
        assertTrue(holdButton.isSelected());
        // While the call is held, the mute button leaves the layout entirely (GONE) instead of
        // only being hidden.
        assertEquals("no mute while held", View.GONE, muteButton.getVisibility());

        // A second click on hold toggles back: resuming hides the hold icon again and deselects
        // the button.
        holdButton.performClick();
        waitFor("resumed call on screen", () -> holdIcon.getVisibility() == View.INVISIBLE);
        assertFalse(holdButton.isSelected());

        muteButton.performClick();
        // Mute is first seen on screen through the button's selected flag and then confirmed on
        // the Call itself.
        waitFor("muted call on screen", muteButton::isSelected);
        assertTrue(call.isMuted());
    }
}
