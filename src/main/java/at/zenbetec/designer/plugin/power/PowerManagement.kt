/*
 * Exposes a screen wake lock to JavaScript through acquire and release calls. The lock is taken
 * with a five-minute timeout, and a main-thread handler re-acquires it shortly before each
 * timeout, so it lasts until release is called. Lifecycle pause drops the OS lock and cancels the
 * refresh but keeps the wakeLock field, so resume can restart the cycle. Every plugin method ends
 * with a guard that answers any call the try/catch left unfinished.
 */
package at.zenbetec.designer.plugin.power

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import at.zenbetec.designer.plugin.util.PluginCallGuardException
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.sentry.Sentry

@CapacitorPlugin(name = "PowerManagement")
class PowerManagement : Plugin() {
    companion object {
        public const val TAG = "PowerManagementPlugin"
        /**
         * 1000 * 60 * 5 = 300000 ms, so each acquire expires after five minutes unless it is
         * refreshed.
         */
        private const val LOCK_ACQUIRE_DURATION = 1000L * 60L * 5L
    }

    /**
     * Non-null from a successful acquire until release, and it stays set across pause so resume
     * can re-acquire the same lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Every refresh is posted with this plugin as its token, so removeCallbacksAndMessages(this)
     * cancels all pending refreshes at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * refreshWakeLock checks this flag, so clearing it in release also stops a refresh that is
     * already queued.
     */
    private var isLocked = false

    /**
     * Assigned in load, so acquire must not run before load.
     */
    private lateinit var powerManager: PowerManager

    @PluginMethod
    fun acquire(call: PluginCall) {
        try {
            // A missing "dim" value makes !! throw, and the catch turns that into a rejection.
            val dim: Boolean = call.getBoolean("dim")!!
            if (dim) {
                acquire(PowerManager.SCREEN_DIM_WAKE_LOCK)
            } else {
                acquire(PowerManager.FULL_WAKE_LOCK)
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message, e)
        } finally {
            // If the call is still not reported as released after the try/catch, this logs the
            // problem, reports it to Sentry and errors the call so the JavaScript side gets an
            // answer.
            if (!call.isReleased) {
                Log.wtf(
                    "PluginCallGuard",
                    "What the hell are you doing, you did not finish the callback. The UI might be stuck because of you!",
                )
                Sentry.captureException(
                    PluginCallGuardException(),
                )

                call.error("The called method finished without finishing the callback so this is the error you get :)")
            }
        }
    }

    @PluginMethod
    fun release(call: PluginCall) {
        try {
            release()
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message, e)
        } finally {
            if (!call.isReleased) {
                Log.wtf(
                    "PluginCallGuard",
                    "What the hell are you doing, you did not finish the callback. The UI might be stuck because of you!",
                )
                Sentry.captureException(
                    PluginCallGuardException(),
                )

                call.error("The called method finished without finishing the callback so this is the error you get :)")
            }
        }
    }

    private fun release() {
        // A second release with no acquire in between throws here and is rejected.
        val lock = wakeLock ?: throw IllegalStateException("No WakeLock active - acquire first")

        // The flag is cleared and pending refreshes are removed before releasing, so no queued
        // refresh can take the lock again.
        isLocked = false
        handler.removeCallbacksAndMessages(this)

        lock.release()

        this.wakeLock = null
    }

    private fun acquire(flags: Int) {
        if (wakeLock != null) {
            throw IllegalStateException("WakeLock already active - release first")
        }

        // ON_AFTER_RELEASE is added to whichever screen flag the caller chose.
        val lock = powerManager.newWakeLock(
            flags or PowerManager.ON_AFTER_RELEASE,
            "ExampleApp:$TAG"
        )

        this.wakeLock = lock
        // Without reference counting, the repeated acquire calls made by refreshWakeLock do not
        // stack up, and a single release frees the lock.
        lock.setReferenceCounted(false)

        try {
            isLocked = true

            refreshWakeLock(lock)
        } catch (e: Exception) {
            // Clears the field when the first refresh fails, so a later acquire is not blocked by
            // a lock that was never held.
            this.wakeLock = null
            throw e
        }
    }

    // Re-acquires the timed lock and schedules the next refresh shortly before it expires.
    private fun refreshWakeLock(lock: PowerManager.WakeLock) {
        if (isLocked) {
            Log.i(TAG, "refreshing wakelock")

            lock.acquire(LOCK_ACQUIRE_DURATION)
            // Removing the earlier refresh first keeps at most one refresh pending.
            handler.removeCallbacksAndMessages(this)
            handler.postAtTime(
                {
                    refreshWakeLock(lock)
                },
                this,
                SystemClock.uptimeMillis() + LOCK_ACQUIRE_DURATION - 100
            )
        }
    }

    /**
     * isLocked stays true here, which lets the refresh in handleOnResume go through.
     */
    override fun handleOnPause() {
        val lock = this.wakeLock

        if (lock != null) {
            handler.removeCallbacksAndMessages(this)
            lock.release()
        }
    }

    override fun handleOnResume() {
        val lock = this.wakeLock

        if (lock != null) {
            // Re-acquires the lock and restarts the refresh cycle that handleOnPause cancelled.
            refreshWakeLock(lock)
        }
    }

    override fun load() {
        super.load()

        powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    }
}
