package jp.obnotia.adgplayer.cache;

import android.util.Log;

public class AdgLog {
    final public static String LOG_TAG = "ADGPlayer";
    final static public int DEBUG = Log.DEBUG;
    final static public int INFO = Log.INFO;
    final static public int WARN = Log.WARN;
    final static public int ERROR = Log.ERROR;
    // Messages at or above this level are printed.
    private static int logLevel = INFO;

    /**
     * Index 4 skips getStackTrace, callerTag, the logging method and its one-argument overload. A
     * direct call to the two-argument overload therefore tags one frame too far up.
     */
    private static String callerTag() {
        return formatElement(Thread.currentThread().getStackTrace()[4]);
    }
    public static String formatElement(StackTraceElement element) {
        String fileName = element.getClassName();
        return "[" + fileName.substring(fileName.lastIndexOf(".") + 1) +
                "#" + element.getMethodName() + ":" + element.getLineNumber() + "] ";
    }

    public static void setLogLevel(int val) {
        logLevel = val;
    }

    static public void debug(String message) {
        debug(message, null);
    }
    /**
     * The stack traces are logged at error level even for debug and warn messages. Only the error
     * and its direct cause are printed.
     */
    static public void debug(String message, Throwable error) {
        if (!isLoggable(DEBUG))
            return;
        Log.d(LOG_TAG, callerTag() + nullToText(message), error);
        if (null != error) {
            logStackTrace(error);
            if (null != error.getCause()) {
                logStackTrace(error.getCause());
            }
        }
    }
    static public void warn(String message) {
        warn(message, null);
    }
    static public void warn(String message, Throwable error) {
        if (!isLoggable(WARN))
            return;
        Log.w(LOG_TAG, callerTag() + nullToText(message), error);
        if (null != error) {
            logStackTrace(error);
            if (null != error.getCause()) {
                logStackTrace(error.getCause());
            }
        }
    }

    /**
     * Relies on the android.util.Log level constants rising with severity, DEBUG < INFO < WARN <
     * ERROR.
     */
    private static boolean isLoggable(int level) {
        return level >= logLevel;
    }

    static public void error(String message) {
        error(message, null);
    }

    static public void error(String message, Throwable error) {
        if (!isLoggable(ERROR))
            return;
        Log.e(LOG_TAG, callerTag() + nullToText(message), error);
        if (null != error) {
            logStackTrace(error);
            if (null != error.getCause()) {
                logStackTrace(error.getCause());
            }
        }
    }

    public static void trace(String message) {
        trace(message, null);
    }

    /**
     * Does nothing; trace output is never emitted.
     */
    public static void trace(String message, Throwable error) {
    }

    private static void logStackTrace(Throwable error) {
        Log.e(LOG_TAG, error.getClass().getName() + ": " + error.getMessage());
        for (StackTraceElement element : error.getStackTrace()) {
            Log.e(LOG_TAG, "  at " + formatElement(element));
        }
    }

    private static String nullToText(String message) {
        return (null == message)? "(null)" : message;
    }
}
