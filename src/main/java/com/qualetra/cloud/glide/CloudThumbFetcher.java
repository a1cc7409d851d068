/*
 * Fetches one remote thumbnail for Glide by downloading its bytes on a background pool and handing
 * them back as an in-memory stream. Each load builds its own PrefsManager and ApiClient from the
 * application context. It then calls downloadThumbnailBytes with the model's path and owner and
 * reports either the stream or the failure through the callback.
 */
package com.qualetra.cloud.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.util.PrefsManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CloudThumbFetcher implements DataFetcher<InputStream> {

    /**
     * The pool is static, so all fetchers share at most three concurrent downloads, and later
     * loads wait in its queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Context context;
    private final CloudThumb model;

    CloudThumbFetcher(Context context, CloudThumb model) {
        this.context = context.getApplicationContext();
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        EXECUTOR.execute(() -> {
            try {
                PrefsManager prefs = new PrefsManager(context);
                ApiClient api = new ApiClient(prefs);
                byte[] bytes = api.downloadThumbnailBytes(model.relativePath, model.ownerId);
                // Null and zero-length bodies count as failures, so the error path runs instead of
                // decoding an empty stream.
                if (bytes == null || bytes.length == 0) {
                    callback.onLoadFailed(new Exception("empty thumbnail"));
                    return;
                }
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        });
    }

    @Override public void cleanup() {}
    @Override public void cancel() {}
    @Override public Class<InputStream> getDataClass() { return InputStream.class; }
    /**
     * REMOTE lets Glide's default automatic disk strategy cache the downloaded source data.
     */
    @Override public DataSource getDataSource() { return DataSource.REMOTE; }
}
