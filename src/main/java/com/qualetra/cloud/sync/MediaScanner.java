/*
 * Queries Android MediaStore for device files by category (IMAGE, VIDEO, AUDIO, DOCUMENT, OTHER)
 * and turns each row into a MediaItem holding a content URI, name, times, size and a remote path
 * from buildRemotePath. collectionForCategory picks the base collection, and then audioQuery,
 * documentQuery or an inline MEDIA_TYPE filter narrows it per category before the cursor is read.
 * scanWithPaging, collectUnsyncedInCollection, queryByUri and findByContentHash read the same
 * columns and fall back from DATE_TAKEN to the modified time. scanWithPaging stores the provider's
 * row count in rowsRead, which scanPage reads right after that call to set hasMore, so the two
 * must run in that order on the same instance. Single-file lookups go through queryByUri or
 * findByContentHash, and the remaining methods count rows or collect remote paths.
 */
package com.qualetra.cloud.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.qualetra.cloud.db.SyncRecord;
import com.qualetra.cloud.util.DocumentTypes;
import com.qualetra.cloud.util.HashUtils;
import com.qualetra.cloud.util.SyncStatusHelper;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 分页扫描 MediaStore（图片、视频、音频、文档等）
 */
public class MediaScanner {

    /**
     * A plain holder with public fields; every method here that builds one sets all fields except
     * serverMatchedPath, which nothing in this class assigns.
     */
    public static class MediaItem {
        /**
         * Built from the query's collection URI plus mediaId with ContentUris.withAppendedId, so
         * its string form depends on the collection used; on API 29 and later the audio scans read
         * the Files collection, not the Audio one.
         */
        public Uri uri;
        public long mediaId;
        public String fileName;
        /** IMAGE / VIDEO / AUDIO / DOCUMENT / OTHER */
        public String mediaType;
        /** 远程存储路径：photos/、videos/、audio/ 或 uploads/ 分类；与设备相册相对路径不同 */
        public String relativePath;
        /** 服务器列表中实际匹配到的路径 */
        public String serverMatchedPath;
        public long modifiedAt; // 毫秒时间戳
        public long takenAt;    // 拍摄时间(毫秒)，若无则用 modifiedAt
        /**
         * Byte size as the SIZE column reports it; findByContentHash uses the same column as an
         * exact-match filter for its candidates.
         */
        public long fileSize;
    }

    /**
     * hasMore is inferred from the provider's page being full, not from a count. Rows the scan
     * drops still fill that page. A page that exactly fills the limit reports true, so the next
     * call may return an empty page with hasMore false.
     */
    public static class MediaPage {
        public final List<MediaItem> items;
        public final boolean hasMore;

        public MediaPage(List<MediaItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    /**
     * Suggested limit for scanPage; scanPage itself uses whatever limit it is passed.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /** Rows the last scanWithPaging read from the provider, the ones it dropped included. */
    private int rowsRead;

    /**
     * Formats an instant as yyyy/MM in the device's default time zone, fixed once when the class
     * loads, so a file's month folder follows that zone; a file modified just before midnight on a
     * month's last day in UTC can land in the next month's folder on a device east of UTC.
     */
    private static final DateTimeFormatter MONTH_PATH_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM", Locale.getDefault())
            .withZone(ZoneId.systemDefault());

    /**
     * Concatenates images, then videos, then audio, each newest first by its own sort column;
     * DOCUMENT and OTHER are not included. Each sub-scan resets rowsRead, so after this call it
     * holds the audio row count.
     */
    public List<MediaItem> scanAll(Context context) {
        List<MediaItem> all = new ArrayList<>();
        all.addAll(scanImages(context));
        all.addAll(scanVideos(context));
        all.addAll(scanAudio(context));
        return all;
    }

    /**
     * 分页扫描指定分类
     */
    public MediaPage scanPage(Context context, String mediaType, int offset, int limit) {
        // An unrecognised type gives no collection and an empty final page; a null mediaType
        // throws NullPointerException from the switch in collectionForCategory.
        Uri collection = collectionForCategory(mediaType);
        if (collection == null) {
            return new MediaPage(new ArrayList<MediaItem>(), false);
        }

        String selection = null;
        String[] selectionArgs = null;

        // AUDIO and DOCUMENT take the collection and filter from their helpers. OTHER on API 29
        // and later keeps only Files rows whose MEDIA_TYPE is MEDIA_TYPE_NONE, while below API 29
        // it reads the whole Files collection. IMAGE and VIDEO use their own collections with no
        // filter.
        if ("AUDIO".equals(mediaType)) {
            AudioQuery aq = audioQuery();
            collection = aq.collection;
            selection = aq.selection;
            selectionArgs = aq.selectionArgs;
        } else if ("DOCUMENT".equals(mediaType)) {
            DocumentQuery dq = documentQuery();
            collection = dq.collection;
            selection = dq.selection;
            selectionArgs = dq.selectionArgs;
        } else if ("OTHER".equals(mediaType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Files.getContentUri("external");
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE)};
        }

        // The provider applies offset and limit before the DOCUMENT name check, so offset counts
        // provider rows, not returned items; a caller walking pages advances offset by limit,
        // because advancing by items.size() would re-read rows after any drop.
        List<MediaItem> items = scanWithPaging(context, collection, mediaType, selection, selectionArgs, offset, limit);
        // A full page from the provider is taken to mean more rows may follow.
        boolean hasMore = rowsRead >= limit;
        return new MediaPage(items, hasMore);
    }

