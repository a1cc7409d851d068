/*
 * Keeps at most one prewarmed first page for the phone tab. prewarm loads a category's first page
 * on a background thread, preloads its thumbnails, and stores the snapshot only if that category
 * is still the one requested. take hands the snapshot out once, and clear drops it. All three
 * static fields are read and written only under LOCK.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.paging.PhoneMediaPagingSource;

/**
 * 本机页签首屏预热：后台加载指定分类的首屏，
 * 切到「本机」页签时可直接取用一次。
 */
public final class LocalPhoneFirstPageCache {

    private static final Object LOCK = new Object();
    private static PhoneTabPageLoader.FirstPageSnapshot cached;
    private static String prewarmCategory;
    private static boolean inFlight;

    private LocalPhoneFirstPageCache() {
    }

    /**
     * 后台预热指定分类的首屏。
     */
    public static void prewarm(Context context, String category) {
        if (context == null || category == null) return;
        synchronized (LOCK) {
            // A repeat request for the category already loading is ignored. A request made after
            // loading ends starts a fresh load even if a snapshot is held.
            if (inFlight && category.equals(prewarmCategory)) return;
            // A snapshot of another category is not this one's first page.
            if (!category.equals(prewarmCategory)) cached = null;
            inFlight = true;
            prewarmCategory = category;
        }
        Context app = context.getApplicationContext();
        // A new thread starts on each accepted call. After a category switch the older thread's
        // result is dropped by the check below.
        new Thread(() -> {
            try {
                PhoneTabPageLoader.FirstPageSnapshot snap =
                        PhoneTabPageLoader.loadFirstPage(app, category, PhoneMediaPagingSource.PAGE_SIZE);
                LocalMediaGlideLoader.preload(app, snap.thumbItems);
                synchronized (LOCK) {
                    if (category.equals(prewarmCategory)) {
                        cached = snap;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (LOCK) {
                    inFlight = false;
                }
            }
        }, "phone-first-page-" + category).start();
    }

    /**
     * Single use: a second take for the same category returns null until another prewarm
     * completes.
     */
    public static PhoneTabPageLoader.FirstPageSnapshot take(String category) {
        synchronized (LOCK) {
            if (cached == null || category == null || !category.equals(prewarmCategory)) {
                return null;
            }
            PhoneTabPageLoader.FirstPageSnapshot out = cached;
            cached = null;
            return out;
        }
    }

    /**
     * Does not stop a running load; with prewarmCategory null, that load's result is never stored.
     */
    public static void clear() {
        synchronized (LOCK) {
            cached = null;
            prewarmCategory = null;
        }
    }
}
