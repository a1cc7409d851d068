/*
 * Keeps an in-memory mirror of the private-album sync index (a path set plus the item list),
 * loaded from CloudIndexStore and refreshed from the server. The get* readers first fill memory
 * from the store when it is empty, and on a forced refresh queue a full server refresh. The peek*
 * readers only copy what memory already holds. A refresh either bootstraps with paged full fetches
 * or fetches changes since a checkpoint, writes them to the store, then reloads memory. LOCK
 * guards the mirror and REFRESH_LOCK guards the refresh queue, so repeated refresh requests
 * coalesce into one running drain on a single daemon thread.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.os.Looper;

import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.SyncIndexItem;
import com.qualetra.cloud.api.SyncIndexPage;
import com.qualetra.cloud.db.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 私有相册本地镜像：内存 + Room 持久化。
 * <p>
 * 无增量基准时分页拉取全量；之后增量合并。
 */
public final class ServerSyncCache {

    /**
     * Page size for bootstrap fetches only; the incremental fetch uses the API's single-page call
     * with no size.
     */
    private static final int BOOTSTRAP_PAGE_SIZE = 500;

    /**
     * Guards syncedPaths, syncIndexItems and lastFetchAt; REFRESH_LOCK below guards only the three
     * refresh-queue fields.
     */
    private static final Object LOCK = new Object();
    private static final Object REFRESH_LOCK = new Object();
    /**
     * One worker thread, so refreshes, warm-ups, main-thread removals and queued clears run one at
     * a time in submission order.
     */
    private static final ExecutorService REFRESH_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "server-sync-cache");
                // Daemon, so a queued refresh never keeps the process from exiting.
                t.setDaemon(true);
                return t;
            });

    /**
     * Holds the relativePath of every item in syncIndexItems; loadMemoryFromRoom swaps both in
     * together, and removePathsFromMemory edits both under LOCK.
     */
    private static Set<String> syncedPaths = new HashSet<>();
    private static List<SyncIndexItem> syncIndexItems = new ArrayList<>();
    private static long lastFetchAt = 0L;

    /**
     * True from the moment a drain task is submitted until that drain finds nothing pending; it
     * decides whether scheduleRefresh submits a new task.
     */
    private static boolean refreshScheduled = false;
    /**
     * Non-null means a refresh request is waiting for the drain loop; the latest caller's context
     * wins.
     */
    private static Context pendingRefreshApp = null;
    /**
     * Sticky until drained: if any coalesced request asked for a full refresh, the next pass is
     * full.
     */
    private static boolean pendingForceFull = false;

    private ServerSyncCache() {}

    /**
     * Returns a copy, so callers can keep or change it freely; with forceRefresh off the main
     * thread this blocks up to 120 s for the refresh.
     */
    public static Set<String> getSyncedPaths(Context context, boolean forceRefresh) {
        ensureFresh(context, forceRefresh);
        synchronized (LOCK) {
            return new HashSet<>(syncedPaths);
        }
    }

    public static List<SyncIndexItem> getSyncIndexItems(Context context, boolean forceRefresh) {
        ensureFresh(context, forceRefresh);
        synchronized (LOCK) {
            return new ArrayList<>(syncIndexItems);
        }
    }

    /**
     * Builds the map fresh from the items after ensureFresh, using the same rules as
     * peekShareByPath.
     */
    public static Map<String, Integer> getShareByPath(Context context, boolean forceRefresh) {
        ensureFresh(context, forceRefresh);
        return peekShareByPath();
    }

    /**
     * Reads memory only; it stays false until something has loaded the store or a refresh.
     */
    public static boolean hasCachedIndex() {
        synchronized (LOCK) {
            return !syncedPaths.isEmpty();
        }
    }

    public static Set<String> peekSyncedPaths() {
        synchronized (LOCK) {
            return new HashSet<>(syncedPaths);
        }
    }

    public static Map<String, Integer> peekShareByPath() {
        synchronized (LOCK) {
            // Items without a path or share are skipped; if two items share a path, the later
            // one's share wins.
            Map<String, Integer> map = new HashMap<>();
            for (SyncIndexItem item : syncIndexItems) {
                if (item.relativePath != null && item.share != null) {
                    map.put(item.relativePath, item.share);
                }
            }
            return map;
        }
    }

    public static List<SyncIndexItem> peekSyncIndexItems() {
        synchronized (LOCK) {
            return new ArrayList<>(syncIndexItems);
        }
    }

    /** 内存为空时在后台从本地库加载镜像。 */
    public static void warmUp(Context context) {
        // Does nothing without a context, since the load needs the store.
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Runs on the refresh executor, behind any queued refresh; the emptiness check is inside
        // LOCK, so a load already done by then is skipped.
        REFRESH_EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                if (syncedPaths.isEmpty()) {
                    loadMemoryFromRoom(app);
                }
            }
        });
    }

    /**
     * 不触网删除本地缓存。
     */
    public static void removePaths(Context context, List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // Memory is updated first, so readers stop seeing the paths before the store write
        // finishes.
        removePathsFromMemory(paths);
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Passes the paths as removals with no new items, then reloads memory so it matches the
        // store exactly.
        Runnable task = () -> {
            CloudIndexStore.merge(app, null, paths);
            loadMemoryFromRoom(app);
        };
        // From the main thread the store work goes to the executor and is not awaited; elsewhere
        // it runs on the caller's thread before returning.
        if (isMainThread()) {
            REFRESH_EXECUTOR.execute(task);
        } else {
            task.run();
        }
    }

    private static void removePathsFromMemory(List<String> paths) {
        Set<String> remove = new HashSet<>(paths);
        synchronized (LOCK) {
            syncedPaths.removeAll(remove);
            // Walks backwards so removing by index never shifts an element that has not been
            // checked yet.
            for (int i = syncIndexItems.size() - 1; i >= 0; i--) {
                SyncIndexItem item = syncIndexItems.get(i);
                if (item.relativePath != null && remove.contains(item.relativePath)) {
                    syncIndexItems.remove(i);
                }
            }
        }
    }

    public static void removePath(Context context, String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return;
        }
        removePaths(context, Collections.singletonList(relativePath));
    }

    public static void applySharePaths(List<String> paths, int share) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        Set<String> set = new HashSet<>(paths);
        synchronized (LOCK) {
            for (SyncIndexItem item : syncIndexItems) {
                if (item.relativePath != null && set.contains(item.relativePath)) {
                    item.share = share;
                }
            }
        }
    }

    /**
     * Records the request, then submits a drain only if none is scheduled. For example, if two
     * calls arrive while a drain runs, each only overwrites pendingRefreshApp, and the running
     * loop makes one more pass for both.
     */
    private static void scheduleRefresh(Context app, boolean forceFull, boolean waitForResult) {
        Future<?> future = null;
        synchronized (REFRESH_LOCK) {
            pendingRefreshApp = app;
            if (forceFull) {
                pendingForceFull = true;
            }
            if (!refreshScheduled) {
                refreshScheduled = true;
                future = REFRESH_EXECUTOR.submit(ServerSyncCache::drainRefreshQueue);
            }
        }
        // When an earlier drain already existed, future is null, so the caller waits by polling
        // the flag instead.
        if (waitForResult && future != null) {
            awaitFuture(future);
        } else if (waitForResult) {
            awaitRefreshDone();
        }
    }

    /**
     * Waits at most 120 s; timeouts, failures and interrupts are all swallowed, and the caller
     * continues with whatever memory holds.
     */
    private static void awaitFuture(Future<?> future) {
        try {
            future.get(120, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Polls every 30 ms until no drain is scheduled or 120 s pass; on an interrupt it restores the
     * flag and returns early.
     */
    private static void awaitRefreshDone() {
        long deadline = System.currentTimeMillis() + 120_000L;
        while (System.currentTimeMillis() < deadline) {
            synchronized (REFRESH_LOCK) {
                if (!refreshScheduled) {
                    return;
                }
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Takes and clears the pending request under REFRESH_LOCK, refreshes outside it, and loops
     * while new requests arrive. It clears refreshScheduled under the same lock that
     * scheduleRefresh checks, so each new request is either seen here or starts a new drain.
     */
    private static void drainRefreshQueue() {
        try {
            while (true) {
                Context app;
                boolean forceFull;
                synchronized (REFRESH_LOCK) {
                    app = pendingRefreshApp;
                    forceFull = pendingForceFull;
                    pendingRefreshApp = null;
                    pendingForceFull = false;
                    if (app == null) {
                        refreshScheduled = false;
                        return;
                    }
                }
                refreshBlocking(app, forceFull);
                synchronized (REFRESH_LOCK) {
                    if (pendingRefreshApp == null) {
                        refreshScheduled = false;
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Resets the flag even on an unexpected error, so later requests can submit a new
            // drain.
            synchronized (REFRESH_LOCK) {
                refreshScheduled = false;
            }
        }
    }

    private static void ensureFresh(Context context, boolean forceRefresh) {
        Context app = context.getApplicationContext();
        // This store load runs on the caller's thread, including the main thread, whenever memory
        // is empty.
        synchronized (LOCK) {
            if (syncedPaths.isEmpty()) {
                loadMemoryFromRoom(app);
            }
        }
        if (!forceRefresh) {
            return;
        }
        // A forced refresh is always a full refresh; it is awaited only off the main thread.
        scheduleRefresh(app, true, !isMainThread());
    }

    private static void refreshBlocking(Context context, boolean forceFull) {
        Context app = context.getApplicationContext();
        try {
            PrefsManager prefs = new PrefsManager(app);
            ApiClient api = new ApiClient(prefs);
            // Clearing the checkpoint makes the next refresh a bootstrap too if this one fails. The
            // store is kept until the bootstrap's first page replaces it, so a failed fetch loses
            // nothing.
            if (forceFull) {
                prefs.setSyncIndexServerTime(0L);
            }
            // A null result means no usable checkpoint, which selects the paged bootstrap below.
            Long since = resolveSince(app, prefs, forceFull);
            long serverTime;
            if (since == null || since <= 0) {
                String cursor = null;
                boolean first = true;
                do {
                    SyncIndexPage page = api.fetchSyncIndexPage(null, cursor, BOOTSTRAP_PAGE_SIZE);
                    // Only the first page of a forced full refresh replaces the store; later pages
                    // merge into it. A non-forced bootstrap (empty store or no checkpoint) merges
                    // every page and keeps existing rows.
                    applySyncPage(app, page, first && forceFull);
                    // The checkpoint saved afterwards is the server time of the last page fetched.
                    serverTime = page.serverTime;
                    // Paging stops when hasMore is false or the cursor is null or empty.
                    cursor = page.hasMore ? page.nextCursor : null;
                    first = false;
                } while (cursor != null && !cursor.isEmpty());
            } else {
                // The incremental path makes one call and applies both the new items and the
                // removed paths.
                SyncIndexPage page = api.fetchSyncIndexPage(since);
                applySyncPage(app, page, false);
                serverTime = page.serverTime;
            }
            // The checkpoint only advances on a positive server time, so a zero keeps the next
            // refresh a bootstrap.
            if (serverTime > 0) {
                prefs.setSyncIndexServerTime(serverTime);
            }
            // Memory is reloaded only after every page is applied; on an exception memory keeps
            // its old contents, though pages already written stay in the store.
            loadMemoryFromRoom(app);
        } catch (Exception ignored) {
        }
    }

    private static Long resolveSince(Context app, PrefsManager prefs, boolean forceFull) {
        // Returns null (bootstrap) when forced, when the store is empty, or when there is no
        // checkpoint.
        if (forceFull) {
            return null;
        }
        int count = CloudIndexStore.count(app);
        if (count <= 0) {
            return null;
        }
        long checkpoint = prefs.getSyncIndexServerTime();
        if (checkpoint <= 0L) {
            return null;
        }
        long maxDb = CloudIndexStore.maxUpdatedAt(app);
        // Starts from whichever is newer. For example, a checkpoint of 1000 and a store maximum of
        // 1500 give since = 1500.
        long since = Math.max(maxDb, checkpoint);
        return since > 0 ? since : null;
    }

    private static void applySyncPage(Context app, SyncIndexPage page, boolean replace) {
        if (page == null) {
            return;
        }
        // Replace wipes the store to this page's items; merge adds items and deletes removedPaths.
        if (replace) {
            CloudIndexStore.replaceAll(app, page.items);
        } else {
            CloudIndexStore.merge(app, page.items, page.removedPaths);
        }
    }

    /**
     * Builds new collections outside LOCK and swaps them in under it, so readers never see a
     * half-loaded mirror, and items without a path are dropped.
     */
    private static void loadMemoryFromRoom(Context app) {
        List<SyncIndexItem> items = CloudIndexStore.loadAll(app);
        Set<String> paths = new HashSet<>();
        List<SyncIndexItem> copy = new ArrayList<>();
        for (SyncIndexItem item : items) {
            if (item.relativePath != null) {
                paths.add(item.relativePath);
                copy.add(item);
            }
        }
        synchronized (LOCK) {
            syncedPaths = paths;
            syncIndexItems = copy;
            lastFetchAt = System.currentTimeMillis();
        }
    }

    public static void clear(Context context) {
        // With a context the full environment clear is queued on the executor and not awaited;
        // without one only memory is cleared.
        if (context != null) {
            Context app = context.getApplicationContext();
            REFRESH_EXECUTOR.execute(() -> clearBlocking(app));
        } else {
            clearMemory();
        }
    }

    /**
     * 同步清理本地环境数据：私有相册镜像、上传队列、同步记录、图片及预取缓存。
     * On the main thread the clear is queued behind any refresh and not waited for.
     */
    public static void clearIndexOnlySync(Context context) {
        clearEnvironmentDataSync(context);
    }

    public static void clearEnvironmentDataSync(Context context) {
        // Without a context only memory, thumbnails, the image cache and the shared prefetch cache
        // are cleared; the store, database tables, checkpoint and LocalPhoneFirstPageCache stay as
        // they are.
        if (context == null) {
            clearMemory();
            CloudImageLoader.clearCache();
            SharedMediaPrefetchCache.clear();
            return;
        }
        Context app = context.getApplicationContext();
        if (isMainThread()) {
            // Queued behind any pending refresh on the executor, so it runs after it. The main
            // thread does not wait for that network work.
            REFRESH_EXECUTOR.execute(() -> clearEnvironmentBlocking(app));
        } else {
            // Runs on the caller's thread, not through the executor, so it is not ordered against
            // a refresh already running there.
            clearEnvironmentBlocking(app);
        }
    }

    /** 等同于 {@link #clearEnvironmentDataSync} */
    public static void clearAllSync(Context context) {
        clearEnvironmentDataSync(context);
    }

    /** 清理本地环境数据；在主线程调用时转到后台执行，不等待完成。 */
    public static void clearIndexOnly(Context context) {
        if (context == null) {
            clearMemory();
            return;
        }
        // Same split as clearEnvironmentDataSync: queued and not awaited from the main thread, run
        // inline elsewhere.
        if (isMainThread()) {
            Context app = context.getApplicationContext();
            REFRESH_EXECUTOR.execute(() -> clearBlocking(app));
        } else {
            clearBlocking(context.getApplicationContext());
        }
    }

    private static void clearBlocking(Context app) {
        clearEnvironmentBlocking(app);
    }

    private static void clearEnvironmentBlocking(Context app) {
        // Clears the index store, sync records and upload tasks before resetting memory and
        // caches.
        CloudIndexStore.clear(app);
        AppDatabase db = AppDatabase.getInstance(app);
        db.syncRecordDao().deleteAll();
        db.uploadTaskDao().deleteAll();
        // A zero checkpoint makes resolveSince return null, so the next refresh bootstraps.
        new PrefsManager(app).setSyncIndexServerTime(0L);
        clearMemory();
        CloudImageLoader.clearCache();
        SharedMediaPrefetchCache.clear();
        LocalPhoneFirstPageCache.clear();
    }

    private static void clearMemory() {
        // Clears the existing collections in place rather than replacing them.
        synchronized (LOCK) {
            syncedPaths.clear();
            syncIndexItems.clear();
            lastFetchAt = 0L;
        }
        // Thumbnails are dropped even when only memory is cleared.
        ThumbBitmapCache.clear();
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Kept as a no-op; the refresh path is reached through the get* readers with forceRefresh.
     */
    @Deprecated
    public static void refreshAfterLogin(Context context) {
    }

    @Deprecated
    public static void refreshAsync(Context context) {
    }

    @Deprecated
    public static void refreshSync(Context context) {
    }
}
