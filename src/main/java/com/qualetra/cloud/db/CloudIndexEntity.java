/*
 * One row of cloud_index, keyed by a non-null relativePath; every other column is nullable and is
 * bound and read field by field.
 */
package com.qualetra.cloud.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cloud_index")
public class CloudIndexEntity {
    @PrimaryKey
    @NonNull
    public String relativePath;

    public String sha256;
    public Long fileSize;
    public String fileType;
    public String thumbnailPath;
    public Integer share;
    public Long capturedAt;
    public Long updatedAt;
}
