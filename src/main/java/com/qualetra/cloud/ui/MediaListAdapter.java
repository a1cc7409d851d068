/*
 * Backs a paged grid of phone or cloud media rows for one tab, chosen by tabType. Rows arrive
 * through Paging, and their status changes (sync progress, synced, shared, downloaded, local
 * thumbnail) are never written back into the paged items. They go into overlayByKey, keyed by
 * stableKey, and are merged into a fresh copy each time a row is read through getRowAt, getRows or
 * the selection getters. Each update then notifies only the affected positions with a payload, so
 * a bind redraws just the status or just the thumbnail. Selection is also held by stableKey, so it
 * follows a row when page loads shift positions.
 */
package com.qualetra.cloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.util.MediaGlideLoader;
import com.qualetra.cloud.util.SyncRecordLookup;
import com.qualetra.cloud.util.SyncStatusHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 媒体列表（Paging 分页 + 增量刷新）。
 * <p>
 * 下载/分享/同步状态由 applyDownloadStates / applyShareState / applySyncState 写入按 stableKey 存放的 overlay，
 * 局部通知刷新，整页不重拉。
 */
public class MediaListAdapter extends PagingDataAdapter<MediaListAdapter.MediaRow, MediaListAdapter.ViewHolder> {

    /**
     * Tab identifiers accepted as tabType. They decide which status badge is drawn, whether
     * download overlays apply, and which selected rows count as deletable or downloadable.
     */
    public static final String TAB_PHONE = "phone";
    public static final String TAB_CLOUD = "cloud";
    public static final String TAB_MY_SHARE = "my_share";
    public static final String TAB_FAMILY = "family";
    /**
     * Row origin. Only SOURCE_CLOUD rows are built with a cloudItem, and only SOURCE_LOCAL rows
     * with a MediaScanner item.
     */
    public static final int SOURCE_LOCAL = 0;
    public static final int SOURCE_CLOUD = 1;

    /**
     * One grid cell. source, item and cloudItem are fixed at construction, while the public
     * mutable fields carry status that overlays can replace. The constructor is private, so rows
     * are built only through the static factories below.
     */
    public static class MediaRow {
        public final int source;
        public final MediaScanner.MediaItem item;
        public final AlbumPhotoItem cloudItem;
        public boolean synced;
        public boolean syncing;
        /**
         * -1 means no progress to show. bindSyncOverlay draws the overlay only when syncing is
         * true and this is at least 0; setSyncing starts it at 0 and updateSyncProgress clamps it
         * to 0..100.
         */
        public int syncProgress = -1;
        public boolean shared;
        public boolean downloaded;
        public String remotePath;
        public int mediaStoreOffset = -1;
        public String localThumbUri;

        private MediaRow(int source, MediaScanner.MediaItem item, AlbumPhotoItem cloudItem) {
            this.source = source;
            this.item = item;
            this.cloudItem = cloudItem;
        }

        /**
         * Builds a phone row. syncing stays false and syncProgress stays -1 until setSyncing adds
         * an overlay.
         */
        public static MediaRow local(MediaScanner.MediaItem item, boolean synced, boolean shared,
                                     String remotePath, int mediaStoreOffset) {
            MediaRow r = new MediaRow(SOURCE_LOCAL, item, null);
            r.synced = synced;
            r.shared = shared;
            r.remotePath = remotePath;
            r.mediaStoreOffset = mediaStoreOffset;
            return r;
        }

        public static MediaRow cloudIndex(AlbumPhotoItem item, boolean downloaded) {
            return cloudIndex(item, downloaded, null);
        }

        /**
         * Builds a cloud row whose shared flag comes from the item itself. A null item or a null
         * share gives false, and so does any share value except 1; for example, share 0 gives an
         * unshared row.
         */
        public static MediaRow cloudIndex(AlbumPhotoItem item, boolean downloaded, String localThumbUri) {
            MediaRow r = new MediaRow(SOURCE_CLOUD, null, item);
            r.downloaded = downloaded;
            r.localThumbUri = localThumbUri;
            r.shared = item != null && item.share != null && item.share == 1;
            return r;
        }

        /** 分页子项：带局部下载索引 */
        public static MediaRow cloudFromPatch(AlbumPhotoItem item,
                                              SyncRecordLookup.DownloadPatch patch) {
            // Without a patch, the row is treated as not downloaded and has no local thumbnail.
            if (patch == null) {
                return cloudIndex(item, false);
            }
            return cloudIndex(item, patch.downloaded, patch.localThumbUri);
        }

