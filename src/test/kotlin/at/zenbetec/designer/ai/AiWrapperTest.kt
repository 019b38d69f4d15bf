/*
 * Drives the AiWrapper plugin through the bridge against two generated JPEGs registered with
 * MediaStoreStandIn, and also tests PhotoApiWrapper directly. loadImage and createClassifier
 * return ids, and the measures, classification, unloading and deletion all take those ids. So an
 * image or classifier must be loaded first, and its id stops working once it is released.
 */
package at.zenbetec.designer.ai

import android.graphics.Bitmap
import android.graphics.Color
import at.zenbetec.designer.AppTest
import at.zenbetec.designer.mobile.PhotoApiWrapper
import at.zenbetec.designer.plugin.ai.AiAndroidWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.AppHost
import stubs.media.MediaStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiWrapperTest : AppTest() {
    private val folder = File(RuntimeEnvironment.getApplication().filesDir, "DCIM").apply { mkdirs() }

    /** A sharp, colourful checkerboard and a smooth grey gradient, as JPEGs in the gallery. */
    private fun startWithTwoImages(): Pair<AppHost, List<File>> {
        // Pixel it lies at x = it % 200, y = it / 200, and 8-pixel squares alternate by the parity
        // of x/8 + y/8. For example, pixel 0 is rgb(255,200,0) and pixel 8 is blue.
        val sharp = IntArray(200 * 150) { if ((it % 200 / 8 + it / 200 / 8) % 2 == 0) Color.rgb(255, 200, 0) else Color.rgb(0, 60, 255) }
        // Brightness depends on x only: x 0 gives 130, and x 199 gives 130 - 39 = 91.
        val grey = IntArray(200 * 150) { (130 - it % 200 / 5).let { v -> Color.rgb(v, v, v) } }
        val files = listOf(sharp to "sharp.jpg", grey to "grey.jpg").map { (pixels, name) ->
            File(folder, name).apply {
                outputStream().use { Bitmap.createBitmap(pixels, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
            }
        }
        // The store is installed before start, so the gallery side knows these paths.
        MediaStoreStandIn.install(folder)
        return AppHost.start() to files
    }

    private fun AppHost.ai(method: String, vararg options: Pair<String, Any>) =
        call("AiWrapper", method, JSONObject().apply { options.forEach { (k, v) -> put(k, v) } })

    @Test
    fun loadImageMeasuresAndUnloadThroughTheBridge() {
        val (host, files) = startWithTwoImages()
        val ids = files.map { host.ai("loadImage", "imagePath" to it.path).getJSONObject("data").getLong("imageId") }
        val measures = listOf("calculateBlurriness" to "blur", "calculateColorfulness" to "colorfulness",
            "calculateExposure" to "exposure", "calculateFingerprint" to "fingerprint").associate { (method, key) ->
            key to ids.map { host.ai(method, "imageId" to it).getJSONObject("data").get(key).toString() }
        }
        // Every measure must tell the two images apart.
        for ((key, values) in measures) assertNotEquals(key, values[0], values[1])
        // The checkerboard must score higher than the gradient on both blur and colorfulness.
        for (key in listOf("blur", "colorfulness")) assertTrue(key, measures[key]!![0].toDouble() > measures[key]!![1].toDouble())
        // The fingerprint text is wrapped in an object so that it parses as a JSON array, which
        // must hold 64 entries.
        assertEquals(64, JSONObject("{\"f\":${measures["fingerprint"]!![0]}}").getJSONArray("f").length())

        assertTrue(host.ai("unloadImage", "imageId" to ids[0]).getBoolean("success"))
        // An unloaded id no longer answers measures.
        assertFalse(host.ai("calculateExposure", "imageId" to ids[0]).getBoolean("success"))
        // Without imagePath, the error message is the exception's class name.
        assertEquals("java.lang.NullPointerException", host.ai("loadImage").getJSONObject("error").getString("message"))

        // After the memory service disconnected, unloading still answers and nothing escapes to the main thread.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of crashing the test, and the
        // old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            (host.activity.bridge.getPlugin("AiWrapper").instance as AiAndroidWrapper).memoryService = null
            assertTrue(host.ai("unloadImage", "imageId" to ids[1]).getBoolean("success"))
            // Pumping lets any work posted by the unload run before crashes is checked.
            host.pump(200)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun classifierClassifiesAnImageThroughTheBridge() {
        val (host, files) = startWithTwoImages()
        val labels = File(folder, "labels.txt").apply { writeText("cat\ndog\n") }
        val model = File(folder, "model.bin").apply { writeText("model") }
        val imageId = host.ai("loadImage", "imagePath" to files[0].path).getJSONObject("data").getLong("imageId")
        val classifierId = host.ai("createClassifier", "modelPath" to model.path, "labelsPath" to labels.path)
            .getJSONObject("data").getLong("classifierId")

        val scores = host.ai("classifyImage", "imageId" to imageId, "classifierId" to classifierId).getJSONObject("data")
        // Scores come keyed by label, in the order of the labels file.
        assertEquals(listOf("cat", "dog"), scores.keys().asSequence().toList())
        assertTrue(scores.getDouble("cat") in 0.0..1.0)
        assertTrue(host.ai("deleteClassifier", "classifierId" to classifierId).getBoolean("success"))
        // A deleted classifier id can no longer classify.
        assertFalse(host.ai("classifyImage", "imageId" to imageId, "classifierId" to classifierId).getBoolean("success"))
        assertTrue(host.ai("setLogLevel", "logLevel" to 1).getBoolean("success"))
    }

    @Test
    fun wrapperThrowsOnceClosed() {
        val api = PhotoApiWrapper()
        api.close()
        // A second close is accepted; only calls made after close throw.
        api.close()
        assertThrows(IllegalStateException::class.java) { api.loadImage(File(folder, "any.jpg").path) }
        assertThrows(IllegalStateException::class.java) { api.calculateBlurriness(1) }
    }
}
