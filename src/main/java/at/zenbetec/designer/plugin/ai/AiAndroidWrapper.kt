/*
 * Exposes image loading, image measures and classifiers to the JavaScript side as a Capacitor
 * plugin, passing each call on to a PhotoApiWrapper. load creates the wrapper and metadata loader
 * and binds a memory service, whose instance arrives later through the connection callbacks;
 * handleOnDestroy closes the wrapper and unbinds. Every plugin method except setLogLevel launches
 * a coroutine in the activity's lifecycle scope, waits until the activity is started, moves work
 * off the main thread and resolves or rejects the call. Loading an image first asks the memory
 * service to allocate a size estimated from the image's width and height, and unloading asks it to
 * clean up.
 */
package at.zenbetec.designer.plugin.ai

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import androidx.lifecycle.whenStarted
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import at.zenbetec.designer.memory.MemoryManagerService
import at.zenbetec.designer.mobile.PhotoApiWrapper
import at.zenbetec.designer.plugin.util.PluginCallGuardException

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.sentry.Sentry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.exif.ImageMetaDataLoader

import org.json.JSONArray

@CapacitorPlugin(name = "AiWrapper")
class AiAndroidWrapper : Plugin(), LifecycleOwner {
    /**
     * Null until onServiceConnected runs, and again after a disconnect or destroy. loadImage
     * dereferences it with !!, so a load before connection is rejected with the resulting
     * exception, while unloadImage just skips cleanup.
     */
    var memoryService: MemoryManagerService? = null
    /**
     * Holds the result of bindService so that handleOnDestroy unbinds only a binding that was
     * actually made.
     */
    private var serviceBound = false
    lateinit var photoApi: PhotoApiWrapper
    private lateinit var imageMetadataLoader: ImageMetaDataLoader

    /**
     * Lends the host activity's lifecycle, so lifecycleScope and whenStarted in the plugin methods
     * follow that activity. Coroutines are cancelled when it is destroyed, and their bodies wait
     * while it is not started.
     */
    override fun getLifecycle(): Lifecycle {
        return activity.lifecycle
    }

