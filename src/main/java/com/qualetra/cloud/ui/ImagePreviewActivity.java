/*
 * Shows a swipeable full-screen image viewer in one of two modes, chosen by the mode extra. Local
 * mode pages through URIs from MediaPreviewStore. Cloud mode first resolves the cloud paths on a
 * background thread against sync records, so photos that already have a local copy load from the
 * device. A PreviewAdapter feeds pages to the ViewPager2, and a page-change callback keeps the "n
 * / total" indicator and the download menu item in step with the visible page. Each download
 * started from the toolbar adds its cloud path to downloadedCloudPaths, which is kept across
 * recreation through the saved-state bundle and reported to the caller in finish().
 */
package com.qualetra.cloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.AlbumPhotoItem;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.util.CloudDownloadRunner;
import com.qualetra.cloud.util.CloudImageLoader;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.SyncRecordLookup;
import com.qualetra.cloud.util.ThumbnailLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagePreviewActivity extends AppCompatActivity {

    /**
     * Bundle key for downloadedCloudPaths; onSaveInstanceState writes it only when the set is
     * non-empty, so the restore step must handle a missing list.
     */
    private static final String STATE_DOWNLOADED_PATHS = "downloaded_paths";
    public static final String EXTRA_DOWNLOADED_CLOUD_PATH = "downloaded_cloud_path";
    /**
     * Any mode value other than exactly "cloud", including a missing extra, selects local mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_CLOUD = "cloud";
    public static final String MODE_LOCAL = "local";

    /** 本次页面内已下载的云端 path，用于隐藏下载按钮并回传首图 */
    private final Set<String> downloadedCloudPaths = new HashSet<>();

    private ViewPager2 viewPager;
    private TextView tvIndicator;
    private MaterialToolbar toolbar;
    private PreviewAdapter previewAdapter;
    private ApiClient apiClient;
    /**
     * Set once in onCreate. Download and menu code return early when it is false, so in local mode
     * apiClient, which stays null, is never used.
     */
    private boolean cloudMode;
    /**
     * Page count shown by the indicator and used to check the start index. In cloud mode it is
     * first the raw path count, for the empty check, and is replaced on the UI thread by the
     * number of resolved items.
     */
    private int itemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        viewPager = findViewById(R.id.viewPager);
        tvIndicator = findViewById(R.id.tvIndicator);

        // Restored before any adapter exists, so the first menu-visibility check already knows
        // about earlier downloads.
        if (savedInstanceState != null) {
            ArrayList<String> restored = savedInstanceState.getStringArrayList(STATE_DOWNLOADED_PATHS);
            if (restored != null) {
                downloadedCloudPaths.addAll(restored);
            }
        }

        String modeFromIntent = getIntent().getStringExtra(EXTRA_MODE);
        cloudMode = MODE_CLOUD.equals(modeFromIntent);

        // Cloud mode returns early while the adapter is built asynchronously. Until that finishes,
        // previewAdapter is null, which turns download clicks and menu updates into no-ops.
        if (cloudMode) {
            apiClient = new ApiClient(new PrefsManager(this));
            toolbar.inflateMenu(R.menu.menu_image_preview_cloud);
            toolbar.setOnMenuItemClickListener(this::onToolbarMenuClick);
            List<String> cloudPaths = MediaPreviewStore.getCloudPaths();
            int start = MediaPreviewStore.getStartIndex();
            itemCount = cloudPaths != null ? cloudPaths.size() : 0;
            if (itemCount == 0) {
                Toast.makeText(this, "没有可预览的图片", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            resolveCloudPreviewItemsAsync(cloudPaths, MediaPreviewStore.getCloudOwnerIds(), start);
            return;
        }

        // The local URI list is used without a null check, so local mode expects a non-null list.
        List<String> uris = MediaPreviewStore.getLocalUris();
        int start = MediaPreviewStore.getStartIndex();
        itemCount = uris.size();
        setupPreviewAdapter(
                new PreviewAdapter(PreviewItem.localItems(uris), null),
                start);
    }

    /**
     * Null paths are dropped, and each one before the start index shifts the start back by one.
     * Example: paths [a, null, b, c] with start 2 gives skippedBeforeStart 1, so b opens at index
     * 1 of three items.
     */
    private void resolveCloudPreviewItemsAsync(List<String> cloudPaths, List<Long> ownerIds, int start) {
        new Thread(() -> {
            List<AlbumPhotoItem> photos = new ArrayList<>();
            int skippedBeforeStart = 0;
            for (int i = 0; i < cloudPaths.size(); i++) {
                String path = cloudPaths.get(i);
                if (path == null) {
                    if (i < start) skippedBeforeStart++;
                    continue;
                }
                AlbumPhotoItem item = new AlbumPhotoItem();
                item.relativePath = path;
                // The owner list may be shorter than the path list or hold nulls, and such items
                // get no owner id.
                if (ownerIds != null && i < ownerIds.size() && ownerIds.get(i) != null) {
                    item.ownerUserId = String.valueOf(ownerIds.get(i));
                }
                photos.add(item);
            }
            // A local URI found here is stored with the page, and the adapter then prefers it over
            // a network load.
            SyncRecordLookup.CloudPageLookup lookup =
                    SyncRecordLookup.loadForCloudPage(getApplicationContext(), photos);
            List<PreviewItem> items = new ArrayList<>(photos.size());
            for (AlbumPhotoItem p : photos) {
                String localUri = lookup.localUriIfPresent(p);
                // The owner id goes from Long to String and back. A value that does not parse
                // leaves cloudOwnerId null instead of failing the whole page.
                Long cloudOwnerId = null;
                if (p.ownerUserId != null && !p.ownerUserId.isEmpty()) {
                    try {
                        cloudOwnerId = Long.parseLong(p.ownerUserId);
                    } catch (NumberFormatException ignored) {
                    }
                }
                items.add(new PreviewItem(localUri, p.relativePath, cloudOwnerId));
            }
            // The adapter and all view work are handed back to the UI thread. The count and the
            // start index leave out the skipped paths.
            final int startIndex = start - skippedBeforeStart;
            runOnUiThread(() -> {
                itemCount = items.size();
                setupPreviewAdapter(new PreviewAdapter(items, apiClient), startIndex);
            });
        }).start();
    }

    /**
     * Both modes end here. previewAdapter is assigned before the empty check, and an empty list
     * closes the screen through finish(), so any results still get returned.
     */
    private void setupPreviewAdapter(PreviewAdapter adapter, int start) {
        previewAdapter = adapter;
        if (itemCount == 0) {
            Toast.makeText(this, "没有可预览的图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        viewPager.setAdapter(previewAdapter);
        // Keeps one neighbouring page bound on each side, so a swipe usually finds the next image
        // already loading.
        viewPager.setOffscreenPageLimit(1);
        // Start 0 is already the default page, and an out-of-range start is ignored. Example:
        // start 5 with 3 items stays on page 0.
        if (start > 0 && start < itemCount) {
            viewPager.setCurrentItem(start, false);
        }
        // The first visible page is pushed to the indicator and the menu directly here. Later
        // changes come through the callback below.
        updateIndicator(viewPager.getCurrentItem());
        updateDownloadMenuVisibility(viewPager.getCurrentItem());

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                updateDownloadMenuVisibility(position);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the Bundle stores string lists as ArrayList.
        if (!downloadedCloudPaths.isEmpty()) {
            outState.putStringArrayList(STATE_DOWNLOADED_PATHS, new ArrayList<>(downloadedCloudPaths));
        }
    }

    @Override
    public void finish() {
        // The result is set here, before finishing: later it no longer reaches the caller.
        // Returns a single path even after several downloads. With a HashSet, iteration order
        // decides which one.
        if (!downloadedCloudPaths.isEmpty()) {
            Intent data = new Intent();
            data.putExtra(EXTRA_DOWNLOADED_CLOUD_PATH,
                    downloadedCloudPaths.iterator().next());
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    private void updateIndicator(int position) {
        // Position is zero-based, so page 0 of 5 shows "1 / 5".
        tvIndicator.setText((position + 1) + " / " + itemCount);
    }

    private boolean onToolbarMenuClick(MenuItem item) {
        // Only the download action is handled. Returning false leaves other menu items to default
        // handling.
        if (item.getItemId() == R.id.action_download) {
            downloadCurrentCloudImage();
            return true;
        }
        return false;
    }

    private void downloadCurrentCloudImage() {
        if (!cloudMode || previewAdapter == null || apiClient == null) {
            return;
        }
        int pos = viewPager.getCurrentItem();
        PreviewItem item = previewAdapter.getItem(pos);
        if (item == null || item.cloudPath == null) {
            return;
        }
        // A page that already has a local copy, or was downloaded during this session, gets a
        // toast instead of a second download.
        if ((item.localUri != null && !item.localUri.isEmpty())
                || downloadedCloudPaths.contains(item.cloudPath)) {
            Toast.makeText(this, R.string.cloud_download_already_synced, Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is captured here so that success marks the page that was current when the
        // download started, even if the user has swiped away since. The callback switches to the
        // UI thread before touching the set and the views.
        String cloudPath = item.cloudPath;
        CloudDownloadRunner.startGallerySync(this, apiClient, cloudPath, item.cloudOwnerId,
                (fileName, saved) -> runOnUiThread(() -> onCloudDownloadSuccess(cloudPath)));
    }

    /**
     * Records the path, shows the synced subtitle and re-checks the menu for the page now visible,
     * which may not be the one that was downloaded.
     */
    private void onCloudDownloadSuccess(String cloudPath) {
        if (cloudPath == null || cloudPath.isEmpty()) {
            return;
        }
        downloadedCloudPaths.add(cloudPath);
        if (toolbar != null) {
            toolbar.setSubtitle(R.string.synced);
        }
        updateDownloadMenuVisibility(viewPager.getCurrentItem());
    }

    /**
     * The download action stays visible only for a cloud page with no local copy that was not
     * downloaded in this session. A missing item or one without a cloud path also leaves it
     * visible, and downloadCurrentCloudImage then does nothing for that page.
     */
    private void updateDownloadMenuVisibility(int position) {
        if (!cloudMode || toolbar == null || previewAdapter == null) {
            return;
        }
        PreviewItem item = previewAdapter.getItem(position);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_download);
        if (menuItem == null) {
            return;
        }
        boolean show = item == null
                || item.cloudPath == null
                || (!downloadedCloudPaths.contains(item.cloudPath)
                && (item.localUri == null || item.localUri.isEmpty()));
        menuItem.setVisible(show);
    }

    /**
     * Immutable description of one page. A non-empty localUri means the page loads from the
     * device. In cloud mode both fields can be set when a synced copy exists.
     */
    static class PreviewItem {
        final String localUri;
        final String cloudPath;
        final Long cloudOwnerId;

        PreviewItem(String localUri, String cloudPath, Long cloudOwnerId) {
            this.localUri = localUri;
            this.cloudPath = cloudPath;
            this.cloudOwnerId = cloudOwnerId;
        }

        static List<PreviewItem> localItems(List<String> uris) {
            List<PreviewItem> items = new ArrayList<>();
            for (String uri : uris) {
                items.add(new PreviewItem(uri, null, null));
            }
            return items;
        }

        /**
         * Skips null paths and takes the owner id at the same index when the owner list is long
         * enough.
         */
        static List<PreviewItem> cloudItems(List<String> paths, List<Long> ownerIds) {
            List<PreviewItem> items = new ArrayList<>();
            if (paths == null) {
                return items;
            }
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                if (path == null) {
                    continue;
                }
                Long ownerId = ownerIds != null && i < ownerIds.size() ? ownerIds.get(i) : null;
                items.add(new PreviewItem(null, path, ownerId));
            }
            return items;
        }

        boolean isCloud() {
            return cloudPath != null;
        }
    }

    /**
     * Holds the page list and the ApiClient used for cloud loads, which is null in local mode.
     */
    static class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PageHolder> {

        private final List<PreviewItem> items;
        private final ApiClient apiClient;

        PreviewAdapter(List<PreviewItem> items, ApiClient apiClient) {
            this.items = items;
            this.apiClient = apiClient;
        }

        /**
         * Returns null instead of throwing for a stale or out-of-range position, and callers treat
         * null as "no item".
         */
        PreviewItem getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_preview_page, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            // Holders are recycled, so the image, tag and progress state are reset first.
            // Otherwise the previous page's image would show until the new load finishes.
            PreviewItem item = items.get(position);
            holder.progress.setVisibility(View.VISIBLE);
            holder.ivPreview.setImageDrawable(null);
            holder.ivPreview.setTag(null);

            Runnable hideProgress = () -> {
                if (holder.progress != null) {
                    holder.progress.setVisibility(View.GONE);
                }
            };

            // A local URI takes precedence over the cloud path. Local loads hide the progress bar
            // after a fixed 800 ms rather than when decoding finishes.
            if (item.localUri != null && !item.localUri.isEmpty()) {
                ThumbnailLoader.loadFull(holder.itemView.getContext(), Uri.parse(item.localUri), holder.ivPreview);
                holder.itemView.postDelayed(hideProgress, 800);
                return;
            }
            if (item.isCloud()) {
                if (item.cloudPath == null) {
                    hideProgress.run();
                    return;
                }
                // The cloud loader receives hideProgress as its completion callback, so the
                // spinner stays up until that loader calls it.
                CloudImageLoader.loadFull(apiClient,
                        item.cloudPath, item.cloudOwnerId, holder.ivPreview, hideProgress);
                return;
            }
            ThumbnailLoader.loadFull(holder.itemView.getContext(), Uri.parse(item.localUri), holder.ivPreview);
            holder.itemView.postDelayed(hideProgress, 800);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the image and progress views looked up once per inflated page.
         */
        static class PageHolder extends RecyclerView.ViewHolder {
            ImageView ivPreview;
            ProgressBar progress;

            PageHolder(@NonNull View itemView) {
                super(itemView);
                ivPreview = itemView.findViewById(R.id.ivPreview);
                progress = itemView.findViewById(R.id.progress);
            }
        }
    }
}
