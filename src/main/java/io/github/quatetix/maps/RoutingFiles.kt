/*
 * Keeps offline routing data on the device in a root directory with segment and profile
 * subdirectories, all created when the object is built. Bundled profiles are copied from app
 * assets once, through a .part file and an atomic move. Tile files are written to a random .part
 * file from temporary(), checked with validate(), then moved into segments by commit(), after
 * which list() reports them. The companion holds a shared Mutex and the size limits used by the
 * tile functions.
 */
package io.github.quatetix.maps

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

class RoutingFiles(private val context: Context, root: File? = null) {
    val directory = (root ?: File(context.filesDir, "offline-routing")).apply { mkdirs() }
    val segments = File(directory, "segments").apply { mkdirs() }
    val profiles = File(directory, "profiles-1.7.10").apply { mkdirs() }

    /**
     * Only regular files whose names parse as tiles are kept, so .part files and stray names are
     * skipped; a null listing gives an empty list.
     */
    fun list() = segments.listFiles().orEmpty().filter { it.isFile && runCatching { routingTileNamed(it.name) }.isSuccess }.sortedBy { it.name }

    fun prepareProfiles() {
        listOf("lookups.dat", "car-vario.brf", "trekking.brf", "shortest.brf", "aurora-car.brf", "aurora-foot.brf").forEach { name ->
            val file = File(profiles, name)
            // An existing profile is left untouched, so later calls copy only the missing ones.
            if (file.exists()) return@forEach
            val part = File(profiles, "$name.part")
            try {
                // Syncing before the move puts the bytes on disk before the final name appears.
                context.assets.open("brouter/$name").use { input -> part.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
                // After a successful move the finally delete finds nothing; on failure it removes
                // the partial copy and the exception still propagates.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } finally { part.delete() }
        }
    }

    /**
     * The file sits in the root, outside segments, so list() never sees it while it is being
     * written.
     */
    fun temporary() = File(directory, UUID.randomUUID().toString() + ".part")
    fun validate(file: File) = validateRoutingFile(file)
    /**
     * An invalid name throws before the move and leaves the temporary file where it is.
     */
    fun commit(temporary: File, name: String) { routingTileNamed(name); Files.move(temporary.toPath(), File(segments, name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }

    /**
     * MAX_TILE is 512 MiB (536870912 bytes); RESERVE is the same amount of free space that
     * downloads must keep.
     */
    companion object { val gate = Mutex(); const val MAX_TILE = 512L * 1024 * 1024; const val RESERVE = MAX_TILE }
}
