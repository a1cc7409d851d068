/*
 * Home screen that shows the user and server, counts of unsynced photos, videos and audio, a sync
 * button that starts or stops a run with its progress, and category tiles that open media lists or
 * the trash. Events from SyncProgressBus reach the listener, which moves the screen between four
 * UI modes; a click moves it from IDLE to STARTING or from RUNNING to STOPPING, and later bus
 * events settle it at RUNNING or IDLE. Sync and tile clicks share one permission launcher, and the
 * pending fields record which action to resume once the user answers. Unsynced counts are computed
 * on a background thread and shown only if no newer refresh or view teardown happened in between.
 */
package com.qualetra.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.qualetra.cloud.R;
import com.qualetra.cloud.sync.SyncForegroundService;
import com.qualetra.cloud.sync.SyncProgressBus;
import com.qualetra.cloud.util.PermissionHelper;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerAddress;
import com.qualetra.cloud.util.SyncStatusHelper;
import com.qualetra.cloud.util.TrashConfigHelper;

public class HomeFragment extends Fragment {

    /**
     * These view references are cleared in onDestroyView, so every later UI update checks them for
     * null and skips the work when the view is gone.
     */
    private TextView tvServer, tvUnsyncedPhotos, tvUnsyncedVideos, tvUnsyncedAudio, tvSyncStatus, tvSyncProgressDetail;
    private ProgressBar progressSync;
    private MaterialButton btnSync;
    private PrefsManager prefs;

    private MaterialCardView tileAlbum, tileVideo, tileDocument, tileAudio;
    private MaterialButton btnTrash;
    private GridLayout gridCategories;
    /**
     * Set by openMediaList just before the permission request; the result callback opens this
     * category if permission is granted.
     */
    private String pendingCategory;
    private String pendingTitle;
    /**
     * True while a sync waits on the permission answer. The result callback checks it before
     * pendingCategory, so a waiting sync takes precedence.
     */
    private boolean pendingSync;

    /**
     * Raised on each refresh and in onDestroyView. The worker thread reads it, hence volatile; a
     * count whose stored number no longer matches is dropped.
     */
    private volatile int statsGeneration;
    /**
     * Wall-clock milliseconds when the last refresh began, used by onResume to refresh at most
     * once a minute.
     */
    private long lastStatsRefreshAt;

    /** 同步按钮的界面状态 */
    private enum SyncUiMode {
        IDLE,
        STARTING,
        RUNNING,
        STOPPING
    }

    private SyncUiMode syncUiMode = SyncUiMode.IDLE;

    /**
     * The isAdded guard drops events that arrive after the fragment has left its activity. Any end
     * of a run (success, cancel or error) resets the button and recounts unsynced items.
     */
    private final SyncProgressBus.Listener syncListener = (event, snapshot, uploaded, skipped, failed, message) -> {
        if (!isAdded()) return;
        switch (event) {
            case STARTED:
                applyRunningUi(snapshot);
                break;
            case PROGRESS:
                applyProgressUi(snapshot);
                break;
            case COMPLETED:
            case CANCELLED:
            case ERROR:
                applyIdleUi();
                refreshStats();
                break;
        }
    };