    public List<MediaItem> scanImages(Context context) {
        return scan(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMAGE");
    }

    /**
     * 按 URI 直接查询单条媒体
     */
    public MediaItem queryByUri(Context context, Uri uri, String mediaType) {
        // Any null argument returns null. The same null result also covers an unknown type, a
        // missing row, a blank name and any exception, so callers cannot tell these cases apart.
        if (context == null || uri == null || mediaType == null) {
            return null;
        }
        Uri collection = collectionForCategory(mediaType);
        if (collection == null) {
            return null;
        }
        boolean useDateTaken = "IMAGE".equals(mediaType) || "VIDEO".equals(mediaType);
        // DATE_TAKEN is projected only for IMAGE and VIDEO; for the other types dateCol stays -1
        // and takenAt falls back to the modified time.
        String[] projection = useDateTaken
                ? new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.SIZE
        }
                : new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE
        };
        // The given uri is queried directly, with no selection or sort, and only its first row is
        // read.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int modCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int dateCol = useDateTaken
                    ? cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    : -1;
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            long mediaId = cursor.getLong(idCol);
            String name = cursor.getString(nameCol);
            if (name == null || name.isEmpty()) {
                return null;
            }
            // DATE_MODIFIED is in seconds and is scaled to milliseconds, so 1500 becomes 1500000;
            // DATE_TAKEN is already in milliseconds and is used as read.
            long modified = cursor.getLong(modCol) * 1000L;
            long taken = (useDateTaken && dateCol >= 0) ? cursor.getLong(dateCol) : 0L;
            // A taken time of zero or less falls back to the modified time, so takenAt is positive
            // whenever modifiedAt is.
            if (taken <= 0) {
                taken = modified;
            }
            long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
            MediaItem item = new MediaItem();
            // The returned URI is rebuilt from this category's collection and the row's _ID rather
            // than copied from the argument, so a uri from another collection comes back in this
            // category's form.
            item.uri = ContentUris.withAppendedId(collection, mediaId);
            item.mediaId = mediaId;
            item.fileName = name;
            item.mediaType = mediaType;
            item.modifiedAt = modified;
            item.takenAt = taken;
            item.fileSize = size;
            // The remote path's month comes from the modified time, not takenAt, so a photo taken
            // in one month and edited in a later one is filed under the later month.
            item.relativePath = buildRemotePath(mediaType, name, modified);
            return item;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 通过 SHA-256 在 MediaStore 中查找本机已有文件。
     * 先按 size 缩小候选（最多检查 32 个），再计算内容哈希比对。
     */
    public MediaItem findByContentHash(Context context, String mediaType, String targetSha256, long fileSize) {
        // A blank hash or a non-positive size returns null before any query, because the size
        // filter is what keeps the candidate set small.
        if (context == null || targetSha256 == null || targetSha256.isEmpty() || fileSize <= 0) {
            return null;
        }
        Uri collection = collectionForCategory(mediaType);
        if (collection == null) {
            return null;
        }
        boolean useDateTaken = "IMAGE".equals(mediaType) || "VIDEO".equals(mediaType);
        String[] projection = useDateTaken
                ? new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.SIZE
        }
                : new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE
        };
        // Only rows whose SIZE equals fileSize exactly are candidates, newest modified first, so
        // recent copies are hashed before older ones.
        String selection = MediaStore.MediaColumns.SIZE + "=?";
        String[] args = new String[]{String.valueOf(fileSize)};
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        int maxChecks = 32;
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, selection, args, sortOrder)) {
            if (cursor == null) {
                return null;
            }
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int modCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int dateCol = useDateTaken
                    ? cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    : -1;
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int checked = 0;
            // moveToNext runs before the limit test, and checked rises before the name check, so
            // blank names, unreadable streams and hashing errors each use one of the 32 checks.
            // With 40 same-size rows whose first 32 do not match, the loop returns null without
            // reading the other 8.
            while (cursor.moveToNext() && checked < maxChecks) {
                checked++;
                long mediaId = cursor.getLong(idCol);
                String name = cursor.getString(nameCol);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                Uri itemUri = ContentUris.withAppendedId(collection, mediaId);
                // Each candidate's whole content is read and hashed. try-with-resources closes the
                // stream before the item is built, whether or not the hash matches.
                try (InputStream in = context.getContentResolver().openInputStream(itemUri)) {
                    if (in == null) {
                        continue;
                    }
                    String localSha = HashUtils.sha256(in);
                    // The comparison is exact and case-sensitive, so targetSha256 must use the
                    // same string form that HashUtils.sha256 returns.
                    if (!targetSha256.equals(localSha)) {
                        continue;
                    }
                } catch (Exception ignored) {
                    continue;
                }
                MediaItem item = new MediaItem();
                item.uri = itemUri;
                item.mediaId = mediaId;
                item.fileName = name;
                item.mediaType = mediaType;
                item.modifiedAt = cursor.getLong(modCol) * 1000L;
                long taken = (useDateTaken && dateCol >= 0) ? cursor.getLong(dateCol) : 0L;
                if (taken <= 0) {
                    taken = item.modifiedAt;
                }
                item.takenAt = taken;
                item.fileSize = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                item.relativePath = buildRemotePath(mediaType, name, item.modifiedAt);
                return item;
            }
        } catch (Exception ignored) {
            return null;
        }
        // Reached when the cursor runs out, or when 32 candidates have been checked without a
        // match.
        return null;
    }

    /**
     * 扫描设备相册全量远程路径
     */
    public Set<String> collectImageRelativePaths(Context context) {
        return collectMediaRelativePaths(context, "IMAGE");
    }

    public Set<String> collectVideoRelativePaths(Context context) {
        return collectMediaRelativePaths(context, "VIDEO");
    }

    /**
     * Builds the set of remote paths that the matching rows would get, so device files can be
     * compared with server paths as strings. Two files with the same name and month collapse into
     * one entry.
     */
    public Set<String> collectMediaRelativePaths(Context context, String mediaType) {
        Set<String> paths = new HashSet<>();
        Uri collection = collectionForCategory(mediaType);
        String selection = null;
        String[] selectionArgs = null;
        // Only AUDIO swaps in the narrower audioQuery here; DOCUMENT and OTHER read the whole
        // Files collection without a filter.
        if ("AUDIO".equals(mediaType)) {
            AudioQuery aq = audioQuery();
            collection = aq.collection;
            selection = aq.selection;
            selectionArgs = aq.selectionArgs;
        }
        if (collection == null) {
            return paths;
        }
        String[] projection = new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED
        };
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                collection, projection, selection, selectionArgs, sortOrder)) {
            if (cursor == null) {
                return paths;
            }
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int modCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameCol);
                // Uses the scaled modified time, the same value the scans pass to buildRemotePath,
                // so both produce the same string for the same file.
                long modifiedAt = cursor.getLong(modCol) * 1000L;
                paths.add(buildRemotePath(mediaType, name, modifiedAt));
            }
        }
        return paths;
    }

    public List<MediaItem> scanVideos(Context context) {
        return scan(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VIDEO");
    }

    public List<MediaItem> scanAudio(Context context) {
        // Audio needs audioQuery's collection and filter, so it calls scanWithPaging directly
        // instead of scan; offset 0 with Integer.MAX_VALUE reads every row.
        AudioQuery aq = audioQuery();
        return scanWithPaging(context, aq.collection, "AUDIO", aq.selection, aq.selectionArgs,
                0, Integer.MAX_VALUE);
    }

    /**
     * On API 29 and later, selects Files rows matching at least one of ten conditions: audio media
     * type, an audio MIME type, one of three relative-path patterns or one of five name endings.
     * The ten placeholders and ten args pair by position, so a new condition needs its argument at
     * the same index. Below API 29 the plain Audio collection is used with no filter.
     */
    private static AudioQuery audioQuery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=?) OR (" + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)"
                    + " OR (" + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)";
            return new AudioQuery(
                    MediaStore.Files.getContentUri("external"),
                    selection,
                    new String[]{
                            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO),
                            "audio/%",
                            "%Record%",
                            "%record%",
                            "%Sound_recorder%",
                            "%.m4a",
                            "%.amr",
                            "%.3gp",
                            "%.aac",
                            "%.mp3"
                    }
            );
        }
        return new AudioQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    /**
     * Builds one LOWER(name) LIKE ? term per entry of DocumentTypes.EXTENSIONS, joined with OR,
     * with the argument %.ext at the same index; a list of pdf and txt gives two terms with args
     * %.pdf and %.txt. An empty list yields an empty selection string and a zero-length argument
     * array.
     */
    private static DocumentQuery documentQuery() {
        StringBuilder selection = new StringBuilder();
        String[] args = new String[DocumentTypes.EXTENSIONS.size()];
        for (int i = 0; i < DocumentTypes.EXTENSIONS.size(); i++) {
            if (i > 0) selection.append(" OR ");
            selection.append("LOWER(").append(MediaStore.MediaColumns.DISPLAY_NAME).append(") LIKE ?");
            args[i] = "%." + DocumentTypes.EXTENSIONS.get(i);
        }
        return new DocumentQuery(MediaStore.Files.getContentUri("external"), selection.toString(), args);
    }

    /**
     * Full-list scan per category. DOCUMENT and OTHER reuse scanPage at offset 0 with no practical
     * limit so they keep its filters. An unknown type gives an empty list, and a null type throws
     * NullPointerException from the switch.
     */
    public List<MediaItem> scanByCategory(Context context, String mediaType) {
        switch (mediaType) {
            case "AUDIO":
                return scanAudio(context);
            case "VIDEO":
                return scanVideos(context);
            case "IMAGE":
                return scanImages(context);
            case "DOCUMENT":
            case "OTHER":
                return scanPage(context, mediaType, 0, Integer.MAX_VALUE).items;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Base collection per category; DOCUMENT and OTHER share the generic Files collection, and
     * callers that need fewer rows add a filter. queryByUri and findByContentHash keep the Audio
     * collection for AUDIO, while the scans and counts swap in audioQuery's collection.
     */
    private Uri collectionForCategory(String mediaType) {
        switch (mediaType) {
            case "IMAGE":
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case "VIDEO":
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case "AUDIO":
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case "DOCUMENT":
            case "OTHER":
                return MediaStore.Files.getContentUri("external");
            default:
                return null;
        }
    }

    /**
     * Unfiltered full scan of one collection, newest first.
     */
    private List<MediaItem> scan(Context context, Uri collection, String mediaType) {
        return scanWithPaging(context, collection, mediaType, null, null, 0, Integer.MAX_VALUE);
    }

    private List<MediaItem> scanWithPaging(Context context, Uri collection, String mediaType,
                                           String selection, String[] selectionArgs,
                                           int offset, int limit) {
        List<MediaItem> items = new ArrayList<>();
        // Reset before the query, so a null cursor leaves 0 and scanPage then reports no more
        // pages.
        rowsRead = 0;

        boolean useDateTaken = "IMAGE".equals(mediaType)
                || "VIDEO".equals(mediaType);

        // Images and videos are ordered by capture time and everything else by modification time,
        // both newest first. Offsets are positional, so pages stay consistent only while no rows
        // are added or changed between calls.
        String sortColumn = useDateTaken
                ? MediaStore.MediaColumns.DATE_TAKEN
                : MediaStore.MediaColumns.DATE_MODIFIED;

        String[] projection = useDateTaken
                ? new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.SIZE
        }
                : new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE
        };

        Bundle queryArgs = new Bundle();
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{sortColumn});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        // Limit and offset travel with the sort in the query Bundle, so the provider does the
        // paging and this loop only filters.
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
        // With no selection both selection keys are left out, and the provider returns the whole
        // collection.
        if (selection != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }

        Cursor cursor = context.getContentResolver().query(collection, projection, queryArgs, null);
        if (cursor == null) {
            return items;
        }

        try (Cursor c = cursor) {
            rowsRead = c.getCount();
            int idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int dateModCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int dateTakenCol = useDateTaken
                    ? c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    : -1;
            int sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

            while (c.moveToNext()) {
                long id = c.getLong(idCol);
                String name = c.getString(nameCol);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                // The SQL filter matches only the name ending, so the name is checked again
                // against DocumentTypes. Rows dropped here still count toward the provider's
                // limit, so a page can hold fewer items than limit; rowsRead still counts them.
                if ("DOCUMENT".equals(mediaType) && !DocumentTypes.isDocumentFileName(name)) {
                    continue;
                }

                // Seconds to milliseconds; the remote path below uses this value, not takenAt.
                long modifiedAt = c.getLong(dateModCol) * 1000L;
                long takenAt = 0;
                if (useDateTaken && dateTakenCol >= 0) {
                    takenAt = c.getLong(dateTakenCol);
                }
                if (takenAt <= 0) {
                    takenAt = modifiedAt;
                }

                long size = 0;
                if (sizeCol >= 0) {
                    size = c.getLong(sizeCol);
                }

                MediaItem item = new MediaItem();
                item.uri = ContentUris.withAppendedId(collection, id);
                item.mediaId = id;
                item.fileName = name;
                item.mediaType = mediaType;
                item.modifiedAt = modifiedAt;
                item.takenAt = takenAt;
                item.fileSize = size;
                item.relativePath = buildRemotePath(mediaType, name, modifiedAt);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Counts rows with a one-column query with no sort or limit. Only AUDIO gets a filter here, so
     * DOCUMENT and OTHER count every row of the Files collection.
     */
    public int countMediaStoreTotal(Context context, String mediaType) {
        Uri collection = collectionForCategory(mediaType);
        if (collection == null) {
            return 0;
        }
        String selection = null;
        String[] selectionArgs = null;
        if ("AUDIO".equals(mediaType)) {
            AudioQuery aq = audioQuery();
            collection = aq.collection;
            selection = aq.selection;
            selectionArgs = aq.selectionArgs;
        }
        int count = 0;
        Bundle queryArgs = new Bundle();
        if (selection != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }
        // A null cursor leaves the count at 0; a query exception is not caught and reaches the
        // caller.
        try (Cursor cursor = context.getContentResolver().query(
                collection, new String[]{MediaStore.MediaColumns._ID}, queryArgs, null)) {
            if (cursor != null) {
                count = cursor.getCount();
            }
        }
        return count;
    }

    /**
     * Builds the whole unsynced list only to take its size, so each call costs a full scan of the
     * category.
     */
    public int countUnsynced(Context context, String mediaType, Map<String, SyncRecord> localRecordByUri) {
        return collectUnsynced(context, mediaType, localRecordByUri).size();
    }

    /**
     * Uses the same collection and filter per category as scanPage, then keeps every row that has
     * no synced record, newest first.
     */
    public List<MediaItem> collectUnsynced(Context context, String mediaType,
                                           Map<String, SyncRecord> localRecordByUri) {
        Uri collection = collectionForCategory(mediaType);
        if (collection == null) {
            return new ArrayList<>();
        }
        String selection = null;
        String[] selectionArgs = null;
        if ("AUDIO".equals(mediaType)) {
            AudioQuery aq = audioQuery();
            collection = aq.collection;
            selection = aq.selection;
            selectionArgs = aq.selectionArgs;
        } else if ("DOCUMENT".equals(mediaType)) {
            // DOCUMENT and OTHER take scanPage's filters, not the whole Files collection.
            DocumentQuery dq = documentQuery();
            collection = dq.collection;
            selection = dq.selection;
            selectionArgs = dq.selectionArgs;
        } else if ("OTHER".equals(mediaType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE)};
        }
        return collectUnsyncedInCollection(context, collection, mediaType, selection, selectionArgs, localRecordByUri);
    }

    /** 已废弃：忽略服务器路径，等同于 {@link #countUnsynced(Context, String, Map)} */
    @Deprecated
    public int countUnsynced(Context context, String mediaType, Map<String, SyncRecord> localRecordByUri,
                             Set<String> uploadedRelativePaths) {
        return countUnsynced(context, mediaType, localRecordByUri);
    }

    /**
     * Reads every matching row in one query with no limit or offset. DOCUMENT names are not
     * checked again against DocumentTypes here, so every row the SQL filter returns is a
     * candidate.
     */
    private List<MediaItem> collectUnsyncedInCollection(Context context, Uri collection, String mediaType,
                                                        String selection, String[] selectionArgs,
                                                        Map<String, SyncRecord> localRecordByUri) {
        List<MediaItem> unsynced = new ArrayList<>();
        boolean useDateTaken = "IMAGE".equals(mediaType) || "VIDEO".equals(mediaType);
        String sortColumn = useDateTaken
                ? MediaStore.MediaColumns.DATE_TAKEN
                : MediaStore.MediaColumns.DATE_MODIFIED;
        String[] projection = useDateTaken
                ? new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.SIZE
        }
                : new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE
        };

        Bundle queryArgs = new Bundle();
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{sortColumn});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        if (selection != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }
        Cursor cursor = context.getContentResolver().query(collection, projection, queryArgs, null);
        if (cursor == null) {
            return unsynced;
        }

        try (Cursor c = cursor) {
            int idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int dateModCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int dateTakenCol = useDateTaken
                    ? c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    : -1;
            int sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

            while (c.moveToNext()) {
                long id = c.getLong(idCol);
                String name = c.getString(nameCol);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                long modifiedAt = c.getLong(dateModCol) * 1000L;
                long takenAt = 0;
                if (useDateTaken && dateTakenCol >= 0) {
                    takenAt = c.getLong(dateTakenCol);
                }
                if (takenAt <= 0) {
                    takenAt = modifiedAt;
                }
                long size = sizeCol >= 0 ? c.getLong(sizeCol) : 0;

                MediaItem item = new MediaItem();
                item.uri = ContentUris.withAppendedId(collection, id);
                item.mediaId = id;
                item.fileName = name;
                item.mediaType = mediaType;
                item.modifiedAt = modifiedAt;
                item.takenAt = takenAt;
                item.fileSize = size;
                item.relativePath = buildRemotePath(mediaType, name, modifiedAt);

                // The key is the rebuilt item URI as a string, so the map must use the same
                // collection URI form; a record stored under another collection's URI for the same
                // file is not found. A null map passes a null record for every row, and
                // isSyncedByRecord decides what that means.
                SyncRecord record = localRecordByUri != null
                        ? localRecordByUri.get(item.uri.toString())
                        : null;
                if (SyncStatusHelper.isSyncedByRecord(record)) {
                    continue;
                }

                unsynced.add(item);
            }
        }
        return unsynced;
    }

    /**
     * 远程路径：
     * - IMAGE -> photos/{yyyy/MM}/xxx
     * - VIDEO -> videos/{yyyy/MM}/xxx
     * - AUDIO -> audio/{yyyy/MM}/xxx
     * - DOCUMENT / OTHER -> uploads/{分类}/{yyyy/MM}/xxx
     */
    public static String buildRemotePath(String mediaType, String fileName, long timeMillis) {
        // timeMillis is epoch milliseconds, so callers pass the modified time after it has been
        // scaled from seconds.
        String periodPath = MONTH_PATH_FORMATTER.format(Instant.ofEpochMilli(timeMillis));
        // 文档/其他一律放在 uploads/ 下
        String category;
        // A null mediaType throws NullPointerException; any type not listed, OTHER included, falls
        // through to uploads/other.
        switch (mediaType) {
            case "IMAGE":
                category = "photos";
                break;
            case "VIDEO":
                category = "videos";
                break;
            case "AUDIO":
                category = "audio";
                break;
            case "DOCUMENT":
                category = "uploads/documents";
                break;
            default:
                category = "uploads/other";
                break;
        }
        // Every type has the shape category/yyyy/MM/fileName. For example, IMAGE with "a.jpg"
        // gives "photos/yyyy/MM/a.jpg", and DOCUMENT gives "uploads/documents/yyyy/MM/a.jpg".
        return category + "/" + periodPath + "/" + fileName;
    }

    /**
     * Carries the collection, selection and positional args from audioQuery; below API 29 the
     * selection and args are both null.
     */
    private static final class AudioQuery {
        final Uri collection;
        final String selection;
        final String[] selectionArgs;

        AudioQuery(Uri collection, String selection, String[] selectionArgs) {
            this.collection = collection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    /**
     * Carries documentQuery's Files collection, its OR-joined name filter and the matching args.
     */
    private static final class DocumentQuery {
        final Uri collection;
        final String selection;
        final String[] selectionArgs;

        DocumentQuery(Uri collection, String selection, String[] selectionArgs) {
            this.collection = collection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }
}
