package org.belrito.iris.activity;

import android.content.Intent;

import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class WebLinkTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** A configured web link opens in the browser with the user's values and a fresh BroadWorks login token in place of its tags. */
    @Test
    public void webLinkOpensWithTheUsersValuesAndToken() throws Exception {
        LinkBean.Link link = new LinkBean.Link();
        link.setTarget("ext");
        link.setUrl("https://portal.example.com/start?user=%(BWUserID)&name=%(FirstName)&token=%(BWToken)");
        session.home.fetchContactDetails(link, false, true);
        // An array, so that the lambda can keep the last ACTION_VIEW intent; any other started
        // intents are drained and ignored.
        Intent[] opened = {null};
        SignedIn.await("the browser opened", 30, () -> {
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                opened[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : opened[0];
            }
            return opened[0] != null;
        });
        String url = opened[0].getDataString();
        assertTrue(url, url.startsWith("https://portal.example.com/start?user=alice@belrito.test&name=Alice&token="));
        // The token must be filled in, and no %(...) tag may be left anywhere in the URL.
        assertTrue(url, !url.endsWith("token=") && !url.contains("%("));
    }
}
