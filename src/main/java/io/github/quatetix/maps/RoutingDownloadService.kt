package io.github.quatetix.maps

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Downloads the routing tiles that RoutingDataUi checked, one after another, into RoutingFiles.
 * Stopping the service cancels: the tile in progress is deleted, tiles already committed stay.
 */
class RoutingDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OfflineDownloadService.foreground(this, NOTIFICATION, OfflineDownloadService.notification(this, TITLE, OfflineProgress(active = true, message = "Starting download…")))
        if (job?.isActive == true) return START_NOT_STICKY
        val packages = intent?.getStringExtra("packages")
        job = scope.launch {
            val last = download(packages)
            withContext(Dispatchers.Main) { OfflineDownloadService.finish(this@RoutingDownloadService, NOTIFICATION, TITLE, last) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun publish(value: OfflineProgress) {
        RoutingTransfers.progress.value = value
        withContext(Dispatchers.Main) { OfflineDownloadService.show(this@RoutingDownloadService, NOTIFICATION, TITLE, value) }
    }

    private suspend fun download(extra: String?): OfflineProgress {
        val files = RoutingFiles(this)
        var done = 0L
        var total = 0L
        var name = ""
        var part: File? = null
        fun state(active: Boolean, message: String? = null) = OfflineProgress(name, name, active, done, total, message)
        val last = try {
            // The extra holds name, bytes and validator per tile; an empty validator is none.
            val packages = JSONArray(extra ?: "[]").let { array ->
                List(array.length()) { array.getJSONObject(it).run { RoutingPackage(routingTileNamed(getString("name")), getLong("bytes"), optString("validator").ifEmpty { null }) } }
            }
            require(packages.size in 1..16) { "Check the area again before downloading." }
            total = packages.sumOf { it.bytes }
            val context = currentCoroutineContext()
            for (routingPackage in packages) {
                name = routingPackage.tile.name
                publish(state(true))
                require(OfflineDownloadService.wifiAllowed(this)) { "No Wi-Fi connection. Connect to Wi-Fi or turn off Download over Wi-Fi only." }
                val temporary = files.temporary().also { part = it }
                val connection = routingConnection(routingPackage.tile)
                try {
                    receiveRoutingTile(connection, routingPackage, temporary, { files.directory.usableSpace }, { context.ensureActive() }) {
                        RoutingTransfers.progress.value = state(true).copy(done = done + it)
                    }
                } finally { connection.disconnect() }
                validateRoutingFile(temporary)
                // The router reads tiles under the same gate, so a tile is never replaced under a
                // running route.
                RoutingFiles.gate.withLock { context.ensureActive(); files.commit(temporary, routingPackage.tile.name) }
                part = null
                done += routingPackage.bytes
            }
            state(false, "Routing data downloaded: ${packages.size} tile(s).")
        } catch (error: CancellationException) {
            RoutingTransfers.progress.value = state(false, "Routing download cancelled. Tiles already downloaded are kept.")
            throw error
        } catch (error: IOException) {
            state(false, "Routing download interrupted. Existing data is retained.")
        } catch (error: Exception) {
            state(false, error.message ?: "Routing download failed. Existing data is retained.")
        } finally {
            part?.delete()
        }
        RoutingTransfers.progress.value = last
        return last
    }

    private companion object {
        const val NOTIFICATION = 42
        const val TITLE = "Routing data"
    }
}
