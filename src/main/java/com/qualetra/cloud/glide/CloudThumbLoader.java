/*
 * Maps CloudThumb models to CloudThumbFetcher for Glide. handles rejects a null or empty
 * relativePath, and buildLoadData returns null in the same case. Otherwise the source key is an
 * ObjectKey over the model, so cache hits depend on CloudThumb.equals and hashCode. The requested
 * width and height play no part in the fetch.
 */
package com.qualetra.cloud.glide;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public final class CloudThumbLoader implements ModelLoader<CloudThumb, InputStream> {

    private final Context context;

    CloudThumbLoader(Context context) { this.context = context.getApplicationContext(); }

    @Override
    public LoadData<InputStream> buildLoadData(CloudThumb model, int width, int height, Options options) {
        if (model.relativePath == null || model.relativePath.isEmpty()) return null;
        return new LoadData<>(new ObjectKey(model), new CloudThumbFetcher(context, model));
    }

    @Override public boolean handles(CloudThumb model) {
        return model.relativePath != null && !model.relativePath.isEmpty();
    }

    /**
     * YybaGlideModule appends this factory to the registry. Each build call returns a new loader
     * over the same application context.
     */
    public static final class Factory implements ModelLoaderFactory<CloudThumb, InputStream> {
        private final Context context;
        public Factory(Context context) { this.context = context.getApplicationContext(); }
        @Override public ModelLoader<CloudThumb, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new CloudThumbLoader(context);
        }
        @Override public void teardown() {}
    }
}
