/*
 * Holds a detached copy of a MediaRow's sync, share, download, thumbnail and remote-path fields.
 * fromRow captures them and applyTo writes them back onto a row. fromRow(null) returns default
 * values, and applyTo(null) does nothing.
 */
package com.qualetra.cloud.ui;

/** 行覆层状态快照：同步、分享、下载等 UI 状态。 */
public final class RowOverlayState {
    public boolean synced;
    public boolean syncing;
    /**
     * fromRow(null) leaves this at -1.
     */
    public int syncProgress = -1;
    public boolean shared;
    public boolean downloaded;
    public String localThumbUri;
    public String remotePath;

    public static RowOverlayState fromRow(MediaListAdapter.MediaRow row) {
        RowOverlayState s = new RowOverlayState();
        if (row == null) return s;
        s.synced = row.synced;
        s.syncing = row.syncing;
        s.syncProgress = row.syncProgress;
        s.shared = row.shared;
        s.downloaded = row.downloaded;
        s.localThumbUri = row.localThumbUri;
        s.remotePath = row.remotePath;
        return s;
    }

    public void applyTo(MediaListAdapter.MediaRow row) {
        if (row == null) return;
        row.synced = synced;
        row.syncing = syncing;
        row.syncProgress = syncProgress;
        row.shared = shared;
        row.downloaded = downloaded;
        row.localThumbUri = localThumbUri;
        row.remotePath = remotePath;
    }
}