    companion object {
        private val TAG = AiAndroidWrapper::class.java.simpleName
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only for a service whose binder is its LocalBinder; any other binder
            // type throws ClassCastException here.
            val binder = service as MemoryManagerService.LocalBinder
            memoryService = binder.getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            memoryService = null
        }
    }

    override fun handleOnDestroy() {
        photoApi.close()

        // The binding made in load stays until it is unbound, also before the service connects and
        // after it disconnects; clearing the service keeps later calls from using an unbound one.
        if (serviceBound) {
            context.unbindService(connection)
            serviceBound = false
        }
        memoryService = null
    }

    /**
     * The lateinit fields set here must exist before any plugin method or handleOnDestroy reads
     * them. The service reference is filled in later by the connection callback, not by this call.
     */
    override fun load() {
        photoApi = PhotoApiWrapper()
        imageMetadataLoader = ImageMetaDataLoader(this.context)
        val intent = Intent(this.context, MemoryManagerService::class.java)
        serviceBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Estimates the bytes to request from the memory service from the width and height read by the
     * metadata loader. Both sides are widened to Long before multiplying. A 4000 x 3000 image
     * gives 12,000,000 pixels and 84,000,000 bytes, and 20000 x 20000 x 7 = 2.8 billion would
     * overflow Int. When no info is found, a fixed fallback size is returned and a warning is
     * logged.
     */
    internal suspend fun calcMemory(imagePath: String): Long {
        val imageInfo = imageMetadataLoader.loadImageInfo(imagePath)

        return if (imageInfo != null) {
            // Estimated memory of the decoded image, 7 bytes per pixel
            imageInfo.width.toLong() * imageInfo.height.toLong() * 7L
        } else {
            Log.w(TAG, "Unable to calculate Size of image: $imagePath")
            196000000L
        }
    }

    @PluginMethod
    fun loadImage(call: PluginCall): Job {
        // Runs on the IO dispatcher. A missing imagePath or a service that is not yet connected
        // throws inside the try and becomes a rejection. The load and resolve run inside the block
        // handed to allocateMemory, which is sized by calcMemory. If that block is not run and
        // nothing throws, the call stays open and the guard rejects it.
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.IO) {
                        try {
                            val imagePath = call.data.getString("imagePath")!!
                            memoryService!!.allocateMemory(calcMemory(imagePath)) {
                                val imageId = photoApi.loadImage(imagePath)
                                call.resolve(JSObject().put("imageId", imageId))
                            }
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun unloadImage(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            photoApi.unloadImage(imageId)
                            call.resolve()
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        } finally {
                            // Runs after both a successful and a failed unload, so cleanup is
                            // requested every time the service is connected.
                            memoryService?.requestCleanup()
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun calculateBlurriness(call: PluginCall): Job {
        // Blurriness, colorfulness, exposure and fingerprint all follow this pattern. Each reads
        // imageId, computes on the Default dispatcher and resolves one named field. Any throwable,
        // including a failed imageId read, becomes a rejection carrying its toString text.
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            val blurriness = photoApi.calculateBlurriness(imageId)
                            call.resolve(JSObject().put("blur", blurriness))
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun calculateColorfulness(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            val colorfulness = photoApi.calculateColorfulness(imageId)
                            call.resolve(JSObject().put("colorfulness", colorfulness))
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }


    @PluginMethod
    fun calculateExposure(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            val exposure = photoApi.calculateExposure(imageId)
                            call.resolve(JSObject().put("exposure", exposure))
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun calculateFingerprint(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {
                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            val fingerprint = photoApi.calculateFingerprint(imageId)
                            // The fingerprint values are copied one by one into a JSONArray so
                            // they can be stored as a JSON value in the result.
                            val array = JSONArray()
                            fingerprint.forEach { n -> array.put(n) }
                            call.resolve(JSObject().put("fingerprint", array))
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun classifyImage(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {

                    withContext(Dispatchers.Default) {
                        try {
                            val imageId = call.data.getLong("imageId")
                            // Both ids are read from the call. The classification result is
                            // wrapped whole in a JSObject instead of being put under a key.
                            val classifierId = call.data.getLong("classifierId")
                            val classifications = photoApi.getImageClassification(classifierId, imageId)
                            call.resolve(JSObject(classifications))

                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }


    @PluginMethod
    fun createClassifier(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {

                    withContext(Dispatchers.IO) {
                        try {
                            // Uses the IO dispatcher. modelPath and labelsPath are both required,
                            // and a missing one throws at the !! and is rejected. The returned id
                            // is what classifyImage and deleteClassifier take as classifierId.
                            val modelPath = call.data.getString("modelPath")
                            val labelPath = call.data.getString("labelsPath")
                            val classifierId = photoApi.createClassifier(modelPath!!, labelPath!!)
                            val result = JSObject().put("classifierId", classifierId)
                            call.resolve(result)

                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun deleteClassifier(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenStarted {
                tryOrNullCallback(call) {

                    withContext(Dispatchers.Default) {
                        try {
                            val classifierId = call.data.getLong("classifierId")
                            photoApi.deleteClassifier(classifierId)
                            call.resolve()
                        } catch (e: Throwable) {
                            call.reject(e.toString())
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    fun setLogLevel(call: PluginCall) {
        tryOrNullCallback(call) {
            try {
                val logLevel = call.data.getLong("logLevel")
                photoApi.setLogLevel(logLevel)
                call.resolve()
            } catch (e: Throwable) {
                call.reject(e.toString())
            }
        }

    }

    // Reports and rejects a call that is still unfinished once the block is done, also when it throws
    private inline fun tryOrNullCallback(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } finally {
            // A call already resolved or rejected is left alone, so a well-behaved block causes no
            // log, report or second rejection. Otherwise the problem is logged, sent to Sentry and
            // the call rejected, so the JavaScript side still gets an answer.
            if (!call.isReleased) {
                Log.wtf(
                    "PluginCallGuard",
                    "What the hell are you doing, you did not finish the callback. The UI might be stuck because of you!"
                )
                Sentry.captureException(PluginCallGuardException())
                call.reject("The called method finished without finishing the callback so this is the error you get :)")
            }
        }
    }

}
