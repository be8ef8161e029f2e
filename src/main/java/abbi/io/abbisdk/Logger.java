/*
 * Static logging front end. Each public log method picks a priority and a tag prefix and calls
 * writeLog, which does nothing unless debugEnabled is set. When enabled, writeLog finds the first
 * stack frame outside this class to name the calling class and method. It then prints to the
 * Android log, notifies the optional logListener, and queues a copy in the shared FileLogger for
 * the log file. getLogFile and clearLogs forward to that same FileLogger.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;

public class Logger {

    /**
     * Receives the tag and the message with the method prefix but before any format arguments are
     * applied.
     */
    public interface LogListener {
        void onLog(int priority, String tag, String message);
    }

    /**
     * Public and mutable. writeLog, both printIfDebug overloads and FileLogger.onBroadcast read it
     * at call time.
     */
    public static boolean debugEnabled = false;

    public enum LogTag{
        FIND_ELEMENT("FIND_ELEMENT"),
        NETWORK("NETWORK"),
        SEGMENTATION("SEGMENTATION"),
        SWT("SWT");

        private final String tag;

        LogTag(String s) {
            tag = s;
        }
    }

    @Nullable
    public static LogListener logListener;

    /**
     * Created during class initialization, so FileLogger registers with BroadcastBus as soon as
     * Logger is first used.
     */
    private static FileLogger fileLogger = new FileLogger();

    public static void logError(@Nullable String msg, @Nullable Object... args) {
        writeLog("GuideSDK: ", Log.ERROR, msg, args);
    }

    public static void logErrorWithCategory(@Nullable LogTag category, @Nullable String msg, @Nullable Object... args) {
        // Concatenating the enum inserts its constant name, and a null category inserts the text
        // null. For example, NETWORK gives the prefix followed by "NETWORK: ".
        String tag = "GuideSDK: " + category + ": ";
        writeLog(tag, Log.ERROR, msg, args);
    }

    public static void logInfo(@Nullable String msg, @Nullable Object... args) {
        writeLog("GuideSDK: ", Log.INFO, msg, args);
    }

    public static void logVerbose(@Nullable String msg, @Nullable Object... args) {
        writeLog("GuideSDK: ", Log.VERBOSE, msg, args);
    }

    public static void logVerboseWithCategory(@Nullable LogTag category, @Nullable String msg, @Nullable Object... args) {
        String tag = "GuideSDK: " + category + ": ";
        writeLog(tag, Log.VERBOSE, msg, args);
    }

    public static void logDebug(@Nullable String msg, @Nullable Object... args) {
        writeLog("GuideSDK: ", Log.DEBUG, msg, args);
    }

    public static void logDebugWithCategory(@Nullable LogTag category, @Nullable String msg, @Nullable Object... args) {
        String tag = "GuideSDK: " + category + ": ";
        writeLog(tag, Log.DEBUG, msg, args);
    }

    public static void logWarn(@Nullable String msg, @Nullable Object... args) {
        writeLog("GuideSDK: ", Log.WARN, msg, args);
    }

    private static void writeLog(
            String tag,
            int priority,
            @Nullable String msg,
            @Nullable Object... args
    ) {
        // A null message is dropped even when debug logging is on.
        if (msg == null) {
            return;
        }

        if (debugEnabled) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                StackTraceElement element = null;
                String logTag = tag;
                String methodMsg = "noMethodFound() ";

                // Skips the first two frames, then takes the first frame whose class is not
                // Logger. For example, X.foo calling logInfo, which calls writeLog, gives the tag
                // prefix plus X and the method text "foo(): ". With two frames or fewer, the plain
                // tag and "noMethodFound() " are used.
                if (stackTrace.length > 2) {
                    for (int x = 2; x < stackTrace.length; x++) {
                        // Frames from Logger's nested types report a name with $ that differs from
                        // the canonical name, so they count as callers.
                        String className = Logger.class.getCanonicalName();
                        if (!stackTrace[x].getClassName().equals(className)) {
                            element = stackTrace[x];
                            break;
                        }
                    }

                    // If every frame after the first two belongs to Logger, nothing is printed,
                    // sent or stored.
                    if (element == null) {
                        return;
                    }

                    logTag = tag + element.getClassName();
                    methodMsg = element.getMethodName() + "(): ";
                }

                String resMessage = methodMsg + msg;

                // msg is treated as a format string only when arguments are given. For example,
                // "count %d" with 3 prints "foo(): count 3", while a message with a % and no
                // arguments is printed as-is.
                if (args != null && args.length > 0) {
                    Log.println(priority, logTag, String.format(resMessage, args));
                } else {
                    Log.println(priority, logTag, resMessage);
                }
                // The listener gets the unformatted text even when format arguments were supplied.
                if (logListener != null) {
                    logListener.onLog(priority, logTag, resMessage);
                }

                // Formats a second time for the file copy and prefixes the tag, so each file line
                // carries both the caller and the message.
                LogEntry logEntry = new LogEntry(priority, logTag + ": " +
                        ((args != null && args.length > 0) ? String.format(resMessage, args) : resMessage), System.currentTimeMillis());
                fileLogger.addEntry(logEntry);

            } catch (Exception e) {
                // A format string that does not match its arguments, or a throwing listener, ends
                // up here. The raw msg is reported, and the steps after the failure are skipped.
                Log.e(tag, "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + e.getMessage());
            }

        }
    }

    /**
     * Stack traces are printed only while debug logging is on; otherwise the exception is ignored.
     */
    public static void printIfDebug(Exception e) {
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static void printIfDebug(Throwable e) {
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static boolean isDebugEnabled(){return debugEnabled;}

    /**
     * The returned copy holds at most the last 5,000,000 bytes of the log, or is null when no
     * activity is current.
     */
    @Nullable
    public static File getLogFile() {
        return fileLogger.getLogFile();
    }

    public static void clearLogs(){
        fileLogger.clearLogFile();
    }

}
