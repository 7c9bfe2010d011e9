/*
 * Copies a user-selected document into a uniquely named staging file in the offline store's
 * directory. It streams the data in 64 KiB chunks, checking cancellation, size and free space on
 * each chunk, then commits the file as an imported map. The staged file is placed in the shared
 * reference so the caller can delete it if the copy fails or is cancelled. The reference is
 * cleared only after a successful commit.
 */
package io.github.quatetix.maps

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.importMapFile(
    model: MapsModel,
    temporary: Ref.ObjectRef<java.io.File?>,
    uri: Uri,
) {
    val staged = File(model.offlineStore.directory, UUID.randomUUID().toString() + ".import")
    // Set before any bytes are written, so a partial file can still be found for cleanup.
    temporary.element = staged
    model.getApplication<android.app.Application>().contentResolver.openInputStream(uri).use { input ->
        checkNotNull(input) { "Cannot open the selected map file." }
        staged.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Caps the import at 8 GiB and keeps at least 512 MiB of storage free.
                require(total <= OfflineStore.MAX_PACK_BYTES && staged.usableSpace > OfflineStore.RESERVE) {
                    "Map is too large or storage is low."
                }
                output.write(buffer, 0, read)
            }
            // Forces the written bytes to disk before the file is committed.
            output.fd.sync()
        }
    }
    ensureActive()
    model.offlineStore.commit(staged, "Imported map", "")
    // Cleared after the commit, so the committed file is no longer treated as temporary.
    temporary.element = null
}
