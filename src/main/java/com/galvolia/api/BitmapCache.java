/*
 * Keeps decoded bitmaps in an LRU cache whose limit and entry sizes are both counted in kilobytes,
 * so eviction follows total byte size rather than entry count. A thumbnail is stored under a
 * separate key derived from the caller's key, so a full image and its thumbnail can be cached side
 * by side. Exceptions from the cache calls are swallowed and read as a miss.
 */
package com.galvolia.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.LruCache;

import unnamed.TextFormatHelpers;

public class BitmapCache {
    private static int MAX_CACHE_KB = (25 * 1000);
    private int cacheSizeKb = 0;
    private LruCache<String, Bitmap> bitmapCache;


    public BitmapCache() {

        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        // Cache size in kilobytes
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use an eighth of the available memory for this memory cache.
        cacheSizeKb = maxMemory / 8;
        // Small heaps get a quarter instead of an eighth, and both results are capped at 25000 KB.
        // A 64 MB heap (65536 KB) gives 8192, then 16384 KB; a 256 MB heap gives 32768, which is
        // capped to 25000.
        if (cacheSizeKb < MAX_CACHE_KB)
            cacheSizeKb = maxMemory / 4;
        if (cacheSizeKb > MAX_CACHE_KB)
            cacheSizeKb = MAX_CACHE_KB;

        bitmapCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            // Bitmaps under 1024 bytes count as zero toward the limit.
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be interpreted in kilobytes
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private String buildCacheKey(String key, boolean thumbnail) {
        if(!thumbnail) return key;

        return TextFormatHelpers.concatTwo(key, "#tn");
    }

    public  boolean resizeCache(long sizeInBytes) {
        long size = sizeInBytes/1024;

        // The cache can only grow; a smaller request returns false and leaves the limit as it is.
        if(size < cacheSizeKb) return false;
        try {
            bitmapCache.resize((int)size);
            cacheSizeKb = (int)size;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void putBitmap(String key, boolean thumbnail, Bitmap bitmap) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            // A null bitmap removes the cached entry instead of storing one.
            if(null == bitmap)
                bitmapCache.remove(buildCacheKey(key, thumbnail));
            else
                bitmapCache.put(buildCacheKey(key, thumbnail), bitmap);
        } catch (Exception e) {}
    }

    public Bitmap getBitmap(String key, boolean thumbnail) {
        if(TextUtils.isEmpty(key)) return null;

        try {
            return bitmapCache.get(buildCacheKey(key, thumbnail));
        } catch (Exception e) {
            return null;
        }
    }

    public int usagePercent() {
        // Float division keeps the fraction until the final cast, so 12500 of 25000 KB gives 50.
        return (int)((float)bitmapCache.size()/bitmapCache.maxSize()*100);
    }
}
