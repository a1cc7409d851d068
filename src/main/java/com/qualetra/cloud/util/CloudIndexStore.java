/*
 * Reads and writes the local Room copy of the cloud file index, converting between the API's
 * SyncIndexItem and the stored CloudIndexEntity. replaceAll swaps the whole index and merge
 * applies an incremental change, each inside one transaction so the delete and insert steps commit
 * together. maxUpdatedAt gives the newest stored timestamp.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.api.SyncIndexItem;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.CloudIndexEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地云端文件索引（Room）的读写封装。
 */
public final class CloudIndexStore {

    private CloudIndexStore() {}

    public static List<SyncIndexItem> loadAll(Context context) {
        List<CloudIndexEntity> rows = AppDatabase.getInstance(context).cloudIndexDao().findAll();
        List<SyncIndexItem> list = new ArrayList<>(rows.size());
        for (CloudIndexEntity e : rows) {
            list.add(toItem(e));
        }
        return list;
    }

    public static int count(Context context) {
        return AppDatabase.getInstance(context).cloudIndexDao().count();
    }

    public static long maxUpdatedAt(Context context) {
        Long v = AppDatabase.getInstance(context).cloudIndexDao().maxUpdatedAt();
        // An empty table yields 0.
        return v != null ? v : 0L;
    }

    public static void replaceAll(Context context, List<SyncIndexItem> items) {
        AppDatabase db = AppDatabase.getInstance(context);
        // Delete and insert share one transaction; a null or empty list leaves the index empty.
        db.runInTransaction(() -> {
            db.cloudIndexDao().deleteAll();
            if (items != null && !items.isEmpty()) {
                db.cloudIndexDao().upsertAll(toEntities(items));
            }
        });
    }

    public static void merge(Context context, List<SyncIndexItem> items, List<String> removedPaths) {
        AppDatabase db = AppDatabase.getInstance(context);
        db.runInTransaction(() -> {
            // Removals run before upserts, so a path both removed and present in items ends up
            // stored.
            if (removedPaths != null && !removedPaths.isEmpty()) {
                db.cloudIndexDao().deleteByPaths(removedPaths);
            }
            if (items != null && !items.isEmpty()) {
                db.cloudIndexDao().upsertAll(toEntities(items));
            }
        });
    }

    public static void clear(Context context) {
        // Runs outside a transaction, unlike replaceAll.
        AppDatabase.getInstance(context).cloudIndexDao().deleteAll();
    }

    private static List<CloudIndexEntity> toEntities(List<SyncIndexItem> items) {
        List<CloudIndexEntity> out = new ArrayList<>(items.size());
        for (SyncIndexItem item : items) {
            // Null items and items without a relativePath are dropped.
            if (item == null || item.relativePath == null) continue;
            CloudIndexEntity e = new CloudIndexEntity();
            e.relativePath = item.relativePath;
            e.sha256 = item.sha256;
            e.fileSize = item.fileSize;
            e.fileType = item.fileType;
            e.thumbnailPath = item.thumbnailPath;
            e.share = item.share;
            e.capturedAt = item.capturedAt;
            // A missing updatedAt is stored as 0, which maxUpdatedAt then counts like any other
            // value.
            e.updatedAt = item.updatedAt != null ? item.updatedAt : 0L;
            out.add(e);
        }
        return out;
    }

    private static SyncIndexItem toItem(CloudIndexEntity e) {
        SyncIndexItem item = new SyncIndexItem();
        item.relativePath = e.relativePath;
        item.sha256 = e.sha256;
        item.fileSize = e.fileSize;
        item.fileType = e.fileType;
        item.thumbnailPath = e.thumbnailPath;
        item.share = e.share;
        item.capturedAt = e.capturedAt;
        item.updatedAt = e.updatedAt;
        return item;
    }
}
