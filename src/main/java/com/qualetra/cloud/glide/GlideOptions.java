package com.qualetra.cloud.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options type of GlideRequests (what Glide's annotation processor would
 * generate, without the static shortcuts nothing here calls).
 */
public final class GlideOptions extends RequestOptions {
}
