/*
 * Reads the device's MediaStore images, video and audio, plus files whose names end in a document
 * extension on Android 10 and later, and presents them as flat folder groups or as a folder tree.
 * Counting queries fetch only the name and relative path of each row and merge them into one map
 * keyed by normalized path. The tree is rebuilt from that map in memory on every call, so each
 * tree or group request rescans all four collections. File listings run one query per collection
 * filtered to a single exact relative path, then merge the rows and sort them newest first. Every
 * public method is static and takes its Context each time, and no state is kept between calls.
 */
package com.qualetra.cloud.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.qualetra.cloud.util.DocumentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query failures inside the collectors are logged and swallowed, so callers get partial or empty
 * results rather than exceptions.
 */
public class LocalFileBrowser {

    private static final String TAG = "LocalFileBrowser";

    // ==================== 数据模型 ====================

    public static class FileGroup {
        public final String relativePath;
        public final String displayPath;
        public final int fileCount;

        public FileGroup(String relativePath, int fileCount) {
            this.relativePath = relativePath;
            // Spaces out the separators for display, so "DCIM/Camera" becomes "DCIM / Camera" and
            // the root key "/" becomes " / ".
            this.displayPath = relativePath.replace("/", " / ");
            this.fileCount = fileCount;
        }
    }

    /**
     * One row from a listing query. The uri is the queried collection URI with the row id
     * appended, and both times are epoch milliseconds.
     */
    public static class MediaFile {
        public final Uri uri;
        public final long mediaId;
        public final String fileName;
        public final String mediaType;
        public final long fileSize;
        public final long modifiedAt;
        /**
         * Falls back to modifiedAt when the row has no positive capture time, so audio and
         * document rows always carry modifiedAt here.
         */
        public final long takenAt;
        /**
         * Raw column value from the cursor, not normalized, so it may keep a trailing slash or be
         * null.
         */
        public final String relativePath;

        public MediaFile(Uri uri, long mediaId, String fileName,
                         String mediaType, long fileSize,
                         long modifiedAt, long takenAt, String relativePath) {
            this.uri = uri;
            this.mediaId = mediaId;
            this.fileName = fileName;
            this.mediaType = mediaType;
            this.fileSize = fileSize;
            this.modifiedAt = modifiedAt;
            this.takenAt = takenAt;
            this.relativePath = relativePath;
        }

        public String getDisplayName() {
            return fileName;
        }
    }

    /**
     * 目录树节点
     */
    public static class DirectoryNode {
        public final String fullPath;           // 完整路径 "DCIM/Camera"
        public final String name;               // 本级名称 "Camera"
        /**
         * Both counts are mutable because buildDirectoryTree adds to directFileCount after the
         * node exists and computeTotalCounts overwrites totalFileCount afterwards.
         */
        public int directFileCount;             // 精确匹配此路径的文件数
        public int totalFileCount;              // 含所有子目录的文件总数
        /**
         * Kept in case-insensitive name order by insertSorted; lookups through findChildByName
         * stay case-sensitive.
         */
        public final List<DirectoryNode> children = new ArrayList<>();

        public DirectoryNode(String fullPath, String name, int directFileCount, int totalFileCount) {
            this.fullPath = fullPath;
            this.name = name;
            this.directFileCount = directFileCount;
            this.totalFileCount = totalFileCount;
        }

        public boolean isRoot() {
            // buildDirectoryTree creates its root with an empty path, and every other node gets a
            // non-empty path built from real segments.
            return "/".equals(fullPath) || fullPath.isEmpty();
        }
    }

    /**
     * 某目录下的直接子目录 + 直接文件
     */
    public static class DirectoryChildren {
        public final List<DirectoryNode> directories;
        public final List<MediaFile> files;

        public DirectoryChildren(List<DirectoryNode> directories, List<MediaFile> files) {
            this.directories = directories;
            this.files = files;
        }
    }

    // ==================== 目录树 API ====================

