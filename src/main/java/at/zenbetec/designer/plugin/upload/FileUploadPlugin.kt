/*
 * Starts a background upload through WorkManager, passes its progress, errors and cancellation
 * back to JavaScript over a kept-alive plugin call, and tells JavaScript where to resume after a
 * restart. upload() parses the call data, keeps the call in a companion field and registers a
 * local broadcast receiver. It then enqueues a worker unless work tagged with the project id is
 * already running or enqueued. UploadResultReceiver turns UPLOAD, ERROR and CANCEL broadcasts into
 * progress results, rejections or a cancelled result on that stored call. The "upload" shared
 * preferences hold the parameters so that getEntryPoint can answer later, and cancel clears them.
 */
package at.zenbetec.designer.plugin.upload

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.upload.ProgressExtra
import app.upload.ErrorExtra
import app.upload.ProgressMessage
import app.upload.ProgressState
import app.upload.UploadEntryPointResult
import app.upload.UploadIdle
import app.upload.model.UploadParamsParser
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.PluginResult
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Each plugin method runs its body inside whenResumed, so the work waits until the activity is
 * resumed.
 */
@CapacitorPlugin(name = "FileUploadAPI")
class FileUploadPlugin : Plugin(), LifecycleOwner {
    /**
     * One receiver instance is kept per plugin, so every unregister call, including the receiver's
     * own, removes the same registration.
     */
    private var imageUploadWorkerResultReceiver: BroadcastReceiver = UploadResultReceiver()

    /**
     * The activity's lifecycle is used, so lifecycleScope jobs stop when the activity is
     * destroyed.
     */
    override fun getLifecycle(): Lifecycle {
        return activity.lifecycle
    }

    /**
     * Returns true as soon as any work with this tag is RUNNING or ENQUEUED; for example, states
     * [SUCCEEDED, ENQUEUED] give true. A failed or interrupted query is logged and reported as
     * false, so upload() would then start new work. A null tag throws at the !! check.
     */
    internal fun isWorkerRunning(tag: String?): Boolean {
        val workManager = WorkManager.getInstance(context)
        val future: ListenableFuture<List<WorkInfo>> = workManager.getWorkInfosByTag(tag!!)

        try {
            // get() blocks the calling thread until WorkManager answers; upload() and
            // getEntryPoint() call this on Dispatchers.IO.
            val statuses: List<WorkInfo> = future.get()

            for (status in statuses) {
                val state: WorkInfo.State = status.state
                if (state == WorkInfo.State.RUNNING || (state == WorkInfo.State.ENQUEUED)) {
                      return true
                }
            }
        } catch (e: ExecutionException) {
            Log.e(TAG, "error while checking if worker with tag is already running", e)
        } catch (e: InterruptedException) {
            Log.e(TAG, "error while checking if worker with tag is already running", e)
        }

        return false
    }

