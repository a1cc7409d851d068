/*
 * Shows one media category across four swipeable tabs (phone, cloud, family, my share), each a
 * MediaTabFragment, and acts as the shell for their multi-select mode. Fragments report selection
 * counts through updateSelectionTitle, which retitles the toolbar, picks which bottom-bar buttons
 * appear and rebuilds the options menu. The bar buttons and menu items then call back into the
 * fragment for the current page. Back and the toolbar's up arrow both go through the dispatcher,
 * so a tab in selection mode has its selection cleared before the activity closes. Tabs load
 * lazily through loadWhenVisible when shown.
 */
package com.qualetra.cloud.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualetra.cloud.R;
import com.qualetra.cloud.util.SharedMediaPrefetchCache;

import java.util.List;

public class MediaListActivity extends AppCompatActivity {

    /**
     * Intent extras: the category goes to every tab and to the prefetch caches, and the title is
     * the toolbar text shown when nothing is selected.
     */
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_TITLE = "title";

    private String category;
    private String baseTitle;

    private MaterialToolbar toolbar;
    private View selectionBottomBar;
    private MaterialButton btnSelectionShare;
    private MaterialButton btnSelectionUnshare;
    private MaterialButton btnSelectionDownload;
    private MaterialButton btnSelectionDelete;

