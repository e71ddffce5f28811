/*
 * Drives the sign-in screen. Before each test it starts the XSI test server, puts a TestSession
 * behind LoginManager and opens LoginActivity with the login action. It then types the server
 * address and waits for the credentials screen. signIn fills in the user name and password and
 * clicks the button, and the tests read what TestSession recorded and whether the activity is
 * finishing.
 */
package com.belrito.android.common.login;

import static com.belrito.android.common.calls.controller.CallControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.call.session.Credentials;
import app.call.session.LoginManager;

import com.belrito.stubs.xsi.XsiServer;
import com.belrito.ucaas.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private XsiServer server;
    private TestSession session;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        session = new TestSession(RuntimeEnvironment.getApplication());
        // The session is set before the activity is built, so the screen finds it from its first
        // use.
        LoginManager.getInstance().setCallbacks(session);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // the server screen comes first: the user types the server and goes on to the credentials
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_server).getVisibility());
        ((EditText) activity.findViewById(R.id.login_server_address)).setText(server.getBaseUrl());
        activity.findViewById(R.id.login_server_continue).performClick();
        // The change to the credentials screen is awaited through the looper rather than asserted
        // at once.
        waitFor("credentials screen", () -> activity.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // The user name is typed before the password because a later change of the user name
        // clears the password field, as the last test shows.
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void userNamePasswordAndServerStartTheSignIn() {
        signIn(server.getUserId(), server.getPassword());

        // Exactly one Credentials object is handed over, carrying the typed values and the server
        // chosen on the first screen, and the activity then finishes.
        assertEquals(1, session.signIns.size());
        Credentials credentials = session.signIns.get(0);
        assertEquals(server.getUserId(), credentials.getUsername());
        assertEquals(server.getPassword(), credentials.getPassword());
        assertEquals(server.getBaseUrl(), credentials.getServer());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUserNameIsRefused() {
        signIn("", server.getPassword());

        // With an empty user name the button stays disabled, so the click hands nothing over and
        // the screen stays open.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        assertTrue(session.signIns.isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** Changing the user name after the password clears the password (its watcher hides the visibility toggle). */
    @Test
    public void changingTheUserNameClearsThePassword() {
        ((EditText) activity.findViewById(R.id.login_password)).setText(server.getPassword());
        ((EditText) activity.findViewById(R.id.login_username)).setText(server.getUserId());

        // Password first and user name second leaves the password empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
    }
}
