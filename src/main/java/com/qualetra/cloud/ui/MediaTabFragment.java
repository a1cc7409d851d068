/*
 * Shows one media tab (phone-local, cloud, or a shared variant chosen by the tab-type argument) as
 * a three-column paged grid, and runs the actions the user starts from it. View setup builds one
 * Paging pipeline per view from a phone, cloud or shared source, and the adapter's load states
 * drive the spinner, pull-to-refresh and error toasts. Phone pages hand their sync records back
 * into a shared map, which verify results, download completions and invalidations then patch, so
 * the adapter's overlay changes without a full refresh. Share, delete, download and backed-up
 * cleanup run on background threads and post back through runOnUiIfAdded. Local deletes run as a
 * multi-step flow whose state sits in fields until the system confirmation returns.
 */
package com.qualetra.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.paging.LoadState;
import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;
import androidx.paging.PagingLiveData;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualetra.cloud.R;
import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.paging.MediaCategoryHelper;
import com.qualetra.cloud.paging.MediaPagingFactory;
import com.qualetra.cloud.sync.MediaScanner;
import com.qualetra.cloud.sync.SyncEngine;
import com.qualetra.cloud.util.ApiErrorHelper;
import com.qualetra.cloud.util.BackedUpCleanupHelper;
import com.qualetra.cloud.util.CloudDownloadNotifier;
import com.qualetra.cloud.util.CloudDownloadRunner;
import com.qualetra.cloud.util.CloudMediaDownloadHelper;
import com.qualetra.cloud.util.DownloadHelper;
import com.qualetra.cloud.util.LocalMediaDeleter;
import com.qualetra.cloud.util.LocalPhoneFirstPageCache;
import com.qualetra.cloud.util.PendingMediaRefresh;
import com.qualetra.cloud.util.PermissionHelper;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerSyncCache;
import com.qualetra.cloud.util.SharedMediaPrefetchCache;
import com.qualetra.cloud.util.SyncRecordLookup;
import com.qualetra.cloud.util.SyncStatusHelper;
import com.qualetra.cloud.util.SyncVerifyScheduler;
import com.qualetra.cloud.util.TrashConfigHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * 单个媒体 Tab：手机本地 / 云端 / 共享
 */
public class MediaTabFragment extends Fragment implements MediaListAdapter.Listener {

    /**
     * Argument keys written by newInstance. onViewCreated falls back to "IMAGE" and "phone" when
     * the arguments or a key are missing.
     */
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_TAB_TYPE = "tab_type";
    /**
     * Taken from MediaPagingFactory so the config below and the factory share one value. It is
     * used both as the page size and as the initial load size.
     */
    private static final int PAGE_SIZE = MediaPagingFactory.PAGE_SIZE;

    /**
     * Both are set in onViewCreated. tabType picks the paging source, the allowed actions and the
     * overlays. The code compares it by name against "phone", "cloud", "my_share" and "family".
     */
    private String category;
    private String tabType;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressLoading;
    private RecyclerView rvMedia;
    private MediaListAdapter adapter;
    private MediaLoadStateAdapter loadStateAdapter;
    private GridLayoutManager layoutManager;

    /**
     * Built in onViewCreated and used from background threads for share, delete, verify and
     * download calls.
     */
    private ApiClient apiClient;
    /**
     * Application context, so it outlives the view. getAppContext fills it lazily when a caller
     * runs before onViewCreated.
     */
    private Context appContext;
    /**
     * Guards initPagingIfNeeded so the Pager is built once per view. onDestroyView clears it so a
     * recreated view builds a new pipeline.
     */
    private boolean pagingInitialized;
    /**
     * Set the first time tryLoadWhenVisible gets past the permission check. It gates the one-time
     * share-cache peek and the download-badge refresh in onResume, and is cleared with the view.
     */
    private boolean visibleLoadStarted;
    private LiveData<PagingData<MediaListAdapter.MediaRow>> pagingLiveData;
    /**
     * Sync records for the phone tab, keyed by local URI string. Cleared on every phone reload.
     * Synchronized, because the phone paging source adds to it on its own thread.
     */
    private final Map<String, SyncRecord> pageSyncRecords = Collections.synchronizedMap(new HashMap<>());
    /** Set when the user denies the media permission, so resuming does not ask again. */
    private boolean permissionDenied;
    /**
     * Remote path to share flag: 1 for shared, 0 for not, matching the values runShareAction
     * sends. It is always replaced by a new map, never mutated in place. It reaches the phone
     * paging factory through a lambda, so a source built later reads the map current at that time.
     */
    private Map<String, Integer> shareByPath = Collections.emptyMap();
    /**
     * One scheduler per fragment instance. It is cancelled in onDestroyView so verify work started
     * for a destroyed view stops.
     */
    private final SyncVerifyScheduler syncVerifyScheduler = new SyncVerifyScheduler();

    /**
     * Registered in onCreate and removed in onDestroy, so it spans view recreations. Events that
     * arrive while the fragment is detached are dropped by runOnUiIfAdded.
     */
    private final CloudDownloadNotifier.Listener cloudDownloadListener = (cloudPath, saved) -> runOnUiIfAdded(() ->
            applyAfterCloudDownload(cloudPath, saved));

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                // Any permission that is missing or false counts as a denial. An empty result map
                // leaves allGranted true and goes on to reload.
                boolean allGranted = true;
                for (Boolean granted : grants.values()) {
                    if (!Boolean.TRUE.equals(granted)) {
                        allGranted = false;
                        break;
                    }
                }
                if (!allGranted) {
                    // Nothing in this class resets the flag, so this fragment instance never
                    // launches the request again. The user can still grant access elsewhere, and
                    // onResume then loads.
                    permissionDenied = true;
                    Toast.makeText(requireContext(), "需要相应权限才能访问媒体文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                // reload goes through forceReload, which builds the Pager when tryLoadWhenVisible
                // stopped before initPagingIfNeeded.
                reload();
            });

    public static MediaTabFragment newInstance(String category, String tabType) {
        MediaTabFragment fragment = new MediaTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putString(ARG_TAB_TYPE, tabType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        category = args != null ? args.getString(ARG_CATEGORY, "IMAGE") : "IMAGE";
        tabType = args != null ? args.getString(ARG_TAB_TYPE, "phone")
                : "phone";

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        progressLoading = view.findViewById(R.id.progressLoading);
        rvMedia = view.findViewById(R.id.rvMedia);
        appContext = requireContext().getApplicationContext();
        apiClient = new ApiClient(new PrefsManager(appContext));

        adapter = new MediaListAdapter(this, apiClient, tabType);
        loadStateAdapter = new MediaLoadStateAdapter();
        // Positions past the media adapter's own count belong to the load-state footer in the
        // ConcatAdapter, so the footer spans all three columns. For example, with 30 items,
        // position 30 is the footer and gets span 3, while positions 0 to 29 get span 1.
        layoutManager = new GridLayoutManager(requireContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position >= adapter.getItemCount() ? 3 : 1;
            }
        });
        ConcatAdapter concatAdapter = adapter.withLoadStateFooter(loadStateAdapter);
        rvMedia.setLayoutManager(layoutManager);
        rvMedia.setHasFixedSize(true);
        // Keeps up to 24 off-screen item views bound, so a short scroll back does not rebind
        // thumbnails.
        rvMedia.setItemViewCacheSize(24);
        rvMedia.setAdapter(concatAdapter);

