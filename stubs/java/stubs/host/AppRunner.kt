package stubs.host

/*
 * Stand-in for the web page at the app's start: starts MainActivity under Robolectric (AppHost) and
 * sends the plugin calls of a file, one JSON object a line, printing every answer the bridge sends
 * back, one line each, and every notification posted, one NOTIFICATION line each. Run by the
 * README's start command (surefire -Dtest=AppRunner); not a test.
 *   -Dcalls=FILE     lines like {"pluginId":"DeviceInfo","methodName":"getCoreCount","options":{}};
 *                    optional "timeoutMs"; {"host":"background"|"foreground"|"pause"|"resume"|"wait","ms":N}
 *                    {"host":"grant"|"deny"}: the user answers the app's permission request
 *   -Dimages=DIR     a folder of images that the MediaStore stand-in serves
 *   -Dgrant=false    start without the storage and notification permissions
 */

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.media.MediaStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("-Dcalls=FILE is required")).readLines()
        System.getProperty("images")?.let { MediaStoreStandIn.install(File(it)) }
        val host = AppHost.start(System.getProperty("grant") != "false")
        var printed = 0
        var shown = 0
        fun printNew() {
            while (printed < host.answers.size) println("ANSWER " + host.answers[printed++])
            while (shown < host.notifications.size) host.notifications[shown++].let {
                println("NOTIFICATION " + JSONObject().put("channel", it.channelId)
                    .put("title", it.extras.getString("android.title")).put("text", it.extras.getString("android.text")))
            }
        }
        for (line in calls.filter { it.isNotBlank() }) {
            val call = JSONObject(line)
            when (call.optString("host")) {
                "background" -> host.background()
                "foreground" -> host.foreground()
                "pause" -> host.controller.pause()
                "resume" -> host.controller.resume()
                "wait" -> host.passTime(call.optLong("ms", 1000))
                "grant", "deny" -> host.answerPermissionRequest(call.getString("host") == "grant")
                else -> {
                    val id = host.send(call.getString("pluginId"), call.getString("methodName"),
                        call.optJSONObject("options") ?: JSONObject())
                    host.await(id, call.optLong("timeoutMs", 30_000))
                }
            }
            printNew()
        }
        host.pump(500)
        printNew()
    }
}
