/*
 * Pages local device media for one category, keyed by scan offset. A load at offset 0 can take a
 * prepared first-page snapshot once per source instance; otherwise it scans PAGE_SIZE items at the
 * offset, loads their sync records, drops duplicates by URI, by remote path and by the lookup's
 * duplicate check, and builds rows with synced and shared flags. Every returned page is also
 * handed to the optional listener with its URI-keyed record map. firstCacheConsumed is state kept
 * across the loads of one instance.
 */
package com.qualetra.cloud.paging;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagingSource;
import androidx.paging.PagingState;

import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.ui.MediaListAdapter;
import com.qualetra.cloud.util.LocalPhoneFirstPageCache;
import com.qualetra.cloud.util.PhoneTabPageLoader;
import com.qualetra.cloud.util.SyncRecordLookup;
import com.qualetra.cloud.util.SyncStatusHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kotlin.coroutines.Continuation;

/**
 * 手机视图分页数据源。
 *
 * <p>加载第一页时优先取 {@link LocalPhoneFirstPageCache} 中的快照，
 * 命中则跳过扫描直接返回；其余页通过 {@link MediaScanner} 读取。
 *
 * <p>分页键为 Int（偏移量）。
 */
public final class PhoneMediaPagingSource extends PagingSource<Integer, MediaListAdapter.MediaRow> {

    /**
     * Receives each page's final rows together with the sync records keyed by URI string; it is
     * called from within load on the IO dispatcher.
     */
    public interface PageLoadedListener {
        void onPageLoaded(List<MediaListAdapter.MediaRow> rows,
                          Map<String, SyncRecord> recordByUri);
    }

    public static final int PAGE_SIZE = MediaPagingFactory.PAGE_SIZE; // 50

    private final Context appContext;
    private final String category;
    /**
     * Read again at every load, so share states changed between loads show up; a value of 1 for a
     * path marks it shared.
     */
    @Nullable
    private final Supplier<Map<String, Integer>> shareByPathSupplier;
    @Nullable
    private final PageLoadedListener pageLoadedListener;

    /** 是否已消费过首页缓存（仅第一页有效）。 */
    private boolean firstCacheConsumed = false;

    public PhoneMediaPagingSource(
            Context context,
            String category,
            @Nullable Supplier<Map<String, Integer>> shareByPathSupplier,
            @Nullable PageLoadedListener pageLoadedListener) {
        this.appContext = context.getApplicationContext();
        this.category = category;
        this.shareByPathSupplier = shareByPathSupplier;
        this.pageLoadedListener = pageLoadedListener;
    }

    @Nullable
    @Override
    public Integer getRefreshKey(@NonNull PagingState<Integer, MediaListAdapter.MediaRow> state) {
        // Adding PAGE_SIZE undoes the offset - PAGE_SIZE used as prevKey, e.g. a page with prevKey
        // 50 refreshes at 100, and the first page (null prevKey) refreshes at 0.
        Integer anchor = state.getAnchorPosition();
        if (anchor == null) return null;
        LoadResult.Page<Integer, MediaListAdapter.MediaRow> page =
                state.closestPageToPosition(anchor);
        if (page == null) return null;
        return page.getPrevKey() != null
                ? page.getPrevKey() + PAGE_SIZE
                : 0;
    }

    @Nullable
    @Override
    public Object load(@NonNull LoadParams<Integer> params,
                       @NonNull Continuation<? super LoadResult<Integer, MediaListAdapter.MediaRow>> continuation) {
        return PagingIoHelper.withIo(() -> loadPage(params), continuation);
    }

