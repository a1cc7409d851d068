/*
 * Queue access for upload_tasks: findPending returns unfinished tasks oldest first, insert returns
 * the new row id, update overwrites the row matched by id, and the deletes drop completed or all
 * tasks.
 */
package com.qualetra.cloud.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface UploadTaskDao {

    @Query("SELECT * FROM upload_tasks WHERE status IN ('PENDING', 'UPLOADING') ORDER BY createdAt ASC")
    List<UploadTask> findPending();

    @Query("SELECT * FROM upload_tasks WHERE localUri = :localUri LIMIT 1")
    UploadTask findByUri(String localUri);

    /**
     * Uses the default conflict strategy, which aborts and throws on an id clash instead of
     * replacing.
     */
    @Insert
    long insert(UploadTask task);

    @Update
    void update(UploadTask task);

    @Query("DELETE FROM upload_tasks WHERE status = 'COMPLETE'")
    void deleteCompleted();

    @Query("DELETE FROM upload_tasks")
    void deleteAll();
}
