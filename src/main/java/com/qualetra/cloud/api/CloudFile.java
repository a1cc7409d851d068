/*
 * Plain field holder for one cloud file or directory entry, with the directory flag as a primitive
 * and the id and size as nullable boxes.
 */
package com.qualetra.cloud.api;

/**
 * 云端文件（或目录）条目。
 */
public class CloudFile {
    public Long id;
    public String name;
    public String relativePath;
    public boolean directory;
    public Long size;
    public String mimeType;
    public String fileType;
    public String createdAt;
    public String deletedAt;
    public String thumbnailPath;
}