    /**
     * Registered as a field initializer because AndroidX needs result launchers registered before
     * the fragment is started.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                // Sync and tile access need every requested permission; an empty result map counts
                // as granted.
                boolean allGranted = true;
                for (boolean granted : permissions.values()) {
                    if (!granted) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    if (pendingSync) {
                        pendingSync = false;
                        startSync();
                    } else if (pendingCategory != null) {
                        doOpenMediaList(pendingCategory, pendingTitle);
                        pendingCategory = null;
                        pendingTitle = null;
                    }
                } else {
                    Toast.makeText(requireContext(), "需要相册权限才能访问媒体", Toast.LENGTH_LONG).show();
                    // On denial the STARTING mode set by the sync click is reset, so the button
                    // does not stay disabled.
                    pendingSync = false;
                    pendingCategory = null;
                    applyIdleUi();
                }
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before applyCategoryVisibility runs below, whose null guard would otherwise skip
        // the tile layout.
        prefs = new PrefsManager(requireContext());

        TextView tvUsername = view.findViewById(R.id.tvUsername);
        tvServer = view.findViewById(R.id.tvServer);
        tvUnsyncedPhotos = view.findViewById(R.id.tvUnsyncedPhotos);
        tvUnsyncedVideos = view.findViewById(R.id.tvUnsyncedVideos);
        tvUnsyncedAudio = view.findViewById(R.id.tvUnsyncedAudio);
        tvSyncStatus = view.findViewById(R.id.tvSyncStatus);
        tvSyncProgressDetail = view.findViewById(R.id.tvSyncProgressDetail);
        progressSync = view.findViewById(R.id.progressSync);
        btnSync = view.findViewById(R.id.btnSync);
        MaterialButton btnSettings = view.findViewById(R.id.btnSettings);
        MaterialButton btnLogout = view.findViewById(R.id.btnLogout);

        tvUsername.setText(prefs.getUsername());
        tvServer.setText(prefs.getServerDisplay());

        btnSync.setOnClickListener(v -> onSyncButtonClick());
        btnSettings.setOnClickListener(v -> startActivity(new Intent(requireContext(), SettingsActivity.class)));
        btnLogout.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).logout();
            }
        });

        gridCategories = view.findViewById(R.id.gridCategories);
        tileAlbum = view.findViewById(R.id.tileAlbum);
        tileVideo = view.findViewById(R.id.tileVideo);
        tileDocument = view.findViewById(R.id.tileDocument);
        tileAudio = view.findViewById(R.id.tileAudio);
        btnTrash = view.findViewById(R.id.btnTrash);

        tileAlbum.setOnClickListener(v -> openMediaList("IMAGE", getString(R.string.category_album)));
        tileVideo.setOnClickListener(v -> openMediaList("VIDEO", getString(R.string.category_video)));
        tileDocument.setOnClickListener(v -> openMediaList("DOCUMENT", getString(R.string.category_document)));
        tileAudio.setOnClickListener(v -> openMediaList("AUDIO", getString(R.string.category_audio)));
        btnTrash.setOnClickListener(v -> openTrash());

        applyCategoryVisibility();
        TrashConfigHelper.prefetch(requireContext());
        refreshStats();
        // Builds the first sync UI from the bus's current state, so a run started earlier still
        // shows as running when the view is recreated.
        if (SyncProgressBus.isRunning()) {
            applyRunningUi(SyncProgressBus.current());
        } else {
            applyIdleUi();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is only attached between onStart and onStop, so events sent while the
        // fragment is stopped are not seen.
        SyncProgressBus.addListener(syncListener);
        // This catches up on progress missed while the listener was removed, or on the end of a
        // run that was showing as running or stopping.
        if (SyncProgressBus.isRunning()) {
            applyRunningUi(SyncProgressBus.current());
        } else if (syncUiMode == SyncUiMode.RUNNING || syncUiMode == SyncUiMode.STOPPING) {
            applyIdleUi();
            refreshStats();
        }
    }

    @Override
    public void onStop() {
        SyncProgressBus.removeListener(syncListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyCategoryVisibility();
        // Throttles recounts: a refresh at 0 s followed by a resume at 45 s does nothing, while a
        // resume at 61 s recounts. During a run the count is skipped because the end-of-run event
        // triggers its own refresh.
        if (System.currentTimeMillis() - lastStatsRefreshAt > 60_000L
                && !SyncProgressBus.isRunning()) {
            refreshStats();
        }
    }

    /** 刷新首页的服务器地址展示 */
    public void updateServerUrl(String url) {
        // Ignored when the view is gone or the url is null or empty. Otherwise the url is parsed
        // and only its host and port are shown.
        if (tvServer != null && url != null && !url.isEmpty()) {
            ServerAddress.Parsed p = ServerAddress.parse(url);
            tvServer.setText(ServerAddress.formatDisplay(p.host, p.port));
        }
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes any count still in progress discard its result instead of
        // touching views that are about to be cleared.
        statsGeneration++;
        tvServer = null;
        tvUnsyncedPhotos = null;
        tvUnsyncedVideos = null;
        tvUnsyncedAudio = null;
        tvSyncStatus = null;
        tvSyncProgressDetail = null;
        progressSync = null;
        btnSync = null;
        tileAlbum = null;
        tileVideo = null;
        tileDocument = null;
        tileAudio = null;
        gridCategories = null;
        btnTrash = null;
        super.onDestroyView();
    }

