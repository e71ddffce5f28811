package app.config.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.xsi.service.ServerCredentials;
import app.xsi.service.XsiClient;

import com.belrito.android.common.calls.controller.TestCallCallbacks;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.stubs.voip.ShadowBSVoIPClient;
import com.belrito.stubs.xsi.XsiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    private XsiServer server;

    @Before
    public void setUp() throws Exception {
        server = XsiServer.start();
        TestCallCallbacks.init(RuntimeEnvironment.getApplication(), new TestCallCallbacks(null));
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowBSVoIPClient.reset();
    }

    @Test
    public void deviceConfigOfTheXsiServerIsRead() throws Exception {
        String xml = deviceConfig();

        ServiceSettings2 config = ConfigParser.parseConfig(xml);

        assertTrue(config.hasSipCredentials());
        assertEquals(server.getBaseUrl(), config.getXsiServerRoot());
        assertEquals("/com.belrito.xsi-actions/", config.getXsiActionsPath());
        assertEquals("/com.belrito.xsi-events/", config.getXsiEventsPath());
        assertEquals(10000, config.getXsiChannelHeartbeat());
        assertEquals("+15550100999", config.getVoicemailCenterNumber());
        assertTrue(config.isVoipModeEnabled());
        assertTrue("call pull", config.isEnabledState());
        assertTrue(config.isExtendedCallControlEnabled());
        assertFalse(config.getDomain().isEmpty());
    }

    /** A UCaaS config that doesn't say whether XSI is on takes the device config's extended call control when the two are merged. */
    @Test
    public void mergedConfigTakesTheDeviceConfigsExtendedCallControl() throws Exception {
        String xml = deviceConfig();
        ConfigDetailsBean ucaas = new Persister().read(ConfigDetailsBean.class, new StringReader("<config><name>UCaaS</name></config>"), false);

        ucaas.mergeConfigDetailBeans(new Persister().read(ConfigDetailsBean.class, new StringReader(xml), false));

        assertTrue(ucaas.isXSIEnabled());
        assertTrue(ucaas.isXSIWidgetEnabled());
    }

    /** The device config that the XSI stand-in serves Alice's device. */
    private String deviceConfig() throws Exception {
        XsiClient client = new XsiClient(RuntimeEnvironment.getApplication(),
                new ServerCredentials(server.getUserId(), server.getPassword(), -1, server.getBaseUrl(), null, false),
                null, "UC test");
        AccessDevice device = client.fetchCallList().get(0);
        String xml = client.authenticate(device.getBaseUrl() + "config.xml", device.getUsername(), device.getPassword());
        return xml;
    }

    @Test
    public void documentsThatAreNoConfigGiveNothing() throws Exception {
        assertNull(ConfigParser.parseConfig("<settings><name>x</name></settings>"));
        assertNull("a config without its name", ConfigParser.parseConfig("<config><protocols/></config>"));
        try {
            ConfigParser.parseConfig("<config><name>broken");
            fail("not XML");
        } catch (IOException expected) {
        }
    }
}
