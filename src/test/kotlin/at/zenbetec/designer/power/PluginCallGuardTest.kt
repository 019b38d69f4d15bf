/*
 * Checks the guard for plugin calls that a method leaves unanswered. A GalleryAPI call that throws
 * before answering gets exactly one error answer and exactly one reported
 * PluginCallGuardException. A call that answers itself gets its own success and no report.
 */
package at.zenbetec.designer.power

import at.zenbetec.designer.AppTest
import at.zenbetec.designer.plugin.util.PluginCallGuardException
import io.sentry.Sentry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppHost
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PluginCallGuardTest : AppTest() {
    @Test
    fun unansweredCallIsRejectedAndReportedAnsweredCallIsLeftAlone() {
        val reported = CopyOnWriteArrayList<Throwable>()
        Sentry.init { options ->
            options.dsn = "https://key@127.0.0.1/1"
            // Keeps Sentry from installing its own uncaught exception handler.
            options.isEnableUncaughtExceptionHandler = false
            // Records each event and drops it before it is sent.
            options.setBeforeSend { event, _ -> reported.add(event.throwable); null }
        }
        try {
            val host = AppHost.start()
            // Without "photos" the method ends in a NullPointerException its JSONException handler
            // does not catch, before it answers.
            val unanswered = host.send("GalleryAPI", "checkIfGalleryPhotosExist")
            val answers = host.await(unanswered)
            assertEquals(1, answers.size)
            assertEquals("The called method finished without finishing the callback so this is the error you get :)",
                answers[0].getJSONObject("error").getString("message"))
            // Only the guard's exception is reported, not the NullPointerException behind it.
            assertEquals(listOf(PluginCallGuardException::class.java), reported.map { it.javaClass })

            val answered = host.send("GalleryAPI", "checkIfGalleryPhotosExist", JSONObject().put("photos", JSONArray()))
            val answer = host.await(answered).single()
            assertTrue(answer.getBoolean("success"))
            assertEquals(0, answer.getJSONObject("data").getJSONArray("errors").length())
            // The count stays at the single earlier report.
            assertEquals(1, reported.size)
        } finally {
            // Sentry is closed in finally, so a failed assertion does not leave it set up for
            // later tests.
            Sentry.close()
        }
    }
}