    private void onSyncButtonClick() {
        // Clicks during STARTING or STOPPING are ignored until a bus event or a permission denial
        // settles the mode.
        if (syncUiMode == SyncUiMode.STARTING || syncUiMode == SyncUiMode.STOPPING) {
            return;
        }
        // Either the bus or the local mode reporting a run is enough to treat the click as a stop.
        if (SyncProgressBus.isRunning() || syncUiMode == SyncUiMode.RUNNING) {
            applyStoppingUi();
            stopSync();
        } else {
            applyStartingUi();
            requestPermissionsAndSync();
        }
    }

    private void openMediaList(String category, String title) {
        // Each category has its own permission set. Without it, the category and title are kept
        // and the launcher callback opens the list later.
        if (!PermissionHelper.hasPermissionForCategory(requireContext(), category)) {
            pendingCategory = category;
            pendingTitle = title;
            permissionLauncher.launch(PermissionHelper.permissionsForCategory(category));
            return;
        }
        doOpenMediaList(category, title);
    }

    private void doOpenMediaList(String category, String title) {
        // Prewarm is started before the activity launch so it can run while the new screen opens.
        MediaTabFragment.prewarmBeforeOpen(requireContext(), category);
        Intent intent = new Intent(requireContext(), MediaListActivity.class);
        intent.putExtra(MediaListActivity.EXTRA_CATEGORY, category);
        intent.putExtra(MediaListActivity.EXTRA_TITLE, title);
        startActivity(intent);
    }

    private void openTrash() {
        startActivity(new Intent(requireContext(), TrashActivity.class));
    }

    private void applyCategoryVisibility() {
        // Guards calls from onResume made before the view and prefs exist.
        if (prefs == null || gridCategories == null || tileAlbum == null) {
            return;
        }
        // All tiles are removed first so that addView never gets a child that already has a
        // parent. Re-adding in a fixed order keeps album, video, document and audio in sequence
        // with no gaps for hidden ones.
        gridCategories.removeView(tileAlbum);
        gridCategories.removeView(tileVideo);
        gridCategories.removeView(tileDocument);
        gridCategories.removeView(tileAudio);
        gridCategories.removeView(btnTrash);

        if (prefs.isCategoryVisible("IMAGE")) {
            gridCategories.addView(tileAlbum);
        }
        if (prefs.isCategoryVisible("VIDEO")) {
            gridCategories.addView(tileVideo);
        }
        if (prefs.isCategoryVisible("DOCUMENT")) {
            gridCategories.addView(tileDocument);
        }
        if (prefs.isCategoryVisible("AUDIO")) {
            gridCategories.addView(tileAudio);
        }
        // The trash button is always added last, whatever the category settings.
        gridCategories.addView(btnTrash);
    }

