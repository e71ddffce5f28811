package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallBackTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The phone's call state changes, as the phone broadcasts it. */
    private void phone(int state, String number, String extraState) {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Taps the VoIP switch of Settings > Calling, the dialing service screen, and returns its list. */
    private RecyclerView switchVoip() throws InterruptedException {
        Tap.menu(session.home, session.home.getString(R.string.settings));
        Tap.row(Tap.screen(session.home, SettingsFragment.TAG).findViewById(R.id.recycler_view),
                session.home.getString(R.string.calling));
        RecyclerView service = Tap.screen(session.home, DialingServiceFragment.TAG).findViewById(R.id.recycler_view);
        Tap.on(Tap.find(service, session.home.getString(R.string.use_voip)).findViewById(R.id.slideswitch));
        return service;
    }

    /**
     * With call-back chosen, a call to Bob is asked of BroadWorks, which rings this phone: the app names the caller of
     * the ringing cellular call, and once it is answered the app's call control screen ends it at BroadWorks.
     */
    @Test
    public void callBackRingsThisPhoneThenTheAppNamesAndControlsTheCall() throws Exception {
        // This taps the call-back row on the list that switchVoip returns after turning VoIP off.
        Tap.row(switchVoip(), session.home.getString(R.string.call_back));
        Tap.on(Tap.dialPad(session.home, "+15550101003").findViewById(R.id.callbutton));
        // This is a one-element array because the lambda below cannot assign a local variable.
        String[] callId = new String[1];
        SignedIn.await("BroadWorks calls Bob", 30, () -> {
            // It takes the first callId the server lists, or null if none, so the await repeats
            // until BroadWorks has set the call up.
            Matcher call = Pattern.compile("<callId>([^<]+)</callId>").matcher(Tap.xsi(session, "GET", "/calls"));
            callId[0] = call.find() ? call.group(1) : null;
            return callId[0] != null;
        });
        assertTrue(Tap.xsi(session, "GET", "/calls/" + callId[0]).contains("<address>+15550101003</address>"));

        // The ringing call comes from Bob's own number, so the app can name the caller from it.
        phone(TelephonyManager.CALL_STATE_RINGING, "+15550101003", TelephonyManager.EXTRA_STATE_RINGING);
        SignedIn.await("the caller named", 30, () -> {
            for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                // Toasts without a custom view are skipped, and only the alert text is compared
                // with Bob's name.
                View text = toast.getView() != null ? toast.getView().findViewById(R.id.alerttext) : null;
                if (text != null && "Bob Baker".contentEquals(((TextView) text).getText())) {
                    return true;
                }
            }
            return false;
        });

        phone(TelephonyManager.CALL_STATE_OFFHOOK, "+15550101003", TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The call control screen is looked for only after the session has left the app and
        // returned to it.
        session.leaveAndReturn();
        SignedIn.await("the call control screen", 30, () -> session.home.getSupportFragmentManager()
                .findFragmentByTag("calldialogfragment") != null);
        // It is fetched again outside the lambda, since the await only reports that it exists.
        DialogFragment control = (DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        // The end button is tapped only once the dialog exists and the button is shown.
        SignedIn.await("the call shown", 10, () -> control.getDialog() != null
                && control.getDialog().findViewById(R.id.endCallButton).isShown());
        Tap.on(control.getDialog().findViewById(R.id.endCallButton));
        // The call counts as released when the server lists no call element at all.
        SignedIn.await("the call released at BroadWorks", 30, () -> !Tap.xsi(session, "GET", "/calls").contains("<call>"));
        // The phone goes back to idle with an empty number, as after a hang-up.
        phone(TelephonyManager.CALL_STATE_IDLE, "", TelephonyManager.EXTRA_STATE_IDLE);

        switchVoip(); // back on: the dialing service chosen outlives the session in the app's call settings
        // The await treats outgoing call option 3 as VoIP on; this test and later ones in the
        // sandbox start from it.
        SignedIn.await("VoIP on again", 30, () -> CallSettings.getInstance().getOutgoingCallOption() == 3);
    }
}
