/*
 * Room access interface for the cloud_index table, keyed on relativePath: bulk insert-or-replace,
 * full and path-list deletes, a full read, a row count and the newest updatedAt.
 */
package com.qualetra.cloud.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CloudIndexDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<CloudIndexEntity> items);

    @Query("DELETE FROM cloud_index")
    void deleteAll();

    @Query("SELECT * FROM cloud_index")
    List<CloudIndexEntity> findAll();

    /**
     * Returns null when the table is empty or every updatedAt is NULL.
     */
    @Query("SELECT MAX(updatedAt) FROM cloud_index")
    Long maxUpdatedAt();

    @Query("SELECT COUNT(*) FROM cloud_index")
    int count();

    @Query("DELETE FROM cloud_index WHERE relativePath IN (:paths)")
    void deleteByPaths(List<String> paths);
}
