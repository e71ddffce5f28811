package app.contacts;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.ucaas.beta.R;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screen;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.push.PushListenerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class RoomTest {
    private static final String ROOM = "bob-team@muc.example.com";
    @Rule
    public final SignedIn session = new SignedIn();

    /** Joining Bob's open room through MUCManager makes Alice one of its participants at the gateway. */
    @Test
    public void roomIsJoined() throws Exception {
        assertEquals("[bob@belrito.test]", participants().toString());
        AtomicReference<Object> result = new AtomicReference<>();
        MUCManager.getInstance().joinRoomByJid(ROOM).subscribe(result::set, result::set);
        SignedIn.await("join answered", 30, () -> result.get() != null);
        assertEquals("success", result.get());
        assertEquals("[bob@belrito.test, alice@belrito.test]", participants().toString());
    }

    /** The sign-in creates Alice's My Room at the gateway and names it in her vCard, where others find it. */
    @Test
    public void myRoomIsCreatedAtSignIn() throws Exception {
        String[] myRoom = {null};
        SignedIn.await("Alice's My Room created", 30, () -> {
            try {
                for (String room : session.gatewayAs("alice@belrito.test", "Dms#2024").getRoomList("udid-a").execute().body().getRoomList()) {
                    myRoom[0] = room.contains("-myroom-") ? room : myRoom[0];
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return myRoom[0] != null;
        });
        VCardsRequest.VCard alice = new VCardsRequest.VCard();
        alice.setJid("alice@belrito.test");
        VCardsRequest request = new VCardsRequest();
        request.setVcards(Collections.singletonList(alice));
        SignedIn.await("Alice's vCard names her My Room", 30, () -> {
            try {
                return session.gatewayAs("bob@belrito.test", "Bob#2024").getVCards(request).execute()
                        .body().getVcards().get(0).getVcard().contains("<X-CHAT>" + myRoom[0] + "</X-CHAT>");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Bob asks to join Alice's moderated My Room: its request shows in the left menu, Alice accepts it, Bob gets the room's key. */
    @Test
    public void guestJoinRequestIsAccepted() throws Exception {
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        SignedIn.await("Alice's My Room", 30, () -> db.getVCard("alice@belrito.test") != null && db.getVCard("alice@belrito.test").getChat() != null);
        String room = db.getVCard("alice@belrito.test").getChat();
        AuthoriseMUCJoinRoomRequest ask = new AuthoriseMUCJoinRoomRequest();
        ask.setOwner("alice@belrito.test");
        ask.setFirstName("Bob");
        ask.setLastName("Baker");
        ask.setTimeout("120");
        session.gatewayAs("bob@belrito.test", "Bob#2024").authorizeRoomJoin("udid-b1", room, ask).execute();
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("ums@fcm.googleapis.com")
                .addData("type", "MUC_JOIN_REQUEST").addData("sender", "bob@belrito.test").addData("mucroom", room).setMessageId("pn-9").build());

        ((DrawerLayout) session.home.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.START, false);
        SignedIn.await("the left menu tells of the guest", 30, () -> Screen.text(session.home.findViewById(R.id.sliderNotificationPanel),
                session.home.getString(R.string.guest_pending_request)) != null);
        Screen.click(session.home.findViewById(R.id.sliderNotificationPanel));
        Intent shown = shadowOf(session.home).getNextStartedActivityForResult().intent;
        SystemNotificationsActivity notes = Robolectric.buildActivity(SystemNotificationsActivity.class, shown).setup().get();
        Screen.click(notes.findViewById(R.id.view));
        shadowOf(session.home).receiveResult(shown, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        SignedIn.await("Bob's request shown", 10, () -> Screen.text(session.home.getWindow().getDecorView(), "Bob Baker") != null);
        Screen.click(session.home.findViewById(R.id.accept));
        SignedIn.await("Bob has the room's key", 30, () -> {
            try {
                return session.gatewayAs("bob@belrito.test", "Bob#2024").getMucQueue("udid-b1").execute().body().getMucInfo().stream()
                        .anyMatch(info -> "join_accepted".equals(info.getAction()) && info.getMucKey() != null);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Alice's Meeting settings (Settings, Meeting) put her Webex personal room into her vCard at the gateway. */
    @Test
    @Config(qualifiers = "h1600dp") // the settings list laid out down to its Meeting row
    public void meetingSettingsAreSaved() throws Exception {
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        SignedIn.await("Alice's My Room", 30, () -> db.getVCard("alice@belrito.test") != null && db.getVCard("alice@belrito.test").getChat() != null);
        Screen.menu(session.home, "Settings");
        View list = session.home.findViewById(R.id.content_frame);
        SignedIn.await("the Meeting settings", 10, () -> Screen.text(list, session.home.getString(R.string.meeting)) != null);
        Screen.click(Screen.text(list, session.home.getString(R.string.meeting)));
        SignedIn.await("the personal room", 10, () -> Screen.text(list, session.home.getString(R.string.webex_my_personal_room)) != null);
        Screen.click(Screen.text(list, session.home.getString(R.string.webex_my_personal_room)));
        ((EditText) list.findViewById(R.id.editText)).setText("https://belrito.webex.com/meet/alice");
        Screen.click(session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel));
        VCardsRequest request = new VCardsRequest();
        request.setVcards(Collections.singletonList(new VCardsRequest.VCard()));
        request.getVcards().get(0).setJid("alice@belrito.test");
        SignedIn.await("Alice's vCard names her personal room", 30, () -> {
            try {
                return session.gatewayAs("bob@belrito.test", "Bob#2024").getVCards(request).execute().body().getVcards().get(0).getVcard()
                        .contains("<X-PLATFORM>webex</X-PLATFORM><X-WEBEX-MEETINGS-URL>https://belrito.webex.com/meet/alice</X-WEBEX-MEETINGS-URL>");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private List<String> participants() throws Exception {
        List<String> jids = new ArrayList<>();
        for (MUCParticipant participant : session.gatewayAs("bob@belrito.test", "Bob#2024")
                .getRoomParticipants("udid-b1", ROOM).execute().body().getParticipants()) {
            jids.add(participant.getJid());
        }
        return jids;
    }
}
