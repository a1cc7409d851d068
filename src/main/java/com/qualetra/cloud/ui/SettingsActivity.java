/*
 * Edits the server address, discovery, sync and category-visibility preferences held by
 * PrefsManager. Controls are filled from prefs in onCreate. Most switches are stored only when
 * Save is pressed, but auto-discover is written as soon as it is toggled. Save checks the address
 * first and stops there on failure. Otherwise it stores the switches, resets SyncWorker, lets
 * EnvironmentIndexGuard react, then closes the screen.
 */
package com.qualetra.cloud.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.qualetra.cloud.R;
import com.qualetra.cloud.YybaApplication;
import com.qualetra.cloud.sync.SyncWorker;
import com.qualetra.cloud.util.EnvironmentIndexGuard;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerAddress;

public class SettingsActivity extends AppCompatActivity {

    private PrefsManager prefs;
    private TextInputEditText etServerHost;
    private TextInputEditText etServerPort;
    private SwitchMaterial switchAutoDiscover;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = new PrefsManager(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etServerHost = findViewById(R.id.etServerHost);
        etServerPort = findViewById(R.id.etServerPort);
        switchAutoDiscover = findViewById(R.id.switchAutoDiscover);
        SwitchMaterial switchWifiOnly = findViewById(R.id.switchWifiOnly);
        SwitchMaterial switchAutoSync = findViewById(R.id.switchAutoSync);
        SwitchMaterial switchShowAlbum = findViewById(R.id.switchShowAlbum);
        SwitchMaterial switchShowVideo = findViewById(R.id.switchShowVideo);
        SwitchMaterial switchShowDocument = findViewById(R.id.switchShowDocument);
        SwitchMaterial switchShowAudio = findViewById(R.id.switchShowAudio);
        MaterialButton btnRediscover = findViewById(R.id.btnRediscover);
        MaterialButton btnSave = findViewById(R.id.btnSave);
        TextView tvVersion = findViewById(R.id.tvVersion);

        tvVersion.setText(getString(R.string.version_format, resolveVersionName()));

        // Fills the host and port fields from prefs.
        ServerAddress.loadInto(prefs, etServerHost, etServerPort);
        switchAutoDiscover.setChecked(prefs.isAutoDiscover());
        switchWifiOnly.setChecked(prefs.isWifiOnly());
        switchAutoSync.setChecked(prefs.isAutoSync());
        // 可见性开关回显
        switchShowAlbum.setChecked(prefs.isCategoryVisible("IMAGE"));
        switchShowVideo.setChecked(prefs.isCategoryVisible("VIDEO"));
        switchShowDocument.setChecked(prefs.isCategoryVisible("DOCUMENT"));
        switchShowAudio.setChecked(prefs.isCategoryVisible("AUDIO"));

        // Unlike the other switches, this one is persisted immediately, and the rediscover button
        // is shown only while it is on.
        switchAutoDiscover.setOnCheckedChangeListener((btn, checked) -> {
            prefs.setAutoDiscover(checked);
            btnRediscover.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        // The setChecked call above ran before this listener was attached, so the initial button
        // visibility is set here.
        btnRediscover.setVisibility(prefs.isAutoDiscover() ? View.VISIBLE : View.GONE);

        // The button stays disabled until the callback runs, which prevents overlapping
        // rediscoveries. The fields are reloaded because the stored address may have changed. A
        // found URL shows the address; an empty server list shows the none-found message; the
        // multi-server flag shows the long hint; any other result shows no toast.
        btnRediscover.setOnClickListener(v -> {
            btnRediscover.setEnabled(false);
            ((YybaApplication) getApplication()).getConnectCoordinator()
                    .connectManualRediscover(this, result -> {
                        btnRediscover.setEnabled(true);
                        ServerAddress.loadInto(prefs, etServerHost, etServerPort);
                        if (result.url != null && !result.url.isEmpty()) {
                            Toast.makeText(this, prefs.getServerDisplay(), Toast.LENGTH_SHORT).show();
                        } else if (result.servers.isEmpty()) {
                            Toast.makeText(this, R.string.discover_none, Toast.LENGTH_SHORT).show();
                        } else if (result.multiServerBackground) {
                            Toast.makeText(this, R.string.discover_multi_go_settings, Toast.LENGTH_LONG).show();
                        }
                    });
        });

        btnSave.setOnClickListener(v -> {
            // When saving fails, an empty parsed host gets the fill-in-IP prompt and any other
            // failure gets the save-failed message. Nothing else is stored and the screen stays
            // open.
            if (!ServerAddress.saveFrom(prefs, etServerHost, etServerPort)) {
                // getText can return null, so an empty string is used instead.
                String host = etServerHost.getText() != null ? etServerHost.getText().toString() : "";
                if (ServerAddress.parse(host).host.isEmpty()) {
                    Toast.makeText(this, "请填写服务器 IP", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.discovery_endpoint_save_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
            prefs.setAutoDiscover(switchAutoDiscover.isChecked());
            prefs.setWifiOnly(switchWifiOnly.isChecked());
            prefs.setAutoSync(switchAutoSync.isChecked());

            // 分类可见性开关保存
            prefs.setCategoryVisible("IMAGE", switchShowAlbum.isChecked());
            prefs.setCategoryVisible("VIDEO", switchShowVideo.isChecked());
            prefs.setCategoryVisible("DOCUMENT", switchShowDocument.isChecked());
            prefs.setCategoryVisible("AUDIO", switchShowAudio.isChecked());

            // Re-applied on every save, so the worker state always follows the switches: schedule
            // keeps a queued worker as it is, so it is cancelled first to take a new Wi-Fi-only.
            SyncWorker.cancel(this);
            if (switchAutoSync.isChecked()) SyncWorker.schedule(this);

            // The loading toast appears only when applyIfChanged returns true.
            if (EnvironmentIndexGuard.applyIfChanged(this, prefs)) {
                Toast.makeText(this, R.string.env_switch_loading, Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private String resolveVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package lookup throws NameNotFoundException.
            return "1.0.0";
        }
    }
}
