/*
 * Shows 320×320 center-cropped thumbnails of local photos and videos with Glide, and can warm
 * Glide's cache for a list before it is shown. load and preload share THUMB_OPTIONS, so a
 * preloaded request matches a later load in size and transform and can be served from the cache.
 * Audio items get a fixed icon instead. All requests use the application context, so they are not
 * tied to an activity lifecycle.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.qualetra.cloud.R;
import com.qualetra.cloud.sync.MediaScanner;

import java.util.List;

/**
 * 本机缩略图加载：为每张照片/视频单独请求 MediaStore Uri。
 */
public final class LocalMediaGlideLoader {

    private static final int THUMB_SIZE = 320;

    /**
     * RESOURCE caches the transformed 320×320 result rather than the source, which is the entry a
     * later load with the same options can reuse.
     */
    private static final RequestOptions THUMB_OPTIONS = new RequestOptions()
            .centerCrop()
            .override(THUMB_SIZE, THUMB_SIZE)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate();

    private LocalMediaGlideLoader() {
    }

    public static void load(Context context, MediaScanner.MediaItem item, ImageView target) {
        if (context == null || item == null || target == null) return;
        Context app = context.getApplicationContext();

        if ("AUDIO".equals(item.mediaType)) {
            // Clearing first stops an earlier request for this view from later replacing the audio
            // icon.
            clear(app, target);
            target.setImageResource(R.drawable.ic_audio);
            return;
        }

        // Returns without clearing, so the view keeps whatever it last showed.
        if (item.uri == null) return;

        Glide.with(app)
                .load(item.uri)
                .apply(THUMB_OPTIONS)
                .into(target);
    }

    /**
     * 预热照片/视频缩略图缓存。
     */
    public static void preload(Context context, List<MediaScanner.MediaItem> items) {
        if (context == null || items == null || items.isEmpty()) return;
        Context app = context.getApplicationContext();
        for (MediaScanner.MediaItem item : items) {
            if (item == null || item.uri == null) continue;
            // Only images and videos are preloaded, since audio items never load a Uri.
            if (!"IMAGE".equals(item.mediaType)
                    && !"VIDEO".equals(item.mediaType)) {
                continue;
            }
            Glide.with(app)
                    .load(item.uri)
                    .apply(THUMB_OPTIONS)
                    .preload();
        }
    }

    public static void clear(Context context, ImageView target) {
        if (context == null || target == null) return;
        Glide.with(context.getApplicationContext()).clear(target);
    }
}
