/*
 * Room database with three entity tables, opened once per process as a lazily built singleton. Two
 * DAOs come from Room's generated code through the abstract getters. The cloud index DAO is
 * created here on first use and then reused for the life of the instance.
 */
package com.qualetra.cloud.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * 本地数据库：同步记录、上传任务与云端文件索引。
 * cloudIndexDao() is concrete on purpose: Room generates a DAO only for abstract getters, and
 * CloudIndexDao_Impl is committed by hand.
 */
@Database(entities = {SyncRecord.class, UploadTask.class, CloudIndexEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DB_NAME = "yyba_cloud.db";

    // Volatile plus the second null check inside the class lock means concurrent first callers all
    // get the one database that gets built.
    private static volatile AppDatabase instance;
    private volatile CloudIndexDao cloudIndexDao;

    public abstract SyncRecordDao syncRecordDao();

    public abstract UploadTaskDao uploadTaskDao();

    public CloudIndexDao cloudIndexDao() {
        if (cloudIndexDao == null) {
            synchronized (this) {
                if (cloudIndexDao == null) {
                    // Built at most once per database instance; locking on the instance makes
                    // concurrent callers share the same DAO.
                    cloudIndexDao = new CloudIndexDao_Impl(this);
                }
            }
        }
        return cloudIndexDao;
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used, so the process-wide singleton holds no
                    // reference to whichever Activity asked first.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                            .build();
                }
            }
        }
        return instance;
    }
}
