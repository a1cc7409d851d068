/*
 * Loads thumbnails for local phone media and cloud album rows into ImageViews through Glide,
 * always binding requests to the application context rather than to a screen. loadRow decides per
 * row: a cloud row with a non-empty local thumbnail uri loads that uri, another cloud row goes to
 * loadCloud, and a local row goes to loadLocal. Audio and document items get a fixed icon instead
 * of an image, after any pending Glide load on the view is cleared. clear and setPaused act on the
 * same application-level request manager that every load here uses.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.glide.CloudThumb;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MediaListAdapter;

/**
 * 手机/云相册缩略图统一用 Glide 加载。
 */
public final class MediaGlideLoader {

    /**
     * Edge length in pixels for both option sets, so every thumbnail is decoded to a 320x320
     * center-cropped bitmap.
     */
    private static final int THUMB_SIZE = 320;
    /**
     * Local thumbnails cache only the transformed 320px result on disk, not the source file that
     * already sits on the device.
     */
    private static final RequestOptions THUMB_OPTIONS = new RequestOptions()
            .centerCrop()
            .override(THUMB_SIZE, THUMB_SIZE)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate();

    /**
     * Cloud thumbnails cache the fetched source data on disk, so showing one again can decode from
     * disk instead of loading it again.
     */
    private static final RequestOptions CLOUD_THUMB_OPTIONS = new RequestOptions()
            .centerCrop()
            .override(THUMB_SIZE, THUMB_SIZE)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate();

    private MediaGlideLoader() {
    }

    public static void loadRow(Context context,
                               MediaListAdapter.MediaRow row,
                               ImageView target) {
        if (context == null || row == null || target == null) {
            return;
        }
        // A row counts as cloud if it is flagged as one or simply carries a cloudItem.
        if (row.isCloudRow() || row.cloudItem != null) {
            if (row.localThumbUri != null && !row.localThumbUri.isEmpty()) {
                loadLocalUri(context, row.localThumbUri, target);
            } else {
                // If the row is flagged cloud but cloudItem is null, loadCloud returns at once and
                // the view is left as it was.
                loadCloud(context, row.cloudItem, target);
            }
        } else {
            loadLocal(context, row.item, target);
        }
    }

    public static void loadLocal(Context context,
                                 MediaScanner.MediaItem item,
                                 ImageView target) {
        if (context == null || item == null || target == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if ("AUDIO".equals(item.mediaType)) {
            // Clearing first cancels any earlier Glide load on a recycled view, which could
            // otherwise finish later and replace the icon.
            clear(app, target);
            target.setImageResource(R.drawable.ic_audio);
            return;
        }
        if ("DOCUMENT".equals(item.mediaType)) {
            clear(app, target);
            target.setImageResource(R.drawable.ic_document);
            return;
        }
        if (item.uri == null) {
            return;
        }
        loadLocalUri(app, item.uri.toString(), target);
    }

    public static void loadLocalUri(Context context, String uriString, ImageView target) {
        if (context == null || uriString == null || uriString.isEmpty() || target == null) {
            return;
        }
        Glide.with(context.getApplicationContext())
                .load(Uri.parse(uriString))
                .apply(THUMB_OPTIONS)
                .into(target);
    }

    public static void loadCloud(Context context,
                                 AlbumPhotoItem item,
                                 ImageView target) {
        if (context == null || item == null || target == null) {
            return;
        }
        Context app = context.getApplicationContext();
        String path = item.relativePath;
        if (path == null) {
            return;
        }
        if (path.startsWith("audio/") || path.startsWith("uploads/audio/")) {
            clear(app, target);
            target.setImageResource(R.drawable.ic_audio);
            return;
        }
        if (DocumentTypes.isDocumentPath(path)) {
            clear(app, target);
            target.setImageResource(R.drawable.ic_document);
            return;
        }

        // fileTypeFromPath lowercases, so "Videos/clip.mp4" becomes "videos/clip.mp4", yields
        // VIDEO and picks ic_video. Any other path gets the platform gallery icon, and the same
        // drawable is shown on error.
        int placeholder = "VIDEO".equals(fileTypeFromPath(path))
                ? R.drawable.ic_video
                : android.R.drawable.ic_menu_gallery;

        // The Glide model is a CloudThumb built from the relative path and the owner id, loaded
        // with the DATA-caching cloud options.
        CloudThumb key = new CloudThumb(path, item.ownerIdAsLong());
        Glide.with(app)
                .load(key)
                .apply(CLOUD_THUMB_OPTIONS)
                .placeholder(placeholder)
                .error(placeholder)
                .into(target);
    }

    public static void clear(Context context, ImageView target) {
        if (context == null || target == null) {
            return;
        }
        Glide.with(context.getApplicationContext()).clear(target);
    }

    /**
     * Because every load in this class uses the application context, pausing here holds back all
     * of its thumbnail requests until resume is called.
     */
    public static void setPaused(Context context, boolean paused) {
        if (context == null) {
            return;
        }
        if (paused) {
            Glide.with(context.getApplicationContext()).pauseRequests();
        } else {
            Glide.with(context.getApplicationContext()).resumeRequests();
        }
    }

    /**
     * Lowercases the path before matching prefixes: "videos/" gives VIDEO, "audio/" or
     * "uploads/audio/" gives AUDIO, and anything else gives IMAGE.
     */
    private static String fileTypeFromPath(String path) {
        String p = path.toLowerCase();
        if (p.startsWith("videos/")) {
            return "VIDEO";
        }
        if (p.startsWith("audio/") || p.startsWith("uploads/audio/")) {
            return "AUDIO";
        }
        return "IMAGE";
    }
}
