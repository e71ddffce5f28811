package org.belrito.iris.fragments;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallForwardingTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Settings, call forwarding, "when not reachable": turned on to a new number and saved, the server forwards there. */
    @Test
    public void forwardingWhenNotReachableIsSaved() throws Exception {
        Screens.menu(session.home, 1015); // Settings
        Screens.row(list(), session.home.getString(R.string.call_forward));
        SignedIn.await("the kinds of forwarding", 10, () -> content() instanceof CallForwardFragment);
        Screens.row(list(), session.home.getString(R.string.call_fwd_not_reachable));
        SignedIn.await("the forwarding read", 30, () -> content() instanceof CallForwardFragment2
                && "+15550101002".equals(text(R.string.forward_to)));

        Screens.click(Screens.rowView(list(), session.home.getString(R.string.active)).findViewById(R.id.slideswitch));
        ((EditText) Screens.rowView(list(), session.home.getString(R.string.forward_to)).findViewById(R.id.editText))
                .setText("+15550101008");
        Screens.click(((BaseFragment) content()).getCancelView()); // Save
        SignedIn.await("forwarding at the server", 30, () -> Screens.xsi(session, "/services/CallForwardingNotReachable")
                .matches("(?s).*<active>true</active>.*<forwardToPhoneNumber>\\+15550101008</forwardToPhoneNumber>.*"));
    }

    private androidx.fragment.app.Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        return content().getView().findViewById(R.id.recycler_view);
    }

    private String text(int label) {
        return ((EditText) Screens.rowView(list(), session.home.getString(label)).findViewById(R.id.editText)).getText().toString();
    }
}
