/*
 * Static front end that sends each message to logcat and, through one shared FileLogger, to file,
 * each path gated by its own flag. Both flags start false, so nothing is emitted until
 * enableLogcat or enableFileLog is called. init creates the FileLogger once and reconfigures it on
 * later calls. The flush, archive and directory methods need the FileLogger to exist already.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger2 {
    private static boolean logcatEnabled;
    private static boolean fileLogEnabled;

    /**
     * Shared with CrashHandler, which reads its header fields when writing crash reports.
     */
    protected static FileLogger fileLogger;

    public static void debug(String tag, String msg) {
        if (logcatEnabled) {
            Log.d(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void disableLogcat() {
        logcatEnabled = false;
    }

    public static void disableFileLog() {
        fileLogEnabled = false;
    }

    public static void error(String tag, String msg) {
        if (logcatEnabled) {
            Log.e(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        errorWithCause(tag, msg, throwable);
    }

    /**
     * Logcat receives the throwable directly, while the file gets the message followed by a
     * newline and the printed stack trace.
     */
    public static void errorWithCause(String tag, String msg, Throwable throwable) {
        if (logcatEnabled) {
            Log.e(tag, msg, throwable);
        }
        writeWithStackTrace(tag, msg, throwable);
    }

    public static void enableLogcat() {
        logcatEnabled = true;
    }

    public static void enableFileLog() {
        fileLogEnabled = true;
    }

    public static void flushFileLog() {
        if (fileLogEnabled) {
            fileLogger.flush();
        }
    }

    /*
        Returns archive with logs
    */
    public static File getLogsArchive() throws FileNotFoundException {
        return fileLogger.getLogsArchiveFile();
    }

    public static File getLogDirectory() {
        return fileLogger.getLogDirectory();
    }

    /**
     * A class named Foo gives "CC - Foo", and uiTagFor gives "UI - Foo".
     */
    public static String ccTagFor(Class<?> clazz) {
        return "CC - " + clazz.getSimpleName();
    }

    public static String uiTagFor(Class<?> clazz) {
        return "UI - " + clazz.getSimpleName();
    }

    public static void info(String tag, String msg) {
        if (logcatEnabled) {
            Log.i(tag, msg);
        }
        writeLog(tag, msg);
    }


    public static void init(String appName, String versionName, String hashes, File externalLogDir) {
        if (fileLogger == null) {
            fileLogger = new FileLogger(appName, versionName, hashes, externalLogDir);
        } else {
            fileLogger.init(appName, versionName, hashes, externalLogDir);
        }
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void print(String tag, String msg) {
        info(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (logcatEnabled) {
            Log.v(tag, msg);
        }
        writeLog(tag, msg);
    }

    /**
     * File output is "<tag> <msg>". When file logging is on but init has not run, the message goes
     * to logcat at debug level instead.
     */
    private static void writeLog(String tag, String msg) {
        if (fileLogEnabled) {
            if (fileLogger != null) {
                fileLogger.log(tag + " " + msg);
            } else {
                Log.d(tag, msg);
            }
        }
    }

    private static void writeWithStackTrace(String tag, String msg, Throwable throwable) {
        String stack = null;

        // The trace is built only when file logging is on, since writeLog would discard it
        // otherwise.
        if (fileLogEnabled && throwable != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            stack = writer.toString();
        }

        writeLog(tag, msg + "\n" + stack);
    }
}
