/*
 * Collects log text from static helpers and from the beacon library's logger interface into a
 * bounded in-memory buffer, and writes that buffer to a size-capped file only when an error-level
 * entry arrives. Every entry point ends in the private write method of the lazily created
 * singleton, which timestamps non-debug lines into recentLines. On an error, write adds device and
 * version details, hands the buffer to LogFileWriter, clears it and sets errorMode so later
 * logByState calls log as errors. Throwable predicates drive the choice between warning and error,
 * and the file-tree helpers log permissions and try to repair them inside the external files
 * directory.
 */
package app.settings;

import android.os.Build;
import android.system.ErrnoException;
import android.util.Log;
import android.view.InflateException;
import android.view.WindowManager;

import app.error.AuthCodeException;
import app.feed.CacheTarget;
import app.logging.Logger;
import app.util.PushHelper;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

public final class AppLogger implements org.altbeacon.beacon.logging.Logger, Logger {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppLogger instance = null;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Cap on buffered lines between flushes; the oldest line is dropped to make room.
     */
    private static final int LOG_BUFFER_MAX_LINES = 200;
    /**
     * 100 * 1024 = 102400 bytes; a batch that would push the file past this is dropped whole
     * rather than truncated.
     */
    private static final long LOG_FILE_MAX_BYTES = 100 * 1024;
    /**
     * Only this many directory entries are logged per directory; the rest are reported as a count.
     */
    private static final int FILE_LISTING_SAMPLE_SIZE = 10;

    /**
     * DEBUG is never buffered, ERROR triggers a flush, INFO and WARNING are only buffered.
     */
    private enum LogLevel {INFO, WARNING, ERROR, DEBUG}

    private final LogFileWriter fileWriter = new LogFileWriter();
    /**
     * Guarded by synchronizing on the list itself, because the beacon interface methods reach
     * write on the instance without the class lock held by the static helpers.
     */
    private final LinkedList<String> recentLines = new LinkedList<String>();
    /**
     * Set by the first error-level write and not reset anywhere in this class; read by logByState.
     */
    private boolean errorMode = false;

    public static boolean isZipException(Throwable error) {
        return error instanceof ZipException;
    }

    /**
     * Matches on the errno text inside toString, so an IOException whose text lacks it returns
     * false.
     */
    public static boolean isDiskFullException(Throwable throwable) {
        return throwable != null
                && throwable instanceof IOException
                && throwable.toString().contains("ENOSPC (No space left on device)");
    }

    /**
     * True only for an UnsatisfiedLinkError whose message names a library path under /mnt/expand/.
     */
    public static boolean isNativeLibraryLoadFailure(Throwable throwable) {
        return throwable instanceof UnsatisfiedLinkError
                && throwable.getMessage() != null
                && (throwable.getMessage().contains("nativeLibraryDirectories=[/mnt/expand/")
                || throwable.getMessage().contains("dlopen failed: \"/mnt/expand/"));
    }

    public static boolean isWebViewInflateError(Throwable throwable) {
        return throwable instanceof InflateException
                && throwable.toString().contains("Error inflating class de.teldatix.android.eyeguidecf.views.ObservableWebView");
    }

    /**
     * An AuthCodeException counts only through its cause, checked recursively; for example one
     * wrapping a SocketTimeoutException returns true, while one with no cause returns false.
     */
    private static boolean isNetworkException(Throwable throwable) {
        if (throwable instanceof UnknownHostException
                || throwable instanceof ConnectException
                || throwable instanceof SocketException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof EOFException
                || throwable instanceof SSLException
                || throwable instanceof ErrnoException) {
            return true;
        }
        if (throwable instanceof AuthCodeException) {
            AuthCodeException authCodeException = (AuthCodeException) throwable;
            if (authCodeException.getCause() != null) {
                return isNetworkException(authCodeException.getCause());
            }
        }
        return false;
    }

    public static synchronized void info(Class clazz, String message) {
        info(sourceMessage(clazz, message));
    }

    public static synchronized void error(Class clazz, String message) {
        getInstance().write(LogLevel.ERROR, sourceMessage(clazz, message));
    }

