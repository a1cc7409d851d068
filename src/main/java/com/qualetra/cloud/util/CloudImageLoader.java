/*
 * Loads cloud images into ImageViews on a three-thread pool. Thumbnails are cached in
 * ThumbBitmapCache and deduplicated per path and owner, while full previews are fetched anew each
 * time under a size cap. Every request tags the view with its cache key, and postBitmap sets a
 * result only if the tag still matches, so a reused view never shows another item's image. For
 * thumbnails, THUMB_IN_FLIGHT marks keys being fetched and THUMB_WAITERS collects views that asked
 * in the meantime; both are changed together under the THUMB_WAITERS lock.
 */
package com.qualetra.cloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.qualetra.cloud.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云端缩略图：缩略图接口 + 文件下载降级 + 内存缓存 + 并发去重。
 * {@link #clearCache()} 清空进行中的任务与缓存。
 */
public final class CloudImageLoader {

    /**
     * Shared by thumbnail and full loads, so a slow full download occupies one of the three
     * threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Cache keys with a thumbnail fetch running; a key is added before the fetch is queued and
     * removed in its finally block.
     */
    private static final Set<String> THUMB_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /** Views that asked for a thumbnail while it was being fetched; each gets the fetch's result. */
    private static final Map<String, List<ImageView>> THUMB_WAITERS = new HashMap<>();

    private CloudImageLoader() {}

    public static void loadThumbnail(ApiClient api, String relativePath, ImageView target) {
        loadThumbnail(api, relativePath, null, target);
    }

    public static void loadThumbnail(ApiClient api, String relativePath, Long ownerId, ImageView target) {
        loadThumbnail(api, relativePath, ownerId, target, android.R.drawable.ic_menu_gallery);
    }

    /**
     * @param fallbackResId 缩略图加载中或加载失败时显示的占位图
     */
    public static void loadThumbnail(ApiClient api, String relativePath, Long ownerId,
                                     ImageView target, int fallbackResId) {
        loadThumbnail(api, relativePath, ownerId, target, fallbackResId, false);
    }

    /**
     * 缩略图获取失败时降级下载文件（上限 512KB）并解码。
     */
    public static void loadThumbnailWithFallback(ApiClient api, String relativePath, Long ownerId,
                                                 ImageView target, int fallbackResId) {
        loadThumbnail(api, relativePath, ownerId, target, fallbackResId, true);
    }

    private static void loadThumbnail(ApiClient api, String relativePath, Long ownerId,
                                      ImageView target, int fallbackResId, boolean allowDownloadFallback) {
        if (relativePath == null || target == null) return;
        final String cacheKey = cacheKey(relativePath, ownerId);
        target.setTag(cacheKey);

        Bitmap cached = ThumbBitmapCache.get(cacheKey);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        target.setImageResource(fallbackResId);
        // While the cache is paused, only a cached bitmap or the placeholder is shown and no fetch
        // starts.
        if (ThumbBitmapCache.isPaused()) return;
        // A duplicate request shows the placeholder until the running fetch posts its result to
        // every view that asked.
        synchronized (THUMB_WAITERS) {
            if (!THUMB_IN_FLIGHT.add(cacheKey)) {
                // The waiting view later gets whatever the running fetch cached, shown with the
                // first request's fallbackResId.
                THUMB_WAITERS.computeIfAbsent(cacheKey, k -> new ArrayList<>()).add(target);
                return;
            }
        }

        EXECUTOR.execute(() -> {
            try {
                // Rechecked because the cache may have been paused while the task was queued;
                // returning still runs the finally block, so any waiters get the placeholder.
                if (ThumbBitmapCache.isPaused()) return;
                Bitmap bmp = null;
                try {
                    byte[] bytes = api.downloadThumbnailBytes(relativePath, ownerId);
                    // Any failure of the thumbnail call or decode leaves bmp null instead of
                    // ending the task.
                    bmp = decodeSampled(bytes, 256, 256);
                } catch (Exception ignored) {}
                if (bmp == null && allowDownloadFallback) {
                    try {
                        // Reads at most 512 KB (524,288 bytes) of the file; if those bytes do not
                        // decode, the placeholder remains.
                        byte[] head = api.downloadFileBytes(
                                relativePath, ownerId, 512 * 1024);
                        bmp = decodeSampled(head, 256, 256);
                    } catch (Exception ignored) {}
                }
                if (bmp != null) {
                    ThumbBitmapCache.put(cacheKey, bmp);
                }
                postBitmap(target, cacheKey, bmp, fallbackResId);
            } finally {
                List<ImageView> waiting;
                // Clearing the in-flight mark and taking the waiters under one lock means a
                // request arriving after this point starts a new fetch rather than waiting on this
                // one.
                synchronized (THUMB_WAITERS) {
                    THUMB_IN_FLIGHT.remove(cacheKey);
                    waiting = THUMB_WAITERS.remove(cacheKey);
                }
                if (waiting != null) {
                    for (ImageView view : waiting) {
                        // Waiters read the bitmap back from the cache, so they get null, and thus
                        // the placeholder, when the fetch failed or the cache was cleared in the
                        // meantime.
                        postBitmap(view, cacheKey, ThumbBitmapCache.get(cacheKey), fallbackResId);
                    }
                }
            }
        });
    }

    public static void loadFull(ApiClient api, String relativePath, ImageView target, Runnable onComplete) {
        loadFull(api, relativePath, null, target, onComplete);
    }

    public static void loadFull(ApiClient api, String relativePath, Long ownerId,
                                ImageView target, Runnable onComplete) {
        // onComplete is still posted for invalid input, so callers can rely on it running.
        if (relativePath == null || target == null) {
            if (onComplete != null) MAIN.post(onComplete);
            return;
        }
        final String cacheKey = cacheKey(relativePath, ownerId);
        target.setTag(cacheKey);
        target.setImageResource(android.R.drawable.ic_menu_gallery);

        // Full loads neither read nor write the thumbnail cache and are not deduplicated.
        EXECUTOR.execute(() -> {
            Bitmap bmp = null;
            try {
                // Reads at most 8 MB and scales the image down to fit within 1920 by 1920.
                byte[] bytes = api.downloadFileBytes(relativePath, ownerId, MAX_PREVIEW_BYTES);
                bmp = decodeSampled(bytes, MAX_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
            } catch (OutOfMemoryError ignored) {
                // On OutOfMemoryError the view keeps the placeholder and a garbage collection is
                // requested.
                System.gc();
            } catch (Exception ignored) {}
            postBitmap(target, cacheKey, bmp, android.R.drawable.ic_menu_gallery);
            // Posted after postBitmap on the same main-thread Handler, so the image is set before
            // onComplete runs.
            if (onComplete != null) MAIN.post(onComplete);
        });
    }

    private static final int MAX_PREVIEW_BYTES = 8 * 1024 * 1024;
    private static final int MAX_PREVIEW_SIZE = 1920;

    private static String cacheKey(String relativePath, Long ownerId) {
        // For path a/b.jpg this gives cloud:a/b.jpg#self, or cloud:a/b.jpg#42 for owner 42, so
        // each owner's copy is cached separately.
        return "cloud:" + relativePath + "#" + (ownerId == null ? "self" : ownerId);
    }

    private static void postBitmap(ImageView target, String cacheKey, Bitmap bmp, int fallbackResId) {
        MAIN.post(() -> {
            if (target.getContext() == null) return;
            // The view was rebound to another key since the request, so this result is dropped.
            if (!cacheKey.equals(target.getTag())) return;
            if (bmp != null && !bmp.isRecycled()) {
                target.setImageBitmap(bmp);
            } else {
                target.setImageResource(fallbackResId);
            }
        });
    }

    public static void clearCache() {
        // Only the in-flight marks and cached bitmaps are cleared; a fetch still running may put
        // its bitmap back into the cache when it finishes.
        THUMB_IN_FLIGHT.clear();
        ThumbBitmapCache.clear();
    }

    private static Bitmap decodeSampled(byte[] data, int maxW, int maxH) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = calculateInSampleSize(bounds, maxW, maxH);
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        // Bounds may be unset if decoding failed, so each side is clamped to at least 1.
        int h = Math.max(1, options.outHeight);
        int w = Math.max(1, options.outWidth);
        int sample = 1;
        if (h > reqH || w > reqW) {
            int halfH = h / 2;
            int halfW = w / 2;
            // Doubles while both halved sides stay at or above the target: 4000 by 3000 with 256
            // gives halves 2000 and 1500, and sample goes 1, 2, 4, 8, stopping at 8 because 1500 /
            // 8 = 187 < 256, so the decode is about 500 by 375.
            while (halfH / sample >= reqH && halfW / sample >= reqW) {
                sample *= 2;
            }
        }
        return Math.max(1, sample);
    }
}
