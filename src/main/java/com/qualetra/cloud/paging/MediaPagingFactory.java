/*
 * Builds the three paging sources used by the media lists: phone pages keyed by scan offset, cloud
 * pages keyed by a time bound, and shared pages keyed by SharedLoadKey. It also holds the page
 * size both the phone and cloud sources use. Tab type strings are turned here into the shared
 * source's scope and mode.
 */
package com.qualetra.cloud.paging;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.paging.PagingSource;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.ui.MediaListAdapter;

import java.util.Map;
import java.util.function.Supplier;

/**
 * 云盘 {@link androidx.paging.PagingSource} 工厂；各数据源实现见同包独立类。
 */
public final class MediaPagingFactory {

    public static final int PAGE_SIZE = 50;

    private MediaPagingFactory() {
    }

    public static PagingSource<Integer, MediaListAdapter.MediaRow> createPhone(
            Context context,
            String category,
            @Nullable Supplier<Map<String, Integer>> shareByPathSupplier,
            @Nullable PhoneMediaPagingSource.PageLoadedListener pageLoadedListener) {
        return new PhoneMediaPagingSource(context, category, shareByPathSupplier, pageLoadedListener);
    }

    public static PagingSource<Long, MediaListAdapter.MediaRow> createCloud(
            Context context,
            ApiClient apiClient,
            String category) {
        return new CloudMediaPagingSource(context, apiClient, category);
    }

    public static PagingSource<SharedLoadKey, MediaListAdapter.MediaRow> createShared(
            Context context,
            ApiClient apiClient,
            String category,
            String tabType) {
        // Only the "family" tab uses the family scope; every other tab type, including "my_share"
        // and null, uses "mine".
        String apiScope = "family".equals(tabType)
                ? "family"
                : "mine";
        // Only "my_share" sets mineTab, so a "mine" scope may come with either mode.
        boolean mineTab = "my_share".equals(tabType);
        return new SharedMediaPagingSource(context, apiClient, category, apiScope, mineTab);
    }
}