    /**
     * 构建完整目录树并返回根节点的直接子目录。
     */
    public static List<DirectoryNode> listDirectoryTree(Context context) {
        Map<String, Integer> pathCounts = new HashMap<>();
        // The map ends up keyed by normalized relative path (no trailing slash, "/" for the top
        // level) with per-path file counts.
        collectAllPathCounts(context, pathCounts);
        DirectoryNode root = buildDirectoryTree(pathCounts);
        Log.d(TAG, "listDirectoryTree: root children=" + root.children.size()
                + " totalFiles=" + root.totalFileCount);
        for (DirectoryNode child : root.children) {
            Log.d(TAG, "  dir: '" + child.fullPath + "' total=" + child.totalFileCount
                    + " direct=" + child.directFileCount + " children=" + child.children.size());
        }
        // Files sitting directly at the top level are counted on the root and logged above, but
        // they do not appear in the returned list.
        return root.children;
    }

    /**
     * 获取指定目录下的所有直接子目录 + 该目录精确路径下的文件。
     *
     * @param directoryPath 目录路径，如 "DCIM/Camera"，根目录传 "/" 或 ""
     */
    public static DirectoryChildren listDirectoryChildren(Context context, String directoryPath) {
        Map<String, Integer> pathCounts = new HashMap<>();
        // The whole tree is rebuilt from a full scan on every call, so the cost grows with the
        // total number of media files, not with the size of one folder.
        collectAllPathCounts(context, pathCounts);
        DirectoryNode root = buildDirectoryTree(pathCounts);
        DirectoryNode node = findNode(root, directoryPath);

        List<DirectoryNode> dirs = new ArrayList<>();
        List<MediaFile> files = new ArrayList<>();

        // An unknown path yields two empty lists rather than null.
        if (node != null) {
            dirs.addAll(node.children);
            // Passes the caller's path unchanged; buildPathSelection normalizes it, so
            // "DCIM/Camera/" and "DCIM/Camera" select the same rows.
            files.addAll(listFilesInExactPath(context, directoryPath));
        }
        return new DirectoryChildren(dirs, files);
    }

    // ==================== 分组 API ====================

