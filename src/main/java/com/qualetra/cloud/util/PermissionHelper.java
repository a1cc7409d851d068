/*
 * Chooses the runtime read permissions a media category needs on the running Android version and
 * checks whether all of them are granted. From Android 13 (TIRAMISU) the granular READ_MEDIA_*
 * permissions are used, and on earlier versions each set is READ_EXTERNAL_STORAGE alone.
 */
package com.qualetra.cloud.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static String[] mediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
            };
        }
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
    }

    public static String[] audioPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * IMAGE and VIDEO use the image/video set, AUDIO uses the audio set, and DOCUMENT and OTHER
     * use the storage set. Any other value, null included, falls back to the image/video set.
     */
    public static String[] permissionsForCategory(String category) {
        if ("AUDIO".equals(category)) {
            return audioPermissions();
        }
        if ("IMAGE".equals(category)
                || "VIDEO".equals(category)) {
            return mediaPermissions();
        }
        if ("DOCUMENT".equals(category)
                || "OTHER".equals(category)) {
            return storagePermissions();
        }
        return mediaPermissions();
    }

    /**
     * On Android 13 and later this is the union of the image, video and audio permissions, and
     * before that it is the same single permission as the other sets.
     */
    public static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
            };
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Returns true only when every permission in the set is granted, and one denial makes it
     * false.
     */
    public static boolean hasMediaPermission(Context context) {
        for (String p : mediaPermissions()) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAudioPermission(Context context) {
        for (String p : audioPermissions()) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: on Android 13 or later with images and video granted but audio denied, "IMAGE"
     * returns true while "DOCUMENT" returns false.
     */
    public static boolean hasPermissionForCategory(Context context, String category) {
        for (String p : permissionsForCategory(category)) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
