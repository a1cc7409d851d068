/*
 * Builds one server discovery manager and one connect coordinator when the process starts, and
 * hands out those same instances through getters so every caller shares them.
 */
package com.qualetra.cloud;

import android.app.Application;

import com.qualetra.cloud.discovery.ServerConnectCoordinator;
import com.qualetra.cloud.discovery.ServerDiscoveryManager;

public class YybaApplication extends Application {
    private ServerDiscoveryManager discoveryManager;
    private ServerConnectCoordinator connectCoordinator;

    @Override
    public void onCreate() {
        super.onCreate();
        discoveryManager = new ServerDiscoveryManager(this);
        // Must follow the line above, because the coordinator is given the discovery manager and
        // would get null otherwise.
        connectCoordinator = new ServerConnectCoordinator(this, discoveryManager);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public ServerDiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public ServerConnectCoordinator getConnectCoordinator() {
        return connectCoordinator;
    }
}
