package app.directory;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class MyRoomTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** "Call room" in the slide menu starts Alice's My Room meeting at the BAM and opens its meeting page. */
    @Test
    public void myRoomMeetingIsStartedThroughTheBam() throws Exception {
        ((DrawerLayout) session.home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        View callRoom = session.home.findViewById(R.id.callRoomId);
        // The drawer opens without animation, but the item may still be laid out later, so the
        // test waits until it is shown.
        SignedIn.await("Call room shown", 30, callRoom::isShown);
        callRoom.performClick();
        Intent[] meeting = new Intent[1];
        SignedIn.await("the meeting page opened", 30, () -> {
            // Other activities started on the way are skipped; only an ACTION_VIEW intent counts
            // as the meeting page.
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A null poll keeps the intent already found.
            meeting[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : meeting[0];
            return meeting[0] != null;
        });
        // The URL is the failure message, so a wrong address shows in the report.
        assertTrue(meeting[0].getDataString(), meeting[0].getDataString().startsWith("https://meet.example.com/lms/"));
    }
}
