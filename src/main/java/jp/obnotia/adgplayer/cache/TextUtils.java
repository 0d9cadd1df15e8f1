/*
 * Static helpers that keep no state; the two patterns are compiled once and shared by the checks
 * and the parser.
 */
package jp.obnotia.adgplayer.cache;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: blank checks, the clipboard, and VAST progress offsets.
 */
public class TextUtils {
    /**
     * Groups 1 to 3 are hours, minutes and seconds, two digits each. Group 4 is the optional
     * three-digit fraction, read as milliseconds.
     */
    private static final Pattern TIME_OFFSET = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{3}))?");
    /**
     * One or more digits with an optional decimal part, then '%'; no sign or space is accepted.
     */
    private static final Pattern PERCENT_OFFSET = Pattern.compile("\\d+(?:\\.\\d+)?%");

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // Unlike isEmpty, text made only of whitespace also counts as blank.
        return text == null || text.trim().length() == 0;
    }

    public static void copyText(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        manager.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * HH:MM:SS or HH:MM:SS.mmm.
     */
    public static boolean isTimeOffset(String offset) {
        return offset != null && TIME_OFFSET.matcher(offset).matches();
    }

    /**
     * Milliseconds of a time offset; throws IllegalArgumentException for any other text.
     */
    public static Long parseTimeOffset(String offset) {
        // A null offset makes the matcher throw NullPointerException instead of the
        // IllegalArgumentException below.
        Matcher m = TIME_OFFSET.matcher(offset);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a time offset: " + offset);
        }
        // Example: "01:02:03.250" gives (3600 + 120 + 3) * 1000 = 3723000, then plus 250 from the
        // fraction = 3723250.
        long millis = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Long.parseLong(m.group(3))) * 1000;
        if (m.group(4) != null) {
            millis += Long.parseLong(m.group(4));
        }
        return millis;
    }

    /**
     * A percentage such as "25%".
     */
    public static boolean isPercentOffset(String offset) {
        return offset != null && PERCENT_OFFSET.matcher(offset).matches();
    }
}
