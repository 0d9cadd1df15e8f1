package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.obnotia.adgplayer.ADGPlayerError;

/**
 * A DiskLruCache wrapper that handles both Bitmap and InputStream caching.
 */
public class DiskCache
{
    /**
     * Shared by every static method; it stays null until open succeeds, and each public method
     * checks for that, so calls made before open are no-ops returning false or null.
     */
    private static DiskLruCache cache = null;


    /**
     * Opens the disk cache.
     * 
     * @param context The context.
     * @return Whether the cache has been successfully opened.
     */
    public static boolean open(Context context)
    {
        if (context != null)
        {
            boolean result = true;

            // Reopening is skipped once the cache exists, so later calls only reach the hourly
            // cleanup and always return true.
            if (cache == null)
            {
                File cacheDir = createCacheDir(context);

                if (!cacheDir.exists())
                {
                    cacheDir.mkdir();
                }

                long maxSize = CacheSizeCalculator.getCacheSize(cacheDir);

                try
                {
                    // App version 1 and one value per entry; the getPath layout, which appends
                    // ".0", depends on this value count of 1.
                    cache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
                }
                catch (IOException e)
                {
                    result = false;
                    AdgLog.error(ADGPlayerError.CACHE_SERVICE_ERROR.toString(), e);
                }
            }

            // This also runs after a failed open, but cleanup returns at once while the cache is
            // still null.
            cleanup(context);
            return result;
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns if the cache contains an item.
     *
     * @param url  A URL.
     * @param area An area name.
     * @return If the cache contains the URL.
     */
    public static boolean contains(String url, String area)
    {
        boolean contains = false;
        if (cache != null)
        {
            try
            {
                // The key format is read back by getPath, so changes here must be matched there.
                String key = buildKey(url, area);

                if (cache.get(key) != null)
                {
                    contains = true;
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
        }
        return contains;
    }


    /**
     * Stores a bitmap.
     *
     * @param url  The source URL.
     * @param area An area name.
     * @param b The bitmap to store.
     * @return If the put operation succeeded.
     */
    public static boolean putBitmap(String url, String area, Bitmap b)
    {
        boolean result = false;

        if (cache != null && b != null)
        {
            DiskLruCache.Editor editor = null;

            try
            {
                String key = buildKey(url, area);
                editor = cache.edit(key);

                if (editor != null)
                {
                    // Value index 0 is the only slot, given the one-value-per-entry open.
                    OutputStream stream = new BufferedOutputStream(editor
                            .newOutputStream(0));
                    // Every bitmap is stored as JPEG at quality 82, whatever the extension in the
                    // key says, and any alpha channel is lost.
                    b.compress(Bitmap.CompressFormat.JPEG, 82, stream);
                    stream.flush();
                    stream.close();
                    // The stream is closed and the journal flushed before commit, so the entry is
                    // only published after its bytes are fully written.
                    cache.flush();
                    editor.commit();
                    result = true;
                }
            }
            catch (Exception e)
            {
                AdgLog.debug("Unable to put to DiskLruCache", e);

                try
                {
                    if (editor != null)
                    {
                        // Aborting releases the edit lock on the key, so a later put for the same
                        // URL can get an editor again.
                        editor.abort();
                    }
                }
                catch (IOException ioe)
                {
                }
            }
        }

        return result;
    }


    /**
     * Stores a stream.
     *
     * @param url    The source URL.
     * @param area   An area name.
     * @param stream The stream to store.
     * @return If the put operation succeeded
     */
    public static boolean putStream(String url, String area, InputStream stream)
    {
        boolean result = false;

        if (cache != null)
        {
            DiskLruCache.Editor editor = null;

            try
            {
                String key = buildKey(url, area);
                editor = cache.edit(key);

                if (editor != null)
                {
                    OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
                    // The input stream is not closed here; the caller keeps ownership of it.
                    try
                    {
                        StreamUtils.copy(stream, out);
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                    cache.flush();
                    editor.commit();
                    result = true;
                }
            }
            catch (Exception e)
            {
                AdgLog.debug("Unable to put to DiskLruCache", e);

                try
                {
                    if (editor != null)
                    {
                        editor.abort();
                    }
                }
                catch (IOException ioe)
                {
                }
            }
        }

        return result;
    }


    /**
     * Retrieves the path using the url and area.
     *
     * @param url  The source URL.
     * @param area An area name.
     * @return A file path, or <code>null</code> if the cache is not open. Check if file is actually
     * a file before using the return value.
     */
    public static String getPath(String url, String area)
    {
        if (cache == null)
        {
            return null;
        }

        // The file path is rebuilt from the key. For area "a" and "x.png", the key "a-<sha1>_png"
        // becomes "<dir>/a/<sha1>.0.png".
        String key = buildKey(url, area);
        String path;

        String ext = "";
        String areaFolder = "";
        if (key != null && key.length() > 0)
        {
            int hashStart = 0;
            // The first hyphen marks the area prefix, which becomes a subdirectory name.
            int hyphenIndex = key.indexOf("-");
            if (hyphenIndex != -1)
            {
                areaFolder = key.substring(0, hyphenIndex) + File.separator;
                hashStart = hyphenIndex + 1;
            }

            // The last underscore after the area marks the extension that buildKey appended; with
            // none, the whole rest of the key is the hash.
            int underscoreIndex = key.lastIndexOf("_");
            int hashEnd = underscoreIndex;
            if (underscoreIndex >= hashStart)
            {
                ext = "." + key.substring(underscoreIndex + 1, key.length());
            }
            else
            {
                hashEnd = key.length();
            }
            key = key.substring(hashStart, hashEnd);
        }

        path = cache.getDirectory() + File.separator + areaFolder + key + ".0" + ext;

        return path;
    }


    private static void cleanup(Context context)
    {
        if (cache == null || context == null)
        {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("ADGPlayerSharedPreferences", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        if (sp != null)
        {
            long lastCleanupTime = sp.getLong("cleanup", -1);

            // Clean up at most once per hour
            if (lastCleanupTime == -1 || lastCleanupTime <= now - 1000 * 60 * 60)
            {
                // Save the current time
                SharedPreferences.Editor editor = sp.edit();
                // The time is saved before cleanUp runs, so a failing cleanup is not retried until
                // the next hour.
                editor.putLong("cleanup", now);
                editor.commit();

                try
                {
                    cache.cleanUp();
                }
                catch (IOException e)
                {
                    // Do nothing
                }
            }
        }
    }


    private static File createCacheDir(Context context)
    {
        File cacheDir = null;

        // External storage is preferred only when it is mounted, and getExternalCacheDir can still
        // return null, which falls back to internal storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null)
        {
            cacheDir = context.getCacheDir();
        }

        String path = cacheDir.getPath();

        return new File(path + File.separator + "adgplayer");
    }


    private static String buildKey(String url, String area)
    {
        String areaPrefix = "";
        if (area != null && area.length() > 0)
        {
            areaPrefix = area + "-";
        }

        String extension = "";
        if (url != null && url.length() > 0)
        {
            int index = url.lastIndexOf(".");
            // Only a dot in the last five characters counts as an extension. "a/b.jpeg" gives
            // "_jpeg", while a dot earlier in the URL gives none.
            boolean isImageUrl = index != -1 && url.length() - index <= 5;

            if (isImageUrl)
            {
                extension = "_" + url.substring(index + 1);
            }
        }

        // The same url and area always give the same key, so contains, the puts and getPath all
        // agree on the entry.
        return areaPrefix + HashUtils.sha1Hex(url) + extension;
    }
}
