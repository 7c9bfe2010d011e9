// Stand-in for MapLibre's org.maplibre.android.style.sources Source, GeoJsonSource, RasterSource,
// VectorSource and TileSet: sources keep their id and data (GeoJSON text, tile set).
package org.maplibre.android.style.sources

open class Source internal constructor(val id: String)

class GeoJsonSource(id: String, geoJson: String? = null) : Source(id) {
    private var data = geoJson

    /** The GeoJSON text last set (null for none). */
    val geoJson: String? get() = data

    fun setGeoJson(json: String) { data = json }
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class VectorSource(id: String, val tileSet: TileSet) : Source(id)

class TileSet(val tilejson: String, vararg tiles: String) {
    val tiles: Array<out String> = tiles
    var minZoom = 0f
    var maxZoom = 22f
    private var attributionText: String? = null
    val attribution: String? get() = attributionText

    fun setAttribution(attribution: String) { attributionText = attribution }
}
