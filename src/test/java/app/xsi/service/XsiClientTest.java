/*
 * Exercises XsiClient against an in-process XsiServer that is started before each test and stopped
 * after it; the server keeps state, so each change a test makes is read back through the client.
 * setUp signs a default client in with the server's own user and password; signIn() builds further
 * clients with other credentials, token types or a session listener. The calls block and return
 * parsed data objects, except searchContacts, which reports through a listener. The closing tests
 * check how failures map to exception types: unauthorized, disabled account, an error code in the
 * response body, and an unreachable server.
 */
package app.xsi.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.token.JwtToken;
import app.auth.token.ServerConfig;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import app.xsi.url.AuthChallenge;

import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.belrito.stubs.xsi.XsiLoginTokens;
import com.belrito.stubs.xsi.XsiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rest.error.AccountDisabledException;
import rest.error.ApiException;
import rest.error.HttpStatusException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XsiClientTest {
    /**
     * User agent passed to every client built here and to each static call.
     */
    private static final String UA = "UCaaS-test";
    private XsiServer server;
    private XsiClient client;

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        // Token type -1 together with the plain password, and no session listener.
        client = signIn(server.getUserId(), server.getPassword(), -1, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each client points at the current test's server base URL, so it only talks to that test's
     * server.
     */
    private XsiClient signIn(String user, String password, int tokenType, SessionListener listener) {
        return new XsiClient(RuntimeEnvironment.getApplication(),
                new ServerCredentials(user, password, tokenType, server.getBaseUrl(), null, false), listener, UA);
    }

    @Test
    public void signInReadsVersionProfileServicesAndDeviceConfig() throws Exception {
        XsiVersion version = client.fetchXsiVersion();
        assertEquals(22, version.getMajor());

        UserProfileData profile = client.fetchUserProfile();
        assertEquals("Alice", profile.getFirstName());
        assertEquals("+15550101001", profile.getOwnPhoneNumber());

        CallSettingsData services = client.fetchDeviceSettings();
        // The service list marks feature 207 as supported and 210 as not.
        assertTrue(services.isFeatureSupported(207));
        assertFalse(services.isFeatureSupported(210));

        List<AccessDevice> devices = client.fetchCallList();
        AccessDevice device = devices.get(0);
        // The device config is fetched from the device's own base URL with the device's
        // credentials; the server fills its own base URL into the config's root element.
        String config = client.authenticate(device.getBaseUrl() + "config.xml", device.getUsername(), device.getPassword());
        assertTrue(config, config.contains("<root>" + server.getBaseUrl() + "</root>"));
    }

    @Test
    public void deviceTokenDownloadsConfigAndLoginTokenIsIssued() throws Exception {
        AccessDevice device = client.fetchCallList().get(0);
        // The device token from name and level replaces user and password when downloading the
        // same config.xml.
        String deviceToken = client.fetchDeviceInfo(device.getDeviceName(), device.getDeviceLevel());
        String config = client.registerDevice(device.getBaseUrl() + "config.xml", deviceToken);
        assertTrue(config, config.contains("<username>alice_mobile@belrito.test</username>"));

        String loginToken = client.fetchAvailabilityStatus();
        // fetchAvailabilityStatus answers with a login token that the server issued for this user.
        assertTrue(XsiLoginTokens.isValid(server.getUserId(), loginToken));
    }

    @Test
    public void longLivedTokenSignsInWithBearer() throws Exception {
        // A static call: user and password are exchanged for a JWT without a signed-in client.
        JwtToken token = XsiClient.obtainLongLivedToken(UA, server.getBaseUrl(), server.getUserId(), server.getPassword());
        assertTrue(token.isValid());

        // Token type 2 carries the JWT in the password slot; reading the profile proves the bearer
        // sign-in works.
        XsiClient bearerClient = signIn(server.getUserId(), token.getToken(), 2, null);
        assertEquals("Archer", bearerClient.fetchUserProfile().getLastName());
    }

    @Test
    public void serverAuthSchemesAndSsoProvidersAreDiscovered() throws Exception {
        // The server's challenge tells which sign-in schemes it offers: bearer and SSO here.
        AuthChallenge challenge = XsiClient.fetchServerVersions(RuntimeEnvironment.getApplication(), UA, server.getBaseUrl());
        assertTrue(challenge.isBearer());
        assertTrue(challenge.isSsoEnabled());

        List<ServerConfig> providers = XsiClient.getSsoProviders(UA, server.getBaseUrl(), "belrito.test");
        // For the users' domain, the first SSO provider returned is "idp2".
        assertEquals("idp2", providers.get(0).getName());
    }

    @Test
    public void forwardingIsReadChangedAndReadAgain() throws Exception {
        // Service 201 starts inactive in a fresh server.
        CallForwardSettings always = client.fetchServiceSettings(201);
        assertFalse(always.isActive());

        // The arguments map to the getters checked below: active, forward number, ring splash and
        // number of rings.
        client.updateServiceSettings(201, new CallForwardSettings(true, "+15550101010", true, 3));
        always = client.fetchServiceSettings(201);
        assertTrue(always.isActive());
        assertEquals("+15550101010", always.getForwardNumber());
        assertTrue(always.isRingSplashEnabled());

        client.updateServiceSettings(202, new CallForwardSettings(true, "+15550100999", false, 6));
        // The fourth constructor argument comes back as the number of rings.
        assertEquals(6, client.fetchServiceSettings(202).getNumberOfRings());
    }

    @Test
    public void anywhereLocationIsAddedChangedAndDeleted() throws Exception {
        BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
        location.setTelephoneNumber("+15550188888");
        location.setDescription("Home");
        location.setActive(true);
        // The location is added first, then changed in place under its phone number.
        client.addAnywhereLocation(location);

        location.setDescription("Holiday home");
        location.setCallControl(true);
        client.putAnywhereLocation("+15550188888", location);

        BroadWorksAnywhereData anywhere = client.fetchDevices();
        // The server already holds one location; the new one comes second, at index 1.
        assertEquals(2, anywhere.getLocations().size());
        BroadWorksAnywhereLocation fetched = anywhere.getLocations().get(1);
        assertEquals("Holiday home", fetched.getDescription());
        assertTrue(fetched.isCallControl());

        // The delete reports true, and the count drops back to the single original location.
        assertTrue(client.deleteAnywhereLocation("+15550188888"));
        assertEquals(1, client.fetchDevices().getLocations().size());
    }

    @Test
    public void mobilityIdentityIsReadAndChanged() throws Exception {
        assertEquals("+15550101002", client.fetchMobilityData(true).getMobilePhoneNumber());

        MobileAlertNumber identity = client.fetchMobileIdentities().get(0);
        assertTrue(identity.isAlerting());
        // Both changes are keyed by the identity URI and read back, one through the identity
        // itself and one through a number lookup.
        client.updateMobileIdentityAlerting(identity.getIdentityUri(), false);
        client.updateCallingLineIdState(identity.getIdentityUri(), true);

        assertFalse(client.fetchMobileIdentity(identity.getIdentityUri()).isAlerting());
        assertTrue(client.lookupNumber("+15550101002").isMobilityCallingLineId());
    }

    @Test
    public void directorySearchFetchesEveryPage() throws Exception {
        client.fetchXsiVersion();
        // Capacity 1: the queue only ever gets the final directory list or, on error, an empty
        // list.
        final BlockingQueue<List<Contact2>> results = new ArrayBlockingQueue<>(1);
        final List<Integer> pages = new ArrayList<>();
        client.searchContacts("a", null, new ContactListener() {
            @Override
            public void onContactsReceived(ArrayList<Contact2> contacts, String messageId, DirectoryType directoryType, int total) {
                // Called once per page of results, so `pages` records how many pages the search
                // fetched.
                pages.add(contacts.size());
            }

            @Override
            public void onDirectoriesReceived(ArrayList<Contact2> directories, List<DirectoryType> idsAndTypes, String messageId) {
                results.add(directories);
            }

            @Override
            public void onSearchResult(ApiException error) {
                // On error an empty list is queued, so the size check fails at once instead of
                // waiting out the timeout.
                results.add(Collections.<Contact2>emptyList());
            }
        }, 0, Collections.singletonList(DirectoryType.ENTERPRISE), false, -1, false);

        // poll returns null after 10 seconds; found.size() then throws and the test fails.
        List<Contact2> found = results.poll(10, TimeUnit.SECONDS);
        assertEquals(7, found.size());
        // Seven matches come in three pages, and the final list holds all seven.
        assertEquals(3, pages.size());
        assertEquals("Alvarez", found.get(0).getLastName());
        assertEquals("Quinn", found.get(6).getLastName());
    }

    @Test
    public void callerIsLookedUpByNumber() throws Exception {
        List<Contact2> found = client.searchDirectoryByNumber("+15550101003",
                Collections.singletonList(DirectoryType.ENTERPRISE), false);
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getFirstName());
    }

    @Test
    public void callLogsAreListedAndDeleted() throws Exception {
        List<CallLogRecord> logs = client.fetchCallLogs().getCallLogs();
        // Six records, newest first: the newest, 2204, is missed, and the one at index 3 was
        // placed.
        assertEquals(6, logs.size());
        CallLogRecord newest = logs.get(0);
        assertEquals("2204", newest.getId());
        assertTrue(newest.isMissedCall());
        assertTrue(logs.get(3).isPlacedCall());

        assertTrue(client.deleteCallLog(newest));
        // The enhanced listing reads the same records, so one delete leaves five.
        assertEquals(5, client.fetchEnhancedCallLogs().getCallLogs().size());

        // deleteCallLogs(0) reports true and leaves no records at all.
        assertTrue(client.deleteCallLogs(0));
        CallLogs cleared = client.fetchCallLogs();
        assertTrue(cleared.getCallLogs().isEmpty());
    }

    @Test
    public void voiceMessageIsListedPlayedMarkedAndDeleted() throws Exception {
        List<CallLogRecord> messages = client.fetchVoiceMessages();
        assertEquals(2, messages.size());
        CallLogRecord first = messages.get(0);
        assertEquals("vm-3301", first.getId());
        assertFalse(first.isViewed());
        assertEquals("+15550101003", first.getNumber());

        byte[] audio = client.fetchVoiceMessage(first.getId()).getData();
        // The first four bytes are the RIFF header, so the audio comes back as a RIFF file.
        assertArrayEquals("RIFF".getBytes("US-ASCII"), java.util.Arrays.copyOf(audio, 4));

        client.markMessageAsRead(first.getId());
        HashMap<String, String> summary = client.fetchVoiceMessagingInfo();
        // After the first message is read, no messages are new and both count as old.
        assertEquals("0", summary.get("newVM"));
        assertEquals("2", summary.get("oldVM"));

        client.deleteVoiceMessage(first.getId());
        assertEquals(1, client.fetchVoiceMessages().size());
    }

    @Test
    public void myRoomIsCreatedInTheBridgeAndFoundAgain() throws Exception {
        ConferenceBridge bridge = client.fetchConferenceBridges().get(0);
        Conference created = client.getConferenceRoom("Alice room", bridge.getBridgeId());
        assertNotNull(created.getModeratorPin());

        // The room is found by its name in lowercase, so the bridge search ignores case, and it
        // returns the same id and security pin.
        Conference found = client.findRoomInBridge(bridge, "alice room");
        assertEquals(created.getConferenceId(), found.getConferenceId());
        assertEquals(created.getSecurityPin(), found.getSecurityPin());
    }

    @Test
    public void callBackAndCallThroughAreStarted() throws Exception {
        assertNotNull(client.requestCallback("+15550101003"));
        // The callback request adds one call to the user's call id list.
        assertEquals(1, client.getCallIdList().getCallIds().size());

        String imrn = client.startCallback("+15550101002", "+15550101003");
        assertTrue(imrn, imrn.startsWith("+1555019900"));
    }

    @Test
    public void wrongPasswordIsUnauthorizedAndEndsTheSession() throws Exception {
        // A one-element array lets the anonymous listener set the flag, since a local variable
        // captured by it must be effectively final.
        final boolean[] disconnected = {false};
        XsiClient wrong = signIn(server.getUserId(), "wrong", -1, new SessionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                disconnected[0] = true;
            }
        });
        try {
            wrong.fetchUserProfile();
            fail();
        } catch (UnauthorizedException expected) {
            // The listener has already been told of the disconnect by the time the exception
            // reaches the test.
            assertTrue(disconnected[0]);
        }
    }

    @Test(expected = AccountDisabledException.class)
    public void disabledAccountIsReported() throws Exception {
        signIn("erin@belrito.test", "Erin#2024", -1, null).fetchUserProfile();
    }

    @Test
    public void xsiErrorBodyBecomesXsiError() throws Exception {
        try {
            // A wrong current password fails with error code 4962, parsed from the response body
            // into XsiErrorException; the right one changes the password on the server.
            client.changePassword("not-my-password", "Alice#2025");
            fail();
        } catch (XsiErrorException expected) {
            assertEquals(4962, expected.getXsiError().getErrorCode());
        }
        client.changePassword("Alice#2024", "Alice#2025");
        assertEquals("Alice#2025", server.getPassword());
    }

    @Test
    public void serverDownIsAnHttpStatusError() throws Exception {
        // With the server stopped, the failure is an HttpStatusException but not its
        // UnauthorizedException subtype.
        server.stop();
        try {
            client.fetchUserProfile();
            fail();
        } catch (HttpStatusException expected) {
            assertFalse(expected instanceof UnauthorizedException);
        }
    }
}
