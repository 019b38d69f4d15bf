package app.metadata

import android.content.Context
import androidx.work.WorkManager
import androidx.work.await
import kotlinx.coroutines.flow.first
import vicinity.UploadVicinityObserverService

/**
 * Makes the media-info database current before a lookup.
 */
class MetadataSource(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Enqueues the scan (or joins the one already pending) and suspends until it is finished. The
     * enqueue is awaited first, so the flow sees this scan and not only the finished one before it.
     */
    suspend fun prepare() {
        UploadVicinityObserverService.enqueueScan(appContext).await()
        WorkManager.getInstance(appContext)
            .getWorkInfosForUniqueWorkFlow(UploadVicinityObserverService.SCAN_WORK_NAME)
            .first { infos -> infos.all { it.state.isFinished } }
    }
}
