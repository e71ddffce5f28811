package app.contacts;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;

import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class CallSettingsTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The settings switch for Do Not Disturb turns it on on the server (the app's next read shows it). */
    @Test
    public void doNotDisturbIsTurnedOn() throws Exception {
        assertFalse(((CallForwardSettings) read(200)).isActive());
        // The operation is run directly with the tag of the preference screen, not by tapping the
        // switch.
        new CallSettingsManager.CallForwardDndOperation(session.home, true, "PreferenceFragment").execute();
        SignedIn.await("Do Not Disturb on at the server", 30, () -> {
            CallSettingsManager.FeatureData<?> dnd = CallSettingsManager.getInstance().getFeatureInfo(200);
            return dnd.isReady() && ((CallForwardSettings) dnd.getData()).isActive();
        });
    }

    /** Call forwarding always is set to a number as the call forward screen saves it. */
    @Test
    public void callForwardingAlwaysIsSet() throws Exception {
        CallForwardSettings old = read(201);
        assertFalse(old.isActive());
        // The new settings are passed together with those last read from the server.
        CallSettingsManager.getInstance().updateRemoteOffice(201, new CallForwardSettings(true, "+15550101004", false, 0), old);
        CallForwardSettings now = read(201);
        assertTrue(now.isActive());
        assertEquals("+15550101004", now.getForwardNumber());
    }

    /** A BroadWorks Anywhere location added as the location screen adds it is listed by the server until it is deleted. */
    @Test
    public void anywhereLocationIsAddedThenDeleted() throws Exception {
        BroadWorksAnywhereLocation home = new BroadWorksAnywhereLocation();
        home.setTelephoneNumber("+15550101009");
        home.setDescription("Home");
        home.setActive(true);
        CallSettingsManager.getInstance().saveAnywhereLocation(home);
        assertTrue(listsLocation(read(207), "+15550101009"));
        // Removal must report success, and a fresh read from the server must no longer list the
        // number.
        assertTrue(CallSettingsManager.getInstance().removeAnywhereLocation(home));
        assertFalse(listsLocation(read(207), "+15550101009"));
    }

    private static boolean listsLocation(BroadWorksAnywhereData anywhere, String number) {
        for (BroadWorksAnywhereLocation location : anywhere.getLocations()) {
            if (number.equals(location.getTelephoneNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Reads a call setting from the server as the app does. */
    @SuppressWarnings("unchecked")
    private static <T> T read(int featureId) throws InterruptedException {
        CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeatureInfo(featureId);
        // A read still under way (status 1) is let finish before the feature is reset, so its
        // result cannot land after the reset.
        SignedIn.await("no read pending", 30, () -> feature.getStatus().get() != 1);
        feature.reset();
        // asked again while no read is under way, as a settings screen does when it is shown (the app's own refreshes
        // after the sign-in may take the feature over, and a request may wait for its 30-second timeout)
        SignedIn.await("feature " + featureId + " read", 90, () -> {
            // A new request is made only while status is 0, so a read in flight is never asked
            // twice.
            if (feature.getStatus().get() == 0) {
                CallSettingsManager.getInstance().requestFeatureUpdate(feature);
            }
            return feature.isReady();
        });
        return (T) feature.getData();
    }
}
