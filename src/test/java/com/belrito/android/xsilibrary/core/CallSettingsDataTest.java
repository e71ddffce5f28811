/*
 * Checks CallSettingsData on its own: licences derived from the assigned service names, and
 * feature support and enabled flags keyed by number.
 */
package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsDataTest {

    @Test
    public void licencesComeFromTheAssignedServices() {
        CallSettingsData data = new CallSettingsData();
        // Only these two service names are assigned, so the three-way call licence and an unlisted
        // licence name must both report false.
        data.setServiceNames(new ArrayList<>(Arrays.asList("Third-Party Voice Mail Support", "N-Way Call")));
        assertTrue(data.isVoiceMessagingLicensed());
        assertTrue(data.isNWayCallLicensed());
        assertFalse(data.isThreeWayCallLicensed());
        assertFalse(data.hasLicense("Client License 19"));
    }

    @Test
    public void voiceManagementSupportCoversItsTwoSubFeatures() {
        CallSettingsData data = new CallSettingsData();
        // The test expects support for feature 214 to report 220 and 221 as supported too, while
        // enabling 200 leaves 201 off.
        data.setFeatureSupported(214, true);
        assertTrue(data.isFeatureSupported(220) && data.isFeatureSupported(221));
        data.setFeatureEnabled(200, true);
        assertTrue(data.isFeatureEnabled(200));
        assertFalse(data.isFeatureEnabled(201));
    }
}
