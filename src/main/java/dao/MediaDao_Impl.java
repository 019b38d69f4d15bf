/*
 * Room implementation of MediaDao. upsert writes one row in its own transaction with INSERT OR
 * REPLACE keyed by name. getAll reads every row into a VolumeVersion. Both are suspend calls that
 * run through CoroutinesRoom.execute, with the write flagged as transactional and the read not.
 */
package dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.media.VolumeVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of MediaDao on the volume_version table.
 */
public final class MediaDao_Impl implements MediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VolumeVersion> __insertionAdapterOfVolumeVersion;

  public MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // A row with the same name is replaced, which makes the insert an upsert.
    this.__insertionAdapterOfVolumeVersion = new EntityInsertionAdapter<VolumeVersion>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `volume_version` (`name`,`version`,`generation`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VolumeVersion value) {
        // Positions 1 to 3 match name, version and generation in the INSERT column list.
        stmt.bindString(1, value.getName());
        stmt.bindString(2, value.getVersion());
        stmt.bindLong(3, value.getGeneration());
      }
    };
  }

  @Override
  public Object upsert(final VolumeVersion volumeVersion, final Continuation<? super Unit> $completion) {
    // In SQLite a REPLACE deletes the conflicting row and then inserts, and the transaction makes
    // that one atomic step.
    return CoroutinesRoom.execute(__db, true, () -> {
      __db.beginTransaction();
      try {
        __insertionAdapterOfVolumeVersion.insert(volumeVersion);
        __db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        __db.endTransaction();
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<VolumeVersion>> $completion) {
    // The query takes no arguments, so it is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM volume_version", 0);
    return CoroutinesRoom.execute(__db, false, () -> {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column indexes are looked up once, before the loop; a missing column throws before any
        // row is read.
        final int _name = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _version = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _generation = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
        // Sized to the row count, so an empty table gives an empty list.
        final List<VolumeVersion> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(new VolumeVersion(_cursor.getString(_name), _cursor.getString(_version), _cursor.getLong(_generation)));
        }
        return _result;
      } finally {
        // The cursor and the query are released even if building a row throws.
        _cursor.close();
        _statement.release();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
