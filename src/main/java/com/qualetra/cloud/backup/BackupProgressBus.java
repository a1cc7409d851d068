/*
 * Keeps the latest backup progress in static state and forwards each change to registered
 * listeners by posting to the main thread. The service calls the package-private notify methods in
 * order: started, any number of progress events, then one of completed, cancelled or error. Each
 * of those last three resets the snapshot to idle. A screen can read isRunning and current to draw
 * the state when it opens, then listen for later events.
 */
package com.qualetra.cloud.backup;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-process broadcast of phone-backup upload progress.
 * Events are delivered to listeners on the main thread.
 */
public final class BackupProgressBus {

    public enum Event {
        STARTED,
        PROGRESS,
        COMPLETED,
        CANCELLED,
        ERROR
    }

    /**
     * Immutable view of progress in which fileName is never null, and empty when unknown.
     */
    public static final class Snapshot {
        public final boolean running;
        public final int current;
        public final int total;
        public final String fileName;
        public final int percent;

        Snapshot(boolean running, int current, int total, String fileName, int percent) {
            this.running = running;
            this.current = current;
            this.total = total;
            this.fileName = fileName != null ? fileName : "";
            this.percent = percent;
        }

        static Snapshot idle() {
            return new Snapshot(false, 0, 0, "", 0);
        }
    }

    public interface Listener {
        void onBackupEvent(Event event, Snapshot snapshot,
                           int successCount, int skippedCount, int failedCount, String message);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners can be added or removed from any thread, even during a dispatch,
     * without disturbing the loop.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Set true by notifyStarted and false by each of the three ending events.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Replaced, never mutated; volatile so current() sees the latest object from any thread.
     */
    private static volatile Snapshot snapshot = Snapshot.idle();

    private BackupProgressBus() {
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    public static Snapshot current() {
        return snapshot;
    }

    /**
     * Null listeners are ignored, and adding the same listener twice makes it receive each event
     * twice.
     */
    public static void addListener(Listener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyStarted(int total) {
        RUNNING.set(true);
        snapshot = new Snapshot(true, 0, total, "", 0);
        dispatch(Event.STARTED, snapshot, 0, 0, 0, null);
    }

    static void notifyProgress(int current, int total, String fileName, int percent) {
        snapshot = new Snapshot(true, current, total, fileName, percent);
        dispatch(Event.PROGRESS, snapshot, 0, 0, 0, null);
    }

    /**
     * Counts and a message are filled only for ending events; started and progress events pass
     * zeros and a null message.
     */
    static void notifyCompleted(int success, int skipped, int failed, String message) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.COMPLETED, snapshot, success, skipped, failed, message);
    }

    static void notifyCancelled(int success, int skipped, int failed) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.CANCELLED, snapshot, success, skipped, failed, null);
    }

    static void notifyError(String message) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.ERROR, snapshot, 0, 0, 0, message);
    }

    /**
     * Each event captures its snapshot and counts at call time, so listeners see values in posting
     * order even if the shared snapshot has moved on by then.
     */
    private static void dispatch(Event event, Snapshot snap, int success, int skipped, int failed, String message) {
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) {
                listener.onBackupEvent(event, snap, success, skipped, failed, message);
            }
        });
    }
}
