package jp.obnotia.adgplayer.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of files in one directory, bounded in bytes, that evicts the least recently used
 * entries first. Value i of the key "area-hash_ext" is the file "area/hash.i.ext" below the
 * directory, the layout DiskCache.getPath reads back. The journal lists the committed entries
 * from least to most recently used, so they survive a reopen.
 */
public final class DiskLruCache {
    private static final String JOURNAL = "journal";
    private static final String MAGIC = "jp.obnotia.adgplayer.DiskLruCache";
    private static final String CLEAN = "CLEAN";

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    /** Committed keys and their value lengths, in access order. */
    private final LinkedHashMap<String, long[]> entries = new LinkedHashMap<String, long[]>(16, 0.75f, true);
    /**
     * At most one open editor per key; edit returns null until that editor commits or aborts.
     */
    private final Map<String, Editor> editors = new HashMap<String, Editor>();
    /**
     * Sum of the committed value lengths in bytes; after each commit trimToSize brings it to
     * maxSize or below.
     */
    private long size = 0;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in the directory, creating it if needed, and reads back the entries of an
     * earlier run of the same app and value count.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // An existing directory is accepted as is; only a failed creation is an error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.readJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        File journal = new File(directory, JOURNAL);
        if (!journal.exists()) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journal), "UTF-8"));
        try {
            // Another format or version starts empty; cleanUp removes the files it left.
            if (!MAGIC.equals(reader.readLine())
                    || !String.valueOf(appVersion).equals(reader.readLine())
                    || !String.valueOf(valueCount).equals(reader.readLine())) {
                return;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                // A valid line is "CLEAN key len0 ... lenN-1", that is valueCount + 2 fields;
                // anything else is skipped.
                if (parts.length != valueCount + 2 || !CLEAN.equals(parts[0])) {
                    continue;
                }
                long[] lengths = new long[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    // A malformed length ends the reading, and the entries read before it are
                    // kept.
                    lengths[i] = Long.parseLong(parts[i + 2]);
                }
                // An entry whose files are missing or changed in length is left out, so cleanUp
                // later deletes its files.
                if (filesIntact(parts[1], lengths)) {
                    entries.put(parts[1], lengths);
                    size += total(lengths);
                }
            }
        } catch (NumberFormatException e) {
            AdgLog.warn("Damaged cache journal: " + e.getMessage());
        } finally {
            reader.close();
        }
    }

    private boolean filesIntact(String key, long[] lengths) {
        for (int i = 0; i < valueCount; i++) {
            File file = getFile(key, i, false);
            if (!file.isFile() || file.length() != lengths[i]) {
                return false;
            }
        }
        return true;
    }

    private static long total(long[] lengths) {
        long sum = 0;
        for (long length : lengths) {
            sum += length;
        }
        return sum;
    }

    /**
     * The same split as DiskCache.getPath: the first '-' ends the area folder, the last '_'
     * starts the extension.
     */
    private File getFile(String key, int index, boolean dirty) {
        File parent = directory;
        String name = key;
        // Example: value 0 of "video-abc_mp4" is "video/abc.0.mp4", or "video/abc.0.mp4.tmp" while
        // edited; value 0 of "abc" alone is "abc.0" in the directory itself.
        int dash = name.indexOf('-');
        if (dash != -1) {
            parent = new File(directory, name.substring(0, dash));
            name = name.substring(dash + 1);
        }
        String ext = "";
        // After the area is cut off, the last '_' wins: "a-b_c_d" gives the name "b_c" and the
        // extension ".d".
        int underscore = name.lastIndexOf('_');
        if (underscore != -1) {
            ext = "." + name.substring(underscore + 1);
            name = name.substring(0, underscore);
        }
        return new File(parent, name + "." + index + ext + (dirty ? ".tmp" : ""));
    }

    /**
     * Returns the value files of a committed entry and marks it used, or null. An entry whose
     * files were deleted behind the cache's back is dropped.
     */
    public synchronized File[] get(String key) {
        // In the access-ordered map this get moves the key to the most recently used end.
        long[] lengths = entries.get(key);
        if (lengths == null) {
            return null;
        }
        if (!filesIntact(key, lengths)) {
            entries.remove(key);
            size -= total(lengths);
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = getFile(key, i, false);
        }
        return files;
    }

    /**
     * Returns null while another editor holds the key.
     */
    public synchronized Editor edit(String key) {
        if (editors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        editors.put(key, editor);
        return editor;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Writes the journal.
     */
    public synchronized void flush() throws IOException {
        directory.mkdirs();
        File journal = new File(directory, JOURNAL);
        // Writing a temporary file and renaming it keeps the previous journal whole if writing
        // fails midway.
        File temp = new File(directory, JOURNAL + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            writer.write(MAGIC + "\n" + appVersion + "\n" + valueCount + "\n");
            // Iterating does not change the access order, so lines go from least to most recently
            // used and a reopen restores the eviction order.
            for (Map.Entry<String, long[]> entry : entries.entrySet()) {
                writer.write(CLEAN + " " + entry.getKey());
                for (long length : entry.getValue()) {
                    writer.write(" " + length);
                }
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
        if (!temp.renameTo(journal)) {
            throw new IOException("Unable to write " + journal);
        }
    }

    /**
     * Deletes every file below the directory that neither the journal, a committed entry nor an
     * open editor owns, such as the files of an edit that was never completed.
     */
    public synchronized void cleanUp() throws IOException {
        // Everything not added here is deleted, including journal.tmp and the files of entries the
        // journal dropped.
        Set<File> owned = new HashSet<File>();
        owned.add(new File(directory, JOURNAL));
        for (String key : entries.keySet()) {
            for (int i = 0; i < valueCount; i++) {
                owned.add(getFile(key, i, false));
            }
        }
        // Temporary files of open editors are kept so writes in progress survive.
        for (String key : editors.keySet()) {
            for (int i = 0; i < valueCount; i++) {
                owned.add(getFile(key, i, true));
            }
        }
        deleteUnowned(directory, owned);
    }

    private void deleteUnowned(File dir, Set<File> owned) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Area folders are searched, but the folders themselves are never deleted.
            if (file.isDirectory()) {
                deleteUnowned(file, owned);
            } else if (!owned.contains(file) && !file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
        }
    }

    /**
     * Evicts from the least recently used end. An entry larger than maxSize on its own is evicted
     * too, even one that was just committed.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, long[]>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, long[]> eldest = it.next();
            for (int i = 0; i < valueCount; i++) {
                // A failed delete is ignored; the entry leaves the index anyway.
                getFile(eldest.getKey(), i, false).delete();
            }
            size -= total(eldest.getValue());
            it.remove();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean commit) throws IOException {
        // An edit completes once: an abort after a failed commit finds nothing left to undo.
        if (editors.get(editor.key) != editor) {
            return;
        }
        editors.remove(editor.key);
        // A commit needs a written file for every value index.
        boolean written = true;
        for (int i = 0; i < valueCount; i++) {
            written &= getFile(editor.key, i, true).isFile();
        }
        if (!commit || !written) {
            for (int i = 0; i < valueCount; i++) {
                getFile(editor.key, i, true).delete();
            }
            // Either way the temporary files are gone; only a commit with missing values throws.
            if (commit) {
                throw new IOException("Not every value of " + editor.key + " was written");
            }
            return;
        }
        long[] lengths = new long[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File clean = getFile(editor.key, i, false);
            // The old file is removed first, since renameTo may fail onto an existing file.
            clean.delete();
            if (!getFile(editor.key, i, true).renameTo(clean)) {
                throw new IOException("Unable to commit " + clean);
            }
            lengths[i] = clean.length();
        }
        // A replaced entry's old lengths come off size, so each key counts once.
        long[] old = entries.put(editor.key, lengths);
        if (old != null) {
            size -= total(old);
        }
        size += total(lengths);
        // Trimming before flush keeps evicted entries out of the journal.
        trimToSize();
        flush();
    }

    /**
     * Writes the values of one entry. They become visible only on commit.
     */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Values go to the temporary file; get sees them only after commit renames it.
            File file = getFile(key, index, true);
            // The directory may have been cleared while the app runs.
            file.getParentFile().mkdirs();
            return new FileOutputStream(file);
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }
}
