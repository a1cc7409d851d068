/*
 * Prefetches the first page of shared media for the "family" and "mine" scopes of one file type on
 * a background thread, storing each page under "fileType|scope". take hands each stored page out
 * once. clear drops all pages and bumps the generation, so a prefetch started before a clear never
 * stores its result. inFlight keeps two prewarms of the same file type from running together.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.api.AlbumPhotoPage;
import com.qualetra.cloud.api.ApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 共享媒体各分类首屏预取（family / mine 各取一页列表）。
 */
public final class SharedMediaPrefetchCache {

    private static final Object LOCK = new Object();
    private static final Map<String, AlbumPhotoPage> pages = new HashMap<>();
    /**
     * File types with a prewarm thread running; entries are removed in the thread's finally block
     * even when a fetch fails.
     */
    private static final Set<String> inFlight = new HashSet<>();
    /** Counts clear() calls, so a prewarm that was running across one does not store its pages. */
    private static int generation;

    private SharedMediaPrefetchCache() {}

    private static String key(String fileType, String scope) {
        return fileType + "|" + scope;
    }

    public static void prewarm(Context context, String fileType) {
        // A null type is ignored before any work; the context is only read after this check.
        if (fileType == null) return;
        Context appContext = context.getApplicationContext();
        int startedIn;
        synchronized (LOCK) {
            if (inFlight.contains(fileType)) return;
            inFlight.add(fileType);
            // Records the generation at start so the fetched pages can be matched against later
            // clears.
            startedIn = generation;
        }
        // Each accepted prewarm starts its own new thread.
        new Thread(() -> {
            try {
                PrefsManager prefs = new PrefsManager(appContext);
                ApiClient api = new ApiClient(prefs);
                // Both scopes use the same "before" time, so they page from the same moment.
                long before = System.currentTimeMillis();
                prefetch(fileType, "family", before, api, startedIn);
                prefetch(fileType, "mine", before, api, startedIn);
            } finally {
                synchronized (LOCK) {
                    inFlight.remove(fileType);
                }
            }
        }, "shared-prefetch-" + fileType).start();
    }

    private static void prefetch(String fileType, String scope, long beforeTime, ApiClient api, int startedIn) {
        String k = key(fileType, scope);
        synchronized (LOCK) {
            // A page already cached and not yet taken is kept, and no request is made for it.
            if (pages.containsKey(k)) return;
        }
        try {
            AlbumPhotoPage page = api.fetchSharedMedia(
                    scope,
                    sharedFileTypeForCategory(fileType),
                    beforeTime,
                    48);
            // A null page or a failed request stores nothing, so a later prewarm can try again.
            if (page == null) return;
            synchronized (LOCK) {
                // Dropped when clear ran after this prewarm started.
                if (startedIn == generation) pages.put(k, page);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the page, so a second take returns null until another prewarm stores a new one.
     */
    public static AlbumPhotoPage take(String fileType, String scope) {
        synchronized (LOCK) {
            return pages.remove(key(fileType, scope));
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            pages.clear();
            generation++;
        }
    }

    private static String sharedFileTypeForCategory(String fileType) {
        // Any other or unknown category, including null, maps to "PHOTO".
        if ("VIDEO".equals(fileType)) return "VIDEO";
        if ("AUDIO".equals(fileType)) return "AUDIO";
        if ("DOCUMENT".equals(fileType)) return "DOCUMENT";
        return "PHOTO";
    }
}
