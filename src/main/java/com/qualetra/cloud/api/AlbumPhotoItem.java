/*
 * Holds one photo entry from a paged album response as public fields, plus a helper that turns the
 * text owner id into a number.
 */
package com.qualetra.cloud.api;

/**
 * 云相册分页响应中的单张图片。
 */
public class AlbumPhotoItem {
    public Long fileId;
    public String relativePath;
    public String thumbnailPath;
    public Long fileSize;
    public String sha256;
    public Long capturedAt;
    public Integer share;
    public String ownerUserId;
    public String ownerUsername;
    public String ownerDisplayName;

    /**
     * Returns null when ownerUserId is null, empty or not a valid long, so "42" gives 42 but "abc"
     * gives null; callers must handle null.
     */
    public Long ownerIdAsLong() {
        if (ownerUserId == null || ownerUserId.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(ownerUserId);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
