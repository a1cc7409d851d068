/*
 * Clears the stored token and halts background sync after an auth failure, acting only when a
 * token exists.
 */
package com.qualetra.cloud.util;

import android.content.Context;

import com.qualetra.cloud.sync.SyncEngine;

public final class SessionManager {
    private SessionManager() {}

    public static void invalidateOnAuthFailure(Context context, PrefsManager prefs) {
        if (prefs == null || prefs.getToken() == null) return;
        prefs.clearToken();
        SyncEngine.haltBackgroundSync(context);
    }
}
