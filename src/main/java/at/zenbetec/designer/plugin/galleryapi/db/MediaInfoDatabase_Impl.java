/*
 * Implements MediaInfoDatabase over two tables, volume_version and image_metadata, supplying
 * schema creation, validation, table clearing and lazily built DAOs. createOpenHelper wraps a
 * RoomOpenHelper delegate whose callbacks create or drop the tables, pass lifecycle events on to
 * the registered mCallbacks, and check on open that each table has the expected columns. Each DAO
 * getter builds its object once per database instance under the instance lock and then returns the
 * cached one. A new table must be added to createAllTables, dropAllTables, clearAllTables,
 * createInvalidationTracker and onValidateSchema together, since each lists the tables by hand.
 */
package at.zenbetec.designer.plugin.galleryapi.db;

import androidx.room.InvalidationTracker;

import app.media.BatchProcessor;
import dao.BatchProcessor_Impl;
import dao.MediaDao;
import dao.MediaDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediaInfoDatabase_Impl extends MediaInfoDatabase {
  /**
   * Cached MediaDao; volatile, so a thread that reads it as non-null also sees the fully built
   * object.
   */
  private volatile MediaDao volumeVersionDao;

  /**
   * Cached BatchProcessor, built on the first getInfoDao call and shared after that.
   */
  private volatile BatchProcessor imageMetadataDao;

  /**
   * Double-checked: the unlocked read serves every call after the first, and the second null test
   * inside the lock stops two threads that both saw null from building two instances.
   */
  @Override
  public BatchProcessor getInfoDao() {
    BatchProcessor dao;
    if (this.imageMetadataDao != null) {
      dao = this.imageMetadataDao;
    } else {
      synchronized (this) {
        if (this.imageMetadataDao == null) {
          this.imageMetadataDao = new BatchProcessor_Impl(this);
        }

        dao = this.imageMetadataDao;
      }
    }

    return dao;
  }

  /**
   * Same lazy pattern as getInfoDao, applied to the MediaDao.
   */
  @Override
  public MediaDao getMediaDao() {
    MediaDao dao;
    if (this.volumeVersionDao != null) {
      dao = this.volumeVersionDao;
    } else {
      synchronized (this) {
        if (this.volumeVersionDao == null) {
          this.volumeVersionDao = new MediaDao_Impl(this);
        }

        dao = this.volumeVersionDao;
      }
    }

    return dao;
  }

  @Override
  public void clearAllTables() {
    // Rejects a call from the main thread, because the deletes below run and block synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction: if either throws, setTransactionSuccessful is skipped
      // and endTransaction in the finally block rolls both back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `volume_version`");
      _db.execSQL("DELETE FROM `image_metadata`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps mean no table shadows another and no views exist, so only the two named tables
    // are watched for changes.
    HashMap shadowsMap = new HashMap(0);
    HashMap viewsMap = new HashMap(0);
    return new InvalidationTracker(this, shadowsMap, viewsMap, "volume_version", "image_metadata");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate version 2 is the schema version; the first string after the delegate must equal the
    // hash that createAllTables writes into room_master_table.
    RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run against a file that already holds the table without failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `volume_version` (`name` TEXT NOT NULL, `version` TEXT NOT NULL, `generation` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_metadata` (`id` INTEGER NOT NULL, `data` TEXT NOT NULL, `date_taken` INTEGER NOT NULL, `height` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `mime_type` TEXT NOT NULL, `orientation` INTEGER NOT NULL, `size` INTEGER NOT NULL, `title` TEXT NOT NULL, `width` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash that RoomOpenHelper reads back on later opens to check
        // that the file's schema matches this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dbb47284eb76bf156524b1e273f14e99')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two data tables, then tells each callback that a destructive migration
        // happened; a null callback list is skipped.
        _db.execSQL("DROP TABLE IF EXISTS `volume_version`");
        _db.execSQL("DROP TABLE IF EXISTS `image_metadata`");
        List<? extends RoomDatabase.Callback> callbacks = MediaInfoDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onDestructiveMigration(_db);
          }
        }

      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List<? extends RoomDatabase.Callback> callbacks = MediaInfoDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onCreate(_db);
          }
        }

      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned first so it is already set when the tracker and the callbacks
        // receive the open database.
        MediaInfoDatabase_Impl.this.mDatabase = _db;
        MediaInfoDatabase_Impl.this.internalInitInvalidationTracker(_db);
        List<? extends RoomDatabase.Callback> callbacks = MediaInfoDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onOpen(_db);
          }
        }

      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table and compares it with TableInfo.read from
        // the file; volume_version is checked first and image_metadata only if it matches, so the
        // result reports the first mismatch with expected and found text.
        HashMap _columnsVolumeVersion = new HashMap(3);
        // The fourth argument is the primary-key position: 1 makes name the sole key column.
        _columnsVolumeVersion.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVolumeVersion.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVolumeVersion.put("generation", new TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        HashSet _foreignKeysVolumeVersion = new HashSet(0);
        HashSet _indicesVolumeVersion = new HashSet(0);
        TableInfo _infoVolumeVersion = new TableInfo("volume_version", _columnsVolumeVersion, _foreignKeysVolumeVersion, _indicesVolumeVersion);
        TableInfo _existingVolumeVersion = TableInfo.read(_db, "volume_version");
        if (!_infoVolumeVersion.equals(_existingVolumeVersion)) {
          return new RoomOpenHelper.ValidationResult(false, "volume_version(at.zenbetec.designer.plugin.galleryapi.db.VolumeVersion).\n Expected:\n" + _infoVolumeVersion + "\n Found:\n" + _existingVolumeVersion);
        } else {
          HashMap _columnsImageMetadata = new HashMap(12);
          // id is the sole key column of image_metadata at position 1, and all twelve columns are
          // NOT NULL, matching the CREATE statement in createAllTables.
          _columnsImageMetadata.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("date_taken", new TableInfo.Column("date_taken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("mime_type", new TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("orientation", new TableInfo.Column("orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsImageMetadata.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          HashSet _foreignKeysImageMetadata = new HashSet(0);
          HashSet _indicesImageMetadata = new HashSet(0);
          TableInfo _infoImageMetadata = new TableInfo("image_metadata", _columnsImageMetadata, _foreignKeysImageMetadata, _indicesImageMetadata);
          TableInfo _existingImageMetadata = TableInfo.read(_db, "image_metadata");
          // Validation succeeds only when both tables match; a true result carries a null message.
          return !_infoImageMetadata.equals(_existingImageMetadata) ? new RoomOpenHelper.ValidationResult(false, "image_metadata(at.zenbetec.designer.plugin.galleryapi.db.ImageMetadata).\n Expected:\n" + _infoImageMetadata + "\n Found:\n" + _existingImageMetadata) : new RoomOpenHelper.ValidationResult(true, null);
        }
      }
   }, "dbb47284eb76bf156524b1e273f14e99", "d6341277608ce918268f315eecf76ef1");
    // The file name comes from config.name, and the factory held in config decides which SQLite
    // helper backs the database.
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
    converters.put(MediaDao.class, MediaDao_Impl.getRequiredConverters());
    converters.put(BatchProcessor.class, BatchProcessor_Impl.getRequiredConverters());
    return converters;
  }
}
