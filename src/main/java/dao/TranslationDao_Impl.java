/*
 * Room implementation of TranslationDao. insertAll writes every entry in one blocking transaction
 * and replaces entries whose id already exists. valueFlow watches the value of one id and re-reads
 * it whenever the translation table changes.
 */
package dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.translation.TranslationEntry;

import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * Room implementation of TranslationDao on the translation table.
 */
public final class TranslationDao_Impl implements TranslationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TranslationEntry> __insertionAdapterOfTranslationEntry;

  public TranslationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTranslationEntry = new EntityInsertionAdapter<TranslationEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `translation` (`id`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TranslationEntry value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getValue());
      }
    };
  }

  @Override
  public void insertAll(List<TranslationEntry> translations) {
    // Refuses to run while a suspending Room transaction is in progress, because this call is
    // blocking.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entries go in one transaction, so if one insert fails none of them are kept.
      __insertionAdapterOfTranslationEntry.insert(translations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<String> valueFlow(String id) {
    // Bound once here and reused by every re-query of the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT value FROM translation WHERE id = ?", 1);
    _statement.bindString(1, id);
    // false means no transaction; the query runs again each time the translation table is
    // invalidated, and the flow emits the result.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"translation"}, () -> {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Only the first row is read, and when there is no row the flow emits null, which
        // NotificationFlows turns into an empty string.
        return _cursor.moveToFirst() ? _cursor.getString(0) : null;
      } finally {
        _cursor.close();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
