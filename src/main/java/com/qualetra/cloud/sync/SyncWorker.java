/*
 * Runs a periodic cloud sync. Each run checks the auto-sync setting and the stored token,
 * validates the token with the server, then asks SyncForegroundService to sync. If that service
 * cannot be started, the worker runs SyncEngine itself and blocks until it reports completion or
 * an error. schedule registers the job once under WORK_NAME, with a network constraint taken from
 * the Wi-Fi-only setting, and cancel removes it by that name. Every path through doWork returns
 * success, so WorkManager never retries a run; the next run comes at the following period.
 */
package com.qualetra.cloud.sync;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.SessionManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 定时云同步：校验登录状态后启动前台同步服务。
 */
public class SyncWorker extends Worker {

    public static final String WORK_NAME = "yyba_periodic_sync";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        PrefsManager prefs = new PrefsManager(getApplicationContext());
        // With auto-sync off or no stored token, the run ends at once without contacting the
        // server.
        if (!prefs.isAutoSync() || prefs.getToken() == null) {
            return Result.success();
        }
        ApiClient api = new ApiClient(prefs);
        ApiClient.TokenValidation validation = api.validateToken();
        // Only an EXPIRED token clears the session. Any other result that is not VALID skips this
        // run and keeps the session for the next one.
        if (validation != ApiClient.TokenValidation.VALID) {
            if (validation == ApiClient.TokenValidation.EXPIRED) {
                SessionManager.invalidateOnAuthFailure(getApplicationContext(), prefs);
            }
            return Result.success();
        }
        Intent intent = new Intent(getApplicationContext(), SyncForegroundService.class);
        intent.setAction(SyncForegroundService.ACTION_SYNC);
        try {
            getApplicationContext().startForegroundService(intent);
        } catch (IllegalStateException notAllowed) {
            // From the background, Android 12 and later refuse to start a foreground service. The
            // worker, which the system does let run, then syncs itself and waits for the run.
            CountDownLatch done = new CountDownLatch(1);
            // The progress callbacks do nothing on this path. Only completion or error matters,
            // and each one counts the latch down.
            new SyncEngine(getApplicationContext()).syncUnsyncedMedia(new SyncEngine.Callback() {
                @Override
                public void onProgress(int current, int total, String fileName) {
                }

                @Override
                public void onUploadProgress(MediaScanner.MediaItem item, int percent) {
                }

                @Override
                public void onComplete(int uploaded, int skipped, int failed, String lastError) {
                    done.countDown();
                }

                @Override
                public void onError(String message) {
                    done.countDown();
                }
            });
            try {
                // Blocks the worker thread, with no timeout, until onComplete or onError fires. An
                // interrupt ends the wait early, and the thread's interrupt flag is set again.
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return Result.success();
    }

    public static void schedule(Context context) {
        PrefsManager prefs = new PrefsManager(context);
        Constraints.Builder cb = new Constraints.Builder()
                .setRequiredNetworkType(prefs.isWifiOnly()
                        ? NetworkType.UNMETERED : NetworkType.CONNECTED);

        // Runs at most once per 30 minutes, and only while the required network is available.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                SyncWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(cb.build())
                .build();
        // KEEP leaves an already scheduled job untouched, so a changed Wi-Fi-only setting takes
        // effect only after cancel and then schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