        /** 无下载索引的分享行 */
        public static MediaRow sharedCloud(AlbumPhotoItem item) {
            return sharedCloud(item, false, null);
        }

        /** 分享行，带下载状态与本地缩略图 */
        public static MediaRow sharedCloud(AlbumPhotoItem item, boolean downloaded, String localThumbUri) {
            // Shared-tab rows are marked shared whatever item.share holds, because they come from
            // a list of shared items.
            MediaRow r = cloudIndex(item, downloaded, localThumbUri);
            r.shared = true;
            return r;
        }

        public static MediaRow sharedFromPatch(AlbumPhotoItem item,
                                               SyncRecordLookup.DownloadPatch patch) {
            if (patch == null) {
                return sharedCloud(item);
            }
            return sharedCloud(item, patch.downloaded, patch.localThumbUri);
        }

        public boolean isCloudRow() {
            return source == SOURCE_CLOUD;
        }

        /** 兼容旧调用 */
        @Deprecated
        public boolean isCloudOnly() {
            return isCloudRow();
        }

        /**
         * Key used for diffing, overlays and selection. A cloud row with relativePath "a/b.jpg"
         * and owner 7 gives "cloud:a/b.jpg#7", and an unknown owner gives "#0", so the same path
         * under two owners stays distinct. A local row uses its uri. The last fallback depends on
         * object identity, so a copy made by copyRow gets a different key than the row it was
         * copied from.
         */
        public String stableKey() {
            if (isCloudRow() && cloudItem != null && cloudItem.relativePath != null) {
                Long owner = cloudItem.ownerIdAsLong();
                return "cloud:" + cloudItem.relativePath + "#" + (owner != null ? owner : 0L);
            }
            if (item != null && item.uri != null) {
                return "local:" + item.uri;
            }
            return "row:" + System.identityHashCode(this);
        }

        /**
         * Path used for share lookups and share actions. A cloud row returns its relativePath,
         * which may be null. A local row has a path only once synced: its remotePath when
         * non-empty, otherwise the scanned relativePath. Unsynced local rows return null, so every
         * share list leaves them out.
         */
        public String shareablePath() {
            if (isCloudRow() && cloudItem != null) {
                return cloudItem.relativePath;
            }
            if (synced) {
                if (remotePath != null && !remotePath.isEmpty()) {
                    return remotePath;
                }
                if (item != null) {
                    return item.relativePath;
                }
            }
            return null;
        }
    }

    /**
     * Callbacks get the adapter position at the moment of the event, read from
     * getBindingAdapterPosition, not the position from the last bind.
     */
    public interface Listener {
        void onSyncClick(MediaRow row, int position);
        void onSelectionToggle(int position, boolean selected);
        void onPreviewClick(int position);
        void onItemLongClick(int position);
    }

    private final String tabType;
    private final Listener listener;
    private final ApiClient apiClient;
    private boolean selectionMode;
    /**
     * Selection is kept by stableKey rather than position, so it stays valid when pages load or
     * placeholders fill in.
     */
    private final Set<String> selectedKeys = new HashSet<>();
    /**
     * Overlay per stableKey. Merging an entry into a copied row replaces the row's status fields,
     * so the entry wins over whatever the paged item holds.
     */
    private final ConcurrentHashMap<String, RowOverlayState> overlayByKey = new ConcurrentHashMap<>();

    /**
     * Partial-bind markers. A thumb payload reloads only the image, and an overlay payload redraws
     * only the status views.
     */
    private static final Object PAYLOAD_THUMB = "thumb";
    private static final Object PAYLOAD_OVERLAY = "overlay";

    /**
     * Two rows are the same item when their stableKeys match. Contents are compared only on the
     * status fields, so a change inside item or cloudItem alone does not rebind. Overlays are not
     * in the paged items, so the diff sees the values the rows were built with.
     */
    private static final DiffUtil.ItemCallback<MediaRow> DIFF_CALLBACK = new DiffUtil.ItemCallback<MediaRow>() {
        @Override
        public boolean areItemsTheSame(@NonNull MediaRow oldItem, @NonNull MediaRow newItem) {
            return oldItem.stableKey().equals(newItem.stableKey());
        }

        @Override
        public boolean areContentsTheSame(@NonNull MediaRow oldItem, @NonNull MediaRow newItem) {
            return oldItem.synced == newItem.synced
                    && oldItem.shared == newItem.shared
                    && oldItem.downloaded == newItem.downloaded
                    && Objects.equals(oldItem.localThumbUri, newItem.localThumbUri)
                    && oldItem.syncing == newItem.syncing
                    && oldItem.syncProgress == newItem.syncProgress;
        }
    };

