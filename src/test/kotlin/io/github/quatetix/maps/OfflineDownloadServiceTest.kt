/*
 * Runs the offline map download through OfflineDownloadService. MapsModel.download starts the
 * service, its worker writes a partial file, destroying the service pauses the download, and a new
 * start resumes from the partial file's length through to a committed pack. Every check reads the
 * shared OfflineTransfers.progress value, and the main looper is driven by hand so the pause can
 * land just after the first bytes. A second test covers a validator that no longer matches and a
 * refusal over cellular data.
 */
package io.github.quatetix.maps

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The map download through OfflineDownloadService from the stand-in Geofabrik server (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = OfflineStore(app)
    /**
     * The region and its probed size and validator are fixed once per test; each start passes info
     * on with an optional replacement validator.
     */
    private val region = store.catalog().first { it.id == REGION }
    private val info = probePackage(region)
    private val model = MapsModel(app)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Every test starts on Wi-Fi; transport replaces the active network's capabilities on the
     * shadow ConnectivityManager.
     */
    @Before fun network() = transport(NetworkCapabilities.TRANSPORT_WIFI)

    private fun transport(type: Int) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The service with the intent that MapsModel.download sent; onStartCommand is called directly so that no main-thread step runs unseen. */
    private fun start(validator: String? = info.validator): ServiceController<OfflineDownloadService> {
        // The shared progress is reset so state left by an earlier run is not read as this one's.
        OfflineTransfers.progress.value = OfflineProgress()
        model.download(region, info.copy(validator = validator))
        // Takes the intent recorded by the shadow application when download started the service.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(OfflineDownloadService::class.java, intent).create().also { it.get().onStartCommand(intent, 0, 1) }
    }

    /**
     * Waits up to 30 s for done. When run is false it only sleeps and does not run main-thread
     * tasks, so the worker's posted steps queue up to be inspected.
     */
    private fun until(run: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out at ${OfflineTransfers.progress.value}" }
            if (run) looper.idle()
            Thread.sleep(5)
        }
    }

    private val progress get() = OfflineTransfers.progress.value

    private fun finished(): OfflineProgress {
        // A download has finished once progress is inactive and carries a message.
        until { !progress.active && progress.message != null }
        return progress
    }

    @Test fun downloadsPausesAndResumes() {
        val first = start()
        // Main-thread steps run one at a time until bytes have arrived; the worker's next step then waits.
        while (progress.done == 0L) { until(false) { !looper.isIdle }; if (progress.done == 0L) looper.runOneTask() }
        first.destroy()
        val paused = finished()
        val partial = store.partial(region)
        assertTrue(paused.message!!, paused.message!!.startsWith("Download paused"))
        // The paused byte count is strictly between zero and the full size and equals the partial
        // file's length; no pack is listed yet.
        assertTrue(paused.done in 1 until info.bytes)
        assertEquals(paused.done, partial.length())
        assertTrue(store.list().isEmpty())

        val second = start()
        // Waits until the resumed service posts its first step, without running it.
        until(false) { !looper.isIdle }
        // The resumed download starts from the partial file's length.
        assertEquals(OfflineProgress(region.id, region.name, true, paused.done, info.bytes), progress)
        assertEquals(OfflineProgress(region.id, region.name, false, info.bytes, info.bytes, "Map downloaded"), finished())
        val pack = store.list().single()
        assertEquals(listOf(region.name, info.bytes, region.url), listOf(pack.name, pack.bytes, pack.source))
        // After commit, the partial file is gone and the pack file has the full size; the service
        // then stops itself.
        assertTrue(!partial.exists() && store.path(pack).length() == info.bytes)
        until { shadowOf(second.get()).isStoppedBySelf }
    }

    @Test fun refusesAChangedValidatorAndMobileDataWhenWifiOnly() {
        // A validator that differs from the server's aborts the download and removes the partial
        // file.
        start("\"another-version\"")
        assertEquals("Map changed during download. Check its size again and retry.", finished().message)
        assertTrue(store.list().isEmpty() && !store.partial(region).exists())

        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        start()
        assertTrue(finished().message!!.startsWith("No Wi-Fi connection."))
        // Over cellular, nothing is downloaded: no pack, and a partial length of 0, which
        // File.length also reports for a file that does not exist.
        assertTrue(store.list().isEmpty() && store.partial(region).length() == 0L)
    }

    private companion object { const val REGION = "slovenia" }
}
