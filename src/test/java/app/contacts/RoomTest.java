package app.contacts;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.ucaas.beta.R;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screen;
import org.belrito.iris.app.Screens;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.push.PushListenerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class RoomTest {
    private static final String ROOM = "bob-team@muc.example.com";
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * "Join room" on Bob's profile (the directory names his room) opens the room's chat, which joins it at the gateway; the
     * chat's menu lists the room's participants, and leaves the room.
     */
    @Test
    @Config(qualifiers = "h1600dp") // the directory lists all its rows
    public void roomOfAContactIsJoinedListedAndLeft() throws Exception {
        joinBobsRoom();
        SignedIn.await("the room's chat in it", 30, () -> MUCManager.getInstance().isRoomActive(ROOM));
        Screens.option(session.home, R.id.action_view_participants);
        SignedIn.await("the participants listed", 30, () -> Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bob Baker") != null);
        assertNotNull(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alice Archer"));
        ShadowDialog.getLatestDialog().onBackPressed();
        Screens.option(session.home, R.id.action_leave_room);
        SignedIn.await("Alice left Bob's room", 30, () -> participants(ROOM).equals(Collections.singletonList("bob@belrito.test")));
    }

    /**
     * Alice's message in Dan's room, joined from his profile, is kept as the room's: once she has left, the Messages
     * page lists it as Dan's room, and its row opens the room's chat, whose Join joins it again.
     */
    @Test
    @Config(qualifiers = "h1600dp") // the directory lists all its rows
    public void roomLeftIsJoinedAgainFromItsMessagesRow() throws Exception {
        String room = "dan-myroom-64616e4062656c7269746f2e74657374@muc.example.com";
        myRoom();
        View profile = DirectorySearchTest.openProfile(session, "Dunn", "Dan Dunn");
        SignedIn.await("Join room on Dan's profile", 30, () -> profile.findViewById(R.id.joinRoomId).isShown());
        Screen.click(profile.findViewById(R.id.joinRoomId));
        SignedIn.await("the room's chat to write in", 60, () -> session.home.findViewById(R.id.messageComposeEdtText) != null
                && session.home.findViewById(R.id.messageComposeEdtText).isShown());
        ((EditText) session.home.findViewById(R.id.messageComposeEdtText)).setText("Dock schedule for next week?");
        Screen.click(session.home.findViewById(R.id.sendMessage));
        Screens.option(session.home, R.id.action_leave_room);
        SignedIn.await("Alice left Dan's room", 30, () -> !participants(room).contains("alice@belrito.test"));

        Screen.menu(session.home, "Messages");
        View list = session.home.findViewById(R.id.messages_list);
        SignedIn.await("the room listed as Dan's", 30, () -> Screen.text(list, "Room of Dan Dunn") != null);
        Screen.click(Screen.text(list, "Room of Dan Dunn"));
        SignedIn.await("the room's Join", 60, () -> session.home.findViewById(R.id.joinRoomButton) != null
                && session.home.findViewById(R.id.joinRoomButton).isShown());
        Screen.click(session.home.findViewById(R.id.joinRoomButton));
        SignedIn.await("Alice in Dan's room again", 30, () -> participants(room).contains("alice@belrito.test"));
    }

    /** "Join room" on Bob's profile: a profile shows the room that the app knows as it opens, so the first opening fetches his details. */
    private void joinBobsRoom() throws Exception {
        myRoom();
        DirectorySearchTest.openProfile(session, "Baker", "Bob Baker");
        SignedIn.await("Bob's room known", 30, () -> RoomManager.getInstance().getRoomStatusForImpId("bob@belrito.test") == 1);
        Screen.back((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));
        View profile = DirectorySearchTest.openProfile(session, "Baker", "Bob Baker");
        SignedIn.await("Join room on Bob's profile", 30, () -> profile.findViewById(R.id.joinRoomId).isShown());
        Screen.click(profile.findViewById(R.id.joinRoomId));
        SignedIn.await("Alice in Bob's room", 30, () -> participants(ROOM).contains("alice@belrito.test"));
    }

    /** Alice, in Bob's room's chat, dials his room (the bridge, a pause, his number): the call's Participants lists the room's. */
    @Test
    @Config(qualifiers = "h1600dp") // the directory lists all its rows
    public void roomCallListsTheRoomsParticipants() throws Exception {
        joinBobsRoom();
        SignedIn.await("the room's chat to write in", 60, () -> session.home.findViewById(R.id.messageComposeEdtText) != null
                && session.home.findViewById(R.id.messageComposeEdtText).isShown());
        ((EditText) session.home.findViewById(R.id.messageComposeEdtText)).setText("Calling in now");
        Screen.click(session.home.findViewById(R.id.sendMessage));

        View pad = Tap.dialPad(session.home, "9000");
        pad.findViewById(R.id.buttonstar).performLongClick(); // a pause, then the room: Bob's number
        Tap.on(Tap.keys(pad, "+15550101003").findViewById(R.id.callbutton));
        View[] call = new View[1];
        SignedIn.await("the room's call answered on the call screen", 30, () -> {
            Fragment dialog = session.home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
            Fragment screen = dialog != null ? dialog.getChildFragmentManager().findFragmentByTag("CallFragment") : null;
            call[0] = screen != null ? screen.getView() : null;
            return call[0] != null && Screen.text(call[0], "Room of Bob Baker") != null
                    && CallController.getInstance().getCurrentCall() != null && CallController.getInstance().getCurrentCall().isAccepted();
        });
        SignedIn.await("the call's options offered", 10, () -> call[0].findViewById(R.id.moreButton).isShown());
        Tap.on(call[0].findViewById(R.id.moreButton));
        Tap.on(call[0].findViewById(R.id.participantsOption));
        SignedIn.await("the room's participants listed", 30, () -> Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bob Baker") != null);
        assertNotNull(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alice Archer"));
    }

    /** Alice joins Bob's room on another of her devices: the app, told of it, opens the room's chat. */
    @Test
    public void roomJoinedOnAnotherDeviceIsOpened() throws Exception {
        myRoom();
        assertEquals(200, session.gatewayAs("alice@belrito.test", "Dms#2024").joinRoom("udid-a2", ROOM, new MUCJoinRoomRequest()).execute().code());
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("ums@fcm.googleapis.com")
                .addData("type", "MUC_SELF_JOIN").addData("mucroom", ROOM).setMessageId("pn-join").build());
        SignedIn.await("Bob's room opened", 60, () -> Screen.text(session.home.getWindow().getDecorView(), "Room of Bob Baker") != null
                && session.home.findViewById(R.id.messageComposeEdtText) != null && session.home.findViewById(R.id.messageComposeEdtText).isShown());
    }

    /** The sign-in creates Alice's My Room at the gateway (she is not in it) and names it in her vCard, where others find it. */
    @Test
    public void myRoomIsCreatedAtSignIn() throws Exception {
        String[] vCard = {""};
        SignedIn.await("Alice's vCard names her My Room", 30, () -> (vCard[0] = aliceVCard()).contains("-myroom-"));
        assertEquals("[]", participants(vCard[0].replaceAll("(?s).*<X-CHAT>([^<]*)</X-CHAT>.*", "$1")).toString());
    }

    /**
     * Alice's My Room, made at sign-in, is hers to join: "Join room" in the left menu opens its chat, which joins it at
     * the gateway, and the menu then offers to leave it; the chat's menu copies its invitation, a line for each part.
     */
    @Test
    public void myRoomIsJoinedFromTheLeftMenuAndItsInvitationCopied() throws Exception {
        String room = myRoom();
        DrawerLayout drawer = session.home.findViewById(R.id.DrawerLayout);
        TextView join = session.home.findViewById(R.id.joinRoomId);
        drawer.openDrawer(Gravity.START, false);
        SignedIn.await("Join room in the left menu", 30, () -> join.isShown() && "Join room".contentEquals(join.getText()));
        Screen.click(join);
        SignedIn.await("Alice in her room", 30, () -> participants(room).contains("alice@belrito.test"));
        SignedIn.await("her room's chat in it", 30, () -> MUCManager.getInstance().isMyRoomActive());
        drawer.closeDrawer(Gravity.START, false); // closed as the menu was clicked, and opened again
        drawer.openDrawer(Gravity.START, false);
        SignedIn.await("Leave room in the left menu", 10, () -> "Leave room".contentEquals(join.getText()));
        drawer.closeDrawer(Gravity.START, false);

        Screens.option(session.home, R.id.action_copy_guest_join_link);
        ClipboardManager clipboard = (ClipboardManager) session.home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Join my room: Alice Archer\nGuest link: https://guest.belrito.test/join\nDial in: 7001001",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Bob asks to join Alice's moderated My Room: its request shows in the left menu, Alice accepts it, Bob gets the room's key. */
    @Test
    public void guestJoinRequestIsAccepted() throws Exception {
        String room = myRoom();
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
        SignedIn.await("Bob's request shown", 10, () -> session.home.findViewById(R.id.accept) != null && session.home.findViewById(R.id.accept).isShown()
                && Screen.text(session.home.getWindow().getDecorView(), "Bob Baker") != null);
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

    /**
     * Alice's Meeting settings (Settings, Meeting) put her Webex personal room into her vCard at the gateway, which keeps
     * what it had, also in a new session whose vCard the gateway has no newer one for; without a link nothing is saved.
     */
    @Test
    @Config(qualifiers = "h1600dp") // the settings list laid out down to its Meeting row
    public void meetingSettingsAreSaved() throws Exception {
        myRoom();
        session.signInAgain(); // the app takes the vCard that the sign-in's My Room changed
        session.signInAgain(); // and now holds the gateway's newest
        View list = personalRoomSetting();
        String before = aliceVCard();
        Screen.click(session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel));
        assertEquals(session.home.getString(R.string.webex_url_pre_text), ShadowToast.getTextOfLatestToast());
        ((EditText) list.findViewById(R.id.editText)).setText("https://belrito.webex.com/meet/alice");
        System.gc(); // as memory runs short: the database keeps no entity it has no need of
        Screen.click(session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel));
        SignedIn.await("Alice's vCard names her personal room", 30, () -> aliceVCard().contains(
                "<X-PLATFORM>webex</X-PLATFORM><X-WEBEX-MEETINGS-URL>https://belrito.webex.com/meet/alice</X-WEBEX-MEETINGS-URL>"));
        assertEquals(before.replace("</vCard>", ""), aliceVCard().replaceAll("<X-PLATFORM>.*", ""));
    }

    /** Settings, Meeting, with its personal room row chosen (My Room made first); the settings list. */
    private View personalRoomSetting() throws Exception {
        myRoom();
        Screen.menu(session.home, "Settings");
        View list = session.home.findViewById(R.id.content_frame);
        SignedIn.await("the Meeting settings", 10, () -> Screen.text(list, session.home.getString(R.string.meeting)) != null);
        Screen.click(Screen.text(list, session.home.getString(R.string.meeting)));
        SignedIn.await("the personal room", 10, () -> Screen.text(list, session.home.getString(R.string.webex_my_personal_room)) != null);
        Screen.click(Screen.text(list, session.home.getString(R.string.webex_my_personal_room)));
        return list;
    }

    /** Alice saves her personal room on Settings, Meeting and turns the phone before the gateway answers: the app takes the answer. */
    @Test
    @Config(qualifiers = "h1600dp") // the settings list laid out down to its Meeting row
    public void meetingSettingsAreSavedAsThePhoneTurns() throws Exception {
        View list = personalRoomSetting();
        ((EditText) list.findViewById(R.id.editText)).setText("https://belrito.webex.com/meet/alice");
        session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel).performClick(); // Save
        Dialog saving = ShadowDialog.getLatestDialog(); // its spinner, which keeps the back key from the screen
        session.home.recreate(); // the screen made anew for the turned phone, before the main looper runs the answer
        SignedIn.await("the link saved at the gateway", 30, () -> !saving.isShowing() && aliceVCard().contains("https://belrito.webex.com/meet/alice"));
    }

    /**
     * Alice's My Room, once the sign-in has made it and the app has taken its creation from the gateway's queue (and so
     * left the room, which its creator joins): a room joined before that is left in its stead.
     */
    private String myRoom() throws InterruptedException {
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        SignedIn.await("Alice's My Room made", 30, () -> db.getVCard("alice@belrito.test") != null
                && db.getVCard("alice@belrito.test").getChat() != null && MUCManager.getInstance().getRoomConfig() != null
                && !participants(db.getVCard("alice@belrito.test").getChat()).contains("alice@belrito.test"));
        return db.getVCard("alice@belrito.test").getChat();
    }

    /** Alice's vCard at the gateway, as Bob reads it. */
    private String aliceVCard() {
        VCardsRequest request = new VCardsRequest();
        request.setVcards(Collections.singletonList(new VCardsRequest.VCard()));
        request.getVcards().get(0).setJid("alice@belrito.test");
        try {
            return session.gatewayAs("bob@belrito.test", "Bob#2024").getVCards(request).execute().body().getVcards().get(0).getVcard();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The participants of the room at the gateway. */
    private List<String> participants(String room) {
        List<String> jids = new ArrayList<>();
        try {
            for (MUCParticipant participant : session.gatewayAs("bob@belrito.test", "Bob#2024")
                    .getRoomParticipants("udid-b1", room).execute().body().getParticipants()) {
                jids.add(participant.getJid());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return jids;
    }
}
