/*
 * Starts the activity through AppHost and checks its start-up effects. Every listed plugin must be
 * registered on the bridge, an old database file is renamed with its content kept, and
 * tenants.json is copied from assets only once. A bridge call must also reach DeviceInfo.
 */
package at.zenbetec.designer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun startRegistersPluginsCopiesTenantsMigratesDatabaseAndAnswersThroughTheBridge() {
        val app = RuntimeEnvironment.getApplication()
        // The old file is written before start, so that its move to designerSQLite.db can be seen
        // with its content "db".
        val oldDatabase = app.getDatabasePath("designer.sqlite")
        oldDatabase.parentFile!!.mkdirs()
        oldDatabase.writeText("db")

        val host = AppHost.start()

        for (name in listOf("GalleryAPI", "FileUploadAPI", "DeviceInfo", "UserTracking", "AiWrapper", "PowerManagement", "TranslationSync")) {
            assertNotNull(name, host.activity.bridge.getPlugin(name))
        }
        assertFalse(oldDatabase.exists())
        assertEquals("db", app.getDatabasePath("designerSQLite.db").readText())
        val tenants = File(app.filesDir, "tenants.json")
        assertEquals(app.assets.open("tenants.json").reader().readText(), tenants.readText())

        // A later start keeps an edited copy.
        tenants.writeText("edited")
        // A second activity start must leave the edited copy as it is.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("edited", tenants.readText())

        val answer = host.call("DeviceInfo", "getCoreCount")
        assertTrue(answer.getBoolean("success"))
        // coreCount comes back under data and must equal the JVM's processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), answer.getJSONObject("data").getInt("coreCount"))
    }
}
