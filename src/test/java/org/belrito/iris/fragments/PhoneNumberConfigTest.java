package org.belrito.iris.fragments;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class PhoneNumberConfigTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * The screen the phone number step opens to set this phone up for BroadWorks Anywhere (launchAutoConfigBwks):
     * a number too short is refused; this phone's number, saved, is a new Anywhere location at the server.
     */
    @Test
    public void thisPhonesNumberBecomesAnAnywhereLocation() throws Exception {
        session.home.launchAutoConfigBwks(false);
        // The dialog fragment is added asynchronously, so it is awaited by tag before the cast
        // below.
        SignedIn.await("the phone number screen", 10,
                () -> session.home.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment") != null);
        View screen = ((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment")).getView();
        EditText number = screen.findViewById(R.id.phoneNumberEdtTxt);
        // Two digits are too short, so Save must stay disabled.
        number.setText("55");
        assertFalse(screen.findViewById(R.id.yesBtn).isEnabled());
        number.setText("+15550101008");
        Screens.click(screen.findViewById(R.id.yesBtn));
        // The check reads the Anywhere service at the XSI server, not the app's state; saving
        // reaches the server asynchronously.
        SignedIn.await("the location at the server", 30, () -> Screens.xsi(session, "/services/BroadWorksAnywhere")
                .contains("<phoneNumber>+15550101008</phoneNumber>"));
    }

    /** With no phone number stored, the phone number screen's field takes focus as a tap gives it, and a number typed enables Save. */
    @Test
    public void fieldTakesANumberWhenNoneIsStored() throws Exception {
        // The stored number is removed first; the empty field asserted below depends on it.
        PreferenceUtil.removeUserPref("uPhoneNo");
        session.home.launchAutoConfigBwks(false);
        SignedIn.await("the phone number screen", 10,
                () -> session.home.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment") != null);
        View screen = ((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment")).getView();
        EditText number = screen.findViewById(R.id.phoneNumberEdtTxt);
        assertEquals("", number.getText().toString());
        // requestFocus is only called when the field is focusable in touch mode, as it would be
        // for a tap.
        assertTrue("the field takes focus", number.isFocusableInTouchMode() && number.requestFocus());
        number.setText("+15550101008");
        assertTrue(screen.findViewById(R.id.yesBtn).isEnabled());
    }
}
