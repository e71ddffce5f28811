package org.belrito.iris.fragments;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class DialingServiceTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Opens Settings > Calling, the dialing service screen, and returns its list. */
    private RecyclerView dialingService() throws InterruptedException {
        Tap.menu(session.home, session.home.getString(R.string.settings));
        Tap.row(Tap.screen(session.home, SettingsFragment.TAG).findViewById(R.id.recycler_view),
                session.home.getString(R.string.calling));
        return Tap.screen(session.home, DialingServiceFragment.TAG).findViewById(R.id.recycler_view);
    }

    /** Dials Bob on the dial pad and returns the number the phone's own dialer is asked to call. */
    private String nativeCallToBob() throws InterruptedException {
        Tap.on(Tap.dialPad(session.home, "+15550101003").findViewById(R.id.callbutton));
        // A one-element array, because the lambda below can only capture effectively final locals;
        // the await condition stores the found intent in it.
        Intent[] call = new Intent[1];
        SignedIn.await("a cellular call", 30, () -> {
            call[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Other activities started on the way are skipped. The queue is drained until an
            // ACTION_CALL shows up or it is empty, and then await tries again.
            while (call[0] != null && !Intent.ACTION_CALL.equals(call[0].getAction())) {
                call[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return call[0] != null;
        });
        // For a tel: URI, the scheme-specific part is the dialed number itself.
        return call[0].getData().getSchemeSpecificPart();
    }

    /**
     * With VoIP off, the dialing service chosen is how the next call goes: call-through dials the routing number
     * that BroadWorks gives for Bob, this phone dials Bob with the phone's own dialer.
     */
    @Test
    public void callThroughAndThisPhoneCallWithThePhonesDialer() throws Exception {
        RecyclerView list = dialingService();
        Tap.on(Tap.find(list, session.home.getString(R.string.use_voip)).findViewById(R.id.slideswitch));
        Tap.row(list, session.home.getString(R.string.call_through));
        String imrn = nativeCallToBob();
        // Any of three routing numbers is accepted, ending in 1, 2 or 3. The dialed number is the
        // failure message.
        assertTrue(imrn, imrn.matches("\\+1555019900[123]"));

        // The list is looked up again because the call left the dialing service screen.
        Tap.row(dialingService(), session.home.getString(R.string.this_phone));
        assertEquals("+15550101003", nativeCallToBob());

        list = dialingService(); // VoIP back on: the dialing service chosen outlives the session in the app's call settings
        Tap.on(Tap.find(list, session.home.getString(R.string.use_voip)).findViewById(R.id.slideswitch));
        // The setting is stored after the tap, so this waits for it rather than asserting at once.
        SignedIn.await("VoIP on again", 30, () -> CallSettings.getInstance().getOutgoingCallOption() == 3);
    }

    /** A long press on the call button offers the kinds of call for this call: a VoIP audio call chosen reaches Bob. */
    @Test
    public void callTypeIsChosenForOneCall() throws Exception {
        // performLongClick returns true only when a long-click listener took the press, so this
        // fails if the button offers no options.
        assertTrue(Tap.dialPad(session.home, "+15550101003").findViewById(R.id.callbutton).performLongClick());
        SignedIn.await("the call options", 10, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Tap.row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView),
                session.home.getString(R.string.voip_audio_call));
        // The empty check comes first so get(0) is never called while the call is still being set
        // up.
        SignedIn.await("Bob answers", 30, () -> !CallController.getInstance().getAllCalls().isEmpty()
                && CallController.getInstance().getAllCalls().get(0).isAccepted());
        assertEquals("+15550101003", CallController.getInstance().getAllCalls().get(0).getDisplayNumber());
        // Ends the call so it does not stay in the controller singleton after the test.
        CallController.getInstance().endCall();
    }
}
