/*
 * Keeps the current sync state in static fields and fans events out to listeners. Each notify
 * method, called from the sync package, updates RUNNING and the snapshot on the calling thread and
 * then posts the event. isRunning and current can therefore reflect an event before listeners
 * receive it. STARTED sets running, PROGRESS only replaces the snapshot, and COMPLETED, CANCELLED
 * and ERROR reset it to idle.
 */
package com.qualetra.cloud.sync;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** 进程内同步进度广播，事件在主线程分发给已注册的监听器 */
public final class SyncProgressBus {

    public enum Event {
        STARTED,
        PROGRESS,
        COMPLETED,
        CANCELLED,
        ERROR
    }

    public static final class Snapshot {
        public final boolean running;
        public final int current;
        public final int total;
        public final String fileName;

        Snapshot(boolean running, int current, int total, String fileName) {
            this.running = running;
            this.current = current;
            this.total = total;
            // A null fileName becomes empty, so readers of fileName never see null.
            this.fileName = fileName != null ? fileName : "";
        }

        static Snapshot idle() {
            return new Snapshot(false, 0, 0, "");
        }
    }

    public interface Listener {
        void onSyncEvent(Event event, Snapshot snapshot,
                         int uploaded, int skipped, int failed, String message);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Dispatch iterates a copy of the list taken when the loop starts, so listeners added or
     * removed during a dispatch do not disturb that loop.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * volatile so a snapshot written on the engine thread is seen by readers on other threads,
     * such as the main thread calling current().
     */
    private static volatile Snapshot snapshot = Snapshot.idle();

    private SyncProgressBus() {
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    public static Snapshot current() {
        return snapshot;
    }

    public static void addListener(Listener listener) {
        // A null listener is ignored.
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyStarted(int total) {
        RUNNING.set(true);
        snapshot = new Snapshot(true, 0, total, "");
        dispatch(Event.STARTED, snapshot, 0, 0, 0, null);
    }

    static void notifyProgress(int current, int total, String fileName) {
        // RUNNING is left as notifyStarted set it.
        snapshot = new Snapshot(true, current, total, fileName);
        dispatch(Event.PROGRESS, snapshot, 0, 0, 0, null);
    }

    static void notifyCompleted(int uploaded, int skipped, int failed, String lastError) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.COMPLETED, snapshot, uploaded, skipped, failed, lastError);
    }

    static void notifyCancelled(int uploaded, int skipped, int failed) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.CANCELLED, snapshot, uploaded, skipped, failed, null);
    }

    static void notifyError(String message) {
        RUNNING.set(false);
        snapshot = Snapshot.idle();
        dispatch(Event.ERROR, snapshot, 0, 0, 0, message);
    }

    private static void dispatch(Event event, Snapshot snap, int uploaded, int skipped,
                                 int failed, String message) {
        // Each event carries the snapshot passed in, so listeners see the state of that event even
        // if a later call has already replaced the field.
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) {
                listener.onSyncEvent(event, snap, uploaded, skipped, failed, message);
            }
        });
    }
}
