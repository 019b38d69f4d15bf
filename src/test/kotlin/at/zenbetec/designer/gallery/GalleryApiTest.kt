/*
 * Tests the GalleryAPI plugin against real image files listed by MediaStoreStandIn. image() writes
 * each file's pixels, then its EXIF tags, then its mtime. idOf finds the store's id for a path,
 * and exifSeconds turns an EXIF date into epoch seconds in the default zone. The tests start the
 * app, wait for the metadata scan that fills MediaInfoDatabase, and compare the plugin's albums,
 * photo metadata and error codes with those files.
 */
package at.zenbetec.designer.gallery

import android.app.NotificationManager
import android.graphics.Bitmap
import android.provider.MediaStore
import android.provider.Settings
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL
import androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION
import at.zenbetec.designer.AppTest
import at.zenbetec.designer.plugin.galleryapi.db.MediaInfoDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost
import stubs.media.MediaStoreStandIn
import java.io.File
import java.text.SimpleDateFormat

/** A w×h image made with Bitmap.compress (PNG by name, else JPEG), given EXIF tags and mtime. */
fun image(file: File, w: Int, h: Int, mtime: Long, exif: (ExifInterface.() -> Unit)? = null): File {
    file.parentFile!!.mkdirs()
    file.outputStream().use {
        // Only the file name picks the format, so IMG_3.heic holds JPEG bytes and is reported as
        // image/jpeg.
        val format = if (file.name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, it)
    }
    // EXIF is written after the pixels because saveAttributes rewrites the file.
    exif?.let { ExifInterface(file).apply(it).saveAttributes() }
    // The mtime is set last, so that no later write changes it.
    file.setLastModified(mtime)
    return file
}

/**
 * Looks the path up by _data; the first column of the first row is the id.
 */
fun MediaStoreStandIn.idOf(file: File) = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data = ?",
    arrayOf(file.path), null)!!.use { it.moveToFirst(); it.getLong(0) }

/**
 * The date is parsed in the default time zone and divided by 1000, giving epoch seconds as the
 * stored dates hold them.
 */
fun exifSeconds(date: String) = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date)!!.time / 1000

