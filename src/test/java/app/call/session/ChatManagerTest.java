/*
 * Signs a user into Webex messaging through ChatManager, finds a known one-to-one conversation,
 * sends a text and checks that the text appears at the next message index with the signed-in user
 * as sender. ChatManager is reached through a MessagingView whose callbacks do almost nothing.
 * ShadowSparkClientImpl is reset before and after each test, so data sent in one test does not
 * carry over to the next.
 */
package app.call.session;

import static com.belrito.android.common.calls.controller.CallControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.theme.ThemeColors2;

import com.cisco.uc.Conversation;
import com.cisco.uc.SearchResult;
import com.cisco.uc.SendFile;
import com.cisco.uc.impl.SparkClientContext;
import com.belrito.stubs.scf.ShadowSparkClientImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    // the user and a conversation of stubs/com/belrito/stubs/scf/webex-data.json
    private static final String ALICE = "alice@belrito.test";
    /**
     * Refresh token handed to ChatManager.signIn together with ALICE.
     */
    private static final String ALICE_TOKEN = "alice-webex-refresh-token";
    /**
     * Conversation id looked for among chat.getChatBeans(); if no tracker has this id, the test
     * stops at assertNotNull.
     */
    private static final String ALICE_BOB = "9c3e-alice-bob";

    /** The messaging screens of the app as ChatManager reaches them (in the app: ScfModuleManager). */
    private static class MessagingScreens implements MessagingView {
        /**
         * Callbacks do nothing or return fixed values: no avatars, an empty CallFeatureFlags for
         * any contact lookup, and the given default for any display name.
         */
        @Override public void showLoading() { }
        @Override public void hideLoading() { }
        @Override public Bitmap loadAvatar(String address) { return null; }
        @Override public Bitmap getConversationAvatar(String conversationId) { return null; }
        @Override public void clearMessages() { }
        @Override public void cacheAvatar(String photoPath, Bitmap photo) { }
        /**
         * Returns ALICE, the same address used for sign-in and expected as the sender of the sent
         * message.
         */
        @Override public String getCurrentUser() { return ALICE; }
        @Override public boolean isActive() { return true; }
        @Override public boolean isVisible() { return true; }
        @Override public void bindAvatar(ImageView img, String photoPath, Bitmap photo, String address, String placeholderText,
                                         boolean isGroup) { }
        @Override public void setUnreadCount(int count) { }
        @Override public CallFeatureFlags findContact(String name, String photoId) { return new CallFeatureFlags(); }
        @Override public void showSearchResults(String basic, SearchResult[] results) { }
        @Override public String resolveDisplayName(String address, String defaultName) { return defaultName; }
        @Override public void refresh() { }
        @Override public void onReAuthRequired() { }
    }

    @Before
    @After
    public void resetWebex() {
        // the Webex stand-in starts over from its data file
        ShadowSparkClientImpl.reset();
    }

    @Test
    public void signedInUserSendsAWebexMessage() throws Exception {
        // init runs before signIn and supplies the view, the files directory path, the
        // FileProvider authority (package name plus ".fileprovider", the same form DeviceUtils
        // builds) and the theme colours.
        ChatManager chat = ChatManager.getInstance();
        chat.init(new MessagingScreens(), RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(),
                "com.belrito.ucaas.beta.fileprovider", new ThemeColors2());
        // Client id, secret, database path in the app's files directory and device type for the
        // Webex client.
        SparkClientContext context = new SparkClientContext();
        context.clientId = "ucone-client";
        context.clientSecret = "ucone-secret";
        context.dbPath = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        context.wdmDeviceType = "UCONE_ANDROID";
        BlockingQueue<String> session = new LinkedBlockingQueue<>();
        // Sign-in completes asynchronously; the listener's onStop adds "signed in" to the queue,
        // and that entry is what the wait below looks for.
        chat.signIn(RuntimeEnvironment.getApplication(), context, ALICE_TOKEN, ALICE, new LifecycleListener() {
            @Override public void onStart() { session.add("signed out"); }
            @Override public void onStop() { session.add("signed in"); }
        }, false);
        waitFor("Webex sign-in", () -> session.contains("signed in"));
        assertEquals(ALICE, chat.getSelfEmail());

        Conversation conversation = null;
        for (ConversationTracker tracker : chat.getChatBeans()) {
            if (ALICE_BOB.equals(tracker.getConversation().getConversationId())) {
                conversation = tracker.getConversation();
            }
        }
        assertNotNull(conversation);
        // Value before sending; the new message is expected at index count, e.g. 4 before → total
        // 5 with the message at index 4.
        int count = chat.getUnreadTotal(ALICE_BOB);

        // An empty SendFile array sends text only.
        chat.sendMessage(conversation, "See you at 3", new SendFile[0]);
        // the count grows as the message is sent; it is read back once the Webex cloud holds it
        waitFor("sent message", () -> chat.getUnreadTotal(ALICE_BOB) == count + 1 && chat.getMessageAt(ALICE_BOB, count) != null);
        assertEquals("See you at 3", chat.getMessageAt(ALICE_BOB, count).getMessageText());
        assertEquals(ALICE, chat.getMessageAt(ALICE_BOB, count).getContact().getEmail());
    }
}