    /**
     * tabType is fixed for the adapter's life. Every tab-dependent branch below reads it.
     */
    public MediaListAdapter(Listener listener, ApiClient apiClient, String tabType) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        this.apiClient = apiClient;
        this.tabType = tabType;
    }

    /** 清空叠加状态与选择（行数据由 Paging 刷新） */
    public void clearOverlayState() {
        overlayByKey.clear();
        selectedKeys.clear();
    }

    public static void setScrollPaused(Context context, boolean paused) {
        MediaGlideLoader.setPaused(context, paused);
    }

    /**
     * Sends a thumb payload to each visible position so only images reload, for example after
     * scrolling resumes. An empty list reports NO_POSITION and returns before the loop.
     */
    public void refreshVisibleThumbnails(GridLayoutManager layoutManager) {
        if (layoutManager == null) return;
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;
        for (int i = first; i <= last; i++) {
            notifyItemChanged(i, PAYLOAD_THUMB);
        }
    }

    /**
     * Writes the stored overlay into the row passed in. Every caller passes a copy from copyRow,
     * so the paged items keep their original values. A null placeholder passes through unchanged.
     */
    private MediaRow mergeOverlay(MediaRow row) {
        if (row == null) return null;
        String key = row.stableKey();
        RowOverlayState over = overlayByKey.get(key);
        if (over != null) {
            over.applyTo(row);
        }
        return row;
    }

    private void putOverlay(String key, RowOverlayState state) {
        if (key == null || state == null) return;
        overlayByKey.put(key, state);
    }

    /**
     * Finds the position for a key by a linear scan of the loaded snapshot and notifies only the
     * first match. If the row is not loaded, nothing is notified, but the overlay still applies
     * when the row is bound later.
     */
    private void notifyKeyChanged(String key) {
        if (key == null) return;
        List<MediaRow> current = snapshot().getItems();
        for (int i = 0; i < current.size(); i++) {
            MediaRow row = current.get(i);
            if (row != null && key.equals(row.stableKey())) {
                notifyItemChanged(i, PAYLOAD_OVERLAY);
                return;
            }
        }
    }

    /** 返回当前快照中各行的副本（已合并叠加状态） */
    public List<MediaRow> getRows() {
        List<MediaRow> snapshot = new ArrayList<>();
        for (MediaRow row : snapshot().getItems()) {
            if (row == null) continue;
            snapshot.add(mergeOverlay(copyRow(row)));
        }
        return snapshot;
    }

    /**
     * Copies status fields but shares the item and cloudItem references. A cloud copy goes through
     * cloudIndex, which recomputes shared from cloudItem.share, so shared is set again from the
     * source row afterwards.
     */
    private MediaRow copyRow(MediaRow row) {
        if (row.isCloudRow()) {
            MediaRow copy = MediaRow.cloudIndex(row.cloudItem, row.downloaded, row.localThumbUri);
            copy.synced = row.synced;
            copy.syncing = row.syncing;
            copy.syncProgress = row.syncProgress;
            copy.shared = row.shared;
            copy.remotePath = row.remotePath;
            copy.mediaStoreOffset = row.mediaStoreOffset;
            return copy;
        }
        MediaRow copy = MediaRow.local(row.item, row.synced, row.shared, row.remotePath, row.mediaStoreOffset);
        copy.syncing = row.syncing;
        copy.syncProgress = row.syncProgress;
        return copy;
    }

    /**
     * getItem may be null for a placeholder that has not loaded yet. The result is always a merged
     * copy, never the paged object.
     */
    public MediaRow getRowAt(int position) {
        MediaRow row = getItem(position);
        return mergeOverlay(row != null ? copyRow(row) : null);
    }

    /**
     * The phone tab is left out, so applyDownloadStates does nothing there.
     */
    private boolean supportsDownloadOverlay() {
        return TAB_CLOUD.equals(tabType)
                || TAB_FAMILY.equals(tabType)
                || TAB_MY_SHARE.equals(tabType);
    }

    /**
     * A full rebind is needed because checkbox visibility changes on every row. Leaving selection
     * mode drops all selected keys.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) {
            selectedKeys.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Always adds the row to the selection rather than toggling it, and reports it as selected.
     */
    public void enterSelectionMode(int position) {
        MediaRow row = getRowAt(position);
        if (row == null) {
            return;
        }
        selectionMode = true;
        selectedKeys.add(row.stableKey());
        notifyDataSetChanged();
        listener.onSelectionToggle(position, true);
    }

    /**
     * Flips selection for one row and rebinds only that position. It does not check selectionMode.
     */
    public void toggleSelection(int position) {
        MediaRow row = getRowAt(position);
        if (row == null) {
            return;
        }
        String key = row.stableKey();
        boolean selected;
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
            selected = false;
        } else {
            selectedKeys.add(key);
            selected = true;
        }
        notifyItemChanged(position);
        listener.onSelectionToggle(position, selected);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Only loaded rows are matched. A selected key whose row is not in the snapshot adds no
     * position, while getSelectedCount still counts it, so the two can differ.
     */
    public Set<Integer> getSelectedPositions() {
        Set<Integer> positions = new HashSet<>();
        List<MediaRow> current = snapshot().getItems();
        for (int i = 0; i < current.size(); i++) {
            MediaRow row = current.get(i);
            if (row != null && selectedKeys.contains(row.stableKey())) {
                positions.add(i);
            }
        }
        return positions;
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    /**
     * Returns merged copies, so shared and synced reflect overlays, not only the paged values.
     */
    private List<MediaRow> getSelectedRows() {
        List<MediaRow> selected = new ArrayList<>();
        for (MediaRow row : snapshot().getItems()) {
            if (row == null || !selectedKeys.contains(row.stableKey())) continue;
            selected.add(mergeOverlay(copyRow(row)));
        }
        return selected;
    }

    public List<String> getSelectedShareablePaths() {
        List<String> paths = new ArrayList<>();
        for (MediaRow row : getSelectedRows()) {
            String path = row.shareablePath();
            if (path != null) paths.add(path);
        }
        return paths;
    }

    /**
     * A row counts here when it has a shareable path and is not shared after overlays are merged.
     * Unsynced local rows never appear.
     */
    public List<String> getSelectedUnsharedPaths() {
        List<String> paths = new ArrayList<>();
        for (MediaRow row : getSelectedRows()) {
            String path = row.shareablePath();
            if (path != null && !row.shared) {
                paths.add(path);
            }
        }
        return paths;
    }

    public List<String> getSelectedSharedPaths() {
        List<String> paths = new ArrayList<>();
        for (MediaRow row : getSelectedRows()) {
            String path = row.shareablePath();
            if (path != null && row.shared) {
                paths.add(path);
            }
        }
        return paths;
    }

    public int getSelectedUnsharedShareCount() {
        return getSelectedUnsharedPaths().size();
    }

    public int getSelectedSharedShareCount() {
        return getSelectedSharedPaths().size();
    }

    /**
     * Deletable phone rows need a local item with a uri. Any other tab yields an empty list.
     */
    public List<MediaRow> getSelectedLocalRows() {
        List<MediaRow> rows = new ArrayList<>();
        if (!TAB_PHONE.equals(tabType)) return rows;
        for (MediaRow row : getSelectedRows()) {
            if (!row.isCloudRow() && row.item != null && row.item.uri != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Only the cloud tab allows deletion. Family and my-share tabs return an empty list, so
     * getSelectedDeletableCount is 0 there.
     */
    public List<String> getSelectedCloudDeletePaths() {
        List<String> paths = new ArrayList<>();
        if (!TAB_CLOUD.equals(tabType)) return paths;
        for (MediaRow row : getSelectedRows()) {
            if (row.isCloudRow() && row.cloudItem != null && row.cloudItem.relativePath != null) {
                paths.add(row.cloudItem.relativePath);
            }
        }
        return paths;
    }

    public int getSelectedDeletableCount() {
        if (TAB_PHONE.equals(tabType)) {
            return getSelectedLocalRows().size();
        }
        if (TAB_CLOUD.equals(tabType)) {
            return getSelectedCloudDeletePaths().size();
        }
        return 0;
    }

    /**
     * The tab check is inside the loop, so on any tab other than cloud every row is skipped and
     * the list is empty. ownerId and fileId are passed through as the item holds them and may be
     * null.
     */
    public List<DownloadTarget> getSelectedDownloadTargets() {
        List<DownloadTarget> targets = new ArrayList<>();
        for (MediaRow row : getSelectedRows()) {
            if (!TAB_CLOUD.equals(tabType) || !row.isCloudRow() || row.cloudItem == null) {
                continue;
            }
            String path = row.cloudItem.relativePath;
            if (path != null) {
                targets.add(new DownloadTarget(path, row.cloudItem.ownerIdAsLong(), row.cloudItem.fileId));
            }
        }
        return targets;
    }

    /**
     * Starting sets progress to 0 so the overlay shows at once at 0%. Stopping sets it to -1,
     * which hides the overlay.
     */
    public void setSyncing(int position, boolean syncing) {
        MediaRow row = getRowAt(position);
        if (row == null) return;
        RowOverlayState over = RowOverlayState.fromRow(row);
        over.syncing = syncing;
        over.syncProgress = syncing ? 0 : -1;
        putOverlay(row.stableKey(), over);
        notifyItemChanged(position, PAYLOAD_OVERLAY);
    }

    /**
     * Ignored unless the merged row is currently syncing, so late progress after updateSynced
     * cannot reopen the overlay. Values are clamped: 130 becomes 100, and -5 becomes 0.
     */
    public void updateSyncProgress(int position, int progress) {
        MediaRow row = getRowAt(position);
        if (row == null || !row.syncing) return;
        RowOverlayState over = RowOverlayState.fromRow(row);
        over.syncProgress = Math.max(0, Math.min(100, progress));
        putOverlay(row.stableKey(), over);
        notifyItemChanged(position, PAYLOAD_OVERLAY);
    }

    /**
     * Ends the sync as well: syncing is cleared and progress goes back to -1, so the overlay is
     * hidden on the next bind.
     */
    public void updateSynced(int position, boolean synced) {
        MediaRow row = getRowAt(position);
        if (row == null) return;
        RowOverlayState over = RowOverlayState.fromRow(row);
        over.synced = synced;
        over.syncing = false;
        over.syncProgress = -1;
        putOverlay(row.stableKey(), over);
        notifyItemChanged(position, PAYLOAD_OVERLAY);
    }

    /** 轻量刷新分享状态 — 只写 overlay，不 submitData */
    public void applyShareState(Map<String, Integer> shareByPath) {
        if (shareByPath == null) {
            return;
        }
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null) {
                continue;
            }
            MediaRow copy = mergeOverlay(copyRow(row));
            String path = copy.shareablePath();
            if (path == null) {
                continue;
            }
            Integer share = shareByPath.get(path);
            RowOverlayState over = RowOverlayState.fromRow(copy);
            over.shared = share != null && share == 1;
            putOverlay(row.stableKey(), over);
            if (row.cloudItem != null) {
                row.cloudItem.share = over.shared ? 1 : 0;
            }
            notifyItemChanged(i, PAYLOAD_OVERLAY);
        }
    }

    /** 手机 Tab：轻量刷新本地同步态 */
    public void applySyncState(Map<String, SyncRecord> localIndex) {
        if (!TAB_PHONE.equals(tabType)) return;
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null || row.isCloudRow() || row.item == null) continue;
            MediaRow copy = mergeOverlay(copyRow(row));
            if (copy.syncing) continue;
            SyncRecord rec = localIndex != null && row.item.uri != null
                    ? localIndex.get(row.item.uri.toString()) : null;
            boolean synced = SyncStatusHelper.isSyncedByRecord(rec);
            if (copy.synced != synced
                    || (rec != null && rec.remotePath != null && !rec.remotePath.equals(copy.remotePath))) {
                RowOverlayState over = RowOverlayState.fromRow(copy);
                over.synced = synced;
                // Without a record, the previous remotePath is kept and only the synced flag
                // changes.
                if (rec != null) {
                    over.remotePath = rec.remotePath;
                }
                putOverlay(row.stableKey(), over);
                notifyItemChanged(i, PAYLOAD_OVERLAY);
            }
        }
    }

    /** 旧签名兼容，内部走轻量同步 */
    @Deprecated
    public void applySyncState(Context context,
                               Map<String, SyncRecord> localIndex,
                               Set<String> serverPaths) {
        // context and serverPaths are ignored, and the call goes to the map-only version.
        applySyncState(localIndex);
    }

    /** 手机 Tab：立即将该行标记为未同步、未分享 */
    public void applyInvalidatedSync(String stableKey) {
        if (!TAB_PHONE.equals(tabType) || stableKey == null) {
            return;
        }
        RowOverlayState over = overlayByKey.get(stableKey);
        if (over == null) {
            over = new RowOverlayState();
        }
        over.synced = false;
        over.remotePath = null;
        over.shared = false;
        putOverlay(stableKey, over);
        notifyKeyChanged(stableKey);
    }

    /**
     * Resolves the key from the current position and defers to the key-based version. A
     * placeholder position does nothing.
     */
    public void applyInvalidatedSync(int position) {
        MediaRow row = getRowAt(position);
        if (row == null) {
            return;
        }
        applyInvalidatedSync(row.stableKey());
    }

    /**
     * 云端 / 家庭 / 我的分享 Tab：局部下载索引覆盖 overlay，不 submitData、不整页刷新。
     */
    public void applyDownloadStates(Map<String, SyncRecordLookup.DownloadPatch> statesByStableKey) {
        if (!supportsDownloadOverlay()
                || statesByStableKey == null || statesByStableKey.isEmpty()) {
            return;
        }
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null || !row.isCloudRow() || row.cloudItem == null) {
                continue;
            }
            SyncRecordLookup.DownloadPatch state = statesByStableKey.get(row.stableKey());
            if (state == null) {
                continue;
            }
            MediaRow copy = mergeOverlay(copyRow(row));
            if (copy.downloaded == state.downloaded
                    && Objects.equals(copy.localThumbUri, state.localThumbUri)) {
                continue;
            }
            RowOverlayState over = RowOverlayState.fromRow(copy);
            over.downloaded = state.downloaded;
            over.localThumbUri = state.localThumbUri;
            putOverlay(row.stableKey(), over);
            notifyItemChanged(i, PAYLOAD_OVERLAY);
            notifyItemChanged(i, PAYLOAD_THUMB);
        }
    }

    @Deprecated
    public void applyDownloadState(Context context,
                                   SyncRecordLookup.CloudPageLookup lookup) {
        // Cloud tab only. Only downloaded is compared and changed; the local thumbnail and the
        // image are left as they are.
        if (context == null || lookup == null || !TAB_CLOUD.equals(tabType)) {
            return;
        }
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null || !row.isCloudRow() || row.cloudItem == null) {
                continue;
            }
            MediaRow copy = mergeOverlay(copyRow(row));
            boolean downloaded = lookup.isDownloaded(row.cloudItem);
            if (copy.downloaded == downloaded) {
                continue;
            }
            RowOverlayState over = RowOverlayState.fromRow(copy);
            over.downloaded = downloaded;
            putOverlay(row.stableKey(), over);
            notifyItemChanged(i, PAYLOAD_OVERLAY);
        }
    }

    /**
     * Same loop as the lookup-based version, but the downloaded state comes from SyncStatusHelper
     * with the index. Only the cloud tab and a non-null context are handled.
     */
    public void applyDownloadState(Context context, Map<String, SyncRecord> localIndex) {
        if (context == null || !TAB_CLOUD.equals(tabType)) {
            return;
        }
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null || !row.isCloudRow() || row.cloudItem == null) {
                continue;
            }
            MediaRow copy = mergeOverlay(copyRow(row));
            boolean downloaded = SyncStatusHelper.isDownloadedFast(context, localIndex, row.cloudItem);
            if (copy.downloaded == downloaded) {
                continue;
            }
            RowOverlayState over = RowOverlayState.fromRow(copy);
            over.downloaded = downloaded;
            putOverlay(row.stableKey(), over);
            notifyItemChanged(i, PAYLOAD_OVERLAY);
        }
    }

    /** 按已分享路径集合更新各行的分享状态 */
    public void updateSharedPaths(Set<String> paths) {
        List<MediaRow> rows = snapshot().getItems();
        for (int i = 0; i < rows.size(); i++) {
            MediaRow row = rows.get(i);
            if (row == null) continue;
            MediaRow copy = mergeOverlay(copyRow(row));
            String path = copy.shareablePath();
            if (path == null) continue;
            RowOverlayState over = RowOverlayState.fromRow(copy);
            over.shared = paths.contains(path);
            putOverlay(row.stableKey(), over);
            notifyItemChanged(i, PAYLOAD_OVERLAY);
        }
    }

    /** 用页面行的当前状态预先写入 overlay */
    public void seedOverlayFromPage(List<MediaRow> rows) {
        if (rows == null) {
            return;
        }
        for (MediaRow row : rows) {
            if (row == null) {
                continue;
            }
            putOverlay(row.stableKey(), RowOverlayState.fromRow(row));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        MediaRow row = getRowAt(position);
        if (row == null) {
            return;
        }
        // A thumbnail payload reloads the image. Payloads for one position arrive merged, so an
        // overlay payload sent with it still rebinds the row state.
        if (payloads.contains(PAYLOAD_THUMB)) {
            bindThumbOnly(holder, row);
        }
        if (payloads.contains(PAYLOAD_OVERLAY)) {
            bindRowState(holder, row, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaRow row = getRowAt(position);
        if (row == null) {
            return;
        }

        holder.cbSelect.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked, so restoring the checked state does not
        // fire it with the previous row's key.
        holder.cbSelect.setOnCheckedChangeListener(null);
        holder.cbSelect.setChecked(selectedKeys.contains(row.stableKey()));
        // The row is looked up again from the current binding position rather than the row
        // captured at bind time, because positions can shift before the user taps.
        holder.cbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int adapterPos = holder.getBindingAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) {
                return;
            }
            MediaRow checkedRow = getRowAt(adapterPos);
            if (checkedRow == null) {
                return;
            }
            String key = checkedRow.stableKey();
            if (isChecked) {
                selectedKeys.add(key);
            } else {
                selectedKeys.remove(key);
            }
            listener.onSelectionToggle(adapterPos, isChecked);
        });

        holder.itemView.setOnLongClickListener(v -> {
            int adapterPos = holder.getBindingAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) {
                return false;
            }
            listener.onItemLongClick(adapterPos);
            return true;
        });

        // Family and my-share tabs always draw the cloud layout. On the other tabs the row's
        // source decides.
        if (row.isCloudRow() || TAB_FAMILY.equals(tabType) || TAB_MY_SHARE.equals(tabType)) {
            bindCloudRow(holder, row, position);
        } else {
            bindLocalRow(holder, row, position);
        }
    }

    /**
     * Overlay-only rebind: redraws the status badge and, for local rows, the sync button and
     * overlay. Listeners, the file name and the thumbnail are left untouched.
     */
    private void bindRowState(@NonNull ViewHolder holder, MediaRow row, int position) {
        if (row.isCloudRow() || TAB_FAMILY.equals(tabType) || TAB_MY_SHARE.equals(tabType)) {
            bindCloudStatus(holder, row);
            return;
        }
        bindLocalStatus(holder, row);
        bindSyncOverlay(holder, row);
    }

    private void bindCloudRow(@NonNull ViewHolder holder, MediaRow row, int position) {
        // Hidden first, because a recycled holder may still show a local row's upload overlay.
        // With a null cloudItem, the method returns after this, leaving the other views as they
        // were.
        hideSyncOverlay(holder);
        AlbumPhotoItem item = row.cloudItem;
        if (item == null) {
            return;
        }
        holder.tvFileName.setText(extractFileName(item.relativePath));
        bindThumbOnly(holder, row);
        bindCloudStatus(holder, row);
        holder.btnSyncOne.setVisibility(View.GONE);
        bindThumbClick(holder, row, position);
    }

    /**
     * Family shows who shared the item: display name, else username, else an empty name. Cloud
     * shows downloaded or not downloaded. Any other tab shows the shared badge.
     */
    private void bindCloudStatus(@NonNull ViewHolder holder, MediaRow row) {
        AlbumPhotoItem item = row.cloudItem;
        if (item == null) {
            return;
        }
        if (TAB_FAMILY.equals(tabType)) {
            String owner = item.ownerDisplayName != null ? item.ownerDisplayName
                    : (item.ownerUsername != null ? item.ownerUsername : "");
            holder.tvStatus.setText(holder.itemView.getContext().getString(R.string.shared_by, owner));
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_shared);
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.shared_text));
        } else if (TAB_CLOUD.equals(tabType)) {
            if (row.downloaded) {
                holder.tvStatus.setText(R.string.status_downloaded);
                holder.tvStatus.setBackgroundResource(R.drawable.bg_status_synced);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.synced_text));
            } else {
                holder.tvStatus.setText(R.string.status_not_downloaded);
                holder.tvStatus.setBackgroundResource(R.drawable.bg_status_cloud);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cloud_text));
            }
        } else {
            holder.tvStatus.setText(R.string.shared_badge);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_shared);
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.shared_text));
        }
    }

    /** 仅更新缩略图 */
    private void bindThumbOnly(@NonNull ViewHolder holder, MediaRow row) {
        MediaGlideLoader.loadRow(holder.itemView.getContext(), row, holder.ivThumb);
    }

    private void bindLocalRow(@NonNull ViewHolder holder, MediaRow row, int position) {
        MediaScanner.MediaItem item = row.item;
        if (item == null) {
            return;
        }
        // The sync button is made visible again here because bindCloudRow hides it and holders are
        // reused across both layouts.
        holder.btnSyncOne.setVisibility(View.VISIBLE);
        holder.tvFileName.setText(item.fileName);
        bindThumbOnly(holder, row);
        bindLocalStatus(holder, row);
        bindThumbClick(holder, row, position);

        // The handler checks the row captured at this full bind. An overlay-only rebind does not
        // replace it, but bindLocalStatus disables the button while the row is synced or syncing.
        holder.btnSyncOne.setOnClickListener(v -> {
            int p = holder.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION || row.synced || row.syncing) return;
            listener.onSyncClick(row, p);
        });
        bindSyncOverlay(holder, row);
    }

    /**
     * Badge priority is shared, then synced, then unsynced. The button is disabled with a check
     * icon once synced, disabled with a sync icon while syncing, and enabled with an upload icon
     * otherwise.
     */
    private void bindLocalStatus(@NonNull ViewHolder holder, MediaRow row) {
        if (row.shared) {
            holder.tvStatus.setText(R.string.shared_badge);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_shared);
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.shared_text));
        } else if (row.synced) {
            holder.tvStatus.setText(R.string.synced);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_synced);
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.synced_text));
        } else {
            holder.tvStatus.setText(R.string.unsynced);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_unsynced);
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.unsynced_text));
        }
        if (row.synced) {
            holder.btnSyncOne.setEnabled(false);
            holder.btnSyncOne.setText(R.string.synced);
            holder.btnSyncOne.setIconResource(R.drawable.ic_check);
        } else {
            holder.btnSyncOne.setEnabled(!row.syncing);
            holder.btnSyncOne.setText(row.syncing ? R.string.syncing_item : R.string.sync_single);
            holder.btnSyncOne.setIconResource(row.syncing ? R.drawable.ic_sync : R.drawable.ic_upload);
        }
    }

    private void bindSyncOverlay(@NonNull ViewHolder holder, MediaRow row) {
        // Progress of -1 hides the overlay even while syncing is true.
        boolean showOverlay = row.syncing && row.syncProgress >= 0;
        holder.syncOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
        holder.syncProgressContainer.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
        if (!showOverlay) {
            return;
        }
        holder.syncProgressBar.setProgressCompat(row.syncProgress, true);
        holder.tvSyncProgress.setText(holder.itemView.getContext()
                .getString(R.string.upload_progress, row.syncProgress));
    }

    private void hideSyncOverlay(@NonNull ViewHolder holder) {
        holder.syncOverlay.setVisibility(View.GONE);
        holder.syncProgressContainer.setVisibility(View.GONE);
    }

    /**
     * In selection mode a thumbnail tap flips the checkbox. That fires the checkbox listener,
     * which updates selectedKeys and reports the toggle. Outside selection mode it asks for a
     * preview.
     */
    private void bindThumbClick(@NonNull ViewHolder holder, MediaRow row, int position) {
        holder.ivThumb.setOnClickListener(v -> {
            int p = holder.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            if (selectionMode) {
                MediaRow checkedRow = getRowAt(p);
                if (checkedRow == null) return;
                boolean nextChecked = !selectedKeys.contains(checkedRow.stableKey());
                holder.cbSelect.setChecked(nextChecked);
            } else {
                listener.onPreviewClick(p);
            }
        });
    }

    /**
     * Keeps the text after the last slash: "a/b/c.jpg" gives "c.jpg", a path without a slash is
     * returned whole, and a trailing slash gives an empty name.
     */
    private static String extractFileName(String relativePath) {
        if (relativePath == null) return "";
        int slash = relativePath.lastIndexOf('/');
        return slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        MediaGlideLoader.clear(holder.itemView.getContext(), holder.ivThumb);
        super.onViewRecycled(holder);
    }

    /**
     * Data needed to download one selected cloud item. ownerId and fileId may be null when the
     * item lacks them.
     */
    public static final class DownloadTarget {
        public final String relativePath;
        public final Long ownerId;
        public final Long fileId;

        public DownloadTarget(String relativePath, Long ownerId, Long fileId) {
            this.relativePath = relativePath;
            this.ownerId = ownerId;
            this.fileId = fileId;
        }
    }

    /**
     * Holds the item_media views, looked up once per holder and reused on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvFileName;
        TextView tvStatus;
        MaterialButton btnSyncOne;
        CheckBox cbSelect;
        View syncOverlay;
        FrameLayout syncProgressContainer;
        CircularProgressIndicator syncProgressBar;
        TextView tvSyncProgress;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            btnSyncOne = itemView.findViewById(R.id.btnSyncOne);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            syncOverlay = itemView.findViewById(R.id.syncOverlay);
            syncProgressContainer = itemView.findViewById(R.id.syncProgressContainer);
            syncProgressBar = itemView.findViewById(R.id.syncProgressBar);
            tvSyncProgress = itemView.findViewById(R.id.tvSyncProgress);
        }
    }
}
