/*
 * Holds one multi-image preview session in static fields shared across the whole process. A
 * session holds either local URIs or cloud paths with optional owner ids. Each setter copies the
 * given lists, replaces the other kind with empty lists and clamps a negative start index to 0.
 * Getters return the stored lists themselves, and clear resets everything to empty lists and index
 * 0.
 */
package com.qualetra.cloud.ui;

import java.util.ArrayList;
import java.util.List;

/** 多图预览会话数据。 */
public final class MediaPreviewStore {
    private static List<String> localUris = new ArrayList<>();
    private static List<String> cloudPaths = new ArrayList<>();
    private static List<Long> cloudOwnerIds = new ArrayList<>();
    private static int startIndex;

    private MediaPreviewStore() {}

    public static void setLocalSession(List<String> uris, int index) {
        localUris = uris != null ? new ArrayList<>(uris) : new ArrayList<>();
        cloudPaths = new ArrayList<>();
        cloudOwnerIds = new ArrayList<>();
        // Only the lower bound is clamped; an index past the end of the list is stored as given.
        startIndex = Math.max(0, index);
    }

    public static void setCloudSession(List<String> paths, List<Long> ownerIds, int index) {
        cloudPaths = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
        cloudOwnerIds = ownerIds != null ? new ArrayList<>(ownerIds) : new ArrayList<>();
        localUris = new ArrayList<>();
        startIndex = Math.max(0, index);
    }

    public static void setCloudSession(List<String> paths, int index) {
        setCloudSession(paths, null, index);
    }

    public static List<String> getLocalUris() { return localUris; }
    public static List<String> getCloudPaths() { return cloudPaths; }
    public static List<Long> getCloudOwnerIds() { return cloudOwnerIds; }
    public static int getStartIndex() { return startIndex; }

    public static void clear() {
        localUris = new ArrayList<>();
        cloudPaths = new ArrayList<>();
        cloudOwnerIds = new ArrayList<>();
        startIndex = 0;
    }
}
