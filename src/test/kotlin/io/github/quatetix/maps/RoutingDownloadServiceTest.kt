/*
 * Checks that RoutingDownloadService refuses a routing tile whose size differs from the one the
 * check reported. The UI's own service intent is captured, its first package's byte count raised
 * by one, and the service run by hand with it. The test waits on RoutingTransfers.progress until
 * no transfer is active and a message is set, then checks that message. It also checks that the
 * routing directory holds neither a finished tile nor a .part file.
 */
package io.github.quatetix.maps

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Routing tiles through RoutingDownloadService from the stand-in brouter.de server (stubs/servers), as the routing-data UI starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoutingDownloadServiceTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val screen = Screen(rule)
    private val app get() = rule.activity.application

    @Test fun refusesASizeThatDiffersFromTheProbe() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Offline maps")
        screen.tap("Download over Wi-Fi only")
        screen.tap("Check routing data for this area")
        screen.tap("Confirm")
        // The intent the UI started, with its tile's probed size changed.
        val intent = shadowOf(app).nextStartedService
        // The packages extra is a JSON array; the first object's bytes goes up by one, so a probed
        // 1000 becomes 1001.
        val packages = JSONArray(intent.getStringExtra("packages")).apply { getJSONObject(0).let { it.put("bytes", it.getLong("bytes") + 1) } }
        // putExtra replaces the old packages value on the same intent before the service is
        // created with it.
        Robolectric.buildService(RoutingDownloadService::class.java, intent.putExtra("packages", packages.toString())).create().startCommand(0, 1)
        // Polls until the transfer has stopped and left a message.
        screen.until { RoutingTransfers.progress.value.let { !it.active && it.message != null } }
        assertEquals("Routing data changed. Check the area again before downloading.", RoutingTransfers.progress.value.message)
        // The refused tile leaves no file, whole or partial.
        val files = RoutingFiles(app)
        assertEquals(emptyList<File>(), files.list())
        assertTrue(files.directory.listFiles()!!.none { it.name.endsWith(".part") })
    }
}
