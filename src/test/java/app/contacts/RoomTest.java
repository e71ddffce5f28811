package app.contacts;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.VCardsRequest;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class RoomTest {
    private static final String ROOM = "bob-team@muc.example.com";
    @Rule
    public final SignedIn session = new SignedIn();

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

    /** The sign-in creates Alice's My Room at the gateway and names it in her vCard, where others find it. */
    @Test
    public void myRoomIsCreatedAtSignIn() throws Exception {
        String[] myRoom = {null};
        SignedIn.await("Alice's My Room created", 30, () -> {
            try {
                for (String room : session.gatewayAs("alice@belrito.test", "Dms#2024").getRoomList("udid-a").execute().body().getRoomList()) {
                    myRoom[0] = room.contains("-myroom-") ? room : myRoom[0];
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return myRoom[0] != null;
        });
        VCardsRequest.VCard alice = new VCardsRequest.VCard();
        alice.setJid("alice@belrito.test");
        VCardsRequest request = new VCardsRequest();
        request.setVcards(Collections.singletonList(alice));
        SignedIn.await("Alice's vCard names her My Room", 30, () -> {
            try {
                return session.gatewayAs("bob@belrito.test", "Bob#2024").getVCards(request).execute()
                        .body().getVcards().get(0).getVcard().contains("<X-CHAT>" + myRoom[0] + "</X-CHAT>");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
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
