package app.contacts;

import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.belrito.iris.datamodel.db.MessageBean;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class HubTest {
    private static final String ALICE = "alice@belrito.test";
    @Rule
    public final SignedIn session = new SignedIn();

    /** Settings, UC-One Hub: the hub's settings page opens with the hub session the sign-in's heartbeat got. */
    @Test
    public void hubSettingsPageOpens() throws Exception {
        // The settings page is opened only after exactly one heartbeat, the sign-in's, has given
        // the hub its session.
        SignedIn.await("the sign-in's heartbeat at the hub", 30, () -> session.hub.heartbeats(ALICE) == 1);
        Screens.menu(session.home, 1015); // Settings
        Screens.row(session.home.findViewById(R.id.recycler_view), session.home.getString(R.string.UC_One_Hub));
        SignedIn.await("the hub settings screen", 10, () -> content() instanceof HubSettingsFragment);
        // A one-element array keeps the URL that the lambda read, for the assertions after the
        // wait.
        String[] url = {null};
        SignedIn.await("the settings page loaded", 30, () -> (url[0] = loaded(content())) != null);
        assertTrue(url[0], url[0].startsWith(session.hub.baseUrl() + "settings?") && url[0].contains("&mode=15"));
        assertTrue(page(url[0]).contains("Hub settings of " + ALICE));
    }

    /** In a chat, the page after the messages is the hub's contextual gadget for the contact. */
    @Test
    public void contextualGadgetOpensInAChat() throws Exception {
        MessageBean bob = new MessageBean();
        bob.setType("chat");
        bob.setWindowId("bob@belrito.test");
        bob.setParticipant("bob@belrito.test");
        bob.setTo("bob@belrito.test");
        session.home.openConversation(bob);
        SignedIn.await("the chat", 10, () -> content() instanceof MessageDetailsFragment);
        ViewPager pager = content().getView().findViewById(R.id.pager);
        pager.setCurrentItem(1); // the user swipes to the hub
        String[] url = {null};
        SignedIn.await("the gadget loaded", 30, () -> (url[0] = loaded(content())) != null);
        assertTrue(url[0], url[0].startsWith(session.hub.baseUrl() + "gadget?") && url[0].contains("&mode=31"));
        assertTrue(page(url[0]).contains("Hub for " + ALICE));
    }

    /**
     * The screen currently shown in the home's content frame, or null.
     */
    private Fragment content() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page the hub web view of the screen has loaded, or null. */
    private static String loaded(Fragment screen) {
        // The web view lives in a child fragment. Children whose view isn't created yet, or that
        // have no web view, are passed over.
        for (Fragment child : screen.getChildFragmentManager().getFragments()) {
            WebView web = child.getView() == null ? null : child.getView().findViewById(R.id.webview);
            if (web != null && Shadows.shadowOf(web).getLastLoadedUrl() != null) {
                return Shadows.shadowOf(web).getLastLoadedUrl();
            }
        }
        return null;
    }

    /** The page as the web view gets it from the hub, with the cookies the app gave it. */
    private static String page(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // The hub gets the cookies CookieManager holds for this URL, as the app's web view would
        // send them.
        http.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        // With "\\A" as the delimiter, next() returns the whole response as one token.
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }
}
