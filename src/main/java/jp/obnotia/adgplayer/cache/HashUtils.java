/*
 * Returns the SHA-1 of a string's UTF-8 bytes as 40 lowercase hex characters; any exception,
 * including one from a null input, yields an empty string.
 */
package jp.obnotia.adgplayer.cache;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class HashUtils {
    private static final AtomicLong counter = new AtomicLong(1);

    public static String sha1Hex(String val) {
        StringBuilder sb = new StringBuilder();
        String hash = "";
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes =  val.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();
            for ( byte b : bytes ){
                // Each signed byte prints as two hex digits, e.g. -1 gives FF, before the whole
                // result is lowercased.
                sb.append(String.format("%02X", b));
            }
            hash = sb.toString().toLowerCase(Locale.US);
        }
        catch(Exception ex) {

        }
        return hash;
    }
}
