/*
 * Hosts the home and cloud tabs as two fragments stacked in one container, switching between them
 * by hiding and showing rather than replacing, so each keeps its state. onCreate sends the user to
 * login when no token is stored. Otherwise it applies any environment change, schedules background
 * sync when auto-sync is on, builds or recovers both fragments by tag, and wires up bottom
 * navigation and back handling. After setup, switchTab updates showingCloud and the back
 * callback's enabled flag together. logout stops sync, wipes caches and preferences, and returns
 * to login.
 */
package com.qualetra.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualetra.cloud.R;
import com.qualetra.cloud.YybaApplication;
import com.qualetra.cloud.sync.SyncEngine;
import com.qualetra.cloud.sync.SyncWorker;
import com.qualetra.cloud.util.EnvironmentIndexGuard;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerSyncCache;

public class MainActivity extends AppCompatActivity {

    private static final String TAG_HOME = "home";
    private static final String TAG_CLOUD = "cloud";

    private PrefsManager prefs;
    /**
     * Mirrors which tab is visible; the back callback reads it to decide between cloud navigation
     * and switching home.
     */
    private boolean showingCloud;
    private HomeFragment homeFragment;
    private CloudFragment cloudFragment;
    private OnBackPressedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsManager(this);
        // Without a stored token nothing else is set up; returning right after finish keeps a
        // closing activity from inflating its layout or adding fragments.
        if (prefs.getToken() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // The toast appears only when the guard reports that it applied a changed environment,
        // which happens before any tab is built.
        if (EnvironmentIndexGuard.applyIfChanged(getApplicationContext(), prefs)) {
            Toast.makeText(this, R.string.env_switch_loading, Toast.LENGTH_SHORT).show();
        }

        if (prefs.isAutoSync()) {
            SyncWorker.schedule(this);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);

        // Looking fragments up by tag first lets a recreated activity reuse the restored instances
        // instead of adding duplicates.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
        cloudFragment = (CloudFragment) getSupportFragmentManager().findFragmentByTag(TAG_CLOUD);

        // Fragments are added only on a fresh start; on recreation the fragment manager restores
        // them itself, already hidden or shown.
        if (savedInstanceState == null) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            if (cloudFragment == null) {
                cloudFragment = new CloudFragment();
            }
            // Cloud is added and hidden in the same transaction, leaving home visible; commitNow
            // applies this synchronously, so the isHidden check below sees the result.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, cloudFragment, TAG_CLOUD)
                    .hide(cloudFragment)
                    .add(R.id.fragmentContainer, homeFragment, TAG_HOME)
                    .commitNow();
            toolbar.setTitle(R.string.nav_home);
            // This runs before the listener below is attached, so it does not trigger switchTab.
            bottomNav.setSelectedItemId(R.id.nav_home);
        }

        bottomNav.setOnItemSelectedListener(item -> {
            // Any item other than nav_cloud is treated as the home tab.
            switchTab(toolbar, item.getItemId() == R.id.nav_cloud);
            return true;
        });

        // Enabled only while the cloud tab is showing, so back on the home tab gets default
        // handling. After recreation the restored cloud fragment tells whether it is showing;
        // switchTab keeps this up to date.
        showingCloud = cloudFragment != null && !cloudFragment.isHidden();
        backCallback = new OnBackPressedCallback(showingCloud) {
            @Override
            public void handleOnBackPressed() {
                Log.d("MainActivity", "handleOnBackPressed: showingCloud=" + showingCloud + ", cloudFragment=" + (cloudFragment != null ? "not null" : "null") + ", canGoBack=" + (cloudFragment != null && cloudFragment.canGoBack()));
                // On the cloud tab, back first walks the cloud fragment's own history. At its
                // root, back selects home, which goes through the listener into switchTab and
                // disables this callback.
                if (showingCloud && cloudFragment != null && cloudFragment.canGoBack()) {
                    cloudFragment.goBack();
                } else if (showingCloud) {
                    bottomNav.setSelectedItemId(R.id.nav_home);
                } else {
                    // Fallback for a call while not on cloud: the callback disables itself and
                    // re-dispatches so the activity's default back behaviour runs. It stays off
                    // until switchTab sets it again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // 初始更新服务器地址
        updateHomeServerUrl();
    }

    /**
     * Pushes the address resolved by the application's connect coordinator to the home tab.
     * Nothing is pushed when the fragment is missing or the address is null or empty.
     */
    private void updateHomeServerUrl() {
        String resolvedUrl = ((YybaApplication) getApplication())
                .getConnectCoordinator().getResolvedUrl();
        if (homeFragment == null) {
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
        }
        if (homeFragment != null && resolvedUrl != null && !resolvedUrl.isEmpty()) {
            homeFragment.updateServerUrl(resolvedUrl);
        }
    }

    /**
     * Finds the target fragment by tag or creates it, sets the toolbar title and shows it; the
     * toolbar is passed in because the activity keeps no field for it. The null check on
     * backCallback guards calls made before the callback exists.
     */
    private void switchTab(MaterialToolbar toolbar, boolean cloud) {
        showingCloud = cloud;
        if (cloud) {
            if (cloudFragment == null) {
                cloudFragment = (CloudFragment) getSupportFragmentManager().findFragmentByTag(TAG_CLOUD);
            }
            if (cloudFragment == null) {
                cloudFragment = new CloudFragment();
            }
            toolbar.setTitle(R.string.nav_cloud);
            showOnly(cloudFragment, TAG_CLOUD);
        } else {
            if (homeFragment == null) {
                homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
            }
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            toolbar.setTitle(R.string.nav_home);
            showOnly(homeFragment, TAG_HOME);
        }
        if (backCallback != null) {
            backCallback.setEnabled(showingCloud);
        }
    }

    /**
     * Hides whichever of the two tagged fragments are attached, then shows the fragment for tag if
     * it is already added, otherwise adds target under that tag. commit here is asynchronous,
     * unlike the commitNow used at startup.
     */
    private void showOnly(Fragment target, String tag) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment h = getSupportFragmentManager().findFragmentByTag(TAG_HOME);
        Fragment c = getSupportFragmentManager().findFragmentByTag(TAG_CLOUD);
        if (h != null && h.isAdded()) {
            tx.hide(h);
        }
        if (c != null && c.isAdded()) {
            tx.hide(c);
        }
        Fragment existing = getSupportFragmentManager().findFragmentByTag(tag);
        if (existing != null && existing.isAdded()) {
            tx.show(existing);
        } else {
            tx.add(R.id.fragmentContainer, target, tag);
        }
        tx.commit();
    }

    /**
     * Background sync is halted and its scheduled worker cancelled before the sync cache and
     * preferences are cleared; then the login screen replaces this activity.
     */
    public void logout() {
        SyncEngine.haltBackgroundSync(this);
        SyncWorker.cancel(this);
        ServerSyncCache.clearAllSync(this);
        prefs.clear();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
