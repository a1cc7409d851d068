/*
 * Room queries over sync_records, where a row counts as synced only when remoteFileId is non-null
 * and above zero. Lookups by local URI, remote path, hash or remote id locate a file's record, and
 * the clear-remote updates put a row back into the unsynced state while keeping its local fields.
 * Inserts replace an existing row on primary-key conflict.
 */
package com.qualetra.cloud.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public interface SyncRecordDao {

    /**
     * Uses the same synced test as count(), so at any moment this list's size equals count().
     */
    @Query("SELECT * FROM sync_records WHERE remoteFileId IS NOT NULL AND remoteFileId > 0")
    List<SyncRecord> findAllWithRemoteFileId();

    /**
     * LIMIT 1 picks one row when several share the URI; the result is null when none match.
     */
    @Query("SELECT * FROM sync_records WHERE localUri = :localUri LIMIT 1")
    SyncRecord findByLocalUri(String localUri);

    @Query("SELECT * FROM sync_records WHERE remotePath = :remotePath LIMIT 1")
    SyncRecord findByRemotePath(String remotePath);

    /**
     * The list return type is capped at one row by LIMIT 1; it is empty when nothing matches, and
     * a null hash matches nothing.
     */
    @Query("SELECT * FROM sync_records WHERE fileHash = :fileHash LIMIT 1")
    List<SyncRecord> findByFileHash(String fileHash);

    /** 按媒体类型查询已同步记录 */
    @Query("SELECT * FROM sync_records WHERE remoteFileId IS NOT NULL AND remoteFileId > 0 AND mediaType = :mediaType")
    List<SyncRecord> findSyncedByMediaType(String mediaType);

    /** 按 localUri + fileHash 查询 */
    @Query("SELECT * FROM sync_records WHERE localUri = :localUri AND fileHash = :fileHash AND fileHash IS NOT NULL AND fileHash != '' LIMIT 1")
    SyncRecord findByUriAndHash(String localUri, String fileHash);

    /** 按远端 file_id 列表批量查询 */
    @Query("SELECT * FROM sync_records WHERE remoteFileId IN (:fileIds) AND remoteFileId IS NOT NULL AND remoteFileId > 0")
    List<SyncRecord> findByRemoteFileIds(List<Long> fileIds);

    /** 按 localUri 列表批量查询已同步记录 */
    @Query("SELECT * FROM sync_records WHERE localUri IN (:uris) AND remoteFileId IS NOT NULL AND remoteFileId > 0")
    List<SyncRecord> findByLocalUris(List<String> uris);

    /** 按远端路径列表批量查询 */
    @Query("SELECT * FROM sync_records WHERE remotePath IN (:paths)")
    List<SyncRecord> findByRemotePaths(List<String> paths);

    /** 按 fileName + fileSize 查询已同步记录 */
    @Query("SELECT * FROM sync_records WHERE fileName = :fileName AND fileSize = :fileSize AND remoteFileId IS NOT NULL AND remoteFileId > 0 LIMIT 1")
    SyncRecord findSyncedByNameAndSize(String fileName, long fileSize);

    /** 批量按 fileName + fileSize 查询（原始 SQL） */
    @RawQuery
    List<SyncRecord> findSyncedByNamesAndSizes(SupportSQLiteQuery query);

    /** 查询未完成且有哈希的记录 */
    @Query("SELECT * FROM sync_records WHERE (remoteFileId IS NULL OR remoteFileId <= 0) AND localUri IS NOT NULL AND localUri != '' AND fileHash IS NOT NULL AND fileHash != '' ORDER BY syncedAt DESC LIMIT :limit")
    List<SyncRecord> findIncompleteWithHash(int limit);

    /** 按 localUri 删除未完成的记录 */
    @Query("DELETE FROM sync_records WHERE localUri = :localUri AND (remoteFileId IS NULL OR remoteFileId <= 0)")
    void deleteIncompleteByLocalUri(String localUri);

    /** 删除旧版 URI 格式的记录 */
    @Query("DELETE FROM sync_records WHERE localUri LIKE 'StorageService:/%' AND localUri NOT LIKE 'StorageService:/HB%'")
    int deleteLegacyFileUris();

    /**
     * Removes every row with this remote path, synced or not.
     */
    @Query("DELETE FROM sync_records WHERE remotePath = :remotePath")
    void deleteByRemotePath(String remotePath);

    @Query("DELETE FROM sync_records WHERE localUri = :localUri")
    void deleteByLocalUri(String localUri);

    /**
     * Sets remoteFileId to NULL on every row holding this id, so those rows drop out of
     * findAllWithRemoteFileId and count() but remain in findAll.
     */
    @Query("UPDATE sync_records SET remoteFileId = NULL WHERE remoteFileId = :fileId")
    void clearRemoteByFileId(long fileId);

    /**
     * Same reset keyed by local URI; all rows with that URI become unsynced.
     */
    @Query("UPDATE sync_records SET remoteFileId = NULL WHERE localUri = :localUri")
    void clearRemoteByLocalUri(String localUri);

    /**
     * REPLACE works on the id primary key: a record with id 0 is given a new generated id, while
     * one carrying an existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SyncRecord record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SyncRecord> records);

    /**
     * Counts synced rows only, whereas findAll returns every row.
     */
    @Query("SELECT COUNT(*) FROM sync_records WHERE remoteFileId IS NOT NULL AND remoteFileId > 0")
    int count();

    /**
     * Newest syncedAt first.
     */
    @Query("SELECT * FROM sync_records ORDER BY syncedAt DESC")
    List<SyncRecord> findAll();

    /**
     * Removes all rows, including unsynced ones.
     */
    @Query("DELETE FROM sync_records")
    void deleteAll();
}
