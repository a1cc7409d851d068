/*
 * Backs a RecyclerView that lists phone files and folders, binding each row by kind: folders show
 * child counts, images and videos show Glide thumbnails, and audio, documents and other files show
 * an icon and a size. Selection mode tracks chosen rows in a set of selection keys kept apart from
 * the item list, so setItems leaves selections in place and only exitSelectionMode clears them.
 * Entries already BACKED_UP cannot be toggled and show a disabled, checked box. Clicks and long
 * clicks go to the Listener, and every state change calls notifyDataSetChanged so all visible rows
 * rebind.
 */
package com.qualetra.cloud.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.qualetra.cloud.R;
import com.qualetra.cloud.backup.FileEntry;
import com.qualetra.cloud.util.DocumentTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 手机备份树形列表适配器：文件夹 / 图片 / 视频 / 音频 / 文档 / 其他文件
 */
public class PhoneBackupAdapter extends RecyclerView.Adapter<PhoneBackupAdapter.ViewHolder> {

    /**
     * Receives row taps; the position is read from getAdapterPosition at tap time, not at bind
     * time, so it can be RecyclerView.NO_POSITION while a layout is pending.
     */
    public interface Listener {
        void onItemClick(FileEntry entry, int position);
        void onItemLongClick(FileEntry entry, int position);
    }

    /**
     * Video thumbnails are center-cropped and decoded at 320x320 at most. Only the resized result
     * is cached on disk (RESOURCE), and dontAnimate turns off the transition on reused rows.
     */
    private static final RequestOptions VIDEO_THUMB_OPTIONS = new RequestOptions()
            .centerCrop()
            .override(320, 320)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate();

    /**
     * Rows in display order. setItems replaces the contents, and getCurrentEntries hands out this
     * same list.
     */
    private final List<FileEntry> items = new ArrayList<>();
    /**
     * Keys come from FileEntry.getSelectionKey. setItems does not clear them, so a key can remain
     * selected after its entry leaves the list.
     */
    private final Set<String> selectedKeys = new HashSet<>();
    private final Listener listener;
    private boolean selectionMode = false;

