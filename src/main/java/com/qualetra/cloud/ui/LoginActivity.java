/*
 * Serves both as the login form and as a startup gate. If a token is stored, the form stays hidden
 * while the server is resolved, either through the application's connect coordinator when
 * auto-discovery is on or from the saved address. The token is then validated, and the screen
 * either forwards to MainActivity or reveals the form with a reason. A manual login runs on a
 * worker thread, stores the token, username and role, and then enters the main screen.
 * pendingGoMain, exitedToMain and autoEnterInProgress let the UI thread and the workers agree, so
 * results that arrive after leaving are dropped and only one token check runs at a time.
 */
package com.qualetra.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.qualetra.cloud.R;
import com.qualetra.cloud.YybaApplication;
import com.qualetra.cloud.api.ApiClient;
import com.qualetra.cloud.discovery.ServerConnectCoordinator;
import com.qualetra.cloud.sync.SyncEngine;
import com.qualetra.cloud.sync.SyncWorker;
import com.qualetra.cloud.util.EnvironmentIndexGuard;
import com.qualetra.cloud.util.PrefsManager;
import com.qualetra.cloud.util.ServerAddress;
import com.qualetra.cloud.util.SessionManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends AppCompatActivity {

    private PrefsManager prefs;
    private TextInputEditText etServerHost;
    private TextInputEditText etServerPort;
    private MaterialButton btnLogin;
    private TextView tvDiscoverStatus;
    private MaterialCardView loginCard;
    private View loginLoadingOverlay;
    private TextView tvLoginLoading;
    /**
     * compareAndSet on this flag lets only one validation thread start. The flag is reset in a
     * finally block once that thread has posted its result.
     */
    private final AtomicBoolean autoEnterInProgress = new AtomicBoolean(false);
    /**
     * Written on the UI thread and read from callbacks. Once it is true, because the user entered
     * main or the activity was destroyed, every queued UI callback and goMain return without
     * acting.
     */
    private volatile boolean exitedToMain;
    /**
     * True while entry with a stored token is still wanted. showLoginRequired and goMain clear it,
     * after which connect results no longer trigger auto-entry.
     */
    private boolean pendingGoMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsManager(this);
        // Decided before the layout is set, so the form can start hidden for a user who is already
        // signed in.
        pendingGoMain = prefs.getToken() != null;
        // Background sync is halted while this screen runs. goMain schedules it again when auto
        // sync is on.
        SyncEngine.haltBackgroundSync(this);
        setContentView(R.layout.activity_login);

        etServerHost = findViewById(R.id.etServerHost);
        etServerPort = findViewById(R.id.etServerPort);
        TextInputEditText etUsername = findViewById(R.id.etUsername);
        TextInputEditText etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvDiscoverStatus = findViewById(R.id.tvDiscoverStatus);
        loginCard = findViewById(R.id.loginCard);
        loginLoadingOverlay = findViewById(R.id.loginLoadingOverlay);
        tvLoginLoading = findViewById(R.id.tvLoginLoading);

        if (pendingGoMain) {
            loginCard.setVisibility(View.GONE);
            showLoading(R.string.login_entering);
        }

        ServerAddress.loadInto(prefs, etServerHost, etServerPort);

        // Checks run in order: a non-empty parsed host, then username and password, then saving
        // the address, then secure storage. The username is trimmed but the password is not. Each
        // failure shows a toast and leaves the button enabled.
        btnLogin.setOnClickListener(v -> {
            String user = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
            String pass = etPassword.getText() != null ? etPassword.getText().toString() : "";
            String hostInput = etServerHost.getText() != null
                    ? etServerHost.getText().toString() : "";
            if (ServerAddress.parse(hostInput).host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!ServerAddress.saveFrom(prefs, etServerHost, etServerPort)) {
                Toast.makeText(this, R.string.discovery_endpoint_save_failed, Toast.LENGTH_LONG).show();
                return;
            }
            if (!prefs.isSecureStorageAvailable()) {
                Toast.makeText(this, R.string.secure_storage_write_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // Stays disabled until the worker fails. On success the activity finishes instead.
            btnLogin.setEnabled(false);
            showLoading(R.string.login_logging_in);
            new Thread(() -> {
                try {
                    ApiClient api = new ApiClient(prefs);
                    ApiClient.LoginResult result = api.login(user, pass);
                    prefs.setToken(result.token);
                    prefs.setUsername(result.username);
                    prefs.setRole(result.role);
                    if (EnvironmentIndexGuard.applyIfChanged(getApplicationContext(), prefs)) {
                        runOnUiThread(() -> {
                            if (!isConnectUiActive()) {
                                return;
                            }
                            Toast.makeText(this, R.string.env_switch_loading, Toast.LENGTH_SHORT).show();
                        });
                    }
                    runOnUiThread(() -> {
                        if (!isConnectUiActive()) {
                            return;
                        }
                        if (prefs.isAutoSync()) {
                            SyncWorker.schedule(this);
                        }
                        goMain();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (!isConnectUiActive()) {
                            return;
                        }
                        hideLoading();
                        btnLogin.setEnabled(true);
                        Toast.makeText(this, "登录失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        });

        startConnect();
    }

    /**
     * False once the user has gone to main or the activity is finishing or destroyed. Every posted
     * UI callback checks it before touching views.
     */
    private boolean isConnectUiActive() {
        return !exitedToMain && !isFinishing() && !isDestroyed();
    }

    private boolean shouldHandleAutoEnter() {
        return pendingGoMain && isConnectUiActive();
    }

    private void showLoading(int messageRes) {
        if (loginLoadingOverlay != null) {
            loginLoadingOverlay.setVisibility(View.VISIBLE);
        }
        if (tvLoginLoading != null) {
            tvLoginLoading.setText(messageRes);
        }
    }

    private void hideLoading() {
        if (loginLoadingOverlay != null) {
            loginLoadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Three paths. With no auto-discovery and no saved URL there is nothing to reach, so a token
     * holder sees the form with the unreachable message. With no auto-discovery but a saved URL,
     * the token is validated directly. Otherwise the coordinator connects and reports to
     * handleConnectResult.
     */
    private void startConnect() {
        if (!prefs.isAutoDiscover() && prefs.getServerUrl().isEmpty()) {
            tvDiscoverStatus.setVisibility(View.GONE);
            if (pendingGoMain) {
                showLoginRequired(R.string.server_unreachable_check_network);
            }
            return;
        }
        if (!prefs.isAutoDiscover()) {
            tvDiscoverStatus.setVisibility(View.GONE);
            if (pendingGoMain) {
                tryAutoEnterFromToken();
            }
            return;
        }
        tvDiscoverStatus.setVisibility(View.GONE);
        ((YybaApplication) getApplication()).getConnectCoordinator()
                .connectOnColdStart(this, this::handleConnectResult);
    }

    /**
     * Fills the host and port fields from the resolved URL. The status text is set by the first
     * case that matches: several servers in the background, nothing found with the saved address
     * unreachable, health OK (hidden), mDNS ran and found nothing, or else hidden. Auto-entry is
     * then attempted if still pending.
     */
    private void handleConnectResult(ServerConnectCoordinator.ConnectResult result) {
        if (!isConnectUiActive()) {
            return;
        }
        if (result.url != null && !result.url.isEmpty()) {
            ServerAddress.loadFromUrl(etServerHost, etServerPort, result.url);
        }
        if (result.mdnsPerformed) {
            tvDiscoverStatus.setVisibility(View.VISIBLE);
        }
        if (result.multiServerBackground) {
            tvDiscoverStatus.setText(R.string.discover_multi_go_settings);
            tvDiscoverStatus.setVisibility(View.VISIBLE);
        } else if (result.servers.isEmpty() && result.savedAddressUnreachable) {
            tvDiscoverStatus.setText(R.string.discover_none);
            tvDiscoverStatus.setVisibility(View.VISIBLE);
        } else if (result.healthOk) {
            tvDiscoverStatus.setVisibility(View.GONE);
        } else if (result.mdnsPerformed && result.servers.isEmpty()) {
            tvDiscoverStatus.setText(R.string.discover_none);
            tvDiscoverStatus.setVisibility(View.VISIBLE);
        } else {
            tvDiscoverStatus.setVisibility(View.GONE);
        }
        if (shouldHandleAutoEnter()) {
            tryAutoEnterFromToken();
        }
    }

    /**
     * Guarded by both the pending check and the compareAndSet flag. The UI callback checks
     * shouldHandleAutoEnter again because the user may have left, or the form may have been shown,
     * while validation ran. VALID enters main, EXPIRED clears the session and asks for login, and
     * any other result reports the server as unreachable.
     */
    private void tryAutoEnterFromToken() {
        if (!shouldHandleAutoEnter()) {
            return;
        }
        if (!autoEnterInProgress.compareAndSet(false, true)) {
            return;
        }
        showLoading(R.string.login_entering);
        new Thread(() -> {
            try {
                ApiClient api = new ApiClient(prefs);
                ApiClient.TokenValidation validation = api.validateToken();
                runOnUiThread(() -> {
                    if (!shouldHandleAutoEnter()) {
                        return;
                    }
                    if (validation == ApiClient.TokenValidation.VALID) {
                        goMain();
                    } else if (validation == ApiClient.TokenValidation.EXPIRED) {
                        SessionManager.invalidateOnAuthFailure(this, prefs);
                        showLoginRequired(R.string.login_expired);
                    } else {
                        showLoginRequired(R.string.server_unreachable_check_network);
                    }
                });
            } finally {
                autoEnterInProgress.set(false);
            }
        }, "login-auto-enter").start();
    }

    /** 取消自动进入，显示登录表单并提示原因。 */
    private void showLoginRequired(int messageRes) {
        // Uses the same conditions as isConnectUiActive, so a late failure never reveals the form
        // after the screen has moved to main.
        if (exitedToMain || isFinishing() || isDestroyed()) {
            return;
        }
        pendingGoMain = false;
        hideLoading();
        loginCard.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * exitedToMain makes this callable only once, and it is set before MainActivity starts so that
     * any callback still queued sees it and returns.
     */
    private void goMain() {
        if (exitedToMain) {
            return;
        }
        exitedToMain = true;
        pendingGoMain = false;
        hideLoading();
        if (prefs.isAutoSync()) {
            SyncWorker.schedule(this);
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Marks the screen as left, so results from background threads that arrive after
        // destruction are dropped, and discovery is stopped along with the screen.
        exitedToMain = true;
        ((YybaApplication) getApplication()).getDiscoveryManager().stop();
        super.onDestroy();
    }
}
