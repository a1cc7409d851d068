/*
 * Maps category strings to the API file type and to the relative-path prefixes that decide whether
 * a cloud or sync-index item belongs to a category. It also orders rows newest first by capture
 * time. Unknown categories fall back to PHOTO for the API and to the photos/ prefix for cloud
 * matching. The paging sources call these helpers while building rows.
 */
package com.qualetra.cloud.paging;

import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.SyncIndexItem;
import com.qualetra.cloud.ui.MediaListAdapter;

import java.util.List;

/**
 * 云盘分页分类与路径工具。
 */
public final class MediaCategoryHelper {

    private MediaCategoryHelper() {
    }

    /**
     * Any other category, including IMAGE, OTHER and null, maps to PHOTO; comparing from the
     * literal side keeps a null category from throwing.
     */
    public static String fileTypeForApi(String category) {
        if ("VIDEO".equals(category)) {
            return "VIDEO";
        }
        if ("AUDIO".equals(category)) {
            return "AUDIO";
        }
        if ("DOCUMENT".equals(category)) {
            return "DOCUMENT";
        }
        return "PHOTO";
    }

    /**
     * 云端分页条目是否属于当前分类。
     */
    public static boolean matchesCategoryPath(String category, String relativePath) {
        // The category must not be null here: a switch on a null string throws
        // NullPointerException.
        if (relativePath == null) {
            return false;
        }
        switch (category) {
            case "VIDEO":
                return relativePath.startsWith("videos/");
            case "AUDIO":
                // Audio accepts two prefixes, so both "audio/a.mp3" and "uploads/audio/a.mp3"
                // match.
                return relativePath.startsWith("audio/")
                        || relativePath.startsWith("uploads/audio/");
            case "DOCUMENT":
                return relativePath.startsWith("uploads/documents/");
            case "IMAGE":
            // IMAGE and any unlisted category, including OTHER, are matched against photos/.
            default:
                return relativePath.startsWith("photos/");
        }
    }

    /**
     * Unlike matchesCategoryPath, an unlisted category yields null, and AUDIO gives only "audio/",
     * not "uploads/audio/".
     */
    public static String pathPrefixForCategory(String category) {
        switch (category) {
            case "VIDEO":
                return "videos/";
            case "AUDIO":
                return "audio/";
            case "IMAGE":
                return "photos/";
            case "DOCUMENT":
                return "uploads/documents/";
            case "OTHER":
                return "uploads/other/";
            default:
                return null;
        }
    }

    /**
     * 同步索引条目是否属于当前分类。
     */
    public static boolean matchesSyncIndexCategory(String category, String relativePath, String pathPrefix) {
        // For these three categories the pathPrefix argument is ignored; any other category needs
        // both a non-null path and a non-null prefix, e.g. DOCUMENT with "uploads/documents/".
        if ("AUDIO".equals(category)
                || "VIDEO".equals(category)
                || "IMAGE".equals(category)) {
            return matchesCategoryPath(category, relativePath);
        }
        return relativePath != null && pathPrefix != null && relativePath.startsWith(pathPrefix);
    }

    /** 手机 Tab 视频/图片按拍摄时间倒序（新在前）。 */
    public static boolean sortByCapturedTime(String tabType, String category) {
        return "phone".equals(tabType)
                && ("VIDEO".equals(category) || "IMAGE".equals(category));
    }

    public static void sortRowsByCapturedTime(List<MediaListAdapter.MediaRow> rows) {
        // Comparing b before a gives descending order; rows with no usable time count as 0 and
        // sink to the end, and List.sort keeps equal times in their prior order.
        rows.sort((a, b) -> Long.compare(capturedMs(b), capturedMs(a)));
    }

    public static long capturedMs(SyncIndexItem item) {
        if (item != null && item.capturedAt != null && item.capturedAt > 0) {
            return item.capturedAt;
        }
        return 0L;
    }

    public static long capturedMs(MediaListAdapter.MediaRow row) {
        if (row.item != null) {
            // Local rows use takenAt, then modifiedAt, then 0; only rows without a local item fall
            // through to the cloud item's capturedAt.
            if (row.item.takenAt > 0) {
                return row.item.takenAt;
            }
            return row.item.modifiedAt > 0 ? row.item.modifiedAt : 0L;
        }
        if (row.cloudItem != null && row.cloudItem.capturedAt != null && row.cloudItem.capturedAt > 0) {
            return row.cloudItem.capturedAt;
        }
        return 0L;
    }

    /**
     * 将同步索引条目转换为 {@link AlbumPhotoItem}。
     */
    public static AlbumPhotoItem toAlbumPhotoItem(SyncIndexItem item) {
        // Only these six fields are copied, one to one, from the sync index item.
        AlbumPhotoItem photo = new AlbumPhotoItem();
        photo.relativePath = item.relativePath;
        photo.sha256 = item.sha256;
        photo.fileSize = item.fileSize;
        photo.thumbnailPath = item.thumbnailPath;
        photo.share = item.share;
        photo.capturedAt = item.capturedAt;
        return photo;
    }
}
