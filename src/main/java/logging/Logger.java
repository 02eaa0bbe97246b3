package logging;

import android.util.Log;

/**
 * The SDK's one logging facade: every level goes to android.util.Log under one tag.
 * a/b are the short info/error forms some files call.
 */
public final class Logger {
    private static final String TAG = "Tellalin";
    /**
     * One static switch for the whole SDK. setEnabled(false) silences every level and every alias
     * below.
     */
    private static boolean enabled = true;

    private Logger() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * isEnabled, isDebugEnabled and isLoggingEnabled all read the same flag, so debug output
     * cannot be switched on its own.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static boolean isLoggingEnabled() {
        return enabled;
    }

    /**
     * A null message becomes empty. A throwable's stack trace is appended after a newline, so the
     * message and trace form one log entry.
     */
    private static void print(int priority, String message, Throwable t) {
        if (!enabled) {
            return;
        }
        String text = message == null ? "" : message;
        if (t != null) {
            text = text + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, text);
    }

    public static void verbose(String message) {
        print(Log.VERBOSE, message, null);
    }

    public static void debug(String message) {
        print(Log.DEBUG, message, null);
    }

    public static void debug(String message, Throwable t) {
        print(Log.DEBUG, message, t);
    }

    public static void debug(Throwable t) {
        print(Log.DEBUG, null, t);
    }

    public static void info(String message) {
        print(Log.INFO, message, null);
    }

    public static void info(Throwable t) {
        print(Log.INFO, null, t);
    }

    public static void info(String message, Throwable t) {
        print(Log.INFO, message, t);
    }

    public static void log(String message) {
        print(Log.INFO, message, null);
    }

    public static void log(String message, Throwable t) {
        print(Log.INFO, message, t);
    }

    public static void logInfo(String message) {
        print(Log.INFO, message, null);
    }

    /**
     * Info-level alias.
     */
    public static void a(String message) {
        print(Log.INFO, message, null);
    }

    public static void warn(String message) {
        print(Log.WARN, message, null);
    }

    public static void warn(String message, Throwable t) {
        print(Log.WARN, message, t);
    }

    public static void logWarning(String message) {
        print(Log.WARN, message, null);
    }

    public static void logWarning(String message, Throwable t) {
        print(Log.WARN, message, t);
    }

    public static void error(String message) {
        print(Log.ERROR, message, null);
    }

    public static void error(Throwable t) {
        print(Log.ERROR, null, t);
    }

    public static void error(String message, Throwable t) {
        print(Log.ERROR, message, t);
    }

    public static void logError(String message) {
        print(Log.ERROR, message, null);
    }

    public static void logError(String message, Throwable t) {
        print(Log.ERROR, message, t);
    }

    public static void logFailure(String message) {
        print(Log.ERROR, message, null);
    }

    /**
     * Error-level alias; the two-argument form also appends the stack trace.
     */
    public static void b(String message) {
        print(Log.ERROR, message, null);
    }

    public static void b(String message, Throwable t) {
        print(Log.ERROR, message, t);
    }

    public static void exception(String message, Throwable t) {
        print(Log.ERROR, message, t);
    }

    public static void logException(Throwable t) {
        print(Log.ERROR, null, t);
    }

    public static void logThrowable(Throwable t) {
        print(Log.ERROR, null, t);
    }

    public static void printStackTrace(Throwable t) {
        print(Log.ERROR, null, t);
    }
}
