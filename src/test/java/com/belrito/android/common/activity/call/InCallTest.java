package com.belrito.android.common.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.stubs.voip.SipNetwork;
import com.belrito.ucaas.beta.R;
import com.belrito.voipclient.IVoIPCall;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The in-call jobs, run from the signed-in home through the call screen's own buttons, read at the SIP network. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX, application = InCallTest.CameraPhone.class) // a sandbox of their own: other tests leave the app's singletons half set up
public class InCallTest {
    /**
     * Full numbers the SIP network knows calls by; the tests dial the last four digits, and
     * transfers and conferences report those four.
     */
    static final String BOB = "+15550101003";
    static final String NORA = "+15550101008";

    @Rule
    public final SignedIn session = new SignedIn();

    /** The app on a phone with a back and a front camera (the VoIP engine looks for one when the app starts). */
    public static class CameraPhone extends IrisApp {
        @Override
        public void onCreate() {
            Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            // Facing 0 and 1 are the back and front cameras; each is registered for the old camera
            // API and for camera2 under the ids "0" and "1".
            for (int facing = 0; facing < 2; facing++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                ShadowCamera.addCameraInfo(facing, info);
                Shadows.shadowOf((CameraManager) getSystemService(Context.CAMERA_SERVICE))
                        .addCamera(String.valueOf(facing), ShadowCameraCharacteristics.newCameraCharacteristics());
            }
            // Last, so the cameras exist when the app, and the VoIP engine with it, starts.
            super.onCreate();
        }
    }

    /** Hold then resume, mute, speaker, and end, on a call to Bob placed from the dial pad. */
    @Test
    public void holdMuteSpeakerAndEnd() throws Exception {
        View screen = call("1003");
        click(screen, R.id.holdButton);
        // Hold reaches the SIP network later, so the test waits instead of asserting.
        SignedIn.await("Bob's call held", 10, () -> SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_ON_HOLD);
        SignedIn.await("hold shown", 10, () -> screen.findViewById(R.id.holdIcon).isShown());
        click(screen, R.id.holdButton);
        SignedIn.await("Bob's call resumed", 10, () -> SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN);

        // The mute button is gone while held and only returns after resume.
        SignedIn.await("mute button back", 10, () -> screen.findViewById(R.id.muteButton).isShown());
        click(screen, R.id.muteButton);
        SignedIn.await("Bob's call muted", 10, () -> SipNetwork.callWith(BOB).muted);

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts off, so the await below proves the click turned it on.
        assertFalse(audio.isSpeakerphoneOn());
        click(screen, R.id.audioButton);
        SignedIn.await("speaker on", 10, audio::isSpeakerphoneOn);

        click(screen, R.id.endCallButton);
        SignedIn.await("Bob's call ended", 10, () -> SipNetwork.callWith(BOB) == null);
        // The call must end both on the network and in the controller.
        SignedIn.await("no call left", 10, () -> CallController.getInstance().getAllCalls().isEmpty());
    }

    /** The keypad option opens the in-call keypad: the digits pressed reach Bob as DTMF. */
    @Test
    public void keypadSendsDtmf() throws Exception {
        View screen = call("1003");
        option(screen, R.id.dialpadOption);
        View keypad = keypad();
        // Pressed in this order, the keys must reach BOB as "42#".
        for (int key : new int[] {R.id.button4, R.id.button2, R.id.buttonpound}) {
            click(keypad, key);
        }
        SignedIn.await("Bob got the digits", 10, () -> SipNetwork.digitsReceivedBy(BOB).equals("42#"));
    }

    /** Transfer, then the number on the new-call screen's dial pad, then "transfer directly": Bob's call goes to Nora. */
    @Test
    public void blindTransfer() throws Exception {
        View screen = call("1003");
        option(screen, R.id.transferOption);
        choose("1008");
        // pick matches the start of the item's text.
        pick("Transfer now");
        SignedIn.await("Bob transferred to Nora", 10, () -> "1008".equals(SipNetwork.transferredTo(BOB)));
        SignedIn.await("Bob's call gone", 10, () -> SipNetwork.callWith(BOB) == null);
    }

