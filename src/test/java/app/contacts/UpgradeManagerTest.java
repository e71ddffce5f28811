package app.contacts;

import app.directory.HttpManager;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    /** The upgrade check against the version control of a configuration file, for this app (version 1.0.0). */
    private static int check(String android) throws Exception {
        // Only the content of the android element varies. The app's own version is 1.0.0.
        String config = "<config version=\"1\"><services><version-control enabled=\"true\"><upgrade><android>" + android
                + "<download>https://apps.example.com/ucaas.apk</download></android></upgrade></version-control></services></config>";
        // Simple XML parses the config non-strictly, so elements that the bean does not map are
        // ignored. checkForUpdate() reads the result from HttpManager.
        HttpManager.getInstance().setConfigDetails(new Persister().read(ConfigDetailsBean.class, new StringReader(config), false));
        return UpgradeManager.getInstance().checkForUpdate();
    }

    /** A newer "must" version forces the upgrade; a newer recommended one is offered, though not within a day of a refusal. */
    @Test
    public void newerVersionsAreForcedOrOffered() throws Exception {
        // A newer "must" version wins even when a recommended version is also newer.
        assertEquals(1001, check("<must>1.0.1</must><recommended>2.0</recommended>"));
        // A "must" equal to 1.0.0 gives the same result as no upgrade at all.
        assertEquals(1000, check("<must>1.0.0</must>"));
        // A "must" older than the app gives way to the newer recommended version.
        assertEquals(1002, check("<must>0.9</must><recommended>1.10</recommended>"));
        // Records a refusal made just now. The key is spelled as the app stores it.
        PreferenceUtil.putLongPref("RECOMENDED_UPDATE_IGNORED", System.currentTimeMillis());
        // The recommended version offered at 285 is not offered again within a day of the refusal.
        assertEquals(1000, check("<recommended>1.10</recommended>"));
    }
}
