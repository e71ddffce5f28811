package app.contacts;

import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;

import com.belrito.android.xsilibrary.core.DirectoryType;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rest.error.ApiException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class DirectorySearchTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The directory search of the contacts screen finds the enterprise directory's entry. */
    @Test
    public void enterpriseDirectoryIsSearched() throws Exception {
        List<Contact2> found = searchEnterprise("Baker");
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getFirstName());
        assertEquals("bob@belrito.test", found.get(0).getUserId());
        assertEquals("+15550101003", found.get(0).getNumber());
    }

    /** A directory entry starred as the directory screen stars it is listed among the favourites and backed up at the gateway. */
    @Test
    public void directoryContactIsMadeAFavourite() throws Exception {
        Contact2 bob = searchEnterprise("Baker").get(0);
        int[] status = {0};
        ContactsManager.getInstance().updateFavoriteAsync(bob, true, index -> status[0] = index);
        SignedIn.await("the favourite stored", 30, () -> status[0] != 0);
        assertEquals(200, status[0]);

        List<org.belrito.iris.datamodel.db.Contact2> favourites = new CopyOnWriteArrayList<>();
        ContactsManager.getInstance().loadFavorites(favourites::addAll);
        SignedIn.await("favourites loaded", 30, () -> !favourites.isEmpty());
        assertEquals("bob@belrito.test", favourites.get(0).getUserId());
        String backup = new String(Base64.getDecoder().decode(session.gatewayAs("alice@belrito.test", "Dms#2024")
                .getContactStorage(0).execute().body().getContactStorage()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.contains("+15550101003") && backup.contains("favorite"));
    }

    private static List<Contact2> searchEnterprise(String name) throws InterruptedException {
        List<Contact2> found = new CopyOnWriteArrayList<>();
        ContactsManager.getInstance().searchAllTypes(1, name, new ContactListener() {
            @Override
            public void onContactsReceived(ArrayList<Contact2> contacts, String messageId, DirectoryType type, int total) {
                if (type == DirectoryType.ENTERPRISE && contacts != null) {
                    found.addAll(contacts);
                }
            }

            @Override
            public void onDirectoriesReceived(ArrayList<Contact2> directories, List<DirectoryType> types, String messageId) {
            }

            @Override
            public void onSearchResult(ApiException error) {
            }
        });
        SignedIn.await("enterprise directory answered", 30, () -> !found.isEmpty());
        return found;
    }
}
