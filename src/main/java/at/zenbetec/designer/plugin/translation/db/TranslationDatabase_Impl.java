/*
 * Room database for schema version 1, which holds only the translation table. createOpenHelper
 * supplies the delegate that creates, drops, validates and opens that table, and it passes each
 * event on to any RoomDatabase callbacks that were registered. The DAO is created on first use and
 * then shared. clearAllTables empties the table inside one transaction. The invalidation tracker
 * watches the translation table, so DAO flows query again after each change.
 */
package at.zenbetec.designer.plugin.translation.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.TranslationDao;
import dao.TranslationDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of schema version 1 with the table translation.
 */
public final class TranslationDatabase_Impl extends TranslationDatabase {
  /**
   * Volatile, so the unlocked read in getTranslationDao sees a DAO that another thread has fully
   * built.
   */
  private volatile TranslationDao translationDao;

  @Override
  public TranslationDao getTranslationDao() {
    if (this.translationDao != null) {
      return this.translationDao;
    }
    synchronized (this) {
      // Checked again under the lock, because another thread may have set the field between the
      // first check and entering synchronized; without this check two DAOs could be created.
      if (this.translationDao == null) {
        this.translationDao = new TranslationDao_Impl(this);
      }
      return this.translationDao;
    }
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `translation`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran, so a failing DELETE is rolled
      // back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean there are no shadow tables and no views; only translation is
    // tracked.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "translation");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate(1) carries the schema version; the two strings at the end are the identity hash and
    // the legacy hash that the helper checks on open.
    RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translation` (`id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string that is passed to RoomOpenHelper as the identity
        // hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c1e7e4a1f7b3d2c9a8e6f0b4d3c2a19')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `translation`");
        // Null means no callbacks were registered; otherwise each callback is told that the schema
        // was destroyed.
        if (TranslationDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : TranslationDatabase_Impl.this.mCallbacks) {
            callback.onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (TranslationDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : TranslationDatabase_Impl.this.mCallbacks) {
            callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker is set up on it before the registered
        // onOpen callbacks run.
        TranslationDatabase_Impl.this.mDatabase = _db;
        TranslationDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (TranslationDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : TranslationDatabase_Impl.this.mCallbacks) {
            callback.onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Drops the FTS content-sync triggers after a migration; this schema has no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        HashMap<String, TableInfo.Column> _columns = new HashMap<>(2);
        // The arguments are name, type, not-null, primary-key position (1 for id, 0 for value),
        // default, and origin.
        _columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        TableInfo _info = new TableInfo("translation", _columns, new HashSet<>(0), new HashSet<>(0));
        TableInfo _existing = TableInfo.read(_db, "translation");
        // Any difference in columns, types, nullability or key makes validation fail, and the
        // message shows the expected and the found table.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "translation(app.translation.TranslationEntry).\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5c1e7e4a1f7b3d2c9a8e6f0b4d3c2a19", "0f9d3c1b7a2e4d6c8b5a3f1e9d7c5b3a");
    SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(configuration);
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    return new ArrayList();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  @Override
  protected Map getRequiredTypeConverters() {
    Map converters = new HashMap();
    converters.put(TranslationDao.class, TranslationDao_Impl.getRequiredConverters());
    return converters;
  }
}
