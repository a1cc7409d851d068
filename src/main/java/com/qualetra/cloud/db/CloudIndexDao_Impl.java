/*
 * Implements CloudIndexDao over a RoomDatabase with explicit SQL, parameter binding and cursor
 * reading. The constructor builds two reusable helpers that live as long as this object: the
 * insertion adapter for upsertAll and a shared DELETE statement for deleteAll. Writes run inside a
 * transaction that is marked successful only after the statement finishes, so a thrown exception
 * rolls it back. Reads take a pooled query object and a cursor and release both in finally. Every
 * interface method first checks that it is not being called inside a suspending Room transaction.
 */
package com.qualetra.cloud.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudIndexDao_Impl implements CloudIndexDao {
  // Database that every query and transaction goes through; it is also handed to both helpers
  // below.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and binds each entity into it; only upsertAll uses it.
  private final EntityInsertionAdapter<CloudIndexEntity> __insertionAdapterOfCloudIndexEntity;

  // One compiled DELETE FROM cloud_index, reused across deleteAll calls through acquire and
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CloudIndexDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudIndexEntity = new EntityInsertionAdapter<CloudIndexEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The column order here fixes the bind indexes in bind(), from relativePath at 1 to
        // updatedAt at 8. OR REPLACE replaces a row whose relativePath already exists as a whole,
        // so a field left null overwrites the stored value with NULL.
        return "INSERT OR REPLACE INTO `cloud_index` (`relativePath`,`sha256`,`fileSize`,`fileType`,`thumbnailPath`,`share`,`capturedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Each field gets an explicit bindNull when it is null, because the typed bind calls take
      // non-null values; the Long fields and the Integer share are unboxed into bindLong.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CloudIndexEntity entity) {
        if (entity.relativePath == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.relativePath);
        }
        if (entity.sha256 == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.sha256);
        }
        if (entity.fileSize == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.fileSize);
        }
        if (entity.fileType == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.fileType);
        }
        if (entity.thumbnailPath == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.thumbnailPath);
        }
        if (entity.share == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.share);
        }
        if (entity.capturedAt == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.capturedAt);
        }
        if (entity.updatedAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.updatedAt);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cloud_index";
        return _query;
      }
    };
  }

  @Override
  public void upsertAll(final List<CloudIndexEntity> items) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list: if the third of five items throws, endTransaction
    // runs without setTransactionSuccessful and the first two inserts are rolled back as well.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCloudIndexEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<CloudIndexEntity> findAll() {
    final String _sql = "SELECT * FROM cloud_index";
    // The query has zero bind arguments; the pooled object must be released, which the finally
    // block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once rather than per row, and a missing column
      // throws before any row is read.
      final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailPath");
      final int _cursorIndexOfShare = CursorUtil.getColumnIndexOrThrow(_cursor, "share");
      final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<CloudIndexEntity> _result = new ArrayList<CloudIndexEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CloudIndexEntity _item;
        _item = new CloudIndexEntity();
        if (_cursor.isNull(_cursorIndexOfRelativePath)) {
          _item.relativePath = null;
        } else {
          _item.relativePath = _cursor.getString(_cursorIndexOfRelativePath);
        }
        if (_cursor.isNull(_cursorIndexOfSha256)) {
          _item.sha256 = null;
        } else {
          _item.sha256 = _cursor.getString(_cursorIndexOfSha256);
        }
        if (_cursor.isNull(_cursorIndexOfFileSize)) {
          _item.fileSize = null;
        } else {
          _item.fileSize = _cursor.getLong(_cursorIndexOfFileSize);
        }
        if (_cursor.isNull(_cursorIndexOfFileType)) {
          _item.fileType = null;
        } else {
          _item.fileType = _cursor.getString(_cursorIndexOfFileType);
        }
        if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
          _item.thumbnailPath = null;
        } else {
          _item.thumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
        }
        if (_cursor.isNull(_cursorIndexOfShare)) {
          _item.share = null;
        } else {
          // share is read with getInt to fit the Integer field, although bind stores it with
          // bindLong.
          _item.share = _cursor.getInt(_cursorIndexOfShare);
        }
        if (_cursor.isNull(_cursorIndexOfCapturedAt)) {
          _item.capturedAt = null;
        } else {
          _item.capturedAt = _cursor.getLong(_cursorIndexOfCapturedAt);
        }
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _item.updatedAt = null;
        } else {
          _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long maxUpdatedAt() {
    final String _sql = "SELECT MAX(updatedAt) FROM cloud_index";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // MAX over an empty table, or over rows whose updatedAt values are all NULL, still yields
      // one row holding NULL, which the isNull check turns into a null result; with updatedAt
      // values 100 and 250 the result is 250.
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM cloud_index";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always produces one row; the 0 fallback only covers a cursor with no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByPaths(final List<String> paths) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the placeholder count follows the list size: three
    // paths give IN (?,?,?), bound at indexes 1, 2 and 3 by the loop below.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM cloud_index WHERE relativePath IN (");
    final int _inputSize = paths.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled fresh rather than shared, since each list size produces different
    // SQL.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : paths) {
      // A null path is bound as NULL, which matches no row because a NULL comparison inside IN is
      // never true.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No type converters are needed, because every column maps directly to a String, Long or Integer
  // field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
