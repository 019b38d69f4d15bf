/*
 * Reports whether the app's own process is in the foreground. It scans the processes that
 * ActivityManager reports for one whose name equals the package name and whose importance is
 * IMPORTANCE_FOREGROUND.
 */
package app.upload

import android.app.ActivityManager
import android.content.Context

object ForegroundChecker {
    @JvmStatic
    fun isAppInForeground(context: Context): Boolean {
        // A missing service and a null process list both count as not in the foreground.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            // The name must match exactly, so a process whose name only starts with the package
            // name never counts.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcess.processName == packageName
            ) {
                return true
            }
        }
        return false
    }
}
