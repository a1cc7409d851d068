/*
 * Holds a process-wide, insertion-ordered map from remote path to saved download. Producers fill
 * it with markDownloaded and a consumer drains it with consumeDownloaded, both locking on the map
 * itself.
 */
package com.qualetra.cloud.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录已下载的云端文件，供后续一次性取出。
 */
public final class PendingMediaRefresh {

    private static final Map<String, DownloadHelper.SavedMedia> DOWNLOADS = new LinkedHashMap<>();

    private PendingMediaRefresh() {
    }

    public static void markDownloaded(String cloudRemotePath, DownloadHelper.SavedMedia saved) {
        if (cloudRemotePath == null || cloudRemotePath.isEmpty()) {
            return;
        }
        synchronized (DOWNLOADS) {
            // A repeated path overwrites its earlier value but keeps its first position in the
            // order.
            DOWNLOADS.put(cloudRemotePath, saved);
        }
    }

    public static Map<String, DownloadHelper.SavedMedia> consumeDownloaded() {
        synchronized (DOWNLOADS) {
            if (DOWNLOADS.isEmpty()) {
                return Collections.emptyMap();
            }
            // Copying and clearing under one lock means each entry is handed out once, and none
            // added meanwhile is lost.
            Map<String, DownloadHelper.SavedMedia> copy = new LinkedHashMap<>(DOWNLOADS);
            DOWNLOADS.clear();
            return copy;
        }
    }
}
