/*
 * Decides whether local media counts as backed up and whether cloud items are already on the
 * device, and writes local-to-cloud bindings into the app database. A local item counts as backed
 * up only when its record holds a positive remote file id. A cloud item counts as downloaded when
 * a record matches it by file id, by exact remote path, or by file name plus size, and the
 * record's local URI can still be opened. buildCloudPathByNameSize builds the name-and-size map
 * that lookupCloudPath reads. Both cacheServerMatch overloads pass through
 * cacheServerMatchesBatch, which filters against ServerSyncCache's path set and then does one bulk
 * insert.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.SyncIndexItem;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.sync.MediaScanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 统一本地媒体「是否已同步」判断口径。
 * 是否已备份以本地 DB 绑定的云端 file_id 为准。
 */
public final class SyncStatusHelper {

    private SyncStatusHelper() {}

    /** 本地 DB 已绑定云端 file_id 即为已同步。 */
    public static boolean isSyncedByRecord(@Nullable SyncRecord record) {
        // A record with only a remote path, or with a file id of 0 or below, is unsynced; for
        // example, remoteFileId 0L returns false.
        return record != null && record.remoteFileId != null && record.remoteFileId > 0L;
    }

    /** 本地记录的云端路径存在于同步索引中才视为已同步。 */
    @Deprecated
    public static boolean isSyncedFast(@NonNull Context context,
                                         @NonNull Map<String, SyncRecord> localIndex,
                                         @Nullable Set<String> serverPaths,
                                         @Nullable MediaScanner.MediaItem item) {
        // The context is not read. The record is found by the item's URI string, and a null or
        // empty server path set gives false rather than a fallback to the file id.
        return item != null
                && item.uri != null
                && serverPaths != null
                && !serverPaths.isEmpty()
                && isRecordSyncedOnServer(localIndex.get(item.uri.toString()), serverPaths);
    }

    /** 按 file_id + 本地文件存在判定已下载，否则按云端路径判定。 */
    public static boolean isDownloadedFast(@Nullable Context context,
                                           @Nullable Map<String, SyncRecord> localIndex,
                                           @Nullable AlbumPhotoItem item) {
        if (context == null || item == null) return false;
        // Linear scan of every record. The first record with the same file id whose local content
        // still opens wins; items without a positive file id go straight to path matching.
        if (item.fileId != null && item.fileId > 0L && localIndex != null) {
            for (SyncRecord rec : localIndex.values()) {
                if (item.fileId.equals(rec.remoteFileId) && localMediaExists(context, rec)) {
                    return true;
                }
            }
        }
        if (item.relativePath == null) return false;
        // Copies the album item into a SyncIndexItem so the path and name-size overload can
        // decide. That overload reads only relativePath and fileSize.
        SyncIndexItem cloud = new SyncIndexItem();
        cloud.relativePath = item.relativePath;
        cloud.fileSize = item.fileSize;
        cloud.sha256 = item.sha256;
        return isDownloadedFast(context, localIndex, cloud);
    }

