/*
 * Reclaims local sync records whose files are already backed up. loadCandidates reads rows that
 * have a remote id, and verifyAndPlan asks the server in batches which remote ids still exist and
 * sorts the records into a Plan. The two apply methods then act on the Plan's lists through the
 * sync DAO: records in deleteLocally lose their sync row, while records in clearRemoteOnly keep
 * the row but lose the remote link. verifyAndPlan makes only network calls; the apply methods do
 * the database writes.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.VerifySyncResponse;
import com.qualetra.cloud.api.VerifySyncValidItem;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 已备份（远端 id &gt; 0）本地回收：向服务端校验远端是否仍存在，再分两类处理——
 * 远端仍在则移除本地 sync 记录；远端已删则仅置空 sync 里的远端关联。
 */
public final class BackedUpCleanupHelper {

    /**
     * Number of records per verifySync request; 120 candidates give batches of 50, 50 and 20, so
     * three calls.
     */
    public static final int BATCH_SIZE = 50;

    private BackedUpCleanupHelper() {}

    /**
     * Result of verifyAndPlan; a record whose remoteFileId is null or not positive lands in
     * neither list.
     */
    public static final class Plan {
        /** 服务端仍存在 → 删除本地 sync 行 */
        public final List<SyncRecord> deleteLocally = new ArrayList<>();
        /** 服务端已不存在 → 仅清空 sync 的远端字段 */
        public final List<SyncRecord> clearRemoteOnly = new ArrayList<>();
    }

    /** 从本地 sync 表取出所有已关联远端 id 的候选记录 */
    public static List<SyncRecord> loadCandidates(Context context, String mediaType) {
        return filterByCategory(
                AppDatabase.getInstance(context.getApplicationContext())
                        .syncRecordDao()
                        .findAllWithRemoteFileId(),
                mediaType);
    }

    /**
     * 按媒体类型过滤：{@code mediaType} 非空时只保留该类型（未标类型的记录也保留）；
     * 为空则返回全部。
     */
    public static List<SyncRecord> filterByCategory(List<SyncRecord> records, String mediaType) {
        if (records == null) return Collections.emptyList();
        // With no type filter the input list itself is returned, including any null entries.
        if (mediaType == null || mediaType.isEmpty()) return records;
        List<SyncRecord> out = new ArrayList<>();
        for (SyncRecord r : records) {
            if (r == null) continue;
            // Records with a null mediaType pass every filter.
            if (r.mediaType != null && !mediaType.equals(r.mediaType)) continue;
            out.add(r);
        }
        return out;
    }

    /** 向服务端分批校验远端文件是否仍存在，返回 {@link Plan} */
    public static Plan verifyAndPlan(ApiClient api, List<SyncRecord> candidates) throws Exception {
        Plan plan = new Plan();
        if (candidates == null || candidates.isEmpty()) return plan;
        for (int i = 0; i < candidates.size(); i += BATCH_SIZE) {
            // subList is a view over candidates, so the list must not be changed structurally
            // while planning.
            List<SyncRecord> batch = candidates.subList(i, Math.min(i + BATCH_SIZE, candidates.size()));
            List<Long> ids = new ArrayList<>();
            for (SyncRecord r : batch) {
                if (r.remoteFileId != null && r.remoteFileId > 0) ids.add(r.remoteFileId);
            }
            // A batch with no usable ids makes no server call.
            if (ids.isEmpty()) continue;
            // An exception here propagates out of the method and the partly built Plan is
            // discarded.
            VerifySyncResponse resp = api.verifySync(ids);
            Set<Long> stillOnServer = new HashSet<>();
            if (resp.validItems != null) {
                for (VerifySyncValidItem it : resp.validItems) {
                    if (it.fileId != null) stillOnServer.add(it.fileId);
                }
            }
            for (SyncRecord r : batch) {
                if (r.remoteFileId == null || r.remoteFileId <= 0) continue;
                if (stillOnServer.contains(r.remoteFileId)) {
                    plan.deleteLocally.add(r);
                } else {
                    plan.clearRemoteOnly.add(r);
                }
            }
        }
        return plan;
    }

    /** 已失效关联：仅清空 sync 中远端字段（不删本地表行） */
    public static void applyClearRemoteOnly(Context context, List<SyncRecord> records) {
        if (records == null || records.isEmpty()) return;
        SyncRecordDao dao = AppDatabase.getInstance(context.getApplicationContext()).syncRecordDao();
        for (SyncRecord r : records) {
            // Clearing by localUri is preferred; the file id is used only when the record has no
            // localUri, and a record with neither is skipped.
            if (r.localUri != null) {
                dao.clearRemoteByLocalUri(r.localUri);
            } else if (r.remoteFileId != null) {
                dao.clearRemoteByFileId(r.remoteFileId);
            }
        }
    }

    /** 仍在服务端：从 sync 表移除记录 */
    public static void applyDeleteLocalRecords(Context context, List<SyncRecord> records) {
        if (records == null || records.isEmpty()) return;
        SyncRecordDao dao = AppDatabase.getInstance(context.getApplicationContext()).syncRecordDao();
        for (SyncRecord r : records) {
            // Rows are deleted only by localUri, so a record without one is left in place.
            if (r.localUri != null) {
                dao.deleteByLocalUri(r.localUri);
            }
        }
    }
}
