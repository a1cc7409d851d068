/*
 * Runs a backup as an Android foreground service with an ongoing progress notification, taking its
 * items from a static hand-off that setPendingItems fills beforehand. A sync start claims a static
 * busy flag so only one run happens at a time, then starts a BackupEngine and mirrors its progress
 * to the notification and to BackupProgressBus. The cancel action only sets the engine's cancel
 * flag, and the run then ends through the normal completion path. Completion and errors are moved
 * to the main thread, where a toast is shown and the service leaves the foreground and stops.
 */
package com.qualetra.cloud.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.qualetra.cloud.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs phone backup uploads in a foreground Service.
 */
public class BackupForegroundService extends Service {

    public static final String ACTION_BACKUP_SYNC = "com.qualetra.cloud.BACKUP_SYNC";
    public static final String ACTION_BACKUP_CANCEL = "com.qualetra.cloud.BACKUP_CANCEL";

    private static final String CHANNEL_ID = "backup_channel";
    /**
     * A fixed id, so every progress update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1002;

    /**
     * Process-wide busy flag, set when a run is claimed and cleared on finish, error, empty input
     * or onDestroy.
     */
    private static final AtomicBoolean BACKUP_SYNCING = new AtomicBoolean(false);
    /**
     * Items for the next run, which callers must set before starting the service. They are read
     * and cleared only when a sync start is accepted, so a start rejected while busy leaves them
     * in place.
     */
    private static volatile List<BackupItem> pendingItems;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setPendingItems(List<BackupItem> items) {
        pendingItems = items;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Cancel does not stop the service directly; the engine notices the flag and finishes
        // through onComplete with a cancelled result.
        if (ACTION_BACKUP_CANCEL.equals(action)) {
            BackupEngine.requestCancel();
            return START_NOT_STICKY;
        }
        // Any other action, including a null intent, stops the service.
        if (!ACTION_BACKUP_SYNC.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A second sync start while a run is active is ignored, and the running session keeps the
        // service and its notification.
        if (!BACKUP_SYNCING.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }

        // Taken and cleared before use so a later start cannot upload the same list again.
        List<BackupItem> items = pendingItems;
        pendingItems = null;
        // With nothing to upload, the busy flag is released and the service stops without ever
        // going foreground.
        if (items == null || items.isEmpty()) {
            BACKUP_SYNCING.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Shown before the worker thread starts; there is no progress bar until the first progress
        // event.
        startForeground(NOTIFICATION_ID, buildNotification(
                getString(R.string.phone_backup_running), null, 0, 0));

        BackupProgressBus.notifyStarted(items.size());

        // Progress updates the notification directly from the worker thread, while completion and
        // errors are posted to the main thread for toasts and teardown.
        new BackupEngine(this).backup(items, new BackupEngine.Callback() {
            @Override
            public void onProgress(int current, int total, String currentFileName, int fileChunkProgress) {
                // Guards the bar against a zero total; the engine sends progress only for
                // non-empty lists.
                if (total <= 0) {
                    return;
                }
                BackupProgressBus.notifyProgress(current, total, currentFileName, fileChunkProgress);
                // Item 3 of 10 named a.jpg shows "3/10 a.jpg" with the bar at 3 of 10; the chunk
                // percent reaches only the bus, not the notification.
                Notification notification = buildNotification(
                        getString(R.string.phone_backup_running),
                        current + "/" + total + " " + currentFileName,
                        total, current);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.notify(NOTIFICATION_ID, notification);
                }
            }

            @Override
            public void onComplete(BackupResult result) {
                finishBackup(result);
            }

            @Override
            public void onError(String message) {
                // The bus is told from the worker thread, while the toast and teardown wait for
                // the main thread.
                BackupProgressBus.notifyError(message);
                runOnMain(() -> {
                    if (message != null) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                    endBackupSession();
                });
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * A cancelled run reports only its counts. A finished run picks the failed or complete wording
     * by whether any item failed, then adds the duplicate hint.
     */
    private void finishBackup(BackupResult result) {
        runOnMain(() -> {
            int success = result.getSuccessCount();
            int skipped = result.getSkippedCount();
            int failed = result.getFailedCount();
            int dupeCount = countDuplicates(result);

            if (result.cancelled) {
                BackupProgressBus.notifyCancelled(success, skipped, failed);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.phone_backup_cancelled_summary,
                                success, skipped, failed),
                        Toast.LENGTH_SHORT).show();
            } else {
                String summary = failed > 0
                        ? getString(R.string.phone_backup_failed_summary, success, skipped, failed)
                        : getString(R.string.phone_backup_complete_summary, success, skipped, failed);
                // Two duplicate skips add a second line with 2 and make the toast long.
                if (dupeCount > 0) {
                    summary += "\n" + getString(R.string.phone_backup_duplicate_hint, dupeCount);
                }
                BackupProgressBus.notifyCompleted(success, skipped, failed, summary);
                Toast.makeText(getApplicationContext(), summary,
                        dupeCount > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
            endBackupSession();
        });
    }

    /**
     * Counts skipped items whose reason equals the duplicate-content reason, ignoring plain
     * already-synced skips.
     */
    private static int countDuplicates(BackupResult result) {
        int count = 0;
        for (BackupResult.ItemResult item : result.skippedItems) {
            if (BackupResult.REASON_DUPLICATE_CONTENT.equals(item.reason)) {
                count++;
            }
        }
        return count;
    }

    private void runOnMain(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * Clears the busy flag before stopping so a new sync start can be accepted;
     * STOP_FOREGROUND_REMOVE also removes the notification.
     */
    private void endBackupSession() {
        BACKUP_SYNCING.set(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * A max of zero or less leaves out the progress bar, and a null text falls back to the running
     * string.
     */
    private Notification buildNotification(String title, String text, int max, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text != null ? text : getString(R.string.phone_backup_running))
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setOngoing(true);
        if (max > 0) {
            builder.setProgress(max, progress, false);
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the busy flag even if the service is destroyed before the run ends, so a later
        // start is not blocked; the worker thread is not stopped here.
        BACKUP_SYNCING.set(false);
        super.onDestroy();
    }

    /**
     * Low importance keeps the frequent progress updates silent.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.phone_backup_channel),
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
