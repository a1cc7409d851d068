/*
 * Checks with the server whether local media are still synced and repairs the local sync database
 * from the answer. schedule waits for the viewport to settle and skips any (category, offset
 * window) checked in the last ten minutes or already being checked; verifyNow and verifyRecords
 * skip both the wait and the limit. Each path turns its inputs into request items and sends them
 * in batches of PAGE_SIZE on one shared background thread. applyResponse writes each batch's
 * outcome to the database and maps it back to adapter positions and keys. The Callback gets the
 * merged result on the main thread, and any failure yields an empty result.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.SyncRecordDto;
import com.qualetra.cloud.api.VerifySyncItem;
import com.qualetra.cloud.api.VerifySyncResponse;
import com.qualetra.cloud.api.VerifySyncValidItem;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 停留校验调度：用户落脚视口后延迟 300ms，按 (category, offset/PAGE_SIZE) 窗口限流（同窗口 10 分钟内最多一次）。
 * 结果在主线程通过 {@link Callback} 回调。
 */
public final class SyncVerifyScheduler {

    /**
     * Every schedule call within this delay replaces the pending run, so only the last visible set
     * is checked.
     */
    private static final long DEBOUNCE_MS = 300L;
    /**
     * Ten minutes, 600000 ms, measured from the end of the last successful check of a window.
     */
    private static final long WINDOW_INTERVAL_MS = 10L * 60 * 1000;
    /**
     * Serves as both the request batch size and the width of a throttle window in windowKey.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * A single thread runs all checks from every instance one after another, so database writes
     * from two responses never overlap. As a daemon thread it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sync-verify");
        t.setDaemon(true);
        return t;
    });

    /**
     * Always invoked on the main looper, or directly on the caller's thread when verifyNow or
     * verifyRecords returns early.
     */
    public interface Callback {
        void onVerifyComplete(VerifyResult result);
    }

    /**
     * One visible grid item. adapterPosition and stableKey only route results back to the UI;
     * targets built from database rows carry -1 and null there.
     */
    public static final class Target {
        public final int adapterPosition;
        public final String stableKey;
        public final int mediaStoreOffset;
        public final long remoteFileId;
        public final String localUri;
        public final String relativePath;
        public final long fileSize;
        public final long capturedAt;
        public final String fileName;
        public final String mediaType;
        public final long mediaId;
        public final String fileHash;

        public Target(int adapterPosition, String stableKey, int mediaStoreOffset,
                      long remoteFileId, String localUri, String relativePath,
                      long fileSize, long capturedAt, String fileName, String mediaType,
                      long mediaId, String fileHash) {
            this.adapterPosition = adapterPosition;
            this.stableKey = stableKey;
            this.mediaStoreOffset = mediaStoreOffset;
            this.remoteFileId = remoteFileId;
            this.localUri = localUri;
            this.relativePath = relativePath;
            this.fileSize = fileSize;
            this.capturedAt = capturedAt;
            this.fileName = fileName;
            this.mediaType = mediaType;
            this.mediaId = mediaId;
            this.fileHash = fileHash;
        }

        /**
         * A known remote id alone identifies the file. Otherwise local descriptors are sent, and
         * non-positive sizes, times and media ids become null. For example, fileSize 0 gives null,
         * while 2048 is sent as is.
         */
        VerifySyncItem toRequestItem() {
            VerifySyncItem item = new VerifySyncItem();
            if (remoteFileId > 0) {
                item.remoteFileId = remoteFileId;
            } else {
                item.localUri = localUri;
                item.relativePath = relativePath;
                item.fileSize = fileSize > 0 ? fileSize : null;
                item.capturedAt = capturedAt > 0 ? capturedAt : null;
                item.fileName = fileName;
                item.mediaType = mediaType;
                item.mediaId = mediaId > 0 ? mediaId : null;
                if (fileHash != null && !fileHash.isEmpty()) {
                    item.fileHash = fileHash;
                }
            }
            return item;
        }
    }

    /**
     * Positions and keys are not parallel lists: a key is added only when the target has a
     * stableKey, but its position is always added. shareByPath maps a remote relative path to its
     * share value.
     */
    public static final class VerifyResult {
        public final List<Integer> invalidatedPositions;
        public final List<String> invalidatedKeys;
        public final List<Integer> rebuiltPositions;
        public final List<String> rebuiltKeys;
        public final Map<String, Integer> shareByPath;
        public final List<SyncRecord> rebuiltRecords;

