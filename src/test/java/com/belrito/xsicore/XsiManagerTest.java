/*
 * Runs XsiManager against an XsiServer started afresh for each test, covering call control,
 * conferences, transfers, call retrieve, push registration and the event channel. Requests answer
 * asynchronously, so call() blocks on a latch and returns the code and data handed to the
 * callback. Events queues event-channel callbacks so that await can block until one arrives by
 * name. Answers are Variant trees read through slash-separated paths.
 */
package com.belrito.xsicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.stubs.xsi.XsiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XsiManagerTest {
    private XsiServer server;
    private XsiManager manager;

    /**
     * The callback thread writes these fields before counting down the latch, and they are read
     * after await returns. await's result is ignored, so if no answer comes within 10 seconds,
     * code stays 0 and data stays null.
     */
    private static final class Result {
        int code;
        Variant data;
    }

    /**
     * This lets a lambda or a method reference such as manager::getCalls be handed to call().
     */
    private interface Request {
        void send(IResultCallback callback);
    }

    /** Sends a request and waits for its answer. */
    private static Result call(Request request) throws InterruptedException {
        final Result result = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        // Only the code and data are kept; status and headers are dropped.
        request.send((code, data, status, headers) -> {
            result.code = code;
            result.data = data;
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
        return result;
    }

    /**
     * Each callback becomes a pair of name and data. The three channel-state callbacks use fixed
     * names with null data.
     */
    private static final class Events implements IXsiEventCallback {
        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        @Override
        public void onEventChannelOpened() {
            received.add(new Object[] {"opened", null});
        }

        @Override
        public void onEventChannelOpenFailed() {
            received.add(new Object[] {"failed", null});
        }

        @Override
        public void onEventChannelClosed() {
            received.add(new Object[] {"closed", null});
        }

        @Override
        public void onEventReceived(String eventName, Variant eventData) {
            received.add(new Object[] {eventName, eventData});
        }

        /** Waits for the named event, passing over the others. */
        Variant await(String name) throws InterruptedException {
            Object[] event;
            while ((event = received.poll(10, TimeUnit.SECONDS)) != null) {
                if (name.equals(event[0])) {
                    return (Variant) event[1];
                }
            }
            throw new AssertionError("no " + name);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        XsiSettings settings = new XsiSettings();
        settings.setXsiDomain(server.getBaseUrl());
        settings.setUserName(server.getUserId());
        settings.setPassword(server.getPassword());
        settings.setUserAgent("UCaaS-test");
        manager = new XsiManager(settings);
    }

    @After
    public void tearDown() {
        // The manager is released before the server it talks to is stopped.
        manager.release();
        server.stop();
    }

    private String newCall(String address) throws Exception {
        // The six nulls leave the optional arguments out. The new call's ID is read from
        // CallStartInfo/callId once code 0 has been asserted.
        Result started = call(callback -> manager.newCall(address, null, null, null, null, null, null, callback));
        assertEquals(0, started.code);
        return started.data.getSubValue("CallStartInfo/callId").getString();
    }

    @Test
    public void callIsControlledAndReportedOnTheEventChannel() throws Exception {
        Events events = new Events();
        // The callback is registered before subscribing, so the channel-opened callback already
        // has a listener.
        manager.registerEventChannelCallback(events);
        manager.registerForEventPackage(2);
        events.await("opened");
        // The subscription event is awaited before any call is made.
        events.await("xsi:CallSubscriptionEvent");

        String callId = newCall("+15550101003");
        Variant answered = events.await("xsi:CallAnsweredEvent");
        assertEquals(callId, answered.getSubValue("call/callId").getString());
        assertEquals("Bob Baker", answered.getSubValue("call/remoteParty/name").getString());
        // "@args" reaches the attributes of the endpoint element, here its type.
        assertEquals("xsi:BroadWorksMobilityEndpoint", answered.getSubValue("call/endpoint/@args/type").getString());

        assertEquals(0, call(callback -> manager.hold(callId, callback)).code);
        assertEquals("Held", events.await("xsi:CallHeldEvent").getSubValue("call/state").getString());

        Result calls = call(manager::getCalls);
        // After the hold, the list of calls still holds exactly that one call.
        assertEquals(1, calls.data.getSubValue("Calls/call*", 4).getList().size());

        assertEquals(0, call(callback -> manager.releaseCall(callId, false, 0, callback)).code);
        assertEquals(callId, events.await("xsi:CallReleasedEvent").getSubValue("call/callId").getString());

        // Unsubscribing the same package closes the channel, after which the manager reports
        // status 0.
        manager.unregisterForEventPackage(2);
        events.await("closed");
        assertEquals(0, manager.getEventChannelStatus());
    }

    @Test
    public void conferenceIsStartedHeldAndEnded() throws Exception {
        String[] callIds = {newCall("+15550101003"), newCall("+15550101004")};
        assertEquals(0, call(callback -> manager.startConference(callIds, callback)).code);
        assertEquals(0, call(manager::holdConference).code);
        assertEquals(0, call(manager::endConference).code);
        // Ending the conference leaves no calls, so the call list path returns null.
        assertNull(call(manager::getCalls).data.getSubValue("Calls/call*", 4));

        Result noConference = call(manager::endConference);
        // A second endConference, with no conference left, gets code 4 and error code 110640 in
        // ErrorInfo.
        assertEquals(4, noConference.code);
        assertEquals(110640, noConference.data.getSubValue("ErrorInfo/errorCode", 1).getInt());
    }

    @Test
    public void callsAreTransferred() throws Exception {
        String first = newCall("+15550101003");
        String second = newCall("+15550101004");
        assertEquals(0, call(callback -> manager.consultTransfer(first, second, callback)).code);

        // The consult transfer has already handed the first call over, and a blind transfer of
        // that call afterwards is expected to fail with error code 101002.
        Result gone = call(callback -> manager.blindTransfer(first, "+15550102005", false, callback));
        assertEquals(4, gone.code);
        assertEquals(101002, gone.data.getSubValue("ErrorInfo/errorCode", 1).getInt());
    }

    @Test
    public void moveWithoutCallIsRefused() throws Exception {
        Result moved = call(callback -> manager.callRetrieve("all", null, callback));
        // The error code is read in two steps, ErrorInfo and then errorCode, rather than through
        // one path.
        assertEquals(111011, moved.data.getSubValue("ErrorInfo").getSubValue("errorCode", 1).getInt());
    }

    @Test
    public void pushRegistrationIsAddedAndDeleted() throws Exception {
        XsiManager.PushNotificationToken token = new XsiManager.PushNotificationToken();
        token.m_name = "fcm-token-1";
        token.m_notificationEvents = Arrays.asList("NEW_CALL", "CALL_UPD", "MWI");
        Result registered = call(callback -> manager.newPushNotificationRegistration("com.belrito.ucaas.beta", "1.0",
                "device-1", "Android", "35", new XsiManager.PushNotificationToken[] {token}, callback));
        assertEquals(0, registered.code);

        assertEquals(0, call(callback -> manager.deletePushNotificationRegistration("device-1", null, callback)).code);
        // Deleting the same device's registration a second time gets code 4.
        assertEquals(4, call(callback -> manager.deletePushNotificationRegistration("device-1", null, callback)).code);
    }
}
