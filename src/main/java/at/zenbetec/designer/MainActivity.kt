/*
 * Sets up the app's Capacitor host activity: it registers the native plugins, copies a bundled
 * asset into app storage, renames the old database file, and asks for any missing storage and
 * upload-notification permissions. Each resume answers a pending upload-redirect call from stored
 * preferences and starts the vicinity observer once every storage permission is granted. The
 * permission launcher's callback can also start the observer, so it may be started from either
 * path.
 */
package at.zenbetec.designer

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import at.zenbetec.designer.plugin.ai.AiAndroidWrapper
import at.zenbetec.designer.plugin.deviceinfo.DeviceInfo
import at.zenbetec.designer.plugin.galleryapi.GalleryAPI
import at.zenbetec.designer.plugin.galleryapi.StoragePermissions
import at.zenbetec.designer.plugin.power.PowerManagement
import at.zenbetec.designer.plugin.translation.TranslationSyncPlugin
import at.zenbetec.designer.plugin.upload.FileUploadPlugin
import at.zenbetec.designer.plugin.usertracking.UserTrackingPlugin
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import app.upload.UploadEntryPointResult
import upload.UploadNotificationPermission
import vicinity.UploadVicinityObserverService
import java.io.File
import java.io.FileOutputStream

class MainActivity : BridgeActivity() {

    companion object {
        private val TAG = MainActivity::class.simpleName
    }

    /**
     * Merges the storage and upload-notification permissions for the running SDK level and keeps
     * only those not yet granted; an empty list means nothing needs to be asked.
     */
    private fun getUngrantedPermissions(): List<String> {
        val sdkVersion = Build.VERSION.SDK_INT
        return StoragePermissions.storagePermissions(sdkVersion).plus(
            UploadNotificationPermission.requiredPermissions(sdkVersion)
        ).filter {
            ContextCompat.checkSelfPermission(
                applicationContext,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }
    }

    private fun copyAssetIfMissing(name: String) {
        // An existing file is never overwritten, so later edits to the copy in app storage survive
        // restarts.
        val file = File(filesDir, name);
        if (!file.exists()) {
            assets.open(name).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = inputStream.read(buffer)
                        // A read of -1 marks the end of the asset; each chunk writes only the
                        // bytes actually read, up to 1024.
                        if (read == -1) break
                        outputStream.write(buffer, 0, read)
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * activity-result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handlePermissionResult(this, result)
    }

    private fun startServices() {
        UploadVicinityObserverService.startObserver(applicationContext)
    }

    /**
     * Migrates the database file from the old database name to the new one.
     * Does nothing if a file with the new name already exists.
     */
    private fun migrateDatabase(oldDatabaseName: String, newDatabaseName: String) {
        val oldFile = getDatabasePath(oldDatabaseName)
        // The new path is a sibling of the old file in the same database directory; the rename is
        // attempted only when nothing is there yet.
        val newFile = getDatabasePath(oldDatabaseName).parentFile?.let { it.resolve(newDatabaseName) }
        if (newFile != null && !newFile.exists()) {
            oldFile.renameTo(newFile)
        }
    }

    /**
     * Handles the result of a permission request.
     * If all storage permissions were granted, it starts the services.
     *
     * @param activity The MainActivity instance.
     * @param permissions Map of permissions and whether they were granted.
     */
    private fun handlePermissionResult(activity: MainActivity, permissions: Map<String, Boolean>) {
        val resultLogs = permissions.entries.joinToString(" ")
        Log.d(TAG, "Permission request result: $resultLogs")
        val sdkVersion = Build.VERSION.SDK_INT
        val storagePermissions = StoragePermissions.storagePermissions(sdkVersion)
        val requiredPermissions = permissions.filter { (permission, _) ->
            permission in storagePermissions
        }
        // Services start here only if every storage permission appears in the result map. With two
        // storage permissions where one was already granted and so not requested, the map holds
        // one entry and this branch is skipped, leaving onResume to start them. With no storage
        // permissions at all, 0 equals 0 and the empty all() is true.
        if (requiredPermissions.size == storagePermissions.size) {
            val allGranted = requiredPermissions.values.all { it }
            if (allGranted) {
                activity.startServices()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate because the bridge picks up registered
        // plugins while it is created.
        registerPlugin(GalleryAPI::class.java)
        registerPlugin(FileUploadPlugin::class.java)
        registerPlugin(DeviceInfo::class.java)
        registerPlugin(UserTrackingPlugin::class.java)
        registerPlugin(AiAndroidWrapper::class.java)
        registerPlugin(PowerManagement::class.java)
        registerPlugin(TranslationSyncPlugin::class.java)
        super.onCreate(savedInstanceState)

        copyAssetIfMissing("tenants.json")
        migrateDatabase("designer.sqlite", "designerSQLite.db")

        // Request permissions if not granted.
        val permissionsToRequest = getUngrantedPermissions()
        if (permissionsToRequest.isNotEmpty()) {
            // Requests only the missing permissions; the answer arrives in handlePermissionResult.
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    override fun onResume() {
        super.onResume()
        // Fixes text zoom at 100 percent so the web view ignores the system font scale.
        this.bridge.webView.settings.textZoom = 100

        val permissionsToRequest = getUngrantedPermissions()
        val sharedPref = applicationContext.getSharedPreferences("upload", Context.MODE_PRIVATE)
        val showNotification = sharedPref.getBoolean("uploadFinishedNotificationShown", false)
        if (showNotification) {
            // Without a waiting plugin call the stored values and notification stay untouched, so
            // a later resume can still deliver them.
            if (FileUploadPlugin.onRedirectTriggeredPluginCall != null) {
                val resumeToProjectId = sharedPref.getString("resumeToProjectId", "")
                val purpose = sharedPref.getString("purpose", "")
                FileUploadPlugin.onRedirectTriggeredPluginCall?.resolve(UploadEntryPointResult(resumeToProjectId, purpose).toJsObject())
                // Clears the whole upload preference file, so the redirect is delivered only once.
                sharedPref.edit().clear().apply()
                (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
                    42
                )
            }
        }

        // Only start services if all required permissions are granted
        val sdkVersion = Build.VERSION.SDK_INT
        val requiredPermissions = StoragePermissions.storagePermissions(sdkVersion)
        if (requiredPermissions.all {
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            startServices()
        } else {
            Log.d(
                TAG,
                "Missing permissions: ${
                    permissionsToRequest.joinToString(" ")
                }"
            )
        }
    }
}
