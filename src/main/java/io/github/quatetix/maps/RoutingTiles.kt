/*
 * Maps coordinates to 5-degree BRouter tiles named like E5_N45.rd5, checks tile names and files,
 * and downloads tiles over HTTP. routingTiles expands map bounds into tiles. probeRouting sends a
 * HEAD request per tile to record its size and validator. receiveRoutingTile streams a GET body
 * into a file only while the size and validator still match that probe, and validateRoutingFile
 * checks the finished file before it is committed.
 */
package io.github.quatetix.maps

import btools.mapaccess.PhysicalFile
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import kotlin.math.floor

fun routingTile(point: Point): RoutingTile {
    // Clamping keeps 180 in tile 175 instead of 180; for example, longitude -0.5 gives
    // floor(-0.1)*5 = -5, which is W5.
    val longitude = point.longitude.coerceAtMost(179.999999)
    val tileWest = (floor(longitude / 5.0) * 5).toInt()
    val latitude = point.latitude.coerceAtMost(89.999999)
    val tileSouth = (floor(latitude / 5.0) * 5).toInt()
    // Zero counts as east or north, giving E0 and N0.
    val west = if (tileWest < 0) "W${-tileWest}" else "E$tileWest"
    val south = if (tileSouth < 0) "S${-tileSouth}" else "N$tileSouth"
    return RoutingTile("${west}_$south.rd5", tileWest, tileSouth)
}

const val ROUTING_DOWNLOAD = "https://brouter.de/brouter/segments4/"

fun routingTileNamed(name: String): RoutingTile {
    require(Regex("[EW][0-9]{1,3}_[NS][0-9]{1,2}\\.rd5").matches(name)) {
        "Choose a BRouter .rd5 routing-data file with its original filename."
    }
    val parts = name.removeSuffix(".rd5").split('_')
    val west = parts[0].drop(1).toInt() * if (parts[0][0] == 'W') -1 else 1
    val south = parts[1].drop(1).toInt() * if (parts[1][0] == 'S') -1 else 1
    require(west in -180..175 && south in -90..85 && west % 5 == 0 && south % 5 == 0)
    // Rebuilding the name rejects non-canonical forms: E05_N45.rd5 and W0_N0.rd5 produce
    // E5_N45.rd5 and E0_N0.rd5, which do not match.
    return routingTile(Point(south.toDouble(), west.toDouble())).also { require(it.name == name) }
}

fun routingTiles(bounds: MapBounds): List<RoutingTile> {
    val first = routingTile(Point(bounds.south, bounds.west))
    val last = routingTile(Point(bounds.north, bounds.east))
    // Inclusive count: bounds 3..12 east and 44..51 north give E0_N40 to E10_N50, so 3*3 = 9
    // tiles.
    val count = ((last.west - first.west) / 5 + 1) * ((last.south - first.south) / 5 + 1)
    require(count in 1..16) { "Zoom in or choose a smaller map region (up to 16 routing tiles per download)." }
    return (first.west..last.west step 5).flatMap { west ->
        (first.south..last.south step 5).map { south -> routingTile(Point(south.toDouble(), west.toDouble())) }
    }
}

fun validateRoutingFile(file: File) {
    // Files outside 200 bytes to 512 MiB fail before the file is opened.
    require(file.length() in 200..RoutingFiles.MAX_TILE) { "Routing data is empty, incomplete or too large." }
    // The top 16 bits of the first header long hold the data format version.
    RandomAccessFile(file, "r").use { require((it.readLong().ushr(48).toInt()) == 11) { "This routing-data format is not supported. Download current BRouter segments4 data." } }
    // The code treats a null result as a passed check.
    require(PhysicalFile.checkFileIntegrity(file) == null) { "Routing data failed its integrity check." }
}

/**
 * Redirects are off, so only the fixed base host answers; identity encoding keeps Content-Length
 * equal to the bytes written.
 */
fun routingConnection(tile: RoutingTile) = (URI(ROUTING_DOWNLOAD + tile.name).toURL().openConnection() as HttpURLConnection).apply {
    instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 20000
    setRequestProperty("User-Agent", "AuroraMaps/0.6.0 (https://code.example/mapper/project)")
    setRequestProperty("Accept-Encoding", "identity")
}

/**
 * Tiles are probed one after another, and any failed probe aborts the whole list; the sizes must
 * also total at most 4 * MAX_TILE, which is 2 GiB.
 */
fun probeRouting(tiles: List<RoutingTile>): List<RoutingPackage> {
    require(tiles.size in 1..16)
    return tiles.map { tile ->
        val connection = routingConnection(tile)
        try {
            connection.requestMethod = "HEAD"
            require(connection.responseCode == 200) { "Routing data for ${tile.name} is unavailable. Choose a different area or import a local .rd5 file." }
            // A missing Content-Length reads as -1 and fails the range check.
            val size = connection.contentLengthLong
            require(size in 200..RoutingFiles.MAX_TILE) { "This routing tile is too large or its size is unavailable." }
            // A strong ETag identifies the tile version; weak ones fall back to Last-Modified.
            RoutingPackage(tile, size, connection.getHeaderField("ETag")?.takeIf { !it.startsWith("W/") } ?: connection.getHeaderField("Last-Modified"))
        } finally { connection.disconnect() }
    }.also { require(it.sumOf(RoutingPackage::bytes) <= RoutingFiles.MAX_TILE * 4) { "Choose a smaller routing area (up to 2 GB per download)." } }
}

fun receiveRoutingTile(
    connection: HttpURLConnection,
    probe: RoutingPackage,
    file: File,
    space: () -> Long,
    check: () -> Unit,
    progress: (Long) -> Unit,
) {
    // Reading responseCode sends the request; its length must equal the probed size.
    require(connection.responseCode == 200 && connection.contentLengthLong == probe.bytes) {
        "Routing data changed. Check the area again before downloading."
    }
    val validator = connection.getHeaderField("ETag")?.takeIf { !it.startsWith("W/") } ?: connection.getHeaderField("Last-Modified")
    // Without a probed validator the comparison is skipped; otherwise the response must carry the
    // same value.
    require(probe.validator == null || probe.validator == validator) {
        "Routing data changed. Check the area again before downloading."
    }
    connection.inputStream.use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(65536)
            var loaded = 0L
            var lastProgress = 0L
            while (true) {
                // An exception from check() stops the copy before the next read.
                check()
                val read = input.read(buffer)
                if (read < 0) break
                loaded += read
                // Checked before writing, so the file never grows past the probed size and free
                // space stays above RESERVE.
                require(loaded <= probe.bytes && space() > RoutingFiles.RESERVE) {
                    "Download is too large or storage is low."
                }
                output.write(buffer, 0, read)
                // Progress is reported at most every 200 ms, and the first chunk reports at once
                // because lastProgress starts at 0.
                val now = System.nanoTime() / 1_000_000
                if (now - lastProgress > 200) {
                    lastProgress = now
                    progress(loaded)
                }
            }
            // A stream that ends early fails here, before the sync.
            require(loaded == probe.bytes) { "Incomplete routing download. Existing data is retained." }
            // Syncing makes the data durable before the caller validates and commits the file.
            output.fd.sync()
        }
    }
}
