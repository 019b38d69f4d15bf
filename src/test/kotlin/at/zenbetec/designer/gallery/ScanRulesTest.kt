/*
 * Checks the rules of the metadata scan. It tests how stored and current volume versions are
 * compared, how the database migrates from schema 1, and how MetadataScannerWorker, run directly,
 * picks dates and decides which images to read again.
 */
package at.zenbetec.designer.gallery

import android.database.sqlite.SQLiteDatabase
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.media.VolumeVersion
import at.zenbetec.designer.AppTest
import at.zenbetec.designer.media.scanner.MetadataScannerWorker
import at.zenbetec.designer.plugin.galleryapi.db.MediaInfoDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.media.MediaStoreStandIn
import volume.VolumeChange
import volume.VolumeChangeDiffer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanRulesTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val db by lazy { MediaInfoDatabase.getDatabase(app) }

    @Test
    fun volumeChangesPerCurrentVolume() {
        fun v(name: String, version: String, generation: Long) = name to VolumeVersion(name, version, generation)
        // Each stored volume meets one case: unchanged, generation grown, version reset, and one
        // present only in stored.
        val stored = mapOf(v("same", "1", 5), v("grown", "1", 5), v("reset", "1", 5), v("gone", "1", 5))
        val current = mapOf(v("same", "1", 5), v("grown", "1", 9), v("reset", "2", 9), v("new", "1", 1))
        // Only current volumes get an entry, so "gone" drops out. "grown" carries the stored
        // generation 5, from which the scan reads what changed. "reset" counts as Added even
        // though its generation also moved.
        assertEquals(
            mapOf("same" to VolumeChange.Unchanged, "grown" to VolumeChange.Modified(5), "reset" to VolumeChange.Added,
                "new" to VolumeChange.Added),
            VolumeChangeDiffer.diff(stored, current),
        )
    }

    @Test
    fun migrationFromOneDropsUndatedImagesAndVolumeVersions() {
        val file = app.getDatabasePath("at.zenbetec.designer.media-info")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The schema-1 tables are written by hand, so Room finds an old database to migrate.
            it.execSQL("CREATE TABLE volume_version (name TEXT NOT NULL, version TEXT NOT NULL, generation INTEGER NOT NULL, PRIMARY KEY(name))")
            it.execSQL("CREATE TABLE image_metadata (id INTEGER NOT NULL, data TEXT NOT NULL, date_taken INTEGER NOT NULL, height INTEGER NOT NULL, is_favorite INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, mime_type TEXT NOT NULL, orientation INTEGER NOT NULL, size INTEGER NOT NULL, title TEXT NOT NULL, width INTEGER NOT NULL, PRIMARY KEY(id))")
            it.execSQL("INSERT INTO image_metadata VALUES (1, 'a', 0, 1, 0, 0, 0, 'image/png', 0, 1, 'a', 1), (2, 'b', 7, 1, 0, 0, 0, 'image/png', 0, 1, 'b', 1)")
            it.execSQL("INSERT INTO volume_version VALUES ('external_primary', 'v', 3)")
            // Setting user_version to 1 makes Room run its migration from 1 when the database is
            // first opened.
            it.version = 1
        }
        runBlocking {
            // Row 1 had date_taken 0 and is dropped; row 2, with 7, remains.
            assertNull(db.infoDao.getById(1))
            assertEquals(7L, db.infoDao.getById(2)!!.dateTaken)
            // With no stored versions, the differ reports every volume as Added, so the next scan
            // reads it whole.
            assertEquals(emptyList<VolumeVersion>(), db.mediaDao.getAll())
        }
    }

    @Test
    fun scanFallsBackInDateOrderSkipsUnreadableAndRescansOnlyChangedImages() {
        val dir = File(app.cacheDir, "Pictures")
        // Both tags are set here, and TAG_DATETIME_ORIGINAL wins over TAG_DATETIME.
        val original = image(File(dir, "original.jpg"), 8, 8, 1_000_000) {
            setAttribute(TAG_DATETIME_ORIGINAL, "2023:05:01 10:00:00")
            setAttribute(TAG_DATETIME, "2020:01:01 00:00:00")
        }
        val changed = image(File(dir, "changed.jpg"), 8, 8, 2_000_000) { setAttribute(TAG_DATETIME, "2021:02:03 04:05:06") }
        // This file has no EXIF date, so the scan falls back to its mtime: 7_000_000 ms gives
        // 7_000 s.
        val undated = image(File(dir, "undated.jpg"), 8, 8, 7_000_000)
        val unreadable = image(File(dir, "unreadable.jpg"), 8, 8, 3_000_000)
        val store = MediaStoreStandIn.install(dir)
        // The file is deleted after install, so the store still lists it but it cannot be read,
        // and no row is written.
        unreadable.delete()
        fun row(file: File) = runBlocking { db.infoDao.getById(store.idOf(file)) }
        // Runs the worker in-process, without WorkManager scheduling it.
        fun scan() = runBlocking { TestListenableWorkerBuilder<MetadataScannerWorker>(app).build().doWork() }

        assertEquals(Result.success(), scan())
        assertEquals(listOf(exifSeconds("2023:05:01 10:00:00"), exifSeconds("2021:02:03 04:05:06"), 7_000L),
            listOf(original, changed, undated).map { row(it)!!.dateTaken })
        assertNull(row(unreadable))
        // The store's current generation is saved after the scan.
        assertEquals(store.generation(), runBlocking { db.mediaDao.getAll() }.single().generation)

        // The second scan reads only what changed after the saved generation.
        runBlocking { db.infoDao.insert(row(original)!!.copy(title = "kept")) }
        // The file is rewritten with a new date and a newer mtime.
        image(changed, 8, 8, 4_000_000) { setAttribute(TAG_DATETIME, "2022:02:03 04:05:06") }
        val added = image(File(dir, "added.jpg"), 8, 8, 5_000_000)
        store.rescan()
        assertEquals(Result.success(), scan())
        assertEquals("kept", row(original)!!.title)
        assertEquals(exifSeconds("2022:02:03 04:05:06"), row(changed)!!.dateTaken)
        // No EXIF date, so the mtime of 5_000_000 ms gives 5_000 s.
        assertEquals(5_000L, row(added)!!.dateTaken)
        assertEquals(store.generation(), runBlocking { db.mediaDao.getAll() }.single().generation)
    }
}
