/*
 * Checks the disk cache at two levels. DiskCache, opened on the application, stores a URL's bytes
 * under an area and reports the file they went to. DiskLruCache, opened on a temporary folder,
 * keeps entries across a reopen, evicts the least recently used entry when over its size, and
 * publishes an edit only on commit. put() and write() make an entry of a given number of zero
 * bytes through an editor's first output stream.
 */
package jp.obnotia.adgplayer.cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void diskCachePathIsTheFileTheCacheWrote() throws Exception {
        assertTrue(DiskCache.open(RuntimeEnvironment.getApplication()));
        // The file name is the SHA-1 hex of the URL, then .0, then the URL path's extension if
        // any; a non-empty area is a subfolder. So ad.mp4 in "area" ends /area/<sha1>.0.mp4, while
        // media?id=7 has no extension and ends in .0.
        String[][] cases = {
                {"http://127.0.0.1/media/ad.mp4", "area", "/area/" + HashUtils.sha1Hex("http://127.0.0.1/media/ad.mp4") + ".0.mp4"},
                {"http://127.0.0.1/media?id=7", "", "/" + HashUtils.sha1Hex("http://127.0.0.1/media?id=7") + ".0"},
                {"http://127.0.0.1/media?id=8", "my_area", "/my_area/" + HashUtils.sha1Hex("http://127.0.0.1/media?id=8") + ".0"},
        };
        for (String[] c : cases) {
            byte[] data = c[0].getBytes("UTF-8");
            // contains is false before putStream and true after it, so each URL starts uncached.
            assertFalse(DiskCache.contains(c[0], c[1]));
            assertTrue(DiskCache.putStream(c[0], c[1], new ByteArrayInputStream(data)));
            assertTrue(DiskCache.contains(c[0], c[1]));

            String path = DiskCache.getPath(c[0], c[1]);
            assertTrue(path, path.endsWith(c[2]));
            // The file holds exactly the streamed bytes, here the URL's own UTF-8 text.
            assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        }
    }

    @Test
    public void entriesSurviveAReopenAndTheLeastRecentlyUsedIsEvicted() throws Exception {
        File dir = folder.getRoot();
        // Version 1, one value per key, at most 10 bytes: two 4-byte entries fit (8), and a third
        // makes 12 and forces an eviction.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 10);
        put(cache, "a-one_mp4", 4);
        put(cache, "a-two_mp4", 4);
        // Reading a-one makes a-two the least recently used entry.
        assertNotNull(cache.get("a-one_mp4"));

        cache = DiskLruCache.open(dir, 1, 1, 10);
        // After reopening, the key's '-' is a folder and '_' the extension dot, so a-one_mp4 is
        // stored at a/one.0.mp4.
        assertEquals(new File(dir, "a/one.0.mp4"), cache.get("a-one_mp4")[0]);
        // With three added the total would be 12 of 10 bytes, so a-two, still the least recently
        // used after the reopen, is dropped and its file deleted.
        put(cache, "three", 4);
        assertNull(cache.get("a-two_mp4"));
        assertFalse(new File(dir, "a/two.0.mp4").exists());
        assertNotNull(cache.get("a-one_mp4"));
        assertNotNull(cache.get("three"));

        // Another app version starts empty.
        assertNull(DiskLruCache.open(dir, 2, 1, 10).get("three"));
    }

    @Test
    public void anEditIsExclusiveAndOnlyACommitPublishesIt() throws Exception {
        File dir = folder.getRoot();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 100);
        DiskLruCache.Editor editor = cache.edit("key");
        // While an editor is open, a second edit of the same key returns null.
        assertNull(cache.edit("key"));
        write(editor, 3);
        // Written but uncommitted data is not visible to get, and abort discards it.
        assertNull(cache.get("key"));
        editor.abort();
        assertNull(cache.get("key"));

        DiskLruCache.Editor unwritten = cache.edit("key");
        try {
            // Commit with no value written throws IOException and publishes nothing.
            unwritten.commit();
            throw new AssertionError("committed nothing");
        } catch (IOException expected) {
            assertNull(cache.get("key"));
        }

        put(cache, "key", 3);
        // A file left by an edit that never completed, and the file of a key that was dropped.
        assertTrue(new File(dir, "left.0.tmp").createNewFile());
        assertTrue(new File(dir, "dropped.0").createNewFile());
        DiskLruCache.Editor open = cache.edit("open");
        write(open, 1);
        // cleanUp deletes the left .tmp file and the file with no entry, but keeps the open
        // editor's open.0.tmp and the committed key's file.
        cache.cleanUp();
        assertFalse(new File(dir, "left.0.tmp").exists());
        assertFalse(new File(dir, "dropped.0").exists());
        assertTrue(new File(dir, "open.0.tmp").exists());
        assertNotNull(cache.get("key"));
    }

    /**
     * Writes size zero bytes as value 0 and commits, making a complete entry.
     */
    private static void put(DiskLruCache cache, String key, int size) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        write(editor, size);
        editor.commit();
    }

    private static void write(DiskLruCache.Editor editor, int size) throws IOException {
        // Index 0 is the only value, since these caches keep one value per key.
        OutputStream out = editor.newOutputStream(0);
        out.write(new byte[size]);
        out.close();
    }
}