    /**
     * The receiver listens on the app-wide LocalBroadcastManager for the three action constants.
     */
    internal fun registerServiceResultReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(RECEIVER_ACTION_UPLOAD)
        intentFilter.addAction(RECEIVER_ACTION_ERROR)
        intentFilter.addAction(RECEIVER_ACTION_CANCEL)
        val broadcastManager = LocalBroadcastManager.getInstance(activity.applicationContext)
        // A repeated upload() replaces the earlier registration instead of adding a second one.
        broadcastManager.unregisterReceiver(imageUploadWorkerResultReceiver)
        broadcastManager.registerReceiver(imageUploadWorkerResultReceiver, intentFilter)
    }

    /**
     * The broadcast manager is bound to the application context and outlives the activity, so the
     * receiver must be removed here.
     */
    override fun handleOnDestroy() {
        LocalBroadcastManager.getInstance(activity.applicationContext)
            .unregisterReceiver(imageUploadWorkerResultReceiver)
    }

    /**
     * Parameters are saved before enqueuing, so getEntryPoint can read them even while the worker
     * waits for a network.
     */
    internal fun startWorker(
        projectId: String,
        resumeToProjectId: String,
        purpose: String,
        resources: String,
    ) {
        val context = activity.applicationContext

        // Store the upload parameters in shared preferences
        val editor = context.getSharedPreferences("upload", Context.MODE_PRIVATE).edit()
        // The full call JSON is kept only here; the worker input data below holds just the three
        // ids.
        editor.putString("resources", resources)
        editor.putInt("status", 0)
        editor.putString("projectId", projectId)
        editor.putString("resumeToProjectId", resumeToProjectId)
        editor.putString("purpose", purpose)
        // apply() writes asynchronously, so the commit may finish after the work is enqueued.
        editor.apply()

        val data = Data.Builder()
        data.putString("projectId", projectId)
        data.putString("resumeToProjectId", resumeToProjectId)
        data.putString("purpose", purpose)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Exponential backoff starting at 10 000 ms means retries wait about 10 s, then 20 s, then
        // 40 s, and so on.
        val imageUploadWorkRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10000L,
                TimeUnit.MILLISECONDS
            )
            .setInputData(data.build())
            .addTag(projectId)
            .build()

        WorkManager.getInstance(context).enqueue(imageUploadWorkRequest)
    }

    /**
     * Cancels through broadcasts; the CANCEL action reaches UploadResultReceiver, which resolves
     * the stored call as Cancelled.
     */
    internal fun stopWorker() {
        val context = activity.applicationContext

        val cancelIntent = Intent(RECEIVER_ACTION_CANCEL);
        LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(cancelIntent)

        // "CANCEL_BY_USER" is not in the receiver's filter, so UploadResultReceiver ignores this
        // broadcast.
        val cancelByUserIntent = Intent("CANCEL_BY_USER");
        LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(cancelByUserIntent)

        // After the preferences are cleared, a later getEntryPoint reads only empty defaults.
        context
            .getSharedPreferences("upload", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    @PluginMethod
    fun cancel(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenResumed {
                stopWorker()
                call.resolve()
            }
        }
    }

    /**
     * Resolves with the stored resume target if work for the stored project is still running or
     * enqueued, or if the finished flag is set. Otherwise it resolves with UploadIdle.
     */
    @PluginMethod
    fun getEntryPoint(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenResumed {
                val sharedPreferences = context.getSharedPreferences("upload", Context.MODE_PRIVATE)

                val projectId = sharedPreferences.getString("projectId", "")
                val resumeToProjectId = sharedPreferences.getString("resumeToProjectId", "")
                val purpose = sharedPreferences.getString("purpose", "")
                val isFinished = sharedPreferences.getBoolean("uploadFinishedNotificationShown", false)

                // The values above were read before clearing, so a finished upload still reports
                // its resumeToProjectId once, and the next call reports idle.
                if (isFinished) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(42);
                    sharedPreferences.edit().clear().apply();
                }

                // isWorkerRunning blocks on a future, so it is moved off the main thread.
                val entryPointResult =
                    if (withContext(Dispatchers.IO) { isWorkerRunning(projectId) } || isFinished) UploadEntryPointResult(resumeToProjectId, purpose) else UploadIdle()

                call.resolve(entryPointResult.toJsObject())
            }
        }
    }

    /**
     * The call is only stored here. With RETURN_CALLBACK, Capacitor keeps it open for later
     * results.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    fun onRedirectTriggered(call: PluginCall): Job {
        return lifecycleScope.launch {
            whenResumed {
                onRedirectTriggeredPluginCall = call
            }
        }
    }

    /**
     * If work for the same project is already running, no new work starts, but this new call
     * replaces the old one as the target for progress broadcasts.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    fun upload(call: PluginCall): Job =
        lifecycleScope.launch {
            whenResumed {
                withContext(Dispatchers.IO) {
                    val uploadParams = UploadParamsParser.parse(call.data)
                    // The call is stored before the receiver is registered, so no broadcast
                    // arrives with nothing to deliver it to.
                    uploadPluginCall = call;

                    registerServiceResultReceiver();

                    if (!isWorkerRunning(uploadParams.projectId)) {
                        // worker is not already running. Stop any other running worker and start a new one
                        WorkManager.getInstance(activity.applicationContext).cancelAllWork()
                        startWorker(
                            uploadParams.projectId,
                            uploadParams.resumeToProjectId,
                            uploadParams.purpose,
                            call.data.toString()
                        )
                    }
                }
            }
        }


    /**
     * This is a nested class with no reference to the plugin instance, so it reaches the
     * JavaScript call through the companion's static uploadPluginCall.
     */
    class UploadResultReceiver : BroadcastReceiver() {
        /**
         * After a finish, error or cancel the receiver removes itself. Further broadcasts are
         * ignored until upload() registers it again.
         */
        private fun unregister(context: Context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action != null) {
                    if (intent.action == RECEIVER_ACTION_UPLOAD) {
                        // Missing extras default to false and 0, so a bare UPLOAD intent counts as
                        // in-progress with 0 of 0 images.
                        val finishedUploading =
                            intent.getBooleanExtra(ProgressExtra.FINISHED_UPLOADING.toString(), false)
                        val currentImage =
                            intent.getIntExtra(ProgressExtra.CURRENT_IMAGE.toString(), 0)
                        val totalNumberOfImages = intent.getIntExtra(
                            ProgressExtra.TOTAL_NUMBER_OF_IMAGES.toString(),
                            0
                        )

                        // Keep-alive is turned off before resolving so the resolve ends the call.
                        // The field is then nulled so later broadcasts do not reach a finished
                        // call.
                        if (finishedUploading) {
                            // upload was successful and uploading has finished
                            uploadPluginCall?.setKeepAlive(false)
                            unregister(context.applicationContext)

                            val progressMessage = ProgressMessage(
                                ProgressState.Finished,
                                currentImage,
                                totalNumberOfImages
                            )
                            uploadPluginCall?.resolve(progressMessage.toJsObject())
                            uploadPluginCall = null;
                        } else {
                            // upload has started but has not finished yet, send the progress information
                            uploadPluginCall?.setKeepAlive(true)
                            val progressMessage = ProgressMessage(
                                ProgressState.Uploading,
                                currentImage,
                                totalNumberOfImages
                            )
                            uploadPluginCall?.successCallback(PluginResult(progressMessage.toJsObject()))
                        }
                    } else if (intent.action == RECEIVER_ACTION_ERROR) {
                        val errorMessage =
                            intent.getStringExtra(ErrorExtra.ERROR_MESSAGE.toString())
                        val errorCode = intent.getStringExtra(ErrorExtra.ERROR_CODE.toString())
                        val errorDetails =
                            intent.getStringExtra(ErrorExtra.ERROR_DETAILS.toString())

                        // JSObject parses errorDetails as JSON text, so malformed details throw
                        // the JSONException handled below.
                        uploadPluginCall?.reject(
                            errorMessage,
                            errorCode,
                            JSObject(errorDetails)
                        )
                        unregister(context.applicationContext)
                    } else if (intent.action == RECEIVER_ACTION_CANCEL) {
                        // Cancellation carries no counts, so it reports 0 of 0.
                        val progressMessage = ProgressMessage(ProgressState.Cancelled, 0, 0)
                        uploadPluginCall?.setKeepAlive(false)
                        uploadPluginCall?.resolve(progressMessage.toJsObject())
                        uploadPluginCall = null;
                        unregister(context.applicationContext)
                    }
                }
            } catch (exception: JSONException) {
                // On a JSON failure the call is rejected, so JS does not wait for an answer.
                Log.e(TAG, "could not create callback json")
                uploadPluginCall?.reject("could not create callback json", exception)
            }
        }
    }

    /**
     * The calls are stored statically, so only one upload call and one redirect call can be held
     * at a time, and each new call replaces the earlier one.
     */
    companion object {
        private val TAG = FileUploadPlugin::class.java.simpleName

        const val RECEIVER_ACTION_UPLOAD = "UPLOAD"
        const val RECEIVER_ACTION_ERROR = "ERROR"
        const val RECEIVER_ACTION_CANCEL = "CANCEL"

        var onRedirectTriggeredPluginCall: PluginCall? = null

        @JvmField
        var uploadPluginCall: PluginCall? = null;
    }
}
