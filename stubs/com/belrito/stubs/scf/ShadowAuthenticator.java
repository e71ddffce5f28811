package com.belrito.stubs.scf;

import com.cisco.uc.Authenticator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the sign-in natives of the Spark client library behind Authenticator: the user name is verified
 * against the people of the Webex cloud stand-in, and a refresh token signs in the person it was issued to.
 * A signed-in session is kept for the client's database path, so that a later fast sign-in of the same client
 * resumes it. Results come back on the library thread.
 */
@Implements(Authenticator.class)
public class ShadowAuthenticator {

    @RealObject
    private Authenticator realAuthenticator;

    /** The client the authenticator was given to (SparkClientImpl's init) */
    WebexSession session;

    @Implementation
    protected boolean init() {
        return true;
    }

    @Implementation
    protected boolean uninit() {
        return true;
    }

    @Implementation
    protected boolean isLoggedIn() {
        return session != null && session.self != null;
    }

    @Implementation
    protected boolean logout() {
        WebexSession current = session;
        if (current == null || current.self == null) {
            return false;
        }
        current.post(current::signedOut);
        return true;
    }

    @Implementation
    protected boolean verifyUserName(String login) {
        WebexSession current = session;
        if (current == null) {
            // nothing to sign in to: the authenticator has not been given to a client
            WebexSession.call(realAuthenticator, "onEmailVerificationFailed", String.class, "no client");
            return false;
        }
        current.post(() -> {
            if (login != null && current.cloud.personByEmail(login) != null) {
                WebexSession.call(realAuthenticator, "onEmailVerificationSuccessful", String.class,
                        "https://idbroker.webex.test/idb/oauth2/v1/authorize?email=" + login);
            } else {
                WebexSession.call(realAuthenticator, "onEmailVerificationFailed", String.class, "unknown user " + login);
            }
        });
        return true;
    }

    @Implementation
    protected boolean loginWithRefreshToken(String token, String email) {
        WebexSession current = session;
        WebexCloud.Person person = current.cloud.personByEmail(email);
        if (person == null || person.refreshToken == null || !person.refreshToken.equals(token)) {
            WebexSession.call(realAuthenticator, "onSignInFailed", String.class, "invalid_grant");
            return false;
        }
        current.signIn(person);
        WebexSession.call(realAuthenticator, "onSignInSuccess");
        current.signedIn();
        return true;
    }

    @Implementation
    protected boolean tryFastLogin(Authenticator.Complete complete) {
        WebexSession current = session;
        if (current == null) {
            return false;
        }
        current.post(() -> {
            String personId;
            synchronized (current.cloud) {
                personId = current.cloud.storedSessions.get(current.dbPath);
            }
            WebexCloud.Person person = personId != null ? current.cloud.people.get(personId) : null;
            if (person != null) {
                current.signIn(person);
            }
            complete.complete(person != null);
            if (person != null) {
                current.signedIn();
            }
        });
        return true;
    }
}
