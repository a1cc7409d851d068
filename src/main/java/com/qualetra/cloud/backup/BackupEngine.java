/*
 * Uploads a list of media items one by one on a background thread, reporting progress and a final
 * split into succeeded, skipped and failed items through a callback. A run first resets the shared
 * cancel flag, then checks the stored token with the server before any upload. Each item goes
 * through ChunkUploader. Before each item, and again when an upload throws, the loop checks the
 * cancel flag, the token and the server setting. Auth and setup errors end the run early as
 * cancelled.
 */
package com.qualetra.cloud.backup;

import android.content.Context;
import android.util.Log;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.upload.ChunkUploader;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.SessionManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Core engine that uploads media items through the chunked upload pipeline.
 */
public class BackupEngine {

    private static final String TAG = "BackupEngine";

    private final Context context;

    /**
     * All callbacks are invoked on the engine's worker thread, not the main thread; current is
     * 1-based and is 0 only in the opening event.
     */
    public interface Callback {
        void onProgress(int current, int total, String currentFileName, int fileChunkProgress);

        void onComplete(BackupResult result);

        void onError(String message);
    }

    /**
     * Static, so it is shared by every engine instance and one cancel stops whichever run is
     * active; only prepareRun clears it.
     */
    private static final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public BackupEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Can be called from any thread; the loop checks the flag before each item and when an upload
     * throws.
     */
    public static void requestCancel() {
        cancelRequested.set(true);
    }

    public static boolean wasCancelRequested() {
        return cancelRequested.get();
    }

    /**
     * Clears any cancel requested before the run. Called before the run's thread starts, so a
     * cancel sent while the token is being validated still stops the run.
     */
    static void prepareRun() {
        cancelRequested.set(false);
    }

    /**
     * Returns at once after starting one worker thread, and the callback may be null. A missing
     * token, or one the server does not report as valid, ends the run with an empty result rather
     * than an error.
     */
    public void backup(List<BackupItem> items, Callback callback) {
        // The flag is reset on the caller's thread before the worker starts, so a cancel issued
        // once backup has returned is not wiped out.
        prepareRun();
        new Thread(() -> {
            try {
                PrefsManager prefsManager = new PrefsManager(context);
                String token = prefsManager.getToken();
                if (token == null) {
                    if (callback != null) callback.onComplete(new BackupResult());
                    return;
                }

                // Checked once up front so a dead session ends the run before any upload; only
                // EXPIRED clears the session, and other non-VALID outcomes just skip this run.
                ApiClient.TokenValidation check = new ApiClient(prefsManager).validateToken();
                if (check != ApiClient.TokenValidation.VALID) {
                    if (check == ApiClient.TokenValidation.EXPIRED) {
                        SessionManager.invalidateOnAuthFailure(context, prefsManager);
                    }
                    Log.w(TAG, "backup skipped: token invalid");
                    if (callback != null) callback.onComplete(new BackupResult());
                    return;
                }

                ChunkUploader uploader = new ChunkUploader(context);
                BackupResult result = new BackupResult();
                int total = items.size();

                // An opening 0/total event lets listeners show the count before the first file
                // starts; an empty list sends no progress at all, only onComplete.
                if (callback != null && total > 0) {
                    callback.onProgress(0, total, "", 0);
                }

                for (int i = 0; i < items.size(); i++) {
                    // A cancel, a cleared token or a missing server endpoint marks the result
                    // cancelled and keeps the items already recorded.
                    if (shouldStop(prefsManager)) {
                        result.cancelled = true;
                        break;
                    }

                    BackupItem item = items.get(i);
                    // A 1-based position copied into a final local so the progress lambda can
                    // capture it; the third item reports 3/total.
                    final int index = i + 1;
                    if (callback != null) {
                        callback.onProgress(index, total, item.fileName, 0);
                    }
                    try {
                        // Chunk percent updates are forwarded with the same index and total so the
                        // bar for the current file advances.
                        long uploadedId = uploader.uploadMedia(
                                item.mediaUri, item.fileName, item.mediaType,
                                item.lastModified, item.takenAt, item.mediaId, item.relativePath,
                                percent -> {
                                    if (callback != null) {
                                        callback.onProgress(index, total, item.fileName, percent);
                                    }
                                }
                        );
                        // A negative id means a skip: SKIP_DUPLICATE_CONTENT maps to the duplicate
                        // reason and any other negative value to already synced; zero or more
                        // counts as success.
                        if (uploadedId < 0) {
                            String reason = uploadedId == ChunkUploader.SKIP_DUPLICATE_CONTENT
                                    ? BackupResult.REASON_DUPLICATE_CONTENT
                                    : BackupResult.REASON_ALREADY_SYNCED;
                            result.skippedItems.add(new BackupResult.ItemResult(item.fileName, reason));
                        } else {
                            result.successItems.add(new BackupResult.ItemResult(item.fileName, null));
                        }
                    } catch (Exception e) {
                        // Checked first so an upload that throws after a cancel or logout ends the
                        // run as cancelled rather than being counted as a failed item.
                        if (shouldStop(prefsManager)) {
                            result.cancelled = true;
                            break;
                        }
                        // An auth failure clears the session and stops the loop instead of
                        // recording the item as failed.
                        if (ApiClient.isAuthFailure(e)) {
                            SessionManager.invalidateOnAuthFailure(context, prefsManager);
                            result.cancelled = true;
                            break;
                        }
                        // Any IllegalStateException is treated as a missing server setup and ends
                        // the run as cancelled, with no per-item failure.
                        if (isSessionConfigError(e)) {
                            Log.d(TAG, "backup stopped: server not configured");
                            result.cancelled = true;
                            break;
                        }
                        // Falls back to the exception's class name when there is no message, so a
                        // message-less IOException is listed as IOException; the loop then moves
                        // on to the next item.
                        String message = e.getMessage() != null
                                ? e.getMessage()
                                : e.getClass().getSimpleName();
                        result.failedItems.add(new BackupResult.ItemResult(item.fileName, message));
                        Log.e(TAG, "backup failed: " + item.fileName, e);
                    }
                }

                if (callback != null) callback.onComplete(result);
            } catch (Exception e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        }, "backup-engine").start();
    }

    /**
     * Re-reads preferences on every call, so a logout or a removed server endpoint takes effect
     * mid-run.
     */
    private static boolean shouldStop(PrefsManager prefs) {
        if (cancelRequested.get()) {
            return true;
        }
        return prefs.getToken() == null || !prefs.hasServerEndpoint();
    }

    /**
     * Any IllegalStateException counts, whatever its cause.
     */
    private static boolean isSessionConfigError(Exception e) {
        return e instanceof IllegalStateException;
    }
}
