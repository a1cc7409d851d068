/*
 * Builds in-memory maps from sync_records rows keyed by local URI, remote path, remote file id or
 * file name plus size, so callers can resolve many items with a few batched DAO queries instead of
 * one query per item. The batched loaders split their input into groups of BATCH_SIZE, and the
 * merge helpers decide which row wins when several rows share a key. loadForPhonePage and
 * loadForCloudPage combine these loaders for the two page types. CloudPageLookup holds the loaded
 * maps and tries file id, then remote path, then name and size. A separate counter checks synced
 * records against MediaStore using batched IN queries.
 */
package com.qualetra.cloud.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;
import com.qualetra.cloud.sync.MediaScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按 local_uri / remote_path / remote_file_id 从 sync_records 拉进 Map，避免逐项查库。
 */
public final class SyncRecordLookup {

    /** sync_records 分批 IN 查询时每批的最大条数。 */
    public static final int BATCH_SIZE = 50;

    /**
     * Private constructor, so the class is only used through its static helpers and nested types.
     */
    private SyncRecordLookup() {
    }

    /** 将已有记录列表按 local_uri 建索引。 */
    public static Map<String, SyncRecord> indexByLocalUri(List<SyncRecord> records) {
        // A later row with the same local_uri overwrites an earlier one, so the last row in list
        // order wins; unlike mergeLocalUriBatch, there is no preference here for synced rows. A
        // null list gives an empty, mutable map.
        Map<String, SyncRecord> out = new HashMap<>();
        if (records == null) {
            return out;
        }
        for (SyncRecord r : records) {
            if (r != null && r.localUri != null) {
                out.put(r.localUri, r);
            }
        }
        return out;
    }

    /**
     * 同一 local_uri 有多行时，优先保留 remote_file_id 大于 0 者。
     */
    private static void mergeLocalUriBatch(Map<String, SyncRecord> target,
                                           List<SyncRecord> batch) {
        if (batch == null) {
            return;
        }
        for (SyncRecord r : batch) {
            if (r == null || r.localUri == null) {
                continue;
            }
            // The first row seen for a URI is kept unless a later row has a positive remoteFileId
            // and the kept row does not. For example, rows with ids null then 7 keep the row with
            // 7, while rows with 7 then 9 keep 7. Because target is shared across every batch of
            // loadByLocalUris, this rule also holds across batch boundaries.
            SyncRecord prev = target.get(r.localUri);
            if (prev == null || preferSyncedRecord(r, prev)) {
                target.put(r.localUri, r);
            }
        }
    }

    /**
     * Returns true only when a counts as synced and b does not. A remoteFileId of zero or below
     * counts as unsynced, so two synced rows never replace each other.
     */
    private static boolean preferSyncedRecord(SyncRecord a, SyncRecord b) {
        boolean aHas = a.remoteFileId != null && a.remoteFileId > 0;
        boolean bHas = b.remoteFileId != null && b.remoteFileId > 0;
        return aHas && !bHas;
    }

    public static Map<String, SyncRecord> loadByLocalUris(Context ctx, Collection<String> uris) {
        // Null or empty input returns an immutable empty map, while the normal path returns a
        // mutable HashMap. loadForPhonePage copies the result so that it can add to it in either
        // case.
        if (ctx == null || uris == null || uris.isEmpty()) {
            return Collections.emptyMap();
        }
        SyncRecordDao dao = AppDatabase.getInstance(ctx.getApplicationContext()).syncRecordDao();
        List<String> batch = new ArrayList<>(BATCH_SIZE);
        Map<String, SyncRecord> out = new HashMap<>();
        for (String u : uris) {
            if (u == null || u.isEmpty()) {
                continue;
            }
            batch.add(u);
            // With 120 non-empty URIs, the loop flushes at 50 and at 100, and the last 20 go
            // through the tail call below, so three DAO queries run in all.
            if (batch.size() >= BATCH_SIZE) {
                // Passes a copy because batch is cleared on the next line. The final partial batch
                // is passed as it is, since it is not reused. Duplicate inputs are not removed;
                // they only repeat in the IN list and resolve to the same key.
                mergeLocalUriBatch(out, dao.findByLocalUris(new ArrayList<>(batch)));
                batch.clear();
            }
        }
        // Flushes the remainder that is smaller than BATCH_SIZE. This step is skipped when the
        // count is an exact multiple, for example 100 URIs.
        if (!batch.isEmpty()) {
            mergeLocalUriBatch(out, dao.findByLocalUris(batch));
        }
        return out;
    }

