package com.qualetra.cloud.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 以“型号”为默认设备名，支持用户自定义
 * <p>
 * An empty stored name counts as unset, so the model name is written over it. A name that
 * cleans to nothing falls back to FALLBACK, so callers never get an empty string.
 */
public final class DeviceNameProvider {

    private static final String PREFS_NAME = "yyba_cloud_prefs";
    private static final String KEY_DEVICE_NAME = "phone_backup_device_name";
    private static final int MAX_LENGTH = 32;
    private static final String FALLBACK = "Android设备";

    private final SharedPreferences prefs;

    public DeviceNameProvider(Context ctx) {
        this.prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 读取设备名；首次自动写入 Build.MODEL */
    public String getDeviceName() {
        String stored = prefs.getString(KEY_DEVICE_NAME, null);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        String model = Build.MODEL != null ? Build.MODEL : "";
        String name = clean(model);
        if (name.isEmpty()) {
            name = FALLBACK;
        }
        // The model name is saved on first read, so later calls return the saved value even if
        // Build.MODEL differs.
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply();
        return name;
    }

    /** 保存用户自定义设备名，返回清洗后的结果 */
    public String setDeviceName(String raw) {
        String name = clean(raw == null ? "" : raw);
        if (name.isEmpty()) {
            name = FALLBACK;
        }
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply();
        return name;
    }

    /** 去除路径非法字符、首尾空白/点、限长 */
    static String clean(String raw) {
        // Example: " a/b. " becomes "a_b": it is trimmed, the slash is replaced and the trailing
        // dot removed.
        if (raw == null || raw.isEmpty()) return "";
        // 统一替换路径非法字符为下划线
        String s = raw.trim()
                .replaceAll("[/\\\\:*?\"<>|]", "_")
                .replaceAll("^[. ]+|[. ]+$", "");
        if (s.length() > MAX_LENGTH) {
            // Cutting at 32 can leave a dot or space at the end, so it is stripped again. The
            // result may be shorter than 32.
            s = s.substring(0, MAX_LENGTH).replaceAll("[. ]+$", "");
        }
        return s;
    }
}
