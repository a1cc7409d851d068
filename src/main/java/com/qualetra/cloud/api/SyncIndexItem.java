/*
 * Plain field holder for one entry of a sync index page, keyed by relative path with hash, size
 * and times.
 */
package com.qualetra.cloud.api;

/**
 * 同步索引列表项。
 */
public class SyncIndexItem {
    public String relativePath;
    public String sha256;
    public Long updatedAt;
    public String fileType;
    public Long fileSize;
    public Long capturedAt;
    public Integer share;
    public String thumbnailPath;
}
