/*
 * Decides whether a local media item is already backed up by looking up its URI in the local sync
 * record table. It also sorts remote paths into source areas by prefix. Creating one first asks
 * the DAO to delete legacy rows.
 */
package com.qualetra.cloud.backup;

import android.content.Context;
import android.util.Log;

import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.db.SyncRecordDao;

import java.util.List;

public class BackupStatusResolver {

    private final SyncRecordDao dao;

    public BackupStatusResolver(Context context) {
        this.dao = AppDatabase.getInstance(context).syncRecordDao();
        try {
            // Cleanup runs on every construction, and any exception is swallowed so it cannot stop
            // the resolver from being built.
            int cleaned = dao.deleteLegacyFileUris();
            if (cleaned > 0) {
                Log.d("BackupStatusResolver", "Cleaned " + cleaned + " legacy SyncRecord rows with file:// or /storage/ URIs");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a record with a positive remote file id counts as backed up; a missing URI or record
     * yields UNCHECKED.
     */
    public FileEntry.BackupStatus resolveLocal(String localUri) {
        if (localUri == null || localUri.isEmpty()) return FileEntry.BackupStatus.UNCHECKED;
        SyncRecord record = dao.findByLocalUri(localUri);
        if (record == null || record.remoteFileId == null || record.remoteFileId <= 0) {
            return FileEntry.BackupStatus.UNCHECKED;
        }
        return FileEntry.BackupStatus.BACKED_UP;
    }

    public void fillStatus(List<FileEntry> entries) {
        if (entries == null) return;
        for (FileEntry entry : entries) {
            // Directories keep their current status, and files with no URI become UNCHECKED.
            if (entry.isDirectory) continue;
            entry.backupStatus = resolveLocal(entry.mediaUri != null ? entry.mediaUri.toString() : null);
        }
    }

    /**
     * The phoneBackup test comes first, so "photos/phoneBackup/a.jpg" gives phoneBackup, not
     * album; "docs/a.txt" gives other, and null or empty gives null.
     */
    public static String resolveSource(String remotePath) {
        if (remotePath == null || remotePath.isEmpty()) return null;
        if (remotePath.startsWith("phoneBackup/") || remotePath.contains("/phoneBackup/")) {
            return "phoneBackup";
        }
        if (remotePath.startsWith("photos/") || remotePath.startsWith("videos/")
                || remotePath.startsWith("audio/") || remotePath.startsWith("uploads/documents/")) {
            return "album";
        }
        return "other";
    }
}