@RunWith(RobolectricTestRunner::class)
class GalleryApiTest : AppTest() {
    /**
     * The order of fields compared for each photo returned by getImagesForPaths.
     */
    private val KEYS = listOf("data", "title", "mime_type", "size", "width", "height", "orientation", "date_added", "lat", "lon")
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.cacheDir, "Pictures")
    private val img1 = File(dir, "Camera/IMG_1.jpg")
    private val img2 = File(dir, "Camera/IMG_2.jpg")
    private val heic = File(dir, "Camera/IMG_3.heic")
    private val png = File(dir, "Drawings/d.png")
    private lateinit var store: MediaStoreStandIn

    private fun start(grant: Boolean = true): AppHost {
        // Only IMG_1 has an orientation (6) and a location. IMG_3 has no EXIF date, so scans fall
        // back to its mtime of 1_000 seconds.
        image(img1, 40, 30, 3_000_000) {
            setAttribute(TAG_DATETIME_ORIGINAL, "2023:05:01 10:00:00")
            setAttribute(TAG_ORIENTATION, "6")
            setLatLong(48.25, 16.5)
        }
        image(img2, 20, 10, 2_000_000) { setAttribute(TAG_DATETIME_ORIGINAL, "2024:07:14 18:30:00") }
        image(heic, 16, 8, 1_000_000)
        image(png, 30, 20, 4_000_000)
        // The store is installed after all four files exist, so it lists every one of them.
        store = MediaStoreStandIn.install(dir)
        return AppHost.start(grant)
    }

    private fun AppHost.data(method: String, options: JSONObject = JSONObject()) =
        call("GalleryAPI", method, options).also { assertEquals(it.toString(), true, it.getBoolean("success")) }
            .getJSONObject("data")

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun grantedPermissionsStartTheScanThatFillsTheDatabase() {
        val host = start(grant = false)
        val refused = host.call("GalleryAPI", "getAlbums").getJSONObject("error")
        // Before permissions are granted, calls are refused with this code.
        assertEquals("PERMISSIONS_MISSING", refused.getString("code"))

        host.answerPermissionRequest()
        val db = MediaInfoDatabase.getDatabase(app)
        // Pumps for up to 30 seconds until the scan has saved a volume row.
        host.pump(30_000) { runBlocking { db.mediaDao.getAll().isNotEmpty() } }
        val volume = runBlocking { db.mediaDao.getAll() }.single()
        // The saved row carries the store's volume name, version and generation, which later scans
        // compare against.
        assertEquals(listOf(MediaStoreStandIn.VOLUME, store.version(), store.generation()),
            listOf(volume.name, volume.version, volume.generation))
        val row = runBlocking { db.infoDao.getById(store.idOf(img1)) }!!
        // Width and height are stored as written, 40 by 30, and orientation 6 is kept separately.
        assertEquals(listOf(exifSeconds("2023:05:01 10:00:00"), 6, 48.25, 16.5, 40, 30),
            listOf(row.dateTaken, row.orientation, row.latitude, row.longitude, row.width, row.height))
    }

    @Test
    fun storedTranslationsShowInTheNotificationOfTheScanAfterAChange() {
        val host = start()
        // Each key gets the METADATA_SCAN_NOTIFICATION_ prefix.
        val translations = JSONArray(listOf("TITLE" to "Scanning", "CHANNEL" to "Gallery scan", "TEXT" to "Reading photos")
            .map { (key, value) -> JSONObject().put("id", "METADATA_SCAN_NOTIFICATION_$key").put("value", value) })
        assertEquals(true, host.call("TranslationSync", "updateTranslations", JSONObject().put("translations", translations))
            .getBoolean("success"))
        host.data("getAlbums") // waits for the scan of the start

        // The scan of the change waits on the database while its notification is shown.
        val db = MediaInfoDatabase.getDatabase(app).openHelper.writableDatabase
        // An open write transaction holds the database lock, so the next scan blocks while its
        // notification is up.
        db.beginTransaction()
        image(File(dir, "Camera/IMG_4.jpg"), 8, 8, 5_000_000)
        store.rescan()
        val shown = host.pump(30_000) { host.notifications.any { it.extras.getString("android.title") == "Scanning" } }
        // Ending without setTransactionSuccessful rolls back the empty transaction and lets the
        // blocked scan go on.
        db.endTransaction()
        assertEquals(true, shown)
        val notification = host.notifications.last()
        assertEquals("Reading photos", notification.extras.getString("android.text"))
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel name also comes from the stored translations.
        assertEquals("Gallery scan", manager!!.getNotificationChannel(notification.channelId).name)
        // IMG_4 joins the three Camera images, giving 4.
        assertEquals(4, host.data("getAlbums").getJSONArray("albums").getJSONObject(0).getInt("numberOfImages"))
    }

    @Test
    fun getAlbumsCountsBucketsWithTheNewestAsPreview() {
        val albums = start().data("getAlbums").getJSONArray("albums").objects()
        assertEquals(listOf("Camera", "Drawings"), albums.map { it.getString("title") })
        // Camera holds IMG_1, IMG_2 and IMG_3; Drawings holds only d.png.
        assertEquals(listOf(3, 1), albums.map { it.getInt("numberOfImages") })
        assertEquals(listOf(true, false), albums.map { it.getBoolean("isCamera") })
        // The preview is the newest image by date taken. IMG_2 (2024) beats IMG_1 (2023) and
        // IMG_3, which has only its mtime.
        assertEquals(listOf(img2.path, png.path), albums.map { it.getJSONObject("previewImage").getString("data") })
    }

    @Test
    fun getImagesForPathsDropsPathsUnknownToMediaStore() {
        val host = start()
        // new.jpg is written after the store was installed, so the store does not know it and it
        // is dropped.
        val unknown = image(File(dir, "Camera/new.jpg"), 4, 4, 0)
        val photos = host.data("getImagesForPaths", JSONObject().put("paths", JSONArray(listOf(unknown.path, img1.path))))
            .getJSONArray("photos").objects()
        val photo = photos.single()
        // Width and height come out swapped, 30 by 40, because orientation 6 turns the image a
        // quarter. The title has no extension, and size is the file's length.
        assertEquals(listOf(img1.path, "IMG_1", "image/jpeg", img1.length(), 30, 40, 6, exifSeconds("2023:05:01 10:00:00"), 48.25, 16.5)
            .map { "$it" }, KEYS.map { photo.get(it).toString() })
    }

    @Test
    fun getImagesMetadataFromBucketListsNewestFirst() {
        val host = start()
        val camera = host.data("getAlbums").getJSONArray("albums").getJSONObject(0).getString("id")
        val photos = host.data("getImagesMetadataFromBucket", JSONObject().put("title", "Camera").put("id", camera))
            .getJSONArray("photos").objects()
        // Newest date taken first: 2024, then 2023, then IMG_3's mtime of 1_000 seconds.
        assertEquals(listOf(img2.path, img1.path, heic.path), photos.map { it.getString("data") })
        assertEquals(listOf("image/jpeg", "image/jpeg", "image/jpeg"), photos.map { it.getString("mime_type") })
        assertEquals(listOf(20, 30, 16), photos.map { it.getInt("width") })
        val noId = host.call("GalleryAPI", "getImagesMetadataFromBucket", JSONObject().put("title", "Camera"))
        // A bucket request without an id is rejected.
        assertEquals("invalid request", noId.getJSONObject("error").getString("message"))
    }

    @Test
    fun checkIfGalleryPhotosExistReportsOnlyTheMissingFile() {
        // gone.jpg is never written, so only id 2 is reported.
        val photos = JSONArray().put(JSONObject().put("id", "1").put("originalPath", img1.path))
            .put(JSONObject().put("id", "2").put("originalPath", File(dir, "gone.jpg").path))
        val errors = start().data("checkIfGalleryPhotosExist", JSONObject().put("photos", photos)).getJSONArray("errors")
        assertEquals("""[{"id":"2","error":"FILE_NOT_EXISTING"}]""", errors.toString())
    }

    @Test
    fun openPermissionsStartsTheAppSettings() {
        val host = start()
        assertEquals(true, host.call("GalleryAPI", "openPermissions").getBoolean("success"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings screen is opened for this app through a package: URI.
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
