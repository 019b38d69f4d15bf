/*
 * Scans device images for EXIF metadata and stores one record per readable image in the media info
 * database. doWork marks the scan as running, may start a coroutine that turns notification flow
 * state into a foreground notification, and then runs the scan for the current Android version. On
 * Android R and later, each external volume is rescanned from its stored MediaStore generation.
 * Older versions instead compare date_added and date_modified with a time kept in shared
 * preferences. Both paths hand a cursor to scanCursor, and the progress marker is saved only after
 * a scan returns Done.
 */
package at.zenbetec.designer.media.scanner

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.MediaStore.Images
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.media.ImageMetadata
import at.zenbetec.designer.plugin.galleryapi.db.MediaInfoDatabase
import app.media.VolumeVersion
import app.exif.ImageMetadataScanner
import scan.MediaProjection
import scan.NotificationFlows
import scan.NotificationState
import scan.ScanResult
import scan.ScanStateFlag
import volume.VolumeChange
import volume.VolumeChangeDiffer
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/**
 * SQL fragment that limits results to JPEG, PNG and HEIC images; both queries interpolate it into
 * their selections.
 */
private const val IMAGE_MIME_TYPE = "(mime_type IN ('image/jpeg', 'image/png', 'image/heic'))"

class MetadataScannerWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val volumeVersionDao = MediaInfoDatabase.getDatabase(applicationContext).mediaDao
    private val batchProcessor = MediaInfoDatabase.getDatabase(applicationContext).infoDao
    private val scanStateFlag = ScanStateFlag(applicationContext)

    /**
     * Both placeholders receive the same value, in seconds, because MediaStore stores date_added
     * and date_modified in seconds.
     */
    private val selection = """
        (date_added > ?
        or date_modified > ?
        ) and $IMAGE_MIME_TYPE
    """.trimIndent()

    /**
     * The notification coroutine is a child of this withContext scope, and withContext waits for
     * its children. The cancel in finally is what lets doWork return, since the combined flows
     * need not complete on their own.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        val job = if (hasNotificationPermission()) {
            launch { observeNotifications() }
        } else {
            null
        }
        try {
            scanStateFlag.running = true
            scanMedia()

            // The ScanResult from scanMedia is not inspected, so both Done and Cancelled end as
            // success.
            Result.success()
        } catch (ex: Exception) {
            Result.failure()
        } finally {
            // This runs in finally, so the flag is cleared after success and after failure alike.
            scanStateFlag.running = false
            job?.cancel()
        }
    }

    private fun hasNotificationPermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // The POST_NOTIFICATIONS runtime permission only exists from Android 13, so older
            // versions are treated as granted.
            true
        }

    /**
     * The generation_modified column exists from Android R. For example, a stored generation of
     * 120 matches only rows changed at generation 121 or later, while 0 matches every image on the
     * volume.
     */
    private fun queryChangedImages(baseUri: Uri, generation: Long): Cursor? {
        val selectionArgs = arrayOf(generation.toString())
        val selection = """
            generation_modified > ? AND
            $IMAGE_MIME_TYPE
            """.trimIndent()
        return applicationContext.contentResolver.query(
            baseUri,
            MediaProjection.columns(),
            selection,
            selectionArgs,
            null,
        )
    }

    private fun readMetadata(cursor: Cursor, mediaId: (Long) -> Uri): ImageMetadata? {
        val id = cursor.getLong(
            cursor.getColumnIndexOrThrow("_id")
        )
        // setRequireOriginal asks for the unredacted file, so location EXIF is not stripped before
        // it is read.
        var uri = mediaId(id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.setRequireOriginal(uri)
        }
        // A failure is logged and gives null, as does a null stream, so one unreadable file skips
        // only that row and the scan goes on.
        return runCatching {
            applicationContext.contentResolver.openInputStream(uri)?.use { stream ->
                val exifInterface = ExifInterface(stream)
                val locale = applicationContext.resources.configuration.locales.get(0)
                ImageMetadataScanner.readMetadata(cursor, exifInterface, locale)
            }
        }.getOrElse { ex ->
            Log.e("ImageMetadataScanner", "Failed to scan image", ex)
            null
        }
    }

    private suspend fun observeNotifications() {
        val notificationFlows = NotificationFlows(applicationContext)
        // combine emits only after all three flows have produced a value. distinctUntilChanged
        // drops repeats, and mapLatest cancels a pending showNotification when a newer state
        // arrives.
        combine(
            notificationFlows.titleFlow().distinctUntilChanged(),
            notificationFlows.subtitleFlow().distinctUntilChanged(),
            notificationFlows.textFlow().distinctUntilChanged(),
        ) { title, subtitle, text ->
            NotificationState(title = title, subtitle = subtitle, text = text)
        }.mapLatest {
            showNotification(it)
        }.collect()
    }

    private suspend fun showNotification(state: NotificationState) {
        val notificationHelper = ScanNotificationHelper.getOrCreate(applicationContext)
        val notification = notificationHelper.buildNotification(state)
        // The foreground service type argument is used only on Android Q and later (SDK above P);
        // older versions pass 0.
        val serviceType: Int =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            }

        setForeground(
            ForegroundInfo(
                43,
                notification,
                serviceType,
            )
        )
    }

    private suspend fun scanMedia(): ScanResult {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            scanVolumes()
        } else {
            scanLibrary()
        }
    }

    // Scans each external volume from the generation stored at the last successful scan.
    private suspend fun scanVolumes(): ScanResult {
        // Volume versions saved after earlier completed scans, keyed by volume name.
        val storedVolumeVersions = volumeVersionDao.getAll().associateBy { it.name }
        val volumeVersions = MediaStore.getExternalVolumeNames(applicationContext).map { name ->
            val version = MediaStore.getVersion(applicationContext, name)
            val generation = MediaStore.getGeneration(applicationContext, name)
            VolumeVersion(name, version, generation)
        }.associateBy { it.name }
        // For the same name, the current entry replaces the stored one, so an upsert writes the
        // new version and generation.
        val allVolumeVersions = storedVolumeVersions + volumeVersions

        val changes = VolumeChangeDiffer.diff(storedVolumeVersions, volumeVersions)
        // An added volume is scanned from generation 0, which is the whole volume. A modified
        // volume starts from the generation the differ reports, and an unchanged volume is
        // skipped.
        changes.forEach { (volume, volumeChange) ->
            val generation = when (volumeChange) {
                is VolumeChange.Added -> 0L
                is VolumeChange.Modified -> volumeChange.generation
                is VolumeChange.Unchanged -> return@forEach
            }
            val baseUri = Images.Media.getContentUri(volume)
            val cursor = queryChangedImages(baseUri, generation)
            when (scanCursor(cursor, mediaId = { Images.Media.getContentUri(volume, it) })) {
                ScanResult.Done -> {
                    // Each volume's version is saved as soon as that volume finishes. A later
                    // cancellation then keeps the progress of volumes already done.
                    val versions = allVolumeVersions[volume]
                    if (versions != null) {
                        volumeVersionDao.upsert(versions)
                    }
                }

                // Remaining volumes are not scanned and keep their old stored versions, so they
                // are picked up again on the next run.
                ScanResult.Cancelled -> return ScanResult.Cancelled
            }
        }
        return ScanResult.Done
    }

    // Older Android versions: scans images added or modified since the last successful scan time.
    private suspend fun scanLibrary(): ScanResult {
        val sharedPreferences =
            applicationContext.getSharedPreferences("image-scan", Context.MODE_PRIVATE)
        val lastDatabaseUpdateTime =
            sharedPreferences.getLong("lastDatabaseUpdateTime", 0).milliseconds
        // The time is taken before the query runs. Images added while the scan is in progress then
        // have later timestamps and are found on the next run.
        val scanTime = Date().time
        // Converts stored milliseconds to whole seconds; for example, 5,500 ms becomes "5".
        val selectionTime = lastDatabaseUpdateTime.inWholeSeconds.toString()
        val result = withContext(Dispatchers.IO) {
            val cursor = applicationContext.contentResolver.query(
                Images.Media.EXTERNAL_CONTENT_URI,
                MediaProjection.columns(),
                selection,
                arrayOf(selectionTime, selectionTime),
                null,
            )
            scanCursor(cursor, mediaId = { id ->
                ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id)
            })
        }
        // A cancelled scan keeps the old time, so the same images are queried again next time.
        if (result == ScanResult.Done) {
            sharedPreferences.edit().putLong("lastDatabaseUpdateTime", scanTime).apply()
        }
        return result
    }

    private suspend fun scanCursor(cursor: Cursor?, mediaId: (Long) -> Uri): ScanResult {
        return withContext(Dispatchers.IO) {
            // A null cursor counts as Done, so the progress marker still advances.
            if (cursor == null) return@withContext ScanResult.Done

            try {
                // buffer runs this reading producer in its own coroutine, so reading and EXIF
                // parsing of later rows overlap with inserts of earlier ones. cursor.use closes
                // the cursor even when the scan is cancelled.
                flow {
                    cursor.use {
                        while (it.moveToNext()) {
                            val image = readMetadata(it, mediaId)
                            image?.let { emit(it) }
                        }
                    }
                }.buffer().collect { image ->
                    batchProcessor.insert(image)
                }
                ScanResult.Done
            } catch (ex: CancellationException) {
                ScanResult.Cancelled
            }
        }
    }
}
