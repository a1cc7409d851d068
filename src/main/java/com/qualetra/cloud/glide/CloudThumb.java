/*
 * Identifies a remote thumbnail by relativePath and ownerId. Equality and hash use both fields and
 * tolerate nulls, so an instance can serve directly as Glide's cache key.
 */
package com.qualetra.cloud.glide;

import java.util.Objects;

/** 远端缩略图模型：relativePath + ownerId 构成缓存 key。 */
public final class CloudThumb {
    public final String relativePath;
    /**
     * A null ownerId is allowed, and it compares equal only to another null.
     */
    public final Long ownerId;

    public CloudThumb(String relativePath, Long ownerId) {
        this.relativePath = relativePath;
        this.ownerId = ownerId;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudThumb)) return false;
        CloudThumb that = (CloudThumb) o;
        return Objects.equals(relativePath, that.relativePath) && Objects.equals(ownerId, that.ownerId);
    }

    @Override public int hashCode() { return Objects.hash(relativePath, ownerId); }
}
