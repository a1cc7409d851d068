/*
 * A process-wide LRU cache of bitmaps, bounded by size in kilobytes, plus a pause flag that
 * loaders check before decoding.
 */
package com.qualetra.cloud.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 媒体缩略图 LRU 内存缓存，可暂停解码。
 */
public final class ThumbBitmapCache {

    /**
     * One sixteenth of the maximum heap, in KB, with a floor of 512. For example, a 256 MB heap
     * gives 16384 KB.
     */
    private static final int MAX_KB = Math.max(512,
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 16));

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(MAX_KB) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Returns at least 1, so even a tiny bitmap counts against the limit.
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    private static volatile boolean paused;

    private ThumbBitmapCache() {
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static Bitmap get(String stableKey) {
        Bitmap bitmap = CACHE.get(stableKey);
        // Recycled bitmaps are evicted on read and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            CACHE.remove(stableKey);
            return null;
        }
        return bitmap;
    }

    public static void put(String stableKey, Bitmap bitmap) {
        if (stableKey == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        CACHE.put(stableKey, bitmap);
    }

    public static void clear() {
        CACHE.evictAll();
    }
}
