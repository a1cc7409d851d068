/*
 * Uploads one media item from a content URI to the server in resumable chunks, using the local
 * database to remember both partial sessions and finished uploads. uploadMedia reads the size and
 * SHA-256 hash, skips content already recorded as synced, and creates or refreshes the UploadTask
 * row for the URI. doUpload then resumes or opens a server session through resolveUploadInit,
 * sends only the chunks not yet uploaded, and saves the task after each chunk. It completes the
 * session and writes a SyncRecord. Progress goes to the optional listener as percentages from 1 to
 * 100, and the return value is the remote file id, 0, or one of the negative skip codes.
 */
package com.qualetra.cloud.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.UploadTask;
import com.qualetra.cloud.util.HashUtils;
import com.qualetra.cloud.util.PrefsManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChunkUploader {

    /**
     * Negative so callers can tell skips apart from a real remote file id or the 0 returned when
     * completion reports no fileId.
     */
    public static final long SKIP_ALREADY_SYNCED = -1L;
    public static final long SKIP_DUPLICATE_CONTENT = -2L;
    /**
     * 20 MiB, or 20,971,520 bytes, used whenever the server reports no positive chunk size.
     */
    private static final int DEFAULT_CHUNK_SIZE = 20 * 1024 * 1024;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    private final Context context;
    private final ApiClient apiClient;
    private final AppDatabase db;
    private final Gson gson = new Gson();

    public ChunkUploader(Context context) {
        // Only the application context is kept, so the uploader never holds a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.apiClient = new ApiClient(new PrefsManager(this.context));
        this.db = AppDatabase.getInstance(this.context);
    }

    public long uploadMedia(Uri uri, String fileName, String mediaType, long dateModified,
                            long dateTaken, long mediaId, String remotePath) throws Exception {
        // The null listener is accepted because reportProgress ignores it.
        return uploadMedia(uri, fileName, mediaType, dateModified, dateTaken, mediaId, remotePath, null);
    }

    /**
     * Returns the remote file id, 0 when completion gave none, or a SKIP constant. It throws when
     * the size is unreadable or an upload step fails for a reason other than an expired session.
     */
    public long uploadMedia(Uri uri, String fileName, String mediaType, long dateModified,
                            long dateTaken, long mediaId, String remotePath,
                            ProgressListener progressListener) throws Exception {
        reportProgress(progressListener, 1);
        long fileSize = getSize(uri);
        // An empty file is rejected here, as is a URI whose size column and stream both yield no
        // bytes.
        if (fileSize <= 0) {
            throw new Exception("无法读取文件大小");
        }
        // Hashing reads the whole stream before any chunk is sent, so the content is read at least
        // twice per upload.
        String fileHash = computeHash(uri);
        reportProgress(progressListener, 8);

        SyncRecord existingRecord = db.syncRecordDao().findByUriAndHash(uri.toString(), fileHash);
        // Skipping needs the same URI and hash, a positive remote id and the same modification
        // time. Records written by saveSyncedRecord carry no remote id, so they never cause this
        // skip.
        if (existingRecord != null && existingRecord.remoteFileId != null && existingRecord.remoteFileId > 0) {
            if (existingRecord.modifiedAt == dateModified) {
                reportProgress(progressListener, 100);
                return SKIP_ALREADY_SYNCED;
            }
        }

        UploadTask task = db.uploadTaskDao().findByUri(uri.toString());
        if (task == null) {
            task = new UploadTask();
            task.localUri = uri.toString();
            task.fileName = fileName;
            task.relativePath = remotePath;
            task.fileSize = fileSize;
            task.fileHash = fileHash;
            task.mediaType = mediaType;
            task.status = "PENDING";
            task.createdAt = System.currentTimeMillis();
            task.updatedAt = task.createdAt;
            db.uploadTaskDao().insert(task);
            // The task is re-read so that the code below works on the stored row and not on the
            // unsaved object.
            task = db.uploadTaskDao().findByUri(uri.toString());
        } else {
            // A file changed since its stored session began: the session's size and chunks are
            // the old content's, so a fresh session is started.
            if (!fileHash.equals(task.fileHash)) {
                resetUploadSession(task);
            }
            // Metadata is refreshed on every call, even when the hash matches and the session is
            // kept.
            task.fileName = fileName;
            task.relativePath = remotePath;
            task.fileSize = fileSize;
            task.fileHash = fileHash;
            task.mediaType = mediaType;
            task.updatedAt = System.currentTimeMillis();
            db.uploadTaskDao().update(task);
        }

        try {
            return doUpload(uri, fileName, mediaType, dateModified, dateTaken, mediaId, remotePath, fileHash, fileSize, task, progressListener);
        } catch (DuplicateSkipException e) {
            reportProgress(progressListener, 100);
            return SKIP_DUPLICATE_CONTENT;
        } catch (Exception e) {
            // Only failures whose message marks a lost or incomplete server session are retried.
            // All other errors reach the caller unchanged.
            if (!isSessionError(e)) {
                throw e;
            }
            // The server-side session is gone: start over with a fresh session once.
            resetUploadSession(task);
            // After the reset the task has no uploadId, so resolveUploadInit opens a new session
            // at once. Any failure of this second attempt propagates.
            return doUpload(uri, fileName, mediaType, dateModified, dateTaken, mediaId, remotePath, fileHash, fileSize, task, progressListener);
        }
    }

    private long doUpload(Uri uri, String fileName, String mediaType, long dateModified,
                          long dateTaken, long mediaId, String remotePath, String fileHash,
                          long fileSize, UploadTask task,
                          ProgressListener progressListener) throws Exception {
        ApiClient.UploadInitResult initResult = resolveUploadInit(
                task, fileName, remotePath, fileSize, guessMimeType(fileName, mediaType),
                fileHash, dateTaken, dateModified, mediaId
        );
        reportProgress(progressListener, 12);

        int chunkSize = initResult.chunkSize > 0 ? initResult.chunkSize : DEFAULT_CHUNK_SIZE;
        // The set joins the chunks the server reports with those saved locally by an earlier run,
        // so neither source alone causes a resend. A null saved list parses to an empty set.
        Set<Integer> uploadedChunks = new HashSet<>();
        if (initResult.uploadedChunks != null) {
            uploadedChunks.addAll(initResult.uploadedChunks);
        }
        uploadedChunks.addAll(readChunks(task.uploadedChunks));

        for (int i = 0; i < initResult.totalChunks; i++) {
            if (uploadedChunks.contains(i)) {
                continue;
            }
            // Chunk indexes run from 0, and each chunk is read afresh from the URI.
            byte[] chunkData = readChunk(uri, i, chunkSize, fileSize);
            apiClient.uploadChunk(initResult.uploadId, i, chunkData);
            uploadedChunks.add(i);
            // The task is saved after every chunk, so a crash or failure resumes from the next
            // missing chunk instead of from zero.
            task.uploadedChunks = writeChunks(uploadedChunks);
            task.updatedAt = System.currentTimeMillis();
            db.uploadTaskDao().update(task);
            // Progress maps chunk counts onto 12–95. With 4 chunks and one done, that is 12 + 83/4
            // = 32, and all four give 95. Chunks uploaded earlier count too, so the first report
            // can jump.
            int progress = initResult.totalChunks > 0
                    ? 12 + (int) ((uploadedChunks.size() * 83L) / initResult.totalChunks)
                    : 95;
            reportProgress(progressListener, progress);
        }

        reportProgress(progressListener, 96);
        // A session error raised here, such as chunks the server still lacks, also triggers the
        // single retry in uploadMedia.
        JsonObject completeResult = apiClient.completeUpload(initResult.uploadId);
        task.status = "COMPLETE";
        task.updatedAt = System.currentTimeMillis();
        db.uploadTaskDao().update(task);
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.mediaId = mediaId;
        syncRecord.localUri = uri.toString();
        syncRecord.fileName = fileName;
        syncRecord.fileSize = fileSize;
        syncRecord.fileHash = fileHash;
        syncRecord.mediaType = mediaType;
        syncRecord.modifiedAt = dateModified;
        syncRecord.remotePath = remotePath;
        // Without fileId the record keeps a null remote id, and 0 is returned.
        if (completeResult.has("fileId")) {
            syncRecord.remoteFileId = completeResult.get("fileId").getAsLong();
        }
        syncRecord.syncedAt = System.currentTimeMillis();
        db.syncRecordDao().insert(syncRecord);
        reportProgress(progressListener, 100);
        return syncRecord.remoteFileId != null ? syncRecord.remoteFileId : 0;
    }

    private ApiClient.UploadInitResult resolveUploadInit(UploadTask task, String fileName,
                                                         String remotePath, long fileSize,
                                                         String mimeType, String fileHash,
                                                         long dateTaken, long dateModified,
                                                         long mediaId) throws Exception {
        // The remote path is saved before any network call, so a failed init still leaves the
        // current target in the row.
        task.relativePath = remotePath;
        db.uploadTaskDao().update(task);

        // A stored uploadId is first checked against the server, so an interrupted session can
        // resume without reinitialising.
        if (task.uploadId != null && !task.uploadId.isEmpty()) {
            try {
                ApiClient.UploadInitResult status = apiClient.getUploadStatus(task.uploadId);
                if (isSessionUsable(status)) {
                    status.uploadId = task.uploadId;
                    status.chunkSize = status.chunkSize > 0 ? status.chunkSize : DEFAULT_CHUNK_SIZE;
                    // When the server omits the total, the stored count is used, or else one is
                    // derived. For 50,000,000 bytes and 20,971,520-byte chunks, ceil(2.38) gives
                    // 3.
                    if (status.totalChunks <= 0) {
                        status.totalChunks = task.totalChunks > 0
                                ? task.totalChunks
                                : (int) Math.ceil(fileSize / (double) status.chunkSize);
                    }
                    return status;
                }
            } catch (Exception ignored) {
            }
            resetUploadSession(task);
        }

        try {
            // Fall back to the modification time, or send no date at all.
            Long dateTakenValue = dateTaken > 0 ? Long.valueOf(dateTaken) : (dateModified > 0 ? Long.valueOf(dateModified) : null);
            ApiClient.UploadInitResult result = apiClient.initUpload(
                    fileName, remotePath, fileSize, mimeType, fileHash, dateTakenValue
            );
            // Only the session identity is stored here. The chunk list keeps whatever the row
            // holds, which after a reset is the empty list.
            task.uploadId = result.uploadId;
            task.totalChunks = result.totalChunks;
            task.status = "UPLOADING";
            task.updatedAt = System.currentTimeMillis();
            db.uploadTaskDao().update(task);
            return result;
        } catch (Exception e) {
            // When the server reports that the content already exists, a sync record is saved from
            // the message and the special exception tells uploadMedia to skip.
            if (isDuplicateOnServer(e)) {
                saveSyncedRecord(Uri.parse(task.localUri), fileName, task.mediaType,
                        dateModified, mediaId, remotePath, fileHash, fileSize, e.getMessage());
                throw new DuplicateSkipException();
            }
            throw e;
        }
    }

    /**
     * A missing or blank status counts as usable, and other statuses match INIT or UPLOADING in
     * any letter case.
     */
    private static boolean isSessionUsable(ApiClient.UploadInitResult status) {
        if (status == null || status.status == null || status.status.isEmpty()) {
            return true;
        }
        String upper = status.status.toUpperCase();
        return "INIT".equals(upper) || "UPLOADING".equals(upper);
    }

    /**
     * Clears every piece of local session state and saves it at once, so the next init cannot
     * reuse old chunks or a dead upload id.
     */
    private void resetUploadSession(UploadTask task) {
        task.uploadId = null;
        task.uploadedChunks = "[]";
        task.totalChunks = 0;
        task.status = "PENDING";
        task.updatedAt = System.currentTimeMillis();
        db.uploadTaskDao().update(task);
    }

    /**
     * Classification works on the exception message text against three fixed fragments. The
     * duplicate signal is excluded so it is never retried.
     */
    private static boolean isSessionError(Exception e) {
        if (e instanceof DuplicateSkipException) return false;
        String msg = e.getMessage();
        return msg != null && (msg.contains("上传会话不存在")
                || msg.contains("上传会话已失效")
                || msg.contains("分片未上传完成"));
    }

    private void reportProgress(ProgressListener progressListener, int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * The stream is closed by try-with-resources, and a null stream from the resolver becomes an
     * exception instead of a NullPointerException.
     */
    private String computeHash(Uri uri) throws Exception {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new Exception("无法读取文件");
            return HashUtils.sha256(is);
        }
    }

    private long getSize(Uri uri) throws Exception {
        // The provider's size column is used first. A null, missing or non-positive value falls
        // through to counting bytes.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_size"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex("_size");
                if (idx >= 0 && !c.isNull(idx)) {
                    long size = c.getLong(idx);
                    if (size > 0) {
                        return size;
                    }
                }
            }
        }

        // No usable size column: count the bytes of the stream.
        long size = 0;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            // A stream that cannot be opened yields 0, which uploadMedia rejects.
            if (is == null) return 0;
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                size += len;
            }
        }
        return size;
    }

    /**
     * A file descriptor is preferred, and the descriptor is closed in finally. When the provider
     * returns none, a plain stream is used. Both paths reopen the source and skip from its start
     * on every chunk.
     */
    private byte[] readChunk(Uri uri, long offset, int length) throws Exception {
        byte[] buffer = new byte[length];
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd != null) {
            try (FileInputStream is = new FileInputStream(pfd.getFileDescriptor())) {
                skipFully(is, offset);
                readFully(is, buffer);
            } finally {
                pfd.close();
            }
            return buffer;
        }

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) throw new Exception("无法读取文件");
            skipFully(is, offset);
            readFully(is, buffer);
        }
        return buffer;
    }

    private byte[] readChunk(Uri uri, int chunkIndex, int chunkSize, long totalFileSize) throws Exception {
        long chunkStart = (long) chunkIndex * chunkSize;
        // Only the last chunk is shorter. For 50,000,000 bytes, chunk 2 starts at 41,943,040 and
        // reads min(20,971,520, 8,056,960) = 8,056,960 bytes.
        int currentChunkSize = (int) Math.min(chunkSize, totalFileSize - chunkStart);
        return readChunk(uri, chunkStart, currentChunkSize);
    }

    private void skipFully(InputStream is, long offset) throws Exception {
        long remaining = offset;
        while (remaining > 0) {
            long skipped = is.skip(remaining);
            // skip may return 0 before the end of the stream, so a single read tells a stall apart
            // from end of file. The error shows the bytes skipped against the target.
            if (skipped <= 0) {
                if (is.read() < 0) {
                    throw new Exception("无法定位文件偏移: " + (offset - remaining) + "/" + offset);
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    private void readFully(InputStream is, byte[] buffer) throws Exception {
        int totalRead = 0;
        while (totalRead < buffer.length) {
            // read can return fewer bytes than asked, so the loop continues until the buffer is
            // full. An early end of stream fails with the byte counts instead of sending a short
            // chunk.
            int read = is.read(buffer, totalRead, buffer.length - totalRead);
            if (read < 0) {
                throw new Exception("分片读取不完整: " + totalRead + "/" + buffer.length);
            }
            totalRead += read;
        }
    }

    private boolean isDuplicateOnServer(Exception e) {
        String msg = e.getMessage();
        return msg != null && msg.contains("文件已存在");
    }

    private void saveSyncedRecord(Uri uri, String fileName, String mediaType,
                                  long dateModified, long mediaId, String remotePath,
                                  String fileHash, long fileSize, String errorMsg) {
        // The server reports the existing path after the marker.
        String effectiveRemotePath = remotePath;
        // Only the marker followed by a colon carries a path. Otherwise the requested remote path
        // is recorded, and the record has no remote file id.
        if (errorMsg != null && errorMsg.contains("文件已存在:")) {
            effectiveRemotePath = errorMsg.substring(errorMsg.indexOf("文件已存在:") + "文件已存在:".length()).trim();
        }
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.mediaId = mediaId;
        syncRecord.localUri = uri.toString();
        syncRecord.fileName = fileName;
        syncRecord.fileSize = fileSize;
        syncRecord.fileHash = fileHash;
        syncRecord.mediaType = mediaType;
        syncRecord.modifiedAt = dateModified;
        syncRecord.remotePath = effectiveRemotePath;
        syncRecord.syncedAt = System.currentTimeMillis();
        db.syncRecordDao().insert(syncRecord);
    }

    private Set<Integer> readChunks(String json) {
        Type type = new TypeToken<List<Integer>>(){}.getType();
        // The column holds a JSON array of chunk indexes, such as [0,1,3].
        List<Integer> list = gson.fromJson(json, type);
        return list != null ? new HashSet<>(list) : new HashSet<>();
    }

    private String guessMimeType(String fileName, String mediaType) {
        if (fileName != null) {
            // The extension is checked first, without regard to letter case. Only when none
            // matches does the media type choose a default, and octet-stream is the last resort.
            String lower = fileName.toLowerCase();
            if (lower.endsWith(".png")) return "image/png";
            if (lower.endsWith(".webp")) return "image/webp";
            if (lower.endsWith(".gif")) return "image/gif";
            if (lower.endsWith(".bmp")) return "image/bmp";
            if (lower.endsWith(".heic") || lower.endsWith(".heif")) return "image/heic";
            if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".3gp")) return "video/mp4";
            if (lower.endsWith(".mp3")) return "audio/mpeg";
            if (lower.endsWith(".m4a")) return "audio/mp4";
            if (lower.endsWith(".wav")) return "audio/wav";
            if (lower.endsWith(".flac")) return "audio/flac";
            if (lower.endsWith(".pdf")) return "application/pdf";
        }
        if ("VIDEO".equals(mediaType)) return "video/mp4";
        if ("IMAGE".equals(mediaType)) return "image/jpeg";
        if ("AUDIO".equals(mediaType)) return "audio/mpeg";
        return "application/octet-stream";
    }

    private String writeChunks(Set<Integer> chunks) {
        List<Integer> list = new ArrayList<>(chunks);
        // Sorting keeps the stored array in ascending order whatever the set's iteration order.
        Collections.sort(list);
        return gson.toJson(list);
    }

    /**
     * A private marker that carries no data. It lets the duplicate case leave resolveUploadInit
     * and doUpload without being taken for an upload failure.
     */
    private static final class DuplicateSkipException extends Exception {
    }
}
