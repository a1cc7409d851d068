/*
 * Runs a cloud file download on a background thread while showing progress, either as a bottom
 * overlay in the preview screens or as a non-cancelable dialog elsewhere. Gallery-sync requests
 * whose path qualifies go through CloudMediaDownloadHelper.downloadBindAndSave, which reports the
 * resolved name, the saved media and whether the file was already present or linked; every other
 * request streams into Downloads via DownloadHelper. The public overloads only resolve the
 * Activity, file name and callback before delegating to the private start. All UI changes, from
 * progress to the final toast and callback, are posted back to the main thread.
 */
package com.qualetra.cloud.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.ui.ImagePreviewActivity;
import com.qualetra.cloud.ui.VideoPreviewActivity;

/**
 * 云端查看/保存共用：相册同步下载（下载 + 绑定索引 + 保存）或普通下载到 Downloads，
 * 包含下载进度弹窗/浮层与完成提示。
 */
public final class CloudDownloadRunner {

    private CloudDownloadRunner() {}

    public static void start(Fragment fragment, ApiClient apiClient,
                             String fileName, String relativePath, Long ownerId) {
        // requireActivity would throw for a detached Fragment, so such calls are dropped silently.
        if (fragment == null || !fragment.isAdded()) return;
        start(fragment.requireActivity(), apiClient, fileName, relativePath, ownerId, null, false, null);
    }

    /** Activity 版（便于在非 Fragment 场景调用） */
    public static void start(Activity activity, ApiClient apiClient,
                             String fileName, String relativePath, Long ownerId) {
        // Plain download into Downloads, with no remote file id and no success callback.
        start(activity, apiClient, fileName, relativePath, ownerId, null, false, null);
    }

    /** Fragment：云端图片/视频「保存」→ 相册同步 */
    public static void startGallerySync(Fragment fragment, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        CloudDownloadCallback onSuccess) {
        startGallerySync(fragment, apiClient, cloudRemotePath, ownerId, null, onSuccess);
    }

    /** Activity：云端图片/视频「保存」→ 相册同步 */
    public static void startGallerySync(Activity activity, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        CloudDownloadCallback onSuccess) {
        startGallerySync(activity, apiClient, cloudRemotePath, ownerId, null, onSuccess);
    }

    public static void startGallerySync(Fragment fragment, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        Long remoteFileId,
                                        CloudDownloadCallback onSuccess) {
        if (fragment == null || !fragment.isAdded()) return;
        // The file name shown and saved is taken from the remote path by
        // CloudMediaDownloadHelper.fileNameFromPath.
        String name = CloudMediaDownloadHelper.fileNameFromPath(cloudRemotePath);
        start(fragment.requireActivity(), apiClient, name, cloudRemotePath, ownerId,
                remoteFileId, true, onSuccess);
    }

    public static void startGallerySync(Activity activity, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        Long remoteFileId,
                                        CloudDownloadCallback onSuccess) {
        String name = CloudMediaDownloadHelper.fileNameFromPath(cloudRemotePath);
        start(activity, apiClient, name, cloudRemotePath, ownerId, remoteFileId, true, onSuccess);
    }

    /** Fragment：云端图片/视频「保存」→ 相册同步 */
    public static void startGallerySync(Fragment fragment, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        Runnable onSuccess) {
        // Adapts a Runnable to the callback, ignoring the name and saved media; a null Runnable
        // makes success a no-op.
        startGallerySync(fragment, apiClient, cloudRemotePath, ownerId, null, (fileName, saved) -> {
            if (onSuccess != null) onSuccess.run();
        });
    }

    /** Activity：云端图片/视频「保存」→ 相册同步 */
    public static void startGallerySync(Activity activity, ApiClient apiClient,
                                        String cloudRemotePath, Long ownerId,
                                        Runnable onSuccess) {
        startGallerySync(activity, apiClient, cloudRemotePath, ownerId, null, (fileName, saved) -> {
            if (onSuccess != null) onSuccess.run();
        });
    }

