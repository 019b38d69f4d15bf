/*
 * Stand-in for the system's MediaStore provider (authority "media", MediaProvider on a device),
 * which Robolectric does not have. It indexes a folder of real image files into an in-memory
 * SQLite table shaped like MediaStore.Images.Media, answers the app's own selections and sort
 * orders with SQLite, serves the files, MediaStore.getVersion/getGeneration and
 * MediaStore.getExternalVolumeNames (one mounted primary volume, "external_primary"). It keeps no
 * stored thumbnails: Glide's query of images/thumbnails finds no row and Glide decodes the file.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

public class MediaStoreStandIn extends ContentProvider {
  public static final String VOLUME = MediaStore.VOLUME_EXTERNAL_PRIMARY; // "external_primary"
  private static final String TABLE = "images";

  private final File folder;
  private final String version = UUID.randomUUID().toString();
  private SQLiteDatabase db;
  private long generation;

  public MediaStoreStandIn(File imageFolder) {
    folder = imageFolder.getAbsoluteFile();
  }

  /** Registers a provider for authority "media" over imageFolder, mounts the volume, indexes. */
  public static MediaStoreStandIn install(File imageFolder) {
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    info.name = MediaStoreStandIn.class.getName();
    info.exported = true;
    MediaStoreStandIn p = ContentProviderController.of(new MediaStoreStandIn(imageFolder)).create(info).get();
    StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
    boolean mounted = false;
    for (StorageVolume v : sm.getStorageVolumes()) mounted |= VOLUME.equals(v.getMediaStoreVolumeName());
    if (!mounted) {
      ((ShadowStorageManager) Shadow.extract(sm)).addStorageVolume(new StorageVolumeBuilder("emulated;0",
          p.folder, "Internal shared storage", UserHandle.getUserHandleForUid(Process.myUid()),
          Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }
    p.rescan();
    return p;
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, bucket_id TEXT,"
        + " bucket_display_name TEXT, _display_name TEXT, mime_type TEXT, width INTEGER, height INTEGER,"
        + " _size INTEGER, title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
        + " is_favorite INTEGER DEFAULT 0, generation_added INTEGER, generation_modified INTEGER,"
        + " mtime_ms INTEGER)");
    return true;
  }

  /** The volume generation; rows touched by the latest rescan have generation_modified == it. */
  public synchronized long generation() { return generation; }

  /** What MediaStore.getVersion answers (fixed per instance). */
  public String version() { return version; }

  /** Re-indexes the folder (new, changed, deleted files), bumps the generation, notifies. */
  public void rescan() {
    // Files enter this index only when rescan runs, that is once from install and then whenever a
    // test calls it again; the platform's provider picks up new, changed and deleted files by
    // itself through its own scanning.
    synchronized (this) {
      generation++;
      Map<String, long[]> known = new HashMap<>(); // _data -> {mtime_ms, size}
      try (Cursor c = db.rawQuery("SELECT _data, mtime_ms, _size FROM " + TABLE, null)) {
        while (c.moveToNext()) known.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2)});
      }
      Set<String> seen = new HashSet<>();
      db.beginTransaction();
      try {
        scan(folder, known, seen);
        for (String path : known.keySet()) {
          if (!seen.contains(path)) db.delete(TABLE, "_data = ?", new String[] {path});
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
    getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
  }

  private void scan(File dir, Map<String, long[]> known, Set<String> seen) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) { scan(f, known, seen); continue; }
      String mime = mimeOf(f.getName()), path = f.getAbsolutePath(), name = f.getName();
      if (mime == null) continue;
      seen.add(path);
      long[] old = known.get(path);
      if (old != null && old[0] == f.lastModified() && old[1] == f.length()) continue;
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      try { BitmapFactory.decodeFile(path, o); } catch (RuntimeException e) { o.outWidth = o.outHeight = 0; }
      ContentValues v = new ContentValues();
      v.put("width", Math.max(o.outWidth, 0));
      v.put("height", Math.max(o.outHeight, 0));
      v.put("_size", f.length());
      v.put("mtime_ms", f.lastModified());
      v.put("date_modified", f.lastModified() / 1000);
      v.put("datetaken", dateTaken(f, mime));
      v.put("generation_modified", generation);
      if (old != null) { db.update(TABLE, v, "_data = ?", new String[] {path}); continue; }
      int dot = name.lastIndexOf('.');
      File parent = f.getParentFile();
      v.put("_data", path);
      v.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
      v.put("bucket_display_name", parent.getName());
      v.put("_display_name", name);
      v.put("mime_type", mime);
      v.put("title", dot > 0 ? name.substring(0, dot) : name);
      v.put("date_added", f.lastModified() / 1000);
      v.put("generation_added", generation);
      registerStreams(db.insertOrThrow(TABLE, null, v));
    }
  }

  private static String mimeOf(String name) {
    switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
      case "jpg": case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "heic": return "image/heic";
      case "heif": return "image/heif";
      case "webp": return "image/webp";
      case "gif": return "image/gif";
      default: return null; // not an image: not indexed
    }
  }

  /** EXIF DateTimeOriginal (read as local time) unless HEIC/HEIF, else the file's mtime; in ms. */
  private static long dateTaken(File f, String mime) {
    if (!mime.startsWith("image/hei")) {
      try {
        String s = new ExifInterface(f).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (s != null) return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(s).getTime();
      } catch (Exception | LinkageError ignored) { /* fall back to mtime */ }
    }
    return f.lastModified();
  }

  /**
   * Lets ContentResolver.openInputStream on an item uri read the file directly (Robolectric's
   * ShadowContentResolver consults these first): closing the ParcelFileDescriptor from openFile
   * needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED, a plain stream does not.
   */
  private void registerStreams(long id) {
    ShadowContentResolver shadow = Shadow.extract(getContext().getContentResolver());
    Supplier<InputStream> supplier = () -> {
      try (Cursor c = db.rawQuery("SELECT _data FROM " + TABLE + " WHERE _id = " + id, null)) {
        return c.moveToFirst() ? new FileInputStream(c.getString(0)) : null; // null: provider path
      } catch (FileNotFoundException e) {
        return null;
      }
    };
    for (String volume : new String[] {MediaStore.VOLUME_EXTERNAL, VOLUME}) {
      Uri uri = MediaStore.Images.Media.getContentUri(volume, id);
      shadow.registerInputStreamSupplier(uri, supplier);
      shadow.registerInputStreamSupplier(MediaStore.setRequireOriginal(uri), supplier);
    }
  }

  /** Row id of .../images/media/{id}, -1 for the collection; other uris are rejected. */
  private static long idOf(Uri uri) {
    List<String> s = uri.getPathSegments();
    if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || s.size() < 3 || s.size() > 4
        || !(s.get(0).equals(MediaStore.VOLUME_EXTERNAL) || s.get(0).equals(VOLUME))
        || !s.get(1).equals("images") || !s.get(2).equals("media")) {
      // Only the images/media table under the "external" and "external_primary" volume names is
      // served, and any other uri throws IllegalArgumentException, whereas the platform's provider
      // also answers its other tables, such as video, audio, files and downloads.
      throw new IllegalArgumentException("MediaStoreStandIn: unsupported uri " + uri);
    }
    return s.size() == 4 ? Long.parseLong(s.get(3)) : -1;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
    args = args == null ? Bundle.EMPTY : args;
    String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
    if (sort == null && args.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS)) {
      sort = ContentResolver.createSqlSortClause(args);
    }
    String limit = args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
    if (limit == null && args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
      limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT) + " OFFSET " + args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
    }
    return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
        args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return select(uri, projection, selection, selectionArgs, sortOrder, null);
  }

  private Cursor select(Uri uri, String[] projection, String selection, String[] args, String sort, String limit) {
    if (uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)) return new MatrixCursor(projection);
    long id = idOf(uri);
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(TABLE);
    if (id >= 0) qb.appendWhere("_id = " + id);
    Cursor c = qb.query(db, projection, selection, args, null, null, sort, limit);
    c.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    return c;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle(); // MediaStore.getVersion / getGeneration read these keys back
    // Only these two call methods are answered here and any other method throws
    // UnsupportedOperationException, while the platform's provider serves further call methods.
    if (method.equals("get_version")) out.putString(Intent.EXTRA_TEXT, version);
    else if (method.equals("get_generation")) out.putLong(Intent.EXTRA_INDEX, generation());
    else throw new UnsupportedOperationException("MediaStoreStandIn: call " + method);
    return out;
  }

  private String column(Uri uri, String column) throws FileNotFoundException {
    try (Cursor c = query(uri, new String[] {column}, null, null, null)) {
      if (!c.moveToFirst()) throw new FileNotFoundException("No row for " + uri);
      return c.getString(0);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (idOf(uri) < 0) throw new FileNotFoundException("Not an item uri: " + uri);
    // Any mode containing "w" is refused in this stub, whereas the platform's provider lets an app
    // open items it owns for writing.
    if (mode.contains("w")) throw new FileNotFoundException("MediaStoreStandIn is read-only: " + mode);
    return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    if (idOf(uri) < 0) return MediaStore.Images.Media.CONTENT_TYPE;
    try {
      return column(uri, "mime_type");
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /**
   * Insert, update and delete all throw UnsupportedOperationException in this stub, so the index
   * changes only through rescan; the platform's provider accepts these calls from apps for their
   * own items, subject to its permission checks.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) { throw readOnly("insert"); }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) { throw readOnly("update"); }

  @Override
  public int delete(Uri uri, String where, String[] args) { throw readOnly("delete"); }

  private static UnsupportedOperationException readOnly(String what) {
    return new UnsupportedOperationException("MediaStoreStandIn is read-only: " + what);
  }
}