    public static List<FileGroup> listGroups(Context context) {
        // Runs the same four collectors as collectAllPathCounts, so the group keys match the
        // tree's paths.
        Map<String, Integer> groups = new HashMap<>();
        collectGroupCounts(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, groups);
        collectGroupCounts(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, groups);
        collectGroupCounts(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, groups);
        collectDocumentGroupCounts(context, groups);

        List<Map.Entry<String, Integer>> entries = new ArrayList<>(groups.entrySet());
        // Largest group first. Collections.sort is stable, so groups with equal counts keep the
        // HashMap iteration order, which is not defined.
        Collections.sort(entries, (a, b) -> Integer.compare(b.getValue(), a.getValue()));

        List<FileGroup> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            result.add(new FileGroup(e.getKey(), e.getValue()));
        }
        return result;
    }

    public static List<MediaFile> listInGroup(Context context, String relativePath) {
        // A group key is an exact relative path, so this lists only files directly in that folder
        // and none from its subfolders.
        return listFilesInExactPath(context, relativePath);
    }

    // ==================== 核心：全量查询 + 内存树 ====================

    private static void collectAllPathCounts(Context context, Map<String, Integer> result) {
        // All four collectors add into the same map, so a path holding both images and videos gets
        // one combined count.
        collectGroupCounts(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, result);
        collectGroupCounts(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, result);
        collectGroupCounts(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, result);
        collectDocumentGroupCounts(context, result);
    }

    /**
     * 从路径→文件数的 Map 构建目录树。
     *
     * 算法：
     * 1. 按路径深度排序（浅的目录先创建），确保父节点总是在子节点之前创建
     * 2. 对每个路径逐段创建中间节点
     * 3. 叶子节点设置 directFileCount
     * 4. 从下往上递归计算 totalFileCount
     */
    private static DirectoryNode buildDirectoryTree(Map<String, Integer> pathCounts) {
        // The synthetic root has an empty path and name and collects the files whose path
        // normalized to "/".
        DirectoryNode root = new DirectoryNode("", "", 0, 0);

        // 按深度排序：浅的路径先处理，保证父节点先创建
        List<String> paths = new ArrayList<>(pathCounts.keySet());
        // Sorts shallow paths first by slash count and then alphabetically within a depth, which
        // gives a fixed processing order.
        paths.sort((a, b) -> {
            int depthA = countSlashes(a);
            int depthB = countSlashes(b);
            if (depthA != depthB) return Integer.compare(depthA, depthB);
            return a.compareTo(b);
        });

        for (String path : paths) {
            // "DCIM/Camera" splits into ["DCIM", "Camera"], while "/" yields no non-empty segment,
            // so its count lands on the root itself.
            String[] segments = path.split("/");
            DirectoryNode current = root;
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];
                // Skips empty pieces produced by a leading or doubled slash, so "/A" and "A" walk
                // to the same node.
                if (seg.isEmpty()) continue;

                if (builder.length() > 0) builder.append("/");
                builder.append(seg);
                String pathSoFar = builder.toString();

                // Intermediate folders that hold no files themselves are created here with a
                // direct count of 0.
                DirectoryNode child = findChildByName(current, seg);
                if (child == null) {
                    child = new DirectoryNode(pathSoFar, seg, 0, 0);
                    insertSorted(current.children, child);
                }
                current = child;
            }

            // 设置叶子节点的直接文件数
            int count = pathCounts.getOrDefault(path, 0);
            // Adds instead of assigning because distinct keys can reach the same node. For
            // example, "A" with 2 files and "/A" with 3 files give node A a direct count of 5.
            current.directFileCount += count;
        }

        // 计算 totalFileCount
        computeTotalCounts(root);
        // Example: {"/":1, "DCIM":2, "DCIM/Camera":5} gives Camera a total of 5, DCIM a total of 7
        // and the root a total of 8.
        return root;
    }

    /** 递归计算每个节点的 totalFileCount */
    private static void computeTotalCounts(DirectoryNode node) {
        // Post-order walk: each child's total is finished before it is added to the parent. The
        // recursion depth equals the deepest path.
        int total = node.directFileCount;
        for (DirectoryNode child : node.children) {
            computeTotalCounts(child);
            total += child.totalFileCount;
        }
        node.totalFileCount = total;
    }

    /** 在父节点的 children 中查找同名节点 */
    private static DirectoryNode findChildByName(DirectoryNode parent, String name) {
        // Linear scan with case-sensitive equality, so "Camera" and "camera" become separate
        // sibling nodes.
        for (DirectoryNode child : parent.children) {
            if (child.name.equals(name)) return child;
        }
        return null;
    }

    /** 按名称排序插入，保持 children 列表有序 */
    private static void insertSorted(List<DirectoryNode> list, DirectoryNode node) {
        // Finds the first child whose name is not smaller, ignoring case. For children [Alarms,
        // Music], inserting "DCIM" stops at Music and inserts at index 1; a case-only tie goes
        // before the existing entry.
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.compareToIgnoreCase(node.name) < 0) {
                index = i + 1;
            } else {
                break;
            }
        }
        list.add(index, node);
    }

    private static int countSlashes(String path) {
        // The slash count serves as the depth key for the sort in buildDirectoryTree; "/" counts
        // as depth 1 and "DCIM" as depth 0.
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') count++;
        }
        return count;
    }

    /** 在树中按路径查找节点 */
    private static DirectoryNode findNode(DirectoryNode root, String path) {
        // Null, empty and "/" all mean the root, matching what normalizePath does for queries.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return root;
        }
        String[] segments = path.split("/");
        DirectoryNode current = root;
        for (String seg : segments) {
            if (seg.isEmpty()) continue;
            current = findChildByName(current, seg);
            // Returns null as soon as any segment is missing, so a partly matching path does not
            // return an ancestor.
            if (current == null) return null;
        }
        return current;
    }

    /**
     * 查询指定精确路径下的所有文件。
     */
    private static List<MediaFile> listFilesInExactPath(Context context, String relativePath) {
        // A null context gives an empty list here, while the tree and group paths let the
        // collectors catch the failure instead.
        if (context == null) return new ArrayList<>();
        List<MediaFile> result = new ArrayList<>();

        collectFilesInGroup(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMAGE", relativePath, result);
        collectFilesInGroup(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VIDEO", relativePath, result);
        collectFilesInGroup(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "AUDIO", relativePath, result);
        collectDocumentFilesInGroup(context, relativePath, result);

        // Newest first by capture time, or by modification time when there is none. This re-sort
        // is needed because the four queries each return their own ordering and are simply
        // concatenated.
        Collections.sort(result, (a, b) -> {
            long ta = a.takenAt > 0 ? a.takenAt : a.modifiedAt;
            long tb = b.takenAt > 0 ? b.takenAt : b.modifiedAt;
            return Long.compare(tb, ta);
        });

        return result;
    }

    // ==================== 查询辅助方法 ====================

    /**
     * 构建精确路径的 WHERE 条件。
     * 根目录额外匹配空字符串和 NULL。
     */
    private static String buildPathSelection(String relativePath, List<String> selectionArgs) {
        // Clears the list first because its contents must line up one-to-one with the "?"
        // placeholders in the returned clause.
        selectionArgs.clear();
        String normalized = normalizePath(relativePath);
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        selection.append("relative_path = ?");
        // The first placeholder always takes the normalized form, for example "DCIM/Camera".
        selectionArgs.add(normalized);

        // 兼容尾斜杠变体
        // 根目录时额外匹配 NULL 和 ""
        if (!"/".equals(normalized)) {
            selection.append(" OR relative_path = ?");
            // The second takes the trailing-slash form, for example "DCIM/Camera/", so rows match
            // whichever form the stored column uses.
            selectionArgs.add(normalized + "/");
        } else {
            // Root selection: placeholder values are "/" then "", and NULL needs IS NULL because
            // "= ?" never matches NULL in SQL.
            selection.append(" OR relative_path = ? OR relative_path IS NULL");
            selectionArgs.add("");  // 空字符串
        }

        selection.append(")");
        return selection.toString();
    }

    // ==================== 底层查询方法 ====================

    private static void collectGroupCounts(Context context, Uri uri,
                                            Map<String, Integer> groups) {
        // Only the name and path are fetched because this pass only counts rows.
        String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
        };

        try (Cursor cursor = context.getContentResolver().query(
                uri, projection, null, null, null)) {
            // A null cursor leaves the map unchanged, and that collection simply contributes no
            // counts.
            if (cursor == null) return;

            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIdx);
                // Rows without a display name are skipped, matching the filter used by the listing
                // queries.
                if (name == null || name.isEmpty()) continue;
                String path = cursor.getString(pathIdx);
                // A missing path is treated as the top level so it merges into the "/" key.
                if (path == null || path.isEmpty()) path = "/";
                // merge starts each new path at 1 and adds 1 for every further row with that path.
                groups.merge(normalizePath(path), 1, Integer::sum);
            }
        } catch (Exception e) {
            // Rows merged before a failure stay in the map, so the counts can be partial.
            Log.e(TAG, "collectGroupCounts failed for " + uri, e);
        }
    }

    private static void collectDocumentGroupCounts(Context context,
                                                    Map<String, Integer> groups) {
        // Returns without counting below Android 10, where the relative_path column used here is
        // not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        StringBuilder sel = new StringBuilder();
        List<String> args = new ArrayList<>();
        // Builds one LIKE clause per extension, joined by OR, and compares against the lowercased
        // display name so extension case does not matter.
        for (int i = 0; i < DocumentTypes.EXTENSIONS.size(); i++) {
            if (i > 0) sel.append(" OR ");
            sel.append("LOWER(_display_name) LIKE ?");
            // "%." plus the extension matches names ending in that extension, for example
            // "report.PDF" when the extension is "pdf".
            args.add("%." + DocumentTypes.EXTENSIONS.get(i));
        }

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.RELATIVE_PATH
                },
                sel.toString(),
                args.toArray(new String[0]),
                null)) {
            if (cursor == null) return;

            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIdx);
                if (name == null || name.isEmpty()) continue;
                String path = cursor.getString(pathIdx);
                if (path == null || path.isEmpty()) path = "/";
                groups.merge(normalizePath(path), 1, Integer::sum);
            }
        } catch (Exception e) {
            Log.e(TAG, "collectDocumentGroupCounts failed", e);
        }
    }

    private static void collectFilesInGroup(Context context, Uri uri, String mediaType,
                                             String relativePath, List<MediaFile> out) {
        List<String> selArgs = new ArrayList<>();
        String selection = buildPathSelection(relativePath, selArgs);

        // Only image and video rows get the capture-time column; the audio projection leaves it
        // out.
        boolean hasTaken = "IMAGE".equals(mediaType) || "VIDEO".equals(mediaType);

        String[] projection;
        if (hasTaken) {
            projection = new String[]{
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.RELATIVE_PATH,
            };
        } else {
            projection = new String[]{
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.RELATIVE_PATH,
            };
        }

        Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                selArgs.toArray(new String[0]));
        // The provider sorts by modification time, but listFilesInExactPath re-sorts the merged
        // result anyway.
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[]{MediaStore.MediaColumns.DATE_MODIFIED});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

        // Uses the Bundle form of query so that both the selection and the sort are passed as
        // query arguments.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, queryArgs, null)) {
            if (cursor == null) return;

            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int modIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int pathIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
            // -1 marks the capture-time column as absent for audio, and the read below then falls
            // back to 0.
            int takenIdx = hasTaken ? cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN) : -1;

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                String fileName = cursor.getString(nameIdx);
                if (fileName == null || fileName.isEmpty()) continue;

                long modifiedSeconds = cursor.getLong(modIdx);
                // DATE_MODIFIED is stored in seconds; multiplying by 1000 puts it on the same
                // millisecond scale as DATE_TAKEN.
                long modifiedAt = modifiedSeconds * 1000;
                long takenAt = (hasTaken && takenIdx >= 0) ? cursor.getLong(takenIdx) : 0;
                // Zero or negative capture times fall back to modifiedAt, so the later sort always
                // has a usable time.
                if (takenAt <= 0) takenAt = modifiedAt;
                long fileSize = sizeIdx >= 0 ? cursor.getLong(sizeIdx) : 0;
                String path = cursor.getString(pathIdx);

                // The item URI is the queried collection URI with the row id appended, for example
                // the images URI plus "/42".
                Uri fileUri = ContentUris.withAppendedId(uri, id);
                out.add(new MediaFile(fileUri, id, fileName, mediaType, fileSize,
                        modifiedAt, takenAt, path));
            }
        } catch (Exception e) {
            // Rows added to out before a failure remain there, so the listing can be partial.
            Log.e(TAG, "collectFilesInGroup failed for " + mediaType, e);
        }
    }

    private static void collectDocumentFilesInGroup(Context context, String relativePath,
                                                     List<MediaFile> out) {
        // Like the document counter, this lists nothing below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        List<String> selArgs = new ArrayList<>();
        String pathSel = buildPathSelection(relativePath, selArgs);

        StringBuilder docSel = new StringBuilder("(");
        List<String> docArgs = new ArrayList<>();
        for (int i = 0; i < DocumentTypes.EXTENSIONS.size(); i++) {
            if (i > 0) docSel.append(" OR ");
            docSel.append("LOWER(_display_name) LIKE ?");
            docArgs.add("%." + DocumentTypes.EXTENSIONS.get(i));
        }
        // Combines the clauses as (extension OR …) AND (path clauses), so the extension
        // placeholders come first.
        docSel.append(") AND ").append(pathSel);
        // Path arguments are appended after the extension arguments to match the placeholder order
        // built just above.
        docArgs.addAll(selArgs);

        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.RELATIVE_PATH,
        };

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                docSel.toString(),
                docArgs.toArray(new String[0]),
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) return;

            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int modIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int pathIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                String fileName = cursor.getString(nameIdx);
                if (fileName == null || fileName.isEmpty()) continue;

                long modifiedAt = cursor.getLong(modIdx) * 1000;
                long fileSize = sizeIdx >= 0 ? cursor.getLong(sizeIdx) : 0;
                String path = cursor.getString(pathIdx);

                // Document URIs are built on the generic files collection because that is the
                // collection these rows were read from.
                Uri fileUri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"), id);
                // Documents have no capture time, so modifiedAt fills both time fields.
                out.add(new MediaFile(fileUri, id, fileName, "DOCUMENT", fileSize,
                        modifiedAt, modifiedAt, path));
            }
        } catch (Exception e) {
            Log.e(TAG, "collectDocumentFilesInGroup failed for " + relativePath, e);
        }
    }

    private static String normalizePath(String path) {
        // Null, empty and "/" all collapse to the "/" key used for the top level.
        if (path == null || path.isEmpty() || "/".equals(path)) return "/";
        // Strips a single trailing slash, so "DCIM/Camera/" becomes "DCIM/Camera" while "A//"
        // becomes "A/".
        if (path.endsWith("/")) return path.substring(0, path.length() - 1);
        return path;
    }
}
