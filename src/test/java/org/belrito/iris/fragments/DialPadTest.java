package org.belrito.iris.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.stubs.voip.SipNetwork;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class DialPadTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Calls the number from the dial pad; the call is answered, then hung up. */
    private static Call answeredCall() throws InterruptedException {
        Call[] call = new Call[1];
        SignedIn.await("an answered call", 30, () -> {
            // Takes the first call only, so one call at a time is expected.
            call[0] = CallController.getInstance().getAllCalls().isEmpty() ? null : CallController.getInstance().getAllCalls().get(0);
            return call[0] != null && call[0].isAccepted();
        });
        // Ends the call here and waits for the list to empty, so the next dial starts with no
        // call.
        CallController.getInstance().endCall(call[0].getId());
        SignedIn.await("the call ended", 30, () -> CallController.getInstance().getAllCalls().isEmpty());
        return call[0];
    }

    /** The next activity the app started with this action. */
    private static Intent started(String action) throws InterruptedException {
        Intent[] intent = new Intent[1];
        SignedIn.await(action + " started", 30, () -> {
            // Each read removes the intent from the queue. Intents with other actions are dropped
            // for good, so a later started() can't find them.
            intent[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent[0] != null && !action.equals(intent[0].getAction())) {
                intent[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return intent[0] != null;
        });
        return intent[0];
    }

    /** Bob answers a VoIP call from the dial pad; Carol is busy and Dan declines, so theirs end at once. */
    @Test
    public void voipCallIsAnsweredAndBusyOrDecliningPartiesEndIt() throws Exception {
        // Each dial opens the dial pad from the menu again.
        Tap.on(Tap.dialPad(session.home, "+15550101003").findViewById(R.id.callbutton));
        Call bob = answeredCall();
        assertTrue(bob.isOutgoing());
        assertEquals("+15550101003", bob.getDisplayNumber());

        // Counted first, so a toast shown earlier can't pass the wait.
        int toasts = ShadowToast.shownToastCount();
        Tap.on(Tap.dialPad(session.home, "+15550101004").findViewById(R.id.callbutton));
        SignedIn.await("Carol busy", 30, () -> ShadowToast.shownToastCount() > toasts
                && session.home.getString(R.string.outgoingCallRejected).equals(ShadowToast.getTextOfLatestToast())
                && CallController.getInstance().getAllCalls().isEmpty());

        Tap.on(Tap.dialPad(session.home, "+15550102005").findViewById(R.id.callbutton));
        // Exactly one refusal; a second attempt would make it 2 and the wait would time out.
        SignedIn.await("Dan's call declined", 30, () -> SipNetwork.callsRefusedBy("+15550102005") == 1
                && CallController.getInstance().getAllCalls().isEmpty() && !CallController.getInstance().isCurrentlyCalling());
    }

    /** A 5 typed after a number with separators in the field (555-1234, the cursor at its end): the digits alone, the cursor after the 5. */
    @Test
    public void digitTypedAfterANumberWithSeparatorsLeavesTheCursorAtTheEnd() throws Exception {
        // An empty number types nothing; this only opens the pad.
        View pad = Tap.dialPad(session.home, "");
        EditText digits = pad.findViewById(R.id.digitsText);
        // Set directly, not typed, so the separators are in the field before the key.
        digits.setText("555-1234");
        digits.setSelection(digits.length());
        Tap.keys(pad, "5");
        assertEquals("55512345", digits.getText().toString());
        // 8 is the length of "55512345": the cursor sits after the new 5.
        assertEquals(8, digits.getSelectionStart());
    }

    /** A long press on 1 calls the voice mail centre; the configured test number is an echo test call. */
    @Test
    public void voiceMailCentreAndTestNumberAreCalled() throws Exception {
        View pad = Tap.dialPad(session.home, "");
        // performLongClick returns true only when the long press was handled.
        assertTrue(pad.findViewById(R.id.button1).performLongClick());
        // answeredCall also hangs up, so the next dial starts clean.
        assertEquals("+15550100999", answeredCall().getDisplayNumber());

        Tap.on(Tap.dialPad(session.home, "+15550100900").findViewById(R.id.callbutton));
        Call echo = answeredCall();
        assertEquals("+15550100900", echo.getDisplayNumber());
        assertTrue(echo.isTestCall());
    }

    /** 911 goes to the phone's own dialer; the settings open the E911 provider's location page. */
    @Test
    public void emergencyNumberGoesToTheNativeDialerAndTheLocationPageOpens() throws Exception {
        Tap.on(Tap.dialPad(session.home, "911").findViewById(R.id.callbutton));
        // The app hands the number to the dialer; no call of its own is made.
        assertEquals("tel:911", started(Intent.ACTION_DIAL).getDataString());

        Tap.menu(session.home, session.home.getString(R.string.settings));
        Tap.row(Tap.screen(session.home, SettingsFragment.TAG).findViewById(R.id.recycler_view),
                session.home.getString(R.string.update_911_location));
        assertEquals("https://e911.belrito.test/location", started(Intent.ACTION_VIEW).getDataString());
    }

    /** Calling as the hidden number, chosen on the dial pad, blocks the calling line id at the server. */
    @Test
    public void hiddenNumberIsChosenAsTheCallingIdentity() throws Exception {
        // Must start off at the server, or the wait below would prove nothing.
        assertTrue(Tap.xsi(session, "GET", "/services/CallingLineIDDeliveryBlocking").contains("<active>false</active>"));
        View pad = Tap.dialPad(session.home, "");
        Tap.on(pad.findViewById(R.id.dual_persona));
        // getLatestDialog() is null until a dialog has been shown, so this checks it first.
        SignedIn.await("the identities offered", 10, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Tap.row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView),
                session.home.getString(R.string.dual_persona_hidden_number));
        SignedIn.await("the calling line id blocked", 30,
                () -> Tap.xsi(session, "GET", "/services/CallingLineIDDeliveryBlocking").contains("<active>true</active>"));
        SignedIn.await("the dial pad shows it", 10, () -> ((TextView) pad.findViewById(R.id.dual_persona)).getText()
                .toString().contains(session.home.getString(R.string.dual_persona_hidden_number)));
    }

    /** Alina, whom the UCaaS directory doesn't have: the caller lookup of her number ends, after a few searches there. */
    @Test
    public void lookupOfAnUnknownNumberEnds() throws Exception {
        Tap.on(Tap.dialPad(session.home, "+15550102006").findViewById(R.id.callbutton));
        answeredCall();
        for (int second = 0; second < 3; second++) {
            SignedIn.settle(); // the call history's own lookups after the call
        }
        // Counted after the lookups settle, then counted again one settle later. The same number
        // means no search is still going, and under 20 keeps it to a few.
        int searches = session.ucaas.enterpriseSearches();
        SignedIn.settle();
        assertEquals(searches, session.ucaas.enterpriseSearches());
        assertTrue(searches + " searches", searches < 20);
    }
}
