/*
 * Loads pages of cloud album items for one category, keyed by a millisecond time upper bound. Each
 * load runs on the IO dispatcher, fetches up to PAGE_SIZE items before the key's time (or the
 * current time on a first load), keeps only items whose relative path matches the category, and
 * turns them into rows. CloudAlbumPagingKeys then derives the next bound from the last kept item,
 * or from the raw page when none were kept. A refresh always restarts from the newest items.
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
import com.qualetra.cloud.ui.MediaListAdapter;
import com.qualetra.cloud.util.SyncRecordLookup;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * 云端相册分页：本页末条 {@code capturedAt} 作下一页 beforeTime。
 */
public final class CloudMediaPagingSource extends PagingSource<Long, MediaListAdapter.MediaRow> {

    /**
     * Uses the factory's page size of 50, so cloud and phone requests ask for the same count.
     */
    public static final int PAGE_SIZE = MediaPagingFactory.PAGE_SIZE;

    private final Context appContext;
    private final ApiClient apiClient;
    private final String category;

    public CloudMediaPagingSource(Context context, ApiClient apiClient, String category) {
        // Stores the application context rather than the caller's context, since the source
        // outlives a single load.
        this.appContext = context.getApplicationContext();
        this.apiClient = apiClient;
        this.category = category;
    }

    /**
     * A null refresh key makes the next load see a null key, which loadPage turns into the current
     * time, so a refresh restarts from the newest items instead of the anchor position.
     */
    @Nullable
    @Override
    public Long getRefreshKey(@NonNull PagingState<Long, MediaListAdapter.MediaRow> state) {
        // 云端快照游标：刷新后从头拉取
        return null;
    }

    @Nullable
    @Override
    public Object load(@NonNull LoadParams<Long> params,
                       @NonNull Continuation<? super LoadResult<Long, MediaListAdapter.MediaRow>> continuation) {
        // The blocking network fetch and lookup run inside withIo, which resumes the paging
        // coroutine with the page or error.
        return PagingIoHelper.withIo(() -> loadPage(params), continuation);
    }

    private LoadResult<Long, MediaListAdapter.MediaRow> loadPage(@NonNull LoadParams<Long> params) {
        Long loadKey = params.getKey();
        // Example: a load with key 5000 asks for items captured before 5000, while the first load
        // (null key) uses the current time.
        long beforeTime = loadKey != null ? loadKey : System.currentTimeMillis();
        List<MediaListAdapter.MediaRow> rows = new ArrayList<>();
        try {
            AlbumPhotoPage page = apiClient.fetchAlbumPhotos(
                    MediaCategoryHelper.fileTypeForApi(category), beforeTime, PAGE_SIZE);
            if (page == null || page.items == null || page.items.isEmpty()) {
                // An empty or missing response ends paging with a null nextKey; prevKey still
                // echoes the key of this load.
                return new LoadResult.Page<>(rows, CloudAlbumPagingKeys.prevKey(loadKey), null);
            }

            // The lookup is built once from all raw items, before category filtering, and is then
            // queried per kept item.
            SyncRecordLookup.CloudPageLookup lookup = SyncRecordLookup.loadForCloudPage(appContext, page.items);
            AlbumPhotoItem tail = null;
            for (AlbumPhotoItem item : page.items) {
                // Items with no relative path or outside the category are skipped, so tail ends as
                // the last kept item in server order.
                if (item.relativePath == null
                        || !MediaCategoryHelper.matchesCategoryPath(category, item.relativePath)) {
                    continue;
                }
                tail = item;
                rows.add(MediaListAdapter.MediaRow.cloudFromPatch(item, lookup.resolveDownload(item)));
            }

            // When every item on a page is filtered out, rows is empty and nextKey moves past the
            // page's raw items, so paging goes on while the server has more.
            Long nextKey = CloudAlbumPagingKeys.nextKey(
                    beforeTime, loadKey, page, tail, rows.size());
            return new LoadResult.Page<>(rows, CloudAlbumPagingKeys.prevKey(loadKey), nextKey);
        } catch (Exception e) {
            // Any exception from the fetch, lookup or row building becomes an Error result instead
            // of escaping the coroutine.
            return new LoadResult.Error<>(e);
        }
    }

    /**
     * Allows the same key to be loaded more than once, which the prevKey equal to a page's own
     * load key relies on.
     */
    @Override
    public boolean getKeyReuseSupported() {
        return true;
    }
}
