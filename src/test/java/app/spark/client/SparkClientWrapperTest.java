/*
 * Drives SparkClientWrapper end to end on a Robolectric app: sign-in by refresh token, reading
 * conversations and messages, sending, push notifications, group conversations, message search and
 * presence. Each asynchronous answer is pushed into the shared `results` queue, and next() takes
 * the answers in arrival order, so each test issues a call and then waits for that call's answer
 * before going on. Delegate events that have no answer of their own are collected in
 * `clientEvents` instead. Before every test, connect() sets up a fresh client context and installs
 * the sign-in delegate.
 */
package app.spark.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.SparkClient;
import com.cisco.uc.impl.SparkClientContext;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SparkClientWrapperTest {

    // people and conversations of stubs/com/belrito/stubs/scf/webex-data.json
    private static final String ALICE = "alice@belrito.test";
    /**
     * The refresh token that signs ALICE in; wrongRefreshTokenIsRefused shows that any other token
     * is turned down.
     */
    private static final String ALICE_TOKEN = "alice-webex-refresh-token";
    private static final String BOB_ID = "7a1c0e52-bob";
    private static final String DAN_ID = "7a1c0e52-dan";
    private static final String ALICE_BOB = "9c3e-alice-bob";

    /**
     * Holds answers of mixed types (Boolean, String, Integer, Conversation, SearchResult[],
     * Presence), so callers of next() cast to the type their call answers with; a wrong-typed
     * answer fails the test with a ClassCastException.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Synchronized because callbacks may add to it from threads other than the test thread that
     * reads it.
     */
    private final List<String> clientEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own wrapper,
     * queue and event list.
     */
    private final SparkClientWrapper wrapper = new SparkClientWrapper();

    /**
     * Records sign-in and sign-out as plain words, and forwards each received message to `results`
     * so a test can wait for it like any other answer.
     */
    private final SparkClient.SparkClientDelegate delegate = new SparkClient.SparkClientDelegate() {
        @Override
        public void onSignedIn() {
            clientEvents.add("signedIn");
        }

        @Override
        public void onSignedOut() {
            clientEvents.add("signedOut");
        }

        @Override
        public void onNetworkStatusChanged(int status) {
        }

        @Override
        public void onReAuthRequired() {
        }

        @Override
        public void onInitializationFailed(int failReason) {
        }

        @Override
        public void onReceivedMessage(String itemID, String myUserID, String messageDetails, String messageType,
                                      String senderUserID) {
            // The prefix tells a received message apart from a message id that a send callback
            // puts in the same queue.
            results.add("message " + messageDetails);
        }
    };

    /**
     * Records message-list changes as text, with the changed indexes in Arrays.toString form: a
     * message arriving at index 2 becomes "arrived [2]".
     */
    private final MessagesManager.MessagesManagerDelegate messagesDelegate = new MessagesManager.MessagesManagerDelegate() {
        @Override
        public void onMessageSent(String conversationId, int result, String mid, String tempmid) {
            // In the send test this reads "sent at 2", the same index the new message takes after
            // the two already there.
            clientEvents.add("sent at " + result);
        }

        @Override
        public void onMessagesUpdated(String conversationId, int[] indexes) {
            clientEvents.add("updated " + Arrays.toString(indexes));
        }

        @Override
        public void onMessagesArrived(String conversationId, int[] indexes) {
            clientEvents.add("arrived " + Arrays.toString(indexes));
        }

        @Override
        public void onAllMessagesInvalidated(String conversationId) {
            clientEvents.add("invalidated");
        }

        @Override
        public void onDownloadComplete(String conversationId, String messageId, int type, String absoluteFilePath) {
        }

        @Override
        public void onDownloadFailed(String conversationId, String messageId, int type, int errorCode) {
        }

        @Override
        public void onDownloadProgress(String conversationId, String mid, int Type, int progress) {
        }

        @Override
        public void onUploadProgress(String conversationId, String messageId, int progress, int index) {
        }
    };

    @Before
    public void connect() {
        // The database path is the app's files directory, which Robolectric gives each test run,
        // so no stored session is carried over from another test.
        SparkClientContext context = new SparkClientContext();
        context.clientId = "ucone-client";
        context.clientSecret = "ucone-secret";
        context.dbPath = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        context.wdmDeviceType = "UCONE_ANDROID";
        // The client is connected first and the delegate set afterwards; the sign-in delegate is
        // the one that records "signedIn" for later checks.
        wrapper.connect(RuntimeEnvironment.getApplication(), context);
        wrapper.setSparkClientDelegate(delegate);
    }

    private Object next() throws InterruptedException {
        // poll returns null after 5 seconds with nothing queued; the assertion turns that timeout
        // into a failure with a readable message.
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer from the Spark client", result);
        return result;
    }

    /**
     * The fast sign-in must answer false, since a fresh database holds no session. The token
     * sign-in's answer stays in the queue, so each caller checks whether it is true or false.
     */
    private void signIn(String email, String token) throws InterruptedException {
        wrapper.tryFastSignIn2(results::add);
        // assertEquals(Object, Object) compares the autoboxed false with the Boolean taken from
        // the queue.
        assertEquals(false, next());
        wrapper.authorizeWithRefreshToken2(token, email, results::add);
    }

    @Test
    public void signedInUserSeesConversationsAndReadsBackTheMessageSent() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());
        assertTrue(wrapper.isAuthorized2());
        assertEquals(ALICE, wrapper.getSelfEmail());
        // The signed-in user starts with two conversations and, below, two messages in ALICE_BOB.
        assertEquals(2, wrapper.getConversations().length);
        wrapper.setMessagesDelegate(messagesDelegate);
        assertEquals(2, wrapper.getMessagesCount2(ALICE_BOB));

        wrapper.sendMessage(ALICE_BOB, "See you at 3", null, new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String messageId) {
                results.add(messageId);
            }

            @Override
            public void onFailed(int error) {
                results.add(error);
            }
        });

        // onSuccess queues the new message id; an onFailed code would be an Integer, and this cast
        // would then fail.
        String messageId = (String) next();
        Message last = wrapper.getLastMessage2(ALICE_BOB);
        assertEquals(messageId, last.getMessageId());
        assertEquals("See you at 3", last.getMessageText());
        assertEquals(ALICE, last.getContact().getEmail());
        // Running the tasks queued on the main looper delivers the posted delegate callbacks, so
        // clientEvents is complete before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // the list may also be invalidated (reloaded whole) while the sent message takes the id the cloud gives it
        clientEvents.remove("invalidated");
        // The order is checked exactly: sign-in first, then the new message arriving at index 2,
        // then the send confirmation.
        assertEquals(Arrays.asList("signedIn", "arrived [2]", "sent at 2"), clientEvents);
        // The count grows from 2 to 3, with the sent text at index 2, the end of the list.
        assertEquals(3, wrapper.getMessagesCount2(ALICE_BOB));
        assertEquals("See you at 3", wrapper.getMessageAt2(ALICE_BOB, 2).getMessageText());
    }

    @Test
    public void wrongRefreshTokenIsRefused() throws Exception {
        signIn(ALICE, "stolen-token");

        // The second answer in the queue, from the token sign-in, is false, and the client reports
        // no self email.
        assertEquals(false, next());
        assertFalse(wrapper.isAuthorized2());
        assertEquals("", wrapper.getSelfEmail());
    }

    @Test
    public void messageToUnknownConversationFails() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());

        wrapper.sendMessage("no-such-conversation", "Hello", null, new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String messageId) {
                results.add(messageId);
            }

            @Override
            public void onFailed(int error) {
                results.add(error);
            }
        });

        // onFailed queues an Integer, which equals the autoboxed failure constant.
        assertEquals(MessagesManager.SendMessageComplete.SendMessageFailedUnknownConversation, next());
    }

    @Test
    public void pushedCommentArrivesUnreadUntilTheConversationIsMarkedRead() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());
        // Marked read first, so the unread flag checked later can only come from the push.
        wrapper.markConversationRead(ALICE_BOB);
        assertTrue(wrapper.getConversationById(ALICE_BOB).getIsRead());

        HashMap<String, String> push = new HashMap<>();
        // The push payload's "data" entry is a JSON activity: verb post, actor BOB_ID, a comment
        // object whose displayName is the message text, and target the conversation ALICE_BOB.
        push.put("data", "{\"activity\":{\"id\":\"act-1\",\"verb\":\"post\",\"actor\":{\"id\":\"" + BOB_ID + "\"},"
                + "\"object\":{\"objectType\":\"comment\",\"displayName\":\"Running late\"},"
                + "\"target\":{\"id\":\"" + ALICE_BOB + "\"}}}");
        // true means the wrapper accepted the payload; the comment then reaches the delegate and
        // shows up as "message Running late".
        assertTrue(wrapper.handlePushNotification(push, "push-1"));

        assertEquals("message Running late", next());
        assertEquals("Running late", wrapper.getLastMessage2(ALICE_BOB).getMessageText());
        // An arriving comment clears the conversation's read flag until it is marked read again.
        assertFalse(wrapper.getConversationById(ALICE_BOB).getIsRead());
        wrapper.markConversationRead(ALICE_BOB);
        assertTrue(wrapper.getConversationById(ALICE_BOB).getIsRead());
    }

    @Test
    public void groupConversationIsCreatedRenamedAndGetsAParticipant() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());
        // One callback serves both the group creation and the later lookup by email: a
        // conversation goes into the queue on success, the status code on error.
        ConversationManager.ConversationCreate created = new ConversationManager.ConversationCreate() {
            @Override
            public void onSuccess(Conversation conversation) {
                results.add(conversation);
            }

            @Override
            public void onError(int statusCode) {
                results.add(statusCode);
            }
        };

        wrapper.getGroupConversation2("Budget", new String[] {BOB_ID}, true, created);
        Conversation conversation = (Conversation) next();
        wrapper.renameConversation2(conversation.getConversationId(), "Budget 2027");
        wrapper.addParticipant2(conversation.getConversationId(), DAN_ID,
                (success, statusCode, body) -> results.add(success));
        // This true is the answer from addParticipant2; renameConversation2 has no callback, so
        // the title is checked only when the conversation is read back.
        assertEquals(true, next());

        Conversation read = wrapper.getConversationById(conversation.getConversationId());
        assertEquals("Budget 2027", read.getTitle());
        assertFalse(read.getOneToOne());
        // Three contacts: the two ids passed in (BOB_ID at creation, DAN_ID added later) plus one
        // more.
        assertEquals(3, read.getContactList().size());
        // An unknown participant id is answered with status 404, which this lambda queues in place
        // of the success flag.
        wrapper.addParticipant2(conversation.getConversationId(), "nobody", (success, statusCode, body) -> results.add(statusCode));
        assertEquals(404, next());
        wrapper.getConversationByEmail2("unknown@nowhere.test", true, created);
        assertEquals(404, next());
    }

    @Test
    public void searchFindsMessagesByTextInTheirConversation() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());

        // The query "REVIEW" matches the lowercase word "review" in the message, so the search
        // ignores case; each batch of hits goes into the queue as an array.
        wrapper.getSearchHelper().search(SearchHelper.MESSAGES, "REVIEW", 10, true,
                (searchId, hits, isFinished, hasMore) -> results.add(hits), null);

        SearchResult[] hits = (SearchResult[]) next();
        assertEquals(1, hits.length);
        // The hit's secondary id is the conversation, and its item id is the message that
        // getRealTimeMessage2 reads back.
        assertEquals(ALICE_BOB, hits[0].getSecondaryId());
        assertEquals("Are we still on for the design review?",
                wrapper.getRealTimeMessage2(ALICE_BOB, hits[0].getItemId()).getMessageText());
    }

    @Test
    public void ownDoNotDisturbReachesTheWatchersOfTheUser() throws Exception {
        signIn(ALICE, ALICE_TOKEN);
        assertEquals(true, next());
        String me = wrapper.getSelfContactId();
        // Watching your own contact id makes your own presence changes come back as Presence
        // answers; the answer to starting the watch is taken and ignored.
        wrapper.startWatchingPresence(Arrays.asList(me), results::add);
        next();

        // Do-not-disturb for 1800 units; the check below treats them as seconds. Two answers
        // follow: the success flag from this call, then the watcher's Presence.
        wrapper.setPresence2(PresenceManager.PresenceStateDnd, 1800, null, results::add);

        assertEquals(true, next());
        Presence presence = (Presence) next();
        assertEquals(PresenceManager.PresenceStateDnd, presence.getPresenceState());
        assertEquals(PresenceManager.PresenceStateDnd, wrapper.getCachedPresence2(me).getPresenceState());
        // 1800 s requested with 100 s of slack: the expiry must lie more than 1,700,000 ms after
        // the time of the check.
        assertTrue(presence.getExpiresTime().getTime() > System.currentTimeMillis() + 1700 * 1000L);
    }
}
