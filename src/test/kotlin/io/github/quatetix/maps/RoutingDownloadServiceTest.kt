package io.github.quatetix.maps

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Routing tiles through RoutingDownloadService from the stand-in brouter.de server (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class RoutingDownloadServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val files = RoutingFiles(app)
    private val packages = probeRouting(TILES.map(::routingTileNamed))

    /** Sends the intent that RoutingDataUi's download builds and waits for the final progress. */
    private fun download(packages: List<RoutingPackage>): OfflineProgress {
        app.getSharedPreferences("maps", 0).edit().putBoolean("download-wifi", false).commit()
        val array = JSONArray()
        packages.forEach { array.put(JSONObject().put("name", it.tile.name).put("bytes", it.bytes).put("validator", it.validator.orEmpty())) }
        RoutingTransfers.progress.value = OfflineProgress()
        Robolectric.buildService(RoutingDownloadService::class.java, Intent(app, RoutingDownloadService::class.java).putExtra("packages", array.toString())).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 30_000
        while (RoutingTransfers.progress.value.let { it.active || it.message == null }) {
            check(System.currentTimeMillis() < end) { "Timed out at ${RoutingTransfers.progress.value}" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        return RoutingTransfers.progress.value
    }

    @Test fun downloadsTwoTiles() {
        val total = packages.sumOf { it.bytes }
        assertEquals(OfflineProgress(TILES[1], TILES[1], false, total, total, "Routing data downloaded: 2 tile(s)."), download(packages))
        assertEquals(TILES, files.list().map { it.name })
        assertEquals(packages.map { it.bytes }, files.list().map { it.length() })
        assertTrue(files.directory.listFiles()!!.none { it.name.endsWith(".part") })
    }

    @Test fun refusesASizeThatDiffersFromTheProbe() {
        val changed = packages.mapIndexed { index, it -> if (index == 1) it.copy(bytes = it.bytes + 1) else it }
        assertEquals("Routing data changed. Check the area again before downloading.", download(changed).message)
        // The first tile matched its probe and stays; the refused one leaves no partial file.
        assertEquals(TILES.take(1), files.list().map { it.name })
        assertTrue(files.directory.listFiles()!!.none { it.name.endsWith(".part") })
    }

    private companion object { val TILES = listOf("E10_N45.rd5", "E15_N45.rd5") }
}
