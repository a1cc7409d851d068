/*
 * Builds the first page of the phone gallery tab. It scans up to pageSize local items of a
 * category from offset zero, looks up their sync records by uri, drops duplicates, and returns
 * rows plus the state later pages build on. An item is skipped when its uri was already shown,
 * when a different uri is canonical for its remote path, when that remote path was already shown,
 * or when SyncRecordLookup marks it as a duplicate of a bound cloud file. Each row carries synced
 * and shared flags, and image and video pages are finally reordered newest first.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MediaListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手机相册 Tab 首屏加载：扫描首页本地媒体，并按同步记录去重。
 */
public final class PhoneTabPageLoader {

    /**
     * nextOffset counts every scanned item, not every row, so skipped duplicates still advance the
     * next scan. localExhausted is simply the inverse of hasMore.
     */
    public static final class FirstPageSnapshot {
        public final List<MediaListAdapter.MediaRow> rows;
        public final List<MediaScanner.MediaItem> thumbItems;
        public final boolean hasMore;
        public final int nextOffset;
        public final Map<String, SyncRecord> localIndex;
        public final Set<String> localMediaPaths;
        public final long oldestLocalTakenAt;
        public final boolean hasLocalMedia;
        public final boolean localExhausted;

        FirstPageSnapshot(List<MediaListAdapter.MediaRow> rows,
                          List<MediaScanner.MediaItem> thumbItems,
                          boolean hasMore,
                          int nextOffset,
                          Map<String, SyncRecord> localIndex,
                          Set<String> localMediaPaths,
                          long oldestLocalTakenAt,
                          boolean hasLocalMedia,
                          boolean localExhausted) {
            this.rows = rows;
            this.thumbItems = thumbItems;
            this.hasMore = hasMore;
            this.nextOffset = nextOffset;
            this.localIndex = localIndex;
            this.localMediaPaths = localMediaPaths;
            this.oldestLocalTakenAt = oldestLocalTakenAt;
            this.hasLocalMedia = hasLocalMedia;
            this.localExhausted = localExhausted;
        }
    }

    private PhoneTabPageLoader() {
    }