    /** 按云端路径或文件名 + 大小匹配本地记录，且本地文件存在时判定已下载。 */
    public static boolean isDownloadedFast(@Nullable Context context,
                                           @Nullable Map<String, SyncRecord> localIndex,
                                           @Nullable SyncIndexItem item) {
        if (context == null || item == null || item.relativePath == null) return false;
        String path = item.relativePath;
        if (localIndex != null) {
            for (SyncRecord r : localIndex.values()) {
                // Exact remote path match is tried first and still requires the local content to
                // be readable.
                if (path.equals(r.remotePath) && localMediaExists(context, r)) {
                    return true;
                }
            }
            // The name-plus-size fallback runs only for a positive size. For example,
            // "photos/trip/a.jpg" with size 1234 matches a record whose fileName is "a.jpg" and
            // fileSize is 1234.
            if (item.fileSize != null && item.fileSize > 0L) {
                String name = fileNameFromPath(path);
                for (SyncRecord r : localIndex.values()) {
                    if (r.fileName != null
                            && r.fileName.equals(name)
                            && r.fileSize == item.fileSize.longValue()
                            && localMediaExists(context, r)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 本地绑定记录对应的云端标识是否真实存在于同步索引中。 */
    public static boolean isRecordSyncedOnServer(@Nullable SyncRecord record,
                                                   @Nullable Set<String> serverPaths) {
        if (record == null || serverPaths == null || serverPaths.isEmpty()) {
            return false;
        }
        // A record under a cloud prefix whose path is missing from the index is rejected here,
        // before the plain membership test.
        if (isHiddenCloudDeleted(record, serverPaths)) {
            return false;
        }
        return record.remotePath != null
                && !record.remotePath.isEmpty()
                && serverPaths.contains(record.remotePath);
    }

    @NonNull
    public static Map<String, String> buildCloudPathByNameSize(@Nullable List<SyncIndexItem> cloudFiles) {
        // Keys are "name|size" and values are relative paths. A later item with the same key
        // replaces an earlier one, so the last one in list order wins.
        Map<String, String> map = new HashMap<>();
        if (cloudFiles == null) return map;
        for (SyncIndexItem item : cloudFiles) {
            if (item == null || item.relativePath == null || item.relativePath.isEmpty()
                    || item.fileSize == null || item.fileSize <= 0L) {
                continue;
            }
            String name = fileNameFromPath(item.relativePath);
            // A path ending in '/' yields an empty name and is skipped.
            if (name.isEmpty()) continue;
            map.put(nameSizeKey(name, item.fileSize), item.relativePath);
        }
        return map;
    }

    @Nullable
    public static String lookupCloudPath(@Nullable MediaScanner.MediaItem item,
                                         @Nullable Set<String> serverPaths,
                                         @Nullable Map<String, String> cloudPathByNameSize) {
        // The item needs a name and a positive size, and both lookup inputs must be non-empty,
        // otherwise there is no match.
        if (item == null || item.fileName == null || item.fileSize <= 0L
                || cloudPathByNameSize == null || cloudPathByNameSize.isEmpty()
                || serverPaths == null || serverPaths.isEmpty()) {
            return null;
        }
        String path = cloudPathByNameSize.get(nameSizeKey(item.fileName, item.fileSize));
        // The mapped path is returned only if the current server path set still contains it.
        return path != null && !path.isEmpty() && serverPaths.contains(path) ? path : null;
    }

    private static String nameSizeKey(@NonNull String fileName, long fileSize) {
        // For example, "a.jpg" and 1234 give "a.jpg|1234".
        return fileName + "|" + fileSize;
    }

    private static String fileNameFromPath(@Nullable String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) return "";
        // "photos/x/a.jpg" gives "a.jpg", a path with no slash is returned whole, and a trailing
        // slash gives "".
        int slash = relativePath.lastIndexOf('/');
        return slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
    }

    /** 确认本地图库文件仍可读取。 */
    public static boolean localMediaExists(@NonNull Context context, @Nullable SyncRecord record) {
        if (context == null || record == null || record.localUri == null) {
            return false;
        }
        try {
            // Existence is probed by actually opening the content through the ContentResolver, so
            // a deleted or unreadable item fails.
            InputStream is = context.getContentResolver()
                    .openInputStream(Uri.parse(record.localUri));
            boolean exists = is != null;
            if (is != null) is.close();
            return exists;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** relative_path → 当前已绑定的本地 MediaStore URI。 */
    @NonNull
    public static Map<String, String> buildCanonicalUriByRemotePath(
            @Nullable Map<String, SyncRecord> localIndex) {
        Map<String, String> map = new HashMap<>();
        if (localIndex == null) return map;
        for (SyncRecord rec : localIndex.values()) {
            if (rec.remotePath != null && !rec.remotePath.isEmpty()
                    && rec.localUri != null) {
                // If two records share a remote path, whichever the map's iteration yields last
                // supplies the URI.
                map.put(rec.remotePath, rec.localUri);
            }
        }
        return map;
    }

    /**
     * 尚未建立 DB 绑定、但与已绑定云端文件同名同大小 → 视为重复本地镜像。
     */
    public static boolean isDuplicateOfBoundCloudFile(@Nullable MediaScanner.MediaItem item,
                                                      @Nullable SyncRecord rec,
                                                      @Nullable Map<String, SyncRecord> localIndex) {
        // Only items that have no record of their own can be duplicates.
        if (item == null || rec != null || localIndex == null || localIndex.isEmpty()) {
            return false;
        }
        for (SyncRecord other : localIndex.values()) {
            // Only records with a positive remote file id count as bound cloud files. A null item
            // file name never equals a record name.
            if (!isSyncedByRecord(other) || other.fileName == null) continue;
            if (other.fileName.equals(item.fileName)
                    && other.fileSize > 0
                    && other.fileSize == item.fileSize) {
                return true;
            }
        }
        return false;
    }

    /** @deprecated 按云端索引中的路径判定；serverPaths 为空时退回本地绑定判定 */
    @Deprecated
    public static boolean isDuplicateOfBoundCloudFile(@Nullable MediaScanner.MediaItem item,
                                                      @Nullable SyncRecord rec,
                                                      @Nullable Map<String, SyncRecord> localIndex,
                                                      @Nullable Set<String> serverPaths) {
        // With a non-empty server set, a record counts as bound when its remote path is in that
        // set, and its file id is not consulted. Otherwise this falls back to the file-id
        // overload.
        if (serverPaths != null && !serverPaths.isEmpty()) {
            if (item == null || rec != null || localIndex == null || localIndex.isEmpty()) {
                return false;
            }
            for (SyncRecord other : localIndex.values()) {
                if (other.remotePath == null || other.remotePath.isEmpty()
                        || !serverPaths.contains(other.remotePath)) {
                    continue;
                }
                if (other.fileName != null
                        && other.fileName.equals(item.fileName)
                        && other.fileSize > 0
                        && other.fileSize == item.fileSize) {
                    return true;
                }
            }
            return false;
        }
        return isDuplicateOfBoundCloudFile(item, rec, localIndex);
    }

    /** @deprecated 云端标准路径不在同步索引中时视为云端已删除 */
    @Deprecated
    public static boolean isHiddenCloudDeleted(@Nullable SyncRecord record,
                                               @Nullable Set<String> cloudStdPaths) {
        if (record == null || record.remotePath == null || record.remotePath.isEmpty()) {
            return false;
        }
        // Paths outside the four cloud prefixes are never treated as deleted.
        if (!isCloudRelativePath(record.remotePath)) {
            return false;
        }
        // An empty or missing index gives no basis to judge, so it returns false rather than
        // treating everything as deleted.
        if (cloudStdPaths == null || cloudStdPaths.isEmpty()) {
            return false;
        }
        return !cloudStdPaths.contains(record.remotePath);
    }

    public static boolean isCloudRelativePath(@Nullable String relativePath) {
        if (relativePath == null) return false;
        return relativePath.startsWith("photos/")
                || relativePath.startsWith("videos/")
                || relativePath.startsWith("audio/")
                || relativePath.startsWith("uploads/");
    }

    /** 与云端索引一致（或索引为空）时写入 DB 绑定。 */
    public static void cacheServerMatch(@NonNull Context context,
                                          @Nullable MediaScanner.MediaItem item) {
        // With no explicit path, the batch step uses the item's existing serverMatchedPath or else
        // its relativePath.
        cacheServerMatch(context, item, null);
    }

    /** 记录匹配到的云端路径后写入 DB 绑定。 */
    public static void cacheServerMatch(@NonNull Context context,
                                          @Nullable MediaScanner.MediaItem item,
                                          @Nullable String serverRelativePath) {
        if (item == null) return;
        if (serverRelativePath != null && !serverRelativePath.isEmpty()) {
            // This writes into the caller's item, so the matched path stays on it after the call.
            item.serverMatchedPath = serverRelativePath;
        }
        cacheServerMatchesBatch(context, Collections.singletonList(item));
    }

    public static void cacheServerMatchesBatch(@Nullable Context context,
                                               @Nullable List<MediaScanner.MediaItem> items) {
        if (items == null || items.isEmpty()) return;
        // An empty set applies no filter and every path is accepted. isEmpty is called on the
        // returned set directly.
        Set<String> allowedServerPaths = ServerSyncCache.peekSyncedPaths();
        // One timestamp is shared by every record in the batch.
        long now = System.currentTimeMillis();
        List<SyncRecord> records = new ArrayList<>(items.size());
        for (MediaScanner.MediaItem item : items) {
            if (item == null || item.uri == null) {
                continue;
            }
            String matchedPath = item.serverMatchedPath != null && !item.serverMatchedPath.isEmpty()
                    ? item.serverMatchedPath
                    : item.relativePath;
            if (matchedPath == null || matchedPath.isEmpty()) {
                continue;
            }
            // Items whose path is absent from a non-empty server set are dropped silently, not
            // written.
            if (!allowedServerPaths.isEmpty() && !allowedServerPaths.contains(matchedPath)) {
                continue;
            }
            // The record is built without a remoteFileId, so this object alone would not pass
            // isSyncedByRecord.
            SyncRecord rec = new SyncRecord();
            rec.localUri = item.uri.toString();
            rec.mediaId = item.mediaId;
            rec.fileName = item.fileName;
            rec.fileSize = item.fileSize;
            rec.mediaType = item.mediaType;
            rec.modifiedAt = item.modifiedAt;
            rec.remotePath = matchedPath;
            rec.syncedAt = now;
            records.add(rec);
        }
        if (records.isEmpty()) {
            return;
        }
        // The whole batch goes in one DAO insert, and nothing is written when every item was
        // filtered out.
        AppDatabase.getInstance(context.getApplicationContext()).syncRecordDao().insertAll(records);
    }

    public static boolean isSynced(@NonNull Context context, @Nullable MediaScanner.MediaItem item) {
        if (context == null || item == null || item.uri == null) return false;
        // One DAO query per call. Use countUnsynced for lists instead.
        SyncRecord rec = AppDatabase.getInstance(context).syncRecordDao()
                .findByLocalUri(item.uri.toString());
        return isSyncedByRecord(rec);
    }

    public static int countUnsynced(@NonNull Context context,
                                    @Nullable List<MediaScanner.MediaItem> items) {
        if (items == null || items.isEmpty()) return 0;
        // URIs are collected so that all records load in one lookup.
        List<String> uris = new ArrayList<>(items.size());
        for (MediaScanner.MediaItem item : items) {
            if (item != null && item.uri != null) uris.add(item.uri.toString());
        }
        Map<String, SyncRecord> records = SyncRecordLookup.loadByLocalUris(context, uris);
        int unsynced = 0;
        for (MediaScanner.MediaItem item : items) {
            // Null items are skipped and never counted, while items with a null URI count as
            // unsynced. For example, a list holding null, a bound item and an unbound item gives
            // 1.
            if (item == null) continue;
            SyncRecord rec = item.uri != null ? records.get(item.uri.toString()) : null;
            if (!isSyncedByRecord(rec)) {
                unsynced++;
            }
        }
        return unsynced;
    }

    /** 首页快速路径：单次读 DB，三类计数复用同一索引 */
    @NonNull
    public static int[] countHomeUnsynced(@NonNull Context context) {
        Context app = context.getApplicationContext();
        // A single findAll, indexed by local URI, is shared by all three type counts.
        Map<String, SyncRecord> localIndex = SyncRecordLookup.indexByLocalUri(
                AppDatabase.getInstance(app).syncRecordDao().findAll());
        MediaScanner scanner = new MediaScanner();
        int img = scanner.countUnsynced(app, "IMAGE", localIndex);
        int vid = scanner.countUnsynced(app, "VIDEO", localIndex);
        int aud = scanner.countUnsynced(app, "AUDIO", localIndex);
        // The order is image, video, audio.
        return new int[]{img, vid, aud};
    }
}
