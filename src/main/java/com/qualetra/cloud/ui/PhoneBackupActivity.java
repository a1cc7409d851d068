/*
 * Runs the phone backup screen. reload lists the current folder on a worker thread, by directory
 * in tree mode or by folder group in flat mode, and fills in local backup status. verifyHashes
 * then asks the server about the remaining files, and loadGeneration discards any result from an
 * earlier navigation. Selection is held by the adapter as keys and mirrored into selectedEntries,
 * so it survives moving between folders. startBackup turns the selection into BackupItems for
 * BackupForegroundService. BackupProgressBus events, received only between onStart and onStop,
 * switch between the browse, progress and result panes.
 */
package com.qualetra.cloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.backup.BackupForegroundService;
import com.qualetra.cloud.backup.BackupItem;
import com.qualetra.cloud.backup.BackupProgressBus;
import com.qualetra.cloud.backup.BackupStatusResolver;
import com.qualetra.cloud.backup.DeviceNameProvider;
import com.qualetra.cloud.backup.FileEntry;
import com.qualetra.cloud.backup.FileHashVerifyScheduler;
import com.qualetra.cloud.backup.LocalFileBrowser;
import com.qualetra.cloud.util.PermissionHelper;
import com.qualetra.cloud.util.PrefsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手机备份：按目录（树形）或按文件夹（平铺）浏览手机文件，多选后交给 BackupForegroundService 上传，
 * 显示进度与结果；已备份的文件带“已备份”标记。
 */
public class PhoneBackupActivity extends AppCompatActivity implements PhoneBackupAdapter.Listener {

    private PhoneBackupAdapter adapter;
    private MaterialToolbar toolbar;
    private View browseContainer, progressContainer, resultContainer, selectBar;
    private TextView tvBreadcrumb, tvEmpty, tvSelectedCount;
    private ProgressBar progressBar;
    private TextView tvProgressText, tvProgressDetail, tvResultTitle, tvResultDetail;

    /**
     * Decides whether currentDir or currentGroup drives navigation, breadcrumbs and reload.
     */
    private boolean flatView = false;
    /** Hierarchy view: the folder shown, "" for the root. */
    private String currentDir = "";
    /** Flat view: the folder shown, null for the list of folders. */
    private String currentGroup;
    /** The selection with its entries, which stay selected while other folders are shown. */
    private final Map<String, FileEntry> selectedEntries = new LinkedHashMap<>();
    /** Results of a load or verify that an older navigation started are dropped. */
    private int loadGeneration;

