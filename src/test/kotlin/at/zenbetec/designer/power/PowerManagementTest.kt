/*
 * Tests the PowerManagement plugin's wake lock through the bridge. Robolectric's PowerManager
 * shadow catches the lock, and the main looper clock passes time. A lock acquired through the
 * plugin is held, let go on pause and taken again on resume. It is refreshed so that it outlives
 * its own timeout until release. A second acquire, or a release without a lock, is refused.
 */
package at.zenbetec.designer.power

import android.os.Looper
import android.os.PowerManager
import at.zenbetec.designer.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import stubs.host.AppHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PowerManagementTest : AppTest() {
    private fun acquire(host: AppHost, dim: Boolean) =
        host.call("PowerManagement", "acquire", JSONObject().put("dim", dim))

    /** Acquires through the bridge; the lock taken is of [level], kept on a little after release. */
    private fun acquired(host: AppHost, dim: Boolean, level: Int): PowerManager.WakeLock {
        assertTrue(acquire(host, dim).getBoolean("success"))
        val lock = ShadowPowerManager.getLatestWakeLock()
        // mFlags is read by reflection. dim=true must give SCREEN_DIM_WAKE_LOCK and dim=false
        // FULL_WAKE_LOCK, each combined with ON_AFTER_RELEASE.
        assertEquals(level or PowerManager.ON_AFTER_RELEASE, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        return lock
    }

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    /**
     * Six minutes of main looper time is longer than the five-minute timed lock.
     */
    private fun sixMinutes() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))

    @Test
    fun acquireHoldsARefreshedLockDroppedOnPauseTakenOnResumeUntilRelease() {
        val host = AppHost.start()
        val lock = acquired(host, true, PowerManager.SCREEN_DIM_WAKE_LOCK)
        // The timed lock lasts five minutes; the refresh takes it again before it ends.
        sixMinutes()
        assertTrue(lock.isHeld)

        host.controller.pause()
        assertFalse(lock.isHeld)
        sixMinutes()
        // While paused, nothing takes the lock again.
        assertFalse(lock.isHeld)
        host.controller.resume()
        // Resume takes the same lock object again.
        assertTrue(lock.isHeld)

        assertTrue(host.call("PowerManagement", "release").getBoolean("success"))
        assertFalse(lock.isHeld)
        sixMinutes()
        // After release, no refresh takes the lock again.
        assertFalse(lock.isHeld)
    }

    @Test
    fun secondAcquireAndReleaseWithoutLockAreRejected() {
        val host = AppHost.start()
        val lock = acquired(host, false, PowerManager.FULL_WAKE_LOCK)
        // Refused even with a different dim value, and the held lock stays held.
        assertEquals("WakeLock already active - release first", error(acquire(host, true)))
        assertTrue(lock.isHeld)
        assertTrue(host.call("PowerManagement", "release").getBoolean("success"))
        assertEquals("No WakeLock active - acquire first", error(host.call("PowerManagement", "release")))
    }
}
