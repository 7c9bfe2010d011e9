/*
 * Runs one offline map download as a foreground service. onStartCommand launches download on an IO
 * scope. download resumes or restarts the partial file under a shared mutex, streams the HTTP body
 * into it and commits it as a pack. Progress goes to OfflineTransfers.progress and to a single
 * notification through publish, and finish shows the final state and stops the service. Cancelling
 * the scope in onDestroy ends the loop with a pause message and keeps the partial file and its
 * validator file for the next start. Other failures keep the partial file only when their message
 * contains "retained".
 */
package io.github.quatetix.maps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads one catalogue region into OfflineStore.partial and commits it as a pack.
 * Stopping the service pauses: the partial file stays and the next start resumes from it.
 */
class OfflineDownloadService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The IO dispatcher carries
     * the blocking network reads and file writes. onDestroy cancels this scope, which is how a
     * running download is paused.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single running download; the isActive check on the next start reads it.
     */
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promoted to foreground on every start, before the early return, so even an ignored start
        // runs with a notification.
        foreground(this, NOTIFICATION, notification(this, "Offline map", OfflineProgress(active = true, message = "Starting download…")))
        // A second start while a download runs is ignored; the page offers Download only when idle.
        if (job?.isActive == true) return START_NOT_STICKY
        // A missing region extra gives a null id, which matches no catalogue entry.
        val region = intent?.getStringExtra("region")
        // -1 means the size is unknown; with it the size check is skipped and resuming never
        // applies, because no partial length is below -1.
        val expected = intent?.getLongExtra("expected-size", -1L) ?: -1L
        val validator = intent?.getStringExtra("validator")
        job = scope.launch {
            val last = download(region, expected, validator)
            // finish is reached only when download returns; a cancelled download rethrows and ends
            // without it. A blank name, as in the not-in-catalogue result, falls back to "Offline
            // map".
            withContext(Dispatchers.Main) { finish(this@OfflineDownloadService, NOTIFICATION, last.name.ifBlank { "Offline map" }, last) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Progress goes to the flow at once; the notification follows on the main thread while the job
     * is active.
     */
    private suspend fun publish(value: OfflineProgress) {
        // The flow is written before the thread switch, so it is updated even if the switch to
        // Main does not complete.
        OfflineTransfers.progress.value = value
        withContext(Dispatchers.Main) { show(this@OfflineDownloadService, NOTIFICATION, value.name, value) }
    }

    /**
     * Returns the last progress for finish and also writes it to the flow, except on cancellation,
     * which writes its own pause state and rethrows.
     */
    private suspend fun download(id: String?, expected: Long, validator: String?): OfflineProgress {
        val store = OfflineStore(this)
        val region = store.catalog().firstOrNull { it.id == id }
            ?: return OfflineProgress(id.orEmpty(), message = "This map is no longer in the catalogue.").also { OfflineTransfers.progress.value = it }
        val partial = store.partial(region)
        // The validator the partial file was started with; a partial file of another version starts
        // again.
        val mark = File(partial.path + ".validator")
        // done and total change during the transfer; state reads them when called, so each
        // published state carries the current byte counts.
        var done = 0L
        var total = expected
        fun state(active: Boolean, message: String? = null) = OfflineProgress(region.id, region.name, active, done, total, message)
        // Each catch branch yields a final state except cancellation, so last is always a
        // finished, inactive state.
        val last = try {
            // The mutex is held across the transfer and the commit and lives in the companion
            // object, so a later service instance waits for an earlier one.
            lock.withLock {
                // Resumes only when a validator was given, the partial file is shorter than
                // expected and the mark file holds that same validator. Example: expected 1000,
                // partial 400 bytes and a matching mark give offset 400; a missing mark, or a
                // partial of 1000 bytes, gives 0.
                val offset = partial.length().takeIf { validator != null && it < expected && mark.isFile && mark.readText() == validator } ?: 0L
                done = offset
                // Published before the Wi-Fi check, so the page shows the resume point even when
                // the check fails.
                publish(state(true))
                // NO_WIFI contains "retained", so this failure keeps the partial file.
                require(wifiAllowed(this)) { NO_WIFI }
                val connection = URI(region.url).toURL().openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed, so the status and headers come from the region
                    // URL itself.
                    connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 20_000
                    connection.setRequestProperty("User-Agent", "AuroraMaps/0.4.0 (https://maps-project.example)")
                    // Identity encoding makes Range offsets and byte counts refer to the bytes
                    // that are stored on disk.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    // With If-Range the server returns 206 with the rest only when the validator
                    // still matches; otherwise it returns 200 with the whole file.
                    if (offset > 0) { connection.setRequestProperty("Range", "bytes=$offset-"); connection.setRequestProperty("If-Range", validator) }
                    val status = connection.responseCode
                    val range = connection.getHeaderField("Content-Range")
                    // For 206 the total follows the slash in Content-Range, so "bytes
                    // 400-999/1000" gives 1000, and an unparseable total gives -1. For other
                    // statuses it is Content-Length, which is -1 when the length is unknown.
                    total = if (status == 206) range?.substringAfterLast('/')?.toLongOrNull() ?: -1L else connection.contentLengthLong
                    // A strong ETag is used when present; a weak one (W/) is skipped in favour of
                    // Last-Modified.
                    val received = connection.getHeaderField("ETag")?.takeUnless { it.startsWith("W/") } ?: connection.getHeaderField("Last-Modified")
                    val start = validatedDownloadOffset(status, offset, total, validator, received, range)
                    // This message lacks "retained", so a size change deletes the partial file and
                    // its mark.
                    require(expected < 0 || total == expected) { "Map changed during download. Check its size again and retry." }
                    // Only the bytes still missing, total minus start, are counted against free
                    // space, and at least the reserve must remain afterwards.
                    require(store.directory.usableSpace - (total - start) > OfflineStore.RESERVE) { "Not enough storage. Keep 512 MB free after the download." }
                    // A fresh start records the validator so a later pause can resume. Without a
                    // validator, the old mark is deleted so that it cannot match later.
                    if (start == 0L) { if (validator == null) mark.delete() else mark.writeText(validator) }
                    done = start
                    // setLength drops any bytes past start, all of them on a fresh start, and seek
                    // appends from there.
                    RandomAccessFile(partial, "rw").use { file ->
                        file.setLength(start); file.seek(start)
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(65536)
                            // Starting at 0 makes the first chunk publish at once, since the clock
                            // value is far above 200.
                            var shown = 0L
                            while (true) {
                                // Cancellation is cooperative, so a pause takes effect between
                                // reads, not during a blocking read.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Stops a body longer than the announced total; this deletes the
                                // partial file, because the message lacks "retained".
                                require(done + read <= total) { "Map changed during download. Check its size again and retry." }
                                // Space is checked before each chunk, and the message keeps the
                                // partial file.
                                require(store.directory.usableSpace - read > OfflineStore.RESERVE) { "Storage is low. Keep 512 MB free. Your partial download is retained." }
                                file.write(buffer, 0, read)
                                done += read
                                val now = System.nanoTime() / 1_000_000
                                // Publishing and the Wi-Fi check run at most once every 200 ms.
                                if (now - shown > 200) {
                                    shown = now
                                    // Checked again while running, so a switch from Wi-Fi to mobile
                                    // data pauses here.
                                    require(wifiAllowed(this)) { NO_WIFI }
                                    publish(state(true))
                                }
                            }
                        }
                        // A body that ends early keeps the partial file, which the next start
                        // resumes from.
                        require(done == total) { "Map download interrupted. Your partial download is retained." }
                        // The bytes are synced to storage before the file is committed.
                        file.fd.sync()
                    }
                } finally { connection.disconnect() }
                // A pause requested during the last read stops here, before the pack is committed.
                currentCoroutineContext().ensureActive()
                store.commit(partial, region.name, region.url)
                // The mark is deleted only after a commit, so it never outlives a finished pack.
                mark.delete()
                // TransferCollector reloads the packs on exactly this text.
                state(false, "Map downloaded")
            }
        } catch (error: CancellationException) {
            // Written directly, not through publish, because the coroutine is already cancelled.
            // The rethrow lets cancellation finish the job without calling finish.
            OfflineTransfers.progress.value = state(false, "Download paused. Download this map again to resume.")
            throw error
        } catch (error: IOException) {
            // Network errors and timeouts keep both the partial file and the mark, so the next
            // start can resume.
            state(false, "Map download interrupted. Your partial download is retained.")
        } catch (error: Exception) {
            val message = error.message ?: "Map download failed."
            // The partial file is kept only when the message says so; anything else starts again.
            if ("retained" !in message) { partial.delete(); mark.delete() }
            state(false, message)
        }
        // Every non-cancelled outcome ends here, so the flow's final value matches the
        // notification that finish shows.
        OfflineTransfers.progress.value = last
        return last
    }

    companion object {
        private const val NOTIFICATION = 41
        private const val CHANNEL = "downloads"
        /**
         * The word "retained" in this text is what makes the catch block keep the partial file.
         */
        private const val NO_WIFI = "No Wi-Fi connection. Connect to Wi-Fi or turn off Download over Wi-Fi only. Any partial download is retained."

        /** Downloads of one partial file never overlap, also across a pause and a quick resume. */
        private val lock = Mutex()

        /**
         * False only when "Download over Wi-Fi only" is on and the active network is neither Wi-Fi
         * nor Ethernet.
         */
        internal fun wifiAllowed(context: Context): Boolean {
            // The preference defaults to on; with it off, any network is allowed.
            if (!context.getSharedPreferences("maps", Context.MODE_PRIVATE).getBoolean("download-wifi", true)) return true
            // A missing service or no active network counts as not allowed.
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

        internal fun notification(context: Context, title: String, progress: OfflineProgress): Notification {
            // The channel is created on every call; creating a channel with an existing id does
            // not add a second one.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW))
            // Progress in thousandths, clamped to 0..1000; for example 250 of 1000 bytes gives
            // 250. An unknown total gives 0.
            val share = if (progress.total > 0) (progress.done * 1000 / progress.total).toInt().coerceIn(0, 1000) else 0
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(if (progress.active) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
                .setContentTitle(title.ifBlank { "Download" })
                .setContentText(progress.message ?: "${progress.done.byteText()} / ${progress.total.byteText()}")
                .setOngoing(progress.active).setOnlyAlertOnce(true)
                .apply { if (progress.active) setProgress(1000, share, progress.total <= 0) }
                .build()
        }

        internal fun foreground(service: Service, id: Int, notification: Notification) =
            ServiceCompat.startForeground(service, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        /**
         * Notifying with the same id replaces the earlier notification, so one entry follows the
         * whole download.
         */
        internal fun show(context: Context, id: Int, title: String, progress: OfflineProgress) =
            context.getSystemService(NotificationManager::class.java)?.notify(id, notification(context, title, progress))

        /** Leaves the final message as a plain notification and stops the service. */
        internal fun finish(service: Service, id: Int, title: String, last: OfflineProgress) {
            show(service, id, title, last)
            // DETACH leaves the final notification shown after the service leaves the foreground
            // and stops.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH)
            service.stopSelf()
        }
    }
}
