/*
 * Runs the UmsGatewayApi Retrofit interface against a local UMS server that is started before and
 * stopped after each test. It covers push registration, vCards, presence, personal assistant data,
 * contact storage, messaging, MUC rooms, Digest authentication and error replies. Every call goes
 * through api, which builds a new client logged in as one user with Digest. Several tests depend
 * on call order because the server keeps state within a test: queues empty once read, reads are
 * filtered by timestamp, and one user's writes show up in another user's reads.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.net.json.GsonExcludeStrategy;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.Status;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.stubs.ums.UmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.util.Base64;

import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The UMS gateway client (UmsGatewayApi) built as HttpManager.initializeUms builds it (Digest
 * authenticator, user agent, Gson with the project's exclusion strategy and config deserializer),
 * against the UMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // IrisApp is not in the build yet
public class UmsGatewayApiTest {

    /**
     * A new server for each test, so registrations, messages and room queues do not carry over
     * from one test to the next.
     */
    private UmsServer ums;

    @Before
    public void startGateway() throws Exception {
        ums = UmsServer.start();
    }

    @After
    public void stopGateway() {
        ums.stop();
    }

    @Test
    public void versionAndPushRegistration() throws Exception {
        UmsGatewayApi api = alice();
        // The first system feature in the version reply is the enabled push registration entry.
        VersionResponse version = api.getVersion().execute().body();
        assertFalse(version.isErrorResponse());
        assertEquals("enhanced push registration", version.getFeatures().getSystem().get(0).getName());
        assertTrue(version.getFeatures().getSystem().get(0).isEnabled());

        // The four booleans are passed as they are. Token and app id are set separately before
        // registering.
        DeviceRegistrationRequest registration = new DeviceRegistrationRequest(true, true, true, true);
        registration.setToken("fcm-token-1");
        registration.setAppId("com.belrito.ucaas.beta");
        // Registration uses the v3 path with the user's id and the device udid, and the same pair
        // is unregistered next.
        assertFalse(api.registerDevice("v3", "alice@example.com", "udid-a1", registration).execute().body().isErrorResponse());
        assertFalse(api.unregisterDevice("alice@example.com", "udid-a1").execute().body().isErrorResponse());
        // Unregistering the same device a second time gets 404.
        assertEquals(404, api.unregisterDevice("alice@example.com", "udid-a1").execute().code());
    }

    @Test
    public void vCardSetThenFetched() throws Exception {
        UmsGatewayApi api = alice();
        SetVCardRequest set = new SetVCardRequest();
        set.setUdid("udid-a1");
        // The vCard travels as an XML string inside the JSON request.
        set.setVcard("<vCard xmlns=\"vcard-temp\"><FN>Alice A. Archer</FN></vCard>");
        assertFalse(api.setVCard("alice@example.com", set).execute().body().isErrorResponse());

        VCardsRequest.VCard wanted = new VCardsRequest.VCard();
        wanted.setJid("alice@example.com");
        VCardsRequest fetch = new VCardsRequest();
        fetch.setVcards(Collections.singletonList(wanted));
        // Bob fetches Alice's card, so a vCard set by one user can be read by another.
        VCardResponse vcards = bob().getVCards(fetch).execute().body();
        assertEquals("<vCard xmlns=\"vcard-temp\"><FN>Alice A. Archer</FN></vCard>", vcards.getVcards().get(0).getVcard());

        // With ts set to the stamp just received, the same request returns an empty list, because
        // the card has not changed since then.
        wanted.setTs(String.valueOf(vcards.getVcards().get(0).getTs()));
        assertTrue(bob().getVCards(fetch).execute().body().getVcards().isEmpty());
    }

    @Test
    public void presenceShownAndRead() throws Exception {
        UmsGatewayApi api = alice();
        ShowPresenceRequestV4 show = new ShowPresenceRequestV4();
        show.setShow("away");
        // The away show value goes with PRIORITY_AWAY. Alert-me-first is switched on with three
        // rings.
        show.setPriority(PresenceBean.PRIORITY_AWAY);
        AlertMeFirst alert = new AlertMeFirst();
        alert.setActive(true);
        alert.setNumberOfRings(3);
        show.setAlertMeFirst(alert);
        // Presence, free text and location are set in separate calls on the same device udid, and
        // all three come back together in one read below.
        assertFalse(api.showPresenceV4("udid-a1", show).execute().body().isErrorResponse());
        FreeTextRequest text = new FreeTextRequest();
        text.setFreeText("Back at 3");
        assertFalse(api.setFreeText("udid-a1", text).execute().body().isErrorResponse());
        LocationTextRequest location = new LocationTextRequest();
        location.setText("Building 7");
        location.setTimeZone("+01:00");
        assertFalse(api.setLocationText("udid-a1", location).execute().body().isErrorResponse());

        PresenceInfoRequest get = new PresenceInfoRequest();
        get.setJids(Collections.singletonList("alice@example.com"));
        // Alice reads her own presence. The free text comes back as status, and the location text
        // under location.
        PresenceBean presence = api.getPresenceInfoV2(get).execute().body().getUsers().get(0);
        assertEquals("away", presence.getShow());
        assertEquals("Back at 3", presence.getStatus());
        assertEquals("Building 7", presence.getLocation().getLocText());
        assertEquals(3, presence.getAlertMeFirst().getNumberOfRings());

        // Free text, location and V4 presence are deleted without asserting on the replies. The
        // read that follows reports unavailable, with no status and no location.
        api.deleteFreeText("udid-a1").execute();
        api.deleteLocation("udid-a1").execute();
        api.deletePresenceV4("udid-a1").execute();
        presence = api.getPresenceInfo(get).execute().body().getUsers().get(0);
        assertNull(presence.getStatus());
        assertNull(presence.getLocation());
        assertEquals("unavailable", presence.getShow());
    }

    @Test
    public void presenceOfOthersOnlyAfterSubscription() throws Exception {
        UmsGatewayApi api = carol();
        PresenceInfoRequest get = new PresenceInfoRequest();
        get.setJids(Collections.singletonList("bob@example.com"));
        // Before subscribing, Carol gets an empty user list for Bob rather than an error.
        assertTrue(api.getPresenceInfo(get).execute().body().getUsers().isEmpty());

        assertFalse(api.addSubscription("udid-c1", "bob@example.com").execute().body().isErrorResponse());
        // After addSubscription, the same read returns Bob's seeded presence: busy, with a status
        // text.
        PresenceBean bob = api.getPresenceInfo(get).execute().body().getUsers().get(0);
        assertEquals("busy", bob.getShow());
        assertEquals("In the lab", bob.getStatus());
    }

    @Test
    public void personalAssistantFollowsPresenceV3() throws Exception {
        UmsGatewayApi api = alice();
        // No transfer number is set at the start.
        assertTrue(api.getPersonalAssistantData("udid-a1").execute().body().getPersonalAssistant().getXfernumber() == null);
        ShowPresenceRequestV3 show = new ShowPresenceRequestV3();
        show.setShow("busy");
        // Busy with priority -20, a transfer number, an expiry and ring splash, all set through V3
        // presence. The personal-assistant read then reports the number as enabled, with ring
        // splash on.
        show.setPriority(-20);
        show.setXfernumber("+15550001999");
        show.setExpirationDate("2030-01-01T10:00:00Z");
        show.setRingsplash(true);
        api.showPresenceV3("udid-a1", show).execute();

        UMSPersonalAssistantData.PersonalAssistant assistant =
                api.getPersonalAssistantData("udid-a1").execute().body().getPersonalAssistant();
        assertEquals("+15550001999", assistant.getXfernumber());
        assertTrue(assistant.isXfernumberEnabled());
        assertTrue(assistant.getRingsplash());
    }

    @Test
    public void contactStorageWithTimestamp() throws Exception {
        UmsGatewayApi api = bob();
        // Asking with timestamp 0 while nothing is stored returns null storage.
        assertNull(api.getContactStorage(0).execute().body().getContactStorage());

        String xml = "<contacts><contact jid=\"alice@example.com\" favorite=\"true\"/></contacts>";
        SetContactStorageRequest set = new SetContactStorageRequest();
        // The contact XML and the timestamp XML are both Base64-encoded without line wraps.
        set.setContactStorage(Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP));
        String timestamp = "<timestamp xmlns=\"bsft-private-storage\">1700000000000</timestamp>";
        set.setTimestampBlob(new String(Base64.encode(timestamp.getBytes(), Base64.NO_WRAP)));
        assertFalse(api.setContactStorage("bob@example.com", set).execute().body().isErrorResponse());

        // Decoding the stored value gives back the original XML. The stored timestamp is the
        // number inside the timestamp blob, 1700000000000.
        ContactStorageResponse stored = api.getContactStorage(0).execute().body();
        assertEquals(xml, new String(Base64.decode(stored.getContactStorage(), Base64.NO_WRAP)));
        assertEquals(1700000000000L, stored.getTimestamp());
        // Asking with that same timestamp returns no storage, since nothing has changed after it.
        assertNull(api.getContactStorage(1700000000000L).execute().body().getContactStorage());
    }

    @Test
    public void messageSentShowsInOtherUsersChangelogAndIsMarkedRead() throws Exception {
        // Bob's changelog from time 0 starts empty.
        assertTrue(bob().getMessageChangelog("udid-b1", 0).execute().body().getMessages().isEmpty());

        Message message = new Message();
        message.setMsgId("m-1");
        // The sender sets the window id to the recipient. Bob's copy comes back with Alice as
        // window id and sender, so each side's window names the other party.
        message.setWindowId("bob@example.com");
        message.setType("chat");
        // The from value carries Alice's udid after the slash, but the received sender is her bare
        // id without it.
        message.setFrom("alice@example.com/udid-a1");
        message.setTo("bob@example.com");
        message.setBody("Lunch at noon?");
        SendMessageRequest send = new SendMessageRequest();
        send.setMessage(message);
        assertFalse(alice().sendMessage("udid-a1", send).execute().body().isErrorResponse());

        MessageResponse changelog = bob().getMessageChangelog("udid-b1", 0).execute().body();
        List<Message> inbox = changelog.getMessages();
        assertEquals(1, inbox.size());
        Message received = inbox.get(0);
        assertEquals("Lunch at noon?", received.getBody());
        assertEquals("alice@example.com", received.getSender());
        assertEquals("alice@example.com", received.getWindowId());
        assertTrue(received.isMsgUnread());

        // Marking messages read names their sender and lists their ids.
        MessageListRequest read = new MessageListRequest();
        read.setFrom("alice@example.com");
        read.setMessages(Collections.singletonList(new MessageListRequest.MessageId("m-1")));
        assertFalse(bob().readMessages("udid-b1", read).execute().body().isErrorResponse());
        // The changelog's latest time equals the message's updated timestamp. Passing it as the
        // since value returns one change: the same message, now read.
        long lastSync = changelog.getStatus().getLatestTime();
        assertEquals(received.getUpdatedTs().longValue(), lastSync);
        List<Message> changed = bob().getMessageChangelog("udid-b1", lastSync).execute().body().getMessages();
        assertEquals(1, changed.size());
        assertTrue(changed.get(0).isRead());
        // Alice's own changelog holds the message too, flagged as sent by her.
        assertTrue(alice().getMessageChangelog("udid-a1", 0).execute().body().getMessages().get(0).isSender());
    }

    @Test
    public void myRoomCallBridge() throws Exception {
        // The bridge data is Base64 for an XML document that holds a dial-in number and a
        // conference id.
        String data = alice().getMyRoomCallBridgeInfo().execute().body().getMyRoomCallBridgeData();
        String xml = new String(Base64.decode(data, Base64.NO_WRAP));
        assertTrue(xml, xml.contains("<dial>+15550009000</dial>") && xml.contains("<confId>7001001</confId>"));
    }

    @Test
    public void roomCreatedConfiguredJoinedAndLeft() throws Exception {
        UmsGatewayApi alice = alice();
        MUCCreateRoom create = new MUCCreateRoom();
        create.setFirstName("Alice");
        create.setLastName("Archer");
        create.setPhoneId("+15550001001");
        create.setPersistent(true);
        // A persistent room is created with Alice's name and phone id. The reply gives the room
        // JID that every later call uses.
        CreateRoomResponse created = alice.createRoom("udid-a1", create).execute().body();
        assertFalse(created.isErrorResponse());
        String room = created.getRoomJid();
        assertFalse(alice.getRoomList("udid-a1").execute().body().getRoomList().contains(room)); // its owner joins it as others do
        // Creating the room queues a created event for Alice, and reading the queue takes that
        // event off it.
        assertEquals("created", alice.getMucQueue("udid-a1").execute().body().getMucInfo().get(0).getAction());
        // The owner's first join returns the same code as Carol's first join below. After that,
        // join is at the head of Alice's queue.
        assertEquals("0000101", alice.joinRoom("udid-a1", room, new MUCJoinRoomRequest()).execute().body().getStatus().getCode());
        assertEquals("join", alice.getMucQueue("udid-a1").execute().body().getMucInfo().get(0).getAction());

        MUCRoomSetConfig config = new MUCRoomSetConfig();
        config.setConferenceId("7001001");
        config.setDialInNumber("+15550009000");
        // The conference id and dial-in number set on the room are read back unchanged.
        assertTrue(alice.setRoomConfig(room, "udid-a1", config).execute().isSuccessful());
        MUCRoomConfigResponse read = alice.getRoomConfig("udid-a1", room).execute().body();
        assertEquals("7001001", read.getConferenceId());
        assertEquals("+15550009000", read.getDialInNumber());

        UmsGatewayApi carol = carol();
        MUCJoinRoomRequest join = new MUCJoinRoomRequest();
        join.setFirstName("Carol");
        join.setLastName("Cooper");
        assertEquals("0000101", carol.joinRoom("udid-c1", room, join).execute().body().getStatus().getCode());
        // A repeated join by the same user returns a different code from the first one.
        assertEquals("0000102", carol.joinRoom("udid-c1", room, join).execute().body().getStatus().getCode());
        // With Alice and Carol in the room, Carol is the second participant, at index 1.
        MUCParticipantList participants = alice.getRoomParticipants("udid-a1", room).execute().body();
        assertEquals("0000004", participants.getStatus().getCode());
        assertEquals("Carol", participants.getParticipants().get(1).getFirstName());

        // After Carol leaves, the room is gone from her room list. Alice's queue holds Carol's
        // join and then her leave, in that order.
        assertEquals("0000201", carol.leaveRoom("udid-c1", room).execute().body().getStatus().getCode());
        assertFalse(carol.getRoomList("udid-c1").execute().body().getRoomList().contains(room));
        List<MUCBaseInfo> events = alice.getMucQueue("udid-a1").execute().body().getMucInfo();
        assertEquals(Arrays.asList("join", "leave"), Arrays.asList(events.get(0).getAction(), events.get(1).getAction()));
        // The leave event's participant nick is Carol's full id.
        assertEquals("carol@example.com", events.get(1).getParticipantNick());
    }

    @Test
    public void moderatedRoomAccessRequestedAcceptedAndJoined() throws Exception {
        // This seeded room of Bob's refuses a join without a muc key. The refusal comes as a
        // message rather than a join code.
        String room = "bob-myroom-1@muc.example.com";
        UmsGatewayApi carol = carol();
        MUCJoinRoomRequest join = new MUCJoinRoomRequest();
        join.setFirstName("Carol");
        Status locked = carol.joinRoom("udid-c1", room, join).execute().body().getStatus();
        assertEquals("mucKey Is Missing or empty field", locked.getMessage());

        // Carol asks the owner for access, giving her first name and a timeout string of 60. The
        // request is acknowledged with its own code and queued for Bob.
        AuthoriseMUCJoinRoomRequest ask = new AuthoriseMUCJoinRoomRequest();
        ask.setOwner("bob@example.com");
        ask.setFirstName("Carol");
        ask.setTimeout("60");
        assertEquals("0000303", carol.authorizeRoomJoin("udid-c1", room, ask).execute().body().getStatus().getCode());

        UmsGatewayApi bob = bob();
        MUCQueueResponse queue = bob.getMucQueue("udid-b1").execute().body();
        // Bob reads the join request. Its iq id identifies the request when he answers it.
        MUCBaseInfo request = queue.getMucInfo().get(0);
        assertEquals("join_request", request.getAction());
        assertEquals("carol@example.com", request.getParticipantNick());
        MUCGuestRequest answer = new MUCGuestRequest();
        answer.setIqId(request.getIqId());
        assertEquals("0000702", bob.acceptSubscriber("udid-b1", room, "carol@example.com", answer).execute().body().getStatus().getCode());
        // A reject for the request Bob has already accepted gets 404.
        assertEquals(404, bob.rejectSubscriber("udid-b1", room, "carol@example.com", answer).execute().code());

        // Carol's queue now holds the acceptance with a muc key. Sending that key on the retried
        // join turns the earlier refusal into a normal join.
        MUCBaseInfo accepted = carol.getMucQueue("udid-c1").execute().body().getMucInfo().get(0);
        assertEquals("join_accepted", accepted.getAction());
        join.setMucKey(accepted.getMucKey());
        assertEquals("0000101", carol.joinRoom("udid-c1", room, join).execute().body().getStatus().getCode());
    }

    @Test
    public void guestRequestQueuedThenAdmitted() throws Exception {
        String room = "bob-myroom-1@muc.example.com";
        UmsGatewayApi bob = bob();
        MUCQueueResponse queue = bob.getMucQueue("udid-b1").execute().body();
        // A seeded guest request sits in Bob's separate guest list. Reading it removes it, so the
        // second read is empty.
        MUCBaseInfo guest = queue.getMucGCInfo().get(0);
        assertEquals("guest-1@guest.example.com", guest.getGuestJID());
        assertTrue(bob.getMucQueue("udid-b1").execute().body().getMucGCInfo().isEmpty());

        MUCGuestRequest admit = new MUCGuestRequest();
        admit.setIqId(guest.getIqId());
        // Admitting the guest by iq id adds it as the last participant, marked as a guest and
        // carrying its first name.
        assertTrue(bob.acceptGuest("udid-b1", room, guest.getGuestJID(), admit).execute().isSuccessful());
        List<MUCParticipant> participants = bob.getRoomParticipants("udid-b1", room).execute().body().getParticipants();
        MUCParticipant admitted = participants.get(participants.size() - 1);
        assertTrue(admitted.isGuest());
        assertEquals("Gina", admitted.getFirstName());
        // A reject for the guest who was already admitted gets 404.
        assertEquals(404, bob.rejectGuest("udid-b1", room, guest.getGuestJID(), admit).execute().code());
    }

    @Test
    public void digestChallengeAnsweredAndWrongPasswordRefused() throws Exception {
        // The first request gets a 401 challenge, kept as the prior response. DigestAuthenticator
        // answers it with credentials, which gives the final 200.
        Response<VersionResponse> ok = alice().getVersion().execute();
        assertEquals(200, ok.code());
        assertEquals(401, ok.raw().priorResponse().code());

        // With a wrong password the answered challenge is refused too. The chain holds exactly one
        // prior response with none before it, so only one retry is made.
        Response<VersionResponse> refused = api("alice@example.com", "wrong").getVersion().execute();
        assertEquals(401, refused.code());
        assertNotNull(refused.raw().priorResponse());
        assertNull(refused.raw().priorResponse().priorResponse());
    }

    @Test
    public void unknownRoomIsNotFound() throws Exception {
        // A room the server does not know gets 404, with a JSON error body whose type is error.
        Response<MUCRoomConfigResponse> missing = alice().getRoomConfig("udid-a1", "nobody-room-1@muc.example.com").execute();
        assertEquals(404, missing.code());
        assertTrue(missing.errorBody().string().contains("\"type\":\"error\""));
    }

    @Test
    public void malformedContactStorageRejected() throws Exception {
        SetContactStorageRequest set = new SetContactStorageRequest();
        // Values that are not Base64 get 400, and the storage stays empty afterwards.
        set.setContactStorage("%%% not base64 %%%");
        set.setTimestampBlob("also not base64");
        Response<UMSResponse> rejected = bob().setContactStorage("bob@example.com", set).execute();
        assertEquals(400, rejected.code());
        assertNull(bob().getContactStorage(0).execute().body().getContactStorage());
    }

    /**
     * Builds a new client for one user: Gson with the exclusion strategy and the ConfigDetailsBean
     * deserializer, OkHttp with Digest credentials and the user agent, and the server's base URL.
     * No RxJava adapter is added, so the methods return Call objects that the tests run with
     * execute.
     */
    private UmsGatewayApi api(String user, String password) {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new GsonExcludeStrategy());
        builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsBeanDeserializer());
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.authenticator(new DigestAuthenticator(user, password));
        client.interceptors().add(new UserAgentInterceptor("UC-One Android test"));
        client.readTimeout(60, TimeUnit.SECONDS);
        return new Retrofit.Builder().baseUrl(ums.baseUrl()).client(client.build())
                .addConverterFactory(GsonConverterFactory.create(builder.create())).build()
                .create(UmsGatewayApi.class);
    }

    /**
     * Each of these helpers builds a new client for a fixed account known to the server.
     */
    private UmsGatewayApi alice() {
        return api("alice@example.com", "alice-ums-7f3a");
    }

    private UmsGatewayApi bob() {
        return api("bob@example.com", "bob-ums-92c1");
    }

    private UmsGatewayApi carol() {
        return api("carol@example.com", "carol-ums-5d0e");
    }
}
