/*
 * Tests OfflineStore and OfflineHttp. A hand-built Shortbread MBTiles file is committed as a pack,
 * its tiles are served through MapLibre's HTTP module at a pack-specific URL, and removing the
 * pack stops serving. Other vector schemas and inconsistent resume offsets are refused.
 */
package io.github.quatetix.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.http.HttpResponder
import org.robolectric.RobolectricTestRunner

/** A small Shortbread MBTiles file with one tile at 12/2213/1459 (XYZ), stored gzipped. */
internal fun shortbreadMbtiles(file: File, tile: ByteArray, layers: String = "streets\",\"water_polygons\",\"place_labels"): File {
    // Creates the two MBTiles tables and fills them with metadata and one tile.
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        // bounds are west,south,east,north. The replace call splits the layer string into one
        // object each: "a\",\"b" becomes {"id":"a"},{"id":"b"} inside vector_layers.
        listOf("format" to "pbf", "bounds" to "14.4,45.9,14.6,46.1", "maxzoom" to "14",
            "json" to "{\"vector_layers\":[{\"id\":\"$layers\"}]}".replace("\",\"", "\"},{\"id\":\""))
            .forEach { (k, v) -> db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v)) }
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(tile) } }.toByteArray()
        // MBTiles rows count from the bottom (TMS), so XYZ row 1459 at zoom 12 is stored as 4095 -
        // 1459 = 2636.
        db.execSQL("INSERT INTO tiles VALUES (12, 2213, ?, ?)", arrayOf((1 shl 12) - 1 - 1459, gzipped))
    }
    return file
}

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun commitListAndServeATileThroughTheHttpModule() {
        val store = OfflineStore(context)
        val tile = ByteArray(300) { it.toByte() }
        val source = shortbreadMbtiles(File(context.cacheDir, "pack.mbtiles"), tile)
        val pack = store.commit(source, "Ljubljana", "https://download.geofabrik.de/x.mbtiles")
        // The bounds "14.4,45.9,14.6,46.1" come back as south 45.9, west 14.4, north 46.1, east
        // 14.6.
        assertEquals(MapBounds(45.9, 14.4, 46.1, 14.6), pack.bounds)
        assertEquals(14, pack.maxZoom)
        assertEquals(listOf(pack.id), store.list().map { it.id })

        // MapLibre is initialised before its module provider is replaced.
        MapLibre.getInstance(context)
        MapLibre.setModuleProvider(OfflineHttp.provider(context))
        // Turns the responder callbacks into a value: a response gives its code and body, a
        // failure gives minus its type. It waits at most 10 s.
        fun fetch(url: String): Pair<Int, ByteArray?> {
            val answer = CompletableFuture<Pair<Int, ByteArray?>>()
            OfflineHttp.provider(context).createHttpRequest().executeRequest(object : HttpResponder {
                override fun onResponse(responseCode: Int, etag: String?, lastModified: String?, cacheControl: String?,
                    expires: String?, retryAfter: String?, xRateLimitReset: String?, body: ByteArray?) { answer.complete(responseCode to body) }
                override fun handleFailure(type: Int, errorMessage: String?) { answer.complete(-type to null) }
            }, 0, url, null, null, null, false)
            return answer.get(10, TimeUnit.SECONDS)
        }
        val served = fetch("https://offline.aurora.invalid/maps/${pack.id}/12/2213/1459.pbf")
        assertEquals(200, served.first)
        assertArrayEquals(tile, served.second)
        // A tile missing inside the pack gives an empty body, while column 5000 (beyond the 4096
        // columns at zoom 12) fails with type 2.
        assertEquals(0, fetch("https://offline.aurora.invalid/maps/${pack.id}/12/2213/1460.pbf").second!!.size)
        assertEquals(-2, fetch("https://offline.aurora.invalid/maps/${pack.id}/12/5000/1459.pbf").first)
        store.remove(pack)
        // Once the pack is removed, its URL fails like an unknown tile.
        assertEquals(-2, fetch("https://offline.aurora.invalid/maps/${pack.id}/12/2213/1459.pbf").first)
        assertEquals(emptyList<OfflinePack>(), store.list())
    }

    @Test fun inspectRefusesOtherSchemasAndDownloadOffsetsAreChecked() {
        val other = shortbreadMbtiles(File(context.cacheDir, "omt.mbtiles"), ByteArray(10), "transportation\",\"water")
        // A file whose layers use another schema's names is refused by inspect.
        assertThrows(IllegalArgumentException::class.java) { OfflineStore(context).inspect(other, "OpenMapTiles") }

        // A 200 answer restarts from 0 even though 4096 bytes were requested to be skipped. A 206
        // whose range starts at the requested 4096 resumes there.
        assertEquals(0L, validatedDownloadOffset(200, 4096, 10_000, "\"v1\"", "\"v1\"", null))
        assertEquals(4096L, validatedDownloadOffset(206, 4096, 10_000, "\"v1\"", "\"v1\"", "bytes 4096-9999/10000"))
        // A 206 for a download that requested no offset, and a range starting at 4000 instead of
        // 4096, are both refused.
        assertThrows(IllegalArgumentException::class.java) { validatedDownloadOffset(206, 0, 10_000, null, null, "bytes 0-9999/10000") }
        assertThrows(IllegalArgumentException::class.java) { validatedDownloadOffset(206, 4096, 10_000, null, null, "bytes 4000-9999/10000") }
    }
}
