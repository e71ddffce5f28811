package app.directory;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.ucaas.beta.R;
import com.google.firebase.messaging.RemoteMessage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.MessageHistoryManager;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screen;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.push.PushListenerService;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class ChatTest {
    /**
     * Bob's address serves as the recipient, the conversation id and the notification tag.
     */
    private static final String BOB = "bob@belrito.test";
    @Rule
    public final SignedIn session = new SignedIn();

    /** A chat message built as the chat screen builds it reaches Bob through the UMS gateway. */
    @Test
    public void chatMessageReachesTheOtherUser() throws Exception {
        MessageBean bean = new MessageBean();
        bean.setTo(BOB);
        bean.setType("chat");
        bean.setLang(Utils.getLanguage());
        bean.setBody("Lunch at noon?");
        bean.setMsgId(UUID.randomUUID().toString());
        bean.setWindowId(BOB);
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setContactId(BOB);
        bean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        HttpManager.getInstance().sendMessage(request);

        // Delivery through the gateway is asynchronous, so Bob's changelog is polled rather than
        // read once.
        SignedIn.await("Bob's changelog holds the message", 30, () -> !inbox().isEmpty());
        // The first changelog entry is taken as this message, so Bob's changelog must hold no
        // earlier one.
        Message received = inbox().get(0);
        assertEquals("Lunch at noon?", received.getBody());
        assertEquals("alice@belrito.test", received.getSender());
    }

    /** A message Bob sends is stored, unread, in Alice's conversation with him once its push comes; shown, it is read. */
    @Test
    public void messageFromTheOtherUserIsReceivedUnread() throws Exception {
        MessageBean bean = new MessageBean();
        bean.setTo("alice@belrito.test");
        bean.setType("chat");
        bean.setBody("See you there");
        bean.setMsgId(UUID.randomUUID().toString());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        // the app drops a sync asked for while one is under way: let the sign-in's own sync end first
        SignedIn.await("no sync under way", 30, () -> HttpManager.getInstance().isServiceReady()
                && !(boolean) ReflectionHelpers.getField(HttpManager.getInstance(), "changelogRequested"));
        // Bob sends straight to the gateway from his own session, not through the app; a code
        // other than 200 means nothing was queued for Alice.
        assertEquals(200, session.gatewayAs(BOB, "Bob#2024").sendMessage("udid-b1", request).execute().code());

        // the gateway's push for a new message
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("ums@fcm.googleapis.com").addData("type", "NEW_TEXT_MSG").setMessageId("pn-1").build());
        SignedIn.await("the message stored in the conversation with Bob", 30,
                () -> !MessageHistoryManager.getInstance().getMessagesByConversation(BOB).isEmpty());
        MessageBean received = MessageHistoryManager.getInstance().getMessagesByConversation(BOB).get(0);
        assertEquals("See you there", received.getBody());
        assertEquals(1, MessageHistoryManager.getInstance().getUnreadCount(BOB));

        // the chat screen shows the conversation: the message is read here and at the gateway
        MessageHistoryManager.getInstance().updateWindowState(BOB, 2);
        assertEquals(0, MessageHistoryManager.getInstance().getUnreadCount(BOB));
        SignedIn.await("the gateway has the message read", 30, () -> {
            try {
                // Read back through Alice's changelog on the device id the app registered, where
                // the read flag shows up.
                MessageResponse changes = session.gatewayAs("alice@belrito.test", "Dms#2024").getMessageChangelog(
                        PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid()), 0).execute().body();
                return changes != null && changes.getMessages().get(0).isRead();
            } catch (IOException e) {
                // The await condition cannot throw a checked exception, so IOException fails the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    /** Bob's message raises a notification and the badge; the reply typed into it reaches Bob, his message is read. */
    @Test
    public void notificationReplyReachesTheSender() throws Exception {
        bobSends("Are you coming?");
        // Notifications are looked up by Bob's address as tag and 5001 as id.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) session.home.getSystemService(Context.NOTIFICATION_SERVICE));
        SignedIn.await("the notification of Bob's message", 30, () -> notifications.getNotification(BOB, 5001) != null);
        // A default of -1 tells a missing badge count apart from a count of 0.
        assertEquals(1, PreferenceUtil.getUserInt("notification_unread_count", -1)); // the launcher's badge
        NotificationCompat.Action reply = NotificationCompat.getAction(notifications.getNotification(BOB, 5001), 0);
        // The saved intent is the one the reply action's PendingIntent would deliver.
        Intent typed = shadowOf(reply.getActionIntent()).getSavedIntent();
        Bundle text = new Bundle();
        text.putCharSequence("KEY_REPLY", "On my way");
        // Puts the typed text under KEY_REPLY, as the system does when the user replies from the
        // notification.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Delivers the reply intent to onStartCommand, as a real reply would.
        Robolectric.buildService(NotificationReplyService.class, typed).create().startCommand(0, 1);

        SignedIn.await("Bob has the reply", 30, () -> inbox().stream().anyMatch(m -> "On my way".equals(m.getBody())));
        // The reply alone marks Bob's message read, clears the badge and removes the notification,
        // with no chat screen shown.
        assertEquals(0, MessageHistoryManager.getInstance().getUnreadCount(BOB));
        assertEquals(0, PreferenceUtil.getUserInt("notification_unread_count", -1));
        assertNull(notifications.getNotification(BOB, 5001));
        SignedIn.await("the gateway has Bob's message read", 30, () -> {
            try {
                // anyMatch, because Alice's changelog holds the reply as well as Bob's message.
                return session.gatewayAs("alice@belrito.test", "Dms#2024").getMessageChangelog(PreferenceUtil.getInstance()
                        .getDeviceId(HttpManager.getInstance().getUserJid()), 0).execute().body().getMessages().stream().anyMatch(m -> "Are you coming?".equals(m.getBody()) && m.isRead());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A tap on the notification of Bob's message opens the home on his conversation; read there, the badge goes. */
    @Test
    public void notificationOpensTheConversation() throws Exception {
        bobSends("Lunch?");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) session.home.getSystemService(Context.NOTIFICATION_SERVICE));
        SignedIn.await("the notification of Bob's message", 30, () -> notifications.getNotification(BOB, 5001) != null);
        assertEquals(1, PreferenceUtil.getUserInt("notification_unread_count", -1)); // the launcher's badge
        // The saved content intent is what a tap on the notification would fire.
        Intent tapped = shadowOf(notifications.getNotification(BOB, 5001).contentIntent).getSavedIntent();
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, tapped).setup();
        SignedIn.await("Bob's conversation shown", 30, () -> Screen.text(home.get().findViewById(R.id.content_frame), "Lunch?") != null);
        SignedIn.await("the badge cleared", 30, () -> PreferenceUtil.getUserInt("notification_unread_count", -1) == 0);
        // Only the last unread-count broadcast matters, since earlier ones carried the count
        // before reading; get fails the test if none was sent.
        Intent widget = shadowOf(session.home.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "connect.message.UPDATE_UNREAD_COUNT".equals(sent.getAction())).reduce((first, last) -> last).get();
        assertEquals(0, widget.getIntExtra("unreadcount", -1));
        // The second home activity is torn down, so it does not outlive the test.
        home.pause().stop().destroy();
    }

    /** With chat heads on and the app left, Bob's message brings his chat head with one unread; a tap opens his chat. */
    @Test
    @Config(qualifiers = "h2400dp") // the settings list laid out down to its chat heads row
    public void chatHeadOpensTheConversation() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Screen.menu(session.home, "Settings");
        SignedIn.await("the chat heads setting", 10, () -> Screen.text(session.home.findViewById(R.id.content_frame),
                session.home.getString(R.string.chat_heads)) != null);
        View chatHeads = ((View) Screen.text(session.home.findViewById(R.id.content_frame),
                session.home.getString(R.string.chat_heads)).getParent()).findViewById(R.id.slideswitch);
        assertTrue(chatHeads.isShown() && chatHeads.isEnabled());
        chatHeads.performClick();
        assertTrue(PreferenceUtil.getBooleanPref("IS_HEADSUP", false));
        ((IrisApp) session.home.getApplication()).onActivityStopped(session.home); // the user leaves the app

        bobSends("Still there?");
        ShadowApplication app = shadowOf(session.home.getApplication());
        Intent[] head = new Intent[1];
        SignedIn.await("the chat head started", 30, () -> {
            // Drains started services until the chat head service turns up; services started
            // before it are consumed and skipped.
            for (Intent next = app.getNextStartedService(); next != null && head[0] == null; next = app.getNextStartedService()) {
                head[0] = IMHeadService.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return head[0] != null;
        });
        // Robolectric does not run a started service by itself, so the service is built and
        // started by hand with the intent found above.
        IMHeadService service = Robolectric.buildService(IMHeadService.class, head[0]).create().get();
        service.onStartCommand(head[0], 0, 1);
        // Lets posted work run, so the chat head layout and its unread count are filled in.
        SignedIn.settle();
        View chatHead = ReflectionHelpers.getField(service, "chatHeadLayout");
        assertEquals("1", ((TextView) chatHead.findViewById(R.id.unreadcount)).getText().toString());
        // DOWN then UP at the same point and time is a tap with no drag.
        chatHead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chatHead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent opened = app.getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(BOB, opened.getStringExtra("threadId"));
    }

    /**
     * A group chat with Carol and Dan, and a broadcast to Nora and Malik (the group screen's messages), opened with
     * Done, reach each member at the gateway; a blank message is not sent.
     */
    @Test
    public void groupChatAndBroadcastReachEachMember() throws Exception {
        // Each row: first member and password, second member and password, then the value passed
        // to launchChatWindow.
        String[][] chats = {{"carol@belrito.test", "Carol#2024", "dan@belrito.test", "Dan#2024", "2"},
                {"nora@belrito.test", "Nora#2024", "malik@belrito.test", "Malik#2024", "4"}};
        for (String[] chat : chats) {
            session.home.launchChatWindow(false, Arrays.asList(chat[0], chat[2]), Integer.parseInt(chat[4]));
            DialogFragment[] recipients = {null};
            // The dialog is kept in an array so the lambda can hand it out; the wait lasts until
            // its dialog exists, not just the fragment.
            SignedIn.await("the new conversation", 10, () -> (recipients[0] = (DialogFragment) session.home.getSupportFragmentManager()
                    .findFragmentByTag("PresenceInputHelper")) != null && recipients[0].getDialog() != null);
            Screen.click(recipients[0].requireDialog().findViewById(R.id.done));
            SignedIn.await("the chat opened", 10, () -> session.home.findViewById(R.id.sendMessage) != null
                    && session.home.findViewById(R.id.sendMessage).hasOnClickListeners());
            // The blank text is sent first; only "Stand-up at ten" may arrive.
            for (String text : new String[] {"   ", "Stand-up at ten"}) {
                ((EditText) session.home.findViewById(R.id.messageComposeEdtText)).setText(text);
                Screen.click(session.home.findViewById(R.id.sendMessage));
            }
            // i of 0 and 2 picks each member's address and password from the row.
            for (int i = 0; i < 4; i += 2) {
                String[] member = {chat[i], chat[i + 1]};
                SignedIn.await(member[0] + " has the message", 30, () -> !inbox(member[0], member[1]).isEmpty());
                // Joining every body with "|" and comparing to one message proves the blank text
                // was not sent and nothing arrived twice.
                assertEquals("Stand-up at ten", inbox(member[0], member[1]).stream().map(Message::getBody).collect(Collectors.joining("|")));
            }
        }
    }

    /** Two chats from Nora, whose contact the app stores once it has looked her up, are listed on the Messages page under her name. */
    @Test
    public void incomingChatIsListedUnderTheSendersName() throws Exception {
        sends("nora@belrito.test", "Nora#2024", "Can you cover the 2pm shift?");
        sends("nora@belrito.test", "Nora#2024", "Only until 4");
        // Two stored messages means both pushes were handled before the Messages page is opened.
        SignedIn.await("Nora's messages stored", 30, () -> MessageHistoryManager.getInstance().getMessagesByConversation("nora@belrito.test").size() == 2);
        Screen.menu(session.home, "Messages");
        RecyclerView list = session.home.findViewById(R.id.messages_list);
        // "Nora Quinn" appears only once her contact has been looked up and stored.
        SignedIn.await("the chat listed under Nora's name", 30, () -> Screen.text(org.belrito.iris.app.Screens.layout(list), "Nora Quinn") != null);
    }

    /** Bob sends Alice a message, and the gateway's push for it comes. */
    private void bobSends(String body) throws Exception {
        sends(BOB, "Bob#2024", body);
    }

    /** The user sends Alice a message, and the gateway's push for it comes. */
    private void sends(String user, String password, String body) throws Exception {
        MessageBean bean = new MessageBean();
        bean.setTo("alice@belrito.test");
        bean.setType("chat");
        bean.setBody(body);
        bean.setMsgId(UUID.randomUUID().toString());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        // Waits out any sync under way, since the app drops a sync asked for during one and the
        // push would then fetch nothing.
        SignedIn.await("no sync under way", 30, () -> HttpManager.getInstance().isServiceReady()
                && !(boolean) ReflectionHelpers.getField(HttpManager.getInstance(), "changelogRequested"));
        // The response code is not checked here; a failed send shows up later as a timed-out
        // await.
        session.gatewayAs(user, password).sendMessage("udid-b1", request).execute();
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("ums@fcm.googleapis.com").addData("type", "NEW_TEXT_MSG").setMessageId("pn-" + body).build());
    }

    private List<Message> inbox() {
        return inbox(BOB, "Bob#2024");
    }

    private List<Message> inbox(String user, String password) {
        try {
            // Reads the whole changelog from 0 as device "udid-b1".
            return session.gatewayAs(user, password).getMessageChangelog("udid-b1", 0).execute().body().getMessages();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
