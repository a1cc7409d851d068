/*
 * Browses the cloud drive one folder at a time. A tapped folder, the breadcrumb picker or the back
 * key each calls loadFiles, which lists the path on a background thread and posts the result to
 * the adapter on the UI thread. These entry points share currentPath and the loading flag.
 * loadFiles ignores calls while a listing runs, and if a listing fails it puts the old path back.
 * Tapping a file opens an image, video or audio preview. A long press offers a download, or a
 * delete that is confirmed first and then reloads the folder. The path survives recreation through
 * the saved state.
 */
package com.qualetra.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.util.CloudDownloadRunner;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerSyncCache;
import com.qualetra.cloud.util.TrashConfigHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CloudFragment extends Fragment implements CloudFileAdapter.Listener {

    private ApiClient apiClient;
    private CloudFileAdapter adapter;
    private RecyclerView rvCloudFiles;
    private TextView tvBreadcrumb;
    private TextView tvCloudEmpty;

    /**
     * The folder shown, relative to the root and joined with slashes. An empty string means the
     * root.
     */
    private String currentPath = "";
    /**
     * True from the start of loadFiles until its result or error is handled on the UI thread.
     * While it is true, further loadFiles calls are dropped.
     */
    private boolean loading;

    /**
     * For example, a/b/c gives a/b and a gives the root. /a also gives the root, because its only
     * slash is at index 0.
     */
    private static String parentPathOf(String path) {
        if (path == null || path.isEmpty()) return "";
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return "";
        return path.substring(0, slash);
    }

    /** 进入子目录后，返回键返回上级目录。 */
    public boolean canGoBack() {
        Log.d("CloudFragment", "canGoBack: currentPath='" + currentPath + "'");
        // Any non-empty path counts as a subfolder, so the back key stays in the browser until the
        // root is reached.
        return !currentPath.isEmpty();
    }

    /** 返回上级目录；若已在根目录，不应调用此方法。 */
    public void goBack() {
        // At the root the parent is empty, so a call there would just reload the root.
        String parent = parentPathOf(currentPath);
        Log.d("CloudFragment", "goBack: from='" + currentPath + "' to='" + parent + "'");
        loadFiles(parent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvCloudFiles = view.findViewById(R.id.rvCloudFiles);
        tvBreadcrumb = view.findViewById(R.id.tvBreadcrumb);
        tvCloudEmpty = view.findViewById(R.id.tvCloudEmpty);

        MaterialButton btnOpenTrash = view.findViewById(R.id.btnOpenTrash);
        btnOpenTrash.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), TrashActivity.class)));

        MaterialButton btnPhoneBackup = view.findViewById(R.id.btnPhoneBackup);
        btnPhoneBackup.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), PhoneBackupActivity.class)));

        apiClient = new ApiClient(new PrefsManager(requireContext()));
        // The adapter shares this ApiClient to load thumbnails.
        adapter = new CloudFileAdapter(this, apiClient);
        rvCloudFiles.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvCloudFiles.setAdapter(adapter);

        tvBreadcrumb.setOnClickListener(v -> showPathPicker());

        // A restored path replaces the root default before the first listing.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("currentPath", "");
        }

        updateBreadcrumb();
        // A listing started for an earlier view, whose result was dropped, does not hold this one
        // back.
        loading = false;
        if (savedInstanceState == null) {
            loadFiles("");
        } else {
            loadFiles(currentPath);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPath", currentPath);
    }

    /**
     * Checks at two points. Before posting, the activity must exist and not be finishing. When the
     * task runs, the fragment must still be added, because it can be detached in between.
     */
    private void runOnUiIfAdded(Runnable task) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            if (isAdded()) {
                task.run();
            }
        });
    }

    private void loadFiles(String path) {
        Log.d("CloudFragment", "loadFiles: path='" + path + "' loading=" + loading);
        if (loading) return;
        loading = true;
        // Kept so that a failed listing can restore it.
        String previousPath = currentPath;
        // The path and the breadcrumb switch before the listing returns, so the target folder is
        // shown while it loads.
        currentPath = path == null ? "" : path;
        Log.d("CloudFragment", "loadFiles: currentPath set to '" + currentPath + "'");
        updateBreadcrumb();
        tvCloudEmpty.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                // Runs on the background thread, so the request does not block the UI.
                List<CloudFile> files = apiClient.listFiles(currentPath);
                // If the fragment is detached, the result is dropped and loading stays true until
                // onViewCreated clears it for a new view.
                if (!isAdded()) return;
                runOnUiIfAdded(() -> {
                    if (!isAdded()) return;
                    loading = false;
                    adapter.setItems(files);
                    tvCloudEmpty.setText(R.string.cloud_empty);
                    // The empty message appears only for a folder that listed successfully and is
                    // empty. After a failure the old items stay and the message stays hidden.
                    tvCloudEmpty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                if (!isAdded()) return;
                runOnUiIfAdded(() -> {
                    if (!isAdded()) return;
                    loading = false;
                    // The folder did not open: the path stays on the listing still shown.
                    currentPath = previousPath;
                    updateBreadcrumb();
                    Toast.makeText(requireContext(),
                            getString(R.string.cloud_load_failed, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void updateBreadcrumb() {
        if (currentPath.isEmpty()) {
            tvBreadcrumb.setText(getString(R.string.cloud_root));
            return;
        }
        StringBuilder sb = new StringBuilder(getString(R.string.cloud_root));
        // Empty segments are skipped, so a/b and a//b both show as root / a / b.
        String[] parts = currentPath.split("/");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            sb.append(" / ").append(part);
        }
        tvBreadcrumb.setText(sb.toString());
    }

    private void showPathPicker() {
        List<String> paths = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // paths and labels are filled in step, so the index the dialog reports picks the matching
        // path. For a/b the choices are the root, a and a/b.
        paths.add("");
        labels.add(getString(R.string.cloud_root));
        if (!currentPath.isEmpty()) {
            String[] parts = currentPath.split("/");
            StringBuilder cur = new StringBuilder();
            for (String part : parts) {
                if (part.isEmpty()) continue;
                if (cur.length() > 0) cur.append('/');
                cur.append(part);
                paths.add(cur.toString());
                labels.add(getString(R.string.cloud_root) + " / " + cur.toString().replace("/", " / "));
            }
        }
        // Picking an entry while a listing runs has no effect, because loadFiles ignores it.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cloud_nav_title)
                .setItems(labels.toArray(new String[0]),
                        (d, which) -> loadFiles(paths.get(which)))
                .show();
    }

    @Override
    public void onItemClick(CloudFile file, int position) {
        if (file == null) return;
        Log.d("CloudFragment", "onItemClick: name='" + file.name + "' directory=" + file.directory + " relativePath='" + file.relativePath + "'");
        // A folder without a relative path cannot be opened, and the tap is ignored.
        if (file.directory) {
            if (file.relativePath != null) {
                loadFiles(file.relativePath);
            }
            return;
        }
        openPreview(file);
    }

    @Override
    public void onItemLongClick(CloudFile file, int position) {
        // Folders get no menu. Item 0 downloads the file, and any other item asks to delete it.
        if (file == null || file.directory) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(file.name)
                .setItems(new CharSequence[]{
                        getString(R.string.cloud_action_download),
                        getString(R.string.cloud_action_delete)
                }, (d, which) -> {
                    if (which == 0) {
                        downloadFile(file);
                    } else {
                        confirmDelete(file);
                    }
                })
                .show();
    }

    private void openPreview(CloudFile file) {
        if (file.relativePath == null) {
            Toast.makeText(requireContext(), "文件路径无效", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checks run in order: image, then video, then audio. A file that matches none of them
        // gets the unsupported message.
        if (CloudFileAdapter.isImage(file)) {
            openImagePreview(file);
            return;
        }
        if (isVideo(file)) {
            Intent intent = new Intent(requireContext(), VideoPreviewActivity.class);
            intent.putExtra(VideoPreviewActivity.EXTRA_CLOUD_PATH, file.relativePath);
            startActivity(intent);
            return;
        }
        if (isAudio(file)) {
            // Audio plays in the video preview screen with the audio flag set.
            Intent intent = new Intent(requireContext(), VideoPreviewActivity.class);
            intent.putExtra(VideoPreviewActivity.EXTRA_CLOUD_PATH, file.relativePath);
            intent.putExtra(VideoPreviewActivity.EXTRA_AUDIO_MODE, true);
            startActivity(intent);
            return;
        }
        Toast.makeText(requireContext(), R.string.cloud_preview_unsupported, Toast.LENGTH_SHORT).show();
    }

    private boolean isVideo(CloudFile file) {
        // A VIDEO type counts, and so does a known video extension whatever the type says. Audio,
        // by contrast, is matched by extension only.
        if ("VIDEO".equalsIgnoreCase(file.fileType)) return true;
        String name = file.name != null ? file.name.toLowerCase(Locale.ROOT) : "";
        return name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".mkv")
                || name.endsWith(".3gp");
    }

    private boolean isAudio(CloudFile file) {
        String name = file.name != null ? file.name.toLowerCase(Locale.ROOT) : "";
        return name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".wav")
                || name.endsWith(".aac") || name.endsWith(".flac") || name.endsWith(".ogg");
    }

    private void downloadFile(CloudFile file) {
        // Both a path and a name are needed; without them nothing happens.
        if (file.relativePath == null || file.name == null) return;
        CloudDownloadRunner.start(this, apiClient, file.name, file.relativePath, null);
    }

    private void confirmDelete(CloudFile file) {
        int retentionDays = TrashConfigHelper.getRetentionDays(requireContext());
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.cloud_delete_confirm, file.name, retentionDays))
                .setPositiveButton(R.string.delete, (d, w) -> deleteFile(file))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteFile(CloudFile file) {
        if (file.relativePath == null) return;
        // Taken now: after the server delete the fragment may be gone.
        Context app = requireContext().getApplicationContext();
        new Thread(() -> {
            try {
                apiClient.deleteFile(file.relativePath);
                // The cache entry is removed only after the server delete returns. If the delete
                // throws, the cache and the listing stay as they were.
                ServerSyncCache.removePath(app, file.relativePath);
                if (!isAdded()) return;
                runOnUiIfAdded(() -> {
                    Toast.makeText(requireContext(), R.string.cloud_delete_ok, Toast.LENGTH_SHORT).show();
                    // Reloads the current folder so the deleted file disappears. This has no
                    // effect if a listing is already running.
                    loadFiles(currentPath);
                });
            } catch (Exception e) {
                if (!isAdded()) return;
                runOnUiIfAdded(() ->
                        Toast.makeText(requireContext(),
                                getString(R.string.cloud_delete_failed, e.getMessage()),
                                Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void openImagePreview(CloudFile selected) {
        if (!isAdded() || selected.relativePath == null) return;
        List<CloudFile> imageFiles = adapter.getImageFiles();
        ArrayList<String> paths = new ArrayList<>();
        int index = 0;
        // For example, with images A, B and C listed and B tapped, the paths are A, B, C and the
        // index is 1. If a path appears twice, the last match sets the index.
        for (CloudFile file : imageFiles) {
            if (selected.relativePath.equals(file.relativePath)) {
                index = paths.size();
            }
            paths.add(file.relativePath);
        }
        // When the tapped file is not in the current listing, it is previewed on its own.
        if (paths.isEmpty()) {
            paths.add(selected.relativePath);
            index = 0;
        }
        try {
            // The session is stored before the activity starts. An exception from either step
            // shows a toast instead.
            MediaPreviewStore.setCloudSession(paths, index);
            Intent intent = new Intent(requireContext(), ImagePreviewActivity.class);
            intent.putExtra(ImagePreviewActivity.EXTRA_MODE, ImagePreviewActivity.MODE_CLOUD);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "无法打开预览", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lists again only when nothing is shown and no listing is running, so an empty folder is
        // listed again on every resume.
        if (adapter.getItemCount() == 0 && !loading) {
            loadFiles(currentPath);
        }
    }
}
