/*
 * Drives contact groups through ContactsManager and the group screens, then checks the outcome
 * both in the local database and in the contact storage backup the gateway holds. store() and
 * groups() turn the manager's callbacks into blocking calls by polling with SignedIn.await, while
 * dialog() and find() locate a shown dialog fragment anywhere in the fragment tree. stored() and
 * backup() read the two sides the assertions compare against. The last test runs the other way: it
 * writes a backup at the gateway and lets a favourites refresh pull it into the database.
 */
package app.contacts;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.directory.IndexListener;

import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.Screen;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.fragments.FavoritesFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX, // a sandbox of their own: other tests leave the app's singletons half set up
        qualifiers = "h1600dp") // a tall screen: the lists show all their rows
public class ContactGroupsTest {
    /**
     * session.home is the activity every test drives, and session.gatewayAs reaches the gateway
     * directly for setup and checks.
     */
    @Rule
    public final SignedIn session = new SignedIn();

    /** A group created, then renamed, as the group screens do, is listed under its new name and backed up at the gateway. */
    @Test
    public void groupIsCreatedThenRenamed() throws Exception {
        // store() blocks until the listener reports a status; 200 means the gateway accepted the
        // changed storage.
        assertEquals(200, store(listener -> ContactsManager.getInstance().addGroup("Sales team", listener)));
        // Taking the first group relies on this new one being the only group, which the size check
        // below confirms.
        String id = groups().get(0).getGroupId();
        assertEquals(200, store(listener -> ContactsManager.getInstance().renameGroup("Key accounts", id, listener)));
        List<Group> groups = groups();
        assertEquals(1, groups.size());
        assertEquals("Key accounts", groups.get(0).getGroupName());
        // Passing the backup text as the message shows the whole stored XML when the check fails.
        assertTrue(backup(), backup().contains("Key accounts") && !backup().contains("Sales team"));
    }

    /** Two groups added one right after the other, the first not yet stored, are both listed and backed up at the gateway. */
    @Test
    public void twoGroupsAddedBackToBackAreBothKept() throws Exception {
        // Zero means the listener has not reported yet; each add gets its own slot, so the second
        // add is issued before the first has reported.
        int[] status = {0, 0};
        ContactsManager.getInstance().addGroup("Sales team", index -> status[0] = index);
        ContactsManager.getInstance().addGroup("Key accounts", index -> status[1] = index);
        SignedIn.await("both groups stored", 30, () -> status[0] != 0 && status[1] != 0);
        assertEquals(200, status[0]);
        assertEquals(200, status[1]);
        // stored() sorts by group name, so the text is the same whichever add finishes first; both
        // lists are empty because no members were added.
        assertEquals("{Key accounts=[], Sales team=[]}", stored().toString());
        assertTrue(backup(), backup().contains("Sales team") && backup().contains("Key accounts"));
    }