    private void refreshStats() {
        // getContext returns null once the fragment is detached, and then no refresh is started.
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The worker is given the application context so it does not keep the activity alive while
        // counting.
        Context app = context.getApplicationContext();
        // The worker keeps this number and compares it twice. On the worker it stops when the
        // fragment has no activity any more. On the UI thread it checks again, because the view
        // may be destroyed or a newer refresh may start while the post is queued.
        final int generation = ++statsGeneration;
        // Stamped when the refresh starts, not when it ends, so the onResume throttle counts from
        // the start.
        lastStatsRefreshAt = System.currentTimeMillis();
        new Thread(() -> {
            // Runs off the UI thread. Indexes 0, 1 and 2 hold the photo, video and audio counts
            // used below.
            int[] counts = SyncStatusHelper.countHomeUnsynced(app);
            FragmentActivity activity = getActivity();
            if (generation != statsGeneration || activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (generation != statsGeneration || !isAdded()) {
                    return;
                }
                // The views may already be cleared even when the generation check passes.
                if (tvUnsyncedPhotos == null || tvUnsyncedVideos == null || tvUnsyncedAudio == null) {
                    return;
                }
                tvUnsyncedPhotos.setText(getString(R.string.unsynced_photos, counts[0]));
                tvUnsyncedVideos.setText(getString(R.string.unsynced_videos, counts[1]));
                tvUnsyncedAudio.setText(getString(R.string.unsynced_audio, counts[2]));
            });
        }).start();
    }

    private void requestPermissionsAndSync() {
        // With permission already granted the sync starts at once. Otherwise pendingSync lets the
        // launcher callback start it after a grant.
        if (!PermissionHelper.hasMediaPermission(requireContext())) {
            pendingSync = true;
            permissionLauncher.launch(PermissionHelper.mediaPermissions());
        } else {
            startSync();
        }
    }

    private void startSync() {
        // Skips the start if the bus already reports a run, so a second service start is never
        // sent. The UI stays in STARTING until a bus event arrives.
        if (SyncProgressBus.isRunning()) {
            return;
        }
        Intent serviceIntent = new Intent(requireContext(), SyncForegroundService.class);
        serviceIntent.setAction(SyncForegroundService.ACTION_SYNC);
        // Started as a foreground service, which the platform requires to call startForeground
        // soon after it starts.
        requireContext().startForegroundService(serviceIntent);
        Toast.makeText(requireContext(), R.string.sync_started_toast, Toast.LENGTH_SHORT).show();
    }

    private void stopSync() {
        Intent serviceIntent = new Intent(requireContext(), SyncForegroundService.class);
        serviceIntent.setAction(SyncForegroundService.ACTION_CANCEL);
        // The cancel is sent as an action to the running service. The UI remains in STOPPING until
        // a COMPLETED, CANCELLED or ERROR event resets it.
        requireContext().startService(serviceIntent);
    }

    private void applyRunningUi(SyncProgressBus.Snapshot snapshot) {
        // The button stays enabled in RUNNING so that pressing it again stops the run.
        syncUiMode = SyncUiMode.RUNNING;
        if (btnSync != null) {
            btnSync.setEnabled(true);
            btnSync.setText(R.string.sync_stop);
            btnSync.setIconResource(R.drawable.ic_sync);
        }
        if (tvSyncStatus != null) {
            tvSyncStatus.setText(R.string.sync_running);
        }
        applyProgressUi(snapshot);
    }

    /** 点击「同步」后、收到 Service 启动事件前 */
    private void applyStartingUi() {
        // Disabled so that repeated taps cannot queue a second start while the service is starting
        // up.
        syncUiMode = SyncUiMode.STARTING;
        if (btnSync != null) {
            btnSync.setEnabled(false);
            btnSync.setText(R.string.sync_starting);
            btnSync.setIconResource(R.drawable.ic_sync);
        }
        if (tvSyncStatus != null) {
            tvSyncStatus.setText(R.string.sync_starting);
        }
        if (progressSync != null) {
            progressSync.setIndeterminate(true);
            progressSync.setVisibility(View.VISIBLE);
        }
        if (tvSyncProgressDetail != null) {
            tvSyncProgressDetail.setVisibility(View.GONE);
            tvSyncProgressDetail.setText("");
        }
    }

    /** 点击「停止」后、收到 COMPLETED/CANCELLED/ERROR 前 */
    private void applyStoppingUi() {
        // Disabled like STARTING, and the indeterminate bar stays visible until the run ends.
        syncUiMode = SyncUiMode.STOPPING;
        if (btnSync != null) {
            btnSync.setEnabled(false);
            btnSync.setText(R.string.sync_stopping);
            btnSync.setIconResource(R.drawable.ic_sync);
        }
        if (tvSyncStatus != null) {
            tvSyncStatus.setText(R.string.sync_stopping);
        }
        if (progressSync != null) {
            progressSync.setIndeterminate(true);
            progressSync.setVisibility(View.VISIBLE);
        }
        if (tvSyncProgressDetail != null) {
            tvSyncProgressDetail.setVisibility(View.GONE);
            tvSyncProgressDetail.setText("");
        }
    }

    private void applyProgressUi(SyncProgressBus.Snapshot snapshot) {
        // Does nothing without a snapshot or before the progress views exist, such as when
        // applyRunningUi is passed an empty bus state.
        if (snapshot == null || progressSync == null || tvSyncProgressDetail == null) {
            return;
        }
        // A total of zero or less means the count is not known yet, so no numbers are shown.
        if (snapshot.total <= 0) {
            // 总数未知：显示不定进度，不显示数字
            if (syncUiMode == SyncUiMode.RUNNING || syncUiMode == SyncUiMode.STARTING) {
                progressSync.setIndeterminate(true);
                progressSync.setVisibility(View.VISIBLE);
            } else if (syncUiMode != SyncUiMode.STOPPING) {
                progressSync.setIndeterminate(false);
                progressSync.setVisibility(View.GONE);
            }
            tvSyncProgressDetail.setVisibility(View.GONE);
            tvSyncProgressDetail.setText("");
            if (tvSyncStatus != null) {
                if (syncUiMode == SyncUiMode.STOPPING) {
                    tvSyncStatus.setText(R.string.sync_stopping);
                } else if (syncUiMode == SyncUiMode.STARTING) {
                    tvSyncStatus.setText(R.string.sync_starting);
                } else {
                    tvSyncStatus.setText(R.string.sync_running);
                }
            }
            return;
        }
        // With total 40 and current 12 the bar has max 40 and progress 12, and the status uses 12
        // and 40. A negative current is clamped to 0 for the bar only; the status text still shows
        // the raw value.
        progressSync.setIndeterminate(false);
        progressSync.setVisibility(View.VISIBLE);
        progressSync.setMax(snapshot.total);
        progressSync.setProgress(Math.max(0, snapshot.current));
        tvSyncProgressDetail.setVisibility(View.VISIBLE);
        if (tvSyncStatus != null) {
            tvSyncStatus.setText(getString(R.string.sync_progress_format, snapshot.current, snapshot.total));
        }
        // An empty or null file name clears the detail line rather than keeping the previous
        // file's name.
        if (snapshot.fileName != null && !snapshot.fileName.isEmpty()) {
            tvSyncProgressDetail.setText(snapshot.fileName);
        } else {
            tvSyncProgressDetail.setText("");
        }
    }

    /** 恢复空闲状态的 UI */
    private void applyIdleUi() {
        // Used at start-up, after any end of a run and after a permission denial, so every path
        // leaves the button enabled as "sync now".
        syncUiMode = SyncUiMode.IDLE;
        if (btnSync != null) {
            btnSync.setEnabled(true);
            btnSync.setText(R.string.sync_now);
            btnSync.setIconResource(R.drawable.ic_sync);
        }
        if (tvSyncStatus != null) {
            tvSyncStatus.setText(R.string.sync_idle);
        }
        if (progressSync != null) {
            progressSync.setIndeterminate(false);
            progressSync.setVisibility(View.GONE);
            // The progress is reset to 0 so the next run's bar does not briefly show the old
            // value.
            progressSync.setProgress(0);
        }
        if (tvSyncProgressDetail != null) {
            tvSyncProgressDetail.setVisibility(View.GONE);
            tvSyncProgressDetail.setText("");
        }
    }
}
