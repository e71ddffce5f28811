package app.xsi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.belrito.stubs.xsi.XsiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XsiClientTest {
    private XsiServer server;
    private XsiClient client;

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        client = new XsiClient(RuntimeEnvironment.getApplication(),
                new ServerCredentials(server.getUserId(), server.getPassword(), server.getBaseUrl(), null, false),
                null, "UCaaS-test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInReadsVersionProfileServicesAndDeviceConfig() throws Exception {
        XsiVersion version = client.fetchXsiVersion();
        assertEquals(22, version.getMajor());

        UserProfileData profile = client.fetchUserProfile();
        assertEquals("Alice", profile.getFirstName());
        assertEquals("+15550101001", profile.getOwnPhoneNumber());

        CallSettingsData services = client.fetchDeviceSettings();
        assertTrue(services.isFeatureSupported(207));
        assertFalse(services.isFeatureSupported(210));

        List<AccessDevice> devices = client.fetchCallList();
        AccessDevice device = devices.get(0);
        String config = client.authenticate(device.getBaseUrl() + "config.xml", device.getUsername(), device.getPassword());
        assertTrue(config, config.contains("<root>" + server.getBaseUrl() + "</root>"));
    }
}
