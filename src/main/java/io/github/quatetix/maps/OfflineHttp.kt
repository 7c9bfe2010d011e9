/*
 * Serves vector tiles from downloaded MBTiles packs. tile confirms the pack is still listed,
 * reuses or opens a read-only database for it, reads one row and returns its bytes, gunzipped when
 * compressed, with limits on both stored and unpacked size. tile and invalidate are both
 * synchronized on the object, so reads run one at a time even from several pool threads.
 * invalidate closes a cached handle so that the next read reopens it.
 */
package io.github.quatetix.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayInputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import org.maplibre.android.ModuleProviderImpl

internal object OfflineHttp {
    internal val renderedTiles = AtomicInteger()
    internal val renderedGlyphs = AtomicInteger()
    /**
     * Up to four daemon threads share a 64-task queue; once both are full, submit throws and
     * OfflineHttpRequest reports the renderer as busy.
     */
    internal val executor = ThreadPoolExecutor(
        0, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(64),
        ThreadFactory { Thread(it, "aurora-offline-tiles").apply { isDaemon = true } },
    )
    // Open tile databases, oldest first; at most two are kept open.
    private val databases = LinkedHashMap<String, SQLiteDatabase>()

    fun provider(context: Context): ModuleProviderImpl = OfflineHttpProvider(context)

    @Synchronized
    fun invalidate(id: String) {
        databases.remove(id)?.close()
    }

    @Synchronized
    internal fun tile(store: OfflineStore, id: String, z: Int, x: Int, y: Int): ByteArray {
        // Zoom must be 0 to 18, and x and y must lie inside the 2^z grid; for example, z=2 allows
        // 0 to 3.
        require(z in 0 until 19 && x in 0 until (1 shl z) && y in 0 until (1 shl z))
        val pack = store.list().firstOrNull { it.id == id } ?: error("Offline map was removed")
        val database = databases.getOrPut(id) {
            SQLiteDatabase.openDatabase(store.path(pack).absolutePath, null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).also {
                it.execSQL("PRAGMA query_only=ON")
                it.execSQL("PRAGMA trusted_schema=OFF")
                // This runs before getOrPut stores the new handle, so with two already open the
                // first-opened one is closed; the order is by insertion, not by use.
                if (databases.size >= 2) databases.keys.firstOrNull()?.let(databases::remove)?.close()
            }
        }
        // MBTiles rows are stored in TMS order, so the y axis is flipped.
        return database.rawQuery(
            "SELECT CASE WHEN length(tile_data)<=8388608 " +
                "THEN tile_data ELSE NULL END FROM tiles WHERE zoom_level=? AND tile_column=? " +
                "AND tile_row=? LIMIT 1",
            arrayOf(z, x, (1 shl z) - 1 - y).map(Int::toString).toTypedArray(),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return ByteArray(0)
            if (cursor.isNull(0)) throw IllegalArgumentException("Map tile exceeds the resource limit")
            val value = cursor.getBlob(0)
            require(value.size <= OfflineStore.MAX_TILE_BYTES)
            val input = if (value.size > 2 && value[0] == 0x1f.toByte() &&
                value[1] == 0x8b.toByte()) GZIPInputStream(ByteArrayInputStream(value))
            else ByteArrayInputStream(value)
            input.use { readBounded(it, OfflineStore.MAX_TILE_BYTES) }
        }
    }
}
