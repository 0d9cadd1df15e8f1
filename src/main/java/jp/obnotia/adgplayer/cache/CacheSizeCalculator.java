package jp.obnotia.adgplayer.cache;

import android.os.StatFs;

import java.io.File;

/**
 * Calculates the cache size for the device: 2% of the total storage at the path,
 * clamped to a minimum of 30MiB and a maximum of 100MiB.
 */
public class CacheSizeCalculator
{
    /**
     * Returns a reasonable value for the cache size using the storage at the
     * specified path.
     *
     * @param path The path to check for storage.
     * @return A cache size in bytes.
     */
    public static long getCacheSize(File path)
    {
        long calculatedSize;
        long maxSize = 100 * 1024 * 1024;
        long minSize = 30 * 1024 * 1024;

        try
        {
            StatFs stats = new StatFs(path.getAbsolutePath());
            // Both factors are cast to long before multiplying, so the product does not overflow
            // int on large volumes. It uses total capacity, not free space.
            long totalBytes = ((long) stats.getBlockCount() * (long) stats.getBlockSize());
            // Dividing by 50 gives 2%. A 16 GiB volume yields about 328 MiB, which is then clamped
            // to 100 MiB.
            calculatedSize = totalBytes / 50;
        }
        catch (IllegalArgumentException e)
        {
            // StatFs throws IllegalArgumentException for a path it cannot stat, such as a
            // directory that was never created.
            AdgLog.debug("Unable to calculate 2% of available disk space, " + "defaulting to minimum");
            calculatedSize = minSize;
        }

        // The result is clamped to the range 30 MiB to 100 MiB.
        return Math.max(Math.min(calculatedSize, maxSize), minSize);
    }
}
