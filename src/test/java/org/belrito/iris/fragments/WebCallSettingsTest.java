package org.belrito.iris.fragments;

import android.webkit.WebView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class WebCallSettingsTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Left menu, call settings: the Xsp's call settings page, signed in with a BroadWorks login token, shows the configured services. */
    @Test
    public void callSettingsPageShowsTheConfiguredServices() throws Exception {
        // The call settings screen is shown in the content frame, not as a dialog.
        Screens.menu(session.home, 1034); // Call settings
        SignedIn.await("the call settings screen", 10, () -> session.home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof WebCallSettingsFragment);
        WebView web = session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.webview);
        // A one-element array, because the lambda can only capture effectively final locals; the
        // condition keeps the loaded page in it.
        ShadowWebView.LoadDataWithBaseURL[] page = {null};
        // Assigning and testing in one expression keeps the page that ended the wait.
        SignedIn.await("the page loaded", 30, () -> (page[0] = Shadows.shadowOf(web).getLastLoadDataWithBaseURL()) != null);
        // The page's HTML is the failure message, for diagnosis.
        assertTrue(page[0].data, page[0].data.contains("Call settings of alice@belrito.test")
                && page[0].data.contains("<h2>CallForwardingAlways</h2>") && page[0].data.contains("+15550101009"));
        assertFalse(page[0].data, page[0].data.contains("DoNotDisturb")); // configured as not visible
    }
}
