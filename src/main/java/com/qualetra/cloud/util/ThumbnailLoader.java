/*
 * Fills grid ImageViews with thumbnails decoded on a three-thread pool, cached in ThumbBitmapCache
 * under "local:" plus the uri. Each view is tagged with its uri, and the result is shown only if
 * the tag still matches, so recycled views never get stale images. The pause flag is checked
 * before queuing work and again on the worker. Images and videos are decoded, while audio and
 * other types get static icons. Full-size decoding and synchronous prefetch are also offered.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import com.qualetra.cloud.R;
import com.qualetra.cloud.sync.MediaScanner;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图库宫格缩略图：后台解码 URI → ImageView.setTag 防复用错乱。
 */
public final class ThumbnailLoader {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Thumbnails are requested as a 320 by 320 pixel box.
     */
    private static final int THUMB_SIZE = 320;

    private ThumbnailLoader() {
    }

    /**
     * Bypasses the cache. While paused, it returns before even setting the tag or the placeholder.
     */
    public static void loadFull(Context context, Uri uri,
                                ImageView target) {
        if (ThumbBitmapCache.isPaused()) {
            return;
        }
        target.setTag(uri);
        target.setImageResource(android.R.drawable.ic_menu_gallery);
        EXECUTOR.execute(() -> {
            if (ThumbBitmapCache.isPaused()) {
                return;
            }
            Bitmap bmp = decodeFull(context, uri);
            postBitmap(target, uri, bmp, android.R.drawable.ic_menu_gallery);
        });
    }

    /**
     * Decodes every uncached image or video on the calling thread, blocking it; other media types
     * are skipped.
     */
    public static void prefetchThumbnails(Context context,
                                          List<MediaScanner.MediaItem> items) {
        if (context == null || items == null || items.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        for (MediaScanner.MediaItem item : items) {
            if (item == null || item.uri == null) {
                continue;
            }
            String key = cacheKey(item);
            if (ThumbBitmapCache.get(key) != null) {
                continue;
            }
            Bitmap bitmap = null;
            if ("VIDEO".equals(item.mediaType)) {
                bitmap = loadVideoThumb(app, item.uri);
            } else if ("IMAGE".equals(item.mediaType)) {
                bitmap = loadImageThumb(app, item.uri);
            }
            if (bitmap != null) {
                ThumbBitmapCache.put(key, bitmap);
            }
        }
    }

    private static String cacheKey(MediaScanner.MediaItem item) {
        return "local:" + item.uri;
    }

    public static void load(Context context,
                            MediaScanner.MediaItem item,
                            ImageView target) {
        if (item == null || target == null) {
            return;
        }
        String key = cacheKey(item);
        // On a hit, the tag is still updated so a pending decode for an older uri on this view is
        // dropped.
        Bitmap cached = ThumbBitmapCache.get(key);
        if (cached != null) {
            target.setTag(item.uri);
            target.setImageBitmap(cached);
            return;
        }

        // The previous tag lets a rebind to the same uri keep its current image instead of
        // flashing empty.
        Object previousTag = target.getTag();
        target.setTag(item.uri);

        if ("VIDEO".equals(item.mediaType)) {
            if (!item.uri.equals(previousTag)) {
                target.setImageDrawable(null);
            }
            target.setImageResource(android.R.drawable.ic_media_play);
            // While paused, the placeholder stays and no decode is queued, so a later load call is
            // needed to fill the view.
            if (ThumbBitmapCache.isPaused()) {
                return;
            }
            EXECUTOR.execute(() -> {
                if (ThumbBitmapCache.isPaused()) {
                    return;
                }
                Bitmap thumb = loadVideoThumb(context, item.uri);
                if (thumb != null) {
                    ThumbBitmapCache.put(key, thumb);
                }
                postBitmap(target, item.uri, thumb, android.R.drawable.ic_media_play);
            });
            return;
        }

        if (!"IMAGE".equals(item.mediaType)) {
            // No decode is attempted for audio or other types; they get a fixed icon.
            int fallback = "AUDIO".equals(item.mediaType)
                    ? R.drawable.ic_audio
                    : android.R.drawable.ic_menu_save;
            if (!item.uri.equals(previousTag)) {
                target.setImageDrawable(null);
            }
            target.setImageResource(fallback);
            return;
        }

        if (!item.uri.equals(previousTag)) {
            target.setImageDrawable(null);
        }
        if (ThumbBitmapCache.isPaused()) {
            return;
        }
        EXECUTOR.execute(() -> {
            if (ThumbBitmapCache.isPaused()) {
                return;
            }
            Bitmap thumb = loadImageThumb(context, item.uri);
            if (thumb != null) {
                ThumbBitmapCache.put(key, thumb);
            }
            // A fallback of 0 means a failed image decode leaves the view empty.
            postBitmap(target, item.uri, thumb, 0);
        });
    }

    /**
     * Runs on the view's UI thread. If the view was rebound to another uri meanwhile, the result
     * is dropped.
     */
    private static void postBitmap(ImageView target, Uri tag, Bitmap bmp, int fallbackRes) {
        target.post(() -> {
            if (!tag.equals(target.getTag())) {
                return;
            }
            if (bmp != null && !bmp.isRecycled()) {
                target.setImageBitmap(bmp);
            } else if (fallbackRes != 0) {
                target.setImageResource(fallbackRes);
            } else {
                target.setImageDrawable(null);
            }
        });
    }

    /**
     * The first pass reads only the bounds, and the second decodes with a sample size from the
     * shorter side. For example, 6000x4000 gives 4000/1600 = 2, and 3000x2000 gives 1. If the
     * bounds are unknown (-1), the max keeps the sample size at 1.
     */
    private static Bitmap decodeFull(Context context, Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = Math.max(1,
                    Math.min(opts.outWidth, opts.outHeight) / 1600);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap loadImageThumb(Context context, Uri uri) {
        try {
            // On Android Q and later, the content resolver supplies the thumbnail directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return context.getContentResolver().loadThumbnail(
                        uri, new Size(THUMB_SIZE, THUMB_SIZE), null);
            }
            ImageDecoder.Source src = ImageDecoder.createSource(
                    context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(src, (decoder, info, s) -> {
                // The sample size comes from width alone. For example, a 4032-pixel-wide image
                // gives 4032/320 = 12.
                int sample = Math.max(1, info.getSize().getWidth() / THUMB_SIZE);
                decoder.setTargetSampleSize(sample);
            });
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap loadVideoThumb(Context context, Uri uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return context.getContentResolver().loadThumbnail(
                        uri, new Size(THUMB_SIZE, THUMB_SIZE), null);
            }
            // Before Q, the last path segment must be the numeric MediaStore id; otherwise parsing
            // throws and null is returned.
            long id = Long.parseLong(uri.getLastPathSegment());
            return MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            return null;
        }
    }
}
