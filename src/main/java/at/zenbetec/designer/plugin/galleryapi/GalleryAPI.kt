/*
 * Exposes gallery operations to the web layer as a Capacitor plugin: checking whether photo files
 * exist, listing albums, loading image metadata by paths or by bucket, building thumbnails and
 * opening the app's settings page. load() creates the ImageMetaDataLoader, computes the DCIM
 * camera path and binds MemoryManagerService, whose connection callbacks set or clear
 * memoryService and thumbnailProvider; handleOnDestroy unbinds it again. Every plugin method
 * except openPermissions launches a coroutine in lifecycleScope, waits until the host activity is
 * started, works on a background dispatcher and ends in a finally block that calls finishCheck.
 * Album and thumbnail requests are rejected first when storage permissions are missing.
 */
package at.zenbetec.designer.plugin.galleryapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.content.ContentUris
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import androidx.lifecycle.lifecycleScope
import at.zenbetec.designer.memory.MemoryManagerService
import at.zenbetec.designer.plugin.galleryapi.exception.ImageNotFoundException
import at.zenbetec.designer.plugin.util.PluginCallGuardException
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import conversion.toJSArray
import app.exif.ImageMetaDataLoader
import io.sentry.Sentry
import java.io.File
import json.toList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.thumbnail.thumbnailRequestFromJs
import org.json.JSONException
import thumbnail.ThumbnailProvider

@CapacitorPlugin(
    name = "GalleryAPI",
)
class GalleryAPI : Plugin(), LifecycleOwner {
    private var splittedCameraPath: List<String>? = null

    /**
     * Set in load(); reading it before load() throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraPath: String

    private var memoryService: MemoryManagerService? = null

    /**
     * Holds the result of bindService, so handleOnDestroy only unbinds a connection that was
     * actually registered; unbinding an unregistered connection throws IllegalArgumentException.
     */
    private var serviceBound = false

