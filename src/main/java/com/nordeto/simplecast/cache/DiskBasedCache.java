package com.nordeto.simplecast.cache;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.nordeto.simplecast.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A cache that uses the file system for caching arrays of bytes.
 */
public class DiskBasedCache {

    /** Default maximum disk usage in bytes. */
    private static final int DEFAULT_DISK_USAGE_BYTES = 20 * 1024 * 1024;

    /** The disk cache backing. */
    private final DiskCache mDiskCache;

    /**
     * Constructs an instance of the DiskBasedCache at the specified directory.
     * @param context The context to use
     * @param rootDirectoryName The root directory of the cache.
     */
    public DiskBasedCache(Context context, String rootDirectoryName) {
        // The default cap is 20 * 1024 * 1024 = 20,971,520 bytes.
        this(context, rootDirectoryName, DEFAULT_DISK_USAGE_BYTES);
    }

    /**
     * Constructs an instance of the DiskBasedCache at the specified directory.
     * @param context The context to use
     * @param rootDirectoryName The root directory of the cache.
     * @param maxCacheSizeInBytes The maximum size of the cache in bytes.
     */
    public DiskBasedCache(Context context, String rootDirectoryName, int maxCacheSizeInBytes) {
        // Glide's factory places the cache under rootDirectoryName in the external cache directory
        // when one is available, and in internal storage otherwise. Entries beyond
        // maxCacheSizeInBytes are evicted.
        mDiskCache = new ExternalPreferredCacheDiskCacheFactory(context, rootDirectoryName, maxCacheSizeInBytes).build();
    }

    /**
     * Retrieves a {@link File} based on the given key.

     * @param key The key attached to the {@link File} on disk.
     * @return A {@link File} if it find a {@link File} in the cache based on {@code key}, {@code null} otherwise.
     */
    public File getFileFromCache(String key) {
        // ObjectKey compares by the key string, so equal strings reach the same entry. Returns
        // null when there is no entry.
        return mDiskCache.get(new ObjectKey(key));
    }

    /**
     * Stores a byte array in the cache.
     *
     * @param key The key to attach to the byte array in the cache.
     * @param data The data associated to {@code key}.
     */
    public void putDataInCache(String key, byte[] data) {
        // Glide hands the writer a file to fill and commits that file under the key only when the
        // writer returns true, so a failed write commits nothing.
        mDiskCache.put(new ObjectKey(key), file -> {
            try {
                FileUtils.writeByteArrayToFile(file, data);
            } catch (IOException e) {
                e.getStackTrace();
                return false;
            }
            return true;
        });
    }

}
