/*
 * Checks in the background which local files already exist in the cloud, matching by SHA-256
 * content hash. verifyNow checks inputs and the network on the calling thread, then runs
 * executeVerify on one shared daemon thread and posts the result to the main looper through
 * Callback. executeVerify fills in missing hashes with computeHash, marks each hashed target
 * NOT_BACKED_UP, and sends the targets to ApiClient.verifySyncItems in pages of PAGE_SIZE. Each
 * rebuilt record is saved as a SyncRecord, and its matching position becomes BACKED_UP with a
 * source label. Targets without a hash, and pages that failed, are left out of the result maps.
 */
package com.qualetra.cloud.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.SyncRecordDto;
import com.qualetra.cloud.api.VerifySyncItem;
import com.qualetra.cloud.api.VerifySyncResponse;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;
import com.qualetra.cloud.util.HashUtils;
import com.qualetra.cloud.util.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地备份核校调度：按 hash 分批向云端 verify，rebuild 的行落入 sync_record。
 * <p>
 * 有 hash 的项默认判定为 {@code NOT_BACKED_UP}，云端 rebuild 命中的项转为 {@code BACKED_UP}。
 */
public final class FileHashVerifyScheduler {

    /** 每批 verify 的条目数 */
    public static final int PAGE_SIZE = 50;

