/*
 * Configures Glide for the app by appending the CloudThumb loader factory to the registry and
 * turning off the manifest scan for extra modules.
 */
package com.qualetra.cloud.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public final class YybaGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // 注册自定义 ModelLoader：CloudThumb → InputStream（走 Glide 现有解码/缓存/BitmapPool 链）
        registry.append(CloudThumb.class, InputStream.class, new CloudThumbLoader.Factory(context));
    }

    /**
     * Returning false skips legacy modules declared in the manifest.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
