package org.belrito.iris.push;

import app.config.parser.PushStore;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallPushTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** BroadWorks' new-call push for this phone's registration wakes the VoIP client: Bob's call comes in and is declined. */
    @Test
    public void newCallPushBringsTheIncomingCall() throws Exception {
        // onMessageReceived is called directly, without Firebase delivery. The registration id
        // comes from PushStore, so the push names this phone's own registration.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("xsi@fcm.googleapis.com").addData("registrationId", PushStore.getRegistrationId())
                        .addData("type", "NewCall").addData("callingNumber", "+15550101003").addData("sender", "Bob Baker")
                        .setMessageId("pn-2").build());
        // The call arrives asynchronously after the push, so it is awaited.
        SignedIn.await("the incoming call", 30, () -> !CallController.getInstance().getAllCalls().isEmpty());
        Call call = CallController.getInstance().getAllCalls().get(0);
        assertFalse(call.isOutgoing());
        // The number is matched by containment, so the test does not depend on how it is formatted
        // for display.
        assertTrue(call.getDisplayNumber(), call.getDisplayNumber().contains("5550101003"));
        // declined, it is gone
        CallController.getInstance().endCall(call.getId());
        // Waits until this very Call object has left the controller's list.
        SignedIn.await("the call ended", 30, () -> !CallController.getInstance().getAllCalls().contains(call));
    }
}
