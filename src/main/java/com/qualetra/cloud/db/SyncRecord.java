package com.qualetra.cloud.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "sync_records")
public class SyncRecord {
    /**
     * An id of 0 gets a new generated id on insert, while a set id makes REPLACE overwrite that
     * row.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /** 本地文件 URI */
    public String localUri;

    /** 本地文件路径 */
    public String localPath;

    /** 相册条目 ID */
    public Long mediaId;

    /** 远端文件路径 */
    public String remotePath;

    /** 文件内容哈希 */
    public String fileHash;

    /** 远端返回的 file_id，0/null 表示待同步 */
    public Long remoteFileId;

    /** 原始文件名 */
    public String fileName;

    /** 文件大小（字节） */
    public long fileSize;

    /** 本地文件修改时间戳 */
    public long modifiedAt;

    /** 媒体类型 */
    public String mediaType;

    /** 同步完成时间戳 */
    public long syncedAt;
}