    /**
     * Logs the message with the throwable and at most its first cause at ERROR level, which
     * flushes the buffer.
     */
    public static synchronized void error(Class clazz, String message, Throwable throwable) {
        if (throwable instanceof WindowManager.BadTokenException && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            logWithCause(LogLevel.ERROR, clazz, message, throwable);
        } else {
            logWithCause(LogLevel.ERROR, clazz, message, throwable);
        }
    }

    /**
     * A null class returns the message unchanged; for class Foo and message "x" the result is
     * "Source -> Foo: x".
     */
    public static synchronized String sourceMessage(Class clazz, String message) {
        return clazz != null ? "Source -> " + clazz.getSimpleName() + ": " + message : message;
    }

    // Connectivity problems are only logged as warnings, everything else as an error
    public static synchronized void logNetworkError(Class clazz, String message, Throwable throwable) {
        // Three tests mark a network fault: the known exception types, IOException message text,
        // then the class name of the resolver error, compared as a string.
        boolean isNetworkFault = isNetworkException(throwable);
        if (!isNetworkFault && throwable instanceof IOException) {
            String throwableMessage = throwable.getMessage();
            if (throwableMessage != null && (throwableMessage.contains("unexpected end of stream") || throwableMessage.contains("Unexpected response code for CONNECT:"))) {
                isNetworkFault = true;
            }
        }
        if (!isNetworkFault && throwable.getClass().getName().equals("android.system.GaiException")) {
            isNetworkFault = true;
        }

        if (isNetworkFault) {
            logWithCause(LogLevel.WARNING, clazz, message, throwable);
        } else {
            // Anything not classed as a network fault is logged at ERROR and so flushes the buffer
            // to the file.
            error(clazz, message, throwable);
        }
    }

    public static synchronized void error(Class clazz, Throwable throwable) {
        logWithCause(LogLevel.ERROR, clazz, throwable);
    }

    public static synchronized void logNetworkError(Class clazz, Throwable throwable) {
        // The class is folded into the message with empty text, giving "Source -> Foo: ", and null
        // is passed so the prefix is not added a second time.
        logNetworkError(null, sourceMessage(clazz, ""), throwable);
    }

    public static synchronized void logNetworkError(String message, Throwable throwable) {
        logNetworkError(null, message, throwable);
    }

    public static synchronized void logStackTrace() {
        // -1 disables the frame limit, since formatStackTrace only stops when maxLines is
        // positive.
        logStackTrace(-1);
    }

    public static synchronized void logStackTrace(int maxLines) {
        // Logged at INFO, so the trace is buffered but only reaches the file with the next error.
        getInstance().write(LogLevel.INFO, formatStackTrace(Thread.currentThread().getStackTrace(), maxLines));
    }

    public static synchronized void logWithCause(LogLevel level, Class clazz, Throwable throwable) {
        // Uses the fully qualified class name, unlike sourceMessage, and passes a null class so no
        // second prefix is added.
        logWithCause(level, null, "Source -> " + clazz.getName(), throwable);
    }

    // Appends the throwable and at most one of its causes with their stack traces
    public static synchronized void logWithCause(LogLevel level, Class clazz, String message, Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder(sourceMessage(clazz, message));
        Throwable current = throwable;
        // Allows two throwables: for A caused by B caused by C, the first pass appends A, the
        // second appends B and ends the loop, so C is left out.
        int depthRemaining = 2;
        while (current != null && depthRemaining > 0) {
            stringBuilder.append("\r\n").append(current.toString()).append("\r\n").append(stackTraceOf(current));
            Throwable cause = current.getCause();
            // Also stops on a throwable that names itself as its cause, which would otherwise
            // append the same trace again.
            if (cause == null || cause == current) {
                break;
            }
            current = cause;
            depthRemaining--;
        }
        getInstance().write(level, stringBuilder.toString());
    }

    private static String stackTraceOf(Throwable throwable) {
        return formatStackTrace(throwable.getStackTrace(), -1);
    }

    private static String formatStackTrace(StackTraceElement[] elements, int maxLines) {
        StringBuilder stringBuilder = new StringBuilder();
        int rendered = 0;
        for (StackTraceElement element : elements) {
            // A positive maxLines caps the frames, so 3 renders the first three; zero or negative
            // renders all.
            if (maxLines > 0 && rendered >= maxLines) {
                break;
            }
            stringBuilder.append("       at ").append(element.toString()).append("\r\n");
            rendered++;
        }
        return stringBuilder.toString();
    }

