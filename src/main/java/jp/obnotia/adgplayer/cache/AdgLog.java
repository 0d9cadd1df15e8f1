/*
 * Writes messages to the platform log under one fixed tag, dropping any below a process-wide
 * minimum level that setLogLevel changes. Each public method prefixes the message with the class,
 * method and line of its caller, found by walking the current thread's stack. When a Throwable is
 * given, it is passed to the platform call and also printed frame by frame, along with its direct
 * cause.
 */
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
     * Tags the first frame after AdgLog's own, whichever overload was called.
     */
    private static String callerTag() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 0;
        // The trace starts with frames of the thread machinery, so this loop runs up to the first
        // AdgLog frame and the next loop skips every AdgLog frame after it; if either runs off the
        // end, the tag is empty.
        while (i < stack.length && !AdgLog.class.getName().equals(stack[i].getClassName())) {
            i++;
        }
        while (i < stack.length && AdgLog.class.getName().equals(stack[i].getClassName())) {
            i++;
        }
        return (i < stack.length) ? formatElement(stack[i]) : "";
    }
    public static String formatElement(StackTraceElement element) {
        String className = element.getClassName();
        return "[" + className.substring(className.lastIndexOf(".") + 1) +
                "#" + element.getMethodName() + ":" + element.getLineNumber() + "] ";
    }

    public static void setLogLevel(int val) {
        logLevel = val;
    }

    static public void debug(String message) {
        debug(message, null);
    }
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

    private static boolean isLoggable(int level) {
        // Platform priorities rise with severity, so at the default INFO level debug and trace
        // calls are dropped while warn and error pass.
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

    public static void trace(String message, Throwable error) {
        if (!isLoggable(DEBUG))
            return;
        // trace shares the DEBUG threshold but writes at verbose priority.
        Log.v(LOG_TAG, callerTag() + nullToText(message), error);
        if (null != error) {
            logStackTrace(error);
            if (null != error.getCause()) {
                logStackTrace(error.getCause());
            }
        }
    }

    /**
     * Every line goes out at error priority, whatever level the message used, and only the error
     * and its immediate cause reach this method, not deeper causes.
     */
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
