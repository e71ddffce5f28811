package app.conversation.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Webex messaging from the signed-in home (Webex activation portal sign-in), read back at the Webex stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX)
public class WebexTest {
    @Rule
    public final SignedIn session = new SignedIn(SignedIn.WEBEX_ACCESS_CODE);

    /** The Messages page lists the Webex conversations; a tap opens one with its messages. */
    @Test
    public void conversationIsListedAndOpened() throws Exception {
        open("Launch planning");
        RecyclerView messages = session.home.findViewById(R.id.messageList);
        assertNotNull(row(messages, "The partner build is ready for testing."));
    }

    /** A message typed in the conversation and sent reaches the conversation at Webex. */
    @Test
    public void messageIsSent() throws Exception {
        open("Launch planning");
        TextView input = session.home.findViewById(R.id.messageInput);
        input.setText("Ship it on Friday");
        click(session.home.findViewById(R.id.sendButton));
        SignedIn.await("the message at Webex", 20, () -> texts("9c3e-launch").contains("7a1c0e52-alice: Ship it on Friday"));
    }

    /** "Edit" in the space's menu renames the space at Webex. */
    @Test
    public void spaceIsRenamed() throws Exception {
        open("Launch planning");
        Toolbar toolbar = session.home.findViewById(R.id.content_tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.actionEditConversation).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.actionEditConversation, 0);
        SignedIn.settle();
        FragmentManager fragments = session.home.getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(ConversationDialog.TAG);
        ((TextView) dialog.getView().findViewById(R.id.titleInput)).setText("Launch on Friday");
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionSave, 0);
        SignedIn.await("renamed at Webex", 20, () -> "Launch on Friday".equals(ReflectionHelpers.getField(conversation("9c3e-launch"), "title")));
    }

    /** The space's notification setting, from its menu: the switch off, "Record no messages" picked, closed. */
    @Test
    public void spaceNotificationsAreSet() throws Exception {
        open("Launch planning");
        Toolbar toolbar = session.home.findViewById(R.id.content_tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.actionConversationInfo).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.actionConversationInfo, 0);
        pickMode(RecordingModeDialog.TAG, "Record no messages");
        SignedIn.await("set at Webex", 20, () -> Integer.valueOf(3).equals(((Map<?, ?>) ReflectionHelpers.getField(
                conversation("9c3e-launch"), "notifications")).get("7a1c0e52-alice")));
    }

    /** Settings, Notifications: the Webex notification level picked is the user's at Webex. */
    @Test
    public void notificationPreferenceIsSet() throws Exception {
        sideMenu("Settings");
        SignedIn.await("Settings shown", 20, () -> row(session.home.findViewById(R.id.recycler_view), "Notifications") != null);
        click(row(session.home.findViewById(R.id.recycler_view), "Notifications"));
        pickMode(RecordingModeDialog.TAG, "Record no messages");
        SignedIn.await("set at Webex", 20, () -> Integer.valueOf(2).equals(ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(cloud(), "people")).get("7a1c0e52-alice"), "globalNotifications")));
    }

    /** A search on the Messages page lists the space whose Webex message holds the words, and the space whose title does. */
    @Test
    public void messagesAreSearched() throws Exception {
        sideMenu("Messages");
        SignedIn.await("listed", 20, () -> bobsSpace() != null);
        org.belrito.iris.app.Screens.option(session.home, R.id.action_search); // the toolbar's search, opened
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) ((Toolbar) session.home
                .findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("design review", false);
        SignedIn.await("found", 20, () -> bobsSpace() != null
                && row(session.home.findViewById(R.id.messages_list), "Launch planning") == null);
        search.setQuery("Launch", false);
        String title = ReflectionHelpers.getField(conversation("9c3e-launch"), "title"); // the sandbox's Webex outlives a test: renamed if spaceIsRenamed ran first
        SignedIn.await("found by its title", 20, () -> bobsSpace() == null && row(session.home.findViewById(R.id.messages_list), title) != null);
    }

    /** Bob's space on the Messages page, by his Webex name, or by his short name once the app holds his contact (after sign-in the call history has him). */
    private View bobsSpace() {
        View space = row(session.home.findViewById(R.id.messages_list), "Bob Baker");
        return space != null ? space : row(session.home.findViewById(R.id.messages_list), "Bob");
    }

    /** A Webex push (Bob's comment) handed to the app's push service shows in the Messages page. */
    @Test
    public void pushIsHandled() throws Exception {
        org.belrito.iris.push.PushListenerService service = org.robolectric.Robolectric.setupService(
                org.belrito.iris.push.PushListenerService.class);
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("webex@fcm.googleapis.com")
                .setMessageId("push-1").addData("data", "{\"activity\":{\"id\":\"act-1\",\"verb\":\"post\","
                        + "\"actor\":{\"id\":\"7a1c0e52-bob\"},\"object\":{\"objectType\":\"comment\","
                        + "\"displayName\":\"Running late\"},\"target\":{\"id\":\"9c3e-alice-bob\"}}}").build());
        SignedIn.await("at Webex", 20, () -> texts("9c3e-alice-bob").contains("7a1c0e52-bob: Running late"));
        sideMenu("Messages");
        SignedIn.await("listed", 20, () -> row(session.home.findViewById(R.id.messages_list), "Running late") != null);
    }

    /** Dan's profile from a directory search: its chat button creates a Webex conversation with Dan and opens it. */
    @Test
    public void conversationIsCreatedWithAContact() throws Exception {
        sideMenu("Directory");
        SignedIn.await("the directory", 10, () -> session.home.findViewById(R.id.directory_list) != null);
        session.home.onQueryTextChange("Dunn"); // the listener of the toolbar's search field (HomeScreenActivity)
        SignedIn.await("Dan found", 20, () -> row(session.home.findViewById(R.id.directory_list), "Dan Dunn") != null);
        click(row(session.home.findViewById(R.id.directory_list), "Dan Dunn"));
        View[] chat = {null};
        SignedIn.await("Dan's profile", 20, () -> (chat[0] = profileView(session.home.getSupportFragmentManager())) != null
                && (chat[0] = chat[0].findViewById(R.id.shortcut_chat_layout)) != null && chat[0].isShown());
        click(chat[0]);
        SignedIn.await("the conversation at Webex", 20, () -> conversations().stream().anyMatch(c -> ((List<?>) ReflectionHelpers.getField(c, "participants")).contains("7a1c0e52-dan")));
        SignedIn.await("the conversation open", 20, () -> session.home.findViewById(R.id.messageInput) != null
                && session.home.findViewById(R.id.messageInput).isShown());
    }

    /**
     * The Messages page's new conversation, Dan and Bob picked from the directory (Done is off until someone is): a
     * Webex space of Alice, Bob and Dan is made, and it opens.
     */
    @Test
    public void spaceIsCreatedFromTheMessagesPage() throws Exception {
        sideMenu("Messages");
        View page = session.home.findViewById(R.id.content_frame);
        SignedIn.await("the Messages page", 20, () -> page.findViewById(R.id.messages_list) != null);
        click(page.findViewById(R.id.fab_image_button));
        FragmentManager fragments = session.home.getSupportFragmentManager();
        SignedIn.await("the new conversation", 10, () -> fragments.findFragmentByTag(org.belrito.iris.fragments.PresenceInputHelper.TAG) != null
                && fragments.findFragmentByTag(org.belrito.iris.fragments.PresenceInputHelper.TAG).getView() != null);
        View picker = fragments.findFragmentByTag(org.belrito.iris.fragments.PresenceInputHelper.TAG).getView();
        assertTrue("Done before anyone is picked", !picker.findViewById(R.id.done).isEnabled());
        for (String[] who : new String[][] {{"Dunn", "Dan Dunn"}, {"Baker", "Bob Baker"}}) {
            ((TextView) picker.findViewById(R.id.search_box)).setText(who[0]);
            SignedIn.await(who[1] + " found", 30, () -> row(picker.findViewById(R.id.directory_list), who[1]) != null);
            click(row(picker.findViewById(R.id.directory_list), who[1]));
        }
        click(picker.findViewById(R.id.done));
        List<String> people = java.util.Arrays.asList("7a1c0e52-alice", "7a1c0e52-bob", "7a1c0e52-dan");
        SignedIn.await("the space at Webex", 20, () -> conversations().stream().anyMatch(c -> !(boolean) ReflectionHelpers.getField(c, "oneToOne")
                        && new java.util.HashSet<>((List<?>) ReflectionHelpers.getField(c, "participants")).equals(new java.util.HashSet<>(people))));
        SignedIn.await("the space open", 20, () -> session.home.findViewById(R.id.messageInput) != null
                && session.home.findViewById(R.id.messageInput).isShown());
    }

    /** The view of the contact's profile (ContactProfileFragment2) where it is shown, laid out. */
    private static View profileView(FragmentManager manager) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            View found = fragment instanceof org.belrito.iris.fragments.ContactProfileFragment2 && fragment.getView() != null
                    ? fragment.getView() : profileView(fragment.getChildFragmentManager());
            if (found != null) {
                layout(found.getRootView());
                return found;
            }
        }
        return null;
    }

    /** In the mode dialog: the mode's switch off (if shown), the mode picked, the dialog closed. */
    private void pickMode(String tag, String mode) throws Exception {
        SignedIn.await("mode dialog", 10, () -> session.home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        SignedIn.settle();
        View dialog = ((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        android.widget.CompoundButton recording = dialog.findViewById(R.id.recordingSwitch);
        if (recording.isShown() && recording.isChecked()) {
            click(recording);
        }
        layout(dialog);
        View box = find(dialog.findViewById(R.id.modeListView), mode);
        click(box);
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.closeItem, 0);
        SignedIn.settle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the page of the side menu. */
    private void sideMenu(String page) throws Exception {
        Toolbar bar = session.home.findViewById(R.id.menu_tool_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                click(bar.getChildAt(i));
            }
        }
        DrawerLayout drawer = session.home.findViewById(R.id.DrawerLayout);
        SignedIn.await("side menu open", 10, () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        layout(session.home.getWindow().getDecorView());
        click(row(session.home.findViewById(R.id.RecyclerView), page));
    }

    /** Opens the conversation from the Messages page of the side menu. */
    private void open(String title) throws Exception {
        sideMenu("Messages");
        SignedIn.await("the conversation listed", 20, () -> row(session.home.findViewById(R.id.messages_list), title) != null);
        click(row(session.home.findViewById(R.id.messages_list), title));
        SignedIn.await("the conversation open", 20, () -> session.home.findViewById(R.id.messageInput) != null
                && session.home.findViewById(R.id.messageInput).isShown());
    }

    private static void click(View view) {
        assertTrue("shown and enabled", view != null && view.isShown() && view.isEnabled());
        view.performClick();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** The row of the list that shows the text. */
    private static View row(ViewGroup list, String text) {
        if (list == null) {
            return null;
        }
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The conversation as the Webex stand-in keeps it. */
    static Object conversation(String id) {
        return ((Map<?, ?>) ReflectionHelpers.getField(cloud(), "conversations")).get(id);
    }

    /** The conversations the Webex stand-in keeps, read while its library thread may be adding one. */
    private static List<Object> conversations() {
        try {
            return new java.util.ArrayList<>(((Map<?, ?>) ReflectionHelpers.getField(cloud(), "conversations")).values());
        } catch (java.util.ConcurrentModificationException adding) {
            return conversations();
        }
    }

    /** The Webex stand-in. */
    static Object cloud() {
        return ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(WebexTest.class.getClassLoader(),
                "com.belrito.stubs.scf.WebexCloud"), "get");
    }

    /** "sender id: text" of each message of the conversation at the Webex stand-in. */
    static List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        for (Object message : new ArrayList<>((List<?>) ReflectionHelpers.getField(conversation(id), "messages"))) { // a copy: the stand-in adds to it as the app sends
            texts.add(ReflectionHelpers.getField(message, "senderId") + ": " + ReflectionHelpers.getField(message, "text"));
        }
        return texts;
    }
}
