package org.belrito.iris.activity;

import com.belrito.stubs.voip.SipNetwork;
import com.belrito.ucaas.beta.R;
import com.belrito.voipclient.IVoIPCall;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallPullTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** "Pull call" in the left menu dials Alice's Call Retrieve code from the XSI data, which pulls her call to the app. */
    @Test
    public void callIsPulledWithTheCallRetrieveCode() throws Exception {
        Tap.menu(session.home, session.home.getString(R.string.pull_call));
        // The call is looked up twice because it may show up between the two checks. The check
        // passes only once the call is open, not merely dialled.
        SignedIn.await("the pulled call", 30, () -> SipNetwork.callWith("*11") != null
                && SipNetwork.callWith("*11").state == IVoIPCall.BS_CALL_STATE_OPEN);
    }
}
