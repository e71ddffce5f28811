package org.belrito.iris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.belrito.stubs.ucaas.UcaasServer;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The access code screen (PreLoginActivity): UCaaS discovery and the BAM branding, with and without a code. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class PreLoginTest {
    private UcaasServer ucaas;

    @Before
    public void start() throws Exception {
        // Each test has a fresh UCaaS server, stopped again in stop().
        ucaas = UcaasServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest asks for, so no runtime permission request gets in
        // the way of the screens.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stop() {
        ucaas.stop();
    }

    /** The code and server as the user types them, then Continue. */
    private Activity continueWith(String accessCode) {
        // The server is typed as well as the code; the Continue check below expects the button to
        // be enabled once both fields are filled.
        Activity screen = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.serverAddress)).setText(ucaas.baseUrl());
        ((EditText) screen.findViewById(R.id.userInput)).setText(accessCode);
        assertTrue(screen.findViewById(R.id.continueBtn).isEnabled());
        screen.findViewById(R.id.continueBtn).performClick();
        return screen;
    }

    /** An unknown access code is refused with its message, and the form is back for another try. */
    @Test
    public void unknownAccessCodeIsRefused() throws Exception {
        Activity screen = continueWith("NOPE");
        SignedIn.await("the error shown", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.error), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(screen.findViewById(R.id.continueBtn).isShown());
        // Refused means that no other activity was started.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Cancel pressed while an unknown code is looked up, the error dismissed: the right code then goes on to sign-in. */
    @Test
    public void rightCodeSignsInAfterACancelledUnknownCode() throws Exception {
        Activity screen = continueWith("NOPE");
        // The error dialog is expected even after Cancel, and it has to be dismissed before the
        // form takes a second try.
        Tap.on(screen.findViewById(R.id.cancel));
        SignedIn.await("the error shown", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) screen.findViewById(R.id.userInput)).setText("BELRITO");
        Tap.on(screen.findViewById(R.id.continueBtn));
        SignedIn.await("the sign-in screen", 30,
                () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    /** A known code finds its BAM and branding; "Edit access code" on the sign-in screen forgets them again. */
    @Test
    public void accessCodeIsEditedFromTheSignInScreen() throws Exception {
        continueWith("BELRITO");
        // An array, so that the lambda can keep the intent it takes; getNextStartedActivity hands
        // each intent out only once.
        Intent[] next = new Intent[1];
        SignedIn.await("the sign-in screen", 30,
                () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ucaas.bamUrl(), PreferenceUtil.getStringPref("BAM_URL", null));
        assertEquals("BELRITO", PreferenceUtil.getStringPref("SP_CODE", null));
        // The sign-in screen is built from the very intent the access code screen started, extras
        // included.
        Activity signIn = Robolectric.buildActivity(com.belrito.android.common.login.LoginActivity.class, next[0]).setup().get();
        assertTrue(signIn.findViewById(R.id.edit_access_code).isShown());
        signIn.findViewById(R.id.edit_access_code).performClick();
        assertEquals(PreLoginActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceUtil.getStringPref("BAM_URL", null));
        assertNull(PreferenceUtil.getStringPref("SP_CODE", null));
    }

    /** "I don't have an access code" with the server typed: discovery without a code finds the BAM, and Alice signs in. */
    @Test
    public void signsInWithoutAccessCode() throws Throwable {
        // SignedIn starts its own UCaaS server. This test's server is stopped first, and the
        // finally block starts a new one so that stop() in @After has a running server to stop.
        ucaas.stop();
        SignedIn session = new SignedIn("");
        session.before();
        try {
            assertEquals(session.ucaas.bamUrl(), PreferenceUtil.getStringPref("BAM_URL", null));
            assertEquals("alice@belrito.test", PreferenceUtil.getStringPref("uName", null));
        } finally {
            session.after();
            ucaas = UcaasServer.start(UcaasServer.DEFAULT_DATA, new HashMap<>());
        }
    }
}