    private LoadResult<Integer, MediaListAdapter.MediaRow> loadPage(@NonNull LoadParams<Integer> params) {
        // A null key is the first load and starts at offset 0.
        final int offset = params.getKey() != null ? params.getKey() : 0;

        Map<String, Integer> shareByPath = shareByPathSupplier != null
                ? shareByPathSupplier.get() : Collections.emptyMap();

        // ── 优先消费首页缓存（仅第一页）──────────────────────────────
        if (offset == 0 && !firstCacheConsumed) {
            PhoneTabPageLoader.FirstPageSnapshot snapshot = LocalPhoneFirstPageCache.take(category);
            // The flag is set only on a hit, so a miss lets a later offset-0 load try the cache
            // again, while after a hit every offset-0 load scans.
            if (snapshot != null) {
                firstCacheConsumed = true;
                if (pageLoadedListener != null) {
                    pageLoadedListener.onPageLoaded(snapshot.rows, snapshot.localIndex);
                }
                // Snapshot rows are returned as they are, without the dedup and sort of the scan
                // path, and nextOffset is used only when hasMore is set.
                return new LoadResult.Page<>(
                        snapshot.rows,
                        null,
                        snapshot.hasMore ? snapshot.nextOffset : null);
            }
        }

        // ── 正常路径：扫描本地媒体 ─────────────────────────────────
        List<String> localUris = new ArrayList<>();
        MediaScanner.MediaPage scanPage = new MediaScanner().scanPage(appContext, category, offset, PAGE_SIZE);
        for (MediaScanner.MediaItem item : scanPage.items) {
            if (item.uri != null) {
                localUris.add(item.uri.toString());
            }
        }

        Map<String, SyncRecord> localIndex = SyncRecordLookup.loadForPhonePage(appContext, localUris);
        // An item whose record's remote path maps to a different URI here is skipped, so one
        // remote file shows as one local row.
        Map<String, String> canonicalUriByRemotePath =
                SyncRecordLookup.buildCanonicalUriByRemotePath(localIndex.values());

        List<MediaListAdapter.MediaRow> rows = new ArrayList<>();
        Set<String> seenPageUris = new HashSet<>();
        Set<String> seenPageRemotePaths = new HashSet<>();
        // 当前条目在扫描页中的下标（含被跳过的条目）
        int scanIndex = 0;

        // scanIndex rises in every branch, including skips, so it always equals the item's
        // position in scanPage.items.
        for (MediaScanner.MediaItem item : scanPage.items) {
            String uriStr = item.uri != null ? item.uri.toString() : null;
            // Items with no URI, or a URI already taken on this page, are skipped.
            if (uriStr == null || seenPageUris.contains(uriStr)) {
                scanIndex++;
                continue;
            }
            SyncRecord rec = localIndex.get(uriStr);
            if (rec != null && rec.remotePath != null) {
                String canonicalUri = canonicalUriByRemotePath.get(rec.remotePath);
                if (canonicalUri != null && !canonicalUri.equals(uriStr)) {
                    scanIndex++;
                    continue;
                }
                if (seenPageRemotePaths.contains(rec.remotePath)) {
                    scanIndex++;
                    continue;
                }
            }
            // An item with no record of its own that matches a synced file is a duplicate of it.
            if (SyncRecordLookup.isDuplicateOfBoundCloudFile(appContext, item, rec)) {
                scanIndex++;
                continue;
            }

            boolean synced = SyncStatusHelper.isSyncedByRecord(rec);
            String remotePath = rec != null ? rec.remotePath : null;

            // Only non-empty remote paths are tracked, so items without one never block each
            // other.
            if (remotePath != null && !remotePath.isEmpty()) {
                if (seenPageRemotePaths.contains(remotePath)) {
                    scanIndex++;
                    continue;
                }
                seenPageRemotePaths.add(remotePath);
            }

            // Share state is looked up by remote path when there is one, else by the scanned
            // relative path.
            String pathForShare = remotePath != null && !remotePath.isEmpty()
                    ? remotePath : item.relativePath;
            boolean shared = isSharedPath(pathForShare, shareByPath);

            seenPageUris.add(uriStr);
            // The position is the item's absolute scan index, e.g. the third scanned item at
            // offset 50 gets 52 even if an earlier one was skipped.
            rows.add(MediaListAdapter.MediaRow.local(
                    item, synced, shared, remotePath,
                    offset + scanIndex));
            scanIndex++;
        }

        // Sorting applies to VIDEO and IMAGE only, and only within this page; rows are not
        // reordered across pages.
        if (MediaCategoryHelper.sortByCapturedTime("phone", category)) {
            MediaCategoryHelper.sortRowsByCapturedTime(rows);
        }

        // The next offset advances by scanned items, not rows, e.g. offset 0 with 50 scanned and 3
        // skipped gives 50, so skipped items are not scanned again.
        Integer nextKey = scanPage.hasMore ? offset + scanPage.items.size() : null;
        if (pageLoadedListener != null) {
            // The listener sees the rows after sorting, on the same thread as the load.
            pageLoadedListener.onPageLoaded(rows, localIndex);
        }

        // The first page has no previous key; the others name the page before them.
        return new LoadResult.Page<>(rows, offset == 0 ? null : offset - PAGE_SIZE, nextKey);
    }

    private static boolean isSharedPath(@Nullable String path, Map<String, Integer> shareByPath) {
        if (path == null || shareByPath == null) return false;
        Integer v = shareByPath.get(path);
        // Only a stored value of 1 counts as shared; a missing path or any other value does not.
        return v != null && v == 1;
    }
}