    /**
     * Registered as a field initializer because androidx requires result launchers to be
     * registered before the activity is started. If the DOCUMENT category is still not granted
     * after the request, the dialog either sends the user to settings or closes the screen.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                if (PermissionHelper.hasPermissionForCategory(this, "DOCUMENT")) {
                    reload();
                } else {
                    showNoPermissionDialog();
                }
            });

    private final BackupProgressBus.Listener backupListener =
            (event, snapshot, successCount, skippedCount, failedCount, message) -> {
                // STARTED and PROGRESS show the progress pane. COMPLETED uses the failure title as
                // soon as one file failed. Any other event is shown as a failure, with the bus
                // message as its detail.
                switch (event) {
                    case STARTED:
                    case PROGRESS:
                        showProgress(snapshot);
                        break;
                    case COMPLETED:
                        showResult(getString(failedCount > 0 ? R.string.phone_backup_has_failures : R.string.phone_backup_done),
                                detail(message, successCount, skippedCount, failedCount));
                        break;
                    case CANCELLED:
                        showResult(getString(R.string.phone_backup_cancelled),
                                detail(message, successCount, skippedCount, failedCount));
                        break;
                    default:
                        showResult(getString(R.string.phone_backup_has_failures), message);
                        break;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_backup);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        toolbar.inflateMenu(R.menu.phone_backup_menu);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != R.id.action_toggle_view) return false;
            // Switching mode starts at the root of the new mode and drops the selection, so no
            // entry chosen in the other mode is carried into a backup.
            flatView = !flatView;
            item.setTitle(flatView ? R.string.phone_backup_hierarchy_view : R.string.phone_backup_flat_view);
            currentDir = "";
            currentGroup = null;
            clearSelection();
            reload();
            return true;
        });

        browseContainer = findViewById(R.id.browseContainer);
        progressContainer = findViewById(R.id.progressContainer);
        resultContainer = findViewById(R.id.resultContainer);
        selectBar = findViewById(R.id.selectBar);
        tvBreadcrumb = findViewById(R.id.tvBreadcrumb);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        progressBar = findViewById(R.id.progressBar);
        tvProgressText = findViewById(R.id.tvProgressText);
        tvProgressDetail = findViewById(R.id.tvProgressDetail);
        tvResultTitle = findViewById(R.id.tvResultTitle);
        tvResultDetail = findViewById(R.id.tvResultDetail);

        RecyclerView rvFiles = findViewById(R.id.rvFiles);
        rvFiles.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PhoneBackupAdapter(this);
        rvFiles.setAdapter(adapter);

        findViewById(R.id.btnSelectAll).setOnClickListener(v -> {
            adapter.selectAllVisible();
            syncSelection();
        });
        findViewById(R.id.btnStartBackup).setOnClickListener(v -> startBackup());
        findViewById(R.id.btnCancelBackup).setOnClickListener(v -> {
            // Plain startService: the cancel path never calls startForeground.
            if (BackupProgressBus.isRunning()) {
                startService(new Intent(this, BackupForegroundService.class)
                        .setAction(BackupForegroundService.ACTION_BACKUP_CANCEL));
            }
        });
        findViewById(R.id.btnBackToBrowse).setOnClickListener(v -> {
            showPane(browseContainer);
            // Reloads so that files just uploaded come back with their backed-up status.
            reload();
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves selection mode, then goes up one level while browsing. Only at
                // the top, or from the progress or result pane, does it close the screen.
                if (adapter.isSelectionMode()) {
                    clearSelection();
                } else if (browseContainer.getVisibility() == View.VISIBLE && goUp()) {
                    reload();
                } else {
                    finish();
                }
            }
        });

        if (PermissionHelper.hasPermissionForCategory(this, "DOCUMENT")) {
            reload();
        } else {
            // Without permission nothing is listed until the launcher's callback above runs.
            permissionLauncher.launch(PermissionHelper.storagePermissions());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BackupProgressBus.addListener(backupListener);
        // The bus does not replay, so a run already going is picked up here.
        if (BackupProgressBus.isRunning()) {
            showProgress(BackupProgressBus.current());
        }
    }

    @Override
    protected void onStop() {
        // Paired with onStart, so the listener is registered only while the activity is visible.
        BackupProgressBus.removeListener(backupListener);
        super.onStop();
    }

    /**
     * Moves one level up and reports whether it moved; false at the top lets back close the
     * screen. In tree mode "DCIM/Camera" becomes "DCIM" and "DCIM" becomes the root "". A path
     * whose only slash is at index 0, like "/x", also becomes the root.
     */
    private boolean goUp() {
        if (flatView) {
            if (currentGroup == null) return false;
            currentGroup = null;
            return true;
        }
        if (currentDir.isEmpty()) return false;
        int slash = currentDir.lastIndexOf('/');
        currentDir = slash > 0 ? currentDir.substring(0, slash) : "";
        return true;
    }

    private void reload() {
        // Bumps the generation and copies the navigation state, so the worker lists the folder
        // that was current when it started, even if the user moves on.
        int generation = ++loadGeneration;
        boolean flat = flatView;
        String dir = currentDir;
        String group = currentGroup;
        updateBreadcrumb();
        new Thread(() -> {
            List<FileEntry> entries = new ArrayList<>();
            if (!flat) {
                LocalFileBrowser.DirectoryChildren children = LocalFileBrowser.listDirectoryChildren(this, dir);
                for (LocalFileBrowser.DirectoryNode node : children.directories) {
                    entries.add(FileEntry.directory(node));
                }
                for (LocalFileBrowser.MediaFile file : children.files) {
                    entries.add(FileEntry.file(file));
                }
            } else if (group == null) {
                for (LocalFileBrowser.FileGroup g : LocalFileBrowser.listGroups(this)) {
                    entries.add(FileEntry.group(g));
                }
            } else {
                for (LocalFileBrowser.MediaFile file : LocalFileBrowser.listInGroup(this, group)) {
                    entries.add(FileEntry.file(file));
                }
            }
            // Local status is filled on the worker, before the list reaches the adapter.
            new BackupStatusResolver(this).fillStatus(entries);
            runOnUiThread(() -> {
                // Stale results are dropped. If reloads start as generations 4 and 5, only
                // generation 5's entries are shown.
                if (generation != loadGeneration || isDestroyed()) return;
                adapter.setItems(entries);
                tvEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                // An empty tree root shows the no-files text and an empty group list shows the
                // no-groups text. Any empty subfolder or group shows the generic empty text.
                tvEmpty.setText(!flat ? (dir.isEmpty() ? R.string.phone_backup_no_files : R.string.phone_backup_empty)
                        : (group == null ? R.string.phone_backup_no_groups : R.string.phone_backup_empty));
                // Verification starts only after these entries are in the adapter, because its
                // results are written back into the same objects by position.
                verifyHashes(entries, generation);
            });
        }).start();
    }

