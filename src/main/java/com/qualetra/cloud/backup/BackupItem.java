/*
 * Immutable description of one media item to back up, holding the values the engine passes to
 * ChunkUploader.uploadMedia along with the file size.
 */
package com.qualetra.cloud.backup;

import android.net.Uri;

public class BackupItem {
    public final Uri mediaUri;
    public final long mediaId;
    public final String fileName;
    public final long fileSize;
    public final String mediaType;
    public final long lastModified;
    public final long takenAt;
    public final String relativePath;

    /**
     * Stores the values as given with no checks, so null strings or a null URI pass through
     * unchanged.
     */
    public BackupItem(Uri mediaUri, long mediaId, String fileName,
                      long fileSize, String mediaType, long lastModified, long takenAt, String relativePath) {
        this.mediaUri = mediaUri;
        this.mediaId = mediaId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mediaType = mediaType;
        this.lastModified = lastModified;
        this.takenAt = takenAt;
        this.relativePath = relativePath;
    }
}
