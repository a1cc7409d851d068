/*
 * A resumable upload job stored in upload_tasks; status starts as PENDING and uploadedChunks as
 * the text "[]", and UploadTaskDao selects PENDING and UPLOADING rows and deletes COMPLETE ones.
 */
package com.qualetra.cloud.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "upload_tasks")
public class UploadTask {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String localUri;
    public String fileName;
    public long fileSize;
    public String mediaType;
    public String relativePath;

    @NonNull
    public String status = "PENDING";

    public String uploadId;
    public int totalChunks;

    @NonNull
    public String uploadedChunks = "[]";

    public String fileHash;
    public long createdAt;
    public long updatedAt;
    public String errorMessage;
}
