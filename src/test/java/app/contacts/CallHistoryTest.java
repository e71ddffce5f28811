package app.contacts;

import android.view.View;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.CallsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallHistoryTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The call history screen stores the server's call logs; a swipe-delete removes one on the server. */
    @Test
    public void callLogsAreStoredAndOneIsDeletedOnTheServer() throws Exception {
        DatabaseManager db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
        session.home.onShowCallLog();
        CallHistoryManager.getInstance().requestCallLogs(true);
        SignedIn.await("the server's call logs stored", 30, () -> ids(db).size() == 4);
        assertEquals("[2201, 2202, 2203, 2204]", ids(db).toString());

        CallLogEntry missed = null;
        for (CallLogEntry entry : db.getCallLogs()) {
            if (entry.getCallId().equals("2203")) {
                missed = entry;
            }
        }
        assertEquals("Dan Dunn", missed.getName());
        View delete = new View(session.home);
        delete.setId(R.id.swipeDelete);
        delete.setTag(missed);
        ((CallsFragment) session.home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG)).onClick(delete);
        SignedIn.await("the server no longer lists 2203", 30, () -> ids(db).toString().equals("[2201, 2202, 2204]"));
    }

    private static Set<String> ids(DatabaseManager db) {
        Set<String> ids = new TreeSet<>();
        List<CallLogEntry> entries = db.getCallLogs();
        for (CallLogEntry entry : entries) {
            ids.add(entry.getCallId());
        }
        return ids;
    }
}
