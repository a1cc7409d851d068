/*
 * Shows the server's trash as one grid and lets the user restore or permanently delete one entry
 * at a time. onCreate wires the adapter and a grid layout manager, whose span count and span
 * lookup both come from the adapter, then calls loadTrash, which fetches the list on a worker
 * thread and posts it to the UI thread. A tap or long press opens an action dialog and then a
 * confirmation dialog. The chosen operation runs on its own thread and reloads the whole list on
 * success. Thumbnail refreshes are gated by TrashAdapter's static pause flag, which is set while
 * scrolling and cleared on create and resume.
 */
package com.qualetra.cloud.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.qualetra.cloud.R;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.api.CloudFile;
import com.qualetra.cloud.db.AppDatabase;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerSyncCache;
import com.qualetra.cloud.util.TrashConfigHelper;

import java.util.List;

/** 回收站：媒体 3 列网格 + 文件列表 */
public class TrashActivity extends AppCompatActivity implements TrashAdapter.Listener {

    private TrashAdapter adapter;
    private GridLayoutManager layoutManager;
    private ApiClient apiClient;
    private TextView tvTrashEmpty;
    /**
     * Read once in onCreate; in this class it only feeds the hint text.
     */
    private int retentionDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvHint = findViewById(R.id.tvTrashHint);
        tvTrashEmpty = findViewById(R.id.tvTrashEmpty);
        RecyclerView rv = findViewById(R.id.rvTrash);

        retentionDays = TrashConfigHelper.getRetentionDays(this);
        tvHint.setText(getString(R.string.cloud_trash_hint_days, retentionDays));

        // Reset the static pause flag before any list content is bound: a previous screen left
        // mid-scroll could leave it set, and while set, refreshVisibleThumbnails does nothing.
        TrashAdapter.setScrollPaused(false);

        apiClient = new ApiClient(new PrefsManager(this));
        adapter = new TrashAdapter(this, apiClient);
        // The span count comes from the adapter, so a full-width file row (span GRID_SPAN) exactly
        // fills a row, while each media tile takes one of the three cells.
        layoutManager = new GridLayoutManager(this, adapter.getGridSpanCount());
        layoutManager.setSpanSizeLookup(adapter.createSpanSizeLookup());
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);
        // Keeps up to 24 off-screen item views bound, so scrolling back a short way reuses them
        // without rebinding.
        rv.setItemViewCacheSize(24);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging and settling both pause. Reaching idle clears the flag before the
                // refresh, so the refresh is not skipped by its own pause check.
                TrashAdapter.setScrollPaused(newState != RecyclerView.SCROLL_STATE_IDLE);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.refreshVisibleThumbnails(layoutManager);
                }
            }
        });

        loadTrash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag in case the screen was left while a scroll never reached idle, then
        // rebinds the visible media so their thumbnails are requested again.
        TrashAdapter.setScrollPaused(false);
        if (adapter != null && layoutManager != null) {
            adapter.refreshVisibleThumbnails(layoutManager);
        }
    }

    private void loadTrash() {
        // There is no loading indicator; hiding the message only keeps a stale empty state from
        // showing during the reload.
        tvTrashEmpty.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                // Network call off the UI thread. On failure the current list stays as it is and
                // only a toast with the exception message appears.
                List<CloudFile> items = apiClient.listTrash();
                runOnUiThread(() -> {
                    adapter.setItems(items);
                    // A null result counts as empty; setItems also accepts null and just clears
                    // the list.
                    boolean empty = items == null || items.isEmpty();
                    tvTrashEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                    if (!empty) {
                        // The visible range comes from the current layout;
                        // refreshVisibleThumbnails bounds it by the new item count.
                        adapter.refreshVisibleThumbnails(layoutManager);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.cloud_load_failed, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public void onItemClick(CloudFile file, int position) {
        // Tap and long press both open the same action menu.
        showTrashActions(file);
    }

    @Override
    public void onItemLongClick(CloudFile file, int position) {
        showTrashActions(file);
    }

    private void showTrashActions(CloudFile file) {
        // Entries without a path are ignored, because every server action addresses the file by
        // relativePath.
        if (file == null || file.relativePath == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(file.name)
                .setItems(new CharSequence[]{
                        getString(R.string.cloud_action_restore),
                        getString(R.string.cloud_action_permanent_delete)
                }, (d, which) -> {
                    // which is the index into the item array above: 0 restores, 1 permanently
                    // deletes.
                    if (which == 0) {
                        confirmRestore(file);
                    } else {
                        confirmPermanentDelete(file);
                    }
                })
                .show();
    }

    private void confirmRestore(CloudFile file) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cloud_restore_confirm, file.name))
                .setPositiveButton(R.string.cloud_action_restore, (d, w) -> restoreFile(file))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmPermanentDelete(CloudFile file) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cloud_permanent_delete_confirm, file.name))
                .setPositiveButton(R.string.cloud_action_permanent_delete, (d, w) -> permanentDelete(file))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void restoreFile(CloudFile file) {
        new Thread(() -> {
            try {
                // relativePath is non-null here because showTrashActions returns early otherwise.
                apiClient.restoreFile(file.relativePath);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.cloud_restore_ok, Toast.LENGTH_SHORT).show();
                    // Reloads from the server instead of removing the row locally, so the list
                    // always matches server state.
                    loadTrash();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.cloud_restore_failed, e.getMessage()),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void permanentDelete(CloudFile file) {
        new Thread(() -> {
            try {
                // The steps run in order: server delete, sync cache entry, then local sync record.
                // An exception in any step skips the remaining steps and shows the failure toast.
                apiClient.permanentDeleteFromTrash(file.relativePath);
                ServerSyncCache.removePath(getApplicationContext(), file.relativePath);
                // Database access happens on this worker thread, not the UI thread.
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                db.syncRecordDao().deleteByRemotePath(file.relativePath);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.cloud_permanent_delete_ok, Toast.LENGTH_SHORT).show();
                    loadTrash();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.cloud_permanent_delete_failed, e.getMessage()),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
