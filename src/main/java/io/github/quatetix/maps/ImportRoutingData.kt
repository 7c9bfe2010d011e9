/*
 * Copies a routing file picked by content URI into the app's routing store on the IO dispatcher,
 * then reports the outcome through Compose state. The display name is read first, the bytes are
 * streamed into a temporary file under size and free-space limits, and the file is validated and
 * then committed while holding the shared gate lock. On every path a leftover temporary file is
 * deleted and the working flag is cleared, and cancellation and non-Exception throwables are
 * rethrown after that cleanup.
 */
package io.github.quatetix.maps

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun importRoutingData(
    context: Context,
    uri: Uri,
    store: RoutingFiles,
    revision: MutableIntState,
    message: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    // Stays non-null until the commit succeeds, so the cleanup below deletes only a file that was
    // not committed.
    var staged: File? = null
    // Holds cancellation or a non-Exception throwable so it can be rethrown once cleanup is done.
    var cause: Throwable? = null

    try {
        withContext(Dispatchers.IO) {
            val name = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: error("Cannot read the routing filename.")

            routingTileNamed(name)
            staged = store.temporary()
            val source = context.contentResolver.openInputStream(uri)
                ?: error("Cannot open the routing file.")
            source.use { input ->
                staged!!.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var copied = 0L
                    while (true) {
                        // Checked once per 64 KiB chunk, so cancelling stops a long copy between
                        // reads.
                        ensureActive()
                        val bytes = input.read(buffer)
                        if (bytes < 0) break
                        copied += bytes
                        // Limit is 512 MiB for the file and for the free space kept on the device.
                        require(
                            copied <= RoutingFiles.MAX_TILE &&
                                store.directory.usableSpace > RoutingFiles.RESERVE,
                        ) {
                            "Routing file is too large or storage is low."
                        }
                        output.write(buffer, 0, bytes)
                    }
                    // Forces the written bytes to storage before validation and commit read the
                    // file.
                    output.fd.sync()
                }
            }
            store.validate(staged!!)
            ensureActive()
            RoutingFiles.gate.withLock {
                // Checked again after getting the lock, because waiting for it can take time, so a
                // cancelled import never commits.
                ensureActive()
                store.commit(staged!!, name)
            }
            staged = null
        }
        revision.intValue = revision.intValue + 1
        message.value = "Routing data imported. Your other data is unchanged."
    } catch (error: CancellationException) {
        cause = error
    } catch (error: Exception) {
        message.value = error.message ?: "Cannot import routing data. Existing data is retained."
    } catch (error: Throwable) {
        cause = error
    }

    // NonCancellable lets the deletion run even after the coroutine has been cancelled.
    withContext(NonCancellable + Dispatchers.IO) {
        staged?.delete()
    }
    working.value = false
    cause?.let { throw it }
}
