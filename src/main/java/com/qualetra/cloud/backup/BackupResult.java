/*
 * Filled by the engine on its worker thread and read by the service after completion; each count
 * is a list size, so counts and lists always match.
 */
package com.qualetra.cloud.backup;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a single backup run: split items by upload outcome.
 */
public class BackupResult {

    /**
     * Skip reasons are matched with equals on these constants; the service counts only
     * REASON_DUPLICATE_CONTENT skips for its duplicate hint.
     */
    public static final String REASON_ALREADY_SYNCED = "已备份";
    public static final String REASON_DUPLICATE_CONTENT = "有相同的图片已经备份";

    public static class ItemResult {
        public final String fileName;
        /** Skip / failure reason, or null for success */
        public final String reason;

        public ItemResult(String fileName, String reason) {
            this.fileName = fileName;
            this.reason = reason;
        }
    }

    public final List<ItemResult> successItems = new ArrayList<>();
    public final List<ItemResult> skippedItems = new ArrayList<>();
    public final List<ItemResult> failedItems = new ArrayList<>();
    /**
     * Set when the run stops early, and items never reached appear in none of the lists.
     */
    public boolean cancelled;

    public int getSuccessCount() {
        return successItems.size();
    }

    public int getSkippedCount() {
        return skippedItems.size();
    }

    public int getFailedCount() {
        return failedItems.size();
    }
}
