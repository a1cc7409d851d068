/*
 * Keeps the trash retention day count in static volatile fields and refreshes it from the backend
 * at most once per ten-minute window; prefetch runs the same blocking read on a background thread.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.api.ApiClient;

/**
 * 回收站保留天数：从后端拉取，进程内缓存 10 分钟。
 * 拉取失败时使用缓存值或默认的 30 天。
 */
public final class TrashConfigHelper {

    private static final int DEFAULT_DAYS = 30;
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;

    private static volatile int cachedDays = DEFAULT_DAYS;
    private static volatile long lastFetchAt;

    private TrashConfigHelper() {
    }

    /**
     * 阻塞式读取配置（建议在工作线程调用）。
     */
    public static int getRetentionDays(Context context) {
        long now = System.currentTimeMillis();
        // lastFetchAt starts at zero, so the first call always fetches. It advances only on a
        // positive result, so a failure or non-positive value retries on the next call.
        if (now - lastFetchAt < CACHE_TTL_MS) {
            return cachedDays;
        }
        try {
            ApiClient api = new ApiClient(new PrefsManager(context));
            int days = api.fetchTrashRetentionDays();
            if (days > 0) {
                cachedDays = days;
                lastFetchAt = now;
            }
        } catch (Exception ignored) {
            /* 使用缓存或默认值 */
        }
        return cachedDays;
    }

    /** 在后台刷新缓存。 */
    public static void prefetch(Context context) {
        if (context == null) {
            return;
        }
        // The thread holds the application context rather than the caller's.
        final Context app = context.getApplicationContext();
        new Thread(() -> getRetentionDays(app), "trash-config-prefetch").start();
    }
}
