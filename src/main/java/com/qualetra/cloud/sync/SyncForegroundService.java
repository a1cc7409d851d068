/*
 * Runs one upload pass of unsynced media as a foreground service with a progress notification.
 * ACTION_SYNC starts SyncEngine.syncUnsyncedMedia unless the static SYNCING guard shows a run
 * already active. ACTION_CANCEL only sets the engine's cancel flag, and any other action stops the
 * service. Progress callbacks from the engine thread update SyncProgressBus and the notification
 * directly. Completion and errors are posted to the main thread, where the result goes to the bus
 * and a toast, and endSyncSession clears the guard and stops the service.
 */
package com.qualetra.cloud.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.qualetra.cloud.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncForegroundService extends Service {
    public static final String ACTION_SYNC = "com.qualetra.cloud.SYNC";
    public static final String ACTION_CANCEL = "com.qualetra.cloud.SYNC_CANCEL";
    private static final String CHANNEL_ID = "sync_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Static, so the guard holds across service instances; it is set by the compareAndSet in
     * onStartCommand and cleared only in endSyncSession.
     */
    private static final AtomicBoolean SYNCING = new AtomicBoolean(false);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created in onCreate so that it exists before onStartCommand calls
        // startForeground.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            // The service keeps running; the engine stops at its next check, and its onComplete
            // reaches finishSync, which reports the run as cancelled.
            SyncEngine.requestCancel();
            return START_NOT_STICKY;
        }
        if (!ACTION_SYNC.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second ACTION_SYNC during a run is ignored rather than starting a parallel engine.
        if (!SYNCING.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }

        // Goes to the foreground before the engine thread starts, and announces a start with total
        // 0 until the engine reports the real total.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.sync_running), null, 0, 0));
        SyncProgressBus.notifyStarted(0);
        SyncEngine engine = new SyncEngine(this);
        engine.syncUnsyncedMedia(new SyncEngine.Callback() {
            @Override
            public void onProgress(int current, int total, String fileName) {
                // The engine's first progress call has current 0, so the start is announced again
                // with the real total.
                if (current == 0) {
                    SyncProgressBus.notifyStarted(total);
                }
                // With no items the total is 0, so neither the bus nor the notification changes.
                // The text reads like 3/10 followed by the name for the third of ten items.
                if (total > 0) {
                    SyncProgressBus.notifyProgress(current, total, fileName);
                    Notification n = buildNotification(
                            getString(R.string.sync_running),
                            current + "/" + total + " " + fileName, total, current);
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    if (nm != null) {
                        nm.notify(NOTIFICATION_ID, n);
                    }
                }
            }

            @Override
            public void onUploadProgress(MediaScanner.MediaItem item, int progress) {
            }

            @Override
            public void onComplete(int uploaded, int skipped, int failed, String lastError) {
                finishSync(uploaded, skipped, failed, lastError);
            }

            @Override
            public void onError(String message) {
                SyncProgressBus.notifyError(message);
                // The toast and the teardown need the main thread, because this callback arrives
                // on the engine thread.
                runOnMain(() -> {
                    if (message != null) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                    endSyncSession();
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void finishSync(int uploaded, int skipped, int failed, String lastError) {
        runOnMain(() -> {
            // The cancel flag is read when the result is handled, so a cancel that arrives after
            // the last upload still reports the run as cancelled.
            if (SyncEngine.wasCancelRequested()) {
                SyncProgressBus.notifyCancelled(uploaded, skipped, failed);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.sync_cancelled_summary, uploaded, skipped, failed),
                        Toast.LENGTH_SHORT).show();
            } else {
                SyncProgressBus.notifyCompleted(uploaded, skipped, failed, lastError);
                // Failures take priority in the toast, as does the error of a run that ended with
                // nothing done, such as an expired login. Otherwise it shows the counts, or the
                // nothing-to-sync message when both are zero.
                if (lastError != null && (failed > 0 || (uploaded == 0 && skipped == 0))) {
                    Toast.makeText(getApplicationContext(), lastError, Toast.LENGTH_LONG).show();
                } else if (uploaded > 0 || skipped > 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.sync_complete_summary, uploaded, skipped, failed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.sync_nothing_to_sync),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after either branch, so every finished run clears the guard and removes the
            // notification.
            endSyncSession();
        });
    }

    private void runOnMain(Runnable action) {
        mainHandler.post(action);
    }

    private void endSyncSession() {
        // The guard is cleared before stopping, so a new ACTION_SYNC can start the next run.
        SYNCING.set(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification buildNotification(String title, String text, int max, int progress) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text != null ? text : getString(R.string.sync_running))
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setOngoing(true);
        // A max of 0 leaves the notification without a progress bar, as at the start of a run.
        if (max > 0) {
            b.setProgress(max, progress, false);
        }
        return b.build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The guard stays set: a stopped service's engine thread may still be running, and it
        // always ends in onComplete or onError, whose endSyncSession clears the guard.
        super.onDestroy();
    }

    private void createChannel() {
        // Low importance keeps the ongoing notification from making a sound on each progress
        // update.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }
}
