/*
 * Installs itself as the process-wide uncaught exception handler on the first getInstance call.
 * When enabled, it writes a crash report file into the logger's directory, then passes the
 * exception to whichever handler was installed before. Reports reuse header data held by Logger2's
 * file logger, so Logger2.init must have run first.
 */
package app.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static CrashHandler instance;

    /**
     * Captured before replacement so that the previous handler still runs after each report.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private boolean saveLocally = false;

    private CrashHandler() {
	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashHandler getInstance() {
	if (instance == null) {
	    instance = new CrashHandler();
	}
	return instance;
    }

    private void saveCrashReport(Thread t, Throwable e) {
	try {
	    DateFormat format = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd", Locale.US);
	    String dateTime = format.format(new Date());
	    File parent = Logger2.getLogDirectory();
	    // The name puts the time before the date and goes down to milliseconds, so two crashes in
	    // the same second still get distinct files.
	    File crashReport = new File(parent, "crash_" + dateTime + ".log");

	    // An existing file with this name means a report for that instant is already there, so
	    // nothing is written.
	    if (!crashReport.createNewFile()) {
		return;
	    }

	    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(crashReport),
		    Charset.defaultCharset()));

	    FileLogger fileLogger = Logger2.fileLogger;
	    String appInfo = fileLogger.getAppName() + " " + fileLogger.getVersionName() + " "
		    + FileLogger.osVersion + " " + FileLogger.deviceModel;
	    writer.write(appInfo + "\n");
	    writer.write(fileLogger.getHashes() + "\n");


	    if (t != null) {
		writer.write("Thread: " + t.getName() + " Id: " + t.getId() + "\n");
	    }
	    writer.write("[StackTrace]=");
	    printCauses(e, writer);

	    writer.flush();
	    writer.close();
	} catch (IOException ex) {
	    Logger2.errorWithCause(TAG, ex.getMessage(), ex);
	}
    }

    /**
     * Walks the cause chain. It prints the given throwable's trace, then each nested cause's in
     * turn, and stops when getCause returns null.
     */
    private void printCauses(Throwable ex, PrintWriter writer) {
	while (ex != null) {
	    ex.printStackTrace(writer);
	    ex = ex.getCause();
	}
    }
    
    public void setSaveLocally(final boolean flag) {
	Logger2.debug(TAG, "Save crashes in Local file: " + (flag ? "true" : "false"));
	saveLocally = flag;
    }    

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // Any failure while building the report, including a logger that was never initialized, is
        // swallowed so the handler below is still reached.
        try {
            if (saveLocally) {
                Logger2.error(TAG, "Local file crash reporting caught. Building report.");
                saveCrashReport(t, e);
            }
        } catch (Throwable ex) {
            //ignore
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }    
}