    public static synchronized void info(String message) {
        getInstance().write(LogLevel.INFO, message);
    }

    public static synchronized void error(String message, Throwable throwable) {
        error(null, message, throwable);
    }

    public static synchronized void error(Throwable throwable) {
        error("", throwable);
    }

    public static synchronized void debug(String message) {
        getInstance().write(LogLevel.DEBUG, message);
    }

    public static synchronized void error(String message) {
        getInstance().write(LogLevel.ERROR, message);
    }

    /**
     * Before the first error this logs at INFO; after it every call logs at ERROR and flushes the
     * buffer itself.
     */
    public static synchronized void logByState(String message) {
        getInstance().write(getInstance().errorMode ? LogLevel.ERROR : LogLevel.INFO, message);
    }

    private void appendLine(String message) {
        synchronized (recentLines) {
            // Checking before adding keeps the size at the cap: at 200 lines the oldest is
            // removed, then the new one is added.
            if (recentLines.size() >= LOG_BUFFER_MAX_LINES) {
                recentLines.removeFirst();
            }
            // The timestamp is taken when the line is buffered, not when it is flushed to the
            // file.
            recentLines.addLast(currentTimestamp() + " " + message);
        }
    }

    public static synchronized void logFileAccess(File file, boolean listChildren) {
        // Because logParent is true, each call first logs the parent, which in turn logs its own
        // parent, so for /a/b/c the lines run /, /a, /a/b, then /a/b/c, with only the last one
        // listed.
        logFileTree(file, listChildren, false, true);
    }

    public static synchronized void logFileTree(File parent, boolean listChildren, boolean recurse, boolean logParent) {
        if (parent == null) {
            return;
        }

        if (logParent) {
            logFileAccess(parent.getParentFile(), false);
        }

        if (!parent.exists()) {
            info(parent.getAbsolutePath() + ": does not exist");
            return;
        }

        boolean canRead = parent.canRead();
        boolean canWrite = parent.canWrite();
        boolean canExecute = parent.canExecute();

        // Prints a Unix-style triple such as "/data/x: r-x" from the three checks taken above.
        info(parent.getAbsolutePath() + ": "
                + (canRead ? "r" : "-")
                + (canWrite ? "w" : "-")
                + (canExecute ? "x" : "-"));

        // Missing permissions are only repaired inside the app's external files directory
        if (!canRead || !canWrite || !canExecute) {
            File externalFilesDir = SymeVexCFApp.getInstance().getExternalFilesDir(null);
            // Repair is attempted only when the absolute path starts with the external files
            // directory path; a null directory skips it.
            if (externalFilesDir != null && parent.getAbsolutePath().startsWith(externalFilesDir.getAbsolutePath())) {
                if (!canRead) {
                    try {
                        // A false return and a thrown exception are logged differently; the
                        // exception goes through error and flushes the buffer. The permission line
                        // above still shows the state before repair.
                        if (!parent.setReadable(true)) {
                            info("setReadable failed");
                        } else {
                            info("setReadable succeeded");
                        }
                    } catch (Exception exception) {
                        error("setReadable failed", exception);
                    }
                }
                if (!canWrite) {
                    try {
                        if (!parent.setWritable(true)) {
                            info("setWritable failed");
                        } else {
                            info("setWritable succeeded");
                        }
                    } catch (Exception exception) {
                        error("setWritable failed", exception);
                    }
                }
                if (!canExecute) {
                    try {
                        if (!parent.setExecutable(true)) {
                            info("setExecutable failed");
                        } else {
                            info("setExecutable succeeded");
                        }
                    } catch (Exception exception) {
                        error("setExecutable failed", exception);
                    }
                }
            }
        }

        if (!listChildren) {
            return;
        }

        // list() gives null for a non-directory or on an I/O error, and both are logged like an
        // empty directory.
        String[] children = parent.list();
        if (children == null || children.length <= 0) {
            info("no files");
            return;
        }

        // Each entry counts once, including a subdirectory that is recursed into; with 25 entries,
        // 10 are logged and then "15 more files".
        int index = 0;
        for (String child : children) {
            if (recurse) {
                File childFile = new File(parent, child);
                if (childFile.isDirectory()) {
                    // Recursing with logParent false avoids printing the ancestor chain again;
                    // each subdirectory gets its own cap of ten entries.
                    logFileTree(childFile, listChildren, recurse, false);
                } else {
                    info("file: " + child);
                }
            } else {
                info("file: " + child);
            }
            if (++index >= FILE_LISTING_SAMPLE_SIZE) {
                if (children.length > index) {
                    info(Integer.toString(children.length - index) + " more files");
                }
                break;
            }
        }
    }

