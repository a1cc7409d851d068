/*
 * Reports whether the active network offers internet and has been validated by the system. It
 * returns false for a null context, a missing connectivity service, no active network or unknown
 * capabilities.
 */
package com.qualetra.cloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * 检测当前网络是否可访问互联网且已通过验证。
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static boolean hasValidatedNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Both capabilities are required, so a connected network that the system has not validated
        // counts as unavailable.
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
