/*
 * Serves the "media" authority from one SQLite table in media.db and real files under root:
 * install registers the provider and creates the table, add and insert write rows, and target
 * turns each URI into a WHERE clause and arguments that query, update, delete and openFile share
 * before any caller selection is ANDed on. Deletion through call gives a PendingIntent whose
 * intent confirmDelete later replays as resolver deletes.
 */
package com.qualetra.cloud.stub;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: a content
 * provider backed by SQLite and real files under a folder. It answers the app's queries of
 * content://media/external/{images,video,audio}/media, /file and /downloads (SQL selection, sort
 * columns, limit and offset from Bundle arguments), inserts, updates, deletes and opens files, and
 * the delete request that MediaStore.createDeleteRequest asks for: the files go when the host
 * confirms it, as the system's dialog does when the user accepts.
 * Registered by the host (tests, the app's start) with {@link #install}, seeded with {@link #add}.
 */
public final class MediaStoreStandIn extends ContentProvider {

    public static final String ACTION_CONFIRM_DELETE = "com.qualetra.cloud.stub.CONFIRM_DELETE";
    private static final String EXTRA_URIS = "uris";
    private static final String TABLE = "files";

    private SQLiteDatabase db;
    private File root;

    public static MediaStoreStandIn install(File root) {
        MediaStoreStandIn provider = org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        provider.root = root;
        root.mkdirs();
        provider.db = SQLiteDatabase.openDatabase(new File(root, "media.db").getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        provider.db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " relative_path TEXT, _size INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " mime_type TEXT, media_type INTEGER, is_pending INTEGER DEFAULT 0, _data TEXT)");
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Puts a file on the phone: writes its bytes and indexes it; returns its content URI. */
    public Uri add(String relativePath, String name, String mimeType, byte[] bytes, long modifiedMs, long takenMs) {
        File file = new File(new File(root, relativePath), name);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        v.put(MediaStore.MediaColumns.SIZE, bytes.length);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedMs / 1000);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, takenMs);
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaTypeOf(mimeType));
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = db.insert(TABLE, null, v);
        return ContentUris.withAppendedId(collectionOf(mediaTypeOf(mimeType)), id);
    }

    private static int mediaTypeOf(String mime) {
        if (mime == null) return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mime.startsWith("image/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (mime.startsWith("video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (mime.startsWith("audio/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    private static Uri collectionOf(int mediaType) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default: return MediaStore.Files.getContentUri("external");
        }
    }

    /** The content URI of a finished (not pending) file on the phone, or null. */
    public Uri find(String relativePath, String name) {
        try (Cursor c = db.query(TABLE, new String[]{"_id", "media_type"},
                "relative_path = ? AND _display_name = ? AND is_pending = 0",
                new String[]{relativePath, name}, null, null, null)) {
            return c.moveToFirst() ? ContentUris.withAppendedId(collectionOf(c.getInt(1)), c.getLong(0)) : null;
        }
    }

    /** The rows a URI names: a collection (with its type filter) or one item (its id). */
    private static final class Target {
        String where = "1=1";
        final List<String> args = new ArrayList<>();
        String kind;
        int mediaType = -1;
    }

    private static Target target(Uri uri) {
        // /<volume>/{images,video,audio}/media[/id], /<volume>/file[/id], /<volume>/downloads[/id]
        List<String> seg = uri.getPathSegments();
        Target t = new Target();
        t.kind = seg.size() > 1 ? seg.get(1) : "file";
        int idIndex;
        switch (t.kind) {
            case "images": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; idIndex = 3; break;
            case "video": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO; idIndex = 3; break;
            case "audio": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO; idIndex = 3; break;
            case "downloads": t.where = "relative_path LIKE 'Download/%'"; idIndex = 2; break;
            default: idIndex = 2; break;
        }
        if (t.mediaType >= 0) {
            t.where = "media_type = ?";
            t.args.add(String.valueOf(t.mediaType));
        }
        if (seg.size() > idIndex) {
            t.where += " AND _id = ?";
            t.args.add(seg.get(idIndex));
        }
        return t;
    }

    private static String and(Target t, String selection, String[] selectionArgs) {
        if (selectionArgs != null) java.util.Collections.addAll(t.args, selectionArgs);
        return selection == null || selection.isEmpty() ? t.where : t.where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 2 && seg.get(1).matches("images|video|audio") && !"media".equals(seg.get(2))) {
            // Thumbnail and other sub-tables give a null cursor here, where the real media store
            // answers them.
            return null; // no thumbnails or other tables are kept
        }
        Bundle a = args != null ? args : new Bundle();
        Target t = target(uri);
        String where = and(t, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
        String order = a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] sortColumns = a.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (order == null && sortColumns != null) {
            boolean desc = a.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            order = String.join(desc ? " DESC, " : " ASC, ", sortColumns) + (desc ? " DESC" : " ASC");
        }
        String limit = null;
        if (a.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = a.getInt(ContentResolver.QUERY_ARG_OFFSET, 0) + "," + a.getInt(ContentResolver.QUERY_ARG_LIMIT);
        }
        return db.query(TABLE, projection, where, t.args.toArray(new String[0]), null, null, order, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return query(uri, projection, args, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = new ContentValues(values);
        String relativePath = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            // With no relative path every non-download insert lands in Pictures/, whatever its
            // type, unlike the real media store, which puts video in Movies/ and audio in Music/.
            relativePath = "downloads".equals(t.kind) ? "Download/" : "Pictures/";
        } else if (!relativePath.endsWith("/")) {
            relativePath += "/";
        }
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        String mime = v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // As the media store does, a media collection takes only files of its own kind.
        if (t.mediaType >= 0 && mediaTypeOf(mime) != t.mediaType) {
            throw new IllegalArgumentException("Unsupported MIME type " + mime + " for " + uri);
        }
        int type = t.mediaType >= 0 ? t.mediaType : mediaTypeOf(mime);
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        // A name already in the folder is not made unique, unlike the real media store, which
        // appends a number to it.
        File file = new File(new File(root, relativePath), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.SIZE, 0);
        long now = System.currentTimeMillis();
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        if (!v.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) v.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        String where = and(t, selection, selectionArgs);
        String[] args = t.args.toArray(new String[0]);
        int rows = db.update(TABLE, values, where, args);
        // The size follows the file, as the media scanner would record it.
        try (Cursor c = db.query(TABLE, new String[]{"_id", "_data"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(MediaStore.MediaColumns.SIZE, new File(c.getString(1)).length());
                db.update(TABLE, size, "_id = ?", new String[]{c.getString(0)});
            }
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        String where = and(t, selection, selectionArgs);
        String[] args = t.args.toArray(new String[0]);
        try (Cursor c = db.query(TABLE, new String[]{"_data"}, where, args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        try (Cursor c = db.query(TABLE, new String[]{"_data"}, t.where, t.args.toArray(new String[0]), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** MediaStore.createDeleteRequest: a pending confirmation that names the URIs to delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the delete request is handled and any other method gives null, unlike the real
        // provider, which serves many more methods.
        if (!"create_delete_request".equals(method)) return null;
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent confirm = new Intent(ACTION_CONFIRM_DELETE).putParcelableArrayListExtra(EXTRA_URIS, uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** The user accepts a delete confirmation: its files are deleted. */
    public static void confirmDelete(Context context, Intent confirm) {
        ArrayList<Uri> uris = confirm.getParcelableArrayListExtra(EXTRA_URIS);
        for (Uri uri : uris) context.getContentResolver().delete(uri, null, null);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real media store answers with the item's MIME type.
        return null;
    }
}