    /** Asks the server about files that no local record marks as backed up. */
    private void verifyHashes(List<FileEntry> entries, int generation) {
        List<FileHashVerifyScheduler.Target> targets = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            FileEntry e = entries.get(i);
            // Folders, files already marked backed up, and entries without a media URI are not
            // sent.
            if (e.isDirectory || e.isBackedUp() || e.mediaUri == null) continue;
            // The target carries the list index, which the callback uses to find the entry again.
            targets.add(new FileHashVerifyScheduler.Target(i, e.mediaUri.toString(), e.name, e.size));
        }
        if (targets.isEmpty()) return;
        new FileHashVerifyScheduler().verifyNow(this, targets, new ApiClient(new PrefsManager(this)), result -> {
            // A result from a superseded listing is ignored, because its positions refer to the
            // old list.
            if (generation != loadGeneration) return;
            for (Map.Entry<Integer, FileEntry.BackupStatus> s : result.statusByPosition.entrySet()) {
                FileEntry e = entries.get(s.getKey());
                e.backupStatus = s.getValue();
                e.backupSource = result.sourceByPosition.get(s.getKey());
            }
            // The entries were changed in place, so the adapter only needs to redraw.
            adapter.notifyDataSetChanged();
        });
    }

    private void updateBreadcrumb() {
        String path = flatView ? (currentGroup != null ? currentGroup : "") : currentDir;
        StringBuilder sb = new StringBuilder(getString(R.string.phone_backup_root));
        // Empty segments from leading, trailing or doubled slashes are skipped. "DCIM/Camera"
        // reads as root / DCIM / Camera, and the root alone shows just the root label.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) sb.append(" / ").append(segment);
        }
        tvBreadcrumb.setText(sb);
    }

    @Override
    public void onItemClick(FileEntry entry, int position) {
        // Folder rows navigate even in selection mode; only file rows get selected or opened.
        if (entry.isDirectory) {
            if (flatView) {
                currentGroup = entry.dirFullPath;
            } else {
                currentDir = entry.dirFullPath;
            }
            reload();
        } else if (adapter.isSelectionMode()) {
            toggle(entry);
        } else {
            openFile(entry);
        }
    }

    @Override
    public void onItemLongClick(FileEntry entry, int position) {
        // Folders cannot be selected. A long press on a file enters selection mode and selects
        // that file in one step.
        if (entry.isDirectory) return;
        if (!adapter.isSelectionMode()) adapter.enterSelectionMode();
        toggle(entry);
    }

    private void toggle(FileEntry entry) {
        // When the adapter reports false for an entry already marked backed up, a toast names that
        // status.
        if (!adapter.toggleSelection(entry.getSelectionKey()) && entry.isBackedUp()) {
            Toast.makeText(this, R.string.phone_backup_status_backed_up, Toast.LENGTH_SHORT).show();
        }
        syncSelection();
    }

    /**
     * Brings the activity's entries in line with the adapter's keys after a change in this folder.
     */
    private void syncSelection() {
        Set<String> keys = adapter.getSelectedKeys();
        // Only entries of the current folder are updated, so selections made in other folders stay
        // in the map. For example, two files chosen in Camera and one in Music give a count of 3
        // while Music is shown.
        for (FileEntry e : adapter.getCurrentEntries()) {
            if (keys.contains(e.getSelectionKey())) selectedEntries.put(e.getSelectionKey(), e);
            else selectedEntries.remove(e.getSelectionKey());
        }
        selectBar.setVisibility(adapter.isSelectionMode() ? View.VISIBLE : View.GONE);
        tvSelectedCount.setText(getString(R.string.phone_backup_selected_count, selectedEntries.size()));
    }

    private void clearSelection() {
        adapter.exitSelectionMode();
        // Also empties the map, so leaving selection mode forgets selections from every folder.
        selectedEntries.clear();
        selectBar.setVisibility(View.GONE);
    }

    private void openFile(FileEntry entry) {
        if (entry.mediaUri == null) return;
        Intent intent;
        if (PhoneBackupAdapter.isImage(entry.name)) {
            List<String> uris = adapter.getImageUris();
            // The preview gets every image URI in the current listing and starts at the tapped
            // one. An index of -1 is clamped to the first image.
            MediaPreviewStore.setLocalSession(uris, Math.max(0, uris.indexOf(entry.mediaUri.toString())));
            intent = new Intent(this, ImagePreviewActivity.class).putExtra("mode", "local");
        } else if (PhoneBackupAdapter.isVideo(entry.name) || PhoneBackupAdapter.isAudio(entry.name)) {
            intent = new Intent(this, VideoPreviewActivity.class)
                    .putExtra("local_uri", entry.mediaUri.toString())
                    .putExtra("audio_mode", PhoneBackupAdapter.isAudio(entry.name));
        } else {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(entry.mediaUri, PhoneBackupAdapter.documentMimeType(entry.name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // No matching activity, or any other failure to start it, shows a toast instead of
        // crashing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cloud_preview_unsupported, Toast.LENGTH_SHORT).show();
        }
    }

    private void startBackup() {
        if (selectedEntries.isEmpty()) {
            Toast.makeText(this, R.string.phone_backup_no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        String device = new DeviceNameProvider(this).getDeviceName();
        List<BackupItem> items = new ArrayList<>();
        for (FileEntry e : selectedEntries.values()) {
            items.add(new BackupItem(e.mediaUri, e.mediaId, e.name, e.size, e.mediaType,
                    e.modifiedAt, e.takenAt, remotePath(device, e)));
        }
        // The items are handed to the service before its start is requested; the cleared selection
        // is no longer needed.
        clearSelection();
        BackupForegroundService.setPendingItems(items);
        ContextCompat.startForegroundService(this, new Intent(this, BackupForegroundService.class)
                .setAction(BackupForegroundService.ACTION_BACKUP_SYNC));
        // A null snapshot shows an indeterminate bar until the first progress event arrives.
        showProgress(null);
    }

    /**
     * phoneBackup/<device>/<folder on the phone>/<name>, which BackupStatusResolver reads back as
     * phoneBackup.
     */
    static String remotePath(String device, FileEntry entry) {
        // Leading and trailing slashes are stripped. For device P, relative path "/DCIM/Camera/"
        // and name IMG_1.png, the result is phoneBackup/P/DCIM/Camera/IMG_1.png. A null or empty
        // path gives phoneBackup/P/IMG_1.png.
        String folder = entry.relativePath == null ? "" : entry.relativePath.replaceAll("^/+|/+$", "");
        return "phoneBackup/" + device + "/" + (folder.isEmpty() ? "" : folder + "/") + entry.name;
    }

    private void showProgress(BackupProgressBus.Snapshot snapshot) {
        showPane(progressContainer);
        // A snapshot with total 0 is treated like none, so the bar never gets a zero max. Current
        // 1 and total 4 show "1/4".
        boolean known = snapshot != null && snapshot.total > 0;
        progressBar.setIndeterminate(!known);
        if (known) {
            progressBar.setMax(snapshot.total);
            progressBar.setProgress(snapshot.current);
            tvProgressText.setText(snapshot.current + "/" + snapshot.total);
            tvProgressDetail.setText(snapshot.fileName + " " + getString(R.string.upload_progress, snapshot.percent));
        } else {
            tvProgressText.setText(R.string.phone_backup_running);
            tvProgressDetail.setText("");
        }
    }

    private void showResult(String title, String detail) {
        showPane(resultContainer);
        tvResultTitle.setText(title);
        tvResultDetail.setText(detail);
    }

    private String detail(String message, int success, int skipped, int failed) {
        // A non-empty message from the bus takes the place of the counts.
        return message != null && !message.isEmpty() ? message
                : getString(R.string.phone_backup_result_detail, success, skipped, failed);
    }

    private void showPane(View pane) {
        // Exactly one of the three panes is visible; passing any other view hides all three.
        browseContainer.setVisibility(pane == browseContainer ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(pane == progressContainer ? View.VISIBLE : View.GONE);
        resultContainer.setVisibility(pane == resultContainer ? View.VISIBLE : View.GONE);
    }

    private void showNoPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.phone_backup_no_permission_title)
                .setMessage(R.string.phone_backup_no_permission_msg)
                .setPositiveButton(R.string.phone_backup_go_settings, (d, w) -> {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    // Both buttons close the screen, and the dialog cannot be dismissed any other
                    // way.
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
                .setCancelable(false)
                .show();
    }
}