    /**
     * context must be non-null, because getApplicationContext is called on it without a check.
     */
    public static FirstPageSnapshot loadFirstPage(Context context, String category, int pageSize) {
        Context app = context.getApplicationContext();
        // The share map is read once up front and reused for every row on the page.
        Map<String, Integer> shareByPath = ServerSyncCache.peekShareByPath();
        Set<String> localPaths = new HashSet<>();
        List<MediaListAdapter.MediaRow> rows = new ArrayList<>();
        List<MediaScanner.MediaItem> thumbItems = new ArrayList<>();
        Set<String> seenUris = new HashSet<>();
        Set<String> seenRemotePaths = new HashSet<>();

        MediaScanner scanner = new MediaScanner();
        MediaScanner.MediaPage page = scanner.scanPage(app, category, 0, pageSize);

        // Only non-null uris go to the record lookup, and pageIndex is then queried by the same
        // uri strings.
        List<String> pageUris = new ArrayList<>();
        for (MediaScanner.MediaItem item : page.items) {
            if (item.uri != null) {
                pageUris.add(item.uri.toString());
            }
        }

        Map<String, SyncRecord> pageIndex = SyncRecordLookup.loadForPhonePage(app, pageUris);
        Map<String, String> canonicalUriByRemote = SyncRecordLookup.buildCanonicalUriByRemotePath(
                pageIndex.values());
        // Stays at Long.MAX_VALUE when no item has a positive takenAt, and is returned that way.
        long oldest = Long.MAX_VALUE;
        boolean hasLocal = false;
        int position = 0;

        for (MediaScanner.MediaItem item : page.items) {
            // 在页内的原始位置，跳过的条目同样计数
            int itemIndex = position++;
            // Set for every scanned item, even one dropped later, so it means the scan returned
            // anything at all.
            hasLocal = true;
            String uri = item.uri != null ? item.uri.toString() : null;
            if (uri == null || seenUris.contains(uri)) {
                continue;
            }

            if (item.relativePath != null) {
                localPaths.add(item.relativePath);
            }
            // localPaths and oldest are updated before the duplicate checks, so items skipped
            // below still count toward both.
            if (item.takenAt > 0 && item.takenAt < oldest) {
                oldest = item.takenAt;
            }

            SyncRecord rec = pageIndex.get(uri);
            // The canonical map covers every record on the page. If uris A and B both map to
            // remote path "p" and A is canonical, B is skipped even when it comes first.
            if (rec != null && rec.remotePath != null) {
                String canonicalUri = canonicalUriByRemote.get(rec.remotePath);
                // Skip when another uri is canonical for this remote path or the path is already
                // shown.
                if ((canonicalUri != null && !canonicalUri.equals(uri))
                        || seenRemotePaths.contains(rec.remotePath)) {
                    continue;
                }
            }
            // Skip an item with no record of its own that duplicates a bound cloud file.
            if (SyncRecordLookup.isDuplicateOfBoundCloudFile(app, item, rec)) {
                continue;
            }

            boolean synced = SyncStatusHelper.isSyncedByRecord(rec);
            String remotePath = rec != null ? rec.remotePath : null;
            // Registering the remote path here makes any later item bound to it skip. Empty or
            // null paths are never registered.
            if (remotePath != null && !remotePath.isEmpty()) {
                if (seenRemotePaths.contains(remotePath)) {
                    continue;
                }
                seenRemotePaths.add(remotePath);
            }

            // The share flag is looked up by remote path when the item is bound, otherwise by its
            // local relative path.
            String sharePath = remotePath != null && !remotePath.isEmpty() ? remotePath : item.relativePath;
            boolean shared = isSharedPath(sharePath, shareByPath);

            // seenUris only records uris that actually produced a row.
            seenUris.add(uri);
            rows.add(MediaListAdapter.MediaRow.local(item, synced, shared, remotePath, itemIndex));
            // Only image and video items get Glide thumbnails, so audio and document rows are left
            // out of thumbItems.
            if ("IMAGE".equals(item.mediaType)
                    || "VIDEO".equals(item.mediaType)) {
                thumbItems.add(item);
            }
        }

        // Other categories keep scan order. Sorting runs after each row has its itemIndex, so rows
        // keep their original page position.
        if ("VIDEO".equals(category)
                || "IMAGE".equals(category)) {
            sortRowsByCapturedTime(rows);
        }

        return new FirstPageSnapshot(
                rows,
                thumbItems,
                page.hasMore,
                page.items.size(),
                pageIndex,
                localPaths,
                oldest,
                hasLocal,
                !page.hasMore);
    }

    private static boolean isSharedPath(String path, Map<String, Integer> shareByPath) {
        if (path == null || shareByPath == null) {
            return false;
        }
        Integer share = shareByPath.get(path);
        // Only a stored value of exactly 1 counts as shared, and a missing path counts as not
        // shared.
        return share != null && share == 1;
    }

    private static void sortRowsByCapturedTime(List<MediaListAdapter.MediaRow> rows) {
        // The comparator is reversed for newest first. List.sort is stable, so equal times keep
        // their scan order.
        rows.sort((a, b) -> Long.compare(capturedMs(b), capturedMs(a)));
    }

    /**
     * Uses takenAt when positive, otherwise modifiedAt, so takenAt 0 with modifiedAt 1700 sorts as
     * 1700. Rows without an item sort as 0, after any row with a positive time.
     */
    private static long capturedMs(MediaListAdapter.MediaRow row) {
        if (row.item == null) {
            return 0L;
        }
        return row.item.takenAt > 0 ? row.item.takenAt : row.item.modifiedAt;
    }
}
