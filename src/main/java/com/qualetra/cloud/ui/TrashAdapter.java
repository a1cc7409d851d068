/*
 * Binds trash entries into a single list with two row kinds: photos and videos become one-cell
 * tiles with a thumbnail, and all other entries become full-width file rows. setItems replaces the
 * whole list. View type, span size and binding all follow isMedia for the entry at a position, so
 * createSpanSizeLookup must be paired with a GridLayoutManager of getGridSpanCount spans. A static
 * scrollPaused flag is mirrored into ThumbBitmapCache and shared by every adapter instance; while
 * it is set, refreshVisibleThumbnails does nothing. Clicks reach the Listener with the entry and
 * its position at bind time.
 */
package com.qualetra.cloud.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.util.CloudImageLoader;
import com.qualetra.cloud.util.ThumbBitmapCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 回收站列表：媒体 3 列网格 + 文件整行 */
public class TrashAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the entry and the position captured when the row was bound.
     */
    public interface Listener {
        void onItemClick(CloudFile file, int position);

        void onItemLongClick(CloudFile file, int position);
    }

    private static final int TYPE_MEDIA = 0;
    private static final int TYPE_FILE = 1;
    /**
     * Cells per grid row. A media tile spans 1 and a file row spans all 3.
     */
    private static final int GRID_SPAN = 3;

    /**
     * The adapter's own list. setItems copies references into it, so later changes to the caller's
     * list do not affect it.
     */
    private final List<CloudFile> items = new ArrayList<>();
    private final ApiClient apiClient;
    private final Listener listener;
    /**
     * Static, so a pause set through one adapter affects every instance.
     */
    private static boolean scrollPaused;

    public TrashAdapter(Listener listener, ApiClient apiClient) {
        this.listener = listener;
        this.apiClient = apiClient;
    }

    public static void setScrollPaused(boolean paused) {
        scrollPaused = paused;
        ThumbBitmapCache.setPaused(paused);
    }

    public void setItems(List<CloudFile> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Full reset with no item diff; every visible row is rebound.
        notifyDataSetChanged();
    }

    public CloudFile getItem(int position) {
        // Returns null for an out-of-range position instead of throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public void refreshVisibleThumbnails(GridLayoutManager glm) {
        if (scrollPaused || glm == null) {
            return;
        }
        // These include partly visible items. When nothing is laid out, NO_POSITION comes back and
        // the method returns early.
        int first = glm.findFirstVisibleItemPosition();
        int last = glm.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }
        // The size bound guards against layout positions beyond the current list; for example,
        // first 0, last 8 and 6 items gives i = 0..5.
        for (int i = first; i <= last && i < items.size(); i++) {
            if (isMedia(items.get(i))) {
                // Rebinding reruns bindMedia and so its thumbnail load. File rows are skipped
                // because they show no thumbnail.
                notifyItemChanged(i);
            }
        }
    }

    public static boolean isPhoto(CloudFile f) {
        // A directory is never a photo. Otherwise fileType is checked case-insensitively, then the
        // MIME prefix; for example, fileType null with mimeType "image/png" returns true.
        if (f == null || f.directory) {
            return false;
        }
        if ("PHOTO".equalsIgnoreCase(f.fileType) || "IMAGE".equalsIgnoreCase(f.fileType)) {
            return true;
        }
        return f.mimeType != null && f.mimeType.startsWith("image/");
    }

    public static boolean isVideo(CloudFile f) {
        if (f == null || f.directory) {
            return false;
        }
        if ("VIDEO".equalsIgnoreCase(f.fileType)) {
            return true;
        }
        return f.mimeType != null && f.mimeType.startsWith("video/");
    }

    public static boolean isMedia(CloudFile f) {
        return isPhoto(f) || isVideo(f);
    }

    @Override
    public int getItemViewType(int position) {
        // Also called by the span lookup, so view type and span size always agree for a position.
        return isMedia(items.get(position)) ? TYPE_MEDIA : TYPE_FILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_MEDIA) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_trash_media, parent, false);
            return new MediaHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cloud_file, parent, false);
        return new FileHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CloudFile file = items.get(position);
        // Dispatches on the holder class created in onCreateViewHolder for this position's view
        // type.
        if (holder instanceof MediaHolder) {
            bindMedia((MediaHolder) holder, file, position);
        } else if (holder instanceof FileHolder) {
            bindFile((FileHolder) holder, file, position);
        }
    }

    private void bindMedia(MediaHolder h, CloudFile file, int position) {
        h.tvFileName.setText(file.name != null ? file.name : "");
        h.tvDeletedAt.setText(file.deletedAt != null ? file.deletedAt : "");
        boolean video = isVideo(file);
        h.ivVideoBadge.setVisibility(video ? View.VISIBLE : View.GONE);
        // Without a path no load is attempted, and only the type placeholder icon is set.
        if (file.relativePath != null) {
            if (video) {
                CloudImageLoader.loadThumbnailWithFallback(
                        apiClient, file.relativePath, null, h.ivThumb, R.drawable.ic_video);
            } else {
                CloudImageLoader.loadThumbnailWithFallback(
                        apiClient, file.relativePath, null, h.ivThumb, R.drawable.ic_photo);
            }
        } else {
            h.ivThumb.setImageResource(video ? R.drawable.ic_video : R.drawable.ic_photo);
        }
        bindClicks(h.itemView, file, position);
    }

    private void bindFile(FileHolder h, CloudFile file, int position) {
        // Both views are set on every bind, so a recycled holder keeps no earlier state.
        h.ivThumb.setVisibility(View.GONE);
        h.ivTypeIcon.setVisibility(View.VISIBLE);
        int iconRes = iconForType(file.fileType);
        h.ivTypeIcon.setImageResource(iconRes);
        h.tvName.setText(file.name != null ? file.name : "");
        // Deletion time wins. The size is shown only when deletedAt is null, and it is blank for a
        // null or non-positive size.
        String meta = file.deletedAt != null ? file.deletedAt : formatSize(file.size);
        h.tvMeta.setText(meta);
        bindClicks(h.itemView, file, position);
    }

    private void bindClicks(View itemView, CloudFile file, int position) {
        // The position is captured at bind time. This stays correct because setItems rebinds every
        // row.
        itemView.setOnClickListener(v -> listener.onItemClick(file, position));
        itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(file, position);
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });
    }

    private int iconForType(String fileType) {
        if (fileType == null) {
            return R.drawable.ic_file;
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale; "audio" and "Audio"
        // both match AUDIO.
        switch (fileType.toUpperCase(Locale.ROOT)) {
            case "AUDIO":
                return R.drawable.ic_audio;
            case "DOCUMENT":
                return R.drawable.ic_document;
            default:
                return R.drawable.ic_file;
        }
    }

    private String formatSize(Long size) {
        // Null, zero and negative sizes all give an empty string.
        if (size == null || size <= 0) {
            return "";
        }
        if (size < 1024) {
            return size + " B";
        }
        // For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". Sizes of 1 GB and above
        // stay in MB, such as "2048.0 MB", with the device locale's decimal separator.
        if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        }
        return String.format(Locale.getDefault(), "%.1f MB", size / 1024.0 / 1024.0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Media take 1 cell, and everything else takes all GRID_SPAN cells so it sits
                // alone on its row.
                return getItemViewType(position) == TYPE_MEDIA ? 1 : GRID_SPAN;
            }
        };
    }

    public int getGridSpanCount() {
        return GRID_SPAN;
    }

    /**
     * Holder for item_trash_media tiles.
     */
    static class MediaHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        ImageView ivVideoBadge;
        TextView tvFileName;
        TextView tvDeletedAt;

        MediaHolder(@NonNull View v) {
            super(v);
            ivThumb = v.findViewById(R.id.ivThumb);
            ivVideoBadge = v.findViewById(R.id.ivVideoBadge);
            tvFileName = v.findViewById(R.id.tvFileName);
            tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
        }
    }

    /**
     * Holder for the shared item_cloud_file row layout. bindFile hides its ivThumb and uses only
     * the type icon.
     */
    static class FileHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        ImageView ivTypeIcon;
        TextView tvName;
        TextView tvMeta;

        FileHolder(@NonNull View v) {
            super(v);
            ivThumb = v.findViewById(R.id.ivThumb);
            ivTypeIcon = v.findViewById(R.id.ivTypeIcon);
            tvName = v.findViewById(R.id.tvName);
            tvMeta = v.findViewById(R.id.tvMeta);
        }
    }
}
