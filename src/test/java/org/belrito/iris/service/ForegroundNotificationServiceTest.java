package org.belrito.iris.service;

import android.app.Notification;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;

import com.belrito.stubs.contacts.AddressBookProvider;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class ForegroundNotificationServiceTest {
    @Rule
    public final SignedIn session = new SignedIn();

    private ServiceController<ForegroundNotificationService> service;

    /** The service runs the intent the app (or the notification) started it with. */
    private void runStartedService() {
        Intent intent = null;
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intent = next;
        }
        service = service == null ? Robolectric.buildService(ForegroundNotificationService.class, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /** Taps a button of the notification, which the user can when it and the views holding it are shown, and it is enabled. */
    private static void press(View button) {
        assertTrue(button.isEnabled());
        for (View view = button; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            assertTrue(view + " shown", view.getVisibility() == View.VISIBLE);
        }
        button.performClick();
    }

    /** The call control notification turned on in Settings: its buttons, as the notification shows them. */
    private View notificationButtons() throws InterruptedException {
        Tap.menu(session.home, session.home.getString(R.string.settings));
        Tap.on(Tap.find(Tap.screen(session.home, SettingsFragment.TAG).findViewById(R.id.recycler_view),
                session.home.getString(R.string.call_control_notification)).findViewById(R.id.slideswitch));
        runStartedService();
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        return notification.bigContentView.apply(session.home, new FrameLayout(session.home));
    }

    /** A call of Alice's desk phone (started there) on hold; returns its id. */
    private String heldDeskPhoneCall(String number) {
        Matcher id = Pattern.compile("<callId>([^<]+)</callId>").matcher(Tap.xsi(session, "POST", "/calls/new?address=" + number));
        assertTrue(id.find());
        Tap.xsi(session, "PUT", "/calls/" + id.group(1) + "/hold");
        return id.group(1);
    }

    /** The call control notification's buttons move a desk-phone call to this phone and transfer two desk-phone calls. */
    @Test
    public void deskPhoneCallsAreMovedAndTransferredFromTheNotification() throws Exception {
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        String carol = heldDeskPhoneCall("%2B15550101004");
        View buttons = notificationButtons();

        press(buttons.findViewById(R.id.tv_call_pull));
        runStartedService();
        SignedIn.await("Carol's call retrieved", 30,
                () -> Tap.xsi(session, "GET", "/calls/" + carol).contains("<state>Active</state>"));
        try (android.database.Cursor callBack = session.home.getContentResolver().query(android.net.Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, session.home.getString(R.string.callback_number_string)),
                null, null, null, null)) { // the call-back number is a phone contact now, named as the app
            assertTrue(callBack.moveToFirst() && session.home.getString(R.string.app_name).equals(callBack.getString(1)));
        }

        heldDeskPhoneCall("%2B15550101003");
        press(buttons.findViewById(R.id.tv_call_transfer));
        runStartedService();
        SignedIn.await("Carol and Bob transferred to each other", 30,
                () -> !Tap.xsi(session, "GET", "/calls").contains("<call>"));
        assertNotEquals(session.home.getString(R.string.widget_call_transfer_error), ShadowToast.getTextOfLatestToast());
    }

    /** The notification's settings button opens Settings (and its call-from choice) on the home screen; a chat opened from there shows. */
    @Test
    public void chatOpensOverTheSettingsTheNotificationOpened() throws Exception {
        press(notificationButtons().findViewById(R.id.iv_setting_menu));
        Intent tapped;
        while (!"notification_settings".equals((tapped = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getAction())) {
            // past what the app started before
        }
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, tapped).setup();
        SignedIn.await("the call-from choice over the settings", 30, () -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CallFromFragment
                && home.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) != null);
        MessageBean bob = new MessageBean();
        bob.setType("chat");
        bob.setWindowId("bob@belrito.test");
        bob.setParticipant("bob@belrito.test");
        bob.setTo("bob@belrito.test");
        home.get().openConversation(bob);
        SignedIn.await("Bob's chat", 10, () -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        home.pause().stop().destroy();
    }
}
