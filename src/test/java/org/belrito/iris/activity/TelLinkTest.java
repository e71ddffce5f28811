package org.belrito.iris.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belrito.stubs.voip.SipNetwork;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class TelLinkTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** A tel: link opened in another app resolves to the app's URL scheme handler, which calls the number. */
    @Test
    public void telLinkCallsTheNumber() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15550101003"));
        // Checks the manifest's intent filter: the tel: link must resolve to the URL scheme
        // handler.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals("com.belrito.android.common.activity.UrlSchemeActivity", handler.activityInfo.name);
        // onNewIntent is protected, so the link goes to the home screen by reflection instead of
        // through the resolved activity.
        ReflectionHelpers.callInstanceMethod(session.home, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, link));
        SignedIn.await("the call to Bob", 30, () -> SipNetwork.callWith("+15550101003") != null);
    }
}
