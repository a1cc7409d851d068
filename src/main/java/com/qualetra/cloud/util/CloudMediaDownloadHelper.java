/*
 * Downloads a cloud file into a temporary file in the app cache and hashes it with SHA-256. It
 * then either reuses local media with the same content or saves the file into the system media
 * store. Finally it writes a SyncRecord binding the remote path to that local media. The remote
 * file id comes from the caller when it is positive; otherwise a single verify-sync request fills
 * it in. All steps share the SyncRecord DAO. A binding is always deleted before it is re-inserted,
 * so each remote path ends with the newly written row.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.net.Uri;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.SyncRecordDto;
import com.qualetra.cloud.api.VerifySyncItem;
import com.qualetra.cloud.api.VerifySyncResponse;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;
import com.qualetra.cloud.sync.MediaScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * 从服务器下载并保存到系统媒体库，同时写入 {@link SyncRecord} 绑定。
 */
public final class CloudMediaDownloadHelper {
    private CloudMediaDownloadHelper() {}

    /**
     * True only for paths starting with "photos/" or "videos/"; for example "photos/a.jpg" is
     * true, "docs/a.pdf" is false, and null or empty is false.
     */
    public static boolean shouldBindToGallery(String cloudRemotePath) {
        if (cloudRemotePath == null || cloudRemotePath.isEmpty()) return false;
        return cloudRemotePath.startsWith("photos/")
                || cloudRemotePath.startsWith("videos/");
    }

    /**
     * 下载到临时文件，按内容哈希复用本机已存在文件，再写入系统媒体库并建立/更新绑定。
     *
     * @param cloudRemotePath 云端绑定路径（与 SyncRecord.remotePath 一致）
     */
    public static DownloadResult downloadBindAndSave(
            Context context,
            ApiClient api,
            String cloudRemotePath,
            Long ownerId,
            ApiClient.DownloadProgressListener progress
    ) throws Exception {
        // Passing a null remote id means ensureRemoteFileId falls back to the verify-sync request
        // whenever an ApiClient is given.
        return downloadBindAndSave(context, api, cloudRemotePath, ownerId, null, progress);
    }

