/*
 * Picks the server address by chaining a health probe and a discovery step. connectOnColdStart
 * reads the saved URL, probes it on a single background thread, and then continues on the main
 * thread. There it either reports the saved URL as healthy or falls through to discover.
 * connectManualRediscover goes straight to discover. discover hands the activity to
 * ServerDiscoveryManager's picker and turns its answer into a ConnectResult, which sets healthOk
 * only when the chosen URL is among the discovered servers.
 */
package com.qualetra.cloud.discovery;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.cloud.util.PrefsManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连接服务器：冷启动先探测已保存地址（/api/health），不可达再走 mDNS 发现；手动“重新发现”总是走 mDNS。
 * Each call answers its own callback once, on the main thread.
 */
public class ServerConnectCoordinator {

    public interface Callback {
        void onResult(ConnectResult result);
    }

    public static final class ConnectResult {
        /** The server to use; "" when none. */
        public final String url;
        /** Servers that discovery found (already health-checked); never null. */
        public final List<NsdServerDiscovery.DiscoveredServer> servers;
        /**
         * Holds the auto-discover setting read when discovery began; false on the healthy
         * cold-start path, where no discovery runs.
         */
        public final boolean mdnsPerformed;
        /**
         * On cold start, the saved URL answered its probe; after discovery, the chosen URL matched
         * one of the returned servers.
         */
        public final boolean healthOk;
        /**
         * Only ever true on cold start, and only when a non-empty saved URL failed its probe.
         */
        public final boolean savedAddressUnreachable;
        public final boolean multiServerBackground;

        ConnectResult(String url, List<NsdServerDiscovery.DiscoveredServer> servers, boolean mdnsPerformed,
                      boolean healthOk, boolean savedAddressUnreachable, boolean multiServerBackground) {
            this.url = url;
            this.servers = servers;
            this.mdnsPerformed = mdnsPerformed;
            this.healthOk = healthOk;
            this.savedAddressUnreachable = savedAddressUnreachable;
            this.multiServerBackground = multiServerBackground;
        }
    }

    private final PrefsManager prefs;
    private final ServerDiscoveryManager discoveryManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs probes one after another, so two quick cold-start calls are answered in
     * the order they were made.
     */
    private final ExecutorService probeExecutor = Executors.newSingleThreadExecutor();

    public ServerConnectCoordinator(Context context, ServerDiscoveryManager discoveryManager) {
        this.prefs = new PrefsManager(context.getApplicationContext());
        this.discoveryManager = discoveryManager;
    }

    public void connectOnColdStart(Activity activity, Callback callback) {
        String saved = prefs.getServerUrl();
        probeExecutor.execute(() -> {
            boolean healthy = HealthChecker.probe(saved);
            // The callback and any discovery start on the main thread, whichever thread ran the
            // probe.
            mainHandler.post(() -> {
                if (healthy) {
                    callback.onResult(new ConnectResult(saved, Collections.emptyList(),
                            false, true, false, false));
                } else {
                    // An empty saved address counts as never configured, not unreachable. For
                    // example, a first launch with nothing saved runs discovery with
                    // savedAddressUnreachable false.
                    discover(activity, false, !saved.isEmpty(), callback);
                }
            });
        });
    }

    public void connectManualRediscover(Activity activity, Callback callback) {
        discover(activity, true, false, callback);
    }

    /** The address ApiClient uses. */
    public String getResolvedUrl() {
        return prefs.getServerUrl();
    }

    private void discover(Activity activity, boolean manualRediscover, boolean savedUnreachable, Callback callback) {
        // With auto-discover off the manager answers at once with the saved URL and runs no scan.
        boolean mdns = prefs.isAutoDiscover();
        discoveryManager.discoverWithPicker(activity, manualRediscover, (servers, selectedUrl, flags) -> {
            String url = selectedUrl != null ? selectedUrl : "";
            boolean healthOk = false;
            for (NsdServerDiscovery.DiscoveredServer server : servers) {
                // OR-accumulates a match. With two servers found and the second one selected,
                // healthOk ends true. With no servers, or a selection that is not among them, it
                // stays false.
                healthOk |= server.url.equals(url);
            }
            // A rediscovery that found nothing to use reports no URL, not the unchanged saved one.
            if (manualRediscover && !healthOk) {
                url = "";
            }
            callback.onResult(new ConnectResult(url, servers, mdns, healthOk, savedUnreachable,
                    flags.multiServerBackground));
        });
    }
}
