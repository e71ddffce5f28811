package app.contacts;

import app.directory.IndexListener;

import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.Group;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class ContactGroupsTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** A group created, then renamed, as the group screens do, is listed under its new name and backed up at the gateway. */
    @Test
    public void groupIsCreatedThenRenamed() throws Exception {
        assertEquals(200, store(listener -> ContactsManager.getInstance().addGroup("Sales team", listener)));
        String id = groups().get(0).getGroupId();
        assertEquals(200, store(listener -> ContactsManager.getInstance().renameGroup("Key accounts", id, listener)));
        List<Group> groups = groups();
        assertEquals(1, groups.size());
        assertEquals("Key accounts", groups.get(0).getGroupName());
        String backup = new String(Base64.getDecoder().decode(session.gatewayAs("alice@belrito.test", "Dms#2024")
                .getContactStorage(0).execute().body().getContactStorage()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.contains("Key accounts") && !backup.contains("Sales team"));
    }

    /** Runs a change of the contact storage and gives the status its listener hears. */
    private static int store(Consumer<IndexListener> change) throws InterruptedException {
        int[] status = {0};
        change.accept(index -> status[0] = index);
        SignedIn.await("the contact storage stored", 30, () -> status[0] != 0);
        return status[0];
    }

    private static List<Group> groups() throws InterruptedException {
        List<Group> groups = new CopyOnWriteArrayList<>();
        boolean[] loaded = {false};
        ContactsManager.getInstance().loadGroupsAsync(list -> {
            groups.addAll(list);
            loaded[0] = true;
        });
        SignedIn.await("groups loaded", 30, () -> loaded[0]);
        return groups;
    }
}