    /** Transfer, talk to Nora first while Bob holds, then complete the transfer: Bob's call goes to Nora. */
    @Test
    public void talkFirstTransfer() throws Exception {
        View screen = call("1003");
        option(screen, R.id.transferOption);
        choose("1008");
        pick("Talk to");
        SignedIn.await("talking to Nora", 10, () -> SipNetwork.callWith(NORA) != null && SipNetwork.callWith(NORA).state == IVoIPCall.BS_CALL_STATE_OPEN);
        // Checked once NORA answers: BOB stays held while the user talks to NORA.
        assertEquals(IVoIPCall.BS_CALL_STATE_ON_HOLD, SipNetwork.callWith(BOB).state);
        // The call screen is looked up again rather than reusing screen, since the second call may
        // show a new one.
        SignedIn.await("complete transfer button", 10, () -> callScreen() != null && callScreen().findViewById(R.id.completeTransferButton).isShown());
        click(callScreen(), R.id.completeTransferButton);
        SignedIn.await("Bob transferred to Nora", 10, () -> "1008".equals(SipNetwork.transferredTo(BOB)));
        SignedIn.await("both calls gone", 10, () -> SipNetwork.callWith(BOB) == null && SipNetwork.callWith(NORA) == null);
    }

    /** Conference, then Nora's number: Nora joins Bob and the user in a conference. */
    @Test
    public void conferenceAddsAParticipant() throws Exception {
        View screen = call("1003");
        option(screen, R.id.conferenceOption);
        choose("1008");
        // Two participants besides the user, one of them reported as "1008".
        SignedIn.await("Bob and Nora in the conference", 10, () -> SipNetwork.conferenceParticipants().size() == 2);
        assertTrue(SipNetwork.conferenceParticipants().toString(), SipNetwork.conferenceParticipants().contains("1008"));
        // the participants, named from the directory
        SignedIn.await("the participants offered", 10, () -> {
            // The more menu is reopened on every try until it offers the participants option.
            callScreen().findViewById(R.id.moreButton).performClick();
            return callScreen().findViewById(R.id.participantsOption).isShown();
        });
        click(callScreen(), R.id.participantsOption);
        // A longer wait: the name comes from a directory lookup.
        SignedIn.await("Nora named among the participants", 30, () -> org.belrito.iris.app.Screen.text(
                view(session.home.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG)), "Nora Quinn") != null);
    }

    /** New call to Nora while Bob holds; swap takes Bob back; merge makes a conference of the two. */
    @Test
    public void newCallSwapAndMerge() throws Exception {
        View screen = call("1003");
        option(screen, R.id.newCallOption);
        choose("1008");
        SignedIn.await("talking to Nora", 10, () -> SipNetwork.callWith(NORA) != null && SipNetwork.callWith(NORA).state == IVoIPCall.BS_CALL_STATE_OPEN);
        assertEquals(IVoIPCall.BS_CALL_STATE_ON_HOLD, SipNetwork.callWith(BOB).state);

        // The more button shows again once the call screen is back for the second call.
        SignedIn.await("the call screen again", 10, () -> callScreen() != null && callScreen().findViewById(R.id.moreButton).isShown());
        option(callScreen(), R.id.swapOption);
        SignedIn.await("Bob back, Nora held", 10, () -> SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN
                && SipNetwork.callWith(NORA).state == IVoIPCall.BS_CALL_STATE_ON_HOLD);

        SignedIn.await("merge offered", 10, () -> callScreen().findViewById(R.id.moreButton).isShown());
        option(callScreen(), R.id.mergeOption);
        SignedIn.await("Bob and Nora in the conference", 10, () -> SipNetwork.conferenceParticipants().size() == 2);
    }

    /** Video added to Bob's call, the camera switched, then the video removed, from the call screen's options. */
    @Test
    public void addSwitchAndRemoveVideo() throws Exception {
        View screen = call("1003");
        option(screen, R.id.videoOption);
        SignedIn.await("video with Bob", 10, () -> SipNetwork.callWith(BOB).video);
        SignedIn.await("switch camera offered", 10, () -> callScreen().findViewById(R.id.moreButton).isShown());
        option(callScreen(), R.id.swapCameraOption);
        // Exactly one switch is recorded for one click.
        SignedIn.await("camera switched", 10, () -> SipNetwork.callWith(BOB).cameraSwitches == 1);
        SignedIn.await("remove video offered", 10, () -> callScreen().findViewById(R.id.moreButton).isShown());
        // The same option toggles video, so the second click removes it.
        option(callScreen(), R.id.videoOption);
        SignedIn.await("audio only with Bob", 10, () -> !SipNetwork.callWith(BOB).video);
    }

    /** Recording started, paused, resumed and stopped from the call screen's options (Alice records on demand). */
    @Test
    public void recordingStartPauseResumeStop() throws Exception {
        View screen = call("1003");
        // Each row holds the option to press, the action it must offer, and the recording state
        // BOB's call must reach; each option alternates between two actions.
        Object[][] steps = {{R.id.startStopRecordingOption, "start", IVoIPCall.BS_CALL_RECORDING_STATE_STARTED},
                {R.id.pauseResumeRecordingOption, "pause", IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED},
                {R.id.pauseResumeRecordingOption, "resume", IVoIPCall.BS_CALL_RECORDING_STATE_STARTED},
                {R.id.startStopRecordingOption, "stop", IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED}};
        for (Object[] step : steps) {
            View action = screen.findViewById((int) step[0]);
            // The option's tag must name the action first, so the press does the intended step.
            SignedIn.await(step[1] + " offered", 10, () -> action.getVisibility() == View.VISIBLE && step[1].equals(action.getTag()));
            option(screen, (int) step[0]);
            SignedIn.await(step[1] + " done", 10, () -> SipNetwork.callWith(BOB).recording == (int) step[2]);
        }
    }

    /**
     * Park: the call screen dials the park code and opens the keypad, where '#' parks Bob at the user's own extension;
     * the park retrieve code dialled from the dial pad, then '#', brings Bob back.
     */
    @Test
    public void parkAndRetrieve() throws Exception {
        View screen = call("1003");
        option(screen, R.id.parkOption);
        // The park code is a second call; it must be answered before '#' is pressed.
        SignedIn.await("the park code answered", 10, () -> CallController.getInstance().getAllCalls().size() == 2
                && CallController.getInstance().getCurrentCall().isAccepted());
        click(keypad(), R.id.buttonpound);
        // "1001" is the user's own extension.
        SignedIn.await("Bob parked", 10, () -> "1001".equals(SipNetwork.parkedAt(BOB)) && SipNetwork.callWith(BOB) == null);
        SignedIn.await("no call left", 10, () -> CallController.getInstance().getAllCalls().isEmpty());
        // the user dials again once the call screen has closed (closing it pops its keypad, and what was opened above it)
        SignedIn.await("the call screen closed", 30, () -> callScreen() == null
                && session.home.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment") == null);

        // The park retrieve code, then '#', on the home's dial pad.
        call("*88");
        click(keypad(), R.id.buttonpound);
        SignedIn.await("Bob back", 10, () -> SipNetwork.callWith(BOB) != null && SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN);
        assertNull(SipNetwork.parkedAt(BOB));
    }

    /** After an answered call, a number nobody has is refused at once: the next call still shows its call screen. */
    @Test
    public void callScreenOpensAfterARefusedCall() throws Exception {
        click(call("1003"), R.id.endCallButton);
        SignedIn.await("the call screen closed", 30, () -> callScreen() == null && CallController.getInstance().getAllCalls().isEmpty());
        // dial, not call: call waits for an answer, which this number never gives.
        dial("5550188999");
        SignedIn.settle();
        // A refused call leaves no call and no outgoing attempt behind.
        SignedIn.await("the call refused", 30, () -> CallController.getInstance().getAllCalls().isEmpty()
                && !CallController.getInstance().isCurrentlyCalling());
        // call asserts the call screen shows, which is what this test is after.
        click(call("1008"), R.id.endCallButton);
    }

    /** Bob calls: the Accept action of the incoming call notification answers him, and the call screen shows the call. */
    @Test
    public void answerFromTheNotification() throws Exception {
        assertTrue(SipNetwork.invite("alice_mobile@belrito.test", BOB, "Bob Baker", false));
        NotificationManager notifications = (NotificationManager) session.home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] accept = new Notification.Action[1];
        SignedIn.await("the incoming call notification", 20, () -> {
            for (Notification shown : Shadows.shadowOf(notifications).getAllNotifications()) {
                for (Notification.Action action : shown.actions != null ? shown.actions : new Notification.Action[0]) {
                    // Searches every shown notification; the last action titled "Accept" wins.
                    accept[0] = "Accept".contentEquals(action.title) ? action : accept[0];
                }
            }
            return accept[0] != null;
        });
        // the home is on top: the action's intent comes back to it
        ReflectionHelpers.callInstanceMethod(session.home, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, Shadows.shadowOf(accept[0].actionIntent).getSavedIntent()));
        SignedIn.await("Bob answered", 10, () -> SipNetwork.callWith(BOB) != null && SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN);
        SignedIn.await("the call screen", 30, () -> callScreen() != null && callScreen().findViewById(R.id.moreButton).isShown());
    }

    /**
     * Bob calls: the incoming call notification's tap shows the call in the home's call dialog, whose Decline refuses
     * him; he calls again and its Accept answers him.
     */
    @Test
    public void declineThenAnswerInTheCallDialog() throws Exception {
        tapIncomingCall();
        android.app.Dialog dialog = callDialog();
        click(dialog.getWindow().getDecorView(), R.id.callDialogDecline);
        SignedIn.await("Bob declined", 10, () -> SipNetwork.callsDeclinedFrom(BOB) == 1 && SipNetwork.callWith(BOB) == null);
        assertFalse("the dialog gone", dialog.isShowing());

        tapIncomingCall();
        android.app.Dialog again = callDialog();
        click(again.getWindow().getDecorView(), R.id.callDialogAccept);
        SignedIn.await("Bob answered", 10, () -> SipNetwork.callWith(BOB) != null && SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN);
        assertFalse("the dialog gone", again.isShowing());
    }

    /**
     * Bob's call is answered in the call dialog and ends; a minute later Nora calls, and her call still rings once
     * two minutes have gone since Bob's call came in.
     */
    @Test
    public void nextIncomingCallRingsOnPastTheTimeoutOfAnAnsweredCall() throws Exception {
        tapIncomingCall();
        click(callDialog().getWindow().getDecorView(), R.id.callDialogAccept);
        SignedIn.await("Bob answered", 10, () -> SipNetwork.callWith(BOB) != null && SipNetwork.callWith(BOB).state == IVoIPCall.BS_CALL_STATE_OPEN);
        SipNetwork.hangUp(BOB);
        SignedIn.await("no call left", 10, () -> CallController.getInstance().getAllCalls().isEmpty());
        // Advances the main looper's clock by a minute with no call up.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertTrue(SipNetwork.invite("alice_mobile@belrito.test", NORA, "Nora Quinn", false));
        SignedIn.await("Nora's call ringing", 10, () -> CallController.getInstance().getAllCalls().size() == 1);
        // 60 + 61 = 121 seconds since BOB's call came in, just past two minutes.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        SignedIn.settle();
        // No decline means the timeout from BOB's answered call did not refuse NORA's.
        assertEquals("Nora's calls declined", 0, SipNetwork.callsDeclinedFrom(NORA));
        // NORA's call is still ringing after the two minutes.
        assertEquals(IVoIPCall.BS_CALL_STATE_WAITING_FOR_US, SipNetwork.callWith(NORA).state);
    }

    /** Bob calls, and the user taps the incoming call notification (its intent comes back to the home on top). */
    private void tapIncomingCall() throws InterruptedException {
        assertTrue(SipNetwork.invite("alice_mobile@belrito.test", BOB, "Bob Baker", false));
        NotificationManager notifications = (NotificationManager) session.home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] incoming = new Notification[1];
        SignedIn.await("the incoming call notification", 20, () -> {
            for (Notification shown : Shadows.shadowOf(notifications).getAllNotifications()) {
                // The incoming call notification is the one with a full-screen intent; a tap sends
                // its content intent.
                incoming[0] = shown.fullScreenIntent != null ? shown : incoming[0];
            }
            return incoming[0] != null;
        });
        ReflectionHelpers.callInstanceMethod(session.home, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, Shadows.shadowOf(incoming[0].contentIntent).getSavedIntent()));
    }

    /** The call dialog of the ringing call, once it shows */
    private static android.app.Dialog callDialog() throws InterruptedException {
        // The latest dialog must have the decline button, so another dialog is not taken for the
        // call dialog.
        SignedIn.await("the call dialog", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.callDialogDecline) != null);
        // The caller's name comes from the display name given with the invite.
        assertEquals("Bob Baker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.callDialogName)).getText().toString());
        return ShadowDialog.getLatestDialog();
    }

    /** The in-call keypad, once it shows */
    private View keypad() throws InterruptedException {
        SignedIn.await("the keypad", 10, () -> view(session.home.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment")) != null);
        return view(session.home.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment"));
    }

    /** Types the number on the dial pad of the new-call screen (its toolbar's dial pad button) and presses call. */
    private void choose(String number) throws InterruptedException {
        SignedIn.await("the new-call screen", 10, () -> view(session.home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG)) != null);
        SignedIn.await("its dial pad button", 10, () -> session.home.findViewById(R.id.new_call_dialpad) != null);
        click(session.home.getWindow().getDecorView(), R.id.new_call_dialpad);
        SignedIn.await("its dial pad", 10, () -> view(session.home.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG)) != null);
        View pad = view(session.home.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG));
        type(pad, number);
        click(pad, R.id.callbutton);
    }

    /** Presses the dial pad's keys */
    private static void type(View pad, String number) {
        for (char key : number.toCharArray()) {
            // Digits map by name to the ids "button0" to "button9"; '*' and '#' have their own
            // ids.
            click(pad, key == '*' ? R.id.buttonstar : key == '#' ? R.id.buttonpound
                    : pad.getResources().getIdentifier("button" + key, "id", pad.getContext().getPackageName()));
        }
    }

    /** Picks the item of the dialog on the screen that starts with the text. */
    static void pick(String text) throws InterruptedException {
        // The list adds its rows only after layout, so the wait is for child rows, not only for
        // the dialog.
        SignedIn.await("a dialog", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getChildCount() > 0);
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Prefix match; the first matching row wins.
            if (text(list.getChildAt(i)).startsWith(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // On no match, every item is listed in the failure message.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            items.append(list.getItemAtPosition(i)).append('/').append(text(list.getChildAt(i))).append("; ");
        }
        throw new AssertionError("no " + text + " in the dialog " + ShadowDialog.getLatestDialog() + ": " + items);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        TextView text = view != null ? find(view, TextView.class) : null;
        // Empty when there is no text view, so no prefix matches it.
        return text != null ? text.getText().toString() : "";
    }

    /**
     * Depth-first, the view itself first; returns the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the call screen's "more" menu and clicks one of its options. */
    static void option(View screen, int id) {
        // The options live in the more menu, so it is opened first; click then asserts the option
        // is shown.
        click(screen, R.id.moreButton);
        click(screen, id);
    }

    /** Places a call from the home's dial pad, as the user types it, and returns the call screen once it is answered. */
    private View call(String number) throws InterruptedException {
        dial(number);
        SignedIn.await("the call answered", 30, () -> CallController.getInstance().getCurrentCall() != null
                && CallController.getInstance().getCurrentCall().isAccepted());
        SignedIn.await("the call screen", 30, () -> callScreen() != null && callScreen().findViewById(R.id.moreButton).isShown());
        return callScreen();
    }

    /** Types the number on the home's dial pad and presses call. */
    private void dial(String number) throws InterruptedException {
        // Opens the dial pad from the home even if another screen is on top.
        session.home.showDialpadFragment(null, null);
        SignedIn.await("dial pad", 30, () -> view(session.home.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG)) != null);
        View pad = view(session.home.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG));
        type(pad, number);
        click(pad, R.id.callbutton);
    }

    /** The call screen (CallFragment) in the home's call dialog */
    private View callScreen() {
        Fragment dialog = session.home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        // The call screen is a child of the call dialog fragment and only counts while that dialog
        // is added.
        return dialog != null && dialog.isAdded() ? view(dialog.getChildFragmentManager().findFragmentByTag("CallFragment")) : null;
    }

    private static View view(Fragment fragment) {
        return fragment != null ? fragment.getView() : null;
    }

    /** Clicks a view the user can click: shown and enabled. */
    static void click(View screen, int id) {
        View view = screen.findViewById(id);
        // performClick fires on hidden or disabled views too, so these checks keep the click to
        // what a user could tap.
        assertTrue(screen.getResources().getResourceEntryName(id) + " shown", view.isShown());
        assertTrue(screen.getResources().getResourceEntryName(id) + " enabled", view.isEnabled());
        view.performClick();
    }
}
