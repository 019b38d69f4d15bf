package stubs.host

/*
 * Stand-in for what Android and the web page do around the app under Robolectric: the process start
 * (androidx.startup's InitializationProvider, the bound MemoryManagerService, the installed WebView
 * package, granted permissions and the user's answer to a permission request, the services the app
 * starts, such as WorkManager's foreground service, given their intents one at a time on the main
 * thread) and the page's side of the Capacitor bridge (JSON messages into the bridge's own message
 * handler, answers read from what the bridge evaluates in the WebView).
 */

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.startup.InitializationProvider
import at.zenbetec.designer.MainActivity
import at.zenbetec.designer.memory.MemoryManagerService
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

class AppHost private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    private val webView get() = activity.bridge.webView
    private val handler get() = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var lastScript: String? = null
    private var nextCallbackId = 1

    /** Every answer the bridge sent to the page, in order. */
    val answers = mutableListOf<JSONObject>()

    /** Every notification posted while the host ran the main thread, in order. */
    val notifications = mutableListOf<Notification>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    companion object {
        val STORAGE_AND_NOTIFICATIONS = arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS,
        )

        /** Starts the process and MainActivity as a device would, up to RESUMED. */
        fun start(grantPermissions: Boolean = true): AppHost {
            val app = RuntimeEnvironment.getApplication()
            if (grantPermissions) shadowOf(app).grantPermissions(*STORAGE_AND_NOTIFICATIONS)
            val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            shadowOf(activityManager).setMemoryClass(256)
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" }
            )
            // A connected network that the system has validated, as WorkManager's CONNECTED constraint asks.
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            val service = Robolectric.buildService(MemoryManagerService::class.java).create().get()
            val component = ComponentName(app, MemoryManagerService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(
                component, service.onBind(Intent().setComponent(component))
            )
            return AppHost(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.pump(200) }
        }
    }

    /** Sends a plugin call as the page's native-bridge.js does; returns its callbackId. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = (nextCallbackId++).toString()
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        return callbackId
    }

    /**
     * Runs the main looper one due task at a time for [millis], recording each answer; stops early once
     * [until] holds (checked after each task and, while idle, for what other threads do).
     */
    fun pump(millis: Long, until: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + millis
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < deadline) {
            val next = looper.nextScheduledTaskTime
            if (next != Duration.ZERO && next.toMillis() <= SystemClock.uptimeMillis()) {
                looper.runOneTask()
                record()
                recordNotifications()
            } else if (!startNextService()) {
                Thread.sleep(2)
            }
            if (until()) return true
        }
        return until()
    }

    /** Gives the next intent of Context.startService to its service, created as Android would. */
    private fun startNextService(): Boolean {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return false
        val name = intent.component!!.className
        val old = services[name]
        @Suppress("UNCHECKED_CAST")
        val service = old?.takeUnless { shadowOf(it.get()).isStoppedBySelf } ?: run {
            old?.destroy() // it stopped itself: Android ends it before it starts anew
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { services[name] = it }
        }
        service.withIntent(intent).startCommand(0, 1)
        recordNotifications()
        return true
    }

    private fun recordNotifications() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        notifications += shadowOf(manager).allNotifications.filter { n -> notifications.none { it === n } }
    }

    /** Records the script the bridge evaluated last, when it is a new answer. */
    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            if (script.startsWith("window.Capacitor.fromNative(")) {
                answers.add(JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")))
            }
        }
    }

    /** Lets [millis] pass on the device's clock too (delayed tasks, WorkManager's backoff), pumping as it goes. */
    fun passTime(millis: Long) {
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        while (last < end) {
            pump(20)
            val now = System.currentTimeMillis()
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last))
            last = now
        }
    }

    fun answersOf(callbackId: String) = answers.filter { it.optString("callbackId") == callbackId }

    /** Waits until the call's last answer is not kept alive (or [timeoutMs] passes). */
    fun await(callbackId: String, timeoutMs: Long = 30_000): List<JSONObject> {
        pump(timeoutMs) { answersOf(callbackId).lastOrNull()?.optBoolean("save") == false }
        return answersOf(callbackId)
    }

    /** One call and its final answer. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 30_000): JSONObject =
        await(send(pluginId, methodName, options), timeoutMs).lastOrNull()
            ?: throw AssertionError("$pluginId.$methodName was not answered in $timeoutMs ms")

    /** The user answers the app's last permission request; the result goes to the activity. */
    fun answerPermissionRequest(grant: Boolean = true) {
        val request = shadowOf(activity).lastRequestedPermission ?: throw AssertionError("no permission request")
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /** The app goes to the background (activity paused and stopped, process no longer foreground). */
    fun background() {
        controller.pause().stop()
        record() // the controller runs what the transition posts, answers included
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
    }

    fun foreground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        controller.restart().resume()
        record()
    }

    private fun setImportance(importance: Int) {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = activity.packageName
            this.importance = importance
        }))
    }
}
