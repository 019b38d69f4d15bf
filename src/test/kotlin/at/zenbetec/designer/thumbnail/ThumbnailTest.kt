/*
 * Tests thumbnail making end to end and in parts. It runs getThumbnail through the bridge on a
 * real 640x480 JPEG, CropTransform on a bitmap directly, and the memory actor and
 * MemoryManagerService that grant memory budgets. Pictures are built from four coloured quarters,
 * and quarterOf tells which quarter a pixel came from, so crops and scales are checked by sampling
 * points.
 */
package at.zenbetec.designer.thumbnail

import allocation.AllocationRequest
import allocation.ReleaseRequest
import allocation.memoryActor
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import app.thumbnail.FixedSize
import app.thumbnail.Point
import app.thumbnail.Rectangle
import app.transform.CropTransform
import at.zenbetec.designer.AppTest
import at.zenbetec.designer.memory.MemoryManagerService
import at.zenbetec.designer.memory.MemoryUnavailableException
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost
import stubs.media.MediaStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * quad gives pixel (x, y) the index (x < w/2 ? 0 : 1) + (y < h/2 ? 0 : 2): 0 is top left, 1
     * top right, 2 bottom left and 3 bottom right.
     */
    private val quarters = intArrayOf(Color.RED, Color.BLUE, Color.GREEN, Color.WHITE) // as read

    /** Red, blue / green, white quarters. */
    private fun quad(w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(IntArray(w * h) { quarters[(if (it % w < w / 2) 0 else 1) + (if (it / w < h / 2) 0 else 2)] },
            w, h, Bitmap.Config.ARGB_8888)

    /**
     * Each channel is cut at 128, so compression drift in JPEG or WebP still matches. A pixel that
     * matches no quarter gives -1.
     */
    private fun quarterOf(bitmap: Bitmap, x: Int, y: Int): Int {
        val p = bitmap.getPixel(x, y)
        return quarters.indexOfFirst { Color.red(it) / 128 == Color.red(p) / 128 && Color.green(it) / 128 == Color.green(p) / 128 && Color.blue(it) / 128 == Color.blue(p) / 128 }
    }

    /**
     * The declared image size is always 640x480, matching the written JPEG.
     */
    private fun spec(path: String, w: Int, h: Int, x0: Int, y0: Int, x1: Int, y1: Int) = JSONObject(
        """{"image":{"path":"$path","dimensions":{"width":640,"height":480}},"thumbnailSpec":{"dimensions":
        {"width":$w,"height":$h},"rectangle":{"topLeft":{"x":$x0,"y":$y0},"bottomRight":{"x":$x1,"y":$y1}}}}""")

    private fun rectangle(x0: Int, y0: Int, x1: Int, y1: Int) =
        """{"topLeft":{"x":$x0,"y":$y0},"bottomRight":{"x":$x1,"y":$y1}}"""

    @Test
    fun getThumbnailCropsOrScalesARealJpegAndRejectsWhatItCannotLoad() {
        val folder = File(app.filesDir, "DCIM/Camera").apply { mkdirs() }
        val image = File(folder, "quad.jpg")
        image.outputStream().use { quad(640, 480).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val broken = File(folder, "broken.jpg").apply { writeText("not a picture") }
        // Only files in this folder are known to the store.
        MediaStoreStandIn.install(folder)
        val host = AppHost.start()
        fun thumbnail(vararg s: Int): Pair<JSONObject, Bitmap> {
            val data = host.call("GalleryAPI", "getThumbnail", spec(image.path, s[0], s[1], s[2], s[3], s[4], s[5])).getJSONObject("data")
            val url = data.getString("imageResource")
            // The thumbnail comes back as a base64 WebP data URL.
            assertTrue(url.startsWith("data:image/webp;base64,"))
            val bytes = Base64.decode(url.substringAfter(','), Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // The reported dimensions must equal the decoded bitmap's size.
            assertEquals(JSONObject().put("width", bitmap.width).put("height", bitmap.height).toString(), data.getJSONObject("dimensions").toString())
            return data to bitmap
        }

        // Odd corners are rounded outward to even and clamped to the image: the blue quarter.
        val (crop, cropped) = thumbnail(100, 80, 321, 1, 651, 239)
        // 321 goes down to 320, 1 to 0, and 239 up to 240; 651 is clamped to the 640 width.
        assertEquals(rectangle(320, 0, 640, 240), crop.getJSONObject("rectangle").toString())
        assertEquals(100 to 80, cropped.width to cropped.height)
        // The corner and centre samples all fall in quarter 1.
        for ((x, y) in listOf(2 to 2, 97 to 77, 50 to 40)) assertEquals(1, quarterOf(cropped, x, y))

        // The whole image is scaled to fit inside the dimensions.
        val (whole, scaled) = thumbnail(160, 160, 0, 0, 640, 480)
        assertEquals(rectangle(0, 0, 640, 480), whole.getJSONObject("rectangle").toString())
        // A scale of 160/640 = 0.25 gives 160 by 120, keeping 4:3.
        assertEquals(160 to 120, scaled.width to scaled.height)
        // One sample per quarter, checked against indices 0 to 3 in order.
        for ((q, xy) in listOf(10 to 10, 150 to 10, 10 to 110, 150 to 110).withIndex()) assertEquals(q, quarterOf(scaled, xy.first, xy.second))

        // A rectangle wholly outside the image fails.
        val outside = host.call("GalleryAPI", "getThumbnail", spec(image.path, 100, 100, 700, 500, 800, 600))
        assertEquals("Could not load Thumbnail.", outside.getJSONObject("error").getString("message"))
        // The same bytes outside the store's folder have no MediaStore entry.
        val unknown = File(app.cacheDir, "quad.jpg").apply { writeBytes(image.readBytes()) }
        val notInMediaStore = host.call("GalleryAPI", "getThumbnail", spec(unknown.path, 100, 100, 0, 0, 640, 480))
        assertEquals("FILE_NOT_EXISTING", notInMediaStore.getJSONObject("error").getString("code"))
        val undecodable = host.call("GalleryAPI", "getThumbnail", spec(broken.path, 100, 100, 0, 0, 640, 480))
        assertEquals("Could not load Thumbnail.", undecodable.getJSONObject("error").getString("message"))
        // Permissions are withdrawn after start, so this call must check them itself.
        shadowOf(app).denyPermissions(*AppHost.STORAGE_AND_NOTIFICATIONS)
        val denied = host.call("GalleryAPI", "getThumbnail", spec(image.path, 100, 100, 0, 0, 640, 480))
        assertEquals("PERMISSIONS_MISSING", denied.getJSONObject("error").getString("code"))
    }

    @Test
    fun cropTransformMapsTheCropOntoTheDecodedBitmapClampsAndNeverOutgrowsTheCrop() {
        // The 640x480 image decoded at half size: image coordinates are halved.
        fun crop(x0: Int, y0: Int, x1: Int, y1: Int, w: Int, h: Int): Bitmap =
            CropTransform(FixedSize(640, 480), Rectangle(Point(x0, y0), Point(x1, y1)))
                .transform(app, BitmapResource.obtain(quad(320, 240), Glide.get(app).bitmapPool)!!, w, h).get()

        // 320..640 x 0..240 halves to 160..320 x 0..120, a 160x120 region, which is shrunk to the
        // requested 80x60.
        val blue = crop(320, 0, 640, 240, 80, 60)
        assertEquals(80 to 60, blue.width to blue.height)
        for ((x, y) in listOf(0 to 0, 79 to 59)) assertEquals(1, quarterOf(blue, x, y))
        val larger = crop(320, 0, 640, 240, 1000, 100)
        // Asked for 1000 by 100, the result stays at the crop's 160 by 120.
        assertEquals(160 to 120, larger.width to larger.height)
        // 600..700 x 400..500 halves to 300..350 x 200..250, and clamping to 320x240 leaves 20 by
        // 40 from the white quarter.
        val pastTheEdge = crop(600, 400, 700, 500, 1000, 1000)
        assertEquals(20 to 40, pastTheEdge.width to pastTheEdge.height)
        assertEquals(3, quarterOf(pastTheEdge, 10, 20))
    }

    @Test
    fun memoryIsGrantedWhenItFitsQueuedInOrderGrantedOnReleaseAndTimesOut() = runBlocking {
        val mib = 1024L * 1024L
        val activityManager = app.getSystemService(ActivityManager::class.java)!!
        // Memory class is counted in MiB. The grants below fit a 1 MiB budget: 0.5 MiB is granted,
        // but adding 0.75 MiB would make 1.25 MiB.
        shadowOf(activityManager).setMemoryClass(1)
        val actor = memoryActor(CoroutineScope(Dispatchers.Default), activityManager)
        // trySend queues the request without suspending; its deferred completes when memory is
        // granted.
        fun ask(size: Long) = AllocationRequest(size).also { actor.trySend(it) }
        // A grant that never comes fails the test after one second instead of hanging it.
        suspend fun AllocationRequest.granted() = withTimeout(1000) { deferred.await() }

        assertEquals(mib / 2, ask(mib / 2).granted())
        // b does not fit; c would, but waits behind b.
        val b = ask(mib * 3 / 4)
        val c = ask(mib / 4)
        // Gives the actor time to grant out of turn before checking that nothing was granted.
        delay(200)
        assertFalse(b.deferred.isCompleted || c.deferred.isCompleted)
        actor.send(ReleaseRequest(mib / 2))
        // Freeing 0.5 MiB lets b in (0.75 MiB), then c (0.75 + 0.25 = 1 MiB).
        assertEquals(mib * 3 / 4, b.granted())
        assertEquals(mib / 4, c.granted())
        actor.close()

        val service = Robolectric.buildService(MemoryManagerService::class.java).create().get()
        var ran = false
        // 2 MiB can never fit, so allocation throws and the block never runs.
        assertThrows(MemoryUnavailableException::class.java) { runBlocking { service.allocateMemory(2 * mib) { ran = true } } }
        assertFalse(ran)
        // Neither the timed-out request nor a finished task keeps memory.
        assertEquals(listOf(1, 2), listOf(1, 2).map { service.allocateMemory(mib) { it } })
    }
}
