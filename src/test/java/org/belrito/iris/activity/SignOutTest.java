package org.belrito.iris.activity;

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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class SignOutTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Signing out of the home screen drops the session and its configuration and goes back to the sign-in (the access code screen resumes it with the stored code). */
    @Test
    public void signOutReturnsToTheSignInScreen() throws Exception {
        session.home.logout(false);
        signInScreenStarted();
    }

    /** A sign-out asked for while the home screen runs (the Webex session wants a new sign-in) reaches it as a new intent and signs out. */
    @Test
    public void logoutIntentToTheRunningHomeScreenSignsOut() throws Exception {
        session.home.onNewIntent(new Intent(session.home, HomeScreenActivity.class).setAction("action_logout"));
        signInScreenStarted();
    }

    private void signInScreenStarted() throws Exception {
        SignedIn.await("the sign-in screen started", 30, () -> {
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(PreLoginActivity.class.getName())) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(session.home.isFinishing());
        assertNull(PreferenceUtil.getUserString("CONFIG_DATA", null));
        assertFalse(PreferenceUtil.getBooleanPref("autoLogin", true));
    }
}
