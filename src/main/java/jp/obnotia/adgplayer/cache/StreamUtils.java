/*
 * Helpers for closing a stream without throwing and for copying one stream into another.
 */
package jp.obnotia.adgplayer.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and an IOException from close is discarded.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) { }
        }
    }

    public static void copy(InputStream input, OutputStream output)
            throws IOException {

        if (input == null || output == null ) {
            throw new IOException("Unable to copy from or to a null stream.");
        }

        // Copies in 16384-byte chunks until read returns -1; neither stream is flushed or closed
        // here.
        byte[] buffer = new byte[16384];
        int bytesRead;

        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

}
