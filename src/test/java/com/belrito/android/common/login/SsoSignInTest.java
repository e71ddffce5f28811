package com.belrito.android.common.login;

import android.content.Intent;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class SsoSignInTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * Signed out, Alice signs in again: the sign-in screen finds the identity provider that the XSI server lists for her
     * domain (SSO discovery), and its page signs her in with a BroadWorks bearer token.
     */
    @Test
    public void signsInAgainThroughTheIdentityProvider() throws Exception {
        session.home.logout(false);
        // One-element array because the lambda may only capture effectively final locals; it
        // stores the intent that logout started.
        Intent[] next = new Intent[1];
        // Waits until logging out has started the next activity, which is then handed to the
        // sign-in.
        SignedIn.await("the sign-in started", 30,
                () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        List<Object> seen = new ArrayList<>();
        // Collects everything the watcher sees during sign-in, so the identity provider request
        // can be checked afterwards.
        session.watcher = seen::add;
        session.signIn(next[0]);
        assertTrue(seen.toString(), seen.toString().contains("/idp/eu?url=irissso"));
        assertEquals(2, PreferenceUtil.getIntPref("uTokenType", -1));
        // The stored password must be a token of three dot-separated parts, not the typed
        // password.
        assertEquals(3, PreferenceUtil.getPassword().split("\\.").length);
    }
}