    /**
     * Bottom-bar modes are chosen from the current tab's type; the family tab has no mode of its
     * own and so maps to BAR_NONE.
     */
    private static final int BAR_NONE = 0;
    private static final int BAR_PHONE = 1;
    private static final int BAR_CLOUD = 2;
    private static final int BAR_MY_SHARE = 3;

    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);

        category = getIntent().getStringExtra(EXTRA_CATEGORY);
        baseTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // Prewarming runs before the layout and pager are built, and is skipped when no category
        // was passed.
        if (category != null) {
            MediaTabFragment.prewarmBeforeOpen(this, category);
            SharedMediaPrefetchCache.prewarm(this, category);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(baseTitle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 系统返回键：如果正在多选模式，清除多选；否则关闭Activity
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MediaTabFragment fragment = findFragmentInSelectionMode();
                if (fragment != null) {
                    fragment.clearSelection();
                } else {
                    finish();
                }
            }
        });

        // The up arrow reuses the back dispatcher, so it follows the same clear-selection-first
        // rule.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // 初始化底部操作栏
        selectionBottomBar = findViewById(R.id.selectionBottomBar);
        btnSelectionShare = findViewById(R.id.btnSelectionShare);
        btnSelectionUnshare = findViewById(R.id.btnSelectionUnshare);
        btnSelectionDownload = findViewById(R.id.btnSelectionDownload);
        btnSelectionDelete = findViewById(R.id.btnSelectionDelete);

        // Each bar button forwards to the fragment of the page currently shown; when that fragment
        // does not exist yet, the tap does nothing.
        btnSelectionShare.setOnClickListener(v -> {
            MediaTabFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.shareSelected();
        });
        btnSelectionUnshare.setOnClickListener(v -> {
            MediaTabFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.unshareSelected();
        });
        btnSelectionDownload.setOnClickListener(v -> {
            MediaTabFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.downloadSelected();
        });
        btnSelectionDelete.setOnClickListener(v -> {
            MediaTabFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.deleteSelected();
        });

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        MediaTabPagerAdapter adapter = new MediaTabPagerAdapter(this, category);
        viewPager.setAdapter(adapter);
        // With a limit of 2 and four pages, all four lie inside the offscreen window from page 1
        // or 2, while from page 0 or 3 one page falls outside it.
        viewPager.setOffscreenPageLimit(2);

        // Labels follow the same position order as MediaTabPagerAdapter and tabTypeForPosition;
        // any other position is labelled as phone.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 1: tab.setText(R.string.tab_cloud); break;
                case 2: tab.setText(R.string.tab_family); break;
                case 3: tab.setText(R.string.tab_my_share); break;
                default: tab.setText(R.string.tab_phone); break;
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // 滑动切换时清除其他 Tab 的多选状态
                MediaTabFragment fragment = findFragmentInSelectionMode();
                if (fragment != null) {
                    fragment.clearSelection();
                }
                // The menu depends on the current tab type, so it is rebuilt on every page change
                // before the new tab is asked to load.
                invalidateOptionsMenu();
                notifyTabVisible(position);
            }
        });

        // Page 0 is requested right away, then again after layout with the real current item,
        // which can differ when the pager restores a saved page. Each request is itself posted, so
        // the lookup runs after the pager has had a chance to create its pages.
        notifyTabVisible(0);
        viewPager.post(() -> notifyTabVisible(viewPager.getCurrentItem()));
    }

    public int getCurrentTabPosition() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Inverse of tabTypeForPosition: phone, unknown types and null all map to position 0.
     */
    public int getTabPositionForType(String tabType) {
        if ("cloud".equals(tabType)) {
            return 1;
        }
        if ("family".equals(tabType)) {
            return 2;
        }
        if ("my_share".equals(tabType)) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns early when called before viewPager is assigned. If the posted lookup finds no
     * fragment yet, nothing loads for that call.
     */
    private void notifyTabVisible(int position) {
        if (viewPager == null) {
            return;
        }
        viewPager.post(() -> {
            MediaTabFragment fragment = findTabFragment(position);
            if (fragment != null) {
                fragment.loadWhenVisible();
            }
        });
    }

    /**
     * First tries the tag FragmentStateAdapter gives its pages, which is "f" plus the item id;
     * that id equals the position here because the adapter does not override item ids. On a miss,
     * scans all fragments and returns the first MediaTabFragment reporting the expected tab type,
     * or null.
     */
    private MediaTabFragment findTabFragment(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
        if (fragment instanceof MediaTabFragment) {
            return (MediaTabFragment) fragment;
        }
        String expectedType = tabTypeForPosition(position);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment candidate : fragments) {
            if (candidate instanceof MediaTabFragment
                    && expectedType.equals(((MediaTabFragment) candidate).getTabType())) {
                return (MediaTabFragment) candidate;
            }
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Routes the legacy back call through the dispatcher so the registered callback decides what
     * back does.
     */
    @Deprecated
    @Override
    public void onBackPressed() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /** Tab Fragment 通知标题更新（选中数量）和底部操作栏显隐 */
    public void updateSelectionTitle(int count) {
        MediaTabFragment currentFragment = getCurrentFragment();
        // The mode stays BAR_NONE for a zero count, a missing fragment or the family tab, and that
        // hides the bar. For example, a count of 3 on the cloud tab gives BAR_CLOUD and a title
        // built from select_items with 3.
        int mode = BAR_NONE;
        if (currentFragment != null && count > 0) {
            if ("phone".equals(currentFragment.getTabType())) {
                mode = BAR_PHONE;
            } else if ("cloud".equals(currentFragment.getTabType())) {
                mode = BAR_CLOUD;
            } else if ("my_share".equals(currentFragment.getTabType())) {
                mode = BAR_MY_SHARE;
            }
        }
        if (count > 0) {
            toolbar.setTitle(getString(R.string.select_items, count));
        } else {
            toolbar.setTitle(baseTitle);
        }
        updateSelectionBottomBar(mode, currentFragment);
        invalidateOptionsMenu();
    }

    /**
     * In every mode, the share and unshare buttons are first set from the fragment's unshared and
     * shared counts; for example, 2 unshared and 1 shared items show share with 2 and unshare with
     * 1. Then each mode adjusts. Phone hides download and enables delete only when something
     * deletable is selected. Cloud shows download and delete, each enabled by its own count. My
     * share hides share, download and delete.
     */
    private void updateSelectionBottomBar(int mode, MediaTabFragment fragment) {
        if (selectionBottomBar == null) return;

        if (mode == BAR_NONE || fragment == null) {
            selectionBottomBar.setVisibility(View.GONE);
            return;
        }

        selectionBottomBar.setVisibility(View.VISIBLE);
        int selectedUnshared = fragment.getSelectedUnsharedShareCount();
        int selectedShared = fragment.getSelectedSharedShareCount();

        if (selectedUnshared > 0) {
            btnSelectionShare.setVisibility(View.VISIBLE);
            btnSelectionShare.setText(getString(R.string.share_with_count, selectedUnshared));
            btnSelectionShare.setEnabled(true);
        } else {
            btnSelectionShare.setVisibility(View.GONE);
        }
        if (selectedShared > 0) {
            btnSelectionUnshare.setVisibility(View.VISIBLE);
            btnSelectionUnshare.setText(getString(R.string.unshare_with_count, selectedShared));
            btnSelectionUnshare.setEnabled(true);
        } else {
            btnSelectionUnshare.setVisibility(View.GONE);
        }

        if (mode == BAR_PHONE) {
            btnSelectionDownload.setVisibility(View.GONE);
            btnSelectionDelete.setVisibility(View.VISIBLE);
            int selectedDeletable = fragment.getSelectedDeletableCount();
            btnSelectionDelete.setEnabled(selectedDeletable > 0);
        } else if (mode == BAR_CLOUD) {
            btnSelectionDownload.setVisibility(View.VISIBLE);
            btnSelectionDelete.setVisibility(View.VISIBLE);
            int selectedDown = fragment.getSelectedDownloadCount();
            int selectedDelete = fragment.getSelectedDeletableCount();
            btnSelectionDownload.setEnabled(selectedDown > 0);
            btnSelectionDelete.setEnabled(selectedDelete > 0);
        } else if (mode == BAR_MY_SHARE) {
            // In my share mode the unshare button is recomputed from getSelectedShareableCount,
            // replacing what the shared count set above.
            btnSelectionShare.setVisibility(View.GONE);
            btnSelectionDownload.setVisibility(View.GONE);
            btnSelectionDelete.setVisibility(View.GONE);
            int selectedShareable = fragment.getSelectedShareableCount();
            if (selectedShareable > 0) {
                btnSelectionUnshare.setVisibility(View.VISIBLE);
                btnSelectionUnshare.setText(getString(R.string.unshare_with_count, selectedShareable));
                btnSelectionUnshare.setEnabled(true);
            } else {
                btnSelectionUnshare.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs again through invalidateOptionsMenu after selection and page changes. In selection
     * mode, the phone, cloud and my share tabs get an empty menu because the bottom bar takes
     * over; the family tab falls through and, having no menu resource, also ends up empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MediaTabFragment currentFragment = getCurrentFragment();
        // Until the current page's fragment exists, the default menu handling is used.
        if (currentFragment == null) return super.onCreateOptionsMenu(menu);

        menu.clear();

        // 多选模式：不显示常规菜单（分享/不分享）
        if (currentFragment.isSelectionMode()) {
            if ("phone".equals(currentFragment.getTabType())
                    || "cloud".equals(currentFragment.getTabType())
                    || "my_share".equals(currentFragment.getTabType())) {
                return true;
            }
        }

        String tabType = currentFragment.getTabType();
        if ("phone".equals(tabType)) {
            getMenuInflater().inflate(R.menu.menu_media_phone, menu);
        } else if ("cloud".equals(tabType)) {
            getMenuInflater().inflate(R.menu.menu_media_cloud, menu);
        } else if ("my_share".equals(tabType)) {
            getMenuInflater().inflate(R.menu.menu_media_my_share, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MediaTabFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) return super.onOptionsItemSelected(item);

        // Item actions go to the current tab's fragment, except share-all and unshare-all, which
        // first pass through a confirmation dialog.
        int id = item.getItemId();
        if (id == R.id.action_delete_selected) {
            currentFragment.deleteSelected();
            return true;
        } else if (id == R.id.action_clean_backed_up) {
            currentFragment.cleanBackedUp();
            return true;
        } else if (id == R.id.action_download_selected) {
            currentFragment.downloadSelected();
            return true;
        } else if (id == R.id.action_share_all) {
            confirmShareAll(true);
            return true;
        } else if (id == R.id.action_unshare_all) {
            confirmShareAll(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmShareAll(boolean share) {
        String categoryName;
        // Any category other than VIDEO or AUDIO, including null, is named as the album in the
        // message.
        if ("VIDEO".equals(category)) {
            categoryName = getString(R.string.category_video);
        } else if ("AUDIO".equals(category)) {
            categoryName = getString(R.string.category_audio);
        } else {
            categoryName = getString(R.string.category_album);
        }
        String message = getString(share ? R.string.confirm_share_all : R.string.confirm_unshare_all, categoryName);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The fragment is looked up again when OK is tapped, so the action goes to
                    // whichever tab is shown at that moment.
                    MediaTabFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null) {
                        if (share) {
                            currentFragment.shareAll();
                        } else {
                            currentFragment.unshareAll();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private MediaTabFragment getCurrentFragment() {
        if (viewPager == null) return null;
        return findTabFragment(viewPager.getCurrentItem());
    }

    /** 查找当前处于多选模式的 Tab Fragment */
    private MediaTabFragment findFragmentInSelectionMode() {
        // Checks the four pager tags in order and returns the first fragment in selection mode, or
        // null; only fragments the pager has already created can be found.
        for (int i = 0; i < 4; i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (fragment instanceof MediaTabFragment) {
                MediaTabFragment tabFragment = (MediaTabFragment) fragment;
                if (tabFragment.isSelectionMode()) {
                    return tabFragment;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when the tab's fragment has not been created.
     */
    public void reloadTab(String tabType) {
        MediaTabFragment fragment = findTabFragment(getTabPositionForType(tabType));
        if (fragment != null) {
            fragment.forceReload();
        }
    }

    private static String tabTypeForPosition(int position) {
        switch (position) {
            case 1:
                return "cloud";
            case 2:
                return "family";
            case 3:
                return "my_share";
            // Position 0 and any out-of-range position are the phone tab.
            case 0:
            default:
                return "phone";
        }
    }
}
