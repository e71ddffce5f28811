/*
 * Collects timestamped lines in a shared StringBuffer and, past 10,000 characters, hands the
 * swapped-out text to a one-thread executor that appends it to the current log file. Writing opens
 * a new header-stamped file when none exists or the current one exceeds 10 MiB, then deletes files
 * older than a week and all but the newest four recent logs. getLogsArchiveFile drains the buffer
 * synchronously, zips the directory's non-archive files and deletes them. init must have set the
 * directory and buffer before logging.
 */
package app.log;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogger {
    private static final String TAG = "Logger";

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; a file larger than this triggers rotation.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 10;
    /**
     * The product, 604,800,000, stays within int range before it is widened to long.
     */
    private static final long ONE_WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
    private static final int MAX_LOG_FILES = 4;

    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;

    private final SimpleDateFormat lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * One worker keeps writes in order and off the logging thread. With one task running and ten
     * queued, the next submit is rejected.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    private boolean immediateWrite;
    private File currentLogFile;
    private StringBuffer buffer;
    private File logDirectory;
    private String hashes;
    private String appName;
    private String versionName;

    FileLogger(String appName, String versionName, String hashes, File directory) {
        init(appName, versionName, hashes, directory);
    }

    /**
     * Deletes every directory entry, or only those whose names lack ".zip" when ignoreArchives is
     * true. A null listing does nothing.
     */
    private void deleteLogs(final boolean ignoreArchives) {
        File logDir = getLogDirectory();
        File[] files = logDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (ignoreArchives && file.getName().contains(".zip")) {
                continue;
            }
            boolean deleted = file.delete();
            if (!deleted) {
                Log.e(TAG, "Cannot delete log file.");
            }
        }
    }

    /**
     * Only names containing appName_ and ending in .log or .zip are considered; anything
     * unparsable is skipped. Files older than a week are deleted. Younger .log files are collected
     * by timestamp for the count limit, while younger archives are kept regardless of count.
     */
    private void deleteOldLogs() {
        File directory = getLogDirectory();
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        String id = appName + "_";
        long now = System.currentTimeMillis();

        TreeMap<Long, File> validFiles = new TreeMap<>();
        SimpleDateFormat format = createFileNameFormat();

        for (File file : files) {
            String fileName = file.getName();
            long fileTimeMillis;

            if (fileName.contains(id) && fileName.endsWith(".log")) {
                // Assumes the name starts with the prefix. For appName "App" the id is "App_", and
                // the text from index 4 up to ".log" must match yyyy-MM-dd__HH-mm-ss.
                String datePart = fileName.substring(id.length(), fileName.indexOf(".log"));
                try {
                    Date date = format.parse(datePart);
                    fileTimeMillis = date.getTime();
                    if (now - fileTimeMillis > ONE_WEEK_MILLIS) {
                        boolean deleted = file.delete();
                        if (!deleted) {
                            Log.e(TAG, "Cannot delete old file.");
                        }
                    } else {
                        validFiles.put(fileTimeMillis, file);
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            } else if (fileName.contains(id) && fileName.endsWith(".zip")) {
                String datePart = fileName.substring(id.length(), fileName.indexOf(".zip"));
                try {
                    Date date = format.parse(datePart);
                    fileTimeMillis = date.getTime();
                    if (now - fileTimeMillis > ONE_WEEK_MILLIS && !file.delete()) {
                        Log.e(TAG, "Cannot delete old file.");
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        }

        deleteObsoleteFiles(validFiles);
    }

    /**
     * Writes a header of app name, version, OS release and device model, then the hashes line. The
     * File is returned even when creation or the header write failed.
     */
    private File createLogFile() {
        String time = createFileNameFormat().format(new Date());
        File parent = getLogDirectory();
        File file = new File(parent, appName + "_" + time + ".log");
        try {
            boolean success = file.createNewFile();
            if (!success) {
                Log.e(TAG, "Cannot create a new log file");
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                Charset.defaultCharset()))) {
            String appInfo = appName + " " + versionName + " " + osVersion + " " + deviceModel;
            writer.write(appInfo + "\n");
            writer.write(hashes + "\n");
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return file;
    }

    /**
     * TreeMap keys ascend by timestamp, so the first keys are the oldest. With 6 files and a limit
     * of 4, removeCount is 2 and the two oldest are deleted.
     */
    private void deleteObsoleteFiles(final TreeMap<Long, File> files) {
        if (files.size() > MAX_LOG_FILES) {
            int removeCount = files.size() - MAX_LOG_FILES;
            Object[] keys = files.keySet().toArray();
            for (int i = 0; i < removeCount; i++) {
                Object key = keys[i];
                File file = files.get((long) (key));
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(TAG, "Cannot delete obsolete file.");
                }
            }
        }
    }

    /**
     * A new instance on each call, since SimpleDateFormat is not thread-safe and this runs on both
     * the executor and caller threads.
     */
    private SimpleDateFormat createFileNameFormat() {
        return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
    }

    /**
     * Swaps in a fresh buffer before queueing, so later log calls never touch the text being
     * written. If the queue is full, the swapped-out text is discarded.
     */
    private void flushBuffer() {
        final StringBuffer pendingBuffer = buffer;
        buffer = new StringBuffer();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(pendingBuffer.toString());
                }
            });
        } catch (RejectedExecutionException ex) {
            //ignore task list is full
        }
    }

    /**
     * Runs on the executor for buffered writes, or on the caller's thread under log's lock when
     * immediateWrite is set.
     */
    private void writeToFile(String text) {
        if ((currentLogFile == null) || !currentLogFile.exists()
                || (currentLogFile.length() > MAX_FILE_SIZE)) {
            currentLogFile = createLogFile();
            //make background maintenance
            deleteOldLogs();
        }
        // Append mode keeps the header written by createLogFile. The stream is closed after each
        // chunk.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(currentLogFile, true),
                Charset.defaultCharset()))) {
            out.write(text);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    private File zipFiles(File[] files) throws IOException {
        int count;
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];

        // A listing holding only .zip files, or an empty one, yields FileNotFoundException.
        boolean allZips = true;
        for (File file : files) {
            if (file.getName().contains(".zip")) {
                continue;
            }
            allZips = false;
            break;
        }

        if (allZips) {
            throw new FileNotFoundException();
        }

        String time = createFileNameFormat().format(new Date());
        File parent = getLogDirectory();
        File archiveFile = new File(parent, appName + "_" + time + ".zip");
        // If an archive with this second-resolution name already exists, it is returned as is,
        // without adding the current files.
        boolean success = archiveFile.createNewFile();
        if (!success) {
            return archiveFile;
        }

        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile)))) {
            for (File file : files) {
                if (file.getName().contains(".zip") || file.isDirectory()) {
                    continue;
                }

                try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), bufferSize)) {
                    String fileName = file.getPath();
                    // Entries keep only the text after the last '/', so the archive is flat.
                    ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
                    zip.putNextEntry(entry);

                    while ((count = input.read(buffer, 0, bufferSize)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                }
            }
        }

        return archiveFile;
    }

    /**
     * Synchronized because lineDateFormat and the buffer reference are shared. Each entry is
     * "<timestamp> <text>" plus a newline.
     */
    public synchronized void log(String text) {
        Date now = new Date();
        String date = lineDateFormat.format(now);
        String entry = date + " " + text + "\n";
        if (immediateWrite) {
            writeToFile(entry);
        } else {
            buffer.append(entry);
            // The whole buffer is handed off, not just the part past the threshold.
            if (buffer.length() > 10_000) {
                flushBuffer();
            }
        }
    }

    public synchronized void flush() {
        if (buffer.length() > 0) {
            flushBuffer();
        }
    }

    protected String getAppName() {
        return appName;
    }

    protected String getHashes() {
        return hashes;
    }

    /**
     * Unlike flush, it waits via get() until the pending text reaches disk, so the archive
     * includes it. Afterwards every non-archive file is deleted, including crash reports written
     * to this same directory. Throws FileNotFoundException when the directory is empty or
     * unlistable, or when zipping fails.
     */
    public synchronized File getLogsArchiveFile() throws FileNotFoundException {
        final String pending = buffer.toString();
        buffer = new StringBuffer();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (pending.length() > 0) {
                        writeToFile(pending);
                    }
                }
            }).get();
        } catch (RejectedExecutionException | ExecutionException ex) {
            Log.e(TAG, "Cannot write pending log entries.", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and carries on to zipping, even though the pending text
            // may not be on disk yet.
            Thread.currentThread().interrupt();
        }

        File logDirectory = getLogDirectory();
        File[] files = logDirectory.listFiles();
        if (files != null && files.length > 0) {
            try {
                File result = zipFiles(files);
                deleteLogs(true);
                return result;
            } catch (IOException ex) {
                Log.e(TAG, "Cannot getLogsArchiveFile.", ex);
            }
        }
        throw new FileNotFoundException();
    }

    /**
     * Creates the directory on access if it is missing. A failed mkdirs is only logged.
     */
    public File getLogDirectory() {
        if (!logDirectory.exists()) {
            boolean success = logDirectory.mkdirs();
            if (!success) {
                Log.e(TAG, "Cannot creates directory for logs storage.");
            }
        }
        return logDirectory;
    }

    protected String getVersionName() {
        return versionName;
    }

    /**
     * Can run again to reconfigure. The existing buffer is kept, so unflushed lines survive, and
     * currentLogFile is not reset.
     */
    public void init(String processName, String version, String buildHashes, File externalLogDir) {
        // Spaces become underscores in file-name prefixes, but the default directory below uses
        // the name unchanged.
        appName = processName.replace(' ', '_');
        hashes = buildHashes;
        versionName = version;

        if (externalLogDir == null) {
            logDirectory = new File(Environment.getExternalStorageDirectory(), processName);
        } else {
            logDirectory = externalLogDir;
        }
        //noinspection StringBufferMayBeStringBuilder
        if (buffer == null) {
            buffer = new StringBuffer();
        }
    }
}