    public static synchronized void logFilePermissions(File file) {
        // Logs the ancestor chain and up to ten entries of the containing directory, then the
        // file's own permissions, which are never repaired.
        logFileAccess(file.getParentFile(), true);

        if (!file.exists()) {
            info(file.getAbsolutePath() + ": does not exist");
            return;
        }

        info(file.getAbsolutePath() + ": "
                + (file.canRead() ? "r" : "-")
                + (file.canWrite() ? "w" : "-")
                + (file.canExecute() ? "x" : "-"));
    }

    public static AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    private AppLogger() {
    }

    // Errors add device details and flush the buffered lines to the log file
    private void write(LogLevel level, String message) {
        // DEBUG text never enters the buffer, so it never reaches the file.
        if (level != LogLevel.DEBUG) {
            appendLine(message);
        }

        if (level == LogLevel.ERROR) {
            // Any failure while gathering device details is swallowed so the flush below still
            // happens.
            try {
                String registrationId = PushHelper.getRegistrationId();
                appendLine("Devicetoken: " + (registrationId != null ? registrationId : "(unset)"));
                appendLine(String.format("Versions: %s %s %s",
                        SymeVexCFApp.getInstance().getIdString(CacheTarget.DATABASE),
                        SymeVexCFApp.getInstance().getIdString(CacheTarget.PICTURES),
                        SymeVexCFApp.getInstance().getIdString(CacheTarget.WEB)));
                appendLine("Language: " + StorageManager.INSTANCE.getLanguage());
                appendLine("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
                appendLine("Android version: " + Build.VERSION.RELEASE);
            } catch (Exception throwable) {
            }

            // Details are appended before the flush so they follow the error in the file; the
            // buffer is cleared even when the writer drops the batch for size.
            synchronized (recentLines) {
                fileWriter.writeLines(recentLines);
                recentLines.clear();
            }

            errorMode = true;
        }
    }

    @Override
    public void log(Level level, String message) {
        // Java logging levels other than INFO, WARNING and SEVERE map to DEBUG and are dropped.
        if (Level.INFO.equals(level)) {
            write(LogLevel.INFO, message);
        } else if (Level.WARNING.equals(level)) {
            write(LogLevel.WARNING, message);
        } else if (Level.SEVERE.equals(level)) {
            write(LogLevel.ERROR, message);
        } else {
            write(LogLevel.DEBUG, message);
        }
    }

    @Override
    public void w(Throwable throwable, String tag, String format, Object... arguments) {
        // A NullPointerException on one device model is sent to e(); both paths log at ERROR, so
        // beacon warnings with a throwable flush the buffer.
        if (throwable instanceof NullPointerException
                && "BlackBerry".equals(Build.MANUFACTURER)
                && "BBB100-2".equals(Build.MODEL)) {
            e(throwable, tag, format, arguments);
            return;
        }
        error("BeaconService(" + tag + "): " + String.format(format, arguments), throwable);
    }

    @Override
    public void w(String tag, String format, Object... arguments) {
        // The arguments are formatted first and the tag prefixed afterwards, so the tag text is
        // never read as a format pattern.
        warn("BeaconService(" + tag + "): " + String.format(format, arguments));
    }

    @Override
    public void i(String tag, String format, Object... arguments) {
        info("BeaconService(" + tag + "): " + String.format(format, arguments));
    }

    @Override
    public void i(Throwable throwable, String tag, String format, Object... arguments) {
        // The throwable's toString is appended to the format string and then formatted together
        // with the arguments.
        i(tag, format + ": " + throwable, arguments);
    }

    @Override
    public void e(Throwable throwable, String tag, String format, Object... arguments) {
        error("BeaconService(" + tag + "): " + String.format(format, arguments), throwable);
    }

    @Override
    public void d(String tag, String format, Object... arguments) {
        debug("BeaconService(" + tag + "): " + String.format(format, arguments));
    }

    @Override
    public void d(Throwable throwable, String tag, String format, Object... arguments) {
        d(tag, format + ": " + throwable, arguments);
    }

    @Override
    public void v(String tag, String format, Object... arguments) {
        // Verbose output is treated as debug and is therefore not buffered.
        d(tag, format, arguments);
    }

    @Override
    public void v(Throwable throwable, String tag, String format, Object... arguments) {
        d(throwable, tag, format, arguments);
    }

    @Override
    public void e(String tag, String format, Object... arguments) {
        error("BeaconService(" + tag + "): " + String.format(format, arguments));
    }

    private String currentTimestamp() {
        return DATE_FORMAT.format(new Date());
    }

    public static synchronized void warn(String message, Throwable throwable) {
        // Logs the message with the throwable and its first cause at WARNING, buffered without
        // flushing.
        logWithCause(LogLevel.WARNING, null, message, throwable);
    }

    public static synchronized void warn(String message) {
        getInstance().write(LogLevel.WARNING, message);
    }

    public static final class LogFileWriter {
        /**
         * The "err" suffix is the only one used by writeLines, for both the primary and the
         * fallback file.
         */
        public static String defaultLogFileName() {
            return buildLogFileName("err");
        }

        /**
         * Builds a_<package with dots as underscores>_<versionCode>_<database id>_<suffix>_, so
         * package a.b at version 7 gives "a_a_b_7_<id>_err_". A version failure also skips the id,
         * and a package failure yields "log.txt".
         */
        public static String buildLogFileName(String suffix) {
            try {
                String packageName = SymeVexCFApp.getInstance().getPackageName();
                String base = "a_" + packageName.replace(".", "_");

                try {
                    base += "_" + Integer.toString(SymeVexCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode);
                    try {
                        base += "_" + SymeVexCFApp.getInstance().getIdString(CacheTarget.DATABASE);
                    } catch (Exception throwable) {
                        AppLogger.warn("Couldn't generate log file name :\r\n" + throwable.toString());
                    }
                } catch (Exception throwable) {
                    AppLogger.warn("Couldn't generate log file name :\r\n" + throwable.toString());
                }
                return base + "_" + suffix + "_";
            } catch (Exception throwable) {
                AppLogger.warn("Couldn't generate log file name :\r\n" + throwable.toString());
                return "log.txt";
            }
        }

        // Appends to the log file unless it would exceed the size limit; falls back to the internal directory
        public synchronized void writeLines(List<String> lines) {
            // Lines are joined with \r\n, matching the separators used inside the buffered
            // messages.
            StringBuffer stringBuffer = new StringBuffer();
            for (String line : lines) {
                stringBuffer.append(line).append("\r\n");
            }

            try {
                File logFile = new File(StorageManager.INSTANCE.getLogsDir(), defaultLogFileName());
                byte[] encoded = stringBuffer.toString().getBytes();
                // A missing file has length 0. With 100000 bytes already written, a 3000-byte
                // batch gives 103000 > 102400 and the batch is discarded.
                if (logFile.length() + encoded.length > LOG_FILE_MAX_BYTES) {
                    return;
                }
                // The final true argument appends, so earlier batches stay in the file.
                StorageManager.INSTANCE.writeBytes(logFile, encoded, true);
            } catch (Exception throwable) {
                String s = "Couldn't write log file :\r\n" + throwable.toString();
                Log.e("symevexCF", s);
                // The failure text is added to the batch so the fallback file records why the
                // primary write failed.
                stringBuffer.append(s).append("\r\n");
                try {
                    // The fallback uses the internal logs directory with the same name and the
                    // same size cap.
                    File logFile = new File(StorageManager.INSTANCE.getInternalLogsDir(), defaultLogFileName());
                    byte[] encodedFallback = stringBuffer.toString().getBytes();
                    if (logFile.length() + encodedFallback.length > LOG_FILE_MAX_BYTES) {
                        return;
                    }
                    StorageManager.INSTANCE.writeBytes(logFile, encodedFallback, true);
                } catch (Exception inner) {
                    // If both writes fail, the batch is lost and only this Logcat line remains.
                    Log.e("symevexCF", "Couldn't write alternative log file :\r\n" + inner.toString());
                }
            }
        }
    }
}
