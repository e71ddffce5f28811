/*
 * Checks that Call911 starts a location verification when a session URL is configured, and refuses
 * to start when that URL is empty. In the first case the listener should report a redirect to the
 * configured URL and then a wait for status. verification builds the configuration and attaches a
 * listener that turns each callback into a string in a shared queue, which the tests poll with a
 * timeout.
 */
package com.belrito.call911;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Call911Test {

    /**
     * The queue is a blocking one because the listener may be called off the test thread. poll
     * waits up to its timeout and returns null if nothing arrives.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private Call911 verification(String sessionUrl) throws Exception {
        Call911Configuration config = new Call911Configuration();
        config.setUsername("alice");
        config.setPassword("secret");
        config.setSessionRequestURL(sessionUrl);
        config.setExpirationTimeout(900);
        Call911 call911 = new Call911(config);
        call911.addEventsListener(new ICall911EventsListener() {
            @Override
            public void onRedirectUrl(String redirectUrl) {
                // Each callback adds one string. The redirect string keeps the URL, so the test
                // can compare it with the configured session URL.
                events.add("redirect " + redirectUrl);
            }

            @Override
            public void onWaitingForStatus() {
                events.add("waiting");
            }

            @Override
            public void onVerificationSuccessful() {
                events.add("verified");
            }

            @Override
            public void onVerificationFailed(int error) {
                events.add("failed " + error);
            }
        });
        return call911;
    }

    @Test
    public void verificationRedirectsToTheLocationPageThenWaitsForStatus() throws Exception {
        Call911 call911 = verification("https://e911.example.test/location?session=1");

        assertTrue(call911.startVerifyLocation());

        assertEquals("redirect https://e911.example.test/location?session=1", events.poll(5, TimeUnit.SECONDS));
        assertEquals("waiting", events.poll(5, TimeUnit.SECONDS));
        call911.stopVerifyLocation(0);
        call911.release();
    }

    @Test
    public void verificationWithoutLocationServiceUrlDoesNotStart() throws Exception {
        Call911 call911 = verification("");

        assertFalse(call911.startVerifyLocation());
        // A null result after waiting 200 ms shows that no callback at all, not even a failure,
        // followed the refused start.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
        call911.release();
    }
}
