/*
 * Room DAO for the image_metadata table. It has batch and single inserts that replace rows with
 * the same id, a delete of rows older than a date_taken cutoff, and a lookup by id. Each method is
 * a suspend call that runs through CoroutinesRoom.execute. Writes wrap their work in their own
 * transaction. Reads close the cursor and release the query in finally. The insertion adapter and
 * the delete statement are built once in the constructor and reused by every call.
 */
package dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.media.BatchProcessor;
import app.media.ImageMetadata;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of BatchProcessor on the image_metadata table.
 */
public final class BatchProcessor_Impl extends BatchProcessor {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ImageMetadata> __insertionAdapterOfImageMetadata;

  /**
   * Built once; deleteByDateTaken acquires it, binds its cutoff, and releases it in finally after
   * each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDateTaken;

  public BatchProcessor_Impl(RoomDatabase __db) {
    this.__db = __db;
    // A row with the same id is replaced, so a rescanned image keeps one row.
    this.__insertionAdapterOfImageMetadata = new EntityInsertionAdapter<ImageMetadata>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `image_metadata` (`id`,`data`,`date_taken`,`height`,`is_favorite`,`latitude`,`longitude`,`mime_type`,`orientation`,`size`,`title`,`width`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageMetadata value) {
        // Bind positions are 1-based and follow the column order of the INSERT above, so
        // reordering either one shifts every value.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getData());
        stmt.bindLong(3, value.getDateTaken());
        stmt.bindLong(4, value.getHeight());
        // SQLite has no boolean type, so isFavorite is stored as 1 or 0, and getById reads it back
        // with != 0.
        stmt.bindLong(5, value.isFavorite() ? 1 : 0);
        stmt.bindDouble(6, value.getLatitude());
        stmt.bindDouble(7, value.getLongitude());
        stmt.bindString(8, value.getMimeType());
        stmt.bindLong(9, value.getOrientation());
        stmt.bindLong(10, value.getSize());
        stmt.bindString(11, value.getTitle());
        stmt.bindLong(12, value.getWidth());
      }
    };
    this.__preparedStmtOfDeleteByDateTaken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strictly less than, so a cutoff of 1000 deletes a row taken at 999 but keeps one taken
        // at 1000.
        return "DELETE FROM image_metadata WHERE date_taken < ?";
      }
    };
  }

  @Override
  protected Object writeBatch(final List<ImageMetadata> images, final Continuation<? super List<Long>> $completion) {
    // true runs the block as a transactional write on Room's transaction dispatcher; the block
    // still opens its own transaction.
    return CoroutinesRoom.execute(__db, true, () -> {
      __db.beginTransaction();
      try {
        // The row ids come back in the same order as images, and an empty list gives an empty
        // result.
        final List<Long> _result = __insertionAdapterOfImageMetadata.insertAndReturnIdsList(images);
        // Without this call endTransaction rolls back, so an exception in any insert undoes the
        // whole batch.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    }, $completion);
  }

  @Override
  public Object insert(final ImageMetadata image, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      __db.beginTransaction();
      try {
        __insertionAdapterOfImageMetadata.insert(image);
        __db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        __db.endTransaction();
      }
    }, $completion);
  }

  @Override
  public Object deleteByDateTaken(final long lastDateTaken, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      // The statement is acquired and bound before the transaction begins and is released in
      // finally even if the delete throws; the count of deleted rows is discarded.
      final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDateTaken.acquire();
      _stmt.bindLong(1, lastDateTaken);
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        __db.endTransaction();
        __preparedStmtOfDeleteByDateTaken.release(_stmt);
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super ImageMetadata> $completion) {
    // Acquired and bound on the calling thread, then released together with the cursor once the
    // read finishes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM image_metadata WHERE id = ?", 1);
    _statement.bindLong(1, id);
    return CoroutinesRoom.execute(__db, false, () -> {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // An id with no row gives null instead of an exception.
        if (!_cursor.moveToFirst()) {
          return null;
        }
        // Each column is looked up by name, so the arguments follow ImageMetadata's parameter
        // order, not the table's; a missing column throws IllegalArgumentException, and only the
        // first row is read.
        return new ImageMetadata(
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "data")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "date_taken")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "height")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite")) != 0,
            _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "latitude")),
            _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "longitude")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "orientation")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "size")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "width")));
      } finally {
        _cursor.close();
        _statement.release();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
