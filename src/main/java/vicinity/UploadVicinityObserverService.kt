package vicinity

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import at.zenbetec.designer.media.scanner.MetadataScannerWorker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the metadata scan and keeps it going while MediaStore images change.
 */
object UploadVicinityObserverService {
    const val SCAN_WORK_NAME = "metadata-scanner"

    private val observing = AtomicBoolean(false)

    /**
     * KEEP: a scan that is still pending or running is not started twice.
     */
    fun enqueueScan(context: Context): Operation =
        WorkManager.getInstance(context).enqueueUniqueWork(
            SCAN_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(MetadataScannerWorker::class.java),
        )

    fun startObserver(context: Context) {
        val appContext = context.applicationContext
        enqueueScan(appContext)
        // One observer per process, however often the permissions are found granted.
        if (observing.compareAndSet(false, true)) {
            appContext.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                object : ContentObserver(null) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        enqueueScan(appContext)
                    }
                },
            )
        }
    }
}
