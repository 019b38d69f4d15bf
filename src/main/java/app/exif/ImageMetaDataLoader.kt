/*
 * Reads images from the device's MediaStore and turns them into albums and stored metadata
 * records. Albums come from one cursor pass over JPEG, PNG and HEIC rows, grouped by bucket id.
 * Per-image lookups first resolve a file path to its MediaStore id, then fetch the metadata row
 * for that id from the database DAO. The metadata source's prepare() runs before those lookups.
 * Suspending methods run on IO by default, and a CompletableFuture wrapper serves callers outside
 * coroutines.
 */
package app.exif

import android.content.Context
import android.provider.BaseColumns._ID
import android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
import android.provider.MediaStore.Images.ImageColumns.BUCKET_ID
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.provider.MediaStore.MediaColumns.DATA
import android.util.Log
import album.Album
import app.media.ImageMetadata
import app.metadata.MetadataSource
import app.util.map
import at.zenbetec.designer.plugin.galleryapi.db.MediaInfoDatabase
import at.zenbetec.designer.plugin.galleryapi.exception.ImageNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.CoroutineContext

class ImageMetaDataLoader(
    context: Context,
) {
    companion object {
        private const val TAG = "ImageMetaDataLoader"
    }

    private val appContext = context.applicationContext

    private val metadataSource = MetadataSource(context)

    private val repository = MediaInfoDatabase.getDatabase(context).infoDao

    /**
     * Takes the second-to-last path segment, so "/sdcard/DCIM/Camera/a.jpg" matches. The path must
     * contain at least one separator, because otherwise dropLast leaves an empty list and last()
     * throws.
     */
    private fun isInCameraFolder(imagePath: String): Boolean =
        imagePath.split(File.separatorChar).dropLast(1).last() == "Camera"

    suspend fun loadAlbums(context: CoroutineContext = IO): List<Album> = withContext(context) {
        val contentResolver = appContext.contentResolver

        // Rows are sorted by bucket name and then newest first. This makes the first row seen for
        // each bucket its newest image, and that image becomes the album preview.
        contentResolver.query(
            EXTERNAL_CONTENT_URI,
            AlbumQueries.columns(),
            "mime_type IN ('image/jpeg', 'image/png', 'image/heic')",
            null,
            "bucket_display_name COLLATE NOCASE ASC, datetaken DESC",
        ).use { cursor ->
            if (cursor != null) {
                val albums = mutableMapOf<String, Album>()

                val pathColumnIndex = cursor.getColumnIndexOrThrow(DATA)
                val bucketIdColumnIndex = cursor.getColumnIndexOrThrow(BUCKET_ID)
                val bucketNameColumnIndex = cursor.getColumnIndexOrThrow(BUCKET_DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val imagePath = cursor.getString(pathColumnIndex)

                    val bucketId = cursor.getString(bucketIdColumnIndex)
                    val bucketName = cursor.getString(bucketNameColumnIndex) ?: ""

                    // Only the first successfully loaded row of a bucket creates its album. Later
                    // rows just add to imageCount.
                    var album = albums[bucketId]
                    if (album == null) {
                        val isCamera = isInCameraFolder(imagePath)
                        val previewImage = try {
                            loadImageInfo(imagePath) ?: throw ImageNotFoundException()
                        } catch (e: ImageNotFoundException) {
                            Log.e(TAG, "could not load preview image for album '$bucketName'", e)
                            // Skipping the row means no album is stored yet, so the next row of
                            // the same bucket tries again as the preview. Rows skipped this way
                            // are not counted.
                            continue
                        }

                        album = Album(bucketId, bucketName, previewImage, isCamera)
                        albums[bucketId] = album
                    }
                    album.imageCount++
                }
                return@withContext albums.values.toList()
            }
        }
        // Reached only when the query gives a null cursor.
        return@withContext emptyList()
    }

    /**
     * Returns the id of the first row whose _data equals the path exactly. Returns null when the
     * file is absent or no row matches.
     */
    fun getImageId(path: String): Long? {
        val file = File(path)
        if (!file.exists()) {
            return null
        }

        val contentResolver = appContext.contentResolver

        contentResolver.query(
            EXTERNAL_CONTENT_URI,
            ImageQueries.projection(),
            "_data = ?",
            arrayOf(path),
            "datetaken desc"
        ).use { cursor ->
            if (cursor != null) {
                val idColumnIndex = cursor.getColumnIndexOrThrow(_ID)
                while (cursor.moveToNext()) {
                    return cursor.getLong(idColumnIndex)
                }
            }
        }
        return null
    }

    /**
     * Returns null when the path has no MediaStore id. Otherwise it returns whatever the DAO gives
     * for that id.
     */
    suspend fun loadImageInfo(path: String, context: CoroutineContext = IO): ImageMetadata? {
        return withContext(context) {
            metadataSource.prepare()

            val id = getImageId(path)
            if (id != null) {
                repository.getById(id)
            } else {
                return@withContext null
            }
        }
    }

    /**
     * Each call starts a fresh scope on IO that no caller owns. Cancelling the returned future
     * cancels the lookup.
     */
    fun loadImageInfoAsync(path: String): CompletableFuture<ImageMetadata?> {
        return CoroutineScope(IO).future {
            loadImageInfo(path)
        }
    }

    suspend fun loadImageInfos(
        paths: List<String>,
        context: CoroutineContext = IO
    ): List<ImageMetadata> {
        return withContext(context) {
            // Paths without a record are dropped, so the result can be shorter than the input and
            // indexes no longer line up.
            paths.mapNotNull { path -> loadImageInfo(path) }
        }
    }

    suspend fun loadBucketImages(bucketId: String, context: CoroutineContext = IO) =
        withContext(context) {
        metadataSource.prepare()

        val contentResolver = appContext.contentResolver

        val idList = contentResolver.query(
            EXTERNAL_CONTENT_URI,
            ImageQueries.projection(),
            ImageQueries.bucketSelection(),
            arrayOf(bucketId),
            "datetaken desc"
        ).use { cursor ->
            if (cursor != null) {
                val idColumnIndex = cursor.getColumnIndexOrThrow(_ID)
                // Collects ids in the cursor's newest-first order.
                cursor.map { getLong(idColumnIndex) }
            } else {
                emptyList()
            }
        }

        // Ids with no database row are dropped, and the remaining records keep that order.
        return@withContext idList.mapNotNull { repository.getById(it) }
    }
}
