/*
 * Tests Logger2's file log against a temporary folder. The file may be written later than the
 * calls return, so each test polls the folder until the expected state shows up. One test checks
 * the log file's name, header line and content, then checks that getLogsArchive zips that file and
 * removes it from the folder. The other test seeds dated log files and checks which of them are
 * pruned when a new log starts. Logger2.fileLogger is static, so it is reset before each test.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// a plain Application: IrisApp starts the app's own file log on a worker thread
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileLoggerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps the whole
     * product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void newLogger() {
        // Clears the static logger, so each test's init starts a new file log in that test's own
        // folder instead of reusing the previous test's logger.
        Logger2.fileLogger = null;
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), until exactly one .log file contains
     * the expected text. It returns the file name, a newline and the text, or an empty string if
     * the text never appears.
     */
    private String waitForLog(File dir, String expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".log"));
            if (files != null && files.length == 1) {
                String text = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
                if (text.contains(expected)) {
                    return files[0].getName() + "\n" + text;
                }
            }
            Thread.sleep(20);
        }
        return "";
    }

    @Test
    public void logLinesGoToTheLogFileAndIntoTheArchive() throws Exception {
        File dir = tmp.newFolder("logs");
        Logger2.init("Iris App", "1.2", "hash", dir);
        Logger2.enableFileLog();
        Logger2.debug("TAG", "first line");
        Logger2.errorWithCause("TAG", "failed", new IllegalStateException("boom"));
        Logger2.flushFileLog();
        String log = waitForLog(dir, "boom");
        // The file name is everything before the first newline, which waitForLog puts between the
        // name and the text.
        String name = log.substring(0, log.indexOf('\n'));
        // The space in the app name given to init shows up as an underscore, both in the file name
        // and in the header line.
        assertTrue(name.startsWith("Iris_App_"));
        assertTrue(log.contains("\nIris_App 1.2 "));
        assertTrue(log.contains("TAG first line"));
        assertTrue(log.contains("IllegalStateException: boom"));

        // Archiving takes the log out of the folder. The zip's first entry keeps the log file's
        // name, and the file itself no longer exists afterwards.
        File archive = Logger2.getLogsArchive();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(name, entry.getName());
        }
        assertFalse(new File(dir, name).exists());
    }

    @Test
    public void aNewLogFileDropsLogsOlderThanAWeekAndKeepsTheNewestFourWithIt() throws Exception {
        File dir = tmp.newFolder("old");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
        long now = System.currentTimeMillis();
        // Dated eight days back, so it is older than the one-week limit named by the test.
        File stale = new File(dir, "app_" + format.format(new Date(now - 8 * DAY)) + ".log");
        stale.createNewFile();
        File[] recent = new File[5];
        for (int i = 0; i < recent.length; i++) {
            // Five recent files, dated 1 to 5 hours back: recent[0] is the newest and recent[4]
            // the oldest.
            recent[i] = new File(dir, "app_" + format.format(new Date(now - (i + 1) * 3600_000L)) + ".log");
            recent[i].createNewFile();
        }
        Logger2.init("app", "1", "h", dir);
        Logger2.enableFileLog();
        Logger2.info("T", "x");
        Logger2.flushFileLog();
        // Waits until the oldest recent file has been deleted, which shows that pruning has run.
        for (int i = 0; i < 100 && recent[4].exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(stale.exists());
        // Only the three newest seeded files survive. Together with the new log file they make the
        // four files counted below.
        assertFalse(recent[4].exists() || recent[3].exists());
        assertTrue(recent[0].exists() && recent[1].exists() && recent[2].exists());
        assertEquals(4, dir.listFiles().length);
        // At least one file has content after the flush, namely the new log.
        assertTrue(Arrays.stream(dir.listFiles()).anyMatch(f -> f.length() > 0));
    }
}
