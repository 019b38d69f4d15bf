/*
 * Exercises small library helpers directly, without Robolectric: object pools, the shared random
 * generator, a reflective suppression helper, File path joining and EXIF date parsing. Each test
 * calls a helper and checks its results, its throws and its edge cases.
 */
package app

import app.compat.RandomFactory
import app.exif.ExifTimestamps
import app.files.isRooted
import app.files.resolve
import app.pool.SimplePool
import app.pool.SynchronizedPool
import app.random.RandomGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.TimeZone

class LibraryCallsTest {
    @Test
    fun poolsHandOutLastReleasedFirstKeepNothingWhenFullAndRefuseAnInstanceTwice() {
        // Both pool kinds get the same sequence with capacity 2. a and b fill it and c is refused
        // with false. Acquiring then returns b, then a, then null once the pool is empty.
        for (pool in listOf(SimplePool<Any>(2), SynchronizedPool<Any>(2))) {
            val (a, b, c) = listOf(Any(), Any(), Any())
            assertTrue(pool.release(a))
            // Releasing an instance that is already pooled throws instead of storing it twice.
            assertThrows(IllegalStateException::class.java) { pool.release(a) }
            assertTrue(pool.release(b))
            assertFalse(pool.release(c))
            assertSame(b, pool.acquire())
            assertSame(a, pool.acquire())
            assertNull(pool.acquire())
        }
        assertThrows(IllegalArgumentException::class.java) { SimplePool<Any>(0) }
    }

    @Test
    fun defaultRandomGeneratorDrawsWithinTheBoundOnEveryThread() {
        // With 200 draws of bound 10, the test expects every value from 0 to 9 to appear at least
        // once.
        val draws = (1..200).map { RandomGenerator.nextInt(10) }
        assertEquals((0..9).toSet(), draws.toSet())
        var other = -1
        // join() makes the other thread's write visible before the range check.
        Thread { other = RandomGenerator.nextInt(3) }.apply { start(); join() }
        assertTrue(other in 0..2)
        assertThrows(IllegalArgumentException::class.java) { RandomGenerator.nextInt(0) }
    }

    @Test
    fun suppressionHelperAddsSuppressedAndWrapsWhatThrowableRefuses() {
        val cause = Exception("cause")
        val suppressed = Exception("suppressed")
        RandomFactory.instance.addSuppressed(cause, suppressed)
        assertArrayEquals(arrayOf(suppressed), cause.suppressed)
        // Throwable refuses to suppress itself with IllegalArgumentException. Through the helper,
        // that refusal arrives as the cause of an InvocationTargetException.
        val e = assertThrows(InvocationTargetException::class.java) { RandomFactory.instance.addSuppressed(cause, cause) }
        assertTrue(e.cause is IllegalArgumentException)
    }

    @Test
    fun resolveJoinsWithOneSeparatorAndKeepsRootedPaths() {
        assertEquals(File("a/b"), File("a").resolve("b"))
        assertEquals(File("a/b"), File("a/").resolve(File("b")))
        // An empty base adds no separator. A rooted child such as "/x" replaces the base entirely.
        assertEquals(File("b"), File("").resolve("b"))
        assertEquals(File("/x"), File("a").resolve("/x"))
        assertTrue(File("/x").isRooted)
        // A drive letter alone counts as rooted.
        assertTrue(File("C:").isRooted)
        assertTrue(File("C:/x").isRooted)
        assertFalse(File("x/y").isRooted)
        assertFalse(File("").isRooted)
    }

    @Test
    fun exifDatesInBothFormsGiveEpochSecondsOtherwiseZero() {
        val zone = TimeZone.getDefault()
        // The expected seconds assume UTC, so the default zone is pinned here and restored in
        // finally, so that later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals(1577934245L, ExifTimestamps.toEpochSeconds("2020:01:02 03:04:05", Locale.UK))
            // A colon in place of the space parses the same, and the locale does not change the
            // result.
            assertEquals(1577934245L, ExifTimestamps.toEpochSeconds("2020:01:02:03:04:05", Locale.GERMANY))
            // Null, empty and dash-separated dates all give 0 rather than throwing.
            for (bad in listOf(null, "", "2020-01-02 03:04:05")) {
                assertEquals(0L, ExifTimestamps.toEpochSeconds(bad, Locale.US))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
