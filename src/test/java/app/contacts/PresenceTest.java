package app.contacts;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.DefaultObserver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class PresenceTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** Availability set as the availability screen sets it is what a subscriber reads from the gateway. */
    @Test
    @SuppressWarnings("unchecked")
    public void availabilityReachesTheGateway() throws Exception {
        assertEquals("available", aliceAsBobSeesHer().getShow());
        PresenceBean away = new PresenceBean();
        away.setShow("away");
        away.setPriority(PresenceBean.PRIORITY_AWAY);
        AtomicReference<Object> answer = new AtomicReference<>();
        PresenceManager2.getInstance().setPresence(4, away, answerInto(answer));
        SignedIn.await("gateway answered", 30, () -> answer.get() != null);
        assertFalse(((Response<UMSResponse>) answer.get()).body().isErrorResponse());
        assertEquals("away", aliceAsBobSeesHer().getShow());
        assertEquals(away, PresenceManager2.getInstance().getPresence());
    }

    /** A status note set as the availability screen sets it shows to a subscriber until it is cleared. */
    @Test
    public void statusNoteIsSetThenCleared() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        Callback<UMSResponse> callback = answerInto(answer);
        PresenceManager2.getInstance().setFreeText("Back at two", callback);
        SignedIn.await("note set", 30, () -> answer.get() != null);
        assertEquals("Back at two", aliceAsBobSeesHer().getStatus());
        answer.set(null);
        PresenceManager2.getInstance().deleteFreeText(callback);
        SignedIn.await("note cleared", 30, () -> answer.get() != null);
        assertNull(aliceAsBobSeesHer().getStatus());
    }

    /** A personal assistant set with the availability (transfer number, ring splash) is what the app reads back. */
    @Test
    public void personalAssistantIsSetAndReadBack() throws Exception {
        PresenceBean away = new PresenceBean();
        away.setShow("away");
        away.setPriority(PresenceBean.PRIORITY_AWAY);
        away.setAttendantNumber("+15550101003");
        away.setRingSplash(true);
        away.setPaEnabled(true);
        AtomicReference<Object> answer = new AtomicReference<>();
        PresenceManager2.getInstance().setPresence(4, away, answerInto(answer));
        SignedIn.await("presence set", 30, () -> answer.get() != null);
        answer.set(null);
        PresenceManager2.getInstance().fetchPersonalAssistant(new DefaultObserver<Object>() {
            @Override
            public void onNext(Object data) {
                answer.set(data);
            }

            @Override
            public void onError(Throwable e) {
                answer.set(e);
            }

            @Override
            public void onComplete() {
            }
        });
        SignedIn.await("personal assistant read", 30, () -> answer.get() != null);
        UMSPersonalAssistantData.PersonalAssistant assistant = ((UMSPersonalAssistantData) answer.get()).getPersonalAssistant();
        assertEquals("+15550101003", assistant.getXfernumber());
        assertEquals(Boolean.TRUE, assistant.getRingsplash());
    }

    /** A gateway callback that keeps the answer. */
    private static Callback<UMSResponse> answerInto(AtomicReference<Object> answer) {
        return new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
            }
        };
    }

    private PresenceBean aliceAsBobSeesHer() throws Exception {
        PresenceInfoRequest get = new PresenceInfoRequest();
        get.setJids(Collections.singletonList("alice@belrito.test"));
        return session.gatewayAs("bob@belrito.test", "Bob#2024").getPresenceInfo(get).execute().body().getUsers().get(0);
    }
}