    public PhoneBackupAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the adapter's own list; a null argument gives an empty list. Current selections
     * are kept.
     */
    public void setItems(List<FileEntry> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Only sets the flag; the rebind then shows checkboxes on non-directory rows.
     */
    public void enterSelectionMode() {
        selectionMode = true;
        notifyDataSetChanged();
    }

    /**
     * Leaving selection mode also drops every selected key.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        selectedKeys.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Flips the key in or out of the selection and returns whether it is now selected. If the
     * first entry with this key is BACKED_UP, it returns false and nothing changes. A key that
     * matches no entry, or that belongs to a directory, is still toggled. Example: an absent key
     * is added and the call returns true; calling again removes it and returns false.
     */
    public boolean toggleSelection(String key) {
        for (FileEntry e : items) {
            if (key.equals(e.getSelectionKey())) {
                if (e.backupStatus == FileEntry.BackupStatus.BACKED_UP) {
                    return false;
                }
                break;
            }
        }
        if (selectedKeys.contains(key)) selectedKeys.remove(key);
        else selectedKeys.add(key);
        notifyDataSetChanged();
        return selectedKeys.contains(key);
    }

    /**
     * Adds every file that is not backed up, skipping directories, and keeps selections made
     * earlier.
     */
    public void selectAllVisible() {
        for (FileEntry e : items) {
            if (!e.isDirectory && e.backupStatus != FileEntry.BackupStatus.BACKED_UP) {
                selectedKeys.add(e.getSelectionKey());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    public Set<String> getSelectedKeys() {
        return new HashSet<>(selectedKeys);
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    /**
     * Returns the live list, so a caller that edits it bypasses notifyDataSetChanged.
     */
    public List<FileEntry> getCurrentEntries() {
        return items;
    }

    /**
     * Lower-casing with Locale.ROOT makes "IMG.JPG" match and keeps results independent of the
     * device locale. A null name is not an image.
     */
    static boolean isImage(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
            || n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".bmp")
            || n.endsWith(".heic") || n.endsWith(".heif");
    }

    static boolean isVideo(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".avi")
            || n.endsWith(".mov") || n.endsWith(".wmv") || n.endsWith(".flv")
            || n.endsWith(".webm") || n.endsWith(".3gp") || n.endsWith(".m4v");
    }

    static boolean isAudio(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".flac")
            || n.endsWith(".aac") || n.endsWith(".ogg") || n.endsWith(".m4a")
            || n.endsWith(".wma");
    }

    /**
     * A null name or an unknown extension falls back to ic_document.
     */
    static int documentIcon(String name) {
        if (name == null) return R.drawable.ic_document;
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) return R.drawable.ic_pdf;
        if (n.endsWith(".doc") || n.endsWith(".docx")) return R.drawable.ic_word;
        if (n.endsWith(".xls") || n.endsWith(".xlsx")) return R.drawable.ic_excel;
        if (n.endsWith(".ppt") || n.endsWith(".pptx")) return R.drawable.ic_ppt;
        if (n.endsWith(".txt")) return R.drawable.ic_txt;
        return R.drawable.ic_document;
    }

    static String documentMimeType(String name) {
        if (name == null) return "*/*";
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".xls")) return "application/vnd.ms-excel";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".ppt")) return "application/vnd.ms-powerpoint";
        if (n.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (n.endsWith(".txt")) return "text/plain";
        return "*/*";
    }

    /**
     * Directories and entries without a mediaUri are skipped, so list indices differ from adapter
     * positions whenever other rows are present.
     */
    public List<String> getImageUris() {
        List<String> uris = new ArrayList<>();
        for (FileEntry e : items) {
            if (e.isDirectory || !isImage(e.name) || e.mediaUri == null) continue;
            uris.add(e.mediaUri.toString());
        }
        return uris;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_phone_backup, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-static inner class, so bind reads the adapter's selectionMode, selectedKeys and
     * listener directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvSubtitle;
        final TextView tvBackupStatus;
        final CheckBox cbSelect;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvName = itemView.findViewById(R.id.tvName);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
            tvBackupStatus = itemView.findViewById(R.id.tvBackupStatus);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            // The box takes no taps or focus, so taps reach itemView's listener and its checked
            // state comes only from bind.
            cbSelect.setClickable(false);
            cbSelect.setFocusable(false);
        }

        void bind(final FileEntry e, final int position) {
            tvName.setText(e.name);
            // A thumbnail still loading for the row this holder showed before must not land here.
            Glide.with(itemView.getContext()).clear(ivIcon);

            // The first matching branch wins. Directories are checked first, so a folder named
            // "a.jpg" still shows as a folder. Every branch sets both the tint and the subtitle
            // because holders are reused.
            if (e.isDirectory) {
                bindDirectory(e);
            } else if (isImage(e.name)) {
                bindImage(e);
            } else if (isVideo(e.name)) {
                bindVideo(e);
            } else if (isAudio(e.name)) {
                bindAudio(e);
            } else if (DocumentTypes.isDocumentFileName(e.name)) {
                bindDocument(e);
            } else {
                bindGenericFile(e);
            }

            // Only files get the badge; the "album" source gets the album-specific label.
            if (!e.isDirectory && e.backupStatus == FileEntry.BackupStatus.BACKED_UP) {
                tvBackupStatus.setVisibility(View.VISIBLE);
                String label = "album".equals(e.backupSource) ? "相册已备份" : "已备份";
                tvBackupStatus.setText(label);
            } else {
                tvBackupStatus.setVisibility(View.GONE);
            }

            if (selectionMode && !e.isDirectory) {
                cbSelect.setVisibility(View.VISIBLE);
                // A backed-up file always appears checked and disabled, whatever selectedKeys
                // holds, to match toggleSelection refusing it.
                if (e.backupStatus == FileEntry.BackupStatus.BACKED_UP) {
                    cbSelect.setEnabled(false);
                    cbSelect.setChecked(true);
                } else {
                    cbSelect.setEnabled(true);
                    cbSelect.setChecked(selectedKeys.contains(e.getSelectionKey()));
                }
            } else {
                cbSelect.setVisibility(View.GONE);
            }

            // The listeners are reassigned on every bind so they capture this row's entry.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(e, getAdapterPosition());
            });
            itemView.setOnLongClickListener(v -> {
                if (listener != null) listener.onItemLongClick(e, getAdapterPosition());
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            });
        }

        /**
         * Folder, audio and generic icons take the primary tint. The other branches reset the tint
         * to null so a reused holder does not keep it.
         */
        private void bindDirectory(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon,
                ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), R.color.primary)));
            ivIcon.setImageResource(R.drawable.ic_folder);
            // Counts are joined with " · ", and a zero count is left out. Example: 2 subfolders
            // and 5 files give "2 个子目录 · 5 个文件"; 0 and 3 give "3 个文件"; 0 and 0 give "空目录".
            StringBuilder sub = new StringBuilder();
            if (e.childDirCount > 0) {
                sub.append(e.childDirCount).append(" 个子目录");
            }
            if (e.totalFileCount > 0) {
                if (sub.length() > 0) sub.append(" · ");
                sub.append(e.totalFileCount).append(" 个文件");
            }
            tvSubtitle.setText(sub.length() > 0 ? sub.toString() : "空目录");
        }

        private void bindImage(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon, null);
            Glide.with(itemView.getContext())
                .load(e.mediaUri)
                .placeholder(R.drawable.ic_file)
                .centerCrop()
                .into(ivIcon);
            tvSubtitle.setText(formatSize(e.size));
        }

        private void bindVideo(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon, null);
            // The placeholder and error both use ic_video, so a video that cannot be decoded still
            // shows an icon.
            Glide.with(itemView.getContext())
                .load(e.mediaUri)
                .apply(VIDEO_THUMB_OPTIONS)
                .placeholder(R.drawable.ic_video)
                .error(R.drawable.ic_video)
                .into(ivIcon);
            tvSubtitle.setText(formatSize(e.size));
        }

        private void bindAudio(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon,
                ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), R.color.primary)));
            ivIcon.setImageResource(R.drawable.ic_audio);
            tvSubtitle.setText(formatSize(e.size));
        }

        private void bindDocument(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon, null);
            ivIcon.setImageResource(documentIcon(e.name));
            tvSubtitle.setText(formatSize(e.size));
        }

        private void bindGenericFile(FileEntry e) {
            ImageViewCompat.setImageTintList(ivIcon,
                ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), R.color.primary)));
            ivIcon.setImageResource(R.drawable.ic_file);
            tvSubtitle.setText(formatSize(e.size));
        }

        /**
         * Uses binary units. Example: 1536 gives "1.5 KB", 1048576 gives "1.0 MB", and GB values
         * get two decimals. String.format uses the default locale, so the decimal separator can be
         * a comma.
         */
        private String formatSize(long bytes) {
            if (bytes < 1024L) return bytes + " B";
            if (bytes < 1048576L) return String.format("%.1f KB", bytes / 1024.0);
            if (bytes < 1073741824L) return String.format("%.1f MB", bytes / 1048576.0);
            return String.format("%.2f GB", bytes / 1073741824.0);
        }
    }
}
