package app.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.ucaas.beta.R;
import com.soundcloud.android.crop.CropImageActivity;

import org.belrito.iris.app.Screen;
import org.belrito.iris.app.SignedIn;
import org.belrito.iris.app.Tap;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AdvanceAlertingFragment;
import org.belrito.iris.fragments.AdvanceTransferCallFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.LocationFragment;
import org.belrito.iris.fragments.PresenceAdvanceFragment;
import org.belrito.iris.fragments.SetAvailabilityFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import rest.error.ApiException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class PresenceTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * The signed-in phone sends its own online presence; an availability picked on the availability screen (the home's
     * presence) is what a subscriber reads, and "Automatic" gives the phone's presence back.
     */
    @Test
    public void availabilityIsPickedOnTheAvailabilityScreen() throws Exception {
        // The phone's own presence is awaited first, so that "away" later is seen as a change from
        // it.
        SignedIn.await("the phone's online presence at the gateway", 30, () -> "online".equals(aliceAsBobSeesHer(false).getShow()));
        assertEquals(-10, aliceAsBobSeesHer(false).getPriority());
        // pickAvailability opens the side menu itself, so it can be called again from any screen.
        pickAvailability("Away");
        SignedIn.await("away at the gateway", 30, () -> "away".equals(aliceAsBobSeesHer(false).getShow()));
        pickAvailability("Automatic");
        SignedIn.await("the phone's presence again", 30, () -> "online".equals(aliceAsBobSeesHer(false).getShow()));
    }

    /** "In a meeting" with a transfer number and a ring reminder set on the personal assistant screen reaches the gateway. */
    @Test
    public void personalAssistantIsSetWithTheAvailability() throws Exception {
        pickAvailability("In a meeting");
        View assistant = shown(PresenceAdvanceFragment.class);
        tap(row(assistant, "Transfer calls to"));
        View transfer = shown(AdvanceTransferCallFragment.class);
        ((EditText) row(transfer, "Transfer to a number").findViewById(R.id.editText)).setText("+15550101003");
        tap(transfer.findViewById(R.id.toolbar_close));
        tap(row(assistant, "Alerting"));
        View alerting = shown(AdvanceAlertingFragment.class);
        tap(row(alerting, "Ring reminder"));
        tap(alerting.findViewById(R.id.toolbar_close));
        tap(assistant.findViewById(R.id.done));
        // Only the v2 read carries the personal assistant, so this waits on v2 for the transfer
        // number.
        SignedIn.await("the personal assistant at the gateway", 30, () -> "+15550101003".equals(aliceAsBobSeesHer(true).getAttendantNumber()));
        PresenceBean alice = aliceAsBobSeesHer(true);
        assertEquals("dnd", alice.getShow());
        assertEquals(104, alice.getPriority());
        // Compared with Boolean.TRUE, so a null ring reminder fails the check.
        assertEquals(Boolean.TRUE, alice.isRingSplash());
    }

    /**
     * A status note and a manual location typed on the profile's edit screen reach the gateway; an empty note clears
     * the note, and a blank location can't be saved.
     */
    @Test
    public void noteAndLocationAreSetOnTheProfile() throws Exception {
        View edit = editProfile();
        ((EditText) edit.findViewById(R.id.edittext_id)).setText("Back at two");
        tap(row(edit, "Add label"));
        View add = shown(AddLocationFragment.class);
        EditText name = add.findViewById(R.id.location_name);
        // A name of spaces only counts as blank: Done stays disabled.
        name.setText("   ");
        assertFalse(add.findViewById(R.id.done).isEnabled());
        name.setText("Lisbon office");
        // The location is saved by its own Done, before the note, which reaches the gateway only
        // through the edit screen's action button.
        tap(add.findViewById(R.id.done));
        SignedIn.await("location at the gateway", 30, () -> aliceAsBobSeesHer(false).getLocation() != null);
        assertEquals("Lisbon office", aliceAsBobSeesHer(false).getLocation().getLocText());
        tap(edit.findViewById(R.id.toolbar_action_btn));
        SignedIn.await("note at the gateway", 30, () -> "Back at two".equals(aliceAsBobSeesHer(false).getStatus()));

        // Saving closes the edit screen and leaves the profile, whose Edit opens a new
        // LocationFragment.
        tap(shown(UserProfileFragment.class).findViewById(R.id.toolbar_action_btn)); // the profile's Edit again
        edit = shown(LocationFragment.class);
        ((EditText) edit.findViewById(R.id.edittext_id)).setText("");
        tap(edit.findViewById(R.id.toolbar_action_btn));
        // An empty note clears the status at the gateway to null, not to an empty string.
        SignedIn.await("note cleared at the gateway", 30, () -> aliceAsBobSeesHer(false).getStatus() == null);
    }

    /** A contact's profile opened from the favourites shows the contact's presence (the app subscribes to it). */
    @Test
    public void contactsPresenceIsShown() throws Exception {
        // A CopyOnWriteArrayList, because the listener adds contacts while the wait below reads
        // the list.
        List<Contact2> found = new CopyOnWriteArrayList<>();
        ContactsManager.getInstance().searchAllTypes(1, "Baker", new ContactListener() {
            @Override
            public void onContactsReceived(ArrayList<Contact2> contacts, String messageId, DirectoryType type, int total) {
                // Only enterprise results are kept; other directory types and null lists are
                // ignored.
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
        SignedIn.await("Bob found in the directory", 30, () -> !found.isEmpty());
        int[] status = {0};
        // status[0] starts at 0 and the wait takes any other index as done, so a callback that
        // passes 0 would not end the wait.
        ContactsManager.getInstance().updateFavoriteAsync(found.get(0), true, index -> status[0] = index);
        SignedIn.await("Bob made a favourite", 30, () -> status[0] != 0);

        openMenu();
        tap(row(session.home.findViewById(R.id.slider), "Favorites"));
        View favorites = shown(FavoritesFragment.class);
        // the favourites subscribe to Bob's presence: a profile opened before the gateway has the subscription reads none
        SignedIn.await("Alice subscribed to Bob", 30, () -> !presence("alice@belrito.test", "Dms#2024", "bob@belrito.test", false).isEmpty());
        tap(row(favorites, "Bob Baker"));
        View profile = shown(ContactProfileFragment2.class);
        // contentEquals, because getText returns a CharSequence that need not be a String.
        SignedIn.await("Bob's presence shown", 30, () -> "Mobile".contentEquals(((TextView) profile.findViewById(R.id.presence)).getText()));
    }

    /**
     * "Location set automatically" on the profile's edit screen: the phone's location (Play services' last location is
     * the phone's own) turned into an address by Android's geocoder is Alice's location as Bob reads it at the gateway.
     */
    @Test
    @Config(shadows = GeocoderAnswer.class)
    public void automaticLocationIsSet() throws Exception {
        Address lisbon = new Address(Locale.UK);
        lisbon.setAdminArea("Lisboa");
        lisbon.setLocality("Lisbon");
        lisbon.setCountryName("Portugal");
        lisbon.setCountryCode("PT");
        // Set before the profile opens; the geocoder is asked only after the switch below.
        GeocoderAnswer.addresses = Collections.singletonList(lisbon);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(38.7223);
        here.setLongitude(-9.1393);
        here.setTime(System.currentTimeMillis());
        // Robolectric's shadow of the app's location manager stands in for the phone's location.
        ShadowLocationManager phone = Shadows.shadowOf((LocationManager) session.home.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE));
        phone.setLocationEnabled(true); // the phone's location on, where it is now
        phone.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        phone.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        View edit = editProfile();
        // row() scrolls the switch's row into view, so tap's isShown check passes.
        row(edit, "Location set automatically");
        tap(edit.findViewById(R.id.publishLocationSwitch));
        SignedIn.await("the location at the gateway", 30, () -> aliceAsBobSeesHer(false).getLocation() != null);
        // City and country come from the Address given to the geocoder: locality "Lisbon" and
        // country name "Portugal".
        assertEquals("Lisbon", aliceAsBobSeesHer(false).getLocation().getCity());
        assertEquals("Portugal", aliceAsBobSeesHer(false).getLocation().getCountryName());
    }

    /** With the phone's location off, the profile's edit screen asks for it: the phone's location settings open. */
    @Test
    public void phonesLocationOffIsAskedFor() throws Exception {
        // Location is turned off before the edit screen opens, because the screen asks for it as
        // it opens.
        Shadows.shadowOf((LocationManager) session.home.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        View edit = editProfile();
        row(edit, "Location set automatically");
        assertFalse(edit.findViewById(R.id.publishLocationSwitch).isEnabled());
        SignedIn.await("asked for the location", 10, () -> Shadows.shadowOf(session.home).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest ask = Shadows.shadowOf(session.home).getLastIntentSenderRequest();
        assertEquals(10010, ask.requestCode);
        // send() fires the intent sender as the system would, and that starts the location
        // settings.
        ask.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(session.home.getApplication()).getNextStartedActivity().getAction());
    }

    /** Android's geocoder, which gives every geocoder the app makes the addresses of this test's place. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static, because Robolectric makes a shadow for each Geocoder; a static list reaches
         * every one of them. It stays null until a test sets it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored: every query gets this list, or null when
            // unset.
            return addresses;
        }
    }

    /**
     * While Alice's call with Bob is up, Bob reads her on a call at the gateway and his profile shows him "On a call";
     * after the call, his presence before it.
     */
    @Test
    @Config(qualifiers = "h1600dp") // a tall screen: the left menu shows all its items
    public void onACallIsShownWhileTheCallIsUp() throws Exception {
        // Alice watches Bob's presence (as her other device set up): the profile reads it as it opens
        session.gatewayAs("alice@belrito.test", "Dms#2024").addSubscription("udid-a2", "bob@belrito.test").execute();
        Tap.on(Tap.dialPad(session.home, "+15550101003").findViewById(R.id.callbutton));
        // Exactly one call, and it must be accepted; a second or unanswered call keeps waiting.
        SignedIn.await("Bob answered", 30, () -> CallController.getInstance().getAllCalls().size() == 1
                && CallController.getInstance().getAllCalls().get(0).isAccepted());
        SignedIn.await("Alice on a call at the gateway", 30, () -> "dnd".equals(aliceAsBobSeesHer(false).getShow()));
        assertEquals(80, aliceAsBobSeesHer(false).getPriority());
        // Taken before the profile opens, for closing that profile after the call.
        FragmentManager screens = session.home.getSupportFragmentManager();
        // The call screen is left first; the directory sits behind it.
        backFromTheCallScreen();
        View profile = DirectorySearchTest.openProfile(session, "Baker", "Bob Baker");
        SignedIn.await("Bob on a call", 30, () -> "On a call".contentEquals(((TextView) profile.findViewById(R.id.presence)).getText()));

        // The only call is ended by its id.
        CallController.getInstance().endCall(CallController.getInstance().getAllCalls().get(0).getId());
        SignedIn.await("the call ended", 30, () -> CallController.getInstance().getAllCalls().isEmpty());
        // The first profile is closed, so that openProfile reaches the directory again.
        Screen.back((DialogFragment) screens.findFragmentByTag("ContactDetailDialogFragment"));
        View again = DirectorySearchTest.openProfile(session, "Baker", "Bob Baker");
        SignedIn.await("Bob's presence before the call", 30, () -> "Mobile".contentEquals(((TextView) again.findViewById(R.id.presence)).getText()));
        assertEquals("online", aliceAsBobSeesHer(false).getShow());
    }

    /** During a call, the left menu shows Alice herself on a call (it reads her presence as it first opens: the dial pad is the call history's button). */
    @Test
    public void ownStatusIsOnACallDuringTheCall() throws Exception {
        // The dial pad opens from the call history's button, not the left menu, so the menu first
        // opens during the call.
        tap(session.home.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG).getView().findViewById(R.id.fab_image_button));
        tap(Tap.keys(Tap.screen(session.home, DialPadFragment.TAG), "+15550101008").findViewById(R.id.callbutton));
        SignedIn.await("Nora answered", 30, () -> CallController.getInstance().getAllCalls().size() == 1
                && CallController.getInstance().getAllCalls().get(0).isAccepted());
        backFromTheCallScreen();
        ((androidx.drawerlayout.widget.DrawerLayout) session.home.findViewById(R.id.DrawerLayout)).openDrawer(android.view.Gravity.START, false);
        View menu = session.home.findViewById(R.id.RecyclerView);
        // The presence view may not exist until the menu's list is built, so the wait checks it
        // for null first.
        SignedIn.await("Alice on a call", 30, () -> menu.findViewById(R.id.presence) != null
                && "On a call".contentEquals(((TextView) menu.findViewById(R.id.presence)).getText()));
    }

    /** A photo picked from the gallery and cropped for the profile is the PHOTO of the vCard at the gateway until it is removed. */
    @Test
    public void avatarIsPickedCroppedAndRemoved() throws Exception {
        tap(editProfile().findViewById(R.id.photoId));
        pickFromMenu("Choose from gallery");
        ShadowActivity home = Shadows.shadowOf(session.home);
        // Taking the gallery request also removes it, so the crop request is the next one taken.
        ShadowActivity.IntentForResult gallery = home.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(session.home.getCacheDir(), "beach.png");
        // A real PNG file, 64 by 48 pixels with one pixel set, for the crop screen to decode.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff8800);
        ImageIO.write(image, "png", picked);
        // The gallery's answer is delivered with the picked file's URI.
        home.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Peeked, not taken, so getNextStartedActivityForResult below still returns the crop
        // request.
        SignedIn.await("the crop screen started", 10, () -> home.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = home.getNextStartedActivityForResult();
        // Robolectric does not start the requested activity, so the crop screen is built from the
        // app's own intent.
        ActivityController<CropImageActivity> cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        SignedIn.await("the crop frame shown", 30, () -> !ShadowDialog.getLatestDialog().isShowing()); // its "please wait" gone
        tap(cropScreen.get().findViewById(com.soundcloud.android.crop.R.id.btn_done));
        SignedIn.await("cropped", 30, () -> cropScreen.get().isFinishing());
        ShadowActivity cropped = Shadows.shadowOf(cropScreen.get());
        // The crop screen's result code and intent go back to the home as the answer to its crop
        // request.
        home.receiveResult(crop.intent, cropped.getResultCode(), cropped.getResultIntent());
        // The wait ends once the vCard's BINVAL holds the photo's data.
        SignedIn.await("the photo in the vCard at the gateway", 30, () -> aliceVCard().contains("<BINVAL>iVBORw0KGgo"));

        tap(shown(LocationFragment.class).findViewById(R.id.photoId));
        pickFromMenu("Remove photo");
        // Removing the photo drops the whole PHOTO element from the vCard.
        SignedIn.await("the photo removed from the vCard", 30, () -> !aliceVCard().contains("<PHOTO>"));
    }

    /** Back on the call screen: the call goes on, the home shows. */
    private void backFromTheCallScreen() throws InterruptedException {
        FragmentManager screens = session.home.getSupportFragmentManager();
        SignedIn.await("the call screen", 30, () -> screens.findFragmentByTag("calldialogfragment") != null
                && ((DialogFragment) screens.findFragmentByTag("calldialogfragment")).getDialog() != null);
        android.app.Dialog call = ((DialogFragment) screens.findFragmentByTag("calldialogfragment")).getDialog();
        // Back as a down then an up: a dialog acts on Back when the key is released, after it saw
        // the press.
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The call goes on, and only its screen is hidden.
        SignedIn.await("the home shown", 10, () -> !call.isShowing());
    }

    /** Opens the side menu with the toolbar's menu button. */
    private void openMenu() throws InterruptedException {
        ArrayList<View> button = new ArrayList<>();
        // The menu button is found by its content description; the first match is tapped.
        session.home.getWindow().getDecorView().findViewsWithText(button, session.home.getString(R.string.side_menu_icon),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(button.get(0));
        // the drawer slides as the screen is drawn
        View screen = session.home.getWindow().getDecorView();
        // The canvas has the window's size, and each poll draws the whole screen onto it.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888));
        SignedIn.await("side menu open", 5, () -> {
            screen.draw(canvas);
            return session.home.findViewById(R.id.slider_header).isShown();
        });
    }

    private void pickAvailability(String availability) throws Exception {
        openMenu();
        tap(session.home.findViewById(R.id.presence_container));
        // Each availability is a row of the availability screen's list.
        tap(row(shown(SetAvailabilityFragment.class), availability));
    }

    /** The profile (the home's header) and its Edit: the "Edit my profile" screen. */
    private View editProfile() throws Exception {
        openMenu();
        tap(session.home.findViewById(R.id.slider_header));
        tap(shown(UserProfileFragment.class).findViewById(R.id.toolbar_action_btn));
        // "Edit my profile" is a LocationFragment.
        return shown(LocationFragment.class);
    }

    /** The view of the screen once it is shown (dialog screens are nested in the screen that opened them). */
    private View shown(Class<? extends Fragment> screen) throws InterruptedException {
        Fragment[] found = new Fragment[1];
        SignedIn.await(screen.getSimpleName() + " shown", 10, () -> (found[0] = find(session.home.getSupportFragmentManager(), screen)) != null);
        return found[0].getView();
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> screen) {
        for (Fragment fragment : manager.getFragments()) {
            // A fragment counts only while its view is attached. Otherwise its children are
            // searched, so a screen nested in a dialog is found, and a detached copy of the same
            // class is passed over.
            Fragment found = screen.isInstance(fragment) && fragment.getView() != null && fragment.getView().isAttachedToWindow() ? fragment
                    : find(fragment.getChildFragmentManager(), screen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the screen's list that shows the text, scrolled to as a user scrolls. */
    private static View row(View screen, String text) {
        RecyclerView list = screen instanceof RecyclerView ? (RecyclerView) screen : find(screen, RecyclerView.class);
        // Measured and laid out at the window's size, so the rows reflect the latest changes
        // without waiting for a frame.
        View window = list.getRootView(); // laid out as the next frame lays it out
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        // Scrolled to the top first, so the search starts at the first row.
        while (list.canScrollVertically(-1)) {
            list.scrollBy(0, -list.getHeight());
        }
        // At most 50 steps of half a list height each. A row cut off by the bottom edge is passed
        // over, then seen whole after a later step.
        for (int swipe = 0; swipe < 50; swipe++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (withText(list.getChildAt(i), text) && list.getChildAt(i).getBottom() <= list.getHeight()) {
                    return list.getChildAt(i);
                }
            }
            if (!list.canScrollVertically(1)) {
                break;
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        // Thrown when the list ends, or after 50 steps, without a whole row showing the text.
        throw new AssertionError("no row " + text);
    }

    private static boolean withText(View view, String text) {
        // Exact match after trimming the view's text; case matters.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (withText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first, the view itself before its children: the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view as a user can: shown and enabled. */
    private static void tap(View view) throws InterruptedException {
        assertNotNull(view);
        // Fails on a hidden or disabled view, where performClick alone would still run the click.
        assertTrue("shown: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        SignedIn.await("clicked", 1, () -> true);
    }

    private static void pickFromMenu(String item) throws InterruptedException {
        // The latest dialog must be an AlertDialog with a list.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf, so they must print as their menu text.
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                Shadows.shadowOf(menu).performItemClick(i);
                SignedIn.await("picked", 1, () -> true);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Alice's presence as Bob reads it at the gateway (v2: with her personal assistant). */
    private PresenceBean aliceAsBobSeesHer(boolean v2) {
        // get(0) needs Bob subscribed to Alice; until then the list is empty.
        return presence("bob@belrito.test", "Bob#2024", "alice@belrito.test", v2).get(0);
    }

    /** The jid's presence as the reader reads it at the gateway: none until the reader subscribes to it. */
    private List<PresenceBean> presence(String reader, String password, String jid, boolean v2) {
        PresenceInfoRequest get = new PresenceInfoRequest();
        get.setJids(Collections.singletonList(jid));
        try {
            // Both reads ask about the one jid.
            return (v2 ? session.gatewayAs(reader, password).getPresenceInfoV2(get)
                    : session.gatewayAs(reader, password).getPresenceInfo(get)).execute().body().getUsers();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Alice's vCard as Bob reads it at the gateway. */
    private String aliceVCard() {
        VCardsRequest.VCard alice = new VCardsRequest.VCard();
        alice.setJid("alice@belrito.test");
        alice.setTs("0");
        VCardsRequest get = new VCardsRequest();
        get.setVcards(Collections.singletonList(alice));
        try {
            // Only one vCard is asked for, so the first answer is Alice's.
            return session.gatewayAs("bob@belrito.test", "Bob#2024").getVCards(get).execute().body().getVcards().get(0).getVcard();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
