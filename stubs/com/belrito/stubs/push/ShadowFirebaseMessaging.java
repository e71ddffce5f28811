package com.belrito.stubs.push;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, Google's push service, which can't be reached here: it hands the app a
 * registration token of its own (one per install, until the app deletes it), which the app registers with its push
 * servers; no push message ever arrives through it.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return Tasks.forResult(token);
        }
    }

    @Implementation
    protected Task<Void> deleteToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            token = null;
        }
        return Tasks.forResult(null);
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
        token = null;
    }
}
