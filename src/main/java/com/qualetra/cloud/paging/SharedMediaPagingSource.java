/*
 * Supplies pages of shared media rows to Android Paging in one of two modes. Normally it pages the
 * shared-media API backward by time. It takes a prefetched first page once if one is cached, keeps
 * only items whose path matches the category, and resolves each against local sync records. In
 * sync index mode it instead pages by offset through a list of shared items built from the cached
 * sync index. The mode flag belongs to the instance and stays on: once a key or the audio fallback
 * turns it on, every later load uses the index.
 */
package com.qualetra.cloud.paging;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagingSource;
import androidx.paging.PagingState;

import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.AlbumPhotoPage;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.SyncIndexItem;
import com.qualetra.cloud.ui.MediaListAdapter;
import com.qualetra.cloud.util.ServerSyncCache;
import com.qualetra.cloud.util.SharedMediaPrefetchCache;
import com.qualetra.cloud.util.SyncRecordLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class SharedMediaPagingSource extends PagingSource<SharedLoadKey, MediaListAdapter.MediaRow> {

    public static final int PAGE_SIZE = MediaPagingFactory.PAGE_SIZE;

    private final Context appContext;
    private final ApiClient apiClient;
    private final String category;
    private final String scope;
    private final boolean myShareTab;

    /**
     * Set once the prefetched first page has been used, so a later load with no key on this
     * instance goes to the API instead.
     */
    private boolean firstCacheConsumed;
    private boolean syncIndexMode;
    /**
     * Built on the first index load and then reused, so every index page slices the same filtered
     * and sorted list.
     */
    private List<SyncIndexItem> filteredCloudItems;

    public SharedMediaPagingSource(Context context, ApiClient apiClient, String category, String scope,
                                  boolean myShareTab) {
        appContext = context.getApplicationContext();
        this.apiClient = apiClient;
        this.category = category;
        this.scope = scope;
        this.myShareTab = myShareTab;
    }

    @Override
    public boolean getKeyReuseSupported() {
        // Lets Paging accept the same key on consecutive loads; a later API page returns its own
        // key as its prevKey.
        return true;
    }

    @Nullable
    @Override
    public SharedLoadKey getRefreshKey(@NonNull PagingState<SharedLoadKey, MediaListAdapter.MediaRow> state) {
        // With no refresh key, a refresh starts again from a null key, which loadPage replaces
        // with SharedLoadKey.firstApi().
        return null;
    }

    @Nullable
    @Override
    public Object load(@NonNull LoadParams<SharedLoadKey> params,
                       @NonNull Continuation<? super LoadResult<SharedLoadKey, MediaListAdapter.MediaRow>> continuation) {
        // Hands the blocking loadPage to PagingIoHelper.withIo together with the coroutine
        // continuation, since this Java override cannot suspend by itself.
        return PagingIoHelper.withIo(() -> loadPage(params), continuation);
    }

    private LoadResult<SharedLoadKey, MediaListAdapter.MediaRow> loadPage(@NonNull LoadParams<SharedLoadKey> params)
            throws Exception {
        // firstApi() is used in place of a null key, but firstPage below still tests the raw key,
        // so prevKey and the audio fallback see the real first load.
        SharedLoadKey key = params.getKey() != null ? params.getKey() : SharedLoadKey.firstApi();

        if (key.syncIndexMode || syncIndexMode) {
            syncIndexMode = true;
            return loadSyncIndexPage(key.syncOffset);
        }

        boolean firstPage = params.getKey() == null;
        try {
            AlbumPhotoPage page = null;
            // The prefetch cache is asked only for the first page and only until it yields one; a
            // null from take leaves the flag unset, so the next first-page load asks again.
            if (firstPage && !firstCacheConsumed) {
                page = SharedMediaPrefetchCache.take(category, scope);
                if (page != null) {
                    firstCacheConsumed = true;
                }
            }
            if (page == null) {
                page = apiClient.fetchSharedMedia(scope,
                        MediaCategoryHelper.fileTypeForApi(category),
                        key.beforeTime, PAGE_SIZE);
            }

            // Later pages give their own key as prevKey, while the first page has none, which
            // stops prepending there.
            SharedLoadKey prevKey = firstPage ? null : key;
            // A missing or empty page ends appending by returning no next key.
            if (page == null || page.items == null || page.items.isEmpty()) {
                return new LoadResult.Page<>(
                        Collections.emptyList(),
                        prevKey,
                        null
                );
            }

            // Sync records are looked up once for the whole page rather than once per item.
            SyncRecordLookup.CloudPageLookup lookup = SyncRecordLookup.loadForCloudPage(appContext, page.items);
            List<MediaListAdapter.MediaRow> rows = new ArrayList<>();
            AlbumPhotoItem boundary = null;
            // Items without a path or outside the category are dropped; boundary keeps the last
            // item that was kept, and CloudAlbumPagingKeys uses it with the full item list to pick
            // the next beforeTime.
            for (AlbumPhotoItem item : page.items) {
                if (item.relativePath != null
                        && MediaCategoryHelper.matchesCategoryPath(category, item.relativePath)) {
                    rows.add(MediaListAdapter.MediaRow.sharedFromPatch(item, lookup.resolveDownload(item)));
                    boundary = item;
                }
            }

            Long nextBefore = CloudAlbumPagingKeys.nextSharedKey(
                    key.beforeTime,
                    firstPage ? null : key.beforeTime,
                    page,
                    boundary,
                    page.items);
            // A null nextBefore ends the list; otherwise the next key is an API-mode key with
            // offset 0.
            SharedLoadKey nextKey = nextBefore == null ? null
                    : new SharedLoadKey(nextBefore, 0, false);
            return new LoadResult.Page<>(rows, prevKey, nextKey);
        } catch (Exception e) {
            // Only the first page of the audio list on the "my share" tab falls back to the sync
            // index on an API error; a later page would repeat the rows already shown. Every other
            // case surfaces the error to Paging.
            if ("AUDIO".equals(category) && myShareTab && firstPage) {
                // Setting the mode here sends every later load to the index, even if Paging passes
                // an API key.
                syncIndexMode = true;
                return loadSyncIndexPage(0);
            }
            return new LoadResult.Error<>(e);
        }
    }

    @NonNull
    private LoadResult<SharedLoadKey, MediaListAdapter.MediaRow> loadSyncIndexPage(int offset) {
        // A category with no path prefix has nothing in the index, so an empty page with no keys
        // is returned.
        String prefix = MediaCategoryHelper.pathPrefixForCategory(category);
        if (prefix == null) {
            return new LoadResult.Page<>(Collections.emptyList(), null, null);
        }
        if (filteredCloudItems == null) {
            filteredCloudItems = new ArrayList<>();
            for (SyncIndexItem it : ServerSyncCache.peekSyncIndexItems()) {
                if (it.relativePath == null) {
                    continue;
                }
                if (!MediaCategoryHelper.matchesSyncIndexCategory(category, it.relativePath, prefix)) {
                    continue;
                }
                // Only entries whose share value is exactly 1 are kept; a null share is left out.
                if (it.share != null && it.share == 1) {
                    filteredCloudItems.add(it);
                }
            }
            // Sorted newest first by capture time, because b is compared to a.
            filteredCloudItems.sort((a, b) -> Long.compare(
                    MediaCategoryHelper.capturedMs(b),
                    MediaCategoryHelper.capturedMs(a)));
        }

        // With 120 matching items and a page size of 50, offsets 0, 50 and 100 give 50, 50 and 20
        // rows, and only the last page has no next key. An offset past the end yields an empty
        // page with no next key.
        int end = Math.min(offset + PAGE_SIZE, filteredCloudItems.size());
        List<AlbumPhotoItem> cloudSlice = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            cloudSlice.add(MediaCategoryHelper.toAlbumPhotoItem(filteredCloudItems.get(i)));
        }

        SyncRecordLookup.CloudPageLookup lookup = SyncRecordLookup.loadForCloudPage(appContext, cloudSlice);
        List<MediaListAdapter.MediaRow> rows = new ArrayList<>();
        for (AlbumPhotoItem patch : cloudSlice) {
            rows.add(MediaListAdapter.MediaRow.sharedFromPatch(patch, lookup.resolveDownload(patch)));
        }

        SharedLoadKey next = end < filteredCloudItems.size()
                ? new SharedLoadKey(0L, end, true) : null;
        // prevKey steps back one page size and is clamped at 0: offset 30 with size 50 gives 0.
        SharedLoadKey prevKey = offset <= 0 ? null
                : new SharedLoadKey(0L, Math.max(0, offset - PAGE_SIZE), true);
        return new LoadResult.Page<>(rows, prevKey, next);
    }
}
