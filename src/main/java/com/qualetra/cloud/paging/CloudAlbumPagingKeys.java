package com.qualetra.cloud.paging;

import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.AlbumPhotoPage;

import java.util.List;

/**
 * 家人相册游标：用末项 {@link AlbumPhotoItem#capturedAt} 作下一页 beforeTime。
 */
final class CloudAlbumPagingKeys {

    private CloudAlbumPagingKeys() {
    }

    /**
     * 计算下一页 key。
     *
     * @param beforeTimeMs 本页时间上界（首次为 now）
     * @param loadKey      本页请求的 key；首次为 null
     * @param page         本页响应
     * @param tail         本页最后一条匹配当前分类的条目
     * @param rowCount     过滤分类后写入 Paging 的行数
     */
    static Long nextKey(long beforeTimeMs, Long loadKey, AlbumPhotoPage page, AlbumPhotoItem tail, int rowCount) {
        // Null ends paging when the server reports no more data.
        if (page == null || !page.hasMore) {
            return null;
        }
        // When no row on this page matched the category, the raw page's last timed item moves
        // the cursor past it.
        if (rowCount <= 0 || tail == null) {
            tail = lastItemWithCapturedAt(page.items);
            if (tail == null) {
                return null;
            }
        }
        // A tail without a positive capture time gives no usable cursor, so paging stops.
        if (tail.capturedAt == null || tail.capturedAt <= 0L) {
            return null;
        }
        long nextBefore = tail.capturedAt;
        // Keep the cursor strictly below this page's upper bound so the next request cannot return
        // the same items. For example, beforeTimeMs 1000 and tail 1000 give 999.
        if (nextBefore >= beforeTimeMs) {
            nextBefore = beforeTimeMs - 1L;
        }
        // Also keep it strictly below the key that loaded this page, so successive keys always
        // decrease.
        if (loadKey != null && nextBefore >= loadKey) {
            nextBefore = loadKey - 1L;
        }
        if (nextBefore <= 0L) {
            return null;
        }
        return nextBefore;
    }

    /**
     * 共享分类游标：优先用过滤后末条时间，无时间时回退到原始列表中最后一条有时间的项。
     *
     * @param rawPageFallback 过滤后最后一条无时间时，回退到原始 API 列表最后一条有时间的项
     */
    static Long nextSharedKey(
            long beforeTimeMs,
            Long loadKey,
            AlbumPhotoPage page,
            AlbumPhotoItem filteredTail,
            List<AlbumPhotoItem> rawPageFallback) {
        if (page == null || !page.hasMore) {
            return null;
        }
        AlbumPhotoItem anchor = filteredTail;
        // If the filtered tail has no time, take the last timed item of the raw page so paging can
        // still move past a page where nothing matched.
        if (anchor == null || anchor.capturedAt == null || anchor.capturedAt <= 0L) {
            anchor = lastItemWithCapturedAt(rawPageFallback);
        }
        if (anchor == null || anchor.capturedAt == null || anchor.capturedAt <= 0L) {
            return null;
        }
        long nextBefore = anchor.capturedAt;
        if (nextBefore >= beforeTimeMs) {
            nextBefore = beforeTimeMs - 1L;
        }
        if (loadKey != null && nextBefore >= loadKey) {
            nextBefore = loadKey - 1L;
        }
        // Null unless the cursor is positive and strictly below both bounds.
        if (nextBefore <= 0L || nextBefore >= beforeTimeMs) {
            return null;
        }
        if (loadKey != null && nextBefore >= loadKey) {
            return null;
        }
        return nextBefore;
    }

    private static AlbumPhotoItem lastItemWithCapturedAt(List<AlbumPhotoItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            AlbumPhotoItem item = items.get(i);
            if (item != null && item.capturedAt != null && item.capturedAt > 0L) {
                return item;
            }
        }
        return null;
    }

    /**
     * The previous key is this page's own key, so the same key can appear twice.
     */
    static Long prevKey(Long loadKey) {
        return loadKey;
    }
}
