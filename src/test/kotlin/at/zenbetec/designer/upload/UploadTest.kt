/*
 * Tests the upload path from the page's plugin call to the files the backend stores. Some tests
 * drive the whole app through AppHost against the UploadBackend stub, which writes each file into
 * the temporary backend folder. Others run UploadWorker by itself against a Scripted server whose
 * answers they set. Those worker runs share the "upload" preferences ("resources" and "status")
 * and collect the worker's local broadcasts in sent. runWorker must write the preferences before
 * doWork, and it clears sent first so that each check sees only the last run.
 */
package at.zenbetec.designer.upload

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.upload.model.UploadParamsParser
import at.zenbetec.designer.AppTest
import at.zenbetec.designer.plugin.upload.UploadWorker
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.AppHost
import stubs.upload.UploadBackend
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * lazy, so only tests that call backend.baseUrl() start a server. Port 0 lets the system pick
     * a free port. "token" is the same string as the cookie id that uploadCall sends.
     */
    private val started = lazy { UploadBackend.start(0, tmp.newFolder("backend").toPath(), "token") }
    private val backend by started
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("upload", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Checking isInitialized keeps tests that never used the backend from starting one just to
     * stop it.
     */
    @After fun stopBackend() { if (started.isInitialized()) backend.stop() }

    /** A backend whose answers the test sets: uploadV2 waits for [gate], PUTs are counted. */
    private class Scripted {
        /**
         * Each answer is a status code and a body. An empty body makes the handler answer with a
         * JSON url pointing back at this server's /blob.
         */
        var uploadUrl = 200 to ""
        var confirm = 200 to "{}"
        /**
         * A count of 0 lets await return at once. A test sets the count to 1 to hold every
         * uploadV2 request until it counts down.
         */
        var gate = CountDownLatch(0)
        /**
         * Incremented on the server's handler thread and read on the test thread.
         */
        @Volatile var puts = 0
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                val (code, body) = when {
                    // Blocks this request until the gate opens, so the worker stays on its first
                    // image.
                    ex.requestURI.path.endsWith("uploadV2") -> { gate.await(); uploadUrl }
                    ex.requestURI.path.endsWith("confirmUpload") -> confirm
                    else -> { puts++; 200 to "{}" }
                }
                val bytes = body.ifEmpty { """{"url":"${url}blob"}""" }.toByteArray()
                // Sends the byte length, not the character count, so the response length is exact.
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        /**
         * Read after start, because port 0 is only resolved once the socket is bound.
         */
        val url get() = "http://127.0.0.1:${server.address.port}/"
    }

    /** A picture, left half red and right half blue. */
    private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // With width 8, columns 0–3 are red and columns 4–7 are blue.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    /**
     * originalSize is always 8×6, whatever the picture. targetSize defaults to the same size.
     */
    private fun image(id: String, mime: String = "image/jpeg", target: Pair<Int, Int> = 8 to 6) = JSONObject()
        .put("id", id).put("type", "IMAGE").put("mimeType", mime).put("jpgQuality", 90)
        .put("originalSize", JSONObject().put("width", 8).put("height", 6))
        .put("targetSize", JSONObject().put("width", target.first).put("height", target.second))

    /**
     * NO_WRAP keeps newlines out of the data URL.
     */
    private fun contentImage(id: String) = image(id, "image/png")
        .put("imageContent", "data:image/png;base64," + Base64.encodeToString(picture(8, 6, Bitmap.CompressFormat.PNG), Base64.NO_WRAP))

    /**
     * With useOriginal true the first test expects the stored bytes to match the file exactly.
     * With false it expects a picture re-encoded at target.
     */
    private fun fileImage(id: String, file: File, useOriginal: Boolean, target: Pair<Int, Int> = 8 to 6) =
        image(id, target = target).put("originalPath", file.path).put("useOriginalImage", useOriginal)

    /**
     * total can exceed the list size to stand for images that were not sent in this call.
     */
    private fun uploadCall(url: String, vararg images: JSONObject, total: Int = images.size) = JSONObject()
        .put("projectId", "p1").put("resumeToProjectId", "resume-p1").put("purpose", "PRINT")
        .put("backendUrl", url).put("cookie", JSONObject().put("id", "token").put("name", "SESSION"))
        .put("translations", JSONArray().put(JSONObject().put("key", "UPLOAD_FINISHED_TITLE").put("value", "Done")))
        .put("totalNumberOfImages", total).put("tenantAndLocale", "demo_de").put("imagesToUpload", JSONArray(images))

    private fun JSONObject.data() = getJSONObject("data").toString()
    /**
     * The tests use state 0 while an upload runs, 1 on the last answer of a finished upload and 2
     * after cancel.
     */
    private fun progress(state: Int, count: Int, total: Int = 3) =
        """{"state":$state,"count":$count,"totalNumberOfImages":$total,"needsForeground":false}"""
    /**
     * projectId here comes from resumeToProjectId, not from projectId.
     */
    private val entryPoint = """{"type":"IMAGE_UPLOAD","purpose":"PRINT","projectId":"resume-p1"}"""

    @Test
    fun uploadInTheBackgroundFinishesNotifiesAndAnswersTheRedirectOnResume() {
        val original = tmp.newFile("original.jpg").apply { writeBytes(picture(8, 6, Bitmap.CompressFormat.JPEG)) }
        // Stored as 40×20 landscape. EXIF orientation 6 turns it 90° clockwise, so the left (red)
        // half becomes the top.
        val turned = tmp.newFile("turned.jpg").apply { writeBytes(picture(40, 20, Bitmap.CompressFormat.JPEG)) }
        ExifInterface(turned).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val host = AppHost.start()

        // Sent first but answered only after the app returns to the foreground.
        val redirect = host.send("FileUploadAPI", "onRedirectTriggered")
        val upload = host.send("FileUploadAPI", "upload", uploadCall(backend.baseUrl(),
            contentImage("content"), fileImage("original", original, true), fileImage("turned", turned, false, 10 to 20)))
        // Waits for the plugin to save the call to preferences before backgrounding, so the upload
        // goes on without the activity.
        host.pump(20_000) { prefs.contains("resources") }
        host.background()

        // Expects four answers, counts 0 to 3, with only the last in state 1.
        assertEquals((0..3).map { progress(if (it == 3) 1 else 0, it) }, host.await(upload).map { it.data() })
        host.pump(20_000) { WorkManager.getInstance(app).getWorkInfosByTag("p1").get().all { it.state.isFinished } }
        // The title comes from the UPLOAD_FINISHED_TITLE translation.
        assertEquals("Done", notifications.getNotification(42).extras.getString("android.title"))
        // The stub names each stored file by image id plus extension.
        val stored = File(tmp.root, "backend").listFiles()!!.associate { it.name to it.readBytes() }
        assertEquals(setOf("content.png", "original.jpg", "turned.jpg"), stored.keys)
        assertEquals(original.readBytes().toList(), stored["original.jpg"]!!.toList())
        val upright = BitmapFactory.decodeByteArray(stored["turned.jpg"], 0, stored["turned.jpg"]!!.size)
        // Rotated and scaled to targetSize 10×20.
        assertEquals(listOf(10, 20), listOf(upright.width, upright.height))
        // At x=5, row 2 lies in the top half and must be red; row 17 lies in the bottom half and
        // must be blue.
        assertEquals(listOf("red", "blue"), listOf(2, 17).map { upright.getPixel(5, it).let { p -> if (Color.red(p) > Color.blue(p)) "red" else "blue" } })

        host.foreground()
        host.pump(20_000) { host.answersOf(redirect).isNotEmpty() }
        assertEquals(entryPoint, host.answersOf(redirect).single().data())
        // The finished notification is removed once the app is resumed.
        assertNull(notifications.getNotification(42))
    }

    @Test
    fun cancelWhileUploadingAnswersCancelledSkipsTheRestAndLeavesNoEntryPoint() {
        val scripted = Scripted().apply { gate = CountDownLatch(1) }
        val host = AppHost.start()
        val upload = host.send("FileUploadAPI", "upload", uploadCall(scripted.url, contentImage("a"), contentImage("b")))
        // The first answer shows the upload has started while uploadV2 is still held.
        host.pump(20_000) { host.answersOf(upload).isNotEmpty() }
        assertEquals(entryPoint, host.call("FileUploadAPI", "getEntryPoint").data())

        assertEquals(true, host.call("FileUploadAPI", "cancel").getBoolean("success"))
        // After cancel the last answer reports state 2 with both counts 0.
        assertEquals(progress(2, 0, 0), host.await(upload).last().data())
        // Releases the held request so the worker can end.
        scripted.gate.countDown()
        host.pump(20_000) { WorkManager.getInstance(app).getWorkInfosByTag("p1").get().all { it.state.isFinished } }
        scripted.server.stop(0)
        // No PUT reached the server after cancel.
        assertEquals(0, scripted.puts)
        assertNull(notifications.getNotification(42))
        assertEquals("""{"type":"IDLE"}""", host.call("FileUploadAPI", "getEntryPoint").data())
    }

    /** The worker's broadcasts of its last run. */
    private val sent by lazy {
        // Registered once per test instance, on first use, for the UPLOAD and ERROR actions.
        mutableListOf<Intent>().also { sent ->
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { sent += intent }
            }, IntentFilter("UPLOAD").apply { addAction("ERROR") })
        }
    }

    /** Runs the worker as WorkManager would for [call], from saved position [status], as attempt [attempt]. */
    private fun runWorker(call: JSONObject, status: Int = 0, attempt: Int = 0): Result {
        sent.clear()
        // commit writes synchronously, so the worker reads this call and position.
        prefs.edit().putString("resources", call.toString()).putInt("status", status).commit()
        // setRunAttemptCount lets a test act as a later retry, e.g. attempt 5.
        val worker = TestListenableWorkerBuilder.from(app, UploadWorker::class.java)
            .setInputData(workDataOf("projectId" to "p1")).setRunAttemptCount(attempt).build()
        // LocalBroadcastManager delivers on the main looper, so idling it moves this run's
        // broadcasts into sent.
        return worker.doWork().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * -1 and false mark broadcasts that lack those extras.
     */
    private fun counts() = sent.map { it.getIntExtra("CURRENT_IMAGE", -1) to it.getBooleanExtra("FINISHED_UPLOADING", false) }
    /**
     * single fails unless exactly one ERROR broadcast was sent.
     */
    private fun error() = sent.single { it.action == "ERROR" }.let { "${it.getStringExtra("ERROR_CODE")} ${it.getStringExtra("ERROR_DETAILS")}" }

    @Test
    fun progressCountsTheImagesNotInTheListAndResumesAtTheSavedPosition() {
        // 5 images in all, 3 in this list, the first of them done in an earlier run.
        val call = uploadCall(backend.baseUrl(), contentImage("a"), contentImage("b"), contentImage("c"), total = 5)
        assertEquals(Result.success(), runWorker(call, status = 1))
        // 5 total, 3 listed: the 2 unlisted images plus the done a give 3, then b gives 4 and c
        // gives 5 with finished set.
        assertEquals(listOf(3 to false, 4 to false, 5 to true), counts())
        // Only b and c are stored, since a counts as done.
        assertEquals(setOf("b.png", "c.png"), File(tmp.root, "backend").list()!!.toSet())
    }

    @Test
    fun backendAnswersDecideBetweenSkipRetryAndFailure() {
        val scripted = Scripted()
        val call = uploadCall(scripted.url, contentImage("a"))
        // 400 with projectResource.alreadyUploaded: skipped, counted and confirmed.
        scripted.uploadUrl = 400 to """{"globalErrors":[{"code":"projectResource.alreadyUploaded"}]}"""
        assertEquals(Result.success(), runWorker(call))
        assertEquals(listOf(0 to false, 1 to true), counts())
        assertEquals(0, scripted.puts)
        // Any other 400 is a connection error: retried, and reported from the fifth attempt.
        for ((body, message) in listOf("""{"globalErrors":[{"code":"other"}]}""" to "400", "{}" to "No value for globalErrors")) {
            scripted.uploadUrl = 400 to body
            // Attempt 4 still retries; attempt 5 fails and broadcasts the error.
            assertEquals(Result.retry(), runWorker(call, attempt = 4))
            assertEquals(Result.failure(), runWorker(call, attempt = 5))
            assertEquals("""CONNECTION_ERROR {"call":"GET_UPLOAD_URL","internalMsg":"Connection error $message"}""", error())
        }
        // 401 on confirm fails at once.
        scripted.uploadUrl = 200 to ""
        scripted.confirm = 401 to "{}"
        assertEquals(Result.failure(), runWorker(call))
        // The PUT went through before confirm was refused.
        assertEquals(1, scripted.puts)
        assertEquals("""AUTHENTICATION_ERROR {"call":"CONFIRM_UPLOAD","internalMsg":"Unable to authenticate"}""", error())
        // A failed confirm is retried from the same image, which is not counted as done.
        scripted.confirm = 500 to "{}"
        assertEquals(Result.retry(), runWorker(call))
        assertEquals(listOf(0 to false), counts())
        // The saved position stays at 0, so the retry uploads the same image again.
        assertEquals(0, prefs.getInt("status", -1))
        scripted.server.stop(0)
        // A stopped backend: retried up to the fifth attempt, then CONNECTION_ERROR.
        assertEquals(Result.retry(), runWorker(call, attempt = 4))
        assertEquals(listOf(0 to false), counts())
        assertEquals(Result.failure(), runWorker(call, attempt = 5))
        assertEquals("CONNECTION_ERROR", sent.last().getStringExtra("ERROR_CODE"))
    }

    @Test
    fun paramsParserReadsUploadDataAndRequiresEachKey() {
        // The parser is only given this url; nothing connects to port 1.
        val call = uploadCall("http://127.0.0.1:1/", contentImage("a"), total = 4)
        val data = UploadParamsParser.parse(JSObject(call.toString()))
        // cookie.id reads "token" and the single translation's value reads "Done".
        assertEquals(listOf("p1", "resume-p1", "PRINT", "http://127.0.0.1:1/", "token", 4, "demo_de", "a", "Done"),
            listOf(data.projectId, data.resumeToProjectId, data.purpose, data.backendUrl.toString(), data.cookie.id,
                data.totalNumberOfImages, data.tenantAndLocale, data.imagesToUpload.single().id, data.translations.single().value))
        // Removing any one top-level key must make parse throw a JSONException; the key names the
        // failing assertion.
        for (key in call.keys()) {
            assertThrows(key, JSONException::class.java) { UploadParamsParser.parse(JSObject(call.toString()).apply { remove(key) }) }
        }
    }
}
