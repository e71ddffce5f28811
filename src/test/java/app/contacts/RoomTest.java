package app.contacts;

import com.belrito.android.umslibrary.model.MUCParticipant;

import org.belrito.iris.app.SignedIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class RoomTest {
    private static final String ROOM = "bob-team@muc.example.com";
    private SignedIn session;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.alice();
    }

    @After
    public void stop() {
        session.stop();
    }

    /** Joining Bob's open room through MUCManager makes Alice one of its participants at the gateway. */
    @Test
    public void roomIsJoined() throws Exception {
        assertEquals("[bob@belrito.test]", participants().toString());
        AtomicReference<Object> result = new AtomicReference<>();
        MUCManager.getInstance().joinRoomByJid(ROOM).subscribe(result::set, result::set);
        SignedIn.await("join answered", 30, () -> result.get() != null);
        assertEquals("success", result.get());
        assertEquals("[bob@belrito.test, alice@belrito.test]", participants().toString());
    }

    private List<String> participants() throws Exception {
        List<String> jids = new ArrayList<>();
        for (MUCParticipant participant : session.gatewayAs("bob@belrito.test", "Bob#2024")
                .getRoomParticipants("udid-b1", ROOM).execute().body().getParticipants()) {
            jids.add(participant.getJid());
        }
        return jids;
    }
}
