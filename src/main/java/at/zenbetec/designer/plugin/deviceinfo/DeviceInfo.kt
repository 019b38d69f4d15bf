/*
 * A Capacitor plugin that answers four JavaScript calls with device facts: processor count, OS
 * release, app version and whether the screen is large. Each plugin method launches a coroutine in
 * the host activity's lifecycle scope. It waits until that lifecycle is at least CREATED, then
 * resolves the call with a one-key JSObject. The companion helpers compute the values from a
 * Context alone and hold no plugin state.
 */
package at.zenbetec.designer.plugin.deviceinfo

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.launch
import java.util.Locale

@CapacitorPlugin(name = "DeviceInfo")
class DeviceInfo : Plugin(), LifecycleOwner {

    companion object {
        private val TAG = DeviceInfo::class.java.simpleName

        @Throws(PackageManager.NameNotFoundException::class)
        fun getPackageInfo(context: Context): PackageInfo {
            // From TIRAMISU on, the PackageInfoFlags overload is used; older releases take the int
            // flags overload, and 0 requests no extra data in both.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        }

        fun isLargeScreen(applicationContext: Context): Boolean {

            val screenLayout = applicationContext.resources.configuration.screenLayout
            val mask = Configuration.SCREENLAYOUT_SIZE_MASK
            val large = Configuration.SCREENLAYOUT_SIZE_LARGE
            // Size classes are ordered constants, so LARGE and XLARGE pass while SMALL and NORMAL
            // fail.
            return ((screenLayout and mask) >= large)
        }

        fun getReleaseVersion(): String {
            return Build.VERSION.RELEASE
        }

        fun formatVersionString(context: Context): String {
            // Returned unchanged when the package lookup throws.
            var versionString = "unknown version"
            try {
                val packageInfo = getPackageInfo(context)
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.longVersionCode
                // For example, versionName "1.2" with code 34 gives "1.2(34)"; the fixed locale
                // keeps the digits ASCII.
                versionString = String.format(Locale.ENGLISH, "%s(%d)", versionName, versionCode)
            } catch (nameNotEx: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Error loading version information!", nameNotEx)
            }
            return versionString
        }


    }



    @PluginMethod
    fun getCoreCount(call: PluginCall) = lifecycleScope.launch{
        // Suspends the block until the borrowed lifecycle reaches CREATED.
        whenCreated {
            val ret = JSObject()
            ret.put("coreCount", Runtime.getRuntime().availableProcessors())
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun getOSVersionString(call: PluginCall) = lifecycleScope.launch{
        whenCreated {
            val ret = JSObject()
            ret.put("osVersionString", getReleaseVersion())
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun getVersionString(call: PluginCall) =lifecycleScope.launch{
        whenCreated {
            val ret = JSObject()
            val context = activity.applicationContext
            val versionString= formatVersionString(context)
            ret.put("versionString", versionString)
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun isTablet(call: PluginCall) = lifecycleScope.launch {
        whenCreated {
            val ret = JSObject()
            val context = activity.applicationContext
            // Sent to JavaScript as the string "true" or "false", not as a boolean.
            val isTablet= isLargeScreen(context).toString()
            ret.put("isTablet", isTablet)
            call.resolve(ret)
        }
    }

    /**
     * The lifecycle comes from the activity, so lifecycleScope and whenCreated follow the host
     * activity's state.
     */
    override fun getLifecycle(): Lifecycle = activity.lifecycle
}
