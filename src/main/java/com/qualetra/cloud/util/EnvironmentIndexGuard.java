/*
 * Compares the current server-and-account key with the last one stored in PrefsManager. When they
 * differ, it clears the index-only sync cache and the shared media prefetch cache, then stores the
 * new key.
 */
package com.qualetra.cloud.util;

import android.content.Context;

/** 检测登录环境变化（切换服务器/账号），清除旧环境的快照与预取缓存。 */
public final class EnvironmentIndexGuard {

    private EnvironmentIndexGuard() {}

    public static String buildKey(PrefsManager prefs) {
        return EnvironmentKey.of(prefs.getServerUrl(), prefs.getUsername());
    }

    /**
     * @return true 表示环境已变化并已清除旧缓存
     */
    public static boolean applyIfChanged(Context context, PrefsManager prefs) {
        String current = buildKey(prefs);
        // A missing server URL or username gives an empty key, which leaves both the caches and
        // the stored key untouched.
        if (current.isEmpty()) {
            return false;
        }

        String last = prefs.getLastIndexEnvironmentKey();
        // The first recorded key clears nothing.
        if (last == null || last.isEmpty()) {
            prefs.setLastIndexEnvironmentKey(current);
            return false;
        }

        if (current.equals(last)) {
            return false;
        }

        ServerSyncCache.clearIndexOnlySync(context);
        SharedMediaPrefetchCache.clear();
        prefs.setLastIndexEnvironmentKey(current);
        return true;
    }
}
