/*
 * Tests the path that mails logs to support under Robolectric. It grants both storage permissions,
 * builds a host activity, turns file logging on and writes one line through Logger2. Then it calls
 * sendLogsWithPermissions and takes the mail intent out of the activity that gets started. It
 * checks the intent's action, recipient and file-provider authority, and unzips the attached
 * stream to find the logged line.
 */
package app.debug;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.log.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.debug") // a sandbox of its own: an earlier test's app logs into that test's folder, since deleted
public class LogManagerTest {
    /** Emailing the logs to support hands the mail app the zipped log, shared through the app's file provider. */
    @Test
    public void logsAreMailedToSupport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the shadow application first, so the test can go
        // straight to asserting on the started activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity settings = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // getOrCreate runs before getInstance is used below. Logging is enabled before the line is
        // written so that the line is there to be found in the archive.
        LogManager.getOrCreate(app).setLoggingEnabled(true);
        Logger2.debug("LogManagerTest", "a line for support");

        LogManager.getInstance().sendLogsWithPermissions(settings);
        // The activity that gets started is only a wrapper. The mail intent itself travels in its
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belrito.ucaas.beta.fileprovider", zip.getAuthority());
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        // The attachment URI is opened through the application's content resolver. The bytes of
        // every zip entry are appended to one buffer, so the line is found in whichever entry
        // holds it.
        try (InputStream in = app.getContentResolver().openInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            while (entries.getNextEntry() != null) {
                // read returns -1 at the end of each entry, which ends this loop before the next
                // getNextEntry call.
                for (int n; (n = entries.read(buffer)) > 0; ) {
                    logs.write(buffer, 0, n);
                }
            }
        }
        assertTrue(logs.toString(StandardCharsets.UTF_8.name()).contains("a line for support"));
    }
}
