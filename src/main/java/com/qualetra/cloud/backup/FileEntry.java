/*
 * Models one row of a local file browser: either a folder-like row built from a DirectoryNode or
 * FileGroup, or a single media file built from a MediaFile, always through the three static
 * factories. Folder rows carry a path and counts with every media field null or zero, while file
 * rows carry media metadata with the directory fields empty. Only backupStatus and backupSource
 * can change after construction; status starts UNCHECKED.
 */
package com.qualetra.cloud.backup;

import android.net.Uri;

/**
 * 统一文件条目模型（目录/文件）
 */
public class FileEntry {

    /**
     * UNCHECKED is the starting value; FileHashVerifyScheduler reports only BACKED_UP or
     * NOT_BACKED_UP per position.
     */
    public enum BackupStatus {
        UNCHECKED,
        BACKED_UP,
        NOT_BACKED_UP
    }

    public final boolean isDirectory;
    public final String dirFullPath;
    public final int childDirCount;
    public final int totalFileCount;

    public final Uri mediaUri;
    public final long mediaId;
    public final String name;
    public final long size;
    public final String mediaType;
    public final long modifiedAt;
    public final long takenAt;
    public final String relativePath;

    public BackupStatus backupStatus = BackupStatus.UNCHECKED;
    /**
     * Stays null until a caller assigns it.
     */
    public String backupSource;

    private FileEntry(boolean isDirectory, String dirFullPath, int childDirCount, int totalFileCount,
                      Uri mediaUri, long mediaId, String name, long size, String mediaType,
                      long modifiedAt, long takenAt, String relativePath) {
        this.isDirectory = isDirectory;
        this.dirFullPath = dirFullPath;
        this.childDirCount = childDirCount;
        this.totalFileCount = totalFileCount;
        this.mediaUri = mediaUri;
        this.mediaId = mediaId;
        this.name = name;
        this.size = size;
        this.mediaType = mediaType;
        this.modifiedAt = modifiedAt;
        this.takenAt = takenAt;
        this.relativePath = relativePath;
    }

    public static FileEntry directory(LocalFileBrowser.DirectoryNode node) {
        return new FileEntry(true, node.fullPath, node.children.size(), node.totalFileCount,
                null, 0, node.name, 0, null, 0, 0, null);
    }

    public static FileEntry group(LocalFileBrowser.FileGroup group) {
        // Spaces only the display name, e.g. "DCIM/Camera" shows as "DCIM / Camera", while
        // dirFullPath keeps the original path for the selection key.
        String display = group.relativePath.replace("/", " / ");
        // Groups report zero child directories because they are flat.
        return new FileEntry(true, group.relativePath, 0, group.fileCount,
                null, 0, display, 0, null, 0, 0, null);
    }

    public static FileEntry file(LocalFileBrowser.MediaFile mediaFile) {
        return new FileEntry(false, null, 0, 0,
                mediaFile.uri, mediaFile.mediaId, mediaFile.fileName, mediaFile.fileSize,
                mediaFile.mediaType, mediaFile.modifiedAt, mediaFile.takenAt, mediaFile.relativePath);
    }

    /**
     * Returns the same flag as isDir, so these two calls cannot tell a group from a directory.
     */
    public boolean isGroup() {
        return isDirectory;
    }

    public boolean isDir() {
        return isDirectory;
    }

    /**
     * Only file rows are readable; both directories and groups return false.
     */
    public boolean canRead() {
        return !isDirectory;
    }

    /**
     * The "dir:" prefix keeps folder keys such as "dir:DCIM/Camera" apart from file keys; a file
     * without a URI falls back to its name, so two such files with the same name share a key.
     */
    public String getSelectionKey() {
        if (isDirectory) {
            return "dir:" + dirFullPath;
        }
        return mediaUri != null ? mediaUri.toString() : name;
    }

    public boolean isBackedUp() {
        return backupStatus == BackupStatus.BACKED_UP;
    }
}