        adapter.addLoadStateListener(states -> {
            LoadState refreshState = states.getRefresh();
            LoadState appendState = states.getAppend();

            // The full-screen spinner appears only on an empty list. A refresh over existing rows
            // leaves the old content showing.
            if (refreshState instanceof LoadState.Loading) {
                if (adapter.getItemCount() == 0 && progressLoading != null) {
                    progressLoading.setVisibility(View.VISIBLE);
                }
            } else if (refreshState instanceof LoadState.NotLoading) {
                if (progressLoading != null) {
                    progressLoading.setVisibility(View.GONE);
                }
                finishSwipeRefresh();
            }

            // Handled separately from NotLoading so that an error also clears the spinner and the
            // pull-to-refresh indicator before the toast.
            if (refreshState instanceof LoadState.Error) {
                if (progressLoading != null) {
                    progressLoading.setVisibility(View.GONE);
                }
                finishSwipeRefresh();
                Throwable err = ((LoadState.Error) refreshState).getError();
                // The isCurrentTab check keeps a hidden tab from toasting. The phone tab can load
                // while it is not the current tab.
                if (err != null && isAdded() && isCurrentTab()) {
                    Toast.makeText(requireContext(), ApiErrorHelper.userMessage(requireContext(), err),
                            Toast.LENGTH_SHORT).show();
                }
            }
            if (appendState instanceof LoadState.Error) {
                Throwable err = ((LoadState.Error) appendState).getError();
                if (err != null && isAdded() && isCurrentTab()) {
                    Toast.makeText(requireContext(), ApiErrorHelper.userMessage(requireContext(), err),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // The listener is a Kotlin function type, so the Java lambda has to return Unit.
            return Unit.INSTANCE;
        });

        rvMedia.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // On the other tabs, thumbnail loading is paused while the list moves. On idle the
                // visible cells are asked to reload their thumbnails.
                if (isPhoneTab()) return;
                boolean active = newState != RecyclerView.SCROLL_STATE_IDLE;
                MediaListAdapter.setScrollPaused(requireContext(), active);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.refreshVisibleThumbnails(layoutManager);
                }
            }
        });

        swipeRefresh.setEnabled(true);
        // For the phone tab, the first-page cache and page sync records are dropped before the
        // reload, so the new first page is queried again instead of served from the cache.
        swipeRefresh.setOnRefreshListener(() -> {
            if (isPhoneTab()) {
                LocalPhoneFirstPageCache.clear();
                pageSyncRecords.clear();
            }
            forceReload();
        });

        tryLoadWhenVisible();
    }

    /** 创建 Paging 管线（仅执行一次，直到视图销毁） */
    private void initPagingIfNeeded() {
        // appContext is set only in onViewCreated or by getAppContext. A call from reload before
        // that does nothing, and leaves the flag unset so a later call can still build the
        // pipeline.
        if (pagingInitialized || appContext == null) {
            return;
        }
        pagingInitialized = true;
        // Arguments in order: page size, prefetch distance 6, no placeholders, initial load of one
        // page, Integer.MAX_VALUE for an unbounded max size (loaded pages are never dropped), and
        // Integer.MIN_VALUE to turn off jumping.
        PagingConfig config = new PagingConfig(
                PAGE_SIZE,
                6,
                false,
                PAGE_SIZE,
                Integer.MAX_VALUE,
                Integer.MIN_VALUE
        );

        // Each source is built by a factory lambda, so every refresh creates a new source. Any tab
        // type other than phone and cloud takes the shared branch, which passes tabType through.
        if (isPhoneTab()) {
            pagingLiveData = PagingLiveData.getLiveData(new Pager<>(
                    config,
                    () -> MediaPagingFactory.createPhone(
                            appContext,
                            category,
                            () -> shareByPath,
                            this::onPhonePageLoaded
                    )
            ));
        } else if (isCloudTab()) {
            pagingLiveData = PagingLiveData.getLiveData(new Pager<>(
                    config,
                    () -> MediaPagingFactory.createCloud(appContext, apiClient, category)
            ));
        } else {
            pagingLiveData = PagingLiveData.getLiveData(new Pager<>(
                    config,
                    () -> MediaPagingFactory.createShared(appContext, apiClient, category, tabType)
            ));
        }

        // Observed with the view lifecycle, so the observer and the submitted PagingData stop with
        // the view. That is why onDestroyView only has to clear the fields.
        pagingLiveData.observe(getViewLifecycleOwner(),
                data -> adapter.submitData(getViewLifecycleOwner().getLifecycle(), data));
    }

    /**
     * Callback from the phone paging source, which can run off the UI thread. The records go into
     * the synchronized map first. Seeding, hash backfill and verification then run on the UI
     * thread against the same rows.
     */
    private void onPhonePageLoaded(@NonNull List<MediaListAdapter.MediaRow> rows,
                                   @Nullable Map<String, SyncRecord> syncRecords) {
        if (syncRecords != null) {
            pageSyncRecords.putAll(syncRecords);
        }
        runOnUiIfAdded(() -> {
            adapter.seedOverlayFromPage(rows);
            runIncompleteHashBackfillIfNeeded();
            runPhoneSyncVerifyForRows(rows);
        });
    }

    /**
     * Blocks a second share request while one is running. It is set on the calling thread and
     * cleared in the UI callbacks, so it is volatile.
     */
    private volatile boolean shareInProgress;

    /** 后台校验带 hash 但未完成的同步记录，每个视图只启动一次 */
    private boolean incompleteHashBackfillStarted;

    private void runIncompleteHashBackfillIfNeeded() {
        if (!isPhoneTab() || incompleteHashBackfillStarted || adapter == null) {
            return;
        }
        final Context appCtx = getAppContext();
        if (appCtx == null || apiClient == null) {
            return;
        }
        // Set before the thread starts, so later page loads do not start a second backfill. This
        // field is not cleared in onDestroyView.
        incompleteHashBackfillStarted = true;
        new Thread(() -> {
            List<SyncRecord> incomplete = AppDatabase.getInstance(appCtx)
                    .syncRecordDao()
                    .findIncompleteWithHash(50);
            if (incomplete == null || incomplete.isEmpty()) {
                return;
            }
            // The isAdded check drops verify results that arrive after the fragment has been
            // detached.
            syncVerifyScheduler.verifyRecords(appCtx, incomplete, apiClient, result -> {
                if (!isAdded()) {
                    return;
                }
                applyVerifyResult(result);
            });
        }, "sync-hash-backfill").start();
    }

    @Override
    public void onDestroyView() {
        // Cancelling first stops verify callbacks from touching an adapter whose view is gone.
        // resetDeleteFlow drops a half-finished local delete, so a late system result is ignored.
        syncVerifyScheduler.cancel();
        resetDeleteFlow();
        pagingInitialized = false;
        pagingLiveData = null;
        visibleLoadStarted = false;
        super.onDestroyView();
    }

    private boolean isPhoneTab() {
        return "phone".equals(tabType);
    }

    private boolean isCloudTab() {
        return "cloud".equals(tabType);
    }

    private boolean isMyShareTab() {
        return "my_share".equals(tabType);
    }

    /** 在 UI 线程执行，仅当 Fragment 仍附加时运行。 */
    private void runOnUiIfAdded(@NonNull Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (isAdded()) {
                action.run();
            }
        });
    }

    @Nullable
    private Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        Context c = getContext();
        if (c != null) {
            appContext = c.getApplicationContext();
        }
        return appContext;
    }

    /** 打开页面前预热手机本地首页缓存。 */
    public static void prewarmBeforeOpen(@NonNull Context context, String category) {
        if (category == null) {
            return;
        }
        LocalPhoneFirstPageCache.prewarm(context, category);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudDownloadNotifier.addListener(cloudDownloadListener);
    }

    @Override
    public void onDestroy() {
        CloudDownloadNotifier.removeListener(cloudDownloadListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a first visible load, on the current tab. Cloud-style tabs first
        // recompute download badges for the loaded rows. Then any downloads recorded in
        // PendingMediaRefresh while the tab was away are drained and applied one by one.
        if (visibleLoadStarted && isCurrentTab()) {
            final Context appCtx = getAppContext();
            if (appCtx != null && usesCloudDownloadOverlay()) {
                refreshDownloadStatusAsync(appCtx);
            }
            for (Map.Entry<String, DownloadHelper.SavedMedia> e : PendingMediaRefresh.consumeDownloaded().entrySet()) {
                applyAfterCloudDownload(e.getKey(), e.getValue());
            }
        }
        // Also covers the first load on resume, for example after the user grants media access
        // outside the app.
        tryLoadWhenVisible();
    }

    public void loadWhenVisible() {
        tryLoadWhenVisible();
    }

    /** 当前 Tab（或手机本地 Tab）可见时初始化分页，并读取分享缓存 */
    private void tryLoadWhenVisible() {
        if (!isAdded()) {
            return;
        }
        // 手机本地 Tab 不是当前页时也可先加载
        if (!isPhoneTab() && !isCurrentTab()) {
            return;
        }
        // Without media permission the request is launched, unless the user denied it, and
        // loading stops here. The grant callback's reload() builds the pager.
        if (needsLocalMediaPermission() && !PermissionHelper.hasPermissionForCategory(requireContext(), category)) {
            if (!permissionDenied) {
                permissionLauncher.launch(PermissionHelper.permissionsForCategory(category));
            }
            return;
        }
        // The Pager is built before shareByPath is peeked. The phone source reads the map through
        // its lambda, not from a captured copy.
        initPagingIfNeeded();
        if (!visibleLoadStarted) {
            visibleLoadStarted = true;
            if (isPhoneTab()) {
                // The cache is peeked once per view. Later changes arrive through onShareCompleted
                // and verify results.
                shareByPath = ServerSyncCache.peekShareByPath();
            }
        }
    }

    private boolean needsLocalMediaPermission() {
        return isPhoneTab();
    }

    /**
     * Outside MediaListActivity the tab counts as current. Inside it, this tab is current when the
     * activity's position for tabType equals its current position.
     */
    private boolean isCurrentTab() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MediaListActivity)) {
            return true;
        }
        MediaListActivity listActivity = (MediaListActivity) activity;
        int position = listActivity.getTabPositionForType(tabType);
        return position == listActivity.getCurrentTabPosition();
    }

    public String getTabType() {
        return tabType;
    }

    public boolean isSelectionMode() {
        return adapter.isSelectionMode();
    }

    /**
     * Leaving selection mode resets the activity's selection title to a count of 0.
     */
    public void clearSelection() {
        adapter.setSelectionMode(false);
        if (getActivity() instanceof MediaListActivity) {
            ((MediaListActivity) getActivity()).updateSelectionTitle(0);
        }
    }

    /**
     * Only selected items the adapter reports as unshared are sent, with flag 1. An empty list
     * gets the share_need_sync toast, presumably because such items are not on the server yet.
     */
    public void shareSelected() {
        List<String> paths = adapter.getSelectedUnsharedPaths();
        if (paths.isEmpty()) {
            Toast.makeText(requireContext(), R.string.share_need_sync, Toast.LENGTH_SHORT).show();
            return;
        }
        runShareAction(paths, 1);
    }

    /**
     * Sends flag 0 for the selected shared items. An empty selection is ignored silently.
     */
    public void unshareSelected() {
        List<String> paths = adapter.getSelectedSharedPaths();
        if (paths.isEmpty()) {
            return;
        }
        runShareAction(paths, 0);
    }

    /** 删除选中：本地 Tab 清本地，cloud Tab 删服务器 */
    public void deleteSelected() {
        if (isPhoneTab()) {
            List<MediaListAdapter.MediaRow> local = adapter.getSelectedLocalRows();
            if (local.isEmpty()) {
                Toast.makeText(requireContext(), R.string.phone_delete_local_none, Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.phone_delete_local_confirm, local.size()))
                    .setPositiveButton(R.string.delete, (d, w) -> runLocalDeleteSelected(local))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        if (isCloudTab()) {
            List<String> paths = adapter.getSelectedCloudDeletePaths();
            if (paths.isEmpty()) {
                Toast.makeText(requireContext(), R.string.delete_none_cloud, Toast.LENGTH_SHORT).show();
                return;
            }
            int days = TrashConfigHelper.getRetentionDays(requireContext());
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.cloud_delete_batch_confirm, paths.size(), days))
                    .setPositiveButton(R.string.delete, (d, w) -> runCloudDeleteAction(paths))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** 菜单：已备份媒体清理入口（目前仅手机 Tab） */
    public void cleanBackedUp() {
        if (!isPhoneTab()) {
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.clean_backed_up_confirm1)
                .setPositiveButton(R.string.clean_backed_up, (d, w) -> startCleanBackedUpVerify())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * loadCandidates and verifyAndPlan run off the UI thread. The plan needs the API client. Any
     * exception becomes a long toast with the user-facing error message.
     */
    private void startCleanBackedUpVerify() {
        final Context app = getAppContext();
        if (app == null) {
            return;
        }
        Toast.makeText(requireContext(), R.string.clean_backed_up_verifying, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                List<SyncRecord> localRows =
                        BackedUpCleanupHelper.loadCandidates(app, category);
                if (localRows.isEmpty()) {
                    runOnUiIfAdded(() ->
                            Toast.makeText(requireContext(), R.string.clean_backed_up_none, Toast.LENGTH_SHORT).show());
                    return;
                }
                BackedUpCleanupHelper.Plan plan =
                        BackedUpCleanupHelper.verifyAndPlan(apiClient, localRows);
                runOnUiIfAdded(() -> confirmCleanBackedUpPlan(plan));
            } catch (Exception e) {
                runOnUiIfAdded(() ->
                        Toast.makeText(requireContext(), ApiErrorHelper.userMessage(requireContext(), e),
                                Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void confirmCleanBackedUpPlan(@NonNull BackedUpCleanupHelper.Plan plan) {
        // A plan with nothing to delete locally and nothing to clear remotely ends here with the
        // same "none" toast as an empty candidate list.
        if (plan.deleteLocally.isEmpty() && plan.clearRemoteOnly.isEmpty()) {
            Toast.makeText(requireContext(), R.string.clean_backed_up_none, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.clean_backed_up_confirm2,
                        plan.deleteLocally.size(), plan.clearRemoteOnly.size()))
                .setPositiveButton(R.string.clean_backed_up, (d, w) -> executeCleanBackedUpPlan(plan))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void executeCleanBackedUpPlan(@NonNull BackedUpCleanupHelper.Plan plan) {
        final Context app = getAppContext();
        if (app == null) {
            return;
        }
        new Thread(() -> {
            // Remote-only records are handled before the local delete starts, so their count is
            // final when it is passed on for the completion toast.
            BackedUpCleanupHelper.applyClearRemoteOnly(app, plan.clearRemoteOnly);

            List<Uri> deleteUris = new ArrayList<>();
            List<SyncRecord> localSyncRecords = new ArrayList<>();
            for (SyncRecord rec : plan.deleteLocally) {
                // Records without a local URI cannot be deleted from the device. They are left out
                // of both lists, which keeps the URI list and record list paired.
                if (rec.localUri != null) {
                    deleteUris.add(Uri.parse(rec.localUri));
                    localSyncRecords.add(rec);
                }
            }

            // The completion reads activeDeleteLocalDone and activeClearRemoteOnlyCount when it
            // runs, after the flow has set them. For example, 4 confirmed deletes and 2
            // remote-only records give the done toast the values 4 and 2.
            startLocalMediaDeleteFlow(app, deleteUris, localSyncRecords, plan.clearRemoteOnly.size(),
                    () -> {
                        clearSelection();
                        Toast.makeText(requireContext(),
                                getString(R.string.clean_backed_up_done,
                                        activeDeleteLocalDone, activeClearRemoteOnlyCount),
                                Toast.LENGTH_LONG).show();
                        forceReload();
                    });
        }).start();
    }

    /**
     * The first pass collects URIs so that all sync records can be looked up in one batch. The
     * second pass gives every row a record. A row with no stored record gets a bare SyncRecord
     * holding only its localUri, so every URI has an entry in the flow's map.
     */
    private void runLocalDeleteSelected(@NonNull List<MediaListAdapter.MediaRow> rows) {
        final Context appCtx = getAppContext();
        if (appCtx == null || rows == null || rows.isEmpty()) {
            return;
        }
        new Thread(() -> {
            List<SyncRecord> syncRecords = new ArrayList<>();
            List<Uri> uris = new ArrayList<>();
            List<String> uriStrings = new ArrayList<>();
            for (MediaListAdapter.MediaRow row : rows) {
                if (row.item == null || row.item.uri == null) {
                    continue;
                }
                uris.add(row.item.uri);
                uriStrings.add(row.item.uri.toString());
            }

            Map<String, SyncRecord> byUri =
                    SyncRecordLookup.loadByLocalUris(appCtx, uriStrings);
            for (MediaListAdapter.MediaRow row : rows) {
                if (row.item == null || row.item.uri == null) {
                    continue;
                }
                SyncRecord rec = byUri.get(row.item.uri.toString());
                if (rec != null) {
                    syncRecords.add(rec);
                } else {
                    SyncRecord local = new SyncRecord();
                    local.localUri = row.item.uri.toString();
                    syncRecords.add(local);
                }
            }

            // A manual delete has no remote-only part, so 0 is passed as the clear count.
            startLocalMediaDeleteFlow(appCtx, uris, syncRecords, 0, () -> {
                clearSelection();
                Toast.makeText(requireContext(),
                        getString(R.string.phone_delete_local_ok, activeDeleteLocalDone),
                        Toast.LENGTH_SHORT).show();
                forceReload();
            });
        }).start();
    }

    private void startLocalMediaDeleteFlow(
            @NonNull Context app,
            @Nullable List<Uri> uris,
            @NonNull List<SyncRecord> syncRecords,
            int clearRemoteOnlyCount,
            @NonNull Runnable onUiComplete
    ) {
        // The counts are set first and kept after the flow ends: the completion reads them for
        // its toast.
        activeDeleteLocalDone = 0;
        activeClearRemoteOnlyCount = clearRemoteOnlyCount;
        // With no URIs, the completion runs at once. For example, a cleanup plan with only 3
        // remote-only records toasts 0 deleted and 3 cleared.
        if (uris == null || uris.isEmpty()) {
            runOnUiIfAdded(onUiComplete);
            return;
        }
        // Records are keyed by local URI string. A later record with the same URI replaces the
        // earlier one. Records without a URI cannot be matched and are skipped.
        Map<String, SyncRecord> byUri = new HashMap<>();
        for (SyncRecord rec : syncRecords) {
            if (rec != null && rec.localUri != null) {
                byUri.put(rec.localUri, rec);
            }
        }
        // All delete state is stored before the flow advances, because the confirmation result
        // arrives later through deleteMediaLauncher and reads it from these fields.
        activeDeleteFlow = new LocalMediaDeleter.DeleteFlow(app, uris);
        activeDeleteRecordsByUri = byUri;
        activeDeleteFinishUi = onUiComplete;
        applyImmediateDeletedRecords(app, byUri, activeDeleteFlow);
        continueDeleteFlow(app);
    }

    private void applyImmediateDeletedRecords(
            @NonNull Context app,
            @NonNull Map<String, SyncRecord> byUri,
            @NonNull LocalMediaDeleter.DeleteFlow flow
    ) {
        // Covers URIs the new flow already reports as deleted without user confirmation. Their
        // records are updated now, and the count starts from them.
        List<SyncRecord> immediate = recordsForUris(byUri, flow.getDeletedUris());
        if (immediate.isEmpty()) {
            return;
        }
        BackedUpCleanupHelper.applyDeleteLocalRecords(app, immediate);
        activeDeleteLocalDone = immediate.size();
    }

    /**
     * Keeps the order of the URI list, skips URIs without a record, and returns an empty list when
     * either input is null.
     */
    @NonNull
    private static List<SyncRecord> recordsForUris(
            @Nullable Map<String, SyncRecord> byUri,
            @Nullable List<Uri> uris
    ) {
        List<SyncRecord> out = new ArrayList<>();
        if (byUri == null || uris == null) {
            return out;
        }
        for (Uri uri : uris) {
            SyncRecord rec = byUri.get(uri.toString());
            if (rec != null) {
                out.add(rec);
            }
        }
        return out;
    }

    /**
     * Advances the flow by one step on whatever thread calls it: the starting background thread,
     * or the confirmation thread. Each confirmed batch calls back in here until the flow finishes,
     * fails or is unsupported.
     */
    private void continueDeleteFlow(@NonNull Context app) {
        LocalMediaDeleter.DeleteFlow flow = activeDeleteFlow;
        if (flow == null || app == null) {
            return;
        }
        LocalMediaDeleter.Step step = flow.advance();
        switch (step.type) {
            case REQUEST_CONFIRM:
                // A confirmation step with no request or an empty batch is treated as a failure
                // and ends the flow.
                if (step.confirmRequest == null || step.confirmBatch.isEmpty()) {
                    runOnUiIfAdded(() -> {
                        Toast.makeText(requireContext(), R.string.clean_backed_up_delete_failed,
                                Toast.LENGTH_LONG).show();
                        resetDeleteFlow();
                    });
                    return;
                }
                // The batch is stored before the dialog is launched, so the result handler knows
                // which URIs the user approved.
                pendingConfirmBatch = new ArrayList<>(step.confirmBatch);
                // Progress counts the batch as if it were already done, capped at the total. With
                // 20 deleted, a batch of 10 and 25 planned, the toast shows 25 of 25.
                int pendingDone = flow.getDeletedCount() + step.confirmBatch.size();
                runOnUiIfAdded(() -> {
                    Toast.makeText(requireContext(),
                            getString(R.string.clean_backed_up_delete_progress,
                                    Math.min(pendingDone, flow.getTotalPlanned()),
                                    flow.getTotalPlanned()),
                            Toast.LENGTH_SHORT).show();
                    // The launcher runs on the UI thread inside runOnUiIfAdded. A detached
                    // fragment never shows the dialog, and the flow stays stored until reset.
                    deleteMediaLauncher.launch(step.confirmRequest);
                });
                break;
            case FINISHED:
                // The final count comes from the flow, not from the running total here.
                activeDeleteLocalDone = flow.getDeletedCount();
                finishDeleteFlow(app, false);
                break;
            // Failure and unsupported both clear the flow state without running the completion, so
            // the selection stays and no reload happens.
            case FAILED:
                runOnUiIfAdded(() -> {
                    Toast.makeText(requireContext(), R.string.clean_backed_up_delete_failed,
                            Toast.LENGTH_LONG).show();
                    resetDeleteFlow();
                });
                break;
            case UNSUPPORTED:
                runOnUiIfAdded(() -> {
                    Toast.makeText(requireContext(), R.string.clean_backed_up_delete_unsupported,
                            Toast.LENGTH_LONG).show();
                    resetDeleteFlow();
                });
                break;
        }
    }

    /**
     * Runs on the confirm thread. The pending batch is taken and cleared first, so the same batch
     * is not applied twice. Missing state resets the flow.
     */
    private void onDeleteFlowUserConfirmed() {
        final Context app = getAppContext();
        LocalMediaDeleter.DeleteFlow flow = activeDeleteFlow;
        Map<String, SyncRecord> byUri = activeDeleteRecordsByUri;
        List<Uri> confirmed = pendingConfirmBatch;
        pendingConfirmBatch = null;
        if (app == null || flow == null || byUri == null || confirmed == null || confirmed.isEmpty()) {
            runOnUiIfAdded(this::resetDeleteFlow);
            return;
        }
        // The flow is told about the confirmed URIs before their records are updated. The running
        // count then comes from the flow.
        flow.onUserConfirmed(confirmed);
        BackedUpCleanupHelper.applyDeleteLocalRecords(app, recordsForUris(byUri, confirmed));
        activeDeleteLocalDone = flow.getDeletedCount();
        continueDeleteFlow(app);
    }

    private void finishDeleteFlow(@NonNull Context app, boolean cancelled) {
        // The completion is read before resetDeleteFlow clears it. The only call site passes
        // cancelled as false.
        Runnable onUiComplete = activeDeleteFinishUi;
        resetDeleteFlow();
        if (!cancelled && onUiComplete != null) {
            runOnUiIfAdded(onUiComplete);
        }
    }

    /**
     * The two counts are left untouched, because the completion runnable may still read them.
     */
    private void resetDeleteFlow() {
        activeDeleteFlow = null;
        activeDeleteRecordsByUri = null;
        activeDeleteFinishUi = null;
        pendingConfirmBatch = null;
    }

    private final ActivityResultLauncher<Intent> videoPreviewLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getData() == null) {
                    return;
                }
                // A reported download takes priority over the result code. RESULT_GHOST_FILE
                // together with cloud_path triggers a list reload.
                String downloadedPath = result.getData().getStringExtra("downloaded_cloud_path");
                if (downloadedPath != null) {
                    applyAfterCloudDownload(downloadedPath, null);
                    return;
                }
                // Without a download report, only the ghost-file result code is acted on. Any
                // other result is ignored.
                if (result.getResultCode() != VideoPreviewActivity.RESULT_GHOST_FILE) {
                    return;
                }
                String ghostPath = result.getData().getStringExtra(VideoPreviewActivity.EXTRA_CLOUD_PATH);
                if (ghostPath != null) {
                    removeGhostCloudPath(ghostPath);
                }
            });

    private final ActivityResultLauncher<Intent> imagePreviewLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getData() == null) {
                    return;
                }
                // Only the downloaded-path extra is read. The result code plays no part here.
                String downloadedPath = result.getData().getStringExtra(ImagePreviewActivity.EXTRA_DOWNLOADED_CLOUD_PATH);
                if (downloadedPath != null) {
                    applyAfterCloudDownload(downloadedPath, null);
                }
            });

    /**
     * State of the one local delete flow in progress. It is shared between the background thread
     * that advances the flow and the UI-thread result handler.
     */
    private Map<String, SyncRecord> activeDeleteRecordsByUri;
    private LocalMediaDeleter.DeleteFlow activeDeleteFlow;
    private int activeDeleteLocalDone;
    private int activeClearRemoteOnlyCount;
    private Runnable activeDeleteFinishUi;
    private List<Uri> pendingConfirmBatch;

    private final ActivityResultLauncher<IntentSenderRequest> deleteMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // A result that comes after the flow was reset, for example by onDestroyView, is
                // ignored.
                if (activeDeleteFlow == null) {
                    return;
                }
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Applying records and advancing may touch the database and launch the next
                    // batch, so the work moves to a named background thread.
                    new Thread(this::onDeleteFlowUserConfirmed, "local-media-delete-confirm").start();
                } else {
                    resetDeleteFlow();
                    Toast.makeText(requireContext(), R.string.clean_backed_up_cancelled, Toast.LENGTH_SHORT).show();
                }
            });

    public void downloadSelected() {
        List<MediaListAdapter.DownloadTarget> targets = adapter.getSelectedDownloadTargets();
        if (targets.isEmpty()) {
            Toast.makeText(requireContext(), R.string.download_none_cloud, Toast.LENGTH_SHORT).show();
            return;
        }
        runDownloadAction(targets);
    }

    /**
     * Targets with a path are counted first, so remaining reaches zero exactly once. Gallery
     * downloads count down in their completion callback; others count down right after they start.
     * With 3 targets (one without a path, one gallery, one plain), started is 2: the plain one
     * brings it to 1, and the gallery callback brings it to 0 and clears the selection.
     */
    private void runDownloadAction(List<MediaListAdapter.DownloadTarget> targets) {
        int started = 0;
        for (MediaListAdapter.DownloadTarget target : targets) {
            if (target.relativePath == null) {
                continue;
            }
            started++;
        }
        if (started == 0) {
            return;
        }
        // A one-element array, so the callback lambdas can decrement a shared counter. Every
        // update happens on the UI thread.
        int[] remaining = {started};
        for (MediaListAdapter.DownloadTarget target : targets) {
            if (target.relativePath == null) {
                continue;
            }
            if (CloudMediaDownloadHelper.shouldBindToGallery(target.relativePath)) {
                CloudDownloadRunner.startGallerySync(this, apiClient, target.relativePath, target.ownerId,
                        target.fileId,
                        (fileName, saved) -> runOnUiIfAdded(() -> {
                            applyAfterCloudDownload(target.relativePath, saved);
                            remaining[0]--;
                            if (remaining[0] <= 0) {
                                clearSelection();
                            }
                        })
                );
            } else {
                String fileName = fileNameFromPath(target.relativePath);
                CloudDownloadRunner.start(this, apiClient, fileName, target.relativePath, target.ownerId);
                remaining[0]--;
                if (remaining[0] <= 0) {
                    clearSelection();
                }
            }
        }
    }

    /** 下载完成后查询同步记录，并把角标覆盖合并到 adapter（不触发整页刷新）。 */
    private void applyAfterCloudDownload(@Nullable String cloudRemotePath, @Nullable DownloadHelper.SavedMedia saved) {
        if (cloudRemotePath == null || cloudRemotePath.isEmpty()) {
            return;
        }
        final Context appCtx = getAppContext();
        if (appCtx == null) {
            return;
        }
        new Thread(() -> {
            SyncRecord rec = AppDatabase.getInstance(appCtx)
                    .syncRecordDao()
                    .findByRemotePath(cloudRemotePath);
            if (rec == null && saved != null && saved.uri != null) {
                rec = AppDatabase.getInstance(appCtx)
                        .syncRecordDao()
                        .findByLocalUri(saved.uri.toString());
            }
            final SyncRecordLookup.DownloadPatch patch;
            if (rec != null && rec.localUri != null) {
                patch = new SyncRecordLookup.DownloadPatch(true, rec.localUri);
            } else if (saved != null && saved.uri != null) {
                patch = new SyncRecordLookup.DownloadPatch(true, saved.uri.toString());
            } else {
                AlbumPhotoItem stub = new AlbumPhotoItem();
                stub.relativePath = cloudRemotePath;
                SyncRecordLookup.CloudPageLookup lookup =
                        SyncRecordLookup.loadForCloudPage(appCtx, List.of(stub));
                patch = lookup.resolveDownload(stub);
            }
            final SyncRecord finalRec = rec;
            runOnUiIfAdded(() -> {
                // The record is stored even when the category does not match, so the phone tab's
                // sync state stays current for any download.
                if (finalRec != null && finalRec.localUri != null) {
                    pageSyncRecords.put(finalRec.localUri, finalRec);
                }
                if (isPhoneTab() && finalRec != null) {
                    adapter.applySyncState(pageSyncRecords);
                }
                // Downloads from another category do not patch rows. Only cloud rows with exactly
                // this relative path are updated, keyed by their stable keys.
                if (!matchesDownloadCategory(cloudRemotePath)) {
                    return;
                }
                Map<String, SyncRecordLookup.DownloadPatch> downloadStates = new HashMap<>();
                for (MediaListAdapter.MediaRow row : adapter.getRows()) {
                    if (row != null && row.isCloudRow() && row.cloudItem != null) {
                        if (cloudRemotePath.equals(row.cloudItem.relativePath)) {
                            downloadStates.put(row.stableKey(), patch);
                        }
                    }
                }
                if (!downloadStates.isEmpty()) {
                    adapter.applyDownloadStates(downloadStates);
                }
            });
        }).start();
    }

    /**
     * Maps each category to its server folder prefixes. IMAGE and any category not listed fall
     * through to "photos/". For example, "uploads/audio/a.mp3" matches AUDIO but not IMAGE.
     */
    private boolean matchesDownloadCategory(@NonNull String cloudRemotePath) {
        if ("VIDEO".equals(category)) {
            return cloudRemotePath.startsWith("videos/");
        }
        if ("AUDIO".equals(category)) {
            return cloudRemotePath.startsWith("audio/") || cloudRemotePath.startsWith("uploads/audio/");
        }
        if ("DOCUMENT".equals(category)) {
            return cloudRemotePath.startsWith("uploads/documents/");
        }
        if ("OTHER".equals(category)) {
            return cloudRemotePath.startsWith("uploads/other/");
        }
        return cloudRemotePath.startsWith("photos/");
    }

    /**
     * Returns the part after the last slash: "videos/clip.mov" gives "clip.mov". A path with no
     * slash is returned whole, and null gives "video.mp4".
     */
    private static String fileNameFromPath(String path) {
        if (path == null) {
            return "video.mp4";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * 云端 Tab：逐个删除服务器上的文件。
     */
    private void runCloudDeleteAction(List<String> paths) {
        final Context appCtx = getAppContext();
        new Thread(() -> {
            List<String> okPaths = new ArrayList<>();
            Exception lastError = null;
            for (String path : paths) {
                try {
                    apiClient.deleteFile(path);
                    okPaths.add(path);
                    ServerSyncCache.removePath(appCtx, path);
                } catch (Exception e) {
                    lastError = e;
                }
            }
            Exception finalLastError = lastError;
            runOnUiIfAdded(() -> {
                if (!okPaths.isEmpty()) {
                    Toast.makeText(requireContext(), R.string.cloud_delete_ok, Toast.LENGTH_SHORT).show();
                    clearSelection();
                    forceReload();
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MediaListActivity) {
                        ((MediaListActivity) activity).reloadTab("cloud");
                    }
                } else if (finalLastError != null) {
                    Toast.makeText(requireContext(),
                            getString(R.string.cloud_delete_failed, finalLastError.getMessage()),
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    public void shareAll() {
        runShareAllAction(1);
    }

    public void unshareAll() {
        runShareAllAction(0);
    }

    /**
     * enabled is 1 to share and 0 to unshare. The server returns how many items it updated. Both
     * the success and error paths clear shareInProgress on the UI thread.
     */
    private void runShareAction(List<String> paths, int enabled) {
        if (shareInProgress) {
            return;
        }
        shareInProgress = true;
        new Thread(() -> {
            try {
                int updated = apiClient.updateShare(paths, enabled);
                runOnUiIfAdded(() -> {
                    shareInProgress = false;
                    onShareCompleted(enabled, updated, paths);
                });
            } catch (Exception e) {
                runOnUiIfAdded(() -> {
                    shareInProgress = false;
                    Toast.makeText(requireContext(), ApiErrorHelper.userMessage(requireContext(), e),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void runShareAllAction(int enabled) {
        if (shareInProgress) {
            return;
        }
        shareInProgress = true;
        new Thread(() -> {
            try {
                // Applies to every file of this tab's category, mapped to the API's file type. No
                // path list exists here, so the completion gets null.
                int updated = apiClient.updateShareAll(MediaCategoryHelper.fileTypeForApi(category), enabled);
                runOnUiIfAdded(() -> {
                    shareInProgress = false;
                    onShareCompleted(enabled, updated, null);
                });
            } catch (Exception e) {
                runOnUiIfAdded(() -> {
                    shareInProgress = false;
                    Toast.makeText(requireContext(), ApiErrorHelper.userMessage(requireContext(), e),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void onShareCompleted(int enabled, int updated, @Nullable List<String> paths) {
        // Zero or a negative count from the server is reported as nothing updated, and the
        // selection and share map are left as they are.
        if (updated <= 0) {
            Toast.makeText(requireContext(), R.string.share_none_updated, Toast.LENGTH_LONG).show();
            return;
        }
        int msg = enabled == 1 ? R.string.share_success : R.string.unshare_success;
        Toast.makeText(requireContext(), getString(msg, updated), Toast.LENGTH_SHORT).show();
        clearSelection();

        // For a path list, a new map is built with each path set to the new flag and published to
        // ServerSyncCache. Share-all passes null, so the map stays unchanged but is still applied
        // to the adapter.
        if (paths != null && !paths.isEmpty()) {
            Map<String, Integer> next = new HashMap<>(shareByPath);
            for (String path : paths) {
                next.put(path, enabled);
            }
            shareByPath = next;
            ServerSyncCache.applySharePaths(paths, enabled);
        }
        adapter.applyShareState(shareByPath);

        // The shared-media prefetch cache is dropped and the my_share tab reloaded, since its
        // contents depend on the share change.
        SharedMediaPrefetchCache.clear();
        FragmentActivity activity = getActivity();
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).reloadTab("my_share");
        }
    }

    public void reload() {
        forceReload();
    }

    /** 清除覆盖状态并让 Paging 重新加载 */
    public void forceReload() {
        initPagingIfNeeded();
        if (isPhoneTab()) {
            pageSyncRecords.clear();
        }
        if (adapter != null) {
            adapter.clearOverlayState();
            adapter.refresh();
        }
    }

    /** 下载角标合并到现有 overlay，不 refresh()。 */
    private void refreshDownloadStatusAsync(@Nullable Context appCtx) {
        if (appCtx == null || adapter == null) {
            return;
        }
        final List<String> keys = new ArrayList<>();
        final List<AlbumPhotoItem> pageItems = new ArrayList<>();
        for (MediaListAdapter.MediaRow row : adapter.getRows()) {
            if (row != null && row.isCloudRow() && row.cloudItem != null) {
                keys.add(row.stableKey());
                pageItems.add(row.cloudItem);
            }
        }
        if (pageItems.isEmpty()) {
            return;
        }
        new Thread(() -> {
            SyncRecordLookup.CloudPageLookup lookup =
                    SyncRecordLookup.loadForCloudPage(appCtx, pageItems);
            final Map<String, SyncRecordLookup.DownloadPatch> downloadStates = new HashMap<>(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                downloadStates.put(keys.get(i), lookup.resolveDownload(pageItems.get(i)));
            }
            runOnUiIfAdded(() -> adapter.applyDownloadStates(downloadStates));
        }, "refresh-download-status").start();
    }

    /**
     * Tabs that show cloud rows with download badges: cloud, my_share and family.
     */
    private boolean usesCloudDownloadOverlay() {
        return isCloudTab()
                || isMyShareTab()
                || "family".equals(tabType);
    }

    /**
     * 手机 Tab 页加载后校验本页条目的云端同步状态，结束后停止下拉刷新。
     */
    private void runPhoneSyncVerifyForRows(@NonNull List<MediaListAdapter.MediaRow> rows) {
        // Every early exit still stops the pull-to-refresh indicator. Otherwise the indicator
        // would only stop when a verify result arrives.
        if (!isPhoneTab() || adapter == null || rows == null || rows.isEmpty()) {
            finishSwipeRefresh();
            return;
        }
        final Context appCtx = getAppContext();
        if (appCtx == null) {
            finishSwipeRefresh();
            return;
        }
        final List<SyncVerifyScheduler.Target> targets = collectVerifyTargets(rows);
        if (targets.isEmpty()) {
            finishSwipeRefresh();
            return;
        }
        syncVerifyScheduler.verifyNow(appCtx, targets, apiClient, result -> {
            if (!isAdded()) {
                return;
            }
            applyVerifyResult(result);
            finishSwipeRefresh();
        });
    }

    /**
     * Invalidated keys clear their record's remote fields first, then the adapter row. Rebuilt
     * records replace entries in the page map, and the whole map is applied again.
     */
    private void applyVerifyResult(@Nullable SyncVerifyScheduler.VerifyResult result) {
        if (result == null || adapter == null) {
            return;
        }
        for (String key : result.invalidatedKeys) {
            patchLocalIndexAfterInvalidation(key);
            adapter.applyInvalidatedSync(key);
        }
        if (result.rebuiltRecords != null && !result.rebuiltRecords.isEmpty()) {
            for (SyncRecord rec : result.rebuiltRecords) {
                if (rec != null && rec.localUri != null) {
                    pageSyncRecords.put(rec.localUri, rec);
                }
            }
            adapter.applySyncState(pageSyncRecords);
        }
        // Shares go last: only rows already marked synced have a path to share by.
        if (result.shareByPath != null && !result.shareByPath.isEmpty()) {
            Map<String, Integer> merged = new HashMap<>(shareByPath);
            merged.putAll(result.shareByPath);
            shareByPath = merged;
            adapter.applyShareState(merged);
        }
    }

    /**
     * Changes the SyncRecord held in pageSyncRecords in place and stops at the first row whose
     * stable key matches.
     */
    private void patchLocalIndexAfterInvalidation(@Nullable String stableKey) {
        if (stableKey == null) {
            return;
        }
        for (MediaListAdapter.MediaRow row : adapter.getRows()) {
            if (row == null || !stableKey.equals(row.stableKey())) {
                continue;
            }
            if (row.item != null && row.item.uri != null) {
                SyncRecord rec = pageSyncRecords.get(row.item.uri.toString());
                if (rec != null) {
                    rec.remoteFileId = null;
                    rec.remotePath = null;
                }
            }
            break;
        }
    }

    /**
     * Skips cloud rows, rows syncing now, rows with a negative MediaStore offset and rows with no
     * URI. The index passed is the position within this page's list. A remote id of 0 means none
     * is known.
     */
    @NonNull
    private List<SyncVerifyScheduler.Target> collectVerifyTargets(
            @NonNull List<MediaListAdapter.MediaRow> rows
    ) {
        List<SyncVerifyScheduler.Target> targets = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            MediaListAdapter.MediaRow row = rows.get(i);
            if (row == null || row.isCloudRow() || row.item == null) {
                continue;
            }
            if (row.syncing || row.mediaStoreOffset < 0 || row.item.uri == null) {
                continue;
            }
            SyncRecord rec = pageSyncRecords.get(row.item.uri.toString());
            long remoteId = (rec != null && rec.remoteFileId != null) ? rec.remoteFileId : 0L;
            // A capture time wins over the modification time when it is positive. For example,
            // takenAt 0 falls back to modifiedAt.
            long mtime = row.item.takenAt > 0 ? row.item.takenAt : row.item.modifiedAt;
            String remotePath = row.item.relativePath;
            if (rec != null && rec.remotePath != null && !rec.remotePath.isEmpty()) {
                remotePath = rec.remotePath;
            }
            String localHash = (rec != null && rec.fileHash != null && !rec.fileHash.isEmpty())
                    ? rec.fileHash
                    : null;
            targets.add(new SyncVerifyScheduler.Target(
                    i,
                    row.stableKey(),
                    row.mediaStoreOffset,
                    remoteId,
                    row.item.uri.toString(),
                    remotePath,
                    row.item.fileSize,
                    mtime,
                    row.item.fileName,
                    row.item.mediaType,
                    row.item.mediaId,
                    localHash
            ));
        }
        return targets;
    }

    private void finishSwipeRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onPreviewClick(int position) {
        MediaListAdapter.MediaRow row = adapter.getRowAt(position);
        if (row == null) {
            return;
        }
        boolean isVideo = "VIDEO".equals(category);
        // Cloud rows, and any row on family or my_share, open the cloud previews. Videos and audio
        // go to the video activity. Images build a session from every cloud row in the adapter.
        if (row.isCloudRow() || "family".equals(tabType)
                || "my_share".equals(tabType)) {
            if (isVideo) {
                openVideoPreview(row.cloudItem, row);
                return;
            }
            if ("AUDIO".equals(category)) {
                openAudioPreview(row.cloudItem, row);
                return;
            }
            List<MediaListAdapter.MediaRow> all = adapter.getRows();
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<Long> ownerIds = new ArrayList<>();
            int selectedIndex = 0;
            for (int i = 0; i < all.size(); i++) {
                MediaListAdapter.MediaRow r = all.get(i);
                if (!r.isCloudRow() || isVideo) {
                    continue;
                }
                // The clicked row's index is remapped into the image list. With rows local, cloud,
                // cloud and position 2, selectedIndex is 1. A clicked row that is not included
                // leaves it at 0.
                if (i == position) {
                    selectedIndex = paths.size();
                }
                paths.add(r.cloudItem.relativePath);
                ownerIds.add(r.cloudItem.ownerIdAsLong());
            }
            if (paths.isEmpty()) {
                Toast.makeText(requireContext(), "没有可预览的图片", Toast.LENGTH_SHORT).show();
                return;
            }
            // The path lists travel through MediaPreviewStore, not the intent. The launcher is
            // used so a download reported by the preview can update the badges.
            MediaPreviewStore.setCloudSession(paths, ownerIds, selectedIndex);
            Intent intent = new Intent(requireContext(), ImagePreviewActivity.class);
            intent.putExtra(ImagePreviewActivity.EXTRA_MODE, ImagePreviewActivity.MODE_CLOUD);
            imagePreviewLauncher.launch(intent);
            return;
        }
        if (isVideo) {
            if (row.item != null) {
                openLocalVideo(row.item.uri);
            }
            return;
        }
        if ("AUDIO".equals(category)) {
            if (row.item != null) {
                openLocalAudio(row.item.uri);
            }
            return;
        }
        // Local preview gathers only IMAGE items from non-cloud rows and uses plain startActivity,
        // since no result is read back.
        List<MediaListAdapter.MediaRow> all = adapter.getRows();
        ArrayList<String> uris = new ArrayList<>();
        int selectedIndex = 0;
        for (int i = 0; i < all.size(); i++) {
            MediaListAdapter.MediaRow r = all.get(i);
            if (r.isCloudRow()) {
                continue;
            }
            MediaScanner.MediaItem item = r.item;
            if (!"IMAGE".equals(item.mediaType)) {
                continue;
            }
            if (i == position) {
                selectedIndex = uris.size();
            }
            uris.add(item.uri.toString());
        }
        if (uris.isEmpty()) {
            Toast.makeText(requireContext(), "当前项不是可预览图片", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaPreviewStore.setLocalSession(uris, selectedIndex);
        Intent intent = new Intent(requireContext(), ImagePreviewActivity.class);
        intent.putExtra(ImagePreviewActivity.EXTRA_MODE, ImagePreviewActivity.MODE_LOCAL);
        startActivity(intent);
    }

    /**
     * A local copy of the video is preferred. Otherwise the cloud path and owner are passed, with
     * 0 when the owner id is unknown. The result carries download and ghost-file reports.
     */
    private void openVideoPreview(AlbumPhotoItem item,
                                  @Nullable MediaListAdapter.MediaRow row) {
        Intent intent = new Intent(requireContext(), VideoPreviewActivity.class);
        if (row != null && row.localThumbUri != null && !row.localThumbUri.isEmpty()) {
            intent.putExtra(VideoPreviewActivity.EXTRA_LOCAL_URI, row.localThumbUri);
        } else {
            intent.putExtra(VideoPreviewActivity.EXTRA_CLOUD_PATH, item.relativePath);
            Long ownerId = item.ownerIdAsLong();
            intent.putExtra(VideoPreviewActivity.EXTRA_OWNER_ID, ownerId != null ? ownerId : 0L);
        }
        videoPreviewLauncher.launch(intent);
    }

    /** 视频预览报告云端文件已不存在时刷新列表。 */
    private void removeGhostCloudPath(@NonNull String cloudPath) {
        forceReload();
    }

    private void openLocalVideo(Uri uri) {
        Intent intent = new Intent(requireContext(), VideoPreviewActivity.class);
        intent.putExtra(VideoPreviewActivity.EXTRA_LOCAL_URI, uri.toString());
        startActivity(intent);
    }

    /**
     * Audio reuses the video activity in audio mode, with the same local-before-cloud choice. It
     * is started without a result.
     */
    private void openAudioPreview(AlbumPhotoItem item,
                                  @Nullable MediaListAdapter.MediaRow row) {
        Intent intent = new Intent(requireContext(), VideoPreviewActivity.class);
        if (row != null && row.localThumbUri != null && !row.localThumbUri.isEmpty()) {
            intent.putExtra(VideoPreviewActivity.EXTRA_LOCAL_URI, row.localThumbUri);
        } else {
            intent.putExtra(VideoPreviewActivity.EXTRA_CLOUD_PATH, item.relativePath);
            Long ownerId = item.ownerIdAsLong();
            intent.putExtra(VideoPreviewActivity.EXTRA_OWNER_ID, ownerId != null ? ownerId : 0L);
        }
        intent.putExtra(VideoPreviewActivity.EXTRA_AUDIO_MODE, true);
        startActivity(intent);
    }

    /**
     * Hands the file to an external player with read permission on the URI. A failure to start,
     * for example when no app can handle audio, only toasts.
     */
    private void openLocalAudio(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "无法播放音频", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSyncClick(MediaListAdapter.MediaRow row, int position) {
        if (row.isCloudRow()) {
            return;
        }
        MediaScanner.MediaItem item = row.item;
        if (item == null) {
            return;
        }
        final Context app = getAppContext();
        // The row is marked as syncing before the upload starts. Progress and the result are
        // written back to the position captured at click time.
        adapter.setSyncing(position, true);
        SyncEngine engine = new SyncEngine(app);
        engine.syncSingle(item, new SyncEngine.Callback() {
            @Override
            public void onProgress(int current, int total, String fileName) {
            }

            @Override
            public void onUploadProgress(MediaScanner.MediaItem progressItem, int percent) {
                runOnUiIfAdded(() -> adapter.updateSyncProgress(position, percent));
            }

            @Override
            public void onComplete(int uploaded, int skipped, int failed, String message) {
                // The result is decided on a new thread. It counts as indexed when nothing failed
                // and the file was uploaded, skipped, or already reported synced by
                // SyncStatusHelper. For example, 0 uploaded, 0 skipped and 0 failed still counts
                // when isSynced is true.
                new Thread(() -> {
                    boolean indexed = failed == 0
                            && (uploaded > 0 || skipped > 0 || SyncStatusHelper.isSynced(app, item));
                    String finalMsg = indexed ? "同步完成" : (message != null ? message : "同步失败");
                    runOnUiIfAdded(() -> {
                        Toast.makeText(requireContext(), finalMsg, indexed ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                        adapter.updateSynced(position, indexed);
                    });
                }).start();
            }

            @Override
            public void onError(String message) {
                runOnUiIfAdded(() -> {
                    adapter.setSyncing(position, false);
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    public void onItemLongClick(int position) {
        MediaListAdapter.MediaRow row = adapter.getRowAt(position);
        if (row == null) {
            return;
        }
        // A long press on a cloud video in any tab other than phone, cloud and my_share, such as
        // family, offers only a download. Other tabs outside those three get no selection.
        if (row.isCloudRow() && "VIDEO".equals(category)
                && row.cloudItem != null && !isCloudTab()
                && !isPhoneTab() && !isMyShareTab()) {
            showCloudVideoDownloadOnly(row);
            return;
        }
        if (!isPhoneTab() && !isCloudTab() && !isMyShareTab()) {
            return;
        }
        // The first long press enters selection mode on that row. Later long presses add a row but
        // never remove an already selected one.
        if (!adapter.isSelectionMode()) {
            adapter.enterSelectionMode(position);
        } else if (!adapter.getSelectedPositions().contains(position)) {
            adapter.toggleSelection(position);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).updateSelectionTitle(adapter.getSelectedCount());
        }
    }

    private void showCloudVideoDownloadOnly(@NonNull MediaListAdapter.MediaRow row) {
        new AlertDialog.Builder(requireContext())
                .setItems(new CharSequence[]{getString(R.string.cloud_action_download)}, (d, which) -> {
                    downloadCloudVideo(row.cloudItem);
                })
                .show();
    }

    private void downloadCloudVideo(@Nullable AlbumPhotoItem item) {
        if (item == null || item.relativePath == null) {
            return;
        }
        // Uses the gallery download path, then updates the sync record and badges for this path
        // when the file is saved.
        CloudDownloadRunner.startGallerySync(this, apiClient, item.relativePath, item.ownerIdAsLong(),
                item.fileId,
                (fileName, saved) -> runOnUiIfAdded(() -> applyAfterCloudDownload(item.relativePath, saved)));
    }

    @Override
    public void onSelectionToggle(int position, boolean selected) {
        int count = adapter.getSelectedCount();
        // When the last selected item is cleared, selection mode ends, which also resets the
        // activity title.
        if (count == 0 && adapter.isSelectionMode()) {
            clearSelection();
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).updateSelectionTitle(count);
        }
    }

    /**
     * These counts are read straight from the adapter's current selection. They need the view to
     * exist, since the adapter is created in onViewCreated.
     */
    public int getSelectedShareableCount() {
        return adapter.getSelectedShareablePaths().size();
    }

    public int getSelectedUnsharedShareCount() {
        return adapter.getSelectedUnsharedShareCount();
    }

    public int getSelectedSharedShareCount() {
        return adapter.getSelectedSharedShareCount();
    }

    public int getSelectedDeletableCount() {
        return adapter.getSelectedDeletableCount();
    }

    public int getSelectedDownloadCount() {
        return adapter.getSelectedDownloadTargets().size();
    }
}