        public VerifyResult(List<Integer> invalidatedPositions,
                            List<String> invalidatedKeys,
                            List<Integer> rebuiltPositions,
                            List<String> rebuiltKeys,
                            Map<String, Integer> shareByPath,
                            List<SyncRecord> rebuiltRecords) {
            this.invalidatedPositions = invalidatedPositions;
            this.invalidatedKeys = invalidatedKeys;
            this.rebuiltPositions = rebuiltPositions;
            this.rebuiltKeys = rebuiltKeys;
            this.shareByPath = shareByPath;
            this.rebuiltRecords = rebuiltRecords;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the executor thread and read in runVerify, hence the concurrent map.
     */
    private final Map<String, Long> lastCheckByWindow = new ConcurrentHashMap<>();
    /**
     * Windows claimed by a queued or running check; they are released in runVerify's finally
     * block.
     */
    private final Set<String> inFlightWindows = ConcurrentHashMap.newKeySet();
    private Runnable pendingRunnable;

    /**
     * Unlike verifyNow, this returns without calling back when input is missing or the network is
     * not validated.
     */
    public void schedule(Context context, String category,
                         List<Target> visibleTargets,
                         ApiClient api,
                         Callback callback) {
        if (context == null || visibleTargets == null || visibleTargets.isEmpty()
                || callback == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (!NetworkHelper.hasValidatedNetwork(app)) {
            return;
        }

        // Dropping the earlier pending run is what makes this a debounce.
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        // visibleTargets is read when the runnable fires, so later changes to the caller's list
        // within the delay are seen.
        pendingRunnable = () -> runVerify(app, category, visibleTargets, api, callback);
        mainHandler.postDelayed(pendingRunnable, DEBOUNCE_MS);
    }

    /**
     * Removes only a debounced run that has not fired yet. Work already handed to the executor
     * still finishes and calls back.
     */
    public void cancel() {
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Bypasses the debounce and the window limit, and sends every target, including those with no
     * localUri. With a non-null callback it is called exactly once.
     */
    public void verifyNow(Context context, List<Target> visibleTargets,
                          ApiClient api, Callback callback) {
        // A pending debounced run would otherwise fire after this check and repeat it.
        cancel();
        if (context == null || visibleTargets == null || visibleTargets.isEmpty()
                || callback == null) {
            if (callback != null) {
                // Delivered synchronously on the calling thread, not posted.
                callback.onVerifyComplete(emptyResult());
            }
            return;
        }
        Context app = context.getApplicationContext();
        if (!NetworkHelper.hasValidatedNetwork(app)) {
            callback.onVerifyComplete(emptyResult());
            return;
        }
        EXECUTOR.execute(() -> {
            VerifyResult result;
            try {
                result = executeVerify(app, visibleTargets, api);
            } catch (Exception e) {
                result = emptyResult();
            }
            final VerifyResult finalResult = result;
            mainHandler.post(() -> callback.onVerifyComplete(finalResult));
        });
    }

    /**
     * Verifies stored rows directly. Results carry position -1 and no keys, so callers should rely
     * on rebuiltRecords and shareByPath.
     */
    public void verifyRecords(Context context, List<SyncRecord> records,
                              ApiClient api, Callback callback) {
        cancel();
        if (context == null || records == null || records.isEmpty() || callback == null) {
            if (callback != null) {
                callback.onVerifyComplete(emptyResult());
            }
            return;
        }
        Context app = context.getApplicationContext();
        if (!NetworkHelper.hasValidatedNetwork(app)) {
            callback.onVerifyComplete(emptyResult());
            return;
        }
        EXECUTOR.execute(() -> {
            VerifyResult result;
            try {
                result = executeVerifyRecords(app, records, api);
            } catch (Exception e) {
                result = emptyResult();
            }
            final VerifyResult finalResult = result;
            mainHandler.post(() -> callback.onVerifyComplete(finalResult));
        });
    }

    /**
     * Returns null for rows without a localUri, and the caller skips those. A positive remote id
     * wins outright. Otherwise remotePath is sent as relativePath and modifiedAt as capturedAt,
     * and non-positive numbers stay unset.
     */
    static VerifySyncItem recordToVerifyItem(SyncRecord r) {
        if (r == null || r.localUri == null || r.localUri.isEmpty()) {
            return null;
        }
        if (r.remoteFileId != null && r.remoteFileId > 0) {
            VerifySyncItem item = new VerifySyncItem();
            item.remoteFileId = r.remoteFileId;
            return item;
        }
        VerifySyncItem item = new VerifySyncItem();
        item.localUri = r.localUri;
        if (r.remotePath != null && !r.remotePath.isEmpty()) {
            item.relativePath = r.remotePath;
        }
        if (r.fileSize > 0) {
            item.fileSize = r.fileSize;
        }
        if (r.modifiedAt > 0) {
            item.capturedAt = r.modifiedAt;
        }
        item.fileName = r.fileName;
        item.mediaType = r.mediaType;
        if (r.mediaId != null && r.mediaId > 0) {
            item.mediaId = r.mediaId;
        }
        if (r.fileHash != null && !r.fileHash.isEmpty()) {
            item.fileHash = r.fileHash;
        }
        return item;
    }

    /**
     * putIfAbsent keeps the first row seen for each uri or remote id, so duplicate rows map to one
     * target.
     */
    private static VerifyResult executeVerifyRecords(Context app, List<SyncRecord> records,
                                                     ApiClient api) throws Exception {
        Map<Long, Target> byFileId = new HashMap<>();
        Map<String, Target> byLocalUri = new HashMap<>();
        List<VerifySyncItem> wire = new ArrayList<>();
        for (SyncRecord r : records) {
            VerifySyncItem item = recordToVerifyItem(r);
            if (item == null) {
                continue;
            }
            wire.add(item);
            if (r.localUri != null) {
                byLocalUri.putIfAbsent(r.localUri, targetFromRecord(r));
            }
            if (r.remoteFileId != null && r.remoteFileId > 0) {
                byFileId.putIfAbsent(r.remoteFileId, targetFromRecord(r));
            }
        }
        // Every row lacked a localUri, so no request is sent.
        if (wire.isEmpty()) {
            return emptyResult();
        }
        VerifyResult merged = new VerifyResult(
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        // For 120 items this makes three calls covering 0-50, 50-100 and 100-120. If a later batch
        // throws, database writes from earlier batches remain even though their merged result is
        // discarded.
        for (int i = 0; i < wire.size(); i += PAGE_SIZE) {
            int end = Math.min(i + PAGE_SIZE, wire.size());
            VerifySyncResponse resp = api.verifySyncItems(wire.subList(i, end));
            VerifyResult page = applyResponse(app, byFileId, byLocalUri, resp);
            merged.invalidatedPositions.addAll(page.invalidatedPositions);
            merged.invalidatedKeys.addAll(page.invalidatedKeys);
            merged.rebuiltPositions.addAll(page.rebuiltPositions);
            merged.rebuiltKeys.addAll(page.rebuiltKeys);
            // When two batches report the same path, the later share value wins.
            merged.shareByPath.putAll(page.shareByPath);
            merged.rebuiltRecords.addAll(page.rebuiltRecords);
        }
        return merged;
    }

    /**
     * Null ids become 0 and a null remotePath becomes "", so toRequestItem-style checks see
     * "unknown" rather than null.
     */
    private static Target targetFromRecord(SyncRecord r) {
        long mediaId = r.mediaId != null ? r.mediaId : 0L;
        long remoteFileId = r.remoteFileId != null ? r.remoteFileId : 0L;
        String remotePath = r.remotePath != null ? r.remotePath : "";
        return new Target(-1, null, -1, remoteFileId, r.localUri, remotePath,
                r.fileSize, r.modifiedAt, r.fileName, r.mediaType, mediaId, r.fileHash);
    }

    /**
     * Runs on the main looper as the debounced runnable. Each target is kept only if it has a
     * localUri, its window is outside the ten-minute limit, and its window is not claimed by
     * another pass.
     */
    private void runVerify(Context app, String category,
                           List<Target> visibleTargets,
                           ApiClient api, Callback callback) {
        long now = System.currentTimeMillis();
        Map<Long, Target> byFileId = new HashMap<>();
        Map<String, Target> byLocalUri = new HashMap<>();
        Set<String> windowKeys = new HashSet<>();
        List<Target> wire = new ArrayList<>();

        for (Target t : visibleTargets) {
            if (t.localUri == null || t.localUri.isEmpty()) {
                continue;
            }
            String windowKey = windowKey(category, t.mediaStoreOffset);
            Long lastCheck = lastCheckByWindow.get(windowKey);
            // For example, a window last checked five minutes ago is skipped; one checked eleven
            // minutes ago is checked again.
            if (lastCheck != null && now - lastCheck < WINDOW_INTERVAL_MS) {
                continue;
            }
            // A window already claimed in this pass stays open for its other targets.
            if (!windowKeys.contains(windowKey) && !inFlightWindows.add(windowKey)) {
                continue;
            }
            // Recording the claim here lets later targets in the same window skip the
            // inFlightWindows check, which would now fail for them.
            windowKeys.add(windowKey);
            wire.add(t);
            byLocalUri.putIfAbsent(t.localUri, t);
            if (t.remoteFileId > 0) {
                byFileId.putIfAbsent(t.remoteFileId, t);
            }
        }

        // Nothing new to check, so no callback fires at all.
        if (wire.isEmpty()) {
            return;
        }

        // A snapshot for the background task, so the limit update and release cover exactly the
        // windows claimed here.
        List<String> windowKeyList = new ArrayList<>(windowKeys);
        EXECUTOR.execute(() -> {
            VerifyResult result;
            try {
                result = executeVerify(app, wire, api);
                // The timestamp is stored only on success, so a failed window can be retried on
                // the next pass without waiting ten minutes.
                long finishedAt = System.currentTimeMillis();
                for (String wk : windowKeyList) {
                    lastCheckByWindow.put(wk, finishedAt);
                }
            } catch (Exception e) {
                result = emptyResult();
            } finally {
                // Always released, even if executeVerify throws, so a window is never left
                // claimed.
                for (String wk : windowKeyList) {
                    inFlightWindows.remove(wk);
                }
            }
            final VerifyResult finalResult = result;
            mainHandler.post(() -> callback.onVerifyComplete(finalResult));
        });
    }

    /**
     * The lookup maps resolve response ids and uris back to targets. The first target per key
     * wins, and targets with no localUri or remote id cannot be matched.
     */
    private static VerifyResult executeVerify(Context app, List<Target> visibleTargets,
                                              ApiClient api) throws Exception {
        Map<Long, Target> byFileId = new HashMap<>();
        Map<String, Target> byLocalUri = new HashMap<>();
        for (Target t : visibleTargets) {
            if (t.localUri != null) {
                byLocalUri.putIfAbsent(t.localUri, t);
            }
            if (t.remoteFileId > 0) {
                byFileId.putIfAbsent(t.remoteFileId, t);
            }
        }

        List<VerifySyncItem> wire = new ArrayList<>();
        for (Target t : visibleTargets) {
            wire.add(t.toRequestItem());
        }

        VerifyResult merged = new VerifyResult(
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        for (int i = 0; i < wire.size(); i += PAGE_SIZE) {
            int end = Math.min(i + PAGE_SIZE, wire.size());
            VerifySyncResponse resp = api.verifySyncItems(wire.subList(i, end));
            VerifyResult page = applyResponse(app, byFileId, byLocalUri, resp);
            merged.invalidatedPositions.addAll(page.invalidatedPositions);
            merged.invalidatedKeys.addAll(page.invalidatedKeys);
            merged.rebuiltPositions.addAll(page.rebuiltPositions);
            merged.rebuiltKeys.addAll(page.rebuiltKeys);
            merged.shareByPath.putAll(page.shareByPath);
            merged.rebuiltRecords.addAll(page.rebuiltRecords);
        }
        return merged;
    }

    /**
     * A null response yields an empty result. Invalid ids clear the remote link in the database,
     * and rebuilt records replace incomplete rows for the same uri. Share values come from
     * validItems and may be overwritten by rebuilt entries.
     */
    private static VerifyResult applyResponse(Context app,
                                              Map<Long, Target> byFileId,
                                              Map<String, Target> byLocalUri,
                                              VerifySyncResponse resp) {
        if (resp == null) {
            return emptyResult();
        }

        // A set, so an id listed twice is cleared and reported once.
        Set<Long> invalidIds = new HashSet<>();
        if (resp.invalidIds != null) {
            invalidIds.addAll(resp.invalidIds);
        }
        Map<String, Integer> shareByPath = new HashMap<>();
        if (resp.validItems != null) {
            for (VerifySyncValidItem item : resp.validItems) {
                if (item.relativePath != null && item.share != null) {
                    shareByPath.put(item.relativePath, item.share);
                }
            }
        }

        List<Integer> invalidatedPositions = new ArrayList<>();
        List<String> invalidatedKeys = new ArrayList<>();
        List<Integer> rebuiltPositions = new ArrayList<>();
        List<String> rebuiltKeys = new ArrayList<>();
        List<SyncRecord> rebuiltRecords = new ArrayList<>();

        SyncRecordDao dao = AppDatabase.getInstance(app).syncRecordDao();

        if (!invalidIds.isEmpty()) {
            for (Long fileId : invalidIds) {
                // Cleared even when no target in this batch matches the id.
                dao.clearRemoteByFileId(fileId);
                Target t = byFileId.get(fileId);
                if (t != null) {
                    invalidatedPositions.add(t.adapterPosition);
                    if (t.stableKey != null) {
                        invalidatedKeys.add(t.stableKey);
                    }
                }
            }
        }

        if (resp.rebuiltRecords != null && !resp.rebuiltRecords.isEmpty()) {
            // All records rebuilt from one response share one syncedAt value.
            long syncedAt = System.currentTimeMillis();
            List<SyncRecord> toInsert = new ArrayList<>();
            for (SyncRecordDto dto : resp.rebuiltRecords) {
                // A rebuilt entry with no uri or no positive remote id cannot form a usable row,
                // so it is ignored.
                if (dto == null || dto.localUri == null || dto.localUri.isEmpty()
                        || dto.remoteFileId == null || dto.remoteFileId <= 0) {
                    continue;
                }
                SyncRecord r = new SyncRecord();
                r.localUri = dto.localUri;
                r.mediaId = dto.mediaId;
                r.fileName = dto.fileName;
                r.fileSize = dto.fileSize != null ? dto.fileSize : 0L;
                r.fileHash = dto.fileHash;
                r.mediaType = dto.mediaType;
                r.modifiedAt = dto.modifiedAt != null ? dto.modifiedAt : 0L;
                r.remotePath = dto.remotePath;
                r.remoteFileId = dto.remoteFileId;
                r.syncedAt = syncedAt;
                toInsert.add(r);
                rebuiltRecords.add(r);

                // The row is inserted whether or not a target matches; only the UI reporting and
                // share entry need a match.
                Target t = byLocalUri.get(dto.localUri);
                if (t != null) {
                    rebuiltPositions.add(t.adapterPosition);
                    if (t.stableKey != null) {
                        rebuiltKeys.add(t.stableKey);
                    }
                    if (dto.remotePath != null && dto.share != null) {
                        // This overrides any share value validItems gave for the same path.
                        shareByPath.put(dto.remotePath, dto.share);
                    }
                }
            }
            if (!toInsert.isEmpty()) {
                for (SyncRecord r : toInsert) {
                    if (r.localUri != null) {
                        // Deleting first keeps an incomplete row from remaining alongside the new
                        // complete row for the same uri.
                        dao.deleteIncompleteByLocalUri(r.localUri);
                    }
                }
                dao.insertAll(toInsert);
            }
        }

        return new VerifyResult(invalidatedPositions, invalidatedKeys,
                rebuiltPositions, rebuiltKeys, shareByPath, rebuiltRecords);
    }

    /**
     * Backed by immutable collections, so it must never be used as a merge target; the verify
     * paths build mutable ones instead.
     */
    private static VerifyResult emptyResult() {
        return new VerifyResult(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(),
                Collections.emptyMap(), Collections.emptyList());
    }

    /**
     * The offset is rounded down to a multiple of PAGE_SIZE, and the category defaults to IMAGE.
     * For example, offset 137 gives 137/50 = 2, times 50 = 100, so the key is "IMAGE:100". Offset
     * -60 gives -50, which is clamped to 0.
     */
    private static String windowKey(String category, int mediaStoreOffset) {
        int window = Math.max(0, mediaStoreOffset / PAGE_SIZE * PAGE_SIZE);
        return (category != null ? category : "IMAGE") + ":" + window;
    }
}