    /**
     * @param remoteFileId 服务端文件 id；传入有效 id 可免一次 verify-sync。
     */
    public static DownloadResult downloadBindAndSave(
            Context context,
            ApiClient api,
            String cloudRemotePath,
            Long ownerId,
            Long remoteFileId,
            ApiClient.DownloadProgressListener progress
    ) throws Exception {
        Context app = context.getApplicationContext();
        SyncRecordDao dao = AppDatabase.getInstance(app).syncRecordDao();

        // When a binding exists and its local media is still present, nothing is downloaded; the
        // result has alreadyOnDevice true and linkedExisting false.
        SyncRecord existing = dao.findByRemotePath(cloudRemotePath);
        if (existing != null && SyncStatusHelper.localMediaExists(app, existing)) {
            ensureRemoteFileId(app, api, existing, remoteFileId);
            DownloadHelper.SavedMedia saved = savedMediaFromRecord(app, existing);
            return new DownloadResult(fileNameFromPath(cloudRemotePath), saved, true, false, existing);
        }
        // A binding whose local media is gone is dropped here, so the row written after the
        // download does not collide with a stale one.
        if (existing != null) {
            dao.deleteByRemotePath(cloudRemotePath);
        }

        String fileName = fileNameFromPath(cloudRemotePath);
        // The temp suffix is the text from the last dot of the file name, so "photos/a.b.jpg"
        // gives ".jpg"; a name without a dot gives ".bin".
        File tempFile = File.createTempFile("yybacloud-dl-",
                fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".bin",
                app.getCacheDir());
        try {
            // The output stream is closed before hashing so every downloaded byte is on disk when
            // the file is read back.
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                api.downloadFileStream(cloudRemotePath, ownerId, out, progress);
            }

            String hash;
            try (FileInputStream in = new FileInputStream(tempFile)) {
                hash = HashUtils.sha256(in);
            }

            // The type is chosen from the prefix alone: only "videos/" paths become VIDEO, and
            // every other path, gallery or not, is treated as IMAGE.
            String mediaType = cloudRemotePath.startsWith("videos/")
                    ? "VIDEO"
                    : "IMAGE";

            // If matching local media is found, no second copy is written and the result is
            // flagged linkedExisting.
            DownloadHelper.SavedMedia linked = tryLinkExistingLocal(app, dao, cloudRemotePath, hash, tempFile.length(), mediaType);
            if (linked != null) {
                SyncRecord bound = upsertCloudBinding(app, api, linked, cloudRemotePath, hash, remoteFileId);
                notifyDownloaded(cloudRemotePath, linked);
                return new DownloadResult(fileName, linked, false, true, bound);
            }

            // No local match, so the temp file's content is written as a new media entry.
            DownloadHelper.SavedMedia saved = DownloadHelper.saveMediaFromFile(app, cloudRemotePath, fileName, tempFile);
            SyncRecord bound = upsertCloudBinding(app, api, saved, cloudRemotePath, hash, remoteFileId);
            notifyDownloaded(cloudRemotePath, saved);
            return new DownloadResult(fileName, saved, false, false, bound);
        } finally {
            // The temp file is removed on every path, including exceptions; if deleting fails now,
            // deletion is scheduled for JVM exit.
            if (!tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Looks first at SyncRecords with the same hash whose local media still exists, taking the
     * first that yields a SavedMedia. It then falls back to a media-store scan matching hash and
     * size. Returns null when neither finds anything.
     */
    private static DownloadHelper.SavedMedia tryLinkExistingLocal(
            Context app,
            SyncRecordDao dao,
            String cloudRemotePath,
            String hash,
            long fileSize,
            String mediaType
    ) {
        List<SyncRecord> byHash = dao.findByFileHash(hash);
        for (SyncRecord record : byHash) {
            if (!SyncStatusHelper.localMediaExists(app, record)) continue;
            DownloadHelper.SavedMedia saved = savedMediaFromRecord(app, record);
            if (saved != null) return saved;
        }

        // The scan covers media that has no SyncRecord yet, such as a copy saved earlier without a
        // binding.
        MediaScanner mediaScanner = new MediaScanner();
        MediaScanner.MediaItem media = mediaScanner.findByContentHash(app, mediaType, hash, fileSize);
        if (media == null) return null;
        return savedMediaFromItem(media);
    }

    /**
     * 删除旧绑定后重新写入 SyncRecord，并补齐 remoteFileId。
     */
    static SyncRecord upsertCloudBinding(
            Context app,
            ApiClient api,
            DownloadHelper.SavedMedia saved,
            String cloudRemotePath,
            String fileHash,
            Long remoteFileId
    ) {
        SyncRecordDao dao = AppDatabase.getInstance(app).syncRecordDao();
        // Deleting first and then inserting keeps the newly built row as the binding for this
        // remote path.
        dao.deleteByRemotePath(cloudRemotePath);
        bindToCloud(app, saved, cloudRemotePath, fileHash, remoteFileId);
        SyncRecord bound = dao.findByRemotePath(cloudRemotePath);
        // If no row is found by remote path, the row is looked up by the media's local URI
        // instead.
        if (bound == null && saved.uri != null) {
            bound = dao.findByLocalUri(saved.uri.toString());
        }
        // Applies the caller's positive id, or else asks the server through verify-sync when an
        // ApiClient is given.
        ensureRemoteFileId(app, api, bound, remoteFileId);
        // Re-read so the caller gets the stored row after any remote id update. A row found only
        // by its local URI is returned as found.
        SyncRecord stored = dao.findByRemotePath(cloudRemotePath);
        return stored != null ? stored : bound;
    }

    static void upsertCloudBinding(Context app, DownloadHelper.SavedMedia saved, String cloudRemotePath, String fileHash) {
        // With a null ApiClient and a null id, the verify path returns at once, so the binding is
        // stored without a remote file id.
        upsertCloudBinding(app, null, saved, cloudRemotePath, fileHash, null);
    }

    /**
     * 补齐 {@link SyncRecord#remoteFileId}。
     */
    private static void ensureRemoteFileId(Context app, ApiClient api, SyncRecord record, Long remoteFileId) {
        // A null record is ignored. A positive id is written only when it differs from the stored
        // one; for example, a stored 42 with 42 passed causes no insert. Null, 0 or a negative id
        // counts as absent and goes to verify.
        if (record == null) return;
        if (remoteFileId != null && remoteFileId > 0) {
            if (record.remoteFileId == null || !remoteFileId.equals(record.remoteFileId)) {
                record.remoteFileId = remoteFileId;
                AppDatabase.getInstance(app).syncRecordDao().insert(record);
            }
            return;
        }
        resolveRemoteFileIdViaVerify(app, api, record);
    }

    private static void resolveRemoteFileIdViaVerify(Context app, ApiClient api, SyncRecord record) {
        // Nothing is sent when there is no ApiClient, when the record already has a positive id,
        // or when its local URI or remote path is missing.
        if (record == null || api == null) return;
        if (record.remoteFileId != null && record.remoteFileId > 0) return;
        if (record.localUri == null || record.remotePath == null || record.remotePath.isEmpty()) return;
        try {
            // Builds one verify item from the record, leaving optional fields unset when the
            // record's value is non-positive or empty.
            VerifySyncItem item = new VerifySyncItem();
            item.localUri = record.localUri;
            item.relativePath = record.remotePath;
            if (record.fileSize > 0) item.fileSize = record.fileSize;
            item.fileName = record.fileName;
            item.mediaType = record.mediaType;
            if (record.mediaId != null && record.mediaId > 0) {
                item.mediaId = record.mediaId;
            }
            if (record.modifiedAt > 0) item.capturedAt = record.modifiedAt;
            if (record.fileHash != null && !record.fileHash.isEmpty()) {
                item.fileHash = record.fileHash;
            }
            VerifySyncResponse response = api.verifySyncItems(Collections.singletonList(item));
            // Only the first rebuilt record is used; an empty response or a non-positive id leaves
            // the record untouched.
            if (response == null || response.rebuiltRecords == null || response.rebuiltRecords.isEmpty()) return;
            SyncRecordDto dto = response.rebuiltRecords.get(0);
            if (dto == null || dto.remoteFileId == null || dto.remoteFileId <= 0) return;
            record.remoteFileId = dto.remoteFileId;
            // A non-empty server path and hash replace the local values, and syncedAt is refreshed
            // before saving.
            if (dto.remotePath != null && !dto.remotePath.isEmpty()) {
                record.remotePath = dto.remotePath;
            }
            if (dto.fileHash != null && !dto.fileHash.isEmpty()) {
                record.fileHash = dto.fileHash;
            }
            record.syncedAt = System.currentTimeMillis();
            AppDatabase.getInstance(app).syncRecordDao().insert(record);
        } catch (Exception ignored) {
            // 失败时保持现状
        }
    }

    /**
     * 标记待刷新并通知下载完成。
     */
    private static void notifyDownloaded(String cloudRemotePath, DownloadHelper.SavedMedia saved) {
        // The pending refresh is marked before listeners are notified.
        PendingMediaRefresh.markDownloaded(cloudRemotePath, saved);
        CloudDownloadNotifier.notifyDownloaded(cloudRemotePath, saved);
    }

    /**
     * Prefers live media-store metadata for the URI. If the query finds nothing, it rebuilds
     * SavedMedia from the stored fields, mapping a null mediaId to 0. Returns null only when the
     * record or its URI is null.
     */
    static DownloadHelper.SavedMedia savedMediaFromRecord(Context app, SyncRecord record) {
        if (record == null || record.localUri == null) return null;
        Uri uri = Uri.parse(record.localUri);
        MediaScanner scanner = new MediaScanner();
        MediaScanner.MediaItem item = scanner.queryByUri(app, uri, record.mediaType);
        if (item != null) return savedMediaFromItem(item);
        return new DownloadHelper.SavedMedia(
                uri,
                record.mediaId != null ? record.mediaId : 0L,
                record.fileName,
                record.fileSize,
                record.modifiedAt,
                record.mediaType
        );
    }

    static DownloadHelper.SavedMedia savedMediaFromItem(MediaScanner.MediaItem item) {
        // A null item, or one without a URI, gives null, which tryLinkExistingLocal treats as no
        // match.
        if (item == null || item.uri == null) return null;
        return new DownloadHelper.SavedMedia(
                item.uri,
                item.mediaId,
                item.fileName,
                item.fileSize,
                item.modifiedAt,
                item.mediaType
        );
    }

    public static void bindToCloud(
            Context app,
            DownloadHelper.SavedMedia saved,
            String cloudRemotePath,
            String fileHash
    ) {
        // Writes the binding without a remote file id.
        bindToCloud(app, saved, cloudRemotePath, fileHash, null);
    }

    public static void bindToCloud(
            Context app,
            DownloadHelper.SavedMedia saved,
            String cloudRemotePath,
            String fileHash,
            Long remoteFileId
    ) {
        // saved and saved.uri must be non-null, because the URI is turned into a string
        // unconditionally.
        SyncRecord record = new SyncRecord();
        record.localUri = saved.uri.toString();
        record.mediaId = saved.mediaId;
        record.fileName = saved.fileName;
        record.fileSize = saved.fileSize;
        record.mediaType = saved.mediaType;
        record.modifiedAt = saved.modifiedAtMs;
        record.remotePath = cloudRemotePath;
        // A null hash is stored as an empty string, and remoteFileId is set only when it is
        // positive.
        record.fileHash = fileHash != null ? fileHash : "";
        record.syncedAt = System.currentTimeMillis();
        if (remoteFileId != null && remoteFileId > 0) {
            record.remoteFileId = remoteFileId;
        }
        AppDatabase.getInstance(app).syncRecordDao().insert(record);
    }

    /**
     * Returns the segment after the last slash: "photos/trip/a.jpg" gives "a.jpg", a path with no
     * slash is returned whole, a trailing slash gives "", and null or empty gives "download.bin".
     */
    static String fileNameFromPath(String cloudRemotePath) {
        if (cloudRemotePath == null || cloudRemotePath.isEmpty()) return "download.bin";
        int slash = cloudRemotePath.lastIndexOf('/');
        return slash >= 0 ? cloudRemotePath.substring(slash + 1) : cloudRemotePath;
    }

    /**
     * alreadyOnDevice is true only on the early return for existing local media. linkedExisting is
     * true only when downloaded content matched existing local media. Both are false when a new
     * media entry was saved.
     */
    public static final class DownloadResult {
        public final String fileName;
        public final DownloadHelper.SavedMedia saved;
        public final boolean alreadyOnDevice;
        public final boolean linkedExisting;
        public final SyncRecord syncRecord;

        DownloadResult(String fileName, DownloadHelper.SavedMedia saved, boolean alreadyOnDevice,
                       boolean linkedExisting, SyncRecord syncRecord) {
            this.fileName = fileName;
            this.saved = saved;
            this.alreadyOnDevice = alreadyOnDevice;
            this.linkedExisting = linkedExisting;
            this.syncRecord = syncRecord;
        }
    }
}
