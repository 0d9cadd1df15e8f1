/*
 * Guards for non-null arguments and main-thread calls that fail with a formatted message. The
 * private variants can instead log at debug level and return false, but both public methods pass
 * true and an empty string as the only format argument. So a failed check always throws, and
 * requireNotNull(x, "x is %s") fails with "x is ".
 */
package jp.obnotia.adgplayer.cache;

import android.os.Looper;

import java.util.IllegalFormatException;

/**
 * Simple static methods to be called at the start of your own methods to verify
 * correct arguments and state.
 */
public final class Checks {

    private static String format(String template, Object... args) {
        // A null template becomes the text "null"; if formatting throws, the raw template is kept,
        // so the check still fails with some message.
        String errorMsg = String.valueOf(template);
        try {
            errorMsg = String.format(errorMsg, args);
        } catch (IllegalFormatException e) {
            AdgLog.debug("Preconditions had a format exception: " + e.getMessage());
        }
        return errorMsg;
    }

    public static void requireNotNull(Object obj, String errorMessageTemplate) {
        checkNotNull(obj, true, errorMessageTemplate, "");
    }

    public static void checkMainThread(String errorMessageTemplate) {
        checkMainThread(true, errorMessageTemplate, "");
    }

    private static boolean checkNotNull(Object obj, boolean throwThrowable, String errorMessageTemplate, Object... errorMessageArgs) {
        if (obj == null) {
            String errorMsg = format(errorMessageTemplate, errorMessageArgs);
            if (throwThrowable) {
                throw new NullPointerException(errorMsg);
            } else {
                AdgLog.debug(errorMsg);
                return false;
            }
        }

        return true;
    }

    private static boolean checkMainThread(boolean throwThrowable, String errorMessageTemplate, Object... errorMessageArgs) {
        // myLooper() is null on a thread without a looper, and equals returns false for it, so
        // such threads fail too.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            String errorMsg = format(errorMessageTemplate, errorMessageArgs);
            if (throwThrowable) {
                throw new IllegalStateException(errorMsg);
            } else {
                AdgLog.debug(errorMsg);
                return false;
            }
        }

        return true;
    }
}
