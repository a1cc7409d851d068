/*
 * Shows one folder listing of cloud files in a RecyclerView. Image files that have a path get a
 * thumbnail loaded through the ApiClient; folders and other files get a tinted type icon with a
 * folder or size label. setItems replaces the whole list, and trashMode switches the second line
 * of files to their deletion time. Clicks are resolved to the current item at tap time and passed
 * to the Listener. getImageFiles and isImage let the host build an image preview from the same
 * rules that decide thumbnails.
 */
package com.qualetra.cloud.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.util.CloudImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CloudFileAdapter extends RecyclerView.Adapter<CloudFileAdapter.ViewHolder> {

    private final List<CloudFile> items = new ArrayList<>();
    private final Listener listener;
    private final ApiClient apiClient;
    private boolean trashMode;

    public interface Listener {
        void onItemClick(CloudFile file, int position);
        void onItemLongClick(CloudFile file, int position);
    }

    public CloudFileAdapter(Listener listener, ApiClient apiClient) {
        this.listener = listener;
        this.apiClient = apiClient;
    }

    public void setTrashMode(boolean trashMode) {
        this.trashMode = trashMode;
    }

    public void setItems(List<CloudFile> files) {
        // Copies the given elements, so later changes to the caller's list do not show here. A
        // null list leaves the adapter empty.
        items.clear();
        if (files != null) items.addAll(files);
        notifyDataSetChanged();
    }

    @Nullable
    public CloudFile getItem(int position) {
        // An out-of-range position returns null instead of throwing, and the click handlers rely
        // on that.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /** 当前列表中的图片文件（用于预览） */
    public List<CloudFile> getImageFiles() {
        List<CloudFile> out = new ArrayList<>();
        for (CloudFile f : items) {
            // Uses the same test that decides a thumbnail in onBindViewHolder and keeps list
            // order, so preview order matches the order on screen.
            if (!f.directory && isImage(f) && f.relativePath != null) {
                out.add(f);
            }
        }
        return out;
    }

    public static boolean isImage(CloudFile f) {
        // A directory is never an image. Otherwise a fileType of IMAGE or PHOTO in any letter case
        // counts, or a MIME type starting with image/.
        if (f == null || f.directory) return false;
        if ("IMAGE".equalsIgnoreCase(f.fileType)) return true;
        if ("PHOTO".equalsIgnoreCase(f.fileType)) return true;
        return f.mimeType != null && f.mimeType.startsWith("image/");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cloud_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int i) {
        CloudFile f = items.get(i);
        boolean showThumb = isImage(f) && f.relativePath != null;

        // Both visibilities are set on every bind because a ViewHolder is reused between thumbnail
        // rows and icon rows.
        if (showThumb) {
            h.ivThumb.setVisibility(View.VISIBLE);
            h.ivTypeIcon.setVisibility(View.GONE);
            CloudImageLoader.loadThumbnail(apiClient, f.relativePath, h.ivThumb);
        } else {
            h.ivThumb.setVisibility(View.GONE);
            h.ivTypeIcon.setVisibility(View.VISIBLE);
            h.ivTypeIcon.setImageResource(f.directory ? R.drawable.ic_folder : iconForType(f.fileType));
            int tint = ContextCompat.getColor(h.itemView.getContext(),
                    f.directory ? R.color.primary : R.color.icon_tint);
            h.ivTypeIcon.setColorFilter(tint);
        }

        h.tvName.setText(f.name != null ? f.name : "");
        // A folder always shows the folder label. In trash mode a file with a non-empty deletedAt
        // shows that time instead of its size.
        if (f.directory) {
            h.tvMeta.setText("文件夹");
        } else if (trashMode && f.deletedAt != null && !f.deletedAt.isEmpty()) {
            h.tvMeta.setText(f.deletedAt);
        } else {
            h.tvMeta.setText(formatSize(f.size));
        }

        h.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so it stays correct
            // after items shift. NO_POSITION means the row is no longer bound to data.
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            CloudFile item = getItem(pos);
            if (item != null) {
                listener.onItemClick(item, pos);
            }
        });
        h.itemView.setOnLongClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            CloudFile item = getItem(pos);
            // The long press counts as handled only when an item was found.
            if (item != null) {
                listener.onItemLongClick(item, pos);
                return true;
            }
            return false;
        });
    }

    private int iconForType(String fileType) {
        if (fileType == null) return R.drawable.ic_file;
        // Locale.ROOT keeps the upper-casing independent of the device language. A null type gives
        // the generic file icon, and any unknown type gives the document icon.
        switch (fileType.toUpperCase(Locale.ROOT)) {
            case "IMAGE": case "PHOTO": return R.drawable.ic_photo;
            case "VIDEO": return R.drawable.ic_video;
            case "AUDIO": return R.drawable.ic_audio;
            default: return R.drawable.ic_document;
        }
    }

    private String formatSize(Long size) {
        // Null, zero or negative sizes show nothing. For example, 1536 gives 1.5 KB and 5242880
        // gives 5.0 MB. Larger sizes stay in MB, and the decimal separator follows the device
        // locale.
        if (size == null || size <= 0) return "";
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", size / 1024.0 / 1024.0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        ImageView ivTypeIcon;
        TextView tvName;
        TextView tvMeta;

        ViewHolder(@NonNull View v) {
            super(v);
            ivThumb = v.findViewById(R.id.ivThumb);
            ivTypeIcon = v.findViewById(R.id.ivTypeIcon);
            tvName = v.findViewById(R.id.tvName);
            tvMeta = v.findViewById(R.id.tvMeta);
        }
    }
}
