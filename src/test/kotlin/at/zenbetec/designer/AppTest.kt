/*
 * Base class for the Robolectric tests. Before each test, it uses reflection to null the static
 * singletons of AppInitializer, WorkManager, both Room databases and the scan notification helper.
 * It also clears the vicinity service's observing flag and the upload plugin's stored calls. After
 * each test, it cancels all queued work.
 */
package at.zenbetec.designer

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import at.zenbetec.designer.media.scanner.ScanNotificationHelper
import at.zenbetec.designer.plugin.galleryapi.db.MediaInfoDatabase
import at.zenbetec.designer.plugin.translation.db.TranslationDatabase
import at.zenbetec.designer.plugin.upload.FileUploadPlugin
import org.junit.After
import org.junit.Before
import vicinity.UploadVicinityObserverService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric keeps one class loader, so the app's process-wide singletons outlive a test: each test
 * starts as a new process would, with none of them set.
 */
abstract class AppTest {
    @Before
    fun newProcess() {
        for ((owner, field) in listOf(
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            MediaInfoDatabase::class.java to "INSTANCE",
            TranslationDatabase::class.java to "INSTANCE",
            ScanNotificationHelper::class.java to "instance",
        )) {
            // Static fields take null as the receiver object.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        (UploadVicinityObserverService::class.java.getDeclaredField("observing")
            .apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        FileUploadPlugin.uploadPluginCall = null
        FileUploadPlugin.onRedirectTriggeredPluginCall = null
    }

    @After
    fun endProcess() {
        // Waiting on the cancel result keeps queued work from running into the next test.
        // runCatching keeps teardown from failing when there is no instance or cancelling throws.
        runCatching { WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get() }
    }
}
