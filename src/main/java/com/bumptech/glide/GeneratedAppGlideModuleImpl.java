/*
 * Bridges Glide's generated-module hook to YybaGlideModule. The constructor creates one
 * YybaGlideModule, and Glide's option, component-registration and manifest-parsing calls are all
 * forwarded to that instance. No module class is excluded, and every request manager is built as a
 * GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.qualetra.cloud.glide.GlideRequests;
import com.qualetra.cloud.glide.YybaGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's @GlideModule: Glide loads this class by
 * name and applies YybaGlideModule through it, and request managers are GlideRequests.
 * The processor itself is not run, since it would write a second GlideRequest and GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final YybaGlideModule appGlideModule;

  GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new YybaGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means no module Glide finds by other means is skipped.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // The constructor reference matches the factory's arguments, so every RequestManager that
    // Glide's retriever creates is a GlideRequests.
    return GlideRequests::new;
  }
}