    /** 单后台线程串行 */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backup-hash-verify");
        // A daemon thread does not keep the process alive while verification is still queued.
        t.setDaemon(true);
        return t;
    });

    /**
     * Only the background path posts through this handler; the early returns in verifyNow call the
     * callback directly on the calling thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        /** 核校完成回调；结果按 position 索引 */
        void onVerifyComplete(VerifyResult result);
    }

    /** verify 的单个入参项 */
    public static final class Target {
        /** 回写 entries 时的下标（调用方维护，本类透传） */
        public final int position;
        /** content:// 或文件绝对路径 */
        public final String localUri;
        public final String fileName;
        public final long fileSize;
        /** null/空 → 本类现场算 SHA（content:// 走 ContentResolver，非内容 URI 走 File） */
        public String fileHash;

        /**
         * fileHash is not set here, so executeVerify computes it unless the caller assigns one
         * first.
         */
        public Target(int position, String localUri, String fileName, long fileSize) {
            this.position = position;
            this.localUri = localUri;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    /** 核校结果：position → 判定后 BackupStatus；sourceByPosition 仅在 BACKED_UP 时有 */
    public static final class VerifyResult {
        public final Map<Integer, FileEntry.BackupStatus> statusByPosition;
        public final Map<Integer, String> sourceByPosition;

        public VerifyResult(Map<Integer, FileEntry.BackupStatus> statusByPosition,
                            Map<Integer, String> sourceByPosition) {
            this.statusByPosition = statusByPosition;
            this.sourceByPosition = sourceByPosition;
        }

        /**
         * Each call builds new maps, so callers may modify the result.
         */
        static VerifyResult empty() {
            return new VerifyResult(new HashMap<>(), new HashMap<>());
        }
    }

    /**
     * 触发一次核校。
     * 无 {@link NetworkHelper#hasValidatedNetwork} 时直接返回 empty，调用方 UI 保持原状态。
     */
    public void verifyNow(Context ctx, List<Target> targets, ApiClient client, Callback cb) {
        // A null or empty input gets an immediate, synchronous empty result; a null callback just
        // returns.
        if (ctx == null || targets == null || targets.isEmpty() || cb == null) {
            if (cb != null) cb.onVerifyComplete(VerifyResult.empty());
            return;
        }
        final Context app = ctx.getApplicationContext();
        // Without a validated network, nothing is hashed and the caller's statuses stay as they
        // are.
        if (!NetworkHelper.hasValidatedNetwork(app)) {
            cb.onVerifyComplete(VerifyResult.empty());
            return;
        }
        // All calls share one thread, so overlapping verifications run one after another.
        EXECUTOR.execute(() -> {
            VerifyResult result;
            try {
                result = executeVerify(app, targets, client);
            } catch (Exception e) {
                result = VerifyResult.empty();
            }
            final VerifyResult finalResult = result;
            mainHandler.post(() -> cb.onVerifyComplete(finalResult));
        });
    }

    /** 后台线程：分页 verify + rebuild 回写 sync_record + 组装结果 */
    private static VerifyResult executeVerify(Context app, List<Target> targets, ApiClient client) throws Exception {
        // 补算缺失的 fileHash；只收 hash 可用项
        Map<Integer, FileEntry.BackupStatus> statusMap = new HashMap<>();
        Map<Integer, String> sourceMap = new HashMap<>();
        List<Target> usable = new ArrayList<>();
        // localUri → Target，用于把 rebuild 结果映射回 position
        Map<String, Target> byUri = new HashMap<>();
        // Computed hashes are written back into the caller's Target objects, so a later call
        // reuses them.
        for (Target t : targets) {
            if (t.fileHash == null || t.fileHash.isEmpty()) {
                t.fileHash = computeHash(app, t.localUri);
            }
            if (t.fileHash == null || t.fileHash.isEmpty()) continue;
            usable.add(t);
            // putIfAbsent keeps the first target for each localUri, so duplicate targets keep
            // NOT_BACKED_UP even when their URI is rebuilt.
            byUri.putIfAbsent(t.localUri, t);
            // 默认标记「未备份」；rebuild 命中则转 BACKED_UP，未命中保持 NOT_BACKED_UP
            statusMap.put(t.position, FileEntry.BackupStatus.NOT_BACKED_UP);
        }
        if (usable.isEmpty()) return new VerifyResult(statusMap, sourceMap);

        SyncRecordDao dao = AppDatabase.getInstance(app).syncRecordDao();
        // With 120 usable targets, the pages cover indexes 0–49, 50–99 and 100–119.
        for (int i = 0; i < usable.size(); i += PAGE_SIZE) {
            List<Target> slice = usable.subList(i, Math.min(i + PAGE_SIZE, usable.size()));
            List<VerifySyncItem> items = new ArrayList<>(slice.size());
            for (Target t : slice) {
                VerifySyncItem it = new VerifySyncItem();
                it.fileHash = t.fileHash;
                // A size of zero or less is sent as null, meaning no size is given.
                it.fileSize = t.fileSize > 0 ? t.fileSize : null;
                it.fileName = t.fileName;
                it.localUri = t.localUri;
                items.add(it);
            }
            try {
                VerifySyncResponse resp = client.verifySyncItems(items);
                // A null response skips storage, and the page's items stay NOT_BACKED_UP rather
                // than being removed.
                if (resp == null || resp.rebuiltRecords == null) continue;
                // 回写 sync_record；按 localUri 先删 INCOMPLETE 遗留再 insertAll
                long now = System.currentTimeMillis();
                List<SyncRecord> rebuilt = new ArrayList<>();
                for (SyncRecordDto dto : resp.rebuiltRecords) {
                    if (dto == null || dto.localUri == null || dto.localUri.isEmpty()) continue;
                    // Records without a URI or without a positive remote id are neither stored nor
                    // counted as hits.
                    if (dto.remoteFileId == null || dto.remoteFileId <= 0) continue;
                    SyncRecord sr = new SyncRecord();
                    sr.localUri = dto.localUri;
                    sr.mediaId = dto.mediaId;
                    sr.fileName = dto.fileName;
                    sr.fileSize = dto.fileSize != null ? dto.fileSize : 0L;
                    sr.fileHash = dto.fileHash;
                    sr.mediaType = dto.mediaType;
                    sr.modifiedAt = dto.modifiedAt != null ? dto.modifiedAt : 0L;
                    sr.remotePath = dto.remotePath;
                    sr.remoteFileId = dto.remoteFileId;
                    sr.syncedAt = now;
                    rebuilt.add(sr);
                    // 命中：映射回本地 position，状态 BACKED_UP，来源由 remotePath 解析
                    Target tg = byUri.get(dto.localUri);
                    // A rebuilt URI that is not among this call's targets is still stored, but it
                    // changes no status.
                    if (tg != null) {
                        statusMap.put(tg.position, FileEntry.BackupStatus.BACKED_UP);
                        sourceMap.put(tg.position, BackupStatusResolver.resolveSource(dto.remotePath));
                    }
                }
                if (!rebuilt.isEmpty()) {
                    for (SyncRecord sr : rebuilt) {
                        // Incomplete rows for the same URI are cleared before the insert.
                        if (sr.localUri != null) dao.deleteIncompleteByLocalUri(sr.localUri);
                    }
                    dao.insertAll(rebuilt);
                }
            } catch (Exception ignored) {
                // 单页失败不阻断后续页. This page's state is unknown, so its items are not reported.
                for (Target t : slice) statusMap.remove(t.position);
            }
        }
        return new VerifyResult(statusMap, sourceMap);
    }

    /** 现场算 SHA；支持 content:// 与绝对路径；任何失败返回 null（调用方跳过） */
    private static String computeHash(Context ctx, String localUri) {
        if (localUri == null) return null;
        // A content URI is read through ContentResolver; any other string is treated as a file
        // path.
        if (localUri.startsWith("content://")) {
            try (InputStream is = ctx.getContentResolver().openInputStream(Uri.parse(localUri))) {
                // openInputStream can return null, for example when a provider has no data, so
                // this is treated as a failure.
                if (is == null) return null;
                return HashUtils.sha256(is);
            } catch (Exception e) {
                return null;
            }
        }
        File f = new File(localUri);
        // Directories, missing files and unreadable files give null without opening a stream.
        if (!f.isFile() || !f.canRead()) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            return HashUtils.sha256(fis);
        } catch (Exception e) {
            return null;
        }
    }
}
