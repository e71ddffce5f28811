package app.contacts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.ucaas.beta.R;

import android.provider.ContactsContract;

import com.belrito.stubs.contacts.AddressBookProvider;

import com.belrito.android.umslibrary.request.SetVCardRequest;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screen;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import android.widget.EditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX, // a sandbox of their own: other tests leave the app's singletons half set up
        qualifiers = "h1600dp") // a tall screen: the lists show all their rows
public class DirectorySearchTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The directory searched from the left menu lists Bob; his row opens his profile with the directory's details. */
    @Test
    public void enterpriseDirectoryIsSearchedAndAProfileOpened() throws Exception {
        View profile = openProfile(session, "Baker", "Bob Baker");
        for (String shown : new String[] {"Account manager", "+1-555-010-1003", "1003", "bob@belrito.test"}) {
            assertNotNull(shown, Screen.text(profile, shown));
        }
    }

    /**
     * The sign-in refreshes the saved directory contacts through all the directory's pages: the directory screen,
     * before anything is typed, lists each of its people and common numbers once (not Alice herself).
     */
    @Test
    public void savedDirectoryContactsAreRefreshedAtSignIn() throws Exception {
        Screen.menu(session.home, "Directory");
        RecyclerView list = session.home.findViewById(R.id.directory_list);
        SignedIn.await("the saved contacts listed", 30, () -> Screen.text(list, "Nora Quinn") != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        assertEquals("[Alina Moreau, Bob Baker, Carol Clark, Dan Dunn, Dentist, Front desk, IT helpdesk, Malik Alvarez, "
                + "Nora Quinn, Sales hunt group]", names.toString());
    }

    /** Bob's vCard, which he stored at the gateway, is fetched when his profile opens and kept in the database with his room. */
    @Test
    public void contactVCardIsFetchedAndCached() throws Exception {
        SetVCardRequest set = new SetVCardRequest();
        set.setUdid("udid-b1");
        set.setVcard("<vCard xmlns=\"vcard-temp\"><FN>Bob Baker</FN><N><FAMILY>Baker</FAMILY><GIVEN>Bob</GIVEN></N>"
                + "<JABBERID>bob@belrito.test</JABBERID><X-CHAT>bob-team@muc.example.com</X-CHAT></vCard>");
        assertEquals(200, session.gatewayAs("bob@belrito.test", "Bob#2024").setVCard("bob@belrito.test", set).execute().code());
        openProfile(session, "Baker", "Bob Baker");
        DatabaseManager db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
        SignedIn.await("Bob's vCard stored", 30, () -> db.getVCard("bob@belrito.test") != null);
        assertEquals("bob-team@muc.example.com", db.getVCard("bob@belrito.test").getChat());
    }

    /** The directory's search also finds the phone's address book: Rosa's row opens her profile with her numbers. */
    @Test
    public void addressBookIsSearched() throws Exception {
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        View profile = openProfile(session, "Rosa", "Rosa Diaz");
        assertNotNull(Screen.text(profile, "Phone contact"));
        assertNotNull("her mobile number", Screen.text(profile, "+1 555 0177 321"));
        assertNotNull("her home number", Screen.text(profile, "+15550177322"));
    }

    /** Rosa found by her home number: once her profile lists her numbers, its Call shortcut calls her (the call screen opens). */
    @Test
    public void addressBookContactFoundByNumberIsCalledFromTheProfile() throws Exception {
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        View profile = openProfile(session, "+15550177322", "Rosa Diaz");
        SignedIn.await("her numbers listed", 10, () -> Screen.text(profile, "+1 555 0177 321") != null);
        List<String> opened = new ArrayList<>(); // the SIP stand-in doesn't know her numbers: it refuses the call (404) at once
        session.home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager manager, Fragment screen, Context context) {
                opened.add(screen.getTag());
            }
        }, false);
        Screen.click(profile.findViewById(R.id.shortcut_call_layout));
        SignedIn.await("the call screen opened", 30, () -> opened.contains("calldialogfragment"));
    }

    /**
     * Bob starred on his profile is listed among the favourites (backed up at the gateway); the favourite's chat
     * button opens the chat, whose composer sends him a message.
     */
    @Test
    public void directoryContactIsStarredThenChattedWith() throws Exception {
        View profile = openProfile(session, "Baker", "Bob Baker");
        Screen.click(Screen.text(profile, "Add to favorites"));
        SignedIn.await("Bob's profile shows him a favourite", 30, () -> Screen.text(profile, "Remove from favorites") != null);
        SignedIn.await("Bob stored a favourite", 30, () -> ContactsManager.getInstance().isFavoriteContact("bob@belrito.test"));
        String backup = new String(Base64.getDecoder().decode(session.gatewayAs("alice@belrito.test", "Dms#2024")
                .getContactStorage(0).execute().body().getContactStorage()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.contains("+15550101003") && backup.contains("favorite"));
        Screen.back((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));

        Screen.menu(session.home, "Favorites");
        SignedIn.await("Bob listed", 10, () -> Screen.text(session.home.findViewById(R.id.favorites_list), "Bob Baker") != null);
        Screen.click(session.home.findViewById(R.id.favorites_list).findViewById(R.id.swipeChat));
        SignedIn.await("the chat opened", 10, () -> session.home.findViewById(R.id.messageComposeEdtText) != null);
        ((EditText) session.home.findViewById(R.id.messageComposeEdtText)).setText("Lunch at noon?");
        Screen.click(session.home.findViewById(R.id.sendMessage));
        SignedIn.await("Bob's changelog holds the message", 30, () -> !inbox().isEmpty());
        assertEquals("Lunch at noon?", inbox().get(0).getBody());
        assertEquals("alice@belrito.test", inbox().get(0).getSender());
    }

    /** A chat begun on Bob's profile is listed on the Messages page under his name; its row opens the conversation. */
    @Test
    public void conversationIsListedUnderTheContactsName() throws Exception {
        View profile = openProfile(session, "Baker", "Bob Baker");
        Screen.click(profile.findViewById(R.id.shortcut_chat_layout));
        SignedIn.await("the chat opened", 10, () -> session.home.findViewById(R.id.sendMessage) != null
                && session.home.findViewById(R.id.sendMessage).hasOnClickListeners());
        ((EditText) session.home.findViewById(R.id.messageComposeEdtText)).setText("Coffee at four?");
        Screen.click(session.home.findViewById(R.id.sendMessage));
        SignedIn.await("Bob's changelog holds the message", 30, () -> !inbox().isEmpty());
        Screen.menu(session.home, "Messages");
        RecyclerView list = session.home.findViewById(R.id.messages_list);
        SignedIn.await("the conversation listed under Bob's name", 30, () -> Screen.text(org.belrito.iris.app.Screens.layout(list), "Bob Baker") != null);
        Screen.click(Screen.text(list, "Bob Baker"));
        SignedIn.await("the conversation shown", 30, () -> session.home.findViewById(R.id.sendMessage) != null
                && Screen.text(session.home.findViewById(R.id.content_frame), "Coffee at four?") != null);
    }

    /** Searches the directory from the left menu and opens the profile of the row named so. */
    static View openProfile(SignedIn session, String query, String name) throws Exception {
        Screen.menu(session.home, "Directory");
        Toolbar toolbar = session.home.findViewById(R.id.content_tool_bar);
        // the directory opens with its search field open
        SignedIn.await("the directory's search field", 10, () -> toolbar.getMenu().findItem(R.id.action_search) != null
                && toolbar.getMenu().findItem(R.id.action_search).getActionView().isShown());
        View list = session.home.findViewById(R.id.directory_list);
        SignedIn.await("the saved contacts listed", 30, () -> Screen.text(list, "Bob Baker") != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // found: the search's list (before it the whole directory shows, the personal directory's Dentist among them)
        SignedIn.await(name + " found", 30, () -> Screen.text(list, name) != null && Screen.text(list, "Dentist") == null);
        Screen.click(Screen.text(list, name));
        SignedIn.await("the profile opened", 10, () -> session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment") != null
                && ((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment")).getDialog() != null);
        View profile = ((DialogFragment) session.home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"))
                .requireDialog().getWindow().getDecorView();
        SignedIn.await("the profile of " + name, 30, () -> Screen.text(profile, "Add to favorites") != null);
        return profile;
    }

    private List<Message> inbox() {
        try {
            return session.gatewayAs("bob@belrito.test", "Bob#2024").getMessageChangelog("udid-b1", 0).execute().body().getMessages();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
