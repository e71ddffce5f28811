/*
 * Drives a client made by VoIPFactory through sign-in, outgoing and incoming calls, hold, DTMF,
 * transfer, conference, video and recording, against SipNetwork and, for recording, an XsiServer.
 * Every delegate callback is written as a short string into one blocking queue. Each test acts on
 * the client, a call or SipNetwork and then uses expect to wait for the matching string, passing
 * over the others. setUp reports Wi-Fi and a camera before the environment is initialised and the
 * shared client is made. tearDown releases the client and quits the delegate thread.
 */
package com.belrito.voipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.belrito.stubs.voip.SipNetwork;
import com.belrito.stubs.xsi.XsiServer;
import com.belrito.xsicore.XsiSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoIPClientTest {

    // the account and parties of stubs/com/belrito/stubs/voip/sip-network.json
    private static final String LINE_PORT = "alice_mobile@belrito.test";
    /**
     * The user part of BOB is the number that SipNetwork.invite and SipNetwork.digitsReceivedBy
     * take in the tests below. BOB and NORA are the parties that take calls and can be held,
     * merged or upgraded.
     */
    private static final String BOB = "sip:+15550101003@belrito.test";
    private static final String NORA = "sip:+15550101008@belrito.test";

    /**
     * The delegate is created on delegateThread's looper, so callbacks may arrive off the test
     * thread. A blocking queue lets expect wait for them with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The thread must be started before getLooper is called in client(), since getLooper returns
     * null for a thread that hasn't started. setUp starts it and tearDown quits it.
     */
    private final HandlerThread delegateThread = new HandlerThread("VoIPDelegate");
    /**
     * This field is replaced in the recording test, and tearDown releases whichever client it
     * holds last.
     */
    private IVoIPClient client;

    /**
     * The field is typed Object and cast to IVoIPDelegate.IBaseHandler in client(). One Recorder
     * implements every handler interface the tests listen to, and it is registered on each
     * delegate that client() creates.
     */
    private final Object handler = new Recorder();

    /**
     * Each callback is turned into a string built from a fixed word plus the call ID, reason, flag
     * or user name, and expect matches that string exactly. For example, onCallClosed for a call
     * whose ID is 3, with reason 1, adds "closed 3 reason 1".
     */
    private class Recorder implements IVoIPDelegate.AllSignInOutHandler, IVoIPDelegate.RingHandler,
            IVoIPDelegate.RingBackHandler, IVoIPDelegate.CallReceivedHandler, IVoIPDelegate.CallStartedHandler,
            IVoIPDelegate.CallClosedHandler, IVoIPDelegate.CallHoldStatusHandler, IVoIPDelegate.CallResumeStatusHandler,
            IVoIPDelegate.TransferHandler, IVoIPDelegate.ConferenceHandler, IVoIPDelegate.UpgradedToVideoHandler,
            IVoIPDelegate.DowngradedToAudioHandler, IVoIPDelegate.InCallRecordingStateChangedHandler,
            IVoIPDelegate.CallRecordingModeChangedHandler, IVoIPDelegate.MissedCallHandler {
        @Override public void onSignIn(IVoIPClient voipClient) { events.add("signed in"); }
        @Override public void onSignInFailed(IVoIPClient voipClient, int reason) { events.add("sign-in failed " + reason); }
        @Override public void onSignOut(IVoIPClient voipClient) { events.add("signed out"); }
        @Override public void onForcedSignOut(IVoIPClient theVoIPClient, int reason) { events.add("forced sign-out"); }
        @Override public void onStartRing(IVoIPClient voipClient) { events.add("ring"); }
        @Override public void onStopRing(IVoIPClient voipClient) { events.add("ring stopped"); }
        @Override public void onStartRingBack(IVoIPClient voipClient) { events.add("ringback"); }
        @Override public void onStopRingBack(IVoIPClient voipClient) { events.add("ringback stopped"); }
        @Override public void onCallReceived(IVoIPCall voipCall, boolean isVideo) { events.add("received " + voipCall.getCallID()); }
        @Override public void onCallStarted(IVoIPCall voipCall) { events.add("started " + voipCall.getCallID()); }
        @Override public void onIncomingCallAccepted(IVoIPCall voipCall) { events.add("incoming accepted " + voipCall.getCallID()); }
        @Override public void onOutgoingCallAccepted(IVoIPCall voipCall) { events.add("outgoing accepted " + voipCall.getCallID()); }
        @Override public void onCallClosed(IVoIPCall voipCall, int reason) { events.add("closed " + voipCall.getCallID() + " reason " + reason); }
        /**
         * The flag is appended as is, so a successful hold gives "held true" and a successful
         * resume gives "resumed true".
         */
        @Override public void onCallHoldStatus(IVoIPCall voipCall, boolean isHeld) { events.add("held " + isHeld); }
        @Override public void onCallResumeStatus(IVoIPCall voipCall, boolean isResumed) { events.add("resumed " + isResumed); }
        @Override public void onVoipCallHasBeenTransferred(IVoIPCall call) { events.add("transferred " + call.getCallID()); }
        @Override public void onVoipCallHasNotBeenTransferred(IVoIPCall call) { events.add("not transferred " + call.getCallID()); }
        @Override public void onConferenceCallHasBeenCreated(IVoIPConferenceCall conferenceCall) { events.add("conference " + conferenceCall.getCallID()); }
        @Override public void onConferenceCallHasFailed(IVoIPConferenceCall conferenceCall) { events.add("conference failed"); }
        @Override public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall conferenceCall, IUri participant) { events.add("joined " + participant.getUserName()); }
        @Override public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall conferenceCall, IUri participant) { events.add("not joined " + participant.getUserName()); }
        @Override public void onUpgradedToVideo(IVoIPCall voipCall) { events.add("video"); }
        @Override public void onDowngradedToAudio(IVoIPCall voipCall) { events.add("audio"); }
        @Override public void onInCallRecordingStateChanged(IVoIPCall voipCall) { events.add("recording " + voipCall.getCallRecordingState()); }
        @Override public void onCallRecordingModeChanged(int recordingMode) { events.add("recording mode " + recordingMode); }
        @Override public void onMissedCall(IUri caller) { events.add("missed " + caller.getUserName()); }
    }

    /**
     * Storage kept in memory for the client. storeData always reports success and keeps the array
     * it is given. restoreData returns null for a key that was never stored. Each test instance
     * starts with an empty map.
     */
    private final IExternalStorage storage = new IExternalStorage() {
        private final Map<String, byte[]> data = new HashMap<>();

        @Override
        public boolean storeData(String key, byte[] value) {
            data.put(key, value);
            return true;
        }

        @Override
        public byte[] restoreData(String key) {
            return data.get(key);
        }
    };

    /**
     * Builds the SIP configuration with domain, registrar, proxy on port 5060 and credentials.
     * username and password are pasted into the XML text as given. config("", "") therefore yields
     * empty credential elements, which the registration test expects to fail with
     * NULL_CREDENTIALS.
     */
    private static String config(String username, String password) {
        return "<config><protocols><sip><domain>belrito.test</domain><registrar uri=\"belrito.test\"/>"
                + "<proxy address=\"belrito.test\" port=\"5060\"/><credentials><username>" + username + "</username>"
                + "<password>" + password + "</password></credentials></sip></protocols></config>";
    }

    /**
     * Each call creates a new delegate on the same looper and registers the same recorder. Several
     * clients can therefore report into one queue, as in the registration test. A null xsi builds
     * the configuration without XSI settings.
     */
    private IVoIPClient client(String configXml, XsiSettings xsi) throws Exception {
        IVoIPDelegate delegate = IVoIPDelegate.Factory.createDelegate(delegateThread.getLooper());
        delegate.registerHandler((IVoIPDelegate.IBaseHandler) handler);
        BSVoIPConfig config = new BSVoIPConfig(configXml, "UC-One test", LINE_PORT, xsi, "device-1");
        return VoIPFactory.createVoIPClient(config, false, delegate, storage);
    }

    /** Waits for the event, skipping the others */
    private void expect(String event) throws InterruptedException {
        // Skipped events are removed from the queue for good and are kept here only for the
        // failure message. A test that expects two events must therefore expect them in the order
        // they arrive.
        List<String> seen = new ArrayList<>();
        // The 5-second deadline covers the whole wait, not each poll.
        long end = System.currentTimeMillis() + 5000;
        // Each poll waits for the time that remains. It waits at least 1 ms, because a zero or
        // negative wait would not block at all. The loop stops at the first poll that returns
        // nothing. For example, with "ringback" and "outgoing accepted 1" queued, expect("outgoing
        // accepted 1") drops "ringback" and returns.
        for (String next; (next = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (next.equals(event)) {
                return;
            }
            seen.add(next);
        }
        fail("no \"" + event + "\" among " + seen);
    }

    /**
     * The client must already be signed in. The call counts as connected only once the
     * outgoing-accepted callback for its ID has arrived.
     */
    private IVoIPCall connectedCallTo(String uri) throws Exception {
        IVoIPCall call = client.startCallWithUri(uri, 0);
        assertNotNull(call);
        expect("outgoing accepted " + call.getCallID());
        return call;
    }

    @Before
    public void setUp() throws Exception {
        // a device with a camera, on Wi-Fi: the network the client reports to its engine
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set through reflection, so the NetworkInfo also reports WIFI by name,
        // alongside its Wi-Fi type.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The camera feature is switched on for the video test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The thread must run before client() asks for its looper.
        delegateThread.start();
        // The environment is initialised with the application before the first client is created.
        VoIPFactory.initEnvironment(RuntimeEnvironment.getApplication());
        // This is the default client: the account's own credentials and no XSI settings, not yet
        // signed in.
        client = client(config(LINE_PORT, "Dms#2024"), null);
    }

    @After
    public void tearDown() {
        // client is null when setUp failed before the client was assigned.
        if (client != null) {
            client.release();
        }
        delegateThread.quit();
    }

    @Test
    public void registeredCallRingsConnectsIsHeldResumedAndEnded() throws Exception {
        // Before registration, startCallWithUri returns null instead of a call.
        assertNull("no call before registration", client.startCallWithUri(BOB, 0));
        assertTrue(client.signIn());
        expect("signed in");
        // The state value 2 is the one the client reports after a successful sign-in.
        assertEquals(2, client.getConnectionState());

        IVoIPCall call = client.startCallWithUri(BOB, 0);
        // Ringback is expected before acceptance, because expect discards anything it passes over.
        expect("ringback");
        expect("outgoing accepted " + call.getCallID());
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, call.getCallState());
        // The display name comes from the called party on the network, not from the dialled URI.
        assertEquals("Bob Baker", call.callUri().getDisplayName());

        // The hold and resume completions each add their status here.
        List<Integer> completions = new ArrayList<>();
        assertTrue(call.holdCall(completions::add));
        expect("held true");
        assertTrue(call.isHeld());
        assertTrue(call.resumeCall(completions::add));
        expect("resumed true");
        // Idling the main looper runs its queued tasks. Only after that are both completion
        // statuses checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(IVoIPCall.BS_STATUS_SUCCESS, IVoIPCall.BS_STATUS_SUCCESS), completions);

        assertTrue(call.endCall());
        expect("closed " + call.getCallID() + " reason 1");
        // Once the call has closed, the client no longer returns it by its ID.
        assertNull(client.getCall(call.getCallID()));
    }

    @Test
    public void incomingCallIsReceivedAndAnswered() throws Exception {
        client.signIn();
        expect("signed in");

        // The network invites the account on LINE_PORT, calling from BOB's number.
        assertTrue(SipNetwork.invite(LINE_PORT, "+15550101003", "Bob Baker", false));
        // "ring" must arrive before "received", or expect would discard the "received" event.
        // Index 0 assumes the invited call is the client's only call.
        expect("ring");
        IVoIPCall call = client.getCalls()[0];
        expect("received " + call.getCallID());
        assertEquals("+15550101003", call.callUri().getUserName());
        assertEquals("Bob Baker", call.callUri().getDisplayName());

        assertTrue(call.acceptCall(IVoIPCall.BS_CALL_ACCEPT_AS_REQUESTED));
        expect("incoming accepted " + call.getCallID());
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, call.getCallState());
    }

    /**
     * The push is accepted while signed out. The announced call only rings after signIn, and
     * hanging up from the caller's side turns it into a missed call named by the calling number.
     */
    @Test
    public void callAnnouncedByPushArrivesOnceRegisteredAndIsMissedWhenTheCallerHangsUp() throws Exception {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "NewCall");
        push.put("callingNumber", "+15550102006");
        push.put("sender", "Alina Moreau");
        assertTrue(client.handlePushNotification(push));

        client.signIn();
        expect("ring");
        SipNetwork.hangUp("+15550102006");
        expect("missed +15550102006");
    }

    /**
     * Three separate clients are built, each with one fault in its configuration: a wrong
     * password, empty credentials, and a config with no sip element. Each sign-in failure is
     * reported into the shared queue with its own reason.
     */
    @Test
    public void registrationIsRefusedWithoutHostCredentialsOrTheRightPassword() throws Exception {
        client(config(LINE_PORT, "wrong password"), null).signIn();
        expect("sign-in failed " + IVoIPDelegate.SignInFailedHandler.USER_NOT_FOUND);
        client(config("", ""), null).signIn();
        expect("sign-in failed " + IVoIPDelegate.SignInFailedHandler.NULL_CREDENTIALS);
        client("<config><protocols/></config>", null).signIn();
        expect("sign-in failed " + IVoIPDelegate.SignInFailedHandler.NO_SIP_HOST);
    }

    @Test
    public void callsToUnknownBusyOrDecliningPartiesAreClosedWithTheirReason() throws Exception {
        client.signIn();
        expect("signed in");

        // startCallWithUri still returns a call when the party refuses it. The refusal arrives as
        // a close callback carrying the network's reason: rejected for an unknown number,
        // busy-here for 1004, rejected for 2005.
        IVoIPCall unknown = client.startCallWithUri("sip:+15559999999@belrito.test", 0);
        expect("closed " + unknown.getCallID() + " reason " + IVoIPCall.BS_REASON_OUTGOING_CALL_REJECTED);
        IVoIPCall busy = client.startCallWithUri("sip:1004@belrito.test", 0);
        expect("closed " + busy.getCallID() + " reason " + IVoIPCall.BS_REASON_OUTGOING_CALL_BUSY_HERE);
        IVoIPCall declined = client.startCallWithUri("sip:2005@belrito.test", 0);
        expect("closed " + declined.getCallID() + " reason " + IVoIPCall.BS_REASON_OUTGOING_CALL_REJECTED);
    }

    @Test
    public void muteAndDtmfReachTheCall() throws Exception {
        client.signIn();
        expect("signed in");
        IVoIPCall call = connectedCallTo(BOB);

        assertTrue(call.muteAudio());
        assertTrue(call.isMutedAudio());
        assertTrue(call.sendDtmfSymbol('4'));
        assertTrue(call.sendDtmfSymbol('#'));
        // 'x' is not a DTMF symbol, so sendDtmfSymbol returns false for it.
        assertTrue(!call.sendDtmfSymbol('x'));
        call.endCall();
        expect("closed " + call.getCallID() + " reason 1");

        // The digits are read after the call has ended. "4#" shows that the accepted symbols
        // arrived in order and that the refused 'x' never reached the party.
        assertEquals("4#", SipNetwork.digitsReceivedBy("+15550101003"));
    }

    @Test
    public void callIsTransferredBlindOrAfterTalkingFirst() throws Exception {
        client.signIn();
        expect("signed in");
        IVoIPCall bob = connectedCallTo(BOB);
        // Transferring to an unknown number is accepted as a request, but then reported as not
        // transferred, and the call to BOB stays up. Transferring to 2006 succeeds and closes the
        // call with reason 1.
        assertTrue(bob.transferCallToUri(client.createUri("sip:+15559999999@belrito.test")));
        expect("not transferred " + bob.getCallID());
        assertTrue(bob.transferCallToUri(client.createUri("sip:2006@belrito.test")));
        expect("transferred " + bob.getCallID());
        expect("closed " + bob.getCallID() + " reason 1");

        IVoIPCall first = connectedCallTo(BOB);
        // The first call is held before the second is placed. transferCallToCall then hands both
        // over and leaves the client with no calls.
        first.holdCall(null);
        expect("held true");
        IVoIPCall second = connectedCallTo(NORA);
        assertTrue(first.transferCallToCall(second));
        expect("transferred " + first.getCallID());
        assertEquals(0, client.getCalls().length);
    }

    @Test
    public void callsAreMergedIntoAConferenceThatAddsParticipants() throws Exception {
        client.signIn();
        expect("signed in");
        IVoIPCall bob = connectedCallTo(BOB);
        bob.holdCall(null);
        expect("held true");
        IVoIPCall nora = connectedCallTo(NORA);

        // NORA's active call is merged with the held call to BOB. The conference lists both
        // parties, and the client then holds a single call in place of the two.
        IVoIPConferenceCall conference = client.startConferenceCallWithCalls(nora, new IVoIPCall[] {bob}, true);
        expect("conference " + conference.getCallID());
        assertEquals(2, conference.getConferenceParticipants().length);
        assertEquals(1, client.getCalls().length);

        // 2006 joins the conference, while 1004, the party that answered busy earlier, is reported
        // as not joined. Only the successful join raises the participant count to 3.
        conference.addParticipantToConferenceWithUris(new IUri[] {client.createUri("sip:2006@belrito.test"),
                client.createUri("sip:1004@belrito.test")});
        expect("joined 2006");
        expect("not joined 1004");
        assertEquals(3, conference.getConferenceParticipants().length);
    }

    @Test
    public void videoIsAddedWhereThePartyTakesItAndRemoved() throws Exception {
        client.signIn();
        expect("signed in");
        IVoIPCall nora = connectedCallTo(NORA);

        // NORA takes the upgrade: the call becomes video, and the downgrade then returns it to
        // audio.
        assertTrue(nora.upgradeCallToVideo());
        expect("video");
        assertEquals(IVoIPCall.BS_CALL_TYPE_VIDEO, nora.getCallType());
        assertTrue(nora.downgradeCallToAudio());
        expect("audio");
        assertEquals(IVoIPCall.BS_CALL_TYPE_AUDIO, nora.getCallType());

        IVoIPCall alina = connectedCallTo("sip:2006@belrito.test");
        // The return value is ignored here. With 2006 the attempt ends in a downgrade callback,
        // and the call type stays audio.
        alina.upgradeCallToVideo();
        expect("audio");
        assertEquals(IVoIPCall.BS_CALL_TYPE_AUDIO, alina.getCallType());
    }

    @Test
    public void onDemandRecordingOfTheXsiUserIsStartedPausedAndStopped() throws Exception {
        XsiServer xsi = XsiServer.start();
        try {
            XsiSettings settings = new XsiSettings();
            settings.setXsiDomain(xsi.getBaseUrl());
            settings.setUserName(xsi.getUserId());
            settings.setPassword(xsi.getPassword());
            // The default client is released before it is replaced with one that carries XSI
            // settings.
            client.release();
            client = client(config(LINE_PORT, "Dms#2024"), settings);
            client.signIn();
            // After sign-in with XSI, the client reports recording mode 4 and can look up the
            // "Call Park" code that the server supplies.
            expect("recording mode 4");
            assertEquals("*68", client.getFACNumber("Call Park"));
            IVoIPCall call = connectedCallTo(BOB);

            assertTrue(call.startCallRecording());
            expect("recording " + IVoIPCall.BS_CALL_RECORDING_STATE_STARTED);
            assertTrue(call.pauseCallRecording());
            expect("recording " + IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED);
            // While recording is paused, startCallRecording returns false.
            assertTrue(!call.startCallRecording());
            assertTrue(call.stopCallRecording());
            expect("recording " + IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED);
        } finally {
            // Stopping the server in finally frees it even when an assertion has failed.
            xsi.stop();
        }
    }
}