    /**
     * Uses the same batching as loadByLocalUris, but mergeRemotePathBatch keeps the first row
     * returned for each path, with no preference for synced rows.
     */
    public static Map<String, SyncRecord> loadByRemotePaths(Context ctx, Collection<String> paths) {
        if (ctx == null || paths == null || paths.isEmpty()) {
            return Collections.emptyMap();
        }
        SyncRecordDao dao = AppDatabase.getInstance(ctx.getApplicationContext()).syncRecordDao();
        List<String> batch = new ArrayList<>(BATCH_SIZE);
        Map<String, SyncRecord> out = new HashMap<>();
        for (String p : paths) {
            if (p == null || p.isEmpty()) {
                continue;
            }
            batch.add(p);
            if (batch.size() >= BATCH_SIZE) {
                mergeRemotePathBatch(out, dao.findByRemotePaths(new ArrayList<>(batch)));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            mergeRemotePathBatch(out, dao.findByRemotePaths(batch));
        }
        return out;
    }

    /** 按 remote_file_id 建索引。 */
    public static Map<Long, SyncRecord> loadByRemoteFileIds(Context ctx, Collection<Long> ids) {
        if (ctx == null || ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        SyncRecordDao dao = AppDatabase.getInstance(ctx.getApplicationContext()).syncRecordDao();
        List<Long> batch = new ArrayList<>(BATCH_SIZE);
        Map<Long, SyncRecord> out = new HashMap<>();
        for (Long id : ids) {
            // Ids that are null, zero or negative are never queried. Keys in the result are each
            // row's remoteFileId, so an input id with no matching row simply has no entry.
            if (id == null || id <= 0) {
                continue;
            }
            batch.add(id);
            if (batch.size() >= BATCH_SIZE) {
                mergeFileIdBatch(out, dao.findByRemoteFileIds(new ArrayList<>(batch)));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            mergeFileIdBatch(out, dao.findByRemoteFileIds(batch));
        }
        return out;
    }

    /**
     * 手机页：先按 local_uri 命中，再用命中行的 remote_path 补查同一云端文件在另一 local_uri 上的记录。
     */
    public static Map<String, SyncRecord> loadForPhonePage(Context ctx, Collection<String> uris) {
        // The copy makes the map mutable even when loadByLocalUris returned its immutable empty
        // map. With a null ctx, remotePaths stays empty and the method returns before any second
        // query.
        Map<String, SyncRecord> byUri = new HashMap<>(loadByLocalUris(ctx, uris));
        Set<String> remotePaths = new HashSet<>();
        for (SyncRecord r : byUri.values()) {
            if (r.remotePath != null && !r.remotePath.isEmpty()) {
                remotePaths.add(r.remotePath);
            }
        }
        if (remotePaths.isEmpty()) {
            return byUri;
        }
        // Second pass: rows that share a remote_path with a matched row but have another local_uri
        // are added under their own URI. For example, if URI A matched a row with path p, and
        // another row has path p and URI B, that row is added as B. loadByRemotePaths yields one
        // row per path, so only that one sibling per path is considered.
        Map<String, SyncRecord> byPath = loadByRemotePaths(ctx, remotePaths);
        for (SyncRecord sib : byPath.values()) {
            if (sib.localUri == null) {
                continue;
            }
            // putIfAbsent keeps a URI's own direct match when the sibling's URI is already a key,
            // so direct hits are never replaced.
            byUri.putIfAbsent(sib.localUri, sib);
        }
        // The result can hold keys that were not in the input uris, namely sibling URIs reached
        // through shared remote paths.
        return byUri;
    }

    /** remote_path → local_uri；每个 path 只取首条带 local_uri 的记录。 */
    public static Map<String, String> buildCanonicalUriByRemotePath(Collection<SyncRecord> records) {
        // The first record per remote path wins, so the result depends on the iteration order of
        // records. For example, records for path p with URIs A then B map p to A.
        Map<String, String> out = new HashMap<>();
        if (records == null) {
            return out;
        }
        for (SyncRecord r : records) {
            if (r.remotePath == null || r.remotePath.isEmpty() || r.localUri == null) {
                continue;
            }
            out.putIfAbsent(r.remotePath, r.localUri);
        }
        return out;
    }

    /**
     * 本地文件自身无记录，且 file_name + file_size 与某条已同步记录一致时，视为重复。
     */
    public static boolean isDuplicateOfBoundCloudFile(Context ctx,
                                                      MediaScanner.MediaItem item,
                                                      SyncRecord ownRecord) {
        // Returns false at once when the item already has its own record, so only unrecorded local
        // files are checked. A missing name or a non-positive size also returns false instead of
        // matching on partial data.
        if (ctx == null || item == null || ownRecord != null) {
            return false;
        }
        if (item.fileName == null || item.fileSize <= 0) {
            return false;
        }
        SyncRecordDao dao = AppDatabase.getInstance(ctx.getApplicationContext()).syncRecordDao();
        // Only whether the DAO returned a row matters, not which row it was.
        return dao.findSyncedByNameAndSize(item.fileName, item.fileSize) != null;
    }

    /**
     * Immutable pair returned by CloudPageLookup.resolveDownload; downloaded is true exactly when
     * localThumbUri is non-null.
     */
    public static final class DownloadPatch {
        public final boolean downloaded;
        public final String localThumbUri;

        public DownloadPatch(boolean downloaded, String localThumbUri) {
            this.downloaded = downloaded;
            this.localThumbUri = localThumbUri;
        }
    }

    /**
     * 云端页一次性建立的查询缓存。按 fileId / remotePath / (name,size) 依次命中，
     * 避免针对每个 cloud item 单独查库。
     */
    public static final class CloudPageLookup {
        /**
         * A null appCtx marks the empty lookup, and localUriIfPresent then returns null for every
         * item.
         */
        private final Context appCtx;
        private final Map<Long, SyncRecord> byFileId;
        private final Map<String, SyncRecord> byRemotePath;
        /**
         * Keys are "name|size" strings built by nameSizeKey.
         */
        private final Map<String, SyncRecord> byNameSize;

        private CloudPageLookup(Context appCtx,
                                Map<Long, SyncRecord> byFileId,
                                Map<String, SyncRecord> byRemotePath,
                                Map<String, SyncRecord> byNameSize) {
            this.appCtx = appCtx;
            // Null maps are replaced with empty ones, so the lookups below never need null checks.
            this.byFileId = byFileId == null ? Collections.emptyMap() : byFileId;
            this.byRemotePath = byRemotePath == null ? Collections.emptyMap() : byRemotePath;
            this.byNameSize = byNameSize == null ? Collections.emptyMap() : byNameSize;
        }

        /**
         * Used when loadForCloudPage gets null or empty input. Its null context makes every query
         * on it answer null or false without reading the maps.
         */
        static CloudPageLookup empty() {
            return new CloudPageLookup(null, Collections.emptyMap(),
                    Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * True only when a record matches and SyncStatusHelper.localMediaExists accepts it; a
         * matched record whose local media check fails counts as not downloaded.
         */
        public boolean isDownloaded(AlbumPhotoItem cloudItem) {
            return localUriIfPresent(cloudItem) != null;
        }

        public DownloadPatch resolveDownload(AlbumPhotoItem cloudItem) {
            String uri = localUriIfPresent(cloudItem);
            return new DownloadPatch(uri != null, uri);
        }

        /**
         * The existence check runs on every call, while the maps stay exactly as they were loaded.
         */
        public String localUriIfPresent(AlbumPhotoItem cloudItem) {
            if (appCtx == null || cloudItem == null) return null;
            SyncRecord record = findMatchingRecord(cloudItem);
            if (record == null || record.localUri == null) return null;
            return SyncStatusHelper.localMediaExists(appCtx, record)
                    ? record.localUri : null;
        }

        /**
         * Order sets priority: a fileId hit wins over a path hit, and a path hit wins over name
         * and size. A fileId with no entry falls through to the path lookup.
         */
        private SyncRecord findMatchingRecord(AlbumPhotoItem cloudItem) {
            if (cloudItem.fileId != null && cloudItem.fileId > 0) {
                SyncRecord byId = byFileId.get(cloudItem.fileId);
                if (byId != null) return byId;
            }
            if (cloudItem.relativePath != null) {
                SyncRecord byPath = byRemotePath.get(cloudItem.relativePath);
                if (byPath != null) return byPath;
            }
            // 最后按文件名 + 大小兜底匹配。
            if (cloudItem.relativePath != null && cloudItem.fileSize != null && cloudItem.fileSize > 0) {
                // An empty relativePath gives an empty name and a key of "|size". loadByNameSize
                // never stores such a key, so the lookup returns null.
                String fileName = fileNameFromPath(cloudItem.relativePath);
                return byNameSize.get(nameSizeKey(fileName, cloudItem.fileSize));
            }
            return null;
        }
    }

    /**
     * 云端页一次性预加载 3 类 key 的对照缓存：
     *   - remote_file_id 对应记录
     *   - remote_path 对应记录
     *   - file_name + file_size 命中的已同步记录
     */
    public static CloudPageLookup loadForCloudPage(Context ctx, List<AlbumPhotoItem> items) {
        // Ids and paths are collected into sets, so duplicates across items are queried only once.
        if (ctx == null || items == null || items.isEmpty()) {
            return CloudPageLookup.empty();
        }
        Set<Long> ids = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (AlbumPhotoItem it : items) {
            if (it == null) {
                continue;
            }
            if (it.fileId != null && it.fileId > 0) {
                ids.add(it.fileId);
            }
            if (it.relativePath != null && !it.relativePath.isEmpty()) {
                paths.add(it.relativePath);
            }
        }
        Map<Long, SyncRecord> byFileId = loadByRemoteFileIds(ctx, ids);
        Map<String, SyncRecord> byRemotePath = loadByRemotePaths(ctx, paths);
        // loadByNameSize makes one DAO call per distinct name and size pair instead of batching
        // them.
        Map<String, SyncRecord> byNameSize = loadByNameSize(ctx, items);
        return new CloudPageLookup(ctx.getApplicationContext(),
                byFileId, byRemotePath, byNameSize);
    }

    private static Map<String, SyncRecord> loadByNameSize(Context ctx, List<AlbumPhotoItem> items) {
        Map<String, SyncRecord> out = new HashMap<>();
        if (ctx == null || items == null || items.isEmpty()) {
            return out;
        }
        AppDatabase db = AppDatabase.getInstance(ctx.getApplicationContext());
        SyncRecordDao dao = db.syncRecordDao();
        HashSet<String> seen = new HashSet<>();
        for (AlbumPhotoItem it : items) {
            // These skip conditions match the ones findMatchingRecord checks before its
            // name-and-size lookup, so each key it can look up was considered here.
            if (it == null || it.relativePath == null || it.fileSize == null || it.fileSize <= 0) {
                continue;
            }
            String fileName = fileNameFromPath(it.relativePath);
            if (fileName.isEmpty()) {
                continue;
            }
            String key = nameSizeKey(fileName, it.fileSize);
            // seen tracks keys that were already queried, including misses, so a repeated name and
            // size pair is queried once even when nothing matched. Only hits go into out.
            if (!seen.add(key)) {
                continue;
            }
            SyncRecord hit = dao.findSyncedByNameAndSize(fileName, it.fileSize);
            if (hit != null) {
                out.put(key, hit);
            }
        }
        return out;
    }

    private static String nameSizeKey(String fileName, long size) {
        // For example, "IMG_1.jpg" and 2048 give "IMG_1.jpg|2048".
        return fileName + "|" + size;
    }

    private static String fileNameFromPath(String relativePath) {
        // Takes the text after the last '/'. "DCIM/x.jpg" gives "x.jpg", a path with no slash is
        // returned whole, and a path ending in '/' gives "", which callers treat as having no
        // name.
        if (relativePath == null || relativePath.isEmpty()) return "";
        int idx = relativePath.lastIndexOf('/');
        return idx >= 0 ? relativePath.substring(idx + 1) : relativePath;
    }

    /** 统计已同步且带 local_uri 的记录中，其媒体 ID 仍存在于 MediaStore 的条数。 */
    public static int countValidSyncedPresentInMediaStore(Context ctx, String mediaType) {
        // Returns 0 for null input, when there are no synced rows, or when the type is neither
        // "IMAGE" nor "VIDEO". The DAO is queried before the type is checked.
        if (ctx == null || mediaType == null) {
            return 0;
        }
        Context app = ctx.getApplicationContext();
        List<SyncRecord> rows =
                AppDatabase.getInstance(app).syncRecordDao()
                        .findSyncedByMediaType(mediaType);
        if (rows.isEmpty()) {
            return 0;
        }
        Uri coll = collectionForMediaType(mediaType);
        if (coll == null) {
            return 0;
        }
        int total = 0;
        List<Long> batch = new ArrayList<>(BATCH_SIZE);
        for (SyncRecord r : rows) {
            // Records with no usable media id are skipped and never counted.
            Long mid = mediaIdFromRecord(r);
            if (mid == null) {
                continue;
            }
            batch.add(mid);
            if (batch.size() >= BATCH_SIZE) {
                // For example, 130 usable ids are counted in batches of 50, 50 and 30, and the
                // three counts are summed.
                total += countExistingMediaIds(app, coll, batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            total += countExistingMediaIds(app, coll, batch);
        }
        return total;
    }

    private static Uri collectionForMediaType(String mediaType) {
        if ("IMAGE".equals(mediaType)) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        if ("VIDEO".equals(mediaType)) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    private static Long mediaIdFromRecord(SyncRecord r) {
        if (r == null) {
            return null;
        }
        // Prefers a positive stored mediaId. Otherwise it parses the trailing id from localUri,
        // and a non-positive result gives null.
        if (r.mediaId != null && r.mediaId > 0) {
            return r.mediaId;
        }
        if (r.localUri == null || r.localUri.isEmpty()) {
            return null;
        }
        try {
            long id = ContentUris.parseId(Uri.parse(r.localUri));
            return id > 0 ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 单次 content resolver query：用 IN 子句统计仍存在的媒体 ID 数。 */
    private static int countExistingMediaIds(Context app, Uri coll, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        // Builds one placeholder per id and passes the values as selection args. For example, ids
        // [5, 9] give "_id IN (?,?)" with args "5" and "9".
        StringBuilder sel = new StringBuilder("_id IN (");
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sel.append(',');
            }
            sel.append('?');
            args[i] = String.valueOf(ids.get(i));
        }
        sel.append(')');
        // The selection goes in a Bundle under the QUERY_ARG_SQL_SELECTION keys, as the
        // Bundle-based ContentResolver.query overload expects.
        Bundle bundle = new Bundle();
        bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel.toString());
        bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
        // try-with-resources closes the cursor, and a null cursor counts as zero. Each returned
        // row is one id that still exists.
        try (Cursor c = app.getContentResolver().query(coll, new String[]{MediaStore.MediaColumns._ID},
                bundle, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    private static void mergeRemotePathBatch(Map<String, SyncRecord> target,
                                             List<SyncRecord> batch) {
        if (batch == null) {
            return;
        }
        for (SyncRecord r : batch) {
            if (r == null || r.remotePath == null) {
                continue;
            }
            // The first row per remote path wins, across all batches sharing this target.
            target.putIfAbsent(r.remotePath, r);
        }
    }

    private static void mergeFileIdBatch(Map<Long, SyncRecord> target,
                                         List<SyncRecord> batch) {
        if (batch == null) {
            return;
        }
        for (SyncRecord r : batch) {
            // Rows with no positive remoteFileId are dropped even if the DAO returned them, and
            // the first row kept for each id is never replaced.
            if (r == null || r.remoteFileId == null || r.remoteFileId <= 0) {
                continue;
            }
            target.putIfAbsent(r.remoteFileId, r);
        }
    }
}