    companion object {
        val TAG = "GalleryAPI"

        /**
         * Used both as the per-photo error in checkIfGalleryPhotosExist and as the reject code in
         * getThumbnail.
         */
        const val FILE_NOT_EXISTING_ERROR = "FILE_NOT_EXISTING"

        const val PERMISSIONS_MISSING = "PERMISSIONS_MISSING"
    }

    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName,
                service: IBinder,
            ) {
                // Assumes the bound service returns its LocalBinder; any other binder type would
                // throw ClassCastException here.
                val binder = service as MemoryManagerService.LocalBinder
                memoryService = binder.getService()
                // The provider exists only while connected; before that, getThumbnail's safe call
                // yields null and the call is rejected with "Could not load Thumbnail."
                thumbnailProvider = ThumbnailProvider(context, binder.getService())
            }

            // Clearing both fields makes later thumbnail requests reject instead of using a
            // service that is gone.
            override fun onServiceDisconnected(name: ComponentName) {
                thumbnailProvider = null
                memoryService = null
            }
        }
    /**
     * Created in load(); every metadata method depends on load() having run first.
     */
    lateinit var imageMetadataLoader: ImageMetaDataLoader
    var thumbnailProvider: ThumbnailProvider? = null

    /**
     * True as soon as one permission from StoragePermissions for the running SDK level is not
     * granted; firstOrNull stops at the first denied one, and an empty permission list yields
     * false.
     */
    fun missesStoragePermissions(): Boolean {
        val missingPermissions =
            StoragePermissions.storagePermissions(android.os.Build.VERSION.SDK_INT).firstOrNull { permission ->
                ContextCompat.checkSelfPermission(
                    context,
                    permission,
                ) !=
                    PackageManager.PERMISSION_GRANTED
            }
        return missingPermissions != null
    }

    /**
     * Runs in each method's finally block; a call not yet released is treated as unfinished, so it
     * is logged, reported to Sentry and rejected so the JS side gets an answer instead of waiting
     * forever.
     */
    private fun finishCheck(call: PluginCall) {
        if (!call.isReleased) {
            Log.wtf(
                "PluginCallGuard",
                "What the hell are you doing, you did not finish the callback. The UI might be stuck because of you!",
            )
            Sentry.captureException(
                PluginCallGuardException(),
            )
            call.reject(
                "The called method finished without finishing the callback so this is the error you get :)",
            )
        }
    }

    /**
     * Expects "photos" as objects with "originalPath" and "id"; only missing files are reported,
     * e.g. ids a and b with b's file absent resolve to errors [{id: "b", error:
     * "FILE_NOT_EXISTING"}], and an empty array resolves with empty errors.
     */
    @PluginMethod
    fun checkIfGalleryPhotosExist(call: PluginCall): Job =
        lifecycleScope.launch {
            // runs the block bound to this plugin's lifecycle
            whenStarted {
                try {
                    // File existence checks touch the disk, so they run on the IO dispatcher.
                    withContext(Dispatchers.IO) {
                        try {
                            val photos = call.getArray("photos")
                            val errors = JSArray()
                            for (j in 0..<photos.length()) {
                                val photo = photos.getJSONObject(j)
                                val originalPath = photo.getString("originalPath")
                                val id = photo.getString("id")
                                val exists = File(originalPath).exists()
                                if (!exists) {
                                    val error = JSObject()
                                    Log.d(TAG, "file does not exist $originalPath")
                                    error.put("id", id)
                                    error.put("error", FILE_NOT_EXISTING_ERROR)
                                    errors.put(error)
                                }
                            }
                            val result = JSObject()
                            result.put("errors", errors)
                            call.resolve(result)
                        } catch (e: JSONException) {
                            Log.e(TAG, "Error while checking images for errors", e)
                            call.reject("Error while checking images for errors")
                        }
                    }
                } finally {
                    finishCheck(call)
                }
            }
        }

    @PluginMethod
    fun getAlbums(call: PluginCall): Job =
        lifecycleScope.launch {
            whenStarted {
                try {
                    withContext(Dispatchers.IO) {
                        // Rejecting and returning from withContext still lets the finally block
                        // run finishCheck.
                        if (missesStoragePermissions()) {
                            call.reject("Permissions missing to access gallery", PERMISSIONS_MISSING)
                            return@withContext
                        }
                        val albums = imageMetadataLoader.loadAlbums()
                        call.resolve(
                            JSObject().apply {
                                put("albums", albums.toJSArray())
                            },
                        )
                    }
                } finally {
                    finishCheck(call)
                }
            }
        }

    /**
     * Unlike getAlbums and getThumbnail, no storage permission check is made before loading.
     */
    @PluginMethod
    fun getImagesForPaths(call: PluginCall): Job =
        lifecycleScope.launch {
            whenStarted {
                try {
                    withContext(Dispatchers.IO) {
                        try {
                            val pathsJson = call.getArray("paths")
                            // Turns the JSON array into a list of strings by index, keeping the
                            // input order.
                            val paths =
                                pathsJson.toList { index, array ->
                                    array.getString(index)
                                }
                            val photos =
                                imageMetadataLoader
                                    .loadImageInfos(paths)
                            call.resolve(
                                JSObject().apply {
                                    put("photos", photos.toJSArray())
                                },
                            )
                        } catch (e: JSONException) {
                            call.reject("Unable to load required data about image. ${e.message}")
                        }
                    }
                } finally {
                    finishCheck(call)
                }
            }
        }

    @PluginMethod
    fun getImagesMetadataFromBucket(call: PluginCall): Job =
        lifecycleScope.launch {
            whenStarted {
                try {
                    withContext(Dispatchers.Default) {
                        try {
                            // "title" is used only for the log line and may be null.
                            val name = call.getString("title")
                            // "id" is required; without it the handler below rejects the call.
                            val id = call.getString("id") ?: throw JSONException("No value for id")
                            Log.i(TAG, "media info for bucket $name with id $id requested")
                            val images =
                                imageMetadataLoader
                                    .loadBucketImages(id)
                            call.resolve(
                                JSObject().apply {
                                    put("photos", images.toJSArray())
                                },
                            )
                        } catch (e: JSONException) {
                            Log.e(TAG, "getMedia: Error reading request parameters", e)
                            call.reject("invalid request")
                        }
                    }
                } finally {
                    finishCheck(call)
                }
            }
        }

    /**
     * Ties lifecycleScope and whenStarted to the host activity, so plugin coroutines are cancelled
     * when it is destroyed and their blocks only run while it is at least STARTED.
     */
    override fun getLifecycle(): Lifecycle =
        this
            .activity.lifecycle

    @PluginMethod
    fun getThumbnail(call: PluginCall): Job =
        lifecycleScope.launch {
            whenStarted {
                try {
                    withContext(Dispatchers.Default) {
                        if (missesStoragePermissions()) {
                            call.reject("Permissions missing to access gallery", PERMISSIONS_MISSING)
                            return@withContext
                        }
                        try {
                            val data = call.data
                            // The request is built from the call's whole data object, not from a
                            // single key.
                            val request = thumbnailRequestFromJs(data)
                            // Maps the file path to its MediaStore row id; no match ends in the
                            // ImageNotFoundException handler below.
                            val imageId =
                                imageMetadataLoader.getImageId(request.image.path)
                                    ?: throw ImageNotFoundException()

                            val uri: Uri =
                                ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    imageId,
                                )

                            val response = thumbnailProvider?.loadThumbnail(uri, request)
                            if (response != null) {
                                call.resolve(response.toJsObject())
                            } else {
                                call.reject("Could not load Thumbnail.")
                            }
                        } catch (e: ImageNotFoundException) {
                            call.reject("Could not find image", FILE_NOT_EXISTING_ERROR)
                        } catch (e: Throwable) {
                            call.reject("Unable to load required data about image. ${e.message}")
                        }
                    }
                } finally {
                    finishCheck(call)
                }
            }
        }

    override fun handleOnDestroy() {
        // Unbinds whenever load bound the service, also before it connects or after it
        // disconnects.
        if (serviceBound) {
            // Clearing the flag first keeps a second destroy from unbinding twice.
            serviceBound = false
            context.unbindService(connection)
            // Android does not call onServiceDisconnected after an explicit unbind, so the fields
            // are cleared here by hand.
            thumbnailProvider = null
            memoryService = null
        }
    }

    override fun load() {
        imageMetadataLoader = ImageMetaDataLoader(context)
        // With DCIM at /storage/emulated/0/DCIM this gives /storage/emulated/0/DCIM/Camera.
        cameraPath =
            "${
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM,
                ).absolutePath
            }${File.separator}Camera"
        // The leading slash makes the first element an empty string: ["", "storage", "emulated",
        // "0", "DCIM", "Camera"].
        splittedCameraPath = cameraPath.split("/")
        val serviceIntent = Intent(context, MemoryManagerService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; a false result means the connection never
        // fires and thumbnailProvider stays null.
        serviceBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Runs directly on the calling thread without a coroutine or finishCheck, and resolves as soon
     * as the settings screen is started, without waiting for the user.
     */
    @PluginMethod
    fun openPermissions(call: PluginCall) {
        // The "package:" URI selects this app's details page in the system settings.
        val intent =
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ContextCompat.startActivity(context, intent, null)
        call.resolve()
    }
}
