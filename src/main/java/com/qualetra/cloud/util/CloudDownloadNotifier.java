/*
 * Static fan-out of download events. Listeners are kept in a copy-on-write list, so a listener
 * added twice is held once. notifyDownloaded iterates a snapshot, which additions or removals made
 * during a callback do not disturb.
 */
package com.qualetra.cloud.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 云端文件保存到本机后通知已打开的列表（各媒体分页）刷新“已下载”状态。
 * notifyDownloaded runs on the download thread; listeners switch to the UI thread themselves.
 */
public final class CloudDownloadNotifier {

    public interface Listener {
        void onCloudDownloaded(String cloudPath, DownloadHelper.SavedMedia saved);
    }

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private CloudDownloadNotifier() {}

    public static void addListener(Listener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void notifyDownloaded(String cloudPath, DownloadHelper.SavedMedia saved) {
        for (Listener listener : LISTENERS) {
            listener.onCloudDownloaded(cloudPath, saved);
        }
    }
}
