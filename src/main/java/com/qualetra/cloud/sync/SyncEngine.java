/*
 * Uploads a list of local media items on a new thread named sync-engine and reports through a
 * Callback. Each public sync method only chooses which items to upload. syncItems clears the
 * cancel flag on the caller's thread. On the new thread it then checks the stored token, validates
 * it with the server, takes the items from the supplier and uploads them one by one with
 * ChunkUploader. cancelRequested is static, so one cancel reaches whichever run is active in the
 * process; it is checked before each item and after each failed upload. A run ends with onComplete
 * in every handled case, and with onError only when an exception escapes the per-item handling.
 */
package com.qualetra.cloud.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.upload.ChunkUploader;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.SessionManager;
import com.qualetra.cloud.util.SyncRecordLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SyncEngine {
    private static final String TAG = "SyncEngine";
    /**
     * Shared by all instances; set by requestCancel and haltBackgroundSync, and cleared only by
     * prepareRun.
     */
    private static final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * All events arrive on the sync-engine thread, not the main thread, so a receiver that touches
     * UI must post to the main looper itself.
     */
    public interface Callback {
        void onProgress(int current, int total, String fileName);
        void onUploadProgress(MediaScanner.MediaItem item, int percent);
        void onComplete(int uploaded, int skipped, int failed, String lastError);
        void onError(String message);
    }

    @FunctionalInterface
    private interface MediaItemSupplier {
        List<MediaScanner.MediaItem> get() throws Exception;
    }

    private final Context context;

    public SyncEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 置取消标志，取消后台 Worker 并停止前台同步服务 */
    public static void haltBackgroundSync(Context context) {
        // The flag is set first, so an active run stops at its next item check even before the
        // worker and the service are stopped.
        cancelRequested.set(true);
        Context app = context.getApplicationContext();
        SyncWorker.cancel(app);
        app.stopService(new Intent(app, SyncForegroundService.class));
    }

    /**
     * Called when a run is requested, before its thread starts. A cancel requested after this
     * point, even during the token check, stops the run.
     */
    static void prepareRun() {
        cancelRequested.set(false);
    }

    public static void requestCancel() {
        cancelRequested.set(true);
    }

    public static boolean wasCancelRequested() {
        return cancelRequested.get();
    }

    public void sync(Callback callback) {
        syncItems(() -> new MediaScanner().scanAll(context), callback);
    }

    public void syncUnsyncedMedia(Callback callback) {
        syncItems(() -> {
            // Record lookup and scanning run inside the supplier, so they happen on the sync
            // thread after the token check; items queue as images, then videos, then audio.
            Map<String, SyncRecord> synced = SyncRecordLookup.indexByLocalUri(
                    AppDatabase.getInstance(context).syncRecordDao().findAll());
            MediaScanner scanner = new MediaScanner();
            List<MediaScanner.MediaItem> pending = new ArrayList<>();
            pending.addAll(scanner.collectUnsynced(context, "IMAGE", synced));
            pending.addAll(scanner.collectUnsynced(context, "VIDEO", synced));
            pending.addAll(scanner.collectUnsynced(context, "AUDIO", synced));
            return pending;
        }, callback);
    }

    public void syncCategory(String category, Callback callback) {
        syncItems(() -> new MediaScanner().scanByCategory(context, category), callback);
    }

    public void syncSingle(MediaScanner.MediaItem item, Callback callback) {
        syncItems(() -> Collections.singletonList(item), callback);
    }

    private void syncItems(MediaItemSupplier itemSupplier, Callback callback) {
        prepareRun();
        new Thread(() -> {
            try {
                PrefsManager prefs = new PrefsManager(context);
                // Without a stored token the run reports zero counts and no error, which the
                // foreground service shows as nothing to sync.
                if (prefs.getToken() == null) {
                    if (callback != null) callback.onComplete(0, 0, 0, null);
                    return;
                }
                ApiClient.TokenValidation valid = new ApiClient(prefs).validateToken();
                // Only an EXPIRED result clears the session; any other non-VALID result just skips
                // the run with the re-login message as lastError.
                if (valid != ApiClient.TokenValidation.VALID) {
                    if (valid == ApiClient.TokenValidation.EXPIRED) {
                        SessionManager.invalidateOnAuthFailure(context, prefs);
                    }
                    Log.w(TAG, "sync skipped: token invalid");
                    if (callback != null) {
                        callback.onComplete(0, 0, 0, "登录已失效，请重新登录");
                    }
                    return;
                }

                List<MediaScanner.MediaItem> items = itemSupplier.get();
                ChunkUploader uploader = new ChunkUploader(context);
                int total = items.size();
                // The progress call with current 0 carries the total before any upload starts;
                // nothing is sent when there are no items.
                if (callback != null && total > 0) {
                    callback.onProgress(0, total, "");
                }

                AtomicInteger synced = new AtomicInteger();
                AtomicInteger skipped = new AtomicInteger();
                AtomicInteger failed = new AtomicInteger();
                AtomicReference<String> lastError = new AtomicReference<>();

                for (int i = 0; i < items.size(); i++) {
                    // Checked before each item, so a cancel or an ended session lets the current
                    // upload finish and stops before the next one.
                    if (shouldStopSync(prefs)) {
                        lastError.set("同步已取消");
                        break;
                    }

                    MediaScanner.MediaItem item = items.get(i);
                    if (callback != null) {
                        // current is 1-based and counts the item about to upload: the third of ten
                        // reports 3/10 before its upload finishes.
                        callback.onProgress(i + 1, total, item.fileName);
                    }
                    try {
                        long remoteFileId = uploader.uploadMedia(
                                item.uri, item.fileName, item.mediaType,
                                item.modifiedAt, item.takenAt, item.mediaId, item.relativePath,
                                percent -> {
                                    if (callback != null) {
                                        callback.onUploadProgress(item, percent);
                                    }
                                });
                        // A negative id from uploadMedia counts as skipped; zero or more counts as
                        // uploaded.
                        if (remoteFileId < 0) {
                            skipped.incrementAndGet();
                        } else {
                            synced.incrementAndGet();
                        }
                    } catch (Exception e) {
                        // The stop check comes first, so a failure that follows a cancel or an
                        // ended session stops the run without counting a failure or changing
                        // lastError.
                        if (shouldStopSync(prefs)) {
                            Log.d(TAG, "sync stopped: session ended");
                            break;
                        }
                        // An auth failure clears the session, keeps its message as lastError and
                        // stops the remaining items.
                        if (ApiClient.isAuthFailure(e)) {
                            SessionManager.invalidateOnAuthFailure(context, prefs);
                            lastError.set(e.getMessage());
                            Log.w(TAG, "sync aborted: auth failure");
                            break;
                        }
                        // A missing server address stops the run without counting a failure or
                        // setting lastError.
                        if (isSessionConfigError(e)) {
                            Log.d(TAG, "sync stopped: server not configured");
                            break;
                        }
                        // Any other error counts one failure and moves on to the next item.
                        // lastError keeps only the latest message, or the exception's simple class
                        // name when it has no message.
                        failed.incrementAndGet();
                        lastError.set(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                        Log.e(TAG, "upload failed: " + item.fileName, e);
                    }
                }

                if (callback != null) {
                    callback.onComplete(synced.get(), skipped.get(), failed.get(), lastError.get());
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }
        }, "sync-engine").start();
    }

    private static boolean shouldStopSync(PrefsManager prefs) {
        // Stops on a cancel request, a cleared token or a missing server endpoint, so a session
        // that ends mid-run also ends the loop.
        if (cancelRequested.get()) return true;
        return prefs.getToken() == null || !prefs.hasServerEndpoint();
    }

    private static boolean isSessionConfigError(Exception e) {
        // Matches only an IllegalStateException whose message contains the
        // server-address-not-configured text; other exception types with that message do not
        // match.
        if (!(e instanceof IllegalStateException)) return false;
        String msg = e.getMessage();
        return msg != null && msg.contains("服务器地址未配置");
    }
}