    private static void start(Activity activity, ApiClient apiClient,
                              String fileName, String relativePath, Long ownerId,
                              Long remoteFileId, boolean gallerySync,
                              CloudDownloadCallback onSuccess) {
        // A finishing Activity, an empty path or a null name ends the call before any UI is
        // created.
        if (activity == null || activity.isFinishing()) return;
        if (relativePath == null || relativePath.isEmpty()) return;
        if (fileName == null) return;
        // A gallery-sync request whose path shouldBindToGallery rejects falls back to the plain
        // Downloads save, and its success callback then gets null media.
        boolean bindToGallery = gallerySync
                && CloudMediaDownloadHelper.shouldBindToGallery(relativePath);

        // Preview screens get an overlay so the preview stays visible; other screens get a modal
        // dialog.
        boolean inlineProgress = useInlineProgress(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View container = inflater.inflate(
                inlineProgress ? R.layout.overlay_download_progress : R.layout.dialog_download_progress,
                null);
        TextView tvFileName = container.findViewById(R.id.downloadFileName);
        LinearProgressIndicator progressBar = container.findViewById(R.id.downloadProgress);
        TextView tvPercent = container.findViewById(R.id.downloadProgressText);
        tvFileName.setText(fileName);
        // Stays indeterminate until the first progress report with a known total switches it to a
        // percentage.
        progressBar.setIndeterminate(true);

        AlertDialog progressDialog = null;
        View progressOverlay = null;
        if (inlineProgress) {
            View root = activity.findViewById(android.R.id.content);
            // If the content root is not a FrameLayout the inflated view is never attached, so the
            // download runs with no progress UI at all.
            if (root instanceof FrameLayout) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
                ((FrameLayout) root).addView(container, lp);
                progressOverlay = container;
            }
        } else {
            // Not cancelable, so the dialog stays until hideProgress dismisses it on success or
            // failure.
            progressDialog = new AlertDialog.Builder(activity)
                    .setView(container)
                    .setCancelable(false)
                    .create();
            progressDialog.show();
        }

        final AlertDialog dialog = progressDialog;
        final View overlay = progressOverlay;
        // A single-element array lets the progress lambdas update it; starting at -1 lets the
        // first report through, even at 0%.
        final int[] lastPercent = new int[]{-1};

        // Network and file I/O run on a plain new thread, off the main thread.
        new Thread(() -> {
            try {
                String resolvedFileName = fileName;
                DownloadHelper.SavedMedia saved = null;
                boolean alreadyOnDevice = false;
                boolean linkedExisting = false;
                if (bindToGallery) {
                    CloudMediaDownloadHelper.DownloadResult result =
                            CloudMediaDownloadHelper.downloadBindAndSave(
                                    activity.getApplicationContext(),
                                    apiClient,
                                    relativePath,
                                    ownerId,
                                    remoteFileId,
                                    (bytesRead, totalBytes) ->
                                            postProgress(activity, dialog, overlay, progressBar,
                                                    tvPercent, lastPercent, bytesRead, totalBytes));
                    resolvedFileName = result.fileName;
                    saved = result.saved;
                    alreadyOnDevice = result.alreadyOnDevice;
                    linkedExisting = result.linkedExisting;
                } else {
                    DownloadHelper.saveToDownloads(
                            activity.getApplicationContext(),
                            fileName,
                            out -> apiClient.downloadFileStream(
                                    relativePath,
                                    ownerId,
                                    out,
                                    (bytesRead, totalBytes) ->
                                            postProgress(activity, dialog, overlay, progressBar,
                                                    tvPercent, lastPercent, bytesRead, totalBytes)));
                }
                // Effectively final copies so the main-thread lambda can capture them.
                boolean alreadyOnDeviceFinal = alreadyOnDevice;
                boolean linkedExistingFinal = linkedExisting;
                String resolvedFileNameFinal = resolvedFileName;
                DownloadHelper.SavedMedia savedFinal = saved;
                activity.runOnUiThread(() -> {
                    // If the Activity is finishing, the progress UI is not hidden, no toast is
                    // shown and the callback is not called.
                    if (activity.isFinishing()) return;
                    hideProgress(dialog, overlay);
                    int okRes;
                    // Already-on-device is checked first, then linked-existing, then the normal
                    // sync result; plain downloads always use the name-formatted string.
                    if (bindToGallery && alreadyOnDeviceFinal) {
                        okRes = R.string.cloud_download_already_synced;
                    } else if (bindToGallery && linkedExistingFinal) {
                        okRes = R.string.cloud_download_linked_existing;
                    } else if (bindToGallery) {
                        okRes = R.string.cloud_download_sync_ok;
                    } else {
                        okRes = R.string.cloud_download_ok_name;
                    }
                    // The already-synced string is used without a format argument; every other
                    // message gets the resolved file name.
                    if (bindToGallery && alreadyOnDeviceFinal) {
                        Toast.makeText(activity, activity.getString(okRes),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity,
                                activity.getString(okRes, resolvedFileNameFinal),
                                Toast.LENGTH_SHORT).show();
                    }
                    if (onSuccess != null) {
                        // Runs on the main thread after the toast; savedFinal stays null for plain
                        // downloads.
                        onSuccess.onSuccess(resolvedFileNameFinal, savedFinal);
                    }
                });
            } catch (Exception e) {
                // Any exception from the download or save ends here as a long toast with the
                // exception message, and the success callback is not called.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    hideProgress(dialog, overlay);
                    Toast.makeText(activity,
                            activity.getString(R.string.cloud_download_failed, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private static boolean useInlineProgress(Activity activity) {
        // Only these two preview screens use the inline overlay.
        return activity instanceof ImagePreviewActivity
                || activity instanceof VideoPreviewActivity;
    }

    private static void hideProgress(AlertDialog dialog, View overlay) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Once the overlay has no parent, later postProgress updates for it are dropped.
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
        }
    }

    private static void postProgress(Activity activity,
                                     AlertDialog dialog,
                                     View overlay,
                                     LinearProgressIndicator progressBar,
                                     TextView tvPercent,
                                     int[] lastPercent,
                                     long bytesRead,
                                     long totalBytes) {
        // A non-positive total means the size is unknown, so the bar stays indeterminate.
        if (totalBytes <= 0) return;
        // For 3,500,000 of 10,000,000 bytes this gives 35; min caps the value at 100 if more bytes
        // arrive than announced.
        int percent = (int) Math.min(100, bytesRead * 100 / totalBytes);
        // A repeated percentage posts nothing, so the main thread gets one update per percentage
        // change rather than one per chunk.
        if (percent == lastPercent[0]) return;
        lastPercent[0] = percent;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            // Updates that arrive after the dialog is dismissed or the overlay removed are
            // dropped.
            if (dialog != null && !dialog.isShowing() && overlay == null) return;
            if (overlay != null && overlay.getParent() == null) return;
            progressBar.setIndeterminate(false);
            progressBar.setProgressCompat(percent, true);
            tvPercent.setText(activity.getString(R.string.upload_progress, percent));
        });
    }
}