    /**
     * The groups screen's button makes a group (not while its name is blank); the group's "add members" takes Bob and
     * Carol from the directory: the group lists them, and holds them in the database and in the gateway's backup.
     */
    @Test
    public void groupIsCreatedAndGivenMembersOnTheGroupsScreen() throws Exception {
        Screen.menu(session.home, "Groups");
        Screen.click(session.home.findViewById(R.id.content_frame).findViewById(R.id.fab_image_button));
        // The add-group dialog is created after the click, so dialog() polls until it exists.
        View add = dialog(org.belrito.iris.fragments.AddGroupFragment.class);
        ((EditText) add.findViewById(R.id.group_name)).setText("   ");
        // A name of spaces only must keep the done button disabled.
        assertFalse("a blank name is not taken", add.findViewById(R.id.done).isEnabled());
        ((EditText) add.findViewById(R.id.group_name)).setText("Key accounts");
        Screen.click(add.findViewById(R.id.done));
        SignedIn.await("the group listed", 30, () -> Screen.text(session.home.findViewById(R.id.groupList), "Key accounts") != null);

        Screen.click(Screen.text(session.home.findViewById(R.id.groupList), "Key accounts"));
        SignedIn.await("the group's screen", 10, () -> session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.action_user) != null);
        Screen.click(session.home.findViewById(R.id.content_tool_bar).findViewById(R.id.action_user));
        View members = dialog(org.belrito.iris.fragments.AddToGroupFragment.class);
        // Each pair is the search text and the row label: the surname narrows the directory list,
        // then the full name's row is tapped to select that person.
        for (String[] who : new String[][] {{"Baker", "Bob Baker"}, {"Clark", "Carol Clark"}}) {
            ((EditText) members.findViewById(R.id.search_box)).setText(who[0]);
            SignedIn.await(who[1] + " found", 30, () -> Screen.text(members.findViewById(R.id.directory_list), who[1]) != null);
            Screen.click(Screen.text(members.findViewById(R.id.directory_list), who[1]));
        }
        Screen.click(members.findViewById(R.id.done));
        View list = session.home.findViewById(R.id.content_frame);
        SignedIn.await("the members listed", 30, () -> Screen.text(list, "Bob Baker") != null && Screen.text(list, "Carol Clark") != null);
        // Members appear as chat addresses in the order the group holds them.
        assertEquals("{Key accounts=[bob@belrito.test, carol@belrito.test]}", stored().toString());
        assertTrue(backup(), backup().contains("carol@belrito.test") && backup().contains("<member"));
    }

    /**
     * The contacts another of Alice's devices backed up at the gateway (two groups sharing a member, a favourite)
     * are restored here when the favourites are pulled to refresh: each group keeps all its members.
     */
    @Test
    public void contactStorageOfAnotherDeviceIsRestored() throws Exception {
        // Both groups list c-dan, so a restore that dropped a member shared by two groups would
        // fail the check below.
        String xml = "<contact_storage timestamp=\"1900000000000\"><contacts>"
                + contact("c-dan", "Dan", "Dunn", "+15550102005") + contact("c-carol", "Carol", "Clark", "+15550101004")
                + "</contacts><favorites><favorite contact_id=\"c-carol\" sequence=\"0\"/></favorites><groups>"
                + "<group id=\"g-support\" name=\"Support desk\" sequence=\"0\"><member contact_id=\"c-dan\"/><member contact_id=\"c-carol\"/></group>"
                + "<group id=\"g-night\" name=\"Night shift\" sequence=\"1\"><member contact_id=\"c-dan\"/></group>"
                + "</groups></contact_storage>";
        SetContactStorageRequest request = new SetContactStorageRequest();
        // The gateway takes the storage and its timestamp as Base64 of UTF-8 XML.
        request.setContactStorage(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        request.setTimestampBlob(Base64.getEncoder().encodeToString(
                "<timestamp xmlns=\"bsft-private-storage\">1900000000000</timestamp>".getBytes(StandardCharsets.UTF_8)));
        // Writing as the signed-in user straight to the gateway stands in for another of the
        // user's devices saving its backup.
        assertEquals(200, session.gatewayAs("alice@belrito.test", "Dms#2024").setContactStorage("alice@belrito.test", request).execute().code());

        Screen.menu(session.home, "Favorites");
        SignedIn.await("the favourites' screen", 10, () -> session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoritesFragment);
        ((FavoritesFragment) session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh(); // pulled down
        // Seeing the favourite listed shows the restore has reached the screen before the database
        // is read.
        SignedIn.await("Carol listed among the favourites", 30, () -> Screen.text(session.home.findViewById(R.id.favorites_list), "Carol Clark") != null);
        assertEquals("{Night shift=[dan@belrito.test], Support desk=[dan@belrito.test, carol@belrito.test]}", stored().toString());
    }

    private static String contact(String id, String first, String last, String number) {
        return "<contact id=\"" + id + "\" timestamp=\"1900000000000\"><display_name>" + first + " " + last + "</display_name>"
                + "<first_name>" + first + "</first_name><last_name>" + last + "</last_name>"
                + "<communication type=\"work_phone\">" + number + "</communication>"
                + "<communication type=\"jid\">" + first.toLowerCase() + "@belrito.test</communication></contact>";
    }

    /** The groups in the database with the chat addresses of their members. */
    private static TreeMap<String, List<String>> stored() {
        // Keyed by group name in a TreeMap so toString is sorted and comparable to fixed text; two
        // groups with the same name would collapse into one entry.
        TreeMap<String, List<String>> groups = new TreeMap<>();
        for (Group group : ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase().getGroups()) {
            List<String> members = new CopyOnWriteArrayList<>();
            for (GroupMember member : group.getGroupMembers()) {
                members.add(member.getContact().getImpId());
            }
            groups.put(group.getGroupName(), members);
        }
        return groups;
    }

    private View dialog(Class<? extends DialogFragment> type) throws InterruptedException {
        DialogFragment[] found = {null};
        // Polling covers the delay between the click and the fragment's dialog existing; waiting
        // for getDialog() to be non-null keeps requireDialog() below from throwing.
        SignedIn.await(type.getSimpleName() + " shown", 10, () -> {
            found[0] = find(session.home.getSupportFragmentManager().getFragments(), type);
            return found[0] != null && found[0].getDialog() != null;
        });
        // The window's decor view is the dialog's root, so findViewById on it reaches every view
        // in the dialog.
        return found[0].requireDialog().getWindow().getDecorView();
    }

    private static DialogFragment find(List<Fragment> fragments, Class<? extends DialogFragment> type) {
        for (Fragment fragment : fragments) {
            // Depth-first: a fragment of the wanted type is returned as it is, otherwise its child
            // fragments are searched, so dialogs shown by nested fragments are found too.
            DialogFragment found = type.isInstance(fragment) ? (DialogFragment) fragment
                    : find(fragment.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing in the tree matches, which makes the caller's await keep polling.
        return null;
    }

    private String backup() throws Exception {
        // The backup comes back Base64-encoded and is decoded as UTF-8 to plain XML for substring
        // checks.
        return new String(Base64.getDecoder().decode(session.gatewayAs("alice@belrito.test", "Dms#2024")
                .getContactStorage(0).execute().body().getContactStorage()), StandardCharsets.UTF_8);
    }

    /** Runs a change of the contact storage and gives the status its listener hears. */
    private static int store(Consumer<IndexListener> change) throws InterruptedException {
        // Zero doubles as "not heard yet", so a listener that reported zero would only end at the
        // 30-second timeout.
        int[] status = {0};
        // The change receives a listener that records whatever status the manager passes to it.
        change.accept(index -> status[0] = index);
        SignedIn.await("the contact storage stored", 30, () -> status[0] != 0);
        return status[0];
    }

    private static List<Group> groups() throws InterruptedException {
        List<Group> groups = new CopyOnWriteArrayList<>();
        boolean[] loaded = {false};
        // The flag is set only after addAll, so once the await sees it the list holds every loaded
        // group.
        ContactsManager.getInstance().loadGroupsAsync(list -> {
            groups.addAll(list);
            loaded[0] = true;
        });
        SignedIn.await("groups loaded", 30, () -> loaded[0]);
        return groups;
    }
}
