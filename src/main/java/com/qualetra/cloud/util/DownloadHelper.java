/*
 * Saves content into shared device storage, using MediaStore inserts on API 29+ and direct file
 * writes below that. saveToDownloads puts arbitrary bytes, or whatever a StreamWriter emits, into
 * the Downloads area. saveMediaFromFile picks the image or video route by the serverPath prefix;
 * both copy a local source file into Pictures or Movies under GALLERY_ROOT and return a
 * SavedMedia. On API 29+ each new entry stays marked pending until its bytes are written. Legacy
 * paths go through resolveInside so targets stay inside their base directory, and every copy
 * shares the copyStream loop.
 */
package com.qualetra.cloud.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadHelper {
    private static final String GALLERY_ROOT = "星河网盘";
    /**
     * Size of the one chunk that copyStream allocates and refills on each read: 65536 bytes, which
     * is 64 KiB.
     */
    private static final int BUFFER_SIZE = 65536;

    private DownloadHelper() {
    }

    /**
     * Wraps the array in a StreamWriter that writes it in a single call, so a null array fails
     * here before any entry or file is created.
     */
    public static void saveToDownloads(Context context, String serverPath, byte[] content) throws Exception {
        if (content == null) throw new IllegalStateException("下载内容为空");
        saveToDownloads(context, serverPath, out -> out.write(content));
    }

    /**
     * On API 29+ the whole serverPath, folder parts included, becomes DISPLAY_NAME. Below that,
     * serverPath is resolved as a path under the public Downloads directory. The writer runs once
     * against a stream that this method opens and closes, and any exception it throws is rethrown
     * to the caller.
     */
    public static void saveToDownloads(Context context, String serverPath, StreamWriter writer) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, serverPath);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(serverPath));
            // The pending flag keeps the entry hidden from other apps while it is incomplete; it
            // is cleared only after the stream has closed without error.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("无法写入下载目录");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("无法打开输出流");
                writer.writeTo(out);
            } catch (Exception e) {
                // A failed write leaves no hidden partial entry behind.
                context.getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Clearing first means the update sends only IS_PENDING = 0 rather than resending the
            // name and type.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建下载目录");
            // Throws if serverPath canonically escapes the Downloads directory, for example
            // "../x.bin".
            File out = resolveInside(dir, serverPath);
            // A serverPath with folders, such as "uploads/documents/a.pdf", needs them created.
            if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
                throw new IllegalStateException("无法创建下载目录");
            }
            // FileOutputStream replaces any existing file with the same name.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                writer.writeTo(fos);
            }
        }
    }

    /**
     * The match is by case-sensitive prefix only, so "videos/a.mp4" takes the video route while
     * "Videos/a.mp4" or an audio path takes the image route. A null serverPath throws
     * NullPointerException.
     */
    public static SavedMedia saveMediaFromFile(Context context, String serverPath, String displayName,
                                               File source) throws Exception {
        if (serverPath.startsWith("videos/")) {
            return saveVideoFromFile(context, serverPath, displayName, source);
        }
        return saveImageFromFile(context, serverPath, displayName, source);
    }

    private static SavedMedia saveImageFromFile(Context context, String serverPath, String displayName,
                                                File source) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(displayName));
            // The folder of serverPath, without the file name, goes below GALLERY_ROOT. For
            // example, directory "Pictures" and serverPath "a/b.jpg"
            // give "Pictures/" + GALLERY_ROOT + "/a".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, galleryRelativePath(Environment.DIRECTORY_PICTURES, serverPath));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = context.getContentResolver().insert(collection, values);
            if (uri == null) throw new IllegalStateException("无法写入相册");
            // Resources open in order, so if the source file cannot be opened, the already opened
            // output stream is still closed.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri);
                 InputStream in = new FileInputStream(source)) {
                if (out == null) throw new IllegalStateException("无法打开输出流");
                copyStream(in, out);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            // Reads the trailing numeric segment of the inserted content Uri; ".../media/42" gives
            // 42.
            long mediaId = ContentUris.parseId(uri);
            // meta[0] is the size in bytes and meta[1] the modification time in milliseconds.
            long[] meta = queryMediaMeta(context, uri);
            return new SavedMedia(uri, mediaId, displayName, meta[0], meta[1], "IMAGE");
        } else {
            File out = legacyGalleryFile(Environment.DIRECTORY_PICTURES, serverPath, displayName);
            copyFile(source, out);
            Uri uri = Uri.fromFile(out);
            // No MediaStore row is involved on this route, so mediaId is 0 and the size and time
            // come from the written file.
            return new SavedMedia(uri, 0L, displayName, out.length(), out.lastModified(), "IMAGE");
        }
    }

    /**
     * Same steps as the image route, but targeting the Video collection and DIRECTORY_MOVIES, with
     * mediaType "VIDEO".
     */
    private static SavedMedia saveVideoFromFile(Context context, String serverPath, String displayName,
                                                File source) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(displayName));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, galleryRelativePath(Environment.DIRECTORY_MOVIES, serverPath));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri uri = context.getContentResolver().insert(collection, values);
            if (uri == null) throw new IllegalStateException("无法写入视频库");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri);
                 InputStream in = new FileInputStream(source)) {
                if (out == null) throw new IllegalStateException("无法打开输出流");
                copyStream(in, out);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            long mediaId = ContentUris.parseId(uri);
            long[] meta = queryMediaMeta(context, uri);
            return new SavedMedia(uri, mediaId, displayName, meta[0], meta[1], "VIDEO");
        } else {
            return saveVideoFromFileLegacy(serverPath, displayName, source);
        }
    }

    /** Android 9 及以下：复制到公共视频目录 */
    private static SavedMedia saveVideoFromFileLegacy(String serverPath, String displayName,
                                                      File source) throws Exception {
        File out = legacyGalleryFile(Environment.DIRECTORY_MOVIES, serverPath, displayName);
        copyFile(source, out);
        Uri uri = Uri.fromFile(out);
        return new SavedMedia(uri, 0L, displayName, out.length(), out.lastModified(), "VIDEO");
    }

    /**
     * Returns {size, dateMs}. If the cursor is null, has no row, or the query throws, it falls
     * back to 0 and the current time. DATE_MODIFIED is in seconds, so 5 becomes 5000 ms.
     */
    private static long[] queryMediaMeta(Context context, Uri uri) {
        long size = 0L, dateMs = System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(0);
                dateMs = cursor.getLong(1) * 1000L;
            }
        } catch (Exception ignored) {}
        return new long[]{size, dateMs};
    }

    /**
     * slash > 0 drops the folder when there is no slash or only a leading one: "a.jpg" and
     * "/a.jpg" both give directoryType + "/" + GALLERY_ROOT.
     */
    private static String galleryRelativePath(String directoryType, String serverPath) {
        int slash = serverPath.lastIndexOf('/');
        return directoryType + "/" + GALLERY_ROOT + (slash > 0 ? "/" + serverPath.substring(0, slash) : "");
    }

    /** 旧版存储：在公共目录下创建相册子目录并返回目标文件 */
    private static File legacyGalleryFile(String mediaDir, String serverPath, String displayName) throws Exception {
        // "a/b/c.jpg" gives subDir "a/b", and "/c.jpg" gives an empty subDir, so the file lands
        // directly in root. The file name always comes from displayName, and both subDir and
        // displayName pass through resolveInside.
        int slash = serverPath.lastIndexOf('/');
        String subDir = slash >= 0 ? serverPath.substring(0, slash) : "";
        File root = new File(Environment.getExternalStoragePublicDirectory(mediaDir), GALLERY_ROOT);
        File dir = subDir.isEmpty() ? root : resolveInside(root, subDir);
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建相册目录");
        return resolveInside(dir, displayName);
    }

    /** 解析 base 下的子路径，结果必须位于 base 目录之内 */
    private static File resolveInside(File base, String child) throws Exception {
        File target = new File(base, child);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IllegalStateException("无效的文件路径");
        }
        return target;
    }

    private static void copyFile(File source, File dest) throws Exception {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies until read returns -1 and then flushes; neither stream is closed here. Empty input
     * writes nothing.
     */
    public static void copyStream(InputStream input, OutputStream output) throws Exception {
        byte[] buf = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buf)) != -1) {
            output.write(buf, 0, read);
        }
        output.flush();
    }

    /**
     * Matches suffixes after lowercasing, so "IMG.JPEG" gives "image/jpeg" and ".heif" also maps
     * to "image/heic". Null, an unknown suffix or "a.mp4.part" gives "application/octet-stream".
     */
    static String guessMimeType(String name) {
        if (name == null) return "application/octet-stream";
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".3gp")) return "video/3gpp";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".heic") || lower.endsWith(".heif")) return "image/heic";
        if (lower.endsWith(".bmp")) return "image/bmp";
        return "application/octet-stream";
    }

    /**
     * Receives the destination stream from saveToDownloads. Throwing from writeTo aborts the save,
     * and on API 29+ the pending Downloads entry is then deleted.
     */
    @FunctionalInterface
    public interface StreamWriter {
        void writeTo(OutputStream out) throws Exception;
    }

    public static final class SavedMedia {
        public final Uri uri;
        public final long mediaId;
        public final String fileName;
        public final long fileSize;
        public final long modifiedAtMs;
        public final String mediaType;

        SavedMedia(Uri uri, long mediaId, String fileName, long fileSize, long modifiedAtMs, String mediaType) {
            this.uri = uri;
            this.mediaId = mediaId;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.modifiedAtMs = modifiedAtMs;
            this.mediaType = mediaType;
        }
    }
}
