/*
 * Stores offline vector map packages as .mbtiles files in one directory, with one JSON record per
 * pack in a records subfolder. inspect validates a candidate SQLite file and builds an OfflinePack
 * with a fresh UUID. commit writes the record first and then moves the file into place. list
 * rebuilds packs only from records whose file still matches, and remove deletes the file before
 * the record.
 */
package io.github.quatetix.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore(private val context: Context, root: File? = null) {
    val directory = root ?: File(context.filesDir, "offline-maps")
    private val records = File(directory, "records")

    init { directory.mkdirs(); records.mkdirs() }

    /**
     * Accepts only a 36-character lowercase hex-and-dash name ending in .mbtiles that resolves
     * directly inside directory; anything else throws IllegalArgumentException.
     */
    private fun file(name: String) = File(directory, name).also {
        require(name.matches(Regex("[a-f0-9-]{36}\\.mbtiles")))
        require(it.canonicalFile.parentFile == directory.canonicalFile)
    }

    fun catalog(): List<OfflineRegion> {
        val array = JSONArray(context.assets.open("offline-regions.json").bufferedReader().use { it.readText() })
        return List(array.length()) { array.getJSONObject(it).run { OfflineRegion(getString("id"), getString("name"), getString("parent"), getString("url")) } }
    }

    /**
     * Each record is parsed inside runCatching, so an oversized, malformed or mismatched record
     * just drops that pack instead of failing the whole list.
     */
    fun list(): List<OfflinePack> = records.listFiles().orEmpty().filter { it.name.endsWith(".json") }.mapNotNull { record -> runCatching {
        require(record.length() < 32 * 1024); val json = JSONObject(AtomicFile(record).openRead().bufferedReader().use { it.readText() })
        /**
         * Round-tripping through UUID rejects ids that are not in canonical lowercase form.
         */
        require(UUID.fromString(json.getString("id")).toString() == json.getString("id"))
        /**
         * The stored byte count must equal the file's length, so a truncated or replaced file
         * hides the pack.
         */
        val target = file(json.getString("file")); require(target.name == "${json.getString("id")}.mbtiles" && target.isFile && target.length() == json.getLong("bytes"))
        OfflinePack(json.getString("id"), json.getString("name"), target.name, MapBounds(json.getDouble("south"), json.getDouble("west"), json.getDouble("north"), json.getDouble("east")), json.getInt("zoom"), target.length(), json.getString("source"), json.getLong("added"))
    }.getOrNull() }.sortedByDescending { it.added }
    fun path(pack: OfflinePack) = file(pack.file)

    fun inspect(source: File, name: String): OfflinePack {
        // Size must fall between 512 bytes and 8 GiB.
        require(source.length() in 512..MAX_PACK_BYTES) { "Map package is empty or too large. Choose a smaller region (up to 8 GB)." }
        SQLiteDatabase.openDatabase(source.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).use { db ->
            db.execSQL("PRAGMA trusted_schema=OFF"); db.execSQL("PRAGMA query_only=ON")
            // quick_check(1) yields a single row "ok" when no problem is found.
            db.rawQuery("PRAGMA quick_check(1)", null).use { require(it.moveToFirst() && it.getString(0) == "ok") { "Map package is incomplete or damaged." } }
            val metadata = buildMap { db.rawQuery("SELECT name,value FROM metadata LIMIT 100", null).use { c -> while (c.moveToNext()) { val key = c.getString(0); val value = c.getString(1); require(key.length < 200 && value.length < 262_144); put(key, value) } } }
            require(metadata["format"] == "pbf") { "Choose a Shortbread vector MBTiles map package." }
            val layerArray = JSONObject(metadata["json"] ?: "{}").optJSONArray("vector_layers") ?: error("Missing vector map metadata.")
            val layers = List(layerArray.length()) { layerArray.getJSONObject(it).getString("id") }
            require(layers.containsAll(listOf("streets", "water_polygons", "place_labels"))) { "This map uses another tile schema. Choose a Shortbread MBTiles package." }
            val boundsParts = metadata.getValue("bounds").split(',').map { it.toDouble() }; require(boundsParts.size == 4)
            // MBTiles bounds are west,south,east,north, while MapBounds takes
            // south,west,north,east, with latitudes clamped to ±85. For example, "-10,-90,10,90"
            // becomes south -85, west -10, north 85, east 10.
            val bounds = MapBounds(boundsParts[1].coerceAtLeast(-85.0), boundsParts[0], boundsParts[3].coerceAtMost(85.0), boundsParts[2])
            val maxZoom = metadata.getValue("maxzoom").toInt(); require(maxZoom >= 0 && maxZoom < 19)
            // Only the first row's tile length is checked against the 8 MiB cap.
            db.rawQuery("SELECT length(tile_data) FROM tiles LIMIT 1", null).use { require(it.moveToFirst() && !it.isNull(0)) { "This map contains no tiles." }; val size = it.getLong(0); require(size in 1..MAX_TILE_BYTES) { "Map tile exceeds the resource limit." } }
            // source is left empty here and filled in by commit; the name is cut to 120
            // characters.
            val id = UUID.randomUUID().toString(); return OfflinePack(id, name.take(120), "$id.mbtiles", bounds, maxZoom, source.length(), "", System.currentTimeMillis())
        }
    }

    fun commit(source: File, name: String, url: String): OfflinePack {
        val pack = inspect(source, name).copy(source = url); val target = file(pack.file)
        val json = JSONObject().put("id", pack.id).put("name", pack.name).put("file", pack.file).put("south", pack.bounds.south).put("west", pack.bounds.west).put("north", pack.bounds.north).put("east", pack.bounds.east).put("zoom", pack.maxZoom).put("bytes", pack.bytes).put("source", url).put("added", pack.added)
        // The record is written before the move. list ignores it until a file of matching size
        // exists, so a crash between these steps leaves no visible pack.
        val state = AtomicFile(File(records, "${pack.id}.json")); state.atomicJson(json)
        // ATOMIC_MOVE fails across filesystems; on any failure the record is removed and the error
        // rethrown.
        try { Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE); return pack } catch (error: Exception) { state.delete(); throw error }
    }

    /**
     * The check passes if the delete succeeded or the file was already gone; only then is the
     * record removed.
     */
    fun remove(pack: OfflinePack) { OfflineHttp.invalidate(pack.id); check(file(pack.file).delete() || !file(pack.file).exists()); AtomicFile(File(records, "${pack.id}.json")).delete() }

    /**
     * The name is the 64-character hex SHA-256 of the URL plus .part, so the same region URL
     * always maps to the same partial file.
     */
    fun partial(region: OfflineRegion): File =
        File(directory, MessageDigest.getInstance("SHA-256").digest(region.url.toByteArray()).joinToString("") { "%02x".format(it) } + ".part")

    companion object {
        const val MAX_PACK_BYTES = 8L * 1024 * 1024 * 1024
        const val RESERVE = 512L * 1024 * 1024
        const val MAX_TILE_BYTES = 8 * 1024 * 1024
    }
}
